/*
 * Runs load, expand and save requests for one shared playlist on the IntentService worker thread,
 * one intent at a time, and reports each outcome through local broadcasts that carry the filename,
 * the playlist id or the status name. Each step records a PlaylistStatus in a field and in private
 * shared preferences, so other components can poll progress through readStatus and the is...
 * helpers. The static currentPlaylist passes the playlist between requests: load sets it, expand
 * reads and replaces it, and save writes it out. Cancel requests act at once in onStartCommand and
 * flag the active loader or expander, which the worker checks after each long step.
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
 * As an IntentService, onHandleIntent runs on one background thread while onStartCommand and the
 * lifecycle callbacks run on the main thread, so the fields touched from both sides are volatile.
 */
public class Radio131170_PlaylistManager extends IntentService {
    /**
     * Prefix shared by the request actions and, through BROADCAST_ACTION_BASE, by the broadcast
     * actions; getActionPrefix exposes it.
     */
    static final String ACTION_BASE = "net.mivorio.dev260045.app515452.Radio131170." +
            "PlaylistManager.";
    static final String ACTION_LOAD = Radio131170_PlaylistManager.ACTION_BASE + "action.LOAD";
    static final String ACTION_EXPAND = Radio131170_PlaylistManager.ACTION_BASE + "action.EXPAND";
    static final String ACTION_SAVE = Radio131170_PlaylistManager.ACTION_BASE + "action.SAVE";
    /**
     * Acted on in onStartCommand before the intent is queued; when the queued copy reaches
     * onHandleIntent it does nothing.
     */
    static final String ACTION_CANCEL = Radio131170_PlaylistManager.ACTION_BASE + "action.CANCEL";

    /**
     * Loader of the latest load or save; onStartCommand and onDestroy set its state to CANCELLED
     * from the main thread while the worker reads it.
     */
    private volatile Playlist.PlaylistLoader loader = null;

    // Intent extras for requests to this service
    private static final String EXTRA_PREFIX = "net.mivorio.dev260045.app515452.PlaylistManager.";

    // String array resource ID in application package for names of
    // files containing tracks to build into playlist
    private static final String EXTRA_FILES_RES_ID = Radio131170_PlaylistManager.EXTRA_PREFIX +
            "extra.FILES_RES_ID";
    // String array resource ID in application package for titles of
    // tracks to build into playlist
    private static final String EXTRA_TITLES_RES_ID = Radio131170_PlaylistManager.EXTRA_PREFIX +
            "extra.TITLES_RES_ID";
    // String array resource ID in application package for descriptions
    // of tracks to build into playlist
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            Radio131170_PlaylistManager.EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    // String array resource ID in application package for track types
    // of tracks to build into playlist
    private static final String EXTRA_TRACK_TYPES_RES_ID = Radio131170_PlaylistManager.EXTRA_PREFIX +
            "extra.TRACK_TYPES_RES_ID";
    // Filename
    static final String EXTRA_FILENAME = Radio131170_PlaylistManager.EXTRA_PREFIX +
            "extra.FILENAME";
    /**
     * Boolean read by ACTION_EXPAND; when true and the filename is not empty, the expanded
     * playlist is saved under EXTRA_FILENAME.
     */
    static final String EXTRA_SAVE_AFTER_EXPANDING = Radio131170_PlaylistManager.EXTRA_PREFIX +
            "extra.SAVE_AFTER_EXPANDING";

    /**
     * Carries the playlist id in loaded, expanded and some error broadcasts.
     */
    static final String EXTRA_PLAYLIST_ID = Radio131170_PlaylistManager.EXTRA_PREFIX +
            "extra.PLAYLIST_ID";
    /**
     * Long read by ACTION_LOAD; it defaults to one day (86400000 ms), and 0 or less turns the
     * freshness check off.
     */
    static final String EXTRA_MAX_AGE_MILLISECS = Radio131170_PlaylistManager.EXTRA_PREFIX +
            "extra.MAX_AGE_MILLISECS";
    /**
     * Name of the PlaylistStatus constant current when the broadcast is sent.
     */
    static final String EXTRA_STATUS = Radio131170_PlaylistManager.EXTRA_PREFIX +
            "extra.STATUS";

    // Broadcast actions sent by this service
    static final String BROADCAST_ACTION_BASE =
            Radio131170_PlaylistManager.ACTION_BASE + "broadcast.";
    /**
     * Sent for cancelled loads, a missing load filename, expand failures and save failures;
     * EXTRA_STATUS tells them apart.
     */
    static final String BROADCAST_ACTION_ERROR =
            Radio131170_PlaylistManager.BROADCAST_ACTION_BASE + "ERROR";
    static final String BROADCAST_ACTION_PLAYLIST_SAVED =
            Radio131170_PlaylistManager.BROADCAST_ACTION_BASE + "PLAYLIST_SAVED";
    static final String BROADCAST_ACTION_PLAYLIST_LOADED =
            Radio131170_PlaylistManager.BROADCAST_ACTION_BASE + "PLAYLIST_LOADED";
    /**
     * Sent when loadPlaylist returns null without a cancel, with the reason, such as STALE,
     * NOT_FOUND or ERROR_LOADING, in EXTRA_STATUS.
     */
    static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED =
            Radio131170_PlaylistManager.BROADCAST_ACTION_BASE + "PLAYLIST_NOT_LOADED";
    static final String BROADCAST_ACTION_PLAYLIST_EXPANDED =
            Radio131170_PlaylistManager.BROADCAST_ACTION_BASE + "PLAYLIST_EXPANDED";


    /**
     * Last status set by setStatus; onDestroy reads it on the main thread to leave a save running.
     */
    private volatile PlaylistStatus status =
            PlaylistStatus.UNKNOWN;

    /**
     * Set in onCreate, which runs before any intent is delivered, so the worker uses it without a
     * null check.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Current playlist.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Builder of the latest expand; it stays set after the expand ends, so a later load also
     * checks its cancelled flag.
     */
    private volatile Playlist.PlaylistBuilder expander = null;

    /**
     * Set by a cancel request and not cleared within this service instance; load and expand check
     * it and report a CANCELLED_* status instead of a result.
     */
    private volatile boolean cancelled = false;

    /**
     * Private preferences file that keeps the status under SP_KEY_STATUS, so readStatus can report
     * it from any component with a Context.
     */
    private static final String SHARED_PREFERENCES_NAME =
            "net.mivorio.dev260045.app515452.Radio131170.PlaylistManager";

    private static final String SP_KEY_STATUS = "STATUS";

    /**
     * IntentService uses this name for its worker thread.
     */
    public Radio131170_PlaylistManager() {
        super("Radio131170_PlaylistManager");
    }

    /*
    * (non-Javadoc)
    *
    * @see android.app.IntentService#onHandleIntent(android.content.Intent)
    */
    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent is ignored.
        if (intent != null) {
            final String action = intent.getAction();
            // Load: the status stays LOADING until loadPlaylist sets FRESH, STALE, NOT_FOUND or
            // ERROR_LOADING.
            if (Radio131170_PlaylistManager.ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                Playlist loadedPlaylist = null;
                String filename =
                        intent.getStringExtra(Radio131170_PlaylistManager.EXTRA_FILENAME);
                long maxAgeInMs = intent.getLongExtra(
                        Radio131170_PlaylistManager.EXTRA_MAX_AGE_MILLISECS,
                        86400000L);
                // A null or empty filename ends as ERROR_LOADING without creating a loader.
                if ((filename != null) && !"".equals(filename)) {
                    loadedPlaylist = loadPlaylist(filename, maxAgeInMs);

                    // Cancellation is checked after loading, so a cancel that arrives mid-load
                    // keeps any loaded playlist from becoming current and reports
                    // CANCELLED_LOADING instead.
                    if (cancelled ||
                            ((loader != null) && loader.isCancelled()) ||
                            ((expander != null) && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (loadedPlaylist != null) {
                            if (loadedPlaylist != null) {
                                Intent loadedIntent = new Intent();
                                loadedIntent.setAction(
                                        Radio131170_PlaylistManager.BROADCAST_ACTION_PLAYLIST_LOADED);
                                loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Set current playlist
                                Radio131170_PlaylistManager.currentPlaylist = loadedPlaylist;
                                // The broadcast carries only the filename and id; the playlist
                                // itself is reachable through getCurrentPlaylist, set just above.
                                loadedIntent.putExtra(Radio131170_PlaylistManager.EXTRA_FILENAME,
                                        filename);
                                loadedIntent
                                        .putExtra(Radio131170_PlaylistManager.EXTRA_PLAYLIST_ID,
                                                loadedPlaylist.id);
                                // Use LocalBroadcastManager for local broadcasts
                                broadcastManager.sendBroadcast(loadedIntent);
                            }
                        } else {
                            // Playlist not loaded
                            Intent notLoadedIntent = new Intent();
                            notLoadedIntent.setAction(
                                    Radio131170_PlaylistManager.BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
                            notLoadedIntent.addCategory(
                                    Intent.CATEGORY_DEFAULT);
                            // this.status holds the reason set inside loadPlaylist.
                            notLoadedIntent.putExtra(Radio131170_PlaylistManager.EXTRA_STATUS,
                                    this.status.name());
                            notLoadedIntent.putExtra(Radio131170_PlaylistManager.EXTRA_FILENAME,
                                    filename);
                            broadcastManager.sendBroadcast(notLoadedIntent);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else {
                // Expand current playlist
                if (Radio131170_PlaylistManager.ACTION_EXPAND.equals(action)) {
                    setStatus(PlaylistStatus.EXPANDING);
                    Playlist oldPlaylist = Radio131170_PlaylistManager.currentPlaylist;
                    Playlist newPlaylist = null;

                    // With no current playlist there is nothing to expand, so it fails before
                    // reading any extras.
                    if (oldPlaylist == null) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, null);
                        return;
                    }

                    String playlistId = oldPlaylist.id;

                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId =
                            intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);

                    int trackTypesResId =
                            intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    String filename = intent.getStringExtra(EXTRA_FILENAME);

                    // An empty filename turns saving off; a null one still reads the flag, and
                    // savePlaylist then reports ERROR_SAVING.
                    boolean track = false;
                    if (!"".equals(filename)) {
                        track = intent.getBooleanExtra(
                                EXTRA_SAVE_AFTER_EXPANDING, false);
                    }

                    // A cancel received before building stops the expand and leaves
                    // currentPlaylist unchanged.
                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylist.id);
                        newPlaylist = null;
                        return;
                    } else if (oldPlaylist != null) {
                        Resources resources = this.getResources();
                        if (resources != null) {
                            this.expander = new Playlist.PlaylistBuilder(
                                    oldPlaylist.id, oldPlaylist.title);
                            if (this.expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions =
                                        resources.getStringArray(descriptionsResId);
                                String[] trackTypes =
                                        resources.getStringArray(trackTypesResId);

                                // Metadata is copied from the old playlist, so only the tracks
                                // differ.
                                this.expander.description = oldPlaylist.description;
                                this.expander.imageUrl = oldPlaylist.imageUrl;
                                this.expander.author = oldPlaylist.author;
                                this.expander.infoUrl = oldPlaylist.infoUrl;

                                // build runs on the worker thread; a cancel from onStartCommand
                                // reaches it through expander.cancel().
                                newPlaylist = this.expander
                                        .addTracks(files, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }

                    // Checked after build, so a cancel during building drops newPlaylist even if
                    // one was produced.
                    if ((this.expander != null) && this.expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null,
                                playlistId);
                        return;
                    }

                    if (newPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // Passes the expanded playlist, before currentPlaylist is replaced below.
                        AudioService.onPlaylistExpanded(newPlaylist);
                        if (newPlaylist != null) {
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction(
                                    Radio131170_PlaylistManager.BROADCAST_ACTION_PLAYLIST_EXPANDED);
                            expandedIntent
                                    .addCategory(Intent.CATEGORY_DEFAULT);
                            // Set current playlist
                            Radio131170_PlaylistManager.currentPlaylist = newPlaylist;
                            expandedIntent
                                    .putExtra(Radio131170_PlaylistManager.EXTRA_PLAYLIST_ID,
                                            newPlaylist.id);
                            // Use LocalBroadcastManager for local broadcasts
                            broadcastManager.sendBroadcast(expandedIntent);
                        }
                        // Saving comes after the expanded broadcast and sends its own saved or
                        // error broadcast, so a successful expand-and-save yields two broadcasts
                        // and ends with status SAVED.
                        if (track) {
                            savePlaylist(newPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // Save writes whatever currentPlaylist holds at this moment; a null playlist
                    // or a missing filename ends as ERROR_SAVING.
                    if (Radio131170_PlaylistManager.ACTION_SAVE.equals(action)) {
                        setStatus(PlaylistStatus.SAVING);
                        String filename = intent
                                .getStringExtra(EXTRA_FILENAME);
                        savePlaylist(Radio131170_PlaylistManager.currentPlaylist, filename);
                    } else {
                        if (Radio131170_PlaylistManager.ACTION_CANCEL.equals(action)) {
                            // Nothing to do: onStartCommand() handles this
                        }
                    }
                }
            }
        }
    }

    /*
    * (non-Javadoc)
    *
    * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
    */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Special handling for cancel request
        if (intent != null) {
            // This runs on the main thread before the intent is queued, so a cancel can reach the
            // loader or expander the worker is using right now.
            String action = intent.getAction();
            if (Radio131170_PlaylistManager.ACTION_CANCEL.equals(action)) {
                cancelled = true;

                if (loader != null) {
                    loader.state =
                            Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }

                // The cancel intent is still passed to super, which queues it like any other;
                // onHandleIntent then ignores it.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Use LocalBroadcastManager for local broadcasts
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Service#onDestroy()
     */
    @Override
    public void onDestroy() {
        // Pending or running loads are cancelled on destroy, but not while the status is SAVING,
        // because saving uses the same loader field.
        if (status != PlaylistStatus.SAVING) {
            if ((loader != null) &&
                    (loader.isRunning() ||
                            loader.isPending())
                    ) {
                loader.state =
                        Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        // A pending or running expand is cancelled on destroy whatever the status.
        if ((expander != null) &&
                (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Keeps the status in the field for this instance and in shared preferences for readStatus;
     * commit writes at once on the worker thread.
     */
    private void setStatus(PlaylistStatus newStatus) {
        this.status = newStatus;

        SharedPreferences sharedPref = getSharedPreferences(
                Radio131170_PlaylistManager.SHARED_PREFERENCES_NAME, MODE_PRIVATE);
        if (sharedPref != null) {
            SharedPreferences.Editor editor = sharedPref.edit();
            if (editor != null) {
                editor.putString(Radio131170_PlaylistManager.SP_KEY_STATUS, newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Error broadcasts always carry the current status name; the filename and playlist id are
     * added only when non-null, so a cancelled expand sends only the id.
     */
    private void broadcastError(String filename, String playlistId) {
        // Broadcast error
        Intent errorIntent = new Intent();
        errorIntent.setAction(
                Radio131170_PlaylistManager.BROADCAST_ACTION_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent
                .putExtra(Radio131170_PlaylistManager.EXTRA_STATUS,
                        status.name());
        if (filename != null) {
            errorIntent.putExtra(Radio131170_PlaylistManager.EXTRA_FILENAME,
                    filename);
        }
        if (playlistId != null) {
            errorIntent
                    .putExtra(Radio131170_PlaylistManager.EXTRA_PLAYLIST_ID,
                            playlistId);
        }
        // Use LocalBroadcastManager for broadcasts within our own
        // application
        broadcastManager.sendBroadcast(errorIntent);
    }

    /**
     * Saves through a new PlaylistLoader that replaces the loader field, so a cancel during the
     * save reaches it; success broadcasts PLAYLIST_SAVED and returns early, and every other path
     * falls through to ERROR_SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist != null) && (filename != null) && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(
                    playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                // Broadcast save
                Intent savedIntent = new Intent();
                savedIntent.setAction(
                        Radio131170_PlaylistManager.BROADCAST_ACTION_PLAYLIST_SAVED);
                savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                savedIntent.putExtra(Radio131170_PlaylistManager.EXTRA_FILENAME,
                        filename);
                // Use LocalBroadcastManager for broadcasts within our own
                // application
                broadcastManager.sendBroadcast(savedIntent);
                return;
            } catch (IOException e) {
                // An I/O failure is printed and then reported through the ERROR_SAVING path below.
                e.printStackTrace();
            }
        }
        // Reached when the playlist or filename is not set or saving fails
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Builds a load request with max age 0, which turns off the freshness check in loadPlaylist,
     * so any stored playlist counts as fresh.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(
                Radio131170_PlaylistManager.ACTION_LOAD, null, context,
                Radio131170_PlaylistManager.class);
        intent.putExtra(Radio131170_PlaylistManager.EXTRA_FILENAME, filename);
        intent.putExtra(Radio131170_PlaylistManager.EXTRA_MAX_AGE_MILLISECS,
                0l);
        return intent;
    }

    /**
     * The worker replaces this after each successful load and expand.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Returns UNKNOWN until setStatus has stored a value in the shared preferences.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus storedStatus =
                PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPref = contextWrapper.getSharedPreferences(
                Radio131170_PlaylistManager.SHARED_PREFERENCES_NAME, MODE_PRIVATE);
        if ((sharedPref != null) && sharedPref.contains(Radio131170_PlaylistManager.SP_KEY_STATUS)) {
            storedStatus = PlaylistStatus.valueOf(sharedPref
                    .getString(Radio131170_PlaylistManager.SP_KEY_STATUS,
                            PlaylistStatus.UNKNOWN
                                    .name()));
        }
        return storedStatus;
    }

    /**
     * This and the two helpers below read the stored status, so they show the latest step even
     * after the service has been destroyed.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (Radio131170_PlaylistManager.readStatus(contextWrapper) ==
                PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status =
                Radio131170_PlaylistManager.readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status =
                Radio131170_PlaylistManager.readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING);
    }

    public static String getActionPrefix() {
        return Radio131170_PlaylistManager.ACTION_BASE;
    }

    // Called by onHandleIntent(...)
    private Playlist loadPlaylist(String filename, long maxAgeInMilliSeconds) {

        // Returns null for every outcome except a fresh load; the status set along the way gives
        // the caller the reason.
        Playlist playlist = null;

        this.loader = new Playlist.PlaylistLoader();
        if (this.loader == null) {
            return playlist;
        }

        try {
            // now is taken before loading, so the time spent reading the file does not count
            // toward the playlist's age.
            long now = System.currentTimeMillis();
            this.loader.load(this, filename);
            if (this.loader.isCancelled()) {
                return playlist;
            }

            if (this.loader.hasFailed()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                return playlist;
            }

            // Decide if we have a fresh playlist according to requested max
            // age
            boolean stale = false;
            // With the default one-day maximum, a playlist stored 25 hours ago has age 90000000
            // ms, more than 86400000, so it is STALE; one stored 2 hours ago is FRESH.
            long age = now - this.loader.timestamp;
            if (maxAgeInMilliSeconds > 0) {
                // A negative age means the stored timestamp lies in the future
                if ((age < 0) || (age > maxAgeInMilliSeconds)) {
                    stale = true;
                }
            }

            if (stale) {
                setStatus(PlaylistStatus.STALE);
                playlist = null;
            } else {
                // AudioService is told of the playlist here, before onHandleIntent decides whether
                // to make it current.
                playlist = this.loader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
            }
        } catch (FileNotFoundException e) {
            // FileNotFoundException is caught before its superclass IOException, so a missing file
            // maps to NOT_FOUND rather than ERROR_LOADING.
            setStatus(PlaylistStatus.NOT_FOUND);
            playlist = null;
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
            playlist = null;
        }
        return playlist;
    }
}
