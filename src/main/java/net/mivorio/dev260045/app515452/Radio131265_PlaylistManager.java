/*
 * Loads, expands and saves a single Playlist on the IntentService worker thread, handling one
 * queued intent at a time, and reports each outcome as a local broadcast. A static sharedPlaylist
 * carries the current list between requests. A load stores the list it loaded there, an expand
 * builds a larger list from it plus string-array resources and replaces it, and a save writes
 * whatever list it holds. Every status change goes both to a volatile field and to shared
 * preferences, so the static helpers can read progress without a service instance. Cancel requests
 * skip the queue in onStartCommand and flag the current loader and builder.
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

public class Radio131265_PlaylistManager extends IntentService {
	private LocalBroadcastManager broadcastManager;
	/**
	 * Mirrors the value last passed to setStatus; volatile because onStartCommand and onDestroy
	 * run on the main thread while onHandleIntent runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Kept in fields so a cancel arriving on the main thread can reach the loader or builder
	 * working on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder builder;
	/**
	 * Set only in onStartCommand and never cleared in this class, so it stays true for the rest of
	 * this service instance.
	 */
	private volatile boolean cancelled;
	/**
	 * Static so the list outlives one service instance; a later intent may be handled by a new
	 * instance after this one stops.
	 */
	private static Playlist sharedPlaylist;
	static final String ACTION_LOAD = "net.mivorio.dev260045.app515452.Radio131265.PlaylistManager.action.LOAD";
	static final String ACTION_EXPAND = "net.mivorio.dev260045.app515452.Radio131265.PlaylistManager.action.EXPAND";
	static final String ACTION_SAVE = "net.mivorio.dev260045.app515452.Radio131265.PlaylistManager.action.SAVE";
	static final String ACTION_CANCEL = "net.mivorio.dev260045.app515452.Radio131265.PlaylistManager.action.CANCEL";
	static final String EXTRA_PREFIX = "net.mivorio.dev260045.app515452.PlaylistManager.extra.";
	static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	static final String PREFS_FILENAME = "net.mivorio.dev260045.app515452.Radio131265.PlaylistManager";
	static final String PREFS_STATUS = "STATUS";
	static final String ACTION_BROADCAST_PREFIX = "net.mivorio.dev260045.app515452.Radio131265.PlaylistManager.broadcast.";
	static final String ACTION_BROADCAST_PLAYLIST_LOADED = ACTION_BROADCAST_PREFIX + "PLAYLIST_LOADED";
	static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = ACTION_BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	static final String ACTION_BROADCAST_PLAYLIST_SAVED = ACTION_BROADCAST_PREFIX + "PLAYLIST_SAVED";
	static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = ACTION_BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	static final String ACTION_BROADCAST_ERROR = ACTION_BROADCAST_PREFIX + "ERROR";

	public Radio131265_PlaylistManager() {
		super("Radio131265_PlaylistManager");
	}

	/**
	 * Creates the intent for starting this service to load a Playlist object from storage.
	 * @param context context needed to create intent
	 * @param filename filename for Playlist to load
	 * @return Intent
	 */
	static Intent createLoadIntent(Context context, String filename) {
		// A maximum age of 0 makes this load unbounded, because loadPlaylist only checks the age
		// when the value is above zero.
		Intent i = new Intent(ACTION_LOAD, null, context, Radio131265_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, filename);
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return i;
	}

	/**
	 * Handle the intent sent to this service.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Intents without the extra get 24 hours, that is 86,400,000 ms.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 3600 * 1000L);
				// A null or empty filename fails at once with ERROR_LOADING, without touching
				// storage.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Cancellation is checked before the result, so a list loaded around the time
					// of a cancel is dropped instead of published.
					if (cancelled || (loader != null && loader.isCancelled()) ||
									(builder != null && builder.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The shared list is set before the broadcast, so receivers calling
							// getSharedPlaylist see the new list.
							sharedPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					} else {
						// Reached when loadPlaylist returned null without a cancel. The status
						// extra carries the reason loadPlaylist recorded, such as STALE or
						// NOT_FOUND.
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion starts from whatever list the last load or setSharedPlaylist left
				// behind; with none, it fails with ERROR_EXPANDING.
				Playlist refPlaylist = sharedPlaylist;
				final int filesResID, titlesResID, descsResID, trackTypesResID;
				final String filename;
				final boolean saveAfter;
				final String playlistId;
				if (refPlaylist != null) {
					playlistId = refPlaylist.id;
					filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					descsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename always turns saving off. A null filename with the extra
					// set to true keeps it on, and savePlaylist then reports ERROR_SAVING.
					saveAfter = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}

				Playlist playlist = null;
				// A cancel that arrived before building starts ends the request with
				// CANCELLED_EXPANDING and the list's id.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, refPlaylist.id);
					return;
				} else if (refPlaylist != null) {
					final Resources res = getResources();
					if (res != null) {
						// Assigned to the field before addTracks runs, so onStartCommand or
						// onDestroy can cancel it mid-build.
						builder = new Playlist.PlaylistBuilder(refPlaylist.id, refPlaylist.title);
						if (builder != null) {
							final String[] audioFiles = res
									.getStringArray(filesResID);
							final String[] audioTitles = res
									.getStringArray(titlesResID);
							final String[] audioDescriptions = res
									.getStringArray(descsResID);
							final String[] audioTrackTypes = res
									.getStringArray(trackTypesResID);
							// The list's description, image, author and info address carry over, so
							// they survive the expansion.
							builder.description = refPlaylist.description;
							builder.imageUrl = refPlaylist.imageUrl;
							builder.author = refPlaylist.author;
							builder.infoUrl = refPlaylist.infoUrl;

							playlist = builder
									.addTracks(audioFiles, audioTitles, audioDescriptions, audioTrackTypes)
									.build();
						}
					}
				}
				// Checked before the result, so a list finished after a cancel is reported as
				// cancelled and not published.
				if (builder != null && builder.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					
					// AudioService is notified with the expanded playlist, before
					// sharedPlaylist is replaced by it.
					AudioService.onPlaylistExpanded(playlist);

					if (playlist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						sharedPlaylist = playlist;
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
					
					// The save runs on the same worker thread after the expanded broadcast, so its
					// PLAYLIST_SAVED or error broadcast always follows PLAYLIST_EXPANDED.
					if (saveAfter) {
						savePlaylist(playlist, filename);
					}
					
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Writes the shared list, which may be null; savePlaylist then reports
				// ERROR_SAVING.
				Playlist playlist = sharedPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				//nothing to do as cancel intent is handled in onStartCommand
			}
		}
	}

	/**
	 * Handles a cancel request right away, before queued intents are processed.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags,
			int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// Runs on the main thread while onHandleIntent may still be busy, so the running
				// LOAD or EXPAND sees the flag and reports a cancel.
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (builder != null) {
					builder.cancel();
				}
				// Stopping the service leads to onDestroy, which also cancels any loader or
				// builder still working.
				this.stopSelf();
			}
		}
		
		// The cancel intent is still queued through super, and onHandleIntent ignores it when it
		// comes up.
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Every branch of onHandleIntent broadcasts through this, so it must be set before any
		// intent is handled.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		//stop a running load unless a save is in progress
		if (status != PlaylistStatus.SAVING && loader != null && loader.isRunning()) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		// A builder is cancelled whether it is still pending or already running.
		if (builder != null && (builder.isPending() || builder.isRunning())) {
			builder.cancel();
		}
		super.onDestroy();
	}
	
	/**
	 * Broadcast an error together with the current status.
	 * @param filename filename related to failure, if any
	 * @param playlistId id related to failure, if any
	 */
	private void broadcastError(final String filename,
			final String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Every failure shares one action, so receivers tell failures apart by this status;
		// setStatus must therefore run before each broadcastError call.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Saves a Playlist to long term storage.
	 * @param refPlaylist Playlist to save.
	 * @param filename file to save to
	 */
	private void savePlaylist(final Playlist refPlaylist,
			final String filename) {
		IOException saveError = null;
		if (refPlaylist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Replaces any loader left from a load. Because status is SAVING, onDestroy leaves
			// this loader alone while it writes.
			loader = new Playlist.PlaylistLoader(refPlaylist);
			if (loader != null) {
				try {
					//Save, update status and notify listeners:
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcastIntent);
				} catch (IOException e) {
					e.printStackTrace();
					saveError = e;
				}
			}
			// Set only when the catch above ran; a successful save has already broadcast
			// PLAYLIST_SAVED.
			if (saveError != null) {
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	/**
	 * Loads a Playlist from storage.
	 * @param filename file to load from
	 * @param maxAgeMillisecs max age of saved Playlist to load (<=0 for unbounded)
	 * @return the Playlist, or null if none was loaded
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before load runs, so the age counts from the start of the load.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				long loadedTimestamp = loader.timestamp;
				if (!loader.isCancelled() && !loader.hasFailed()) {
					final long age = now - loadedTimestamp;
					// Example: with a limit of 86,400,000 ms and a list saved 25 hours earlier,
					// age is 90,000,000, so the status becomes STALE and null is returned. A
					// negative age, from a timestamp in the future, is stale too, and a limit of 0
					// accepts any age.
					if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService gets the list here, before onHandleIntent sends the
						// PLAYLIST_LOADED broadcast.
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException fnf) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	public static String getPrefix() {
		// The preferences file name followed by a dot.
		return PREFS_FILENAME + ".";
	}

	/**
	 * Reads the status from preferences rather than from an instance, so it works from any context
	 * even when the service is not running; it returns UNKNOWN when no status has been written
	 * yet.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs =
			context.getSharedPreferences(PREFS_FILENAME, MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREFS_STATUS)) {
			// Stored values come from setStatus as enum names, which valueOf maps back to
			// constants.
			status = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS,
					PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * Writes a new status value to persistent shared prefs.
	 * @param newStatus the new status
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences prefs =
			getSharedPreferences(PREFS_FILENAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREFS_STATUS, newStatus.name());
				// commit writes synchronously, so readStatus called right after this returns sees
				// the new value.
				editor.commit();
			}
		}
	}
	
	static void setSharedPlaylist(Playlist playlist) {
		// Lets other code set the list that the next EXPAND or SAVE will use.
		sharedPlaylist = playlist;
	}

	static Playlist getSharedPlaylist() {
		return sharedPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		// True only while an expansion is in progress according to the stored status.
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

}
