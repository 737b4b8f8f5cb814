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
 * Run as sole instance with IntentService
 */
public class Radio131229_PlaylistManager extends IntentService {

    /**
     * Prefix common to all intent actions and broadcasts.
     */
    private static final String PREFIX = "net.mivorio.dev260045.app515452.Radio131229.PlaylistManager.";

    /**
     * Action supported:
     * 	 ACTION_CANCEL: used to interrupt loading.
     *   ACTION_LOAD: used to load a Playlist from a playlist file.
     *   ACTION_SAVE: used to save the current playlist to a playlist file.
     *   ACTION_EXPAND: used to expand the current PlaylistTemplate to a Playlist.
     */
    private static final String ACTION_PREFIX = PREFIX + "action.";

    /**
     * Use this action to load a Playlist from a playlist file.
     * Parameters:
     *   EXTRA_FILENAME: name of playlist file to be loaded.
     *   EXTRA_MAX_AGE_MILLISECS: maximum age of existing playlist (in milliseconds) before requiring freresh load.
     *   Default: 86400000 (24 hours).
     * Broadcasts if successful:
     *   Plus BROADCAST_PLAYLIST_LOADED result parameters (see below).
     */
    public static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";

    /**
     * Use this action to interrupt loading.
     */
    public static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";

    /**
     * Use this action to save the current playlist to a playlist file.
     * Parameters:
     *   EXTRA_FILENAME: name of playlist file to be saved.
     * Broadcasts if successful:
     *   Plus BROADCAST_PLAYLIST_SAVED result parameters (see below).
     */
    public static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";

    /**
     * Use this action to expand the current PlaylistTemplate to a Playlist.
     * Will save the Playlist to file EXTRA_FILENAME if EXTRA_SAVE_AFTER_EXPANDING == <code>true</code>.
     * Parameters:
     *   EXTRA_FILES_RES_ID: res/array id of string-array for comprising the filenames for playlist.
     *   EXTRA_TITLES_RES_ID: res/array id of string-array for - optional - titles.
     *   EXTRA_DESCRIPTIONS_RES_ID: res/array id of string-array for - optional - descriptions.
     *   EXTRA_TRACK_TYPES_RES_ID: res/array id of string-array for - optional - track types.
     *   EXTRA_FILENAME: name of playlist file to be saved.
     *   EXTRA_SAVE_AFTER_EXPANDING: whether to save the playlist to EXTRA_FILENAME.
     * Broadcasts if successful:
     *   Plus BROADCAST_PLAYLIST_EXPANDED result parameters (see below).
     */
    public static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";

    /**
     * Parameters supported:
     *   EXTRA_STATUS: a PlaylistStatus code used for PlaylistManager status.
     *   EXTRA_PLAYLIST_ID: returned playlist id.
     *   EXTRA_MAX_AGE_MILLISECS: The maximum age of a playlist (in milliseconds).
     *   EXTRA_FILENAME: the filename of the playlist.
     *   EXTRA_FILES_RES_ID: res/array id of string-array for comprising the filenames for playlist.
     *   EXTRA_TITLES_RES_ID: res/array id of string-array for - optional - titles.
     *   EXTRA_DESCRIPTIONS_RES_ID: res/array id of string-array for - optional - descriptions.
     *   EXTRA_TRACK_TYPES_RES_ID: res/array id of string-array for - optional - track types.
     *   EXTRA_SAVE_AFTER_EXPANDING: whether to save the playlist to EXTRA_FILENAME.
     */
    private static final String PARAM_PREFIX = "net.mivorio.dev260045.app515452.PlaylistManager.extra.";
    /**
     * Extras keys use PARAM_PREFIX, which lacks the "Radio131229." segment that the action and
     * broadcast prefixes carry, so senders must use these constants rather than building keys from
     * getActionPrefix().
     */
    static final String EXTRA_STATUS = PARAM_PREFIX + "STATUS";
    static final String EXTRA_PLAYLIST_ID = PARAM_PREFIX + "PLAYLIST_ID";
    static final String EXTRA_MAX_AGE_MILLISECS = PARAM_PREFIX + "MAX_AGE_MILLISECS";
    static final String EXTRA_FILENAME = PARAM_PREFIX + "FILENAME";
    private static final String EXTRA_FILES_RES_ID = PARAM_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = PARAM_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = PARAM_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = PARAM_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = PARAM_PREFIX + "SAVE_AFTER_EXPANDING";

    static final String BROADCAST_PREFIX = "net.mivorio.dev260045.app515452.Radio131229.PlaylistManager.broadcast.";

    /**
     * Use this broadcast action to notify that a playlist was successfully loaded; details about the playlist are included in the extras (see EXTRA_ parameters above).
     */
    static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    /**
     * Use this broadcast action to notify that a playlist was successfully  expanded; details about the playlist are included in the extras (see EXTRA_ parameters above).
     */
    static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    /**
     * Use this broadcast action to notify that a playlist was successfully saved; details about the playlist are included in the extras (see EXTRA_ parameters above).
     */
    static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    /**
     * Use this broadcast action to notify that a playlist could not be loaded; details about the playlist are included in the extras (see EXTRA_ parameters above).
     */
    static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    /**
     * Use this broadcast action to notify when an error occurred.
     */
    static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker thread; both sides read and change these handlers.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Once set by ACTION_CANCEL it is never cleared, so every later load or expand handled by this
     * instance reports a cancellation.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    /**
     * Static so the playlist outlives each short-lived service instance; it is replaced only after
     * a successful load or expand, or through setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    /**
     * Creates the service with its worker thread name.
     */
    public Radio131229_PlaylistManager() {
        super("Radio131229_PlaylistManager");
    }

    /**
     * Create an intent to load the playlist with the given filename.
     * @param context the application context: see {@link android.content.ContextWrapper#getApplicationContext() getApplicationContext}.
     * @param filename playlist filename.
     * @return an intent to load the playlist.
     */
    static Intent createLoadIntent(Context context, String filename) {
        // set the parameters
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio131229_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A zero max age turns off the staleness check in loadPlaylist, so any readable file is
        // accepted whatever its timestamp; the 24-hour default in onHandleIntent applies only when
        // the extra is absent.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Return the prefix common to all intent actions.
     * @return the prefix common to all intent actions.
     */
    public static String getActionPrefix() {
    	// Returns PREFIX, not ACTION_PREFIX, so callers must append "action." themselves to build
    	// an action name.
    	return PREFIX;
    }

    /**
     * Load a Playlist from a playlist file nominated by <code>filename</code>.
     * If maxAgeMillisecs > 0, the load will fail if the playlist is more than <code>maxAgeMillisecs</code> millisecs old.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {

        Playlist playlist = null;
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        // Published before loading starts so a cancel arriving on the main thread can mark this
        // handler CANCELLED while load() runs.
        this.loader = loader;
        if (loader != null) {
	        try {
	            // The time is sampled before the file is read, so a slow load does not add to the
	            // computed age.
	            long millisecs = System.currentTimeMillis();
	            loader.load(this, filename);
	            if (!loader.isCancelled() && !loader.hasFailed()) {
		            if (maxAgeMillisecs > 0) {
		            	long playlistAgeMillisecs = millisecs - loader.timestamp;
		            	// A negative age means the file timestamp is in the future; it is treated
		            	// as stale just like one older than the limit. Example: with a 86400000 ms
		            	// limit, a file written 90000000 ms ago is stale.
		            	if (playlistAgeMillisecs < 0 || playlistAgeMillisecs > maxAgeMillisecs) {
			    	        setStatus(PlaylistStatus.STALE);
		            		return null;
		            	}
		            }
		            // When loading was cancelled, no status is set here and null is returned; the
		            // caller then checks for cancellation. A failure without an exception sets
		            // ERROR_LOADING, and the caller sends the not-loaded broadcast.
		            playlist = loader.getPlaylist(this);
	                setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
	        	} else if (loader.hasFailed()) {
	                setStatus(PlaylistStatus.ERROR_LOADING);
	        	}
	        }
	        catch (FileNotFoundException e) {
		        setStatus(PlaylistStatus.NOT_FOUND);
	        }
	        catch (IOException e) {
	            e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
	        }
        }
        return playlist;
    }

    /**
     * Get the status recorded by the PlaylistManager.
     * @param context reference to an Activity, Service or Application context.
     * @return the status recorded by the PlaylistManager.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
		// retrieve the status
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// Status is persisted in shared preferences so other components can read it without
		// binding to the service; this name must match the one used in setStatus.
		SharedPreferences properties = context.getSharedPreferences("net.mivorio.dev260045.app515452.Radio131229.PlaylistManager", Context.MODE_PRIVATE);
		if (properties != null) {
			if (properties.contains("STATUS")) {
				// valueOf throws if the stored text no longer names a PlaylistStatus constant, for
				// example after a constant is renamed.
				status = PlaylistStatus.valueOf(properties.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
    }

    /**
     * Utility method to send an error message broadcast.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Reports the status most recently set on this instance, so callers must call setStatus
        // before broadcasting an error.
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) broadcast.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(broadcast);
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Utility method to save a playlist to a file.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // check we have a valid playlist and filename
        if (playlist == null || filename == null || "".equals(filename)) {
		    setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
		    return;
        }
        // SAVING is written before the handler is replaced, so onDestroy will not mark a save in
        // progress as cancelled.
        setStatus(PlaylistStatus.SAVING);
        // save the playlist
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader != null) {
        	try {
        		loader.save(this, filename);
		        setStatus(PlaylistStatus.SAVED);
                Intent broadcast = new Intent();
                broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcast);
        	}
	        catch (IOException e) {
	            // report the error
	            e.printStackTrace();
			    setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
	        }
        }
    }

    /**
     * Set the PlaylistManager status.
     * @param newStatus the PlaylistManager status.
     */
    private void setStatus(PlaylistStatus newStatus) {
    	status = newStatus;
		SharedPreferences properties = getSharedPreferences("net.mivorio.dev260045.app515452.Radio131229.PlaylistManager", Context.MODE_PRIVATE);
		if (properties != null) {
			SharedPreferences.Editor editor = properties.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				// commit() writes synchronously so that readStatus on another thread sees the new
				// value as soon as this returns.
				editor.commit();
			}
		}
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus currentStatus = readStatus(context);
        return (currentStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus currentStatus = readStatus(context);
        return (currentStatus == PlaylistStatus.LOADING || currentStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus currentStatus = readStatus(context);
        return (currentStatus == PlaylistStatus.SAVING || currentStatus == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
    	// A save in progress is left to finish, so a playlist file is not cut off partway through
    	// being written.
    	if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
    		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    	}
    	if (expander != null && (expander.isRunning() || expander.isPending())) {
    		expander.cancel();
    	}
        super.onDestroy();
    }

    /**
     * This method is invoked on the worker thread with a non-null Intent.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to 24 hours (24 × 60 × 60 × 1000 = 86400000 ms) when the extra is
                // absent.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24L * 60L * 60L * 1000L);
                if (filename == null || "".equals(filename)) {
				    setStatus(PlaylistStatus.ERROR_LOADING);
	                broadcastError(filename, null);
	                return;
                }
                Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);
                // Cancellation is checked before the null result, so a cancelled load reports
                // CANCELLED_LOADING rather than NOT_LOADED.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
	                setStatus(PlaylistStatus.CANCELLED_LOADING);
	                broadcastError(filename, null);
	                return;
                }
                if (loadedPlaylist != null) {
                    if (loadedPlaylist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The current playlist is replaced only on success, so a failed or stale
                        // load keeps the previous one.
                        currentPlaylist = loadedPlaylist;
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                } else {
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // Carries the status set by loadPlaylist, such as STALE or NOT_FOUND, so
                    // receivers can tell why nothing was loaded.
                    broadcast.putExtra(EXTRA_STATUS, status.name());
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcast);
                }
                return;
            }
            if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                Playlist currentPlaylist = getCurrentPlaylist();
                if (currentPlaylist != null) {
                    String sourcePlaylistId = currentPlaylist.id;
                    // retrieve the resource ids
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    // retrieve the expanded playlist filename
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test, so saveAfterExpanding can be true and
                    // savePlaylist then rejects the null with ERROR_SAVING.
                    boolean saveAfterExpanding =
                                    !"".equals(filename) &&
                                    intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // expand the template
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        playlist = null;
                        return;
                    } else {
                        if (currentPlaylist != null) {
                            // retrieve the resources
                            Resources resources = getResources();
                            if (resources != null) {
                                // create the expander
                                expander =
                                        new Playlist.PlaylistBuilder(currentPlaylist.id, currentPlaylist.title);
                                if (expander != null) {
                                    // retrieve the resources for this template
                                    String filesArray[] = resources.getStringArray(filesResId);
                                    String titlesArray[] = titlesResId != 0 ? resources.getStringArray(titlesResId) : null;
                                    String descriptionsArray[] = descriptionsResId != 0 ? resources.getStringArray(descriptionsResId) : null;
                                    String trackTypesArray[] = trackTypesResId != 0 ? resources.getStringArray(trackTypesResId) : null;
                                    // copy the template's properties
                                    expander.infoUrl = currentPlaylist.infoUrl;
                                    expander.author = currentPlaylist.author;
                                    expander.description = currentPlaylist.description;
                                    expander.imageUrl = currentPlaylist.imageUrl;
                                    // expand the template
                                    playlist =
                                            expander
                                                .addTracks(filesArray,
                                                        titlesArray,
                                                        descriptionsArray,
                                                        trackTypesArray)
                                                    .build();
                                }
                            }
                        }
                    }
                    // assign the new playlist to audio service, but only if not cancelled
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylistId);
                    } else {
                        if (playlist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService receives the expanded playlist here, which also becomes
                            // the static current playlist below.
                            AudioService.onPlaylistExpanded(playlist);

                            if (playlist != null) {
                                Intent broadcast = new Intent();
                                broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                Radio131229_PlaylistManager.currentPlaylist = playlist;
                                broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(broadcast);
                            }

                            // should we save?
                            if (saveAfterExpanding) savePlaylist(playlist, filename);
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, sourcePlaylistId);
                        }
                    }
                    return;
                }
                // Reached only when no current playlist exists, so there is no template to expand.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // save the playlist
                Playlist currentPlaylist = Radio131229_PlaylistManager.currentPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
                return;
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	if (intent != null) {
	        String action = intent.getAction();
	        if (ACTION_CANCEL.equals(action)) {
	        	// Sets flags on the main thread; the worker thread sees them through the volatile
	        	// fields and stops at its next check.
	        	cancelled = true;
	        	if (loader != null) {
	        		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	        	}
	        	if (expander != null) {
	        		expander.cancel();
	        	}
	        	// stopSelf ends the service after the queued intent is handled, and onDestroy then
	        	// cancels any loader or expander still running.
	        	stopSelf();
	        }
    	}
        return super.onStartCommand(intent, flags, startId);
    }

}
