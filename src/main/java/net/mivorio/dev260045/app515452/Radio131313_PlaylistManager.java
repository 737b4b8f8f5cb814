/*
 * Runs playlist loading, expanding and saving as queued background jobs in an IntentService,
 * reporting each outcome through local broadcasts and a status string kept in shared preferences.
 * A load reads a file through Playlist.PlaylistLoader, rejects a stale result, and makes a fresh
 * playlist the shared static current playlist. An expand builds a new playlist from resource
 * string arrays plus the current playlist's metadata, and can then save it. A cancel intent is
 * caught in onStartCommand, before the queue, so it can reach the job that is running. Other
 * components read progress through the static is... methods, which query the stored status rather
 * than the instance.
 */
package net.mivorio.dev260045.app515452;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * onHandleIntent runs on the IntentService worker thread one intent at a time, while
 * onStartCommand and onDestroy run on the main thread; the volatile fields below carry
 * cancellation and status between them.
 */
public class Radio131313_PlaylistManager extends IntentService {

	/**
	 * Exposes the common prefix shared by every action and broadcast name below, so receivers can
	 * match or build them.
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	// Key parts of the intents
	private static final String ACTION_PREFIX = "net.mivorio.dev260045.app515452.Radio131313.PlaylistManager.",
			/*
			 * public actions, which can be broadcast to trigger desired behavior
			 * in the service.
			 * 
			 * They can be constructed manually (using action name, category,
			 * data and extras) or, where available, using the createXXX()
			 * methods.
			 */
			ACTION_LOAD = ACTION_PREFIX + "action.LOAD",
			ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND",
			ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL",
			ACTION_SAVE = ACTION_PREFIX + "action.SAVE",
			// private broadcasts, which inform of state changes
			BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR",
			BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX
					+ "broadcast.PLAYLIST_LOADED",
			BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX
					+ "broadcast.PLAYLIST_EXPANDED",
			BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX
					+ "broadcast.PLAYLIST_SAVED",
			BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX
					+ "broadcast.PLAYLIST_NOT_LOADED",
			// intent extras and their keys
			EXTRA_STATUS = "net.mivorio.dev260045.app515452.PlaylistManager.extra.STATUS",
			EXTRA_FILENAME = "net.mivorio.dev260045.app515452.PlaylistManager.extra.FILENAME",
			EXTRA_PLAYLIST_ID = "net.mivorio.dev260045.app515452.PlaylistManager.extra.PLAYLIST_ID",
			EXTRA_FILES_RES_ID = "net.mivorio.dev260045.app515452.PlaylistManager.extra.FILES_RES_ID",
			EXTRA_TITLES_RES_ID = "net.mivorio.dev260045.app515452.PlaylistManager.extra.TITLES_RES_ID",
			EXTRA_DESCRIPTIONS_RES_ID = "net.mivorio.dev260045.app515452.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			EXTRA_TRACK_TYPES_RES_ID = "net.mivorio.dev260045.app515452.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			EXTRA_SAVE_AFTER_EXPANDING = "net.mivorio.dev260045.app515452.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
			EXTRA_MAX_AGE_MILLISECS = "net.mivorio.dev260045.app515452.PlaylistManager.extra.MAX_AGE_MILLISECS",

			// shared preferences store key and keys within
			PREFS_STORE = "net.mivorio.dev260045.app515452.Radio131313.PlaylistManager",
			PREF_STATUS = "STATUS";

	/**
	 * 1000 * 60 * 60 * 24 = 86,400,000 ms. This is used only when a LOAD intent carries no max-age
	 * extra.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 1000 * 60 * 60 * 24; // stale
																				// >
																				// 24
																				// hours
																				// old;

	private volatile boolean cancelRequested;
	/**
	 * Static, so every instance shares one current playlist. It is set by a successful load or
	 * expand and is read by EXPAND and SAVE.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcastManager;

	private volatile Playlist.PlaylistBuilder builder;
	private volatile Playlist.PlaylistLoader loader;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Radio131313_PlaylistManager() {
		super("Radio131313_PlaylistManager");
	}

	/**
	 * Creates an intent to load the given playlist.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		// An explicit intent aimed at this service, so startService queues it for onHandleIntent.
		Intent result = new Intent(ACTION_LOAD, null, context,
				Radio131313_PlaylistManager.class);
		result.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check in loadPlaylist, which only applies it when
		// the value is above zero.
		result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return result;
	}

	/**
	 * Returns the loaded playlist, or null when it is stale, missing, failed or cancelled. In
	 * every such case the status field is left saying why, and onHandleIntent copies it into the
	 * NOT_LOADED broadcast.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist result = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {

				// Taken before loading, so the time spent reading the file does not count toward
				// the playlist's age.
				long atTime = System.currentTimeMillis();
				// try loading the playlist
				loader.load(this, filename);
				// don't process if cancelled or failed
				if (!loader.isCancelled() && !loader.hasFailed()) {

					// a stale playlist is not returned
					long age = atTime - loader.timestamp;
					// Worked example: with maxAge 86,400,000 and a timestamp 90,000,000 ms before
					// atTime, age exceeds maxAge, so the result is STALE. A timestamp later than
					// now gives a negative age and is treated as stale too.
					if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						result = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told about the fresh playlist here, before
						// onHandleIntent makes it current and broadcasts it.
						AudioService.onPlaylistLoaded(result);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException f) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	/**
	 * Gets the currently stored status of the operations of the service. Can
	 * tell whether files are loading, expanding etc.
	 */
	static PlaylistStatus getStoredStatus(ContextWrapper context) {
		// try getting the stored status
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		// Reads the same store that setStatus writes to, so any component with a context can see
		// progress without binding to the service.
		SharedPreferences prefs = context.getSharedPreferences(PREFS_STORE,
				Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_STATUS)) {
			// setStatus stores the enum name, which valueOf maps back to the constant.
			result = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS,
					PlaylistStatus.UNKNOWN.name()));
		}
		return result;

	}

	/**
	 * Carries the status field's current value, so callers must call setStatus before this to
	 * report the right reason.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent result = new Intent();
		result.setAction(BROADCAST_ERROR);
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			result.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			result.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		broadcastManager.sendBroadcast(result);
	}

	static void setCurrentPlaylist(Playlist argCurrentPlaylist) {
		currentPlaylist = argCurrentPlaylist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// don't save unless a) there is an playlist to save and b) a filename

		if (playlist != null && filename != null && !"".equals(filename)) {
			// Set first so that onDestroy sees SAVING and leaves the loader running instead of
			// cancelling a write part-way.
			setStatus(PlaylistStatus.SAVING);
			// make the built playlist the current one
			// and try saving it

			loader = new Playlist.PlaylistLoader(playlist);

			try {
				if (loader != null) {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent result = new Intent();
					result.setAction(BROADCAST_PLAYLIST_SAVED);
					result.addCategory(Intent.CATEGORY_DEFAULT);

					result.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(result);
				}
			} catch (IOException io) {
				io.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		} else {
			// Reached for a null playlist, or for a null or empty filename. Failures are reported
			// both as ERROR_SAVING and as an error broadcast.
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Updates the in-memory field that the broadcasts read and persists the same value. commit
	 * writes synchronously, so the static status queries see it as soon as this returns.
	 */
	private void setStatus(PlaylistStatus argStatus) {
		status = argStatus;

		// store the status
		SharedPreferences prefs = getSharedPreferences(PREFS_STORE,
				Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS, argStatus.name());
				editor.commit();
			}
		}
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns whether the playlist manager is currently expanding a playlist
	 */
	static boolean isExpanding(ContextWrapper context) {
		return (getStoredStatus(context) == PlaylistStatus.EXPANDING);
	}

	/**
	 * Gets whether the playlist manager is currently loading or expanding a
	 * playlist
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStoredStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Gets whether the playlist manager is currently saving or expanding a
	 * playlist
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStoredStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager
				.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader in the middle of saving is deliberately not cancelled when the service is torn
		// down. A running builder, however, is always cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (builder != null
				&& (builder.isPending() || builder.isRunning())) {
			builder.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				// Stored before any validation, so isLoadingOrExpanding reports true for the whole
				// job.
				setStatus(PlaylistStatus.LOADING);

				String filename = intent
						.getStringExtra(EXTRA_FILENAME);
				// An intent without this extra gets the 24-hour default, whereas createLoadIntent
				// passes 0 to skip the check.
				long maxAgeMilliSecs = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist result = loadPlaylist(filename, maxAgeMilliSecs);

					// Cancellation is checked after loading returns, since a CANCEL can arrive
					// through onStartCommand while loadPlaylist is blocked on the worker thread.
					if (cancelRequested
							|| (loader != null && loader
									.isCancelled())
							|| (builder != null && builder
									.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (result == null) {
							Intent resultIntent = new Intent();
							resultIntent
									.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							resultIntent
									.addCategory(Intent.CATEGORY_DEFAULT);

							// The status here is whatever loadPlaylist set: STALE, NOT_FOUND or
							// ERROR_LOADING, or still LOADING if the loader neither failed nor was
							// cancelled.
							resultIntent.putExtra(EXTRA_STATUS, status.name());
							resultIntent.putExtra(EXTRA_FILENAME, filename);

							broadcastManager.sendBroadcast(resultIntent);
						} else {
							if (result != null) {
								// broadcast to notify that the playlist has
								// loaded
								Intent resultIntent = new Intent();
								resultIntent
										.setAction(BROADCAST_PLAYLIST_LOADED);
								resultIntent
										.addCategory(Intent.CATEGORY_DEFAULT);

								// the result becomes the current playlist
								setCurrentPlaylist(result);

								resultIntent.putExtra(EXTRA_FILENAME, filename);
								resultIntent.putExtra(EXTRA_PLAYLIST_ID,
										result.id);
								broadcastManager.sendBroadcast(resultIntent);
							}
						}
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// EXPAND needs a playlist made current beforehand by a LOAD, by an earlier expand
				// or by setCurrentPlaylist. Otherwise it fails with ERROR_EXPANDING and no ids.
				Playlist currentPlaylist = getCurrentPlaylist();
				if (currentPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String playlistId = currentPlaylist.id;

				// Missing resource ids default to 0, which getStringArray is then asked to
				// resolve.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(
						EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(
						EXTRA_TRACK_TYPES_RES_ID, 0);

				// the filename value in the intent is the FILENAME TO
				// SAVE TO
				String filename = intent
						.getStringExtra(EXTRA_FILENAME);

				// A null filename still passes the empty-string test, so saving is attempted and
				// savePlaylist then reports ERROR_SAVING.
				boolean saveAfterExpanding = intent.getBooleanExtra(
						EXTRA_SAVE_AFTER_EXPANDING,
						false)
						&& !"".equals(filename);

				Playlist result = null;
				if (cancelRequested) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, currentPlaylist.id);
					return;
				} else {
					if (currentPlaylist != null) {
						// now expand and save
						Resources res = getResources();
						if (res != null) {
							// The expanded playlist keeps the current playlist's id and title.
							// Tracks come from four parallel resource arrays, and the other
							// metadata is copied from the current playlist just below.
							builder = new Playlist.PlaylistBuilder(
									currentPlaylist.id,
									currentPlaylist.title);
							if (builder != null) {

								String[] fileNames = res
										.getStringArray(filesResId);
								String[] titles = res
										.getStringArray(titlesResId);
								String[] descriptions = res
										.getStringArray(descriptionsResId);
								String[] trackTypesStr = res
										.getStringArray(trackTypesResId);

								builder.description = currentPlaylist.description;
								builder.imageUrl = currentPlaylist.imageUrl;
								builder.author = currentPlaylist.author;
								builder.infoUrl = currentPlaylist.infoUrl;
								result = builder.addTracks(fileNames,
										titles,
										descriptions,
										trackTypesStr).build();
							}

						}
					}
				}

				// The builder may have been cancelled from onStartCommand or onDestroy while
				// building. In that case the expanded result is discarded.
				if (builder != null && builder.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else {

					if (result != null) {
						setStatus(PlaylistStatus.EXPANDED);

						// AudioService gets the expanded playlist, which becomes the
						// current playlist only further down.
						AudioService.onPlaylistExpanded(result);

						// broadcast to notify that the playlist has expanded

						if (result != null) {
							Intent resultIntent = new Intent();
							resultIntent
									.setAction(BROADCAST_PLAYLIST_EXPANDED);
							resultIntent
									.addCategory(Intent.CATEGORY_DEFAULT);

							// the result becomes the current playlist
							setCurrentPlaylist(result);
							resultIntent.putExtra(EXTRA_PLAYLIST_ID,
									result.id);

							broadcastManager.sendBroadcast(resultIntent);
						}

						// if we have a filename, try to save it
						if (saveAfterExpanding) {
							savePlaylist(result, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}

			} else if (ACTION_SAVE.equals(action)) {
				// SAVE writes the current playlist. If none is current, or no filename is given,
				// savePlaylist reports ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);

				Playlist currentPlaylist = getCurrentPlaylist();
				String filename = intent
						.getStringExtra(EXTRA_FILENAME);

				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// do nothing - this action is only intended to cancel a current
				// operation
			}

		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// CANCEL is handled here, on the main thread, rather than waiting in the queue behind
			// the running job. It sets the flag and the loader and builder states that the worker
			// checks. stopSelf then ends the service, and onDestroy cancels any work still
			// pending.
			if (ACTION_CANCEL.equals(action)) {
				cancelRequested = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (builder != null) {
					builder.cancel();
				}
				stopSelf();
			}
		}

		// The intent, including CANCEL, is still passed to IntentService, which queues it for
		// onHandleIntent. There it does nothing.
		return super.onStartCommand(intent, flags, startId);
	}
}
