/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * reporting each outcome both as a status persisted in private shared preferences and as a local
 * broadcast. A load reads a file through Playlist.PlaylistLoader, accepts it only if its timestamp
 * is within the requested age, makes it the static current playlist and hands it to AudioService.
 * An expand builds a new playlist from the current one plus four string-array resources, replaces
 * the current playlist and may save it afterwards. Cancel requests are caught in onStartCommand on
 * the main thread, so they can flag a job already running on the worker thread.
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
 * Helper class for managing playlist operations: loading, expanding, and saving.
 * <p/>
 * <p>Implemented as an {@link android.app.IntentService}.
 */
public class Radio131154_PlaylistManager extends IntentService {

	/**
	 * Kept private, unlike the load, save and cancel actions below, which other classes in the
	 * package can use to build intents.
	 */
	private static final String ACTION_EXPAND = "net.mivorio.dev260045.app515452.Radio131154.PlaylistManager.action.EXPAND";

	static final String ACTION_LOAD = "net.mivorio.dev260045.app515452.Radio131154.PlaylistManager.action.LOAD";
	static final String ACTION_SAVE = "net.mivorio.dev260045.app515452.Radio131154.PlaylistManager.action.SAVE";
	static final String ACTION_CANCEL = "net.mivorio.dev260045.app515452.Radio131154.PlaylistManager.action.CANCEL";

	private static final String BROADCAST_PREFIX = "net.mivorio.dev260045.app515452.Radio131154.PlaylistManager.broadcast.";

	private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX
			+ "PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX
			+ "PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX
			+ "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX
			+ "PLAYLIST_SAVED";

	/**
	 * Key under which setStatus stores the status name and readStatus reads it back.
	 */
	static final String PREF_STATUS = "STATUS";

	private static final String SHARED_PREF_NAME = "net.mivorio.dev260045.app515452.Radio131154.PlaylistManager";

	static final String EXTRA_FILENAME = "net.mivorio.dev260045.app515452.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID = "net.mivorio.dev260045.app515452.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "net.mivorio.dev260045.app515452.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "net.mivorio.dev260045.app515452.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "net.mivorio.dev260045.app515452.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * A value of zero or less turns off the freshness check in loadPlaylist; a load intent without
	 * this extra uses one day.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = "net.mivorio.dev260045.app515452.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "net.mivorio.dev260045.app515452.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	static final String EXTRA_STATUS = "net.mivorio.dev260045.app515452.PlaylistManager.extra.STATUS";
	static final String EXTRA_PLAYLIST_ID = "net.mivorio.dev260045.app515452.PlaylistManager.extra.PLAYLIST_ID";

	// Playlist shared between requests and with other components.
	private static Playlist currentPlaylist;

	private LocalBroadcastManager broadcastManager;

	/**
	 * Written by onStartCommand on the main thread and read by onHandleIntent on the worker
	 * thread, hence volatile; nothing here clears it, so it stays set for the rest of this service
	 * instance.
	 */
	private volatile boolean cancelled;

	/**
	 * In-memory copy of the persisted status; broadcastError and the not-loaded broadcast send its
	 * name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Held in fields for the current request so that cancel handling and onDestroy, running on the
	 * main thread, can reach the worker's loader and builder.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistBuilder playlistExpander;

	public Radio131154_PlaylistManager() {
		super("Radio131154_PlaylistManager");
	}

	static Intent buildLoadIntent(Context context,
			String url) {
		// The intent names this class explicitly; a max age of 0 makes loadPlaylist accept the
		// file whatever its timestamp.
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Radio131154_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, url);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return intent;
	}

	/**
	 * Prefix shared by this service's names.
	 */
	public static String getActionPrefix() {
		return "net.mivorio.dev260045.app515452.Radio131154.PlaylistManager.";
	}

	/**
	 * Static so any component can read the last status without a service instance; returns UNKNOWN
	 * when nothing has been stored yet, and Enum.valueOf throws IllegalArgumentException for a
	 * stored string that is not a constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences sharedPreferences = context.getSharedPreferences(
				SHARED_PREF_NAME, Context.MODE_PRIVATE);
		if (sharedPreferences != null
				&& sharedPreferences.contains(PREF_STATUS)) {
			String name = sharedPreferences.getString(PREF_STATUS,
					PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(name);
		}

		return status;
	}

	/**
	 * Sends the status as it is at the moment of the call, so each caller sets the error or cancel
	 * status first; filename and playlist ID are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());

		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}

		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		broadcastManager.sendBroadcast(intent);
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Wraps the playlist in a loader to write it; SAVED and the saved broadcast follow only when
	 * save returns normally, while a null playlist, a null or empty filename, or an IOException
	 * all end in ERROR_SAVING and an error broadcast carrying the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean saved = false;

		if (playlist != null) {
			if (filename != null && !"".equals(filename)) {
				setStatus(PlaylistStatus.SAVING);

				playlistLoader = new Playlist.PlaylistLoader(playlist);
				if (playlistLoader != null) {
					try {
						playlistLoader.save(this, filename);
						saved = true;
						setStatus(PlaylistStatus.SAVED);

						Intent intent = new Intent();
						intent.setAction(BROADCAST_PLAYLIST_SAVED);
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
						intent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(intent);
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}

		if (!saved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * commit writes synchronously, so a readStatus call made right after this returns sees the new
	 * value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;

		SharedPreferences sharedPreferences = getSharedPreferences(
				SHARED_PREF_NAME, Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor edit = sharedPreferences.edit();
			if (edit != null) {
				edit.putString(PREF_STATUS, status.name());
				edit.commit();
			}
		}
	}

	/**
	 * @return Current playlist.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These checks read the persisted status rather than the field, so they work from other
	 * components.
	 */
	static boolean isExpanding(ContextWrapper context) {
		boolean result = false;

		PlaylistStatus status = readStatus(context);
		result = (status == PlaylistStatus.EXPANDING);

		return result;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		boolean result = false;

		PlaylistStatus status = readStatus(context);
		result = (status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING);

		return result;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		boolean result = false;

		PlaylistStatus status = readStatus(context);
		result = (status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING);

		return result;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		broadcastManager = LocalBroadcastManager
				.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A running load is marked cancelled, but not while status is SAVING, because savePlaylist
		// also keeps its writer in playlistLoader and a save in progress is left alone.
		if (status != PlaylistStatus.SAVING && playlistLoader != null) {
			if (playlistLoader.isRunning()) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}

		if (playlistExpander != null) {
			if (playlistExpander.isPending() || playlistExpander.isRunning()) {
				playlistExpander.cancel();
			}
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeInMilliseconds = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if (filename != null && !"".equals(filename)) {
					Playlist result = loadPlaylist(filename,
							maxAgeInMilliseconds);
					
                    // The result is published only if no cancel flag is set on the service, the
                    // loader or the expander; otherwise the load ends as CANCELLED_LOADING.
                    if (!cancelled
							&& (playlistLoader == null || !playlistLoader
									.isCancelled())
							&& (playlistExpander == null || !playlistExpander
									.isCancelled())) {
						if (result != null) {
							if (result != null) {
								Intent broadcast = new Intent();
								broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);

								// Replaced before the broadcast goes out, so receivers calling
								// getCurrentPlaylist see the loaded playlist.
								currentPlaylist = result;

								broadcast
										.putExtra(EXTRA_FILENAME, filename);
								broadcast.putExtra(EXTRA_PLAYLIST_ID,
										result.id);
								broadcastManager.sendBroadcast(broadcast);
							}
						} else {
							// Carries the status loadPlaylist left behind, such as STALE,
							// NOT_FOUND or ERROR_LOADING, so receivers can tell why nothing was
							// loaded.
							Intent broadcast = new Intent();
							broadcast
									.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							broadcast.putExtra(EXTRA_STATUS, status.name());
							broadcast.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(broadcast);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					// Reached for a null or empty filename; the error broadcast then carries no
					// filename extra when it was null.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// Snapshot of the static field, so a setCurrentPlaylist call from elsewhere cannot
				// change the source mid-expansion.
				final Playlist playlist = currentPlaylist;
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				final String playlistId = playlist != null ? playlist.id
						: null;

				// The four arrays are looked up by resource ID and passed together to addTracks,
				// one entry per track.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID,
						0);
				final int titlesResId = intent.getIntExtra(
						EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(
						EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(
						EXTRA_TRACK_TYPES_RES_ID, 0);

				final String filename = intent
						.getStringExtra(EXTRA_FILENAME);
				
				// Saving needs both the flag and a filename other than the empty string; a null
				// filename passes this test and then makes savePlaylist report ERROR_SAVING.
				final boolean saveAfterExpanding = !"".equals(filename)
						&& intent.getBooleanExtra(
								EXTRA_SAVE_AFTER_EXPANDING, false);
				
				Playlist newPlaylist = null;

				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, (playlist != null ? playlist.id
							: null));
					return;
				} else if (playlist != null) {
					Resources resources = getResources();
					if (resources != null) {
						playlistExpander = new Playlist.PlaylistBuilder(
								playlist.id, playlist.title);
						if (playlistExpander != null) {
							String[] files = resources
									.getStringArray(filesResId);
							String[] titles = resources
									.getStringArray(titlesResId);
							String[] descriptions = resources
									.getStringArray(descriptionsResId);
							String[] trackTypes = resources
									.getStringArray(trackTypesResId);

							// The builder constructor takes only ID and title, so the remaining
							// metadata is copied over by hand.
							playlistExpander.description = playlist.description;
							playlistExpander.author = playlist.author;
							playlistExpander.imageUrl = playlist.imageUrl;
							newPlaylist = playlistExpander.addTracks(files, titles,
									descriptions, trackTypes).build();
						}
					}
				}

				// Cancellation is checked before the result, so a playlist built while the
				// expander was being cancelled is dropped.
				if (playlistExpander != null && playlistExpander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else if (newPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);

					// AudioService is given the new, expanded playlist.
					AudioService.onPlaylistExpanded(newPlaylist);
					
					if (newPlaylist != null) {
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// The expanded playlist becomes current before receivers are told about
						// it.
						currentPlaylist = newPlaylist;
						broadcast.putExtra(EXTRA_PLAYLIST_ID,
								newPlaylist.id);
						broadcastManager.sendBroadcast(broadcast);
					}

					// The save sets SAVED or ERROR_SAVING, overwriting the EXPANDED status just
					// set.
					if (saveAfterExpanding) {
						savePlaylist(newPlaylist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				// Saves whatever playlist is current; when none has been loaded or set,
				// savePlaylist reports ERROR_SAVING.
				final Playlist playlist = currentPlaylist;
				final String filename = intent
						.getStringExtra(EXTRA_FILENAME);

				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Nothing to do here - taken care of in onStartCommand()!							
			}
		}
	}

	private Playlist loadPlaylist(String filename, long maxAgeInMilliseconds) {
		Playlist result = null;

		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// Taken before the load, so age is measured from the start of the request to the
				// file's timestamp.
				final long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					long age = now - playlistLoader.timestamp;
					// Accepted when the limit is off or the age lies in 0..max; with max 86400000
					// and a timestamp one hour old, age is 3600000 and the file is FRESH, while a
					// timestamp in the future gives a negative age and STALE.
					if (maxAgeInMilliseconds <= 0 || age >= 0
							&& age <= maxAgeInMilliseconds) {
						result = playlistLoader
								.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);

						// AudioService receives the playlist here, before onHandleIntent makes its
						// own cancellation check.
						AudioService.onPlaylistLoaded(result);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (playlistLoader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// Caught ahead of IOException because FileNotFoundException is its subclass.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return result;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// Runs on the main thread before the intent is queued, so it can stop the job the
			// worker is running now; the intent still goes to super and is queued, and
			// onHandleIntent does nothing for it.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;

				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}

				if (playlistExpander != null) {
					playlistExpander.cancel();
				}

				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

}
