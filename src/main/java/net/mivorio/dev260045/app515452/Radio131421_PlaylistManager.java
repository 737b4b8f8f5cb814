/*
 * Loads, expands and saves playlists on the IntentService worker thread, one intent at a time, and
 * reports each step as a PlaylistStatus. The status is kept both in a field and in
 * SharedPreferences, so other components can poll it through the static read helpers. Results go
 * out as local broadcasts that carry a filename, a playlist id or a status name. A playlist that
 * loads or expands successfully becomes the static current playlist, which later expand and save
 * intents work from. Cancel intents are caught on the main thread in onStartCommand, which flags
 * the running loader or builder and stops the service.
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

public class Radio131421_PlaylistManager extends IntentService {
    private static final String ACTION_LOAD_PLAYLIST = "net.mivorio.dev260045.app515452.Radio131421.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND_PLAYLIST = "net.mivorio.dev260045.app515452.Radio131421.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE_PLAYLIST = "net.mivorio.dev260045.app515452.Radio131421.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "net.mivorio.dev260045.app515452.Radio131421.PlaylistManager.action.CANCEL";
    private static final String ACTION_PLAYLIST_LOADED_BROADCAST = "net.mivorio.dev260045.app515452.Radio131421.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED_BROADCAST = "net.mivorio.dev260045.app515452.Radio131421.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_SAVED_BROADCAST = "net.mivorio.dev260045.app515452.Radio131421.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ACTION_PLAYLIST_EXPANDED_BROADCAST = "net.mivorio.dev260045.app515452.Radio131421.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_ERROR_BROADCAST = "net.mivorio.dev260045.app515452.Radio131421.PlaylistManager.broadcast.ERROR";
	private static final String EXTRA_FILENAME = "net.mivorio.dev260045.app515452.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = "net.mivorio.dev260045.app515452.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = "net.mivorio.dev260045.app515452.PlaylistManager.extra.STATUS";
	private static final String EXTRA_MAX_AGE_MILLIS = "net.mivorio.dev260045.app515452.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "net.mivorio.dev260045.app515452.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "net.mivorio.dev260045.app515452.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "net.mivorio.dev260045.app515452.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "net.mivorio.dev260045.app515452.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANSION = "net.mivorio.dev260045.app515452.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Volatile because onStartCommand and onDestroy read these on the main thread while
     * onHandleIntent replaces them on the worker thread; holding the active loader and builder
     * here lets a cancel reach work already in progress.
     */
    private volatile Playlist.PlaylistLoader storage;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Static, so the current playlist outlives any one service instance within the process and is
     * shared with callers of the static accessors.
     */
    private static Playlist currentPlaylist;
	private static final String PREFS_NAME = "net.mivorio.dev260045.app515452.Radio131421.PlaylistManager";
	private static final String PREFS_KEY_STATUS = "STATUS";
	/**
	 * Mirrors the last status written; broadcasts copy its name into EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcaster;
	/**
	 * Set only by a cancel intent; the load and expand branches check it and report cancellation
	 * instead of a result.
	 */
	private volatile boolean cancelled;
	
    public Radio131421_PlaylistManager() {
        super("Radio131421_PlaylistManager");
    }

    /**
     * A max age of 0 disables the age check in loadPlaylist; an intent without this extra falls
     * back to one day in onHandleIntent.
     */
    static Intent createLoadIntent(Context context, String playlistFile) {
        Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Radio131421_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, playlistFile);
        intent.putExtra(EXTRA_MAX_AGE_MILLIS, 0l);
        return intent;
    }

    /**
     * Matches the action and broadcast strings above; the extra keys use a different prefix
     * without the Radio131421 segment.
     */
    public static String getActionPrefix() {
        return "net.mivorio.dev260045.app515452.Radio131421.PlaylistManager.";
    }

    /**
     * Returns the loaded playlist after writing FRESH and notifying AudioService, or null after
     * writing why: STALE, NOT_FOUND, CANCELLED_LOADING or ERROR_LOADING. The caller reads that
     * status back from the field for its broadcast. Example: with a max age of 86400000 and a
     * stored timestamp two days before ts, age is 172800000, so the playlist is rejected as STALE.
     */
    private Playlist loadPlaylist(String playlistFile, long maxAgeMilliSecs) {
        long ts;
        long age;
        // Stored in the field before load starts so that a cancel or onDestroy can mark it
        // cancelled mid-load.
        storage = new Playlist.PlaylistLoader();
        if (storage != null) {
            try {
                // Taken before loading, so the age is measured from when the request began rather
                // than after a slow read.
                ts = System.currentTimeMillis();
                storage.load(this, playlistFile);
                if (!storage.isCancelled() && !storage.hasFailed()) {
                    // A positive max age rejects cached playlists that are too old (or from the future)
                    age = ts - storage.timestamp;
                    if (maxAgeMilliSecs > 0 && (age < 0 || age > maxAgeMilliSecs)) {
                        writeStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    Playlist playlist = storage.getPlaylist(this);
                    writeStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                    return playlist;
                } else {
                    writeStatus(storage.isCancelled() ? PlaylistStatus.CANCELLED_LOADING : PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException ex) {
                // Caught before IOException, of which it is a subclass, so a missing file is
                // reported as NOT_FOUND rather than as a generic load error.
                writeStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                writeStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return null;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

	/**
	 * Reads the persisted status, so it still answers after the service has stopped; an absent key
	 * gives UNKNOWN. Enum.valueOf throws if the stored name is not a PlaylistStatus constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper applicationContext) {
		String statusName = PlaylistStatus.UNKNOWN.name();
		SharedPreferences sharedPref = applicationContext.getSharedPreferences(
				PREFS_NAME, Context.MODE_PRIVATE);
		if (sharedPref != null && sharedPref.contains(PREFS_KEY_STATUS)) {
			statusName = sharedPref.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name());
		}
		return PlaylistStatus.valueOf(statusName);
	}
	
	/**
	 * These three predicates each read the status from preferences afresh rather than from the
	 * instance field, which a static caller cannot reach.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper applicationContext) {
		PlaylistStatus status = readStatus(applicationContext);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper applicationContext) {
		PlaylistStatus status = readStatus(applicationContext);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(ContextWrapper applicationContext) {
		PlaylistStatus status = readStatus(applicationContext);
		return status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		
		// Get the local broadcast manager instance
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A loader that is saving is left running so the file write can finish; one that is
		// loading is marked cancelled.
		if (status != PlaylistStatus.SAVING && storage != null && storage.isRunning()) {
			storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}		
		super.onDestroy();
	}

	@Override
    protected void onHandleIntent(Intent startIntent) {
        if (startIntent != null) {
            final String action = startIntent.getAction();
			
            if (ACTION_LOAD_PLAYLIST.equals(action)) {
				writeStatus(PlaylistStatus.LOADING);
				String playlistFile = startIntent.getStringExtra(EXTRA_FILENAME);
				// When the extra is absent, playlists older than one day (86400000 ms) count as
				// stale.
				long maxAge = startIntent.getLongExtra(EXTRA_MAX_AGE_MILLIS, 86400000L);
				if (playlistFile != null && !"".equals(playlistFile)) {
					Playlist playlistLoaded = loadPlaylist(playlistFile, maxAge);
					// Checked after loading and before any result broadcast, so a cancel that
					// arrived during the load suppresses the result; a cancelled builder left over
					// from an earlier expand also counts.
					if (cancelled || (storage != null && storage.isCancelled()) ||
					                 (expander != null && expander.isCancelled())) {
						writeStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(playlistFile, null);
						return;
					}
					if (playlistLoaded != null) {
						if (playlistLoaded != null) {
							Intent intent = new Intent();
							intent.setAction(ACTION_PLAYLIST_LOADED_BROADCAST);
							intent.addCategory(Intent.CATEGORY_DEFAULT);
							// Made current before the broadcast is sent so receivers that call
							// getCurrentPlaylist see the new playlist.
							Radio131421_PlaylistManager.setCurrentPlaylist(playlistLoaded);
							intent.putExtra(EXTRA_FILENAME, playlistFile);
							intent.putExtra(EXTRA_PLAYLIST_ID, playlistLoaded.id);
							broadcaster.sendBroadcast(intent);
						}
					} else {
						Intent intent = new Intent();
						intent.setAction(ACTION_PLAYLIST_NOT_LOADED_BROADCAST);
						intent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status is whatever loadPlaylist wrote on its failure path, letting
						// receivers tell stale, missing, cancelled and failed loads apart.
						intent.putExtra(EXTRA_STATUS, status.name());
						intent.putExtra(EXTRA_FILENAME, playlistFile);
						broadcaster.sendBroadcast(intent);
					}
				} else {
					// Reached when the filename extra is null or empty.
					writeStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(playlistFile, null);
				}
                return;
            } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
				writeStatus(PlaylistStatus.EXPANDING);
				// Expansion builds on the current playlist, so a load must have succeeded earlier
				// in the process.
				Playlist basePlaylist = getCurrentPlaylist();
				if (basePlaylist == null) {
					writeStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String playlistId = basePlaylist.id;
                // Callers must supply all four array ids; each extra defaults to 0.
                int filesResId = startIntent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = startIntent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = startIntent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = startIntent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String newFile = startIntent.getStringExtra(EXTRA_FILENAME);
				boolean saveAfterExpansion = false;
				// Saving is only considered when a non-empty filename came with the intent; a null
				// filename passes this test, but savePlaylist then rejects it with ERROR_SAVING.
				if (!"".equals(newFile)) {	
					saveAfterExpansion = startIntent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANSION, false);
				}
				Playlist playlistExpanded = null;               
				if (cancelled) {
					writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, basePlaylist.id);
					return;
				} else if (basePlaylist != null) {
					Resources resources = getResources();
					if (resources != null) {
						// The builder keeps the base playlist's id and title and copies its other
						// metadata, then adds tracks from the four parallel string arrays; it is
						// kept in the field so a cancel can reach it.
						expander = new Playlist.PlaylistBuilder(basePlaylist.id, basePlaylist.title);
						if (expander != null) {
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);
							expander.description = basePlaylist.description;
							expander.imageUrl = basePlaylist.imageUrl;
							expander.author = basePlaylist.author;
							expander.infoUrl = basePlaylist.infoUrl;
							playlistExpanded = expander.addTracks(files, titles, descriptions, trackTypes).build();	
						}
					}
				}
				// Checked after building because a cancel from the main thread can mark the
				// builder while addTracks or build is running.
				if ((expander != null && expander.isCancelled())) {
					writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				if (playlistExpanded != null) {
					writeStatus(PlaylistStatus.EXPANDED);	
					// The audio service is told about the expanded playlist before it becomes
					// current.
					AudioService.onPlaylistExpanded(playlistExpanded);
					if (playlistExpanded != null) {
						Intent intent = new Intent();
						intent.setAction(ACTION_PLAYLIST_EXPANDED_BROADCAST);
						intent.addCategory(Intent.CATEGORY_DEFAULT);
						Radio131421_PlaylistManager.setCurrentPlaylist(playlistExpanded);
						intent.putExtra(EXTRA_PLAYLIST_ID, playlistExpanded.id);
						broadcaster.sendBroadcast(intent);	
					}
					// The save runs within the same intent, after the expanded broadcast, so
					// pollers see EXPANDED followed by SAVING and then SAVED or ERROR_SAVING.
					if (saveAfterExpansion) {
						savePlaylist(playlistExpanded, newFile);
					}
				} else {
					writeStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
                return;
            }  else if (ACTION_SAVE_PLAYLIST.equals(action)) {
				writeStatus(PlaylistStatus.SAVING);
				// Saves whichever playlist is current; if there is none, or no filename,
				// savePlaylist ends with ERROR_SAVING.
				savePlaylist(getCurrentPlaylist(), startIntent.getStringExtra(EXTRA_FILENAME));
				return;
            }  else if (ACTION_CANCEL.equals(action)) {
				// The real cancel work happens in onStartCommand; by the time this queued copy is
				// handled there is nothing left to do.
				return;
            }
        }
    }
	
	/**
	 * Wraps the playlist in a new loader held in storage, which onDestroy leaves running while the
	 * status is SAVING. Every failure, whether a null playlist, an empty filename or an
	 * IOException, falls through to ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String newFile) {
		if (playlist != null && newFile != null && !"".equals(newFile)) {
			writeStatus(PlaylistStatus.SAVING);
			storage = new Playlist.PlaylistLoader(playlist);
			if (storage != null) {
				try {
					storage.save(this, newFile);
					writeStatus(PlaylistStatus.SAVED);
					Intent intent = new Intent();
					intent.setAction(ACTION_PLAYLIST_SAVED_BROADCAST);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FILENAME, newFile);
					broadcaster.sendBroadcast(intent);
					return;
				} catch (IOException ex) {
					ex.printStackTrace();
				}
			}
		}	
		writeStatus(PlaylistStatus.ERROR_SAVING);	
		broadcastError(newFile, null);
	}

	private void writeStatus(PlaylistStatus status) {
		// The field is set first so that broadcasts built later in the same handler carry this
		// status.
		this.status = status;
		SharedPreferences sharedPref = getSharedPreferences(
				PREFS_NAME, Context.MODE_PRIVATE);
		if (sharedPref != null) {
			SharedPreferences.Editor editor = sharedPref.edit();
			if (editor != null) {
				editor.putString(PREFS_KEY_STATUS, status.name());
				// commit writes synchronously on the worker thread, so a readStatus right after
				// this call sees the new value.
				editor.commit();
			}
		}
	}

	/**
	 * Takes EXTRA_STATUS from the status field, so callers write the failure status before calling
	 * this.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ACTION_ERROR_BROADCAST);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(intent);
	}

	/**
	 * Runs on the main thread as each intent arrives, before it is queued, so a cancel can
	 * interrupt the intent onHandleIntent is handling now instead of waiting behind it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (storage != null) {
				storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;	
			}
			if (expander != null) {
				expander.cancel();
			}
			// Stopping leads to onDestroy, which cancels any pending or running builder.
			stopSelf();
		}
		// Every intent, a cancel included, is still handed on to IntentService to be queued.
		return super.onStartCommand(intent, flags, startId);
	}
}
