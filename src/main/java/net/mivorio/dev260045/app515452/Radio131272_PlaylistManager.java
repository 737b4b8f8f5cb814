/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast. The current step is kept both in a field and in
 * SharedPreferences, so the static status helpers can answer from any context even when no service
 * instance exists. Loading fills the static loadedPlaylist, and expanding and saving then work
 * from it, so a load (or setLoadedPlaylist) must come before them. A CANCEL intent is handled in
 * onStartCommand on the main thread, where it flags the loader and builder that the worker checks
 * after each step.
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

public class Radio131272_PlaylistManager extends IntentService {
    /**
     * Volatile because onDestroy reads it on the main thread while the worker writes it;
     * broadcastError sends whatever value it holds, so callers set it first.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static so the playlist outlives a single service instance; load and expand replace it only
     * on success.
     */
    static private Playlist loadedPlaylist = null;
    /**
     * Volatile because onStartCommand and onDestroy cancel this from the main thread while the
     * worker uses it; loadPlaylist and savePlaylist both replace it.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Set by a CANCEL intent in onStartCommand and checked by the load and expand branches of
     * onHandleIntent.
     */
    private volatile boolean cancelled;
    /**
     * Assigned in onCreate, so it is ready before any intent reaches onHandleIntent.
     */
    private LocalBroadcastManager broadcastManager;

    public Radio131272_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Radio131272_PlaylistManager");
    }

    /**
     * A max age of 0 tells loadPlaylist to skip the age check, so any successfully read file is
     * accepted however old it is.
     */
    static Intent createLoadIntent(Context ctx, String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null, ctx, Radio131272_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // The cast stores the extra as a long; an int extra would not be returned by getLongExtra,
        // which would then fall back to the 24-hour default.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
        return intent;
    }

    /**
     * Returns null when the file is missing, unreadable, stale, or the read was cancelled or
     * failed. Only the stale, failed and exception cases set a status here.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        PlaylistStatus errorStatus = null;
        loader = new Playlist.PlaylistLoader();
        if (loader == null) {
            return playlist;
        }
        try {
            // The time is taken before the read, so age is measured from when the load began.
            long now = System.currentTimeMillis();
            loader.load(this, filename);
            // A cancelled read sets no status here; onHandleIntent's cancel check reports it
            // instead.
            if (!loader.isCancelled() && !loader.hasFailed()) {
                long age = now - loader.timestamp;
                // Example: with maxAge 86,400,000 and a file stamped two hours earlier, age is
                // 7,200,000 and the playlist is accepted. A timestamp later than now gives a
                // negative age, which is treated as stale.
                if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
                    playlist = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService hears of the playlist before onHandleIntent stores it in
                    // loadedPlaylist.
                    AudioService.onPlaylistLoaded(playlist);
                }
                else { // out of date
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
            }
            else if (loader.hasFailed()) {
                errorStatus = PlaylistStatus.ERROR_LOADING;
            }
        }
        catch (FileNotFoundException e) {
            errorStatus = PlaylistStatus.NOT_FOUND;
        }
        catch (IOException e) {
            e.printStackTrace();
            errorStatus = PlaylistStatus.ERROR_LOADING;
        }
        if (errorStatus != null) {
            setStatus(errorStatus);
        }
        return playlist;
    }

    /**
     * Returns UNKNOWN when no status was ever written; valueOf throws IllegalArgumentException if
     * the stored name matches no constant.
     */
    static PlaylistStatus getStatus(ContextWrapper cw) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = cw.getSharedPreferences(PREFS_NAME,MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                String statusName = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(statusName);
            }
        }
        return status;
    }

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

    /**
     * Lets other code supply the playlist that later EXPAND and SAVE intents work on.
     */
    static void setLoadedPlaylist(Playlist loadedPlaylist) {
        Radio131272_PlaylistManager.loadedPlaylist = loadedPlaylist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // Each rejected input ends as ERROR_SAVING plus an error broadcast, with no loader
        // created.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        // While the status is SAVING, onDestroy leaves the loader running.
        setStatus(PlaylistStatus.SAVING);
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }
        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_SAVED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(intent);
        }
        catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

        private void setStatus(PlaylistStatus status) {
        this.status = status;
        // commit writes synchronously, so the static status helpers see the new value as soon as
        // this returns; the cost is a disk write on the calling thread.
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME,MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
             }
        }
    }

    /*package*/ static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static boolean isExpanding(ContextWrapper cw) {
        return getStatus(cw) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper cw) {
        PlaylistStatus state = getStatus(cw);
        return state == PlaylistStatus.LOADING || state == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper cw) {
        PlaylistStatus state = getStatus(cw);
        return state == PlaylistStatus.SAVING || state == PlaylistStatus.EXPANDING;
    }
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING) { // don't cancel the loader while saving
            if (loader != null && (loader.isRunning() || loader.isPending())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        // The builder is cancelled whatever the status, unlike the loader.
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // The 24-hour default applies only when the extra is absent; createLoadIntent always
            // supplies 0.
            long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MAX_AGE_MILLISECS);
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
            // Checked after every load, so a cancellation overrides any status loadPlaylist set
            // and is reported as CANCELLED_LOADING.
            if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            if (playlist == null) {
                // A null playlist carries its reason in the status: STALE, NOT_FOUND or
                // ERROR_LOADING.
                intent = new Intent();
                intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_STATUS, status.name());
                intent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(intent);
                return;
            }
            if (playlist != null) {
                intent = new Intent();
                intent.setAction(BROADCAST_PLAYLIST_LOADED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                // Only a successful load replaces the shared playlist; failures leave the previous
                // one in place.
                loadedPlaylist = playlist;
                intent.putExtra(EXTRA_FILENAME, filename);
                intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                broadcastManager.sendBroadcast(intent);
            }
        }
        else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Expanding needs a playlist from an earlier load or from setLoadedPlaylist.
            if (loadedPlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            String playlistId = loadedPlaylist.id;
            // Each id names a string array resource; the four arrays are passed together to
            // addTracks.
            int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // "".equals(null) is false, so a null filename with the flag set still asks for a
            // save, which savePlaylist then reports as ERROR_SAVING.
            boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            Playlist playlist = null;
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, loadedPlaylist.id);
                return;
            }
            else if (loadedPlaylist != null) {
                Resources r = getResources();
                if (r != null) {
                    // The new builder keeps the loaded playlist's id and title, and the lines
                    // below copy its remaining metadata onto it.
                    expander = new Playlist.PlaylistBuilder(loadedPlaylist.id, loadedPlaylist.title);
                    if (expander != null) {
                        String[] files = r.getStringArray(filesResId);
                        String[] titles = r.getStringArray(titlesResId);
                        String[] descriptions = r.getStringArray(descriptionsResId);
                        String[] trackTypes = r.getStringArray(trackTypesResId);
                        expander.description = loadedPlaylist.description;
                        expander.infoUrl = loadedPlaylist.infoUrl;
                        expander.author = loadedPlaylist.author;
                        expander.imageUrl = loadedPlaylist.imageUrl;
                        playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                    }
                }
            }
            // Catches a cancel that onStartCommand delivered while the tracks were being built.
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
            if (playlist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService is notified with the expanded playlist; loadedPlaylist is replaced
                // below.
                AudioService.onPlaylistExpanded(playlist);
                if (playlist != null) {
                    intent = new Intent();
                    intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    loadedPlaylist = playlist;
                    intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(intent);
                }
                // On this path the status moves from EXPANDED to SAVING and then to SAVED or
                // ERROR_SAVING.
                if (saveAfterExpanding) {
                    savePlaylist(playlist, filename);
                    return;
                }
            }
            else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        }
        else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            // Saves whatever the shared playlist currently holds; savePlaylist reports an error if
            // it is still null.
            savePlaylist (loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
        }
        else if (ACTION_CANCEL.equals(action)) {
            // cancelling is handled in onStartCommand
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping the service triggers onDestroy, which cancels the loader and builder
                // again if they are still running or pending.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Shared prefix for the action names and the broadcast names, keeping them distinct from other
     * apps' actions.
     */
    public static String getActionPrefix() {
            return "net.mivorio.dev260045.app515452.Radio131272.PlaylistManager.";
        }

        /**
         * Name of the preferences file holding the "STATUS" key read by getStatus and written by
         * setStatus.
         */
        static private final String PREFS_NAME = "net.mivorio.dev260045.app515452.Radio131272.PlaylistManager";

        static public final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
        static public final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
        static public final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
        static public final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

        /**
         * 24 × 60 × 60 × 1000 = 86,400,000 ms, which fits in an int before widening to long.
         */
        static private final long MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000; // default maximum age of a loaded playlist

        /**
         * The extras use a different prefix from the actions, so senders and receivers should use
         * these constants rather than build the keys themselves.
         */
        static public final String EXTRA_FILES_RES_ID = "net.mivorio.dev260045.app515452.PlaylistManager.extra.FILES_RES_ID";
        static public final String EXTRA_TITLES_RES_ID = "net.mivorio.dev260045.app515452.PlaylistManager.extra.TITLES_RES_ID";
        static public final String EXTRA_DESCRIPTIONS_RES_ID = "net.mivorio.dev260045.app515452.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
        static public final String EXTRA_TRACK_TYPES_RES_ID = "net.mivorio.dev260045.app515452.PlaylistManager.extra.TRACK_TYPES_RES_ID";
        static public final String EXTRA_FILENAME = "net.mivorio.dev260045.app515452.PlaylistManager.extra.FILENAME";
        static public final String EXTRA_SAVE_AFTER_EXPANDING = "net.mivorio.dev260045.app515452.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
        static public final String EXTRA_MAX_AGE_MILLISECS = "net.mivorio.dev260045.app515452.PlaylistManager.extra.MAX_AGE_MILLISECS";
        static public final String EXTRA_STATUS =  "net.mivorio.dev260045.app515452.PlaylistManager.extra.STATUS";
        static public final String EXTRA_PLAYLIST_ID =  "net.mivorio.dev260045.app515452.PlaylistManager.extra.PLAYLIST_ID";

        /**
         * Sent through LocalBroadcastManager, so only receivers registered in the same process
         * receive them.
         */
        static public final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
        static public final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
        static public final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";
        static public final String BROADCAST_PLAYLIST_NOT_LOADED  = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
        static public final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
}
