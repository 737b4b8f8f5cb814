/*
 * Runs playlist work on the IntentService worker thread, one queued intent at a time: loading a
 * playlist file, expanding the current playlist with tracks built from string-array resources, and
 * saving it back to a file. Each step records a PlaylistStatus in private SharedPreferences, so
 * the static query methods can report progress without a service instance. Each outcome is also
 * sent as a local broadcast. The loaded or expanded result is kept in a static field that later
 * expand and save intents read from. A cancel intent is handled in onStartCommand on the main
 * thread, so the flags and worker references it touches are volatile.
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

public class Radio131125_PlaylistManager extends IntentService {

    private final static String TAG = "PlaylistManager";

    /**
     * Shared by the action and broadcast names below. Extras use a different prefix that leaves
     * out the Radio131125 part.
     */
    private final static String ACTION_PREFIX = "net.mivorio.dev260045.app515452" + "." + "Radio131125" + "." + TAG + ".";

    private final static String PREFS_NAME = "net.mivorio.dev260045.app515452" + "." + "Radio131125" + "." + TAG;
    private final static String PREFS_STATUS_KEY = "STATUS";

    public final static String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    public final static String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    public final static String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    public final static String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    public final static String EXTRA_FILENAME = "net.mivorio.dev260045.app515452" + "." + TAG + ".extra.FILENAME";
    public final static String EXTRA_MAX_AGE_MILLISECS = "net.mivorio.dev260045.app515452" + "." + TAG + ".extra.MAX_AGE_MILLISECS";
    public final static String EXTRA_FILES_RES_ID = "net.mivorio.dev260045.app515452" + "." + TAG + ".extra.FILES_RES_ID";
    public final static String EXTRA_TITLES_RES_ID = "net.mivorio.dev260045.app515452" + "." + TAG + ".extra.TITLES_RES_ID";
    public final static String EXTRA_DESCRIPTIONS_RES_ID = "net.mivorio.dev260045.app515452" + "." + TAG + ".extra.DESCRIPTIONS_RES_ID";
    public final static String EXTRA_TRACK_TYPES_RES_ID = "net.mivorio.dev260045.app515452" + "." + TAG + ".extra.TRACK_TYPES_RES_ID";
    public final static String EXTRA_SAVE_AFTER_EXPANDING = "net.mivorio.dev260045.app515452" + "." + TAG + ".extra.SAVE_AFTER_EXPANDING";


    public final static String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    public final static String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public final static String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public final static String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    public final static String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    public final static String EXTRA_PLAYLIST_ID = "net.mivorio.dev260045.app515452" + "." + TAG + ".extra.PLAYLIST_ID";
    public final static String EXTRA_STATUS = "net.mivorio.dev260045.app515452" + "." + TAG + ".extra.STATUS";

    /**
     * Static, so it is shared by every instance of the service for as long as the process lives.
     * It outlasts onDestroy, which lets a later expand or save intent find the playlist an earlier
     * load produced.
     */
    private static Playlist currentPlaylist;

    private LocalBroadcastManager broadcaster;

    /**
     * Also reused by savePlaylist for writing, so it may hold a saver rather than a reader.
     */
    private volatile Playlist.PlaylistLoader loader;

    private volatile Playlist.PlaylistBuilder expander;

    /**
     * Set only from onStartCommand on the main thread and read by onHandleIntent on the worker
     * thread. Nothing in this class resets it.
     */
    private volatile boolean cancelled;

    /**
     * Mirrors the last value written by setStatus. broadcastError and the not-loaded broadcast
     * read it, so status must be set before they are sent.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Radio131125_PlaylistManager() {
        super("Radio131125_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, because that check only runs
     * when maxAge > 0. The file is then accepted however old it is.
     */
    static Intent buildLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio131125_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet. valueOf needs the stored string to name a
     * PlaylistStatus constant, and setStatus only ever writes status.name().
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREFS_STATUS_KEY)) {
            status = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading here, and SAVING counts as busy in isBusy below. EXPANDING is
     * the only status that both methods report as true.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isBusy(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * commit() writes synchronously on the worker thread. The new value is therefore stored before
     * the broadcast that follows, so a receiver that calls readStatus sees the same status.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences.Editor editor;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREFS_STATUS_KEY, status.name());
                editor.commit();
            }
        }
    }

    static void setCurrentPlaylist(Playlist playlist) {
        Radio131125_PlaylistManager.currentPlaylist = playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save also goes through the loader field, so the loader is not marked cancelled while
        // SAVING. Its state is set directly rather than through a method call.
        if (status != PlaylistStatus.SAVING && loader !=null && (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            boolean success;

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // defaults to one day
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                Playlist playlist = null;
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAge);
                    // The cancel flag or a cancelled worker wins over any result. Even a non-null
                    // playlist is then dropped and reported as CANCELLED_LOADING.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        success = (playlist != null);

                        // send out a broadcast
                        if (success) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            setCurrentPlaylist(playlist);
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(broadcast);
                        }
                    } else {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(broadcast);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion needs an earlier successful load or expand, because it reads the
                // static current playlist.
                Playlist source = getCurrentPlaylist();
                if (source == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                Playlist playlist = null;
                boolean doSave = false;
                final int filesId;
                final int titlesId;
                final int descriptionsId;
                final int urlTypesId;
                String filename;

                String playlistId = source.id;

                // Each ID defaults to 0, which is never a valid resource. The caller must
                // therefore supply all four string-array IDs, or getStringArray will throw.
                filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                urlTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename still passes this test. savePlaylist later rejects it and
                // reports ERROR_SAVING.
                if (!"".equals(filename)) {
                    doSave = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                }
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, source.id);
                    playlist = null;
                    return;
                } else if (source != null) {
                    final Resources res = getResources();
                    if (res != null) {
                        // The new builder starts from the source's id and title. The four metadata
                        // fields are copied before the resource arrays are added as tracks.
                        expander = new Playlist.PlaylistBuilder(source.id, source.title);
                        if (expander != null) {
                            final String[] urls = res.getStringArray(filesId);
                            final String[] titles = res.getStringArray(titlesId);
                            final String[] descriptions = res.getStringArray(descriptionsId);
                            final String[] urlTypes = res.getStringArray(urlTypesId);
                            expander.description = source.description;
                            expander.imageUrl = source.imageUrl;
                            expander.author = source.author;
                            expander.infoUrl = source.infoUrl;

                            playlist = expander
                                    .addTracks(urls, titles, descriptions, urlTypes).build();
                        } else {
                            playlist = null;
                        }
                    } else {
                        playlist = null;
                    }
                }
                // Checks the builder's own cancellation, which onStartCommand or onDestroy may set
                // while build() runs.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else {
                    success = (playlist != null);

                    // send out a broadcast
                    if (success) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is passed the expanded result, not the unexpanded source.
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the source as the current playlist. A
                            // later ACTION_SAVE therefore writes the expanded version.
                            setCurrentPlaylist(playlist);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(broadcast);
                        }
                        // Saving runs only after the expanded broadcast has gone out, so receivers
                        // learn of the expansion even if the save then fails.
                        if (doSave) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = getCurrentPlaylist();
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
            }
        }
    }

    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist result = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The clock is read before loading, so time spent reading the file is not counted
                // as age. For example, with maxAge 86400000 and a timestamp 25 hours before now,
                // age is 90000000, which exceeds maxAge, so the playlist is STALE. A timestamp
                // after now gives a negative age and is also STALE.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancel without a failure returns null and leaves the status as LOADING. The
                // caller then sees isCancelled() and reports CANCELLED_LOADING.
                if (loader.isCancelled() || loader.hasFailed()) {
                    if (loader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return result;
                }
                long age = now - loader.timestamp;
                if (maxAge > 0 && (age < 0 || age > maxAge)) {
                    setStatus(PlaylistStatus.STALE);
                    return result;
                }
                // The result is only non-null on this path, where the status becomes FRESH.
                result = loader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);

                AudioService.onPlaylistLoaded(result);
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, or a null or empty filename, skips straight to ERROR_SAVING with an
        // error broadcast.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Putting the saver in the loader field lets a cancel intent mark it cancelled during
            // the save.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);

                setStatus(PlaylistStatus.SAVED);

                // send out a broadcast
                Intent broadcast = new Intent();
                broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(EXTRA_FILENAME, filename);
                broadcaster.sendBroadcast(broadcast);
                // Returning here keeps a successful save from falling through to the error report
                // below. That path is reached only by a rejected argument or an IOException.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Filename and playlist id are optional and are added only when non-null. The current status
     * is always included, so receivers can tell which step failed.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(broadcast);
    }

    /**
     * IntentService calls this on the main thread before queuing the intent. A cancel can
     * therefore reach the worker running on the background thread at once, instead of waiting
     * behind it in the queue.
     */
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
                // The cancel intent is still passed to super afterwards, so it is queued and then
                // ignored by onHandleIntent.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
