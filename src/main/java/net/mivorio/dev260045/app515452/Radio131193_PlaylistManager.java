/*
 * Runs playlist load, expand and save jobs on the IntentService worker thread, one intent at a
 * time, and reports each outcome through local broadcasts. onHandleIntent dispatches on the intent
 * action to loadPlaylist, savePlaylist or the inline expand step. Each step records its progress
 * with setStatus, which keeps the status in a field and also in private shared preferences, so the
 * static getStatus, isLoading and isSaving helpers can read it from any context. The resulting
 * playlist sits in a static field that callers reach through getCurrentPlaylist. A CANCEL intent
 * is caught in onStartCommand on the main thread and sets volatile flags that the worker checks
 * after loading or expanding.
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

public class Radio131193_PlaylistManager extends IntentService {
    /**
     * Shared across service instances and callers; it is replaced after a successful load or
     * expand, and it is the input for EXPAND and SAVE.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because the worker thread assigns loader and expander while onStartCommand and
     * onDestroy read them on the main thread to cancel work in progress.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Once a CANCEL intent sets this, it stays true for this instance, and LOAD and EXPAND then
     * finish as cancelled.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

    /**
     * Last status set by this instance; broadcastError and the not-loaded broadcast copy its name
     * into the STATUS extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Builds a LOAD intent with a max age of 0, which turns off the staleness check in
     * loadPlaylist because that check applies only when the allowed age is positive.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent("net.mivorio.dev260045.app515452.Radio131193.PlaylistManager.action.LOAD", null, context, Radio131193_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Common prefix of the action strings this service uses, so receivers can match its actions
     * and broadcasts by it.
     */
    public static String getActionPrefix() { return "net.mivorio.dev260045.app515452.Radio131193.PlaylistManager."; }

    public Radio131193_PlaylistManager() {
        super("Radio131193_PlaylistManager");
    }

    /**
     * Returns the loaded playlist, or null when loading failed, was cancelled or the stored copy
     * is too old; each null path except cancellation sets a status that the caller forwards in its
     * not-loaded broadcast.
     */
    private Playlist loadPlaylist(String filename, long allowedAge) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader == null) return playlist;
        try {
            // The time is taken before the load, so the age is measured against when the load
            // began rather than after the file read.
            long now = System.currentTimeMillis();
            loader.load(this, filename);
            if (loader.isCancelled()) return playlist;
            if (loader.hasFailed()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                return playlist;
            }
            // Example: allowedAge 86,400,000 (one day) with a timestamp 90,000,000 ms before now
            // gives an age of 90,000,000, which exceeds the limit, so the result is STALE and
            // null; a negative age means the timestamp lies in the future and is treated as stale
            // as well.
            long age = now - loader.timestamp;
            if (allowedAge > 0 && (age < 0 || age > allowedAge)) {
                setStatus(PlaylistStatus.STALE);
                return null;
            }
            playlist = loader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService is told before the caller stores this playlist in currentPlaylist and
            // broadcasts it.
            AudioService.onPlaylistLoaded(playlist);
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    /**
     * Reads the persisted status rather than the instance field, so it works without a running
     * service; a missing key yields UNKNOWN, and a stored name that is not an enum constant makes
     * valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("net.mivorio.dev260045.app515452.Radio131193.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Every failure path goes through here; the STATUS extra carries the status set just before,
     * so receivers can tell the causes apart, and the filename and playlist ID are added only when
     * non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("net.mivorio.dev260045.app515452.Radio131193.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) intent.putExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null) intent.putExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Checks its input first, so a null playlist or an empty filename is reported as ERROR_SAVING
     * without touching storage; on success it sends PLAYLIST_SAVED with the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // The loader field is reused for saving, so onDestroy sees it, but the SAVING status keeps
        // onDestroy from cancelling a save in progress.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) return;
        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            Intent intent = new Intent();
            intent.setAction("net.mivorio.dev260045.app515452.Radio131193.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intent.addCategory("android.intent.category.DEFAULT");
            intent.putExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.FILENAME", filename);
            broadcastManager.sendBroadcast(intent);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * commit writes synchronously, so the stored status is already updated when a receiver of any
     * following broadcast calls getStatus.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences("net.mivorio.dev260045.app515452.Radio131193.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("STATUS", status.name());
                edit.commit();
            }
        }
    }

    static Playlist getCurrentPlaylist() { return currentPlaylist; }

    static boolean isExpanding(ContextWrapper context) { return getStatus(context) == PlaylistStatus.EXPANDING; }

    /**
     * EXPANDING counts as loading here and as saving in isSaving, so both checks are true for the
     * whole expand step.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before any intent is handled; every broadcast of this service goes through it, so
        // only receivers inside the app's process get them.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running loader is cancelled unless a save is under way, so a save is not cut off; a
        // pending or running expander is cancelled in either case.
        if (status != PlaylistStatus.SAVING && loader != null && loader.isRunning()) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        final String action = intent.getAction();
        if ("net.mivorio.dev260045.app515452.Radio131193.PlaylistManager.action.LOAD".equals(action)) {
            // LOADING is stored before the filename is checked, so isLoading is true as soon as
            // the job starts.
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.FILENAME");
            // Falls back to one day (86,400,000 ms) only when the extra is missing;
            // createLoadIntent always sets it to 0.
            final long maxAge = intent.getLongExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000);

            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            Playlist playlist = loadPlaylist(filename, maxAge);
            // Cancellation from any source wins over the load result, so a playlist loaded just
            // before a CANCEL is dropped and reported as CANCELLED_LOADING.
            if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
                if (playlist != null) {
                    if (playlist != null) {
                        Intent localIntent = new Intent();
                        localIntent.setAction("net.mivorio.dev260045.app515452.Radio131193.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        localIntent.addCategory("android.intent.category.DEFAULT");
                        // Stored before the broadcast, so receivers that call getCurrentPlaylist
                        // see the new playlist.
                        currentPlaylist = playlist;
                        localIntent.putExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.FILENAME", filename);
                        localIntent.putExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        broadcastManager.sendBroadcast(localIntent);
                    }
                } else {
                    Intent localIntent = new Intent();
                    localIntent.setAction("net.mivorio.dev260045.app515452.Radio131193.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    localIntent.addCategory("android.intent.category.DEFAULT");
                    // Here status is whatever loadPlaylist set, such as NOT_FOUND, STALE or
                    // ERROR_LOADING.
                    localIntent.putExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.STATUS", status.name());
                    localIntent.putExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(localIntent);
                }
            } else {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
            }
        } else if ("net.mivorio.dev260045.app515452.Radio131193.PlaylistManager.action.EXPAND".equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Local reference to the shared playlist, so a concurrent setCurrentPlaylist does not
            // change the base partway through expansion.
            final Playlist basePlaylist = currentPlaylist;
            if (basePlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            String basePlaylistId = basePlaylist.id;
            // Each resource ID defaults to 0 when its extra is absent.
            int filesResId = intent.getIntExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.FILES_RES_ID", 0);
            int titlesResId = intent.getIntExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.TITLES_RES_ID", 0);
            int descriptionsResId = intent.getIntExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            int typesResId = intent.getIntExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            String filename = intent.getStringExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.FILENAME");
            // An empty filename turns saving off; a null filename with the flag set still attempts
            // the save, which savePlaylist then ends as ERROR_SAVING.
            boolean saveAfterExpanding = !("".equals(filename)) && intent.getBooleanExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
            Playlist expandedPlaylist = null;
            // Checked before building, so a cancel received earlier skips the resource reads
            // entirely.
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, basePlaylist.id);
                return;
            } else {
                String[] files = null, titles = null, descriptions = null, typesString = null;
                Resources resources = getResources();
                if (resources != null) {
                    // The builder starts from the base playlist's ID and title and copies its
                    // metadata, so the expanded playlist keeps the same ID and gains tracks from
                    // the four string arrays.
                    expander = new Playlist.PlaylistBuilder(basePlaylist.id, basePlaylist.title);
                    if (expander != null) {
                        files = resources.getStringArray(filesResId);
                        titles = resources.getStringArray(titlesResId);
                        descriptions = resources.getStringArray(descriptionsResId);
                        typesString = resources.getStringArray(typesResId);

                        expander.description = basePlaylist.description;
                        expander.infoUrl = basePlaylist.infoUrl;
                        expander.imageUrl = basePlaylist.imageUrl;
                        expander.author = basePlaylist.author;

                        expandedPlaylist = expander.addTracks(files, titles, descriptions, typesString).build();
                    }
                }
            }
            // A cancel that arrived during expansion takes precedence even if build returned a
            // playlist.
            if (this.expander != null && this.expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, basePlaylistId);
            } else if (expandedPlaylist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService receives the expanded playlist before currentPlaylist is replaced.
                AudioService.onPlaylistExpanded(expandedPlaylist);
                Intent localIntent = new Intent();
                localIntent.setAction("net.mivorio.dev260045.app515452.Radio131193.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                localIntent.addCategory("android.intent.category.DEFAULT");
                currentPlaylist = expandedPlaylist;
                localIntent.putExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                broadcastManager.sendBroadcast(localIntent);
                // Saving comes after the EXPANDED broadcast, so the status then moves on to SAVING
                // and then SAVED or ERROR_SAVING.
                if (saveAfterExpanding) savePlaylist(expandedPlaylist, filename);
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, basePlaylistId);
            }
        } else if ("net.mivorio.dev260045.app515452.Radio131193.PlaylistManager.action.SAVE".equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            // Saves whichever playlist is current when the job runs, not when the intent was sent.
            final Playlist playlist = currentPlaylist;
            final String filename = intent.getStringExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.FILENAME");
            savePlaylist(playlist, filename);
        } else if ("net.mivorio.dev260045.app515452.Radio131193.PlaylistManager.action.CANCEL".equals(action)) {
            // Cancellation is handled in onStartCommand.
        }

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("net.mivorio.dev260045.app515452.Radio131193.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (expander != null) expander.cancel();
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
