/*
 * Loads, expands and saves a Playlist on the IntentService worker thread, one queued intent at a
 * time. Each stage is recorded in a PlaylistStatus field that is mirrored into private
 * SharedPreferences, so other components can poll it through the static helpers. Outcomes are
 * reported as LocalBroadcastManager broadcasts. A load reads a file through
 * Playlist.PlaylistLoader and checks its age. An expand rebuilds the static currentPlaylist from
 * string-array resources named in the intent and can then save it. Cancel requests take effect in
 * onStartCommand on the main thread, which sets the volatile fields that the worker checks.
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

public class Radio131294_PlaylistManager extends IntentService {
	private static final String ACTION_LOAD = "net.mivorio.dev260045.app515452.Radio131294.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "net.mivorio.dev260045.app515452.Radio131294.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "net.mivorio.dev260045.app515452.Radio131294.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "net.mivorio.dev260045.app515452.Radio131294.PlaylistManager.action.CANCEL";
	private static final String PREFS_NAME = "net.mivorio.dev260045.app515452.Radio131294.PlaylistManager";
	private static final String PREF_KEY_STATUS = "STATUS";
	/**
	 * 86400000 ms is 24 hours; it is used only when a load intent has no max-age extra, while
	 * createLoadIntent always puts 0, which switches the age check off.
	 */
	private static final long DEFAULT_MAX_AGE_FOR_LOAD_MILLISECS = 86400000L;

	/**
	 * Both helpers are volatile because the worker thread assigns them while onStartCommand and
	 * onDestroy read and cancel them from the main thread.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistBuilder playlistExpander;

	/**
	 * Set by onStartCommand when a cancel intent arrives; the load and expand branches of
	 * onHandleIntent read it to report a cancelled outcome.
	 */
	private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
	
	/**
	 * Static, so it is shared by every instance of the service and outlives any one of them; the
	 * load and expand branches assign it, and the static accessors expose it.
	 */
	private static Playlist currentPlaylist;

	/**
	 * In-memory copy of the persisted status; broadcastError and the not-loaded broadcast read it
	 * for their STATUS extra.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Radio131294_PlaylistManager() {
		super("Radio131294_PlaylistManager");
	}
	
	/**
	 * A max age of 0 makes loadPlaylist accept the file whatever its timestamp, because the age
	 * check only runs for positive values.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Radio131294_PlaylistManager.class);
		intent.putExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}
	
	/**
	 * Matches the action and broadcast names, but not the extra keys, which lack the Radio131294
	 * segment.
	 */
	public static String getActionPrefix() {
		return "net.mivorio.dev260045.app515452.Radio131294.PlaylistManager.";
	}

    /**
     * Returns the playlist only when the load succeeded and passed the age check, and null
     * otherwise. It sets FRESH, STALE, NOT_FOUND or ERROR_LOADING. A cancelled loader leaves the
     * status unchanged so that the caller can report the cancellation. Example: with a timestamp
     * two days old and the 24-hour default, ageMs is 172800000, which is more than 86400000, so
     * the method sets STALE and returns null.
     */
    private Playlist loadPlaylist(String filename, long maxPlaylistAgeMs) {
        PlaylistStatus errorStatus = null;
        Playlist loadedPlaylist = null;
        // Kept in the field rather than a local so that a cancel arriving on the main thread can
        // mark this loader as cancelled while load runs.
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // The time is taken before loading, so the age is measured from when the request
                // started.
                long currentMs = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    long ageMs = currentMs - playlistLoader.timestamp;
                    // A positive max age rejects playlists that are too old or dated in the future
                    if ((maxPlaylistAgeMs > 0) && ((ageMs < 0) || (ageMs > maxPlaylistAgeMs))) {
                        loadedPlaylist = null;
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        loadedPlaylist = playlistLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before onHandleIntent sends the PLAYLIST_LOADED
                        // broadcast.
                        AudioService.onPlaylistLoaded(loadedPlaylist);
                    }
                } else if (!playlistLoader.isCancelled()) {
                    errorStatus = PlaylistStatus.ERROR_LOADING;
                }
            } catch (FileNotFoundException e) {
                loadedPlaylist = null;
                errorStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                loadedPlaylist = null;
                errorStatus = PlaylistStatus.ERROR_LOADING;
            }
            if (errorStatus != null) {
                setStatus(errorStatus);
            }
        }
        return loadedPlaylist; 
    }

	/**
	 * Reads the last committed status from any context. It returns UNKNOWN when nothing is stored
	 * yet, and valueOf throws IllegalArgumentException if the stored string is not a constant
	 * name.
	 */
	static PlaylistStatus loadStatus(ContextWrapper wrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = wrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if ((prefs != null) && prefs.contains(PREF_KEY_STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * The STATUS extra comes from the current field, so callers set the failure status before
	 * calling this.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("net.mivorio.dev260045.app515452.Radio131294.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			broadcastIntent.putExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
        broadcastManager.sendBroadcast(broadcastIntent);
	}

	static void setCurrentPlaylist(Playlist playlist) {
		Radio131294_PlaylistManager.currentPlaylist = playlist;
	}
	
	/**
	 * A null playlist or a null or empty filename fails straight away with ERROR_SAVING. Otherwise
	 * the status stays SAVING while playlistLoader holds a loader wrapping the playlist, so
	 * onDestroy will not cancel the save.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
        Intent broadcastIntent;
		if ((playlist == null) || (filename == null) || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
	        broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader != null) {
				try {
					playlistLoader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastIntent = new Intent();
					broadcastIntent.setAction("net.mivorio.dev260045.app515452.Radio131294.PlaylistManager.broadcast.PLAYLIST_SAVED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
			        broadcastError(filename, null);
				}
			}
		}
	}

	/**
	 * commit writes synchronously, so the static status helpers see the new value as soon as this
	 * returns.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		this.status = newStatus;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_KEY_STATUS, newStatus.name());
				editor.commit();
			}
		}
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper wrapper) {
		return (loadStatus(wrapper) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = loadStatus(wrapper);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}
	
	static boolean isSavingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = loadStatus(wrapper);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is never cancelled here; other pending or running loader work is
		// marked CANCELLED through its state field.
		if (status != PlaylistStatus.SAVING) {
			if ((playlistLoader != null) && (playlistLoader.isPending() || playlistLoader.isRunning())) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if ((playlistExpander != null) && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}
	
	/**
	 * Each branch sets a starting status, then a final one, and sends exactly one broadcast for
	 * the outcome; an expand with save can also produce a save broadcast afterwards.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
        Playlist playlist;
        String filename, playlistId;
        Intent broadcastIntent;
        if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				filename = intent.getStringExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.FILENAME");
				// A missing extra falls back to the 24-hour default, while createLoadIntent's
				// explicit 0 disables the check.
				long maxAgeMs = intent.getLongExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.MAX_AGE_MILLISECS",
						DEFAULT_MAX_AGE_FOR_LOAD_MILLISECS);
			    if ((filename == null) || "".equals(filename)) {
			        setStatus(PlaylistStatus.ERROR_LOADING);
			        broadcastError(filename, null);
			    } else {
			        playlist = loadPlaylist(filename, maxAgeMs);
					// Cancellation is checked first, so a cancelled request reports
					// CANCELLED_LOADING even if loadPlaylist returned a playlist.
					if (cancelled || playlistLoader != null && playlistLoader.isCancelled() || playlistExpander != null &&
					        playlistExpander.isCancelled()) {
			            setStatus(PlaylistStatus.CANCELLED_LOADING);
			            broadcastError(filename, null);
					} else if (playlist != null) {
	                    if (playlist != null) {
	                        broadcastIntent = new Intent();
	                        broadcastIntent.setAction("net.mivorio.dev260045.app515452.Radio131294.PlaylistManager.broadcast.PLAYLIST_LOADED");
	                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	                        currentPlaylist = playlist;
	                        broadcastIntent.putExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.FILENAME", filename);
	                        broadcastIntent.putExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
	                        broadcastManager.sendBroadcast(broadcastIntent);
	                    }
					} else {
						// Here the status is whichever of STALE, NOT_FOUND or ERROR_LOADING
						// loadPlaylist set, which tells receivers why nothing was loaded.
						broadcastIntent = new Intent();
						broadcastIntent.setAction("net.mivorio.dev260045.app515452.Radio131294.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.STATUS", status.name());
						broadcastIntent.putExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.FILENAME", filename);
	                    broadcastManager.sendBroadcast(broadcastIntent);
					}
			    }
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				playlist = currentPlaylist;
				if (playlist != null) {
					playlistId = playlist.id;
					Resources resources = null;
					boolean save = false;
					// A missing resource-id extra yields 0, which is not a valid resource id, so
					// the getStringArray call for it would throw.
					int filesResourceId = intent.getIntExtra(
							"net.mivorio.dev260045.app515452.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResourceId = intent.getIntExtra(
							"net.mivorio.dev260045.app515452.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResourceId = intent.getIntExtra(
							"net.mivorio.dev260045.app515452.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResourceId = intent.getIntExtra(
							"net.mivorio.dev260045.app515452.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					filename = intent.getStringExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.FILENAME");
					// A null filename also passes this test and may set save; savePlaylist then
					// rejects it with ERROR_SAVING after the expanded broadcast.
					if (!"".equals(filename)) {
						save = intent.getBooleanExtra(
								"net.mivorio.dev260045.app515452.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					}
					Playlist expandedPlaylist = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						resources = getResources();
						if (resources != null) {
							// The builder keeps the current playlist's id, title and metadata but
							// takes its tracks from the four resource arrays, so the result
							// replaces the old track list.
							playlistExpander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
							if (playlistExpander != null) {
								String[] files = resources.getStringArray(filesResourceId);
								String[] titles = resources.getStringArray(titlesResourceId);
								String[] descriptions = resources
										.getStringArray(descriptionsResourceId);
								String[] trackTypeNames = resources
										.getStringArray(trackTypesResourceId);
								playlistExpander.description = playlist.description;
								playlistExpander.imageUrl = playlist.imageUrl;
								playlistExpander.author = playlist.author;
								playlistExpander.infoUrl = playlist.infoUrl;
								expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypeNames).build();
							}
						}
					}
                    // A cancel that arrives during the build wins over the built playlist, which
                    // is then discarded.
                    if ((playlistExpander != null) && (playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// The service is handed the expanded playlist, which currentPlaylist is
						// also set to just below.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null) {
							broadcastIntent = new Intent();
							broadcastIntent.setAction("net.mivorio.dev260045.app515452.Radio131294.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;
							broadcastIntent.putExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						// Saving runs after the expanded broadcast, so the persisted status moves
						// from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
						if (save) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// The save uses whatever playlist was last loaded, expanded or set; a null one
				// ends in ERROR_SAVING.
				playlist = currentPlaylist;
				filename = intent.getStringExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.FILENAME");
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
			}
		}
	}
	
	/**
	 * This runs on the main thread before the intent is queued, so a cancel can reach work already
	 * running on the worker. stopSelf then leads to onDestroy, which cancels again, while super
	 * still queues the cancel intent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			
			if (playlistLoader != null) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
