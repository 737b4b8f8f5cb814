/*
 * Runs playlist work on the IntentService worker thread: LOAD reads a playlist file, EXPAND
 * rebuilds the current playlist with tracks taken from string-array resources, and SAVE writes a
 * playlist to a file. Each step records a PlaylistStatus both in a field and in SharedPreferences,
 * so other components can query progress through the static helpers without holding this instance.
 * Results go out as local broadcasts carrying the file name, playlist id or status name. EXPAND
 * and SAVE act on the static currentPlaylist, so a successful LOAD or a call to setCurrentPlaylist
 * must come first. CANCEL is handled in onStartCommand, which raises flags that the worker thread
 * checks.
 */
package net.mivorio.dev260045.app515452;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import net.mivorio.dev260045.app515452.Playlist.PlaylistBuilder;
import net.mivorio.dev260045.app515452.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

@SuppressWarnings("UnusedDeclaration")
public class Radio131161_PlaylistManager extends IntentService {

    /**
     * Broadcast actions nest under the action prefix, so a receiver can tell requests from results
     * by the extra "broadcast." segment.
     */
    public static final String ACTION_PREFIX        = "net.mivorio.dev260045.app515452.Radio131161.PlaylistManager.";
    public static final String ACTION_LOAD          = ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_EXPAND        = ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_SAVE          = ACTION_PREFIX + "action.SAVE";
    public static final String ACTION_CANCEL        = ACTION_PREFIX + "action.CANCEL";
    public static final String BROADCAST_PREFIX     = ACTION_PREFIX + "broadcast.";
    public static final String PLAYLIST_LOADED      = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public static final String PLAYLIST_NOT_LOADED  = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String PLAYLIST_EXPANDED    = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    public static final String PLAYLIST_SAVED       = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR      = BROADCAST_PREFIX + "ERROR";

    /**
     * The same keys label values both in request intents and in the outgoing broadcasts.
     */
    private static final String EXTRA_PREFIX                = "net.mivorio.dev260045.app515452.PlaylistManager.extra.";
    private static final String EXTRA_PLAYLIST_ID           = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_FILENAME              = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_STATUS                = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_FILES_RES_ID          = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID         = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID   = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID    = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING  = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS     = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

    /**
     * The status is stored under STATUS_KEY as the enum constant's name and is parsed back with
     * valueOf in readStatus.
     */
    private static final String PLAYLIST_PREFS  = "net.mivorio.dev260045.app515452.Radio131161.PlaylistManager";
    private static final String STATUS_KEY = "STATUS";

    /**
     * Volatile because the worker thread writes these fields while onStartCommand and onDestroy
     * read them on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile PlaylistBuilder expander;
    private volatile PlaylistLoader loader;
    /**
     * Static so the playlist outlives this service instance, which is destroyed once its intent
     * queue is empty; later EXPAND and SAVE requests read it from here.
     */
    private static Playlist currentPlaylist;
    /**
     * Set only by a CANCEL request and never cleared in this class, so LOAD and EXPAND requests
     * handled afterwards by the same instance end as cancelled.
     */
    private volatile boolean cancelled;
    private android.support.v4.content.LocalBroadcastManager broadcaster;

    public Radio131161_PlaylistManager() {
        super("Radio131161_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness test in loadPlaylist, because that test needs
     * maxAgeMillis > 0; an intent lacking this extra gets the 24-hour default instead.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio131161_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Returns null on cancellation, failure, staleness or I/O errors, leaving the reason in
     * status; a cancelled but not failed load leaves status at LOADING, as set by the caller.
     */
    private Playlist loadPlaylist(final String fileName, final long maxAgeMillis) {
        Playlist playlist = null;

        loader = new PlaylistLoader();
        if (loader != null) {
            try {
                long startTime, nowTime, age;
                startTime = System.currentTimeMillis();
                loader.load(Radio131161_PlaylistManager.this, fileName);
                if (loader.isCancelled() || loader.hasFailed()) {
                    /* Nothing to parse. */
                    if (loader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                }
                else {
                    // Age is measured from the start of the load. Example: maxAgeMillis 86,400,000
                    // and a timestamp 90,000,000 ms before start gives age 90,000,000, so the
                    // result is STALE; a timestamp later than the start gives a negative age and
                    // is also treated as STALE.
                    nowTime = startTime;
                    age = nowTime - loader.timestamp;
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        playlist = loader.getPlaylist(Radio131161_PlaylistManager.this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService learns of the playlist here, before onHandleIntent sets
                        // currentPlaylist and sends PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            }
            catch (final FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (final IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet; a stored name that matches no enum
     * constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        SharedPreferences settings;
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        settings = contextWrapper.getSharedPreferences(PLAYLIST_PREFS, Context.MODE_PRIVATE);
        if (settings != null && settings.contains(STATUS_KEY)) {
            playlistStatus = PlaylistStatus.valueOf(settings.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return playlistStatus;
    }

    /**
     * The broadcast includes the current status name, so receivers can tell which stage ended it;
     * file name and playlist id are added only when non-null.
     */
    private void broadcastError(final String fileName, final String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            intent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }

    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * commit writes synchronously, so a readStatus call made right after this returns sees the new
     * value.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;

        SharedPreferences settings;
        SharedPreferences.Editor edit;
        settings = getSharedPreferences(PLAYLIST_PREFS, Context.MODE_PRIVATE);
        if (settings != null) {
            edit = settings.edit();
            if (edit != null) {
                edit.putString(STATUS_KEY, status.name());
                edit.commit();
            }
        }
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These checks read the persisted status, not the field, so they work from any component
     * without a reference to this service.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast in this class goes through this manager, so it must exist before
        // onHandleIntent runs.
        broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, the loader is left alone so the file write can finish; the expander is
        // cancelled either way.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isRunning() || loader.isPending())) {
                loader.state = PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent is ignored, so it neither changes the status nor sends a broadcast.
        if (intent == null) return;
        final String action = intent.getAction();
        Intent baIntent;

        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            Playlist playlist = null;
            final String fileName = intent.getStringExtra(EXTRA_FILENAME);
            // The default of 24 hours is 86,400,000 ms and applies only when the extra is missing.
            final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000); // default is 24 hours
            if (fileName != null && !"".equals(fileName)) {
                playlist = loadPlaylist(fileName, maxAgeMillis);
                // Cancellation wins even if a playlist was returned: it is discarded,
                // currentPlaylist is left as it was, and an error broadcast is sent.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                }
                else if (playlist != null) {
                    if (playlist != null) {
                        baIntent = new Intent();
                        baIntent.setAction(PLAYLIST_LOADED);
                        baIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        baIntent.putExtra(EXTRA_FILENAME, fileName);
                        baIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcaster.sendBroadcast(baIntent);
                    }
                }
                else {
                    // The status sent here is whatever loadPlaylist left, such as STALE, NOT_FOUND
                    // or ERROR_LOADING.
                    baIntent = new Intent();
                    baIntent.setAction(PLAYLIST_NOT_LOADED);
                    baIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    baIntent.putExtra(EXTRA_STATUS, status.name());
                    baIntent.putExtra(EXTRA_FILENAME, fileName);
                    broadcaster.sendBroadcast(baIntent);
                }
            }
            else {
                // A missing or empty file name is reported as ERROR_LOADING without touching the
                // loader.
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(fileName, null);
            }
        }
        else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // The input playlist supplies id, title and metadata; the tracks come from four
            // parallel resource arrays whose ids arrive as extras, defaulting to 0.
            Playlist inputPlaylist = currentPlaylist;
            Playlist expandedPlaylist = null;
            int filesRes;
            int titlesRes;
            int descriptionsRes;
            int trackTypesRes;
            boolean save;
            String[] files;
            String[] titles;
            String[] descriptions;
            String[] trackTypes;
            Resources res;
            String targetName, inputPlaylistId = null;
            if (inputPlaylist != null) {
                inputPlaylistId = inputPlaylist.id;
                filesRes            = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                titlesRes           = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                descriptionsRes     = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                trackTypesRes       = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                targetName          = intent.getStringExtra(EXTRA_FILENAME);
                // Saving needs the flag and a non-empty name; a null name passes this test, but
                // savePlaylist then rejects it and reports ERROR_SAVING.
                save                = !"".equals(targetName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, inputPlaylist.id);
                    return;
                }
                else if (inputPlaylist != null) {
                    res = getResources();
                    if (res != null) {
                        // Kept in a field so onStartCommand or onDestroy can cancel it while
                        // addTracks and build run on this thread.
                        expander = new PlaylistBuilder(inputPlaylist.id, inputPlaylist.title);
                        if (expander != null) {
                            files           = res.getStringArray(filesRes);
                            titles          = res.getStringArray(titlesRes);
                            descriptions    = res.getStringArray(descriptionsRes);
                            trackTypes      = res.getStringArray(trackTypesRes);
                            PlaylistBuilder builder = expander;
                            builder.imageUrl    = inputPlaylist.imageUrl;
                            builder.author      = inputPlaylist.author;
                            builder.description = inputPlaylist.description;
                            builder.infoUrl     = inputPlaylist.infoUrl;
                            expandedPlaylist = builder
                                    .addTracks(files, titles, descriptions, trackTypes)
                                    .build();
                        }
                    }
                    /* expandedPlaylist stays null if res or expander is null. */
                }
                // Cancellation is checked after build, so a cancelled expansion discards its
                // result even when build returned a playlist.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, inputPlaylistId);
                }
                else if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the expanded playlist before currentPlaylist is
                    // replaced and PLAYLIST_EXPANDED is sent.
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    if (expandedPlaylist != null) {
                        baIntent = new Intent();
                        baIntent.setAction(PLAYLIST_EXPANDED);
                        baIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expandedPlaylist;
                        baIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcaster.sendBroadcast(baIntent);
                    }
                    // Saving runs after the EXPANDED broadcast on the same thread, moving the
                    // status on to SAVING and then SAVED or ERROR_SAVING.
                    if (save) {
                        savePlaylist(expandedPlaylist, targetName);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, inputPlaylistId);
                }
            }
            else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, inputPlaylistId);
            }
        }
        else if (ACTION_SAVE.equals(action)) {
            // Saves whatever currentPlaylist holds; if it is null, savePlaylist reports
            // ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
        }
        else if (ACTION_CANCEL.equals(action)) {
            // Cancelling is handled in onStartCommand.
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // CANCEL is acted on here because onHandleIntent handles intents one at a time, so a
            // CANCEL queued behind a long LOAD would arrive only after that load ended. The intent
            // is still passed to super and reaches onHandleIntent, which does nothing with it.
            if (ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;
                if (loader != null) {
                    loader.state = PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping the service runs onDestroy, which cancels the expander again and,
                // unless saving, the loader.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * error stays true unless loader.save returns normally, so a null playlist, a null or empty
     * name, or an IOException all end in ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        boolean error = true;
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);
            // Replacing the loader with a saving one means onDestroy, seeing status SAVING, will
            // not cancel it mid-write.
            loader = new PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(Radio131161_PlaylistManager.this, fileName);
                    error = false;
                    setStatus(PlaylistStatus.SAVED);
                    Intent baIntent = new Intent();
                    baIntent.setAction(PLAYLIST_SAVED);
                    baIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    baIntent.putExtra(EXTRA_FILENAME, fileName);
                    broadcaster.sendBroadcast(baIntent);
                }
                catch (final IOException e) {
                    e.printStackTrace();
                }
            }
            else {
                return;
            }
        }
        if (error) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }
}
