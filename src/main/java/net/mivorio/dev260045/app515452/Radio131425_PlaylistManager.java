/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * Each step is recorded as a status in a private shared preferences file, and each outcome is
 * reported as a local broadcast. A load reads a file through a PlaylistLoader and rejects data
 * older than a maximum age. An expand builds a new playlist from the current one plus tracks
 * listed in string-array resources, and can then save it. The static current playlist links the
 * actions: load and expand replace it, expand and save read it. A cancel request is handled in
 * onStartCommand on the main thread, which flags the in-flight loader or builder and stops the
 * service.
 */
package net.mivorio.dev260045.app515452;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio131425_PlaylistManager extends IntentService {


	/**
	 * Set in onCreate; every result and error broadcast goes through it, so broadcasts stay inside
	 * the app process.
	 */
	private android.support.v4.content.LocalBroadcastManager broadcastManager;

	/**
	 * The volatile fields are written by onStartCommand and onDestroy on the main thread and read
	 * by onHandleIntent on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader playlistStore;
	private volatile Playlist.PlaylistBuilder playlistBuilder;
	private volatile boolean cancelled;
	/**
	 * In-memory copy of the persisted status; broadcastError and the not-loaded broadcast put its
	 * name into their extras.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Static, so it outlives one service instance; getCurrentPlaylist is how expand and save find
	 * the playlist produced by an earlier load or expand.
	 */
	private static Playlist currentPlaylist;



	public Radio131425_PlaylistManager() {
		super("Radio131425_PlaylistManager");
	}


	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(context, Radio131425_PlaylistManager.class);
		intent.setAction(ACTION_LOAD);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 makes loadPlaylist accept the file whatever its age, instead of the
		// 24-hour default applied when the extra is absent.
		intent.putExtra(EXTRA_MAX_AGE_IN_MILLISECS, 0L);
		return intent;
	}



	/**
	 * Adds a trailing dot, so callers can build full broadcast action names such as the prefix
	 * followed by "broadcast.ERROR".
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX + ".";
	}



	/**
	 * Returns null on cancel, error, stale data or a failure. The status has already been set in
	 * every case except cancel. A maxStaleMillisecs of 0 or
	 * less accepts any age.
	 */
	private Playlist loadPlaylist(String filename, long maxStaleMillisecs) {
		Playlist playlist = null;
		// Stored in the field before loading, so a cancel arriving through onStartCommand can mark
		// this loader CANCELLED while load runs.
		playlistStore = new Playlist.PlaylistLoader();
		if (playlistStore != null) {
			try {
				// Taken before load, so the age is measured from when the load started.
				long now = System.currentTimeMillis(); // local time
				playlistStore.load(this, filename);
				// The status is left as LOADING here; onHandleIntent sees isCancelled and sets
				// CANCELLED_LOADING itself.
				if (playlistStore.isCancelled()) {
					return playlist;
				}
				if (playlistStore.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					return playlist;
				}
				// Example: with the default max age of 86 400 000 ms and a file stamped 25 hours
				// ago, dt is 90 000 000, which exceeds the max, so the data is STALE; a timestamp
				// in the future gives dt < 0 and is also treated as stale.
				long dt = now - playlistStore.timestamp;
				if (maxStaleMillisecs > 0 && (dt < 0 || dt > maxStaleMillisecs)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}

				playlist = playlistStore.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				// AudioService is told about the new playlist before onHandleIntent broadcasts
				// PLAYLIST_LOADED.
				AudioService.onPlaylistLoaded(playlist);

			} catch (FileNotFoundException e) {
				// Caught before IOException because FileNotFoundException is its subclass; a
				// missing file becomes NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);

			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}


	/**
	 * Reads the PlaylistManager's status from the shared preferences
	 * @param context of the PlaylistManager's shared preferences file
	 * @return status of the PlaylistManager
	 * */
	static PlaylistStatus readStatus(ContextWrapper context) {
		// A missing key yields UNKNOWN; a stored string that is not an enum constant name makes
		// valueOf throw IllegalArgumentException.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
			status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}



	/**
	 * Sends the current status field, so callers must call setStatus before calling this; the
	 * filename and playlist id extras are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_PREFIX + ".broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		broadcastManager.sendBroadcast(broadcastIntent);
	}


	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}



	/**
	 * A null playlist or a null or empty filename skips straight to ERROR_SAVING and an error
	 * broadcast. A failed save does the same after its IOException is printed. Success returns
	 * early with SAVED and a PLAYLIST_SAVED broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the field while the status is SAVING, which is what lets onDestroy leave
			// this save uncancelled.
			playlistStore = new Playlist.PlaylistLoader(playlist);
			if (playlistStore == null) {
				return;
			}
			try {
				playlistStore.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(ACTION_PREFIX + ".broadcast.PLAYLIST_SAVED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcastIntent);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}



	/**
	 * Saves a single PlaylistManager status value. */
	private void setStatus(PlaylistStatus status) {
		// The field is updated first, then commit writes the preference synchronously, so
		// readStatus from another component sees the new value as soon as this returns.
		this.status = status;

		SharedPreferences sharedPreferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();

			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}



	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}



	/**
	 * These helpers read the persisted status, not the field, so any context can query them
	 * without a service instance.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}


	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}


	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}



	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}


	@Override
	public void onDestroy() {
		// A loader that is pending or running is cancelled unless a save is in progress, so an
		// interrupted load or expand stops but a save is left to finish; a pending or running
		// builder is always cancelled.
		if (status != PlaylistStatus.SAVING && playlistStore != null) {
			// if we have a playlistStore, cancel the loading/expanding but not saving
			if (playlistStore.isPending() || playlistStore.isRunning()) {
				playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (playlistBuilder != null) {
			if (playlistBuilder.isPending() || playlistBuilder.isRunning()) {
				playlistBuilder.cancel();
			}
		}

		super.onDestroy();
	}


	/**
	 * Runs on the worker thread.
	 * Each action sets the status, then broadcasts the result.
	 */

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}

		final String action = intent.getAction();

		// LOADING is persisted before the work starts, so isLoadingOrExpanding reports true while
		// the file is read.
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);

			// Extract parameters from the Intent or use defaults if none defined.
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// When no max-age extra is present, the 24-hour default applies; createLoadIntent
			// always supplies 0.
			long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_IN_MILLISECS, DEFAULT_MAX_AGE_IN_MILLISECS);
			// A null or empty filename fails at once with ERROR_LOADING and no load attempt.
			if (filename != null && !"".equals(filename)) {
				Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
				// Cancellation is checked before the result, so a cancelled load reports
				// CANCELLED_LOADING through an error broadcast even if a playlist came back.
				if (cancelled
						|| (playlistStore != null && playlistStore.isCancelled())
						|| (playlistBuilder != null && playlistBuilder.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else if (playlist != null) {
					if (playlist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(ACTION_PREFIX + ".broadcast.PLAYLIST_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Published before the broadcast, so a receiver that calls
						// getCurrentPlaylist on PLAYLIST_LOADED gets this playlist.
						Radio131425_PlaylistManager.setCurrentPlaylist(playlist);
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				} else {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(ACTION_PREFIX + ".broadcast.PLAYLIST_NOT_LOADED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Carries the reason set in loadPlaylist, such as STALE or NOT_FOUND.
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			}

		} else if (ACTION_EXPAND.equals(action)) {
			// Expansion builds on the current playlist; with none set, it ends with
			// ERROR_EXPANDING and an error broadcast carrying no filename or id.
			setStatus(PlaylistStatus.EXPANDING);

			Playlist basePlaylist = Radio131425_PlaylistManager.getCurrentPlaylist();
			String basePlaylistId = null;
			Resources resources;
			boolean save = false;
			String filename = null;
			Playlist playlist = null;
			if (basePlaylist != null) {
				basePlaylistId = basePlaylist.id;
				// Extract parameters from the Intent or use defaults if none defined.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saving after expansion is considered only when the filename is not the empty
				// string; savePlaylist then rejects a null filename with ERROR_SAVING.
				if (!"".equals(filename)) {
					save = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				}

				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, basePlaylist.id);
					return;
				} else if (basePlaylist != null) {
					resources = getResources();
					if (resources != null) {
						// The builder takes the base playlist's id and title, and the next lines
						// copy its description, links and author, so the expanded playlist keeps
						// the same identity and metadata.
						playlistBuilder = new Playlist.PlaylistBuilder(basePlaylist.id, basePlaylist.title);
						if (playlistBuilder != null) {

							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);

							playlistBuilder.description = basePlaylist.description;
							playlistBuilder.infoUrl = basePlaylist.infoUrl;
							playlistBuilder.imageUrl = basePlaylist.imageUrl;
							playlistBuilder.author = basePlaylist.author;
							playlist = playlistBuilder
									.addTracks(files, titles, descriptions, trackTypes)
									.build();
						}
					}
				}
				// Checked after build, so a cancel that reached the builder during addTracks or
				// build reports CANCELLED_EXPANDING rather than a result.
				if ((playlistBuilder != null) && playlistBuilder.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, basePlaylistId);
					return;
				}

				if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(playlist);
					if (playlist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(ACTION_PREFIX + ".broadcast.PLAYLIST_EXPANDED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Replaces the current playlist before the PLAYLIST_EXPANDED broadcast, so
						// receivers and a following save both see the expanded version.
						Radio131425_PlaylistManager.setCurrentPlaylist(playlist);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
					// Runs after the expanded broadcast; savePlaylist then moves the status on
					// from EXPANDED to SAVING, and then to SAVED or ERROR_SAVING.
					if (save) {
						savePlaylist(playlist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, basePlaylistId);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}

		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);

			// Extract parameters from the Intent or use defaults if none defined.
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Saves whatever load or expand last published; if none exists, savePlaylist reports
			// ERROR_SAVING.
			Playlist playlist = Radio131425_PlaylistManager.getCurrentPlaylist();

			savePlaylist(playlist, filename);

		} else if (ACTION_CANCEL.equals(action)) {
			// cancelling is handled in onStartCommand
		}
	}


	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {

				cancelled = true;
				if (playlistStore != null) {
					playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}

				if (playlistBuilder != null) {
					playlistBuilder.cancel();
				}
				// stopSelf leads to onDestroy, which repeats the cancel checks on the loader and
				// builder.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}


	/**
	 * Also used as the shared preferences file name; action and broadcast names are built from it.
	 */
	private static final String ACTION_PREFIX = "net.mivorio.dev260045.app515452.Radio131425.PlaylistManager";

	/** Name of the shared preferences file holding the status. */
	private static final String PREFS_NAME = ACTION_PREFIX;

	/**
	 * Extras use this separate prefix, so extra keys do not share the action prefix.
	 */
	private static final String EXTRA_PREFIX = "net.mivorio.dev260045.app515452.PlaylistManager";

	private static final String ACTION_LOAD = ACTION_PREFIX + ".action.LOAD";

	private static final String ACTION_EXPAND = ACTION_PREFIX + ".action.EXPAND";

	private static final String ACTION_SAVE = ACTION_PREFIX + ".action.SAVE";

	private static final String ACTION_CANCEL = ACTION_PREFIX + ".action.CANCEL";

	private static final String EXTRA_FILENAME =
			EXTRA_PREFIX + ".extra.FILENAME";

	private static final String EXTRA_STATUS =
			EXTRA_PREFIX + ".extra.STATUS";

	private static final String EXTRA_MAX_AGE_IN_MILLISECS =
			EXTRA_PREFIX + ".extra.MAX_AGE_MILLISECS";

	private static final String EXTRA_FILES_RES_ID =
			EXTRA_PREFIX + ".extra.FILES_RES_ID";

	private static final String EXTRA_TITLES_RES_ID =
			EXTRA_PREFIX + ".extra.TITLES_RES_ID";

	private static final String EXTRA_DESCRIPTIONS_RES_ID =
			EXTRA_PREFIX + ".extra.DESCRIPTIONS_RES_ID";

	private static final String EXTRA_TRACK_TYPES_RES_ID =
			EXTRA_PREFIX + ".extra.TRACK_TYPES_RES_ID";

	private static final String EXTRA_PLAYLIST_ID =
			EXTRA_PREFIX + ".extra.PLAYLIST_ID";

	private static final String EXTRA_SAVE_AFTER_EXPANDING =
			EXTRA_PREFIX + ".extra.SAVE_AFTER_EXPANDING";



	/** Default maximum age to use if EXTRA_MAX_AGE_IN_MILLISECS is not found in the Intent.	 */
	private static final long DEFAULT_MAX_AGE_IN_MILLISECS = 24 * 60 * 60 * 1000;	// 24 hours in milliseconds

}
