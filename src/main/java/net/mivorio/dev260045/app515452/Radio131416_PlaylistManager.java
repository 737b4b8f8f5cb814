/*
 * Loads, expands and saves playlists on the IntentService worker thread, and reports each outcome
 * as a local broadcast. Progress is tracked as a PlaylistStatus, both in a field and in private
 * SharedPreferences, so the static helpers can answer without a reference to the running service.
 * The playlist being worked on lives in a static field shared with callers: a load sets it, an
 * expand builds a new playlist from it plus tracks from string-array resources and then replaces
 * it, and a save writes it to a file. Cancel intents are caught in onStartCommand on the main
 * thread, where they set a flag and cancel the active loader or builder; the worker checks these
 * after each long step.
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

public class Radio131416_PlaylistManager extends IntentService {
    /**
     * Shared by the preferences name, every action and every broadcast name; the extra keys below
     * spell out their own literal prefix instead.
     */
    private static final String ACTION_PREFIX = "net.mivorio.dev260045.app515452.Radio131416.";
    /**
     * Status stored under this preferences name outlives the service instance, which is why
     * getStatus can be static.
     */
    private static final String SHARED_PREFS_NAME = ACTION_PREFIX + "PlaylistManager";

    private static final String ACTION_LOAD = ACTION_PREFIX + "PlaylistManager.action.LOAD";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "PlaylistManager.action.CANCEL";
    private static final String ACTION_SAVE = ACTION_PREFIX + "PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "PlaylistManager.action.EXPAND";

    private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = ACTION_PREFIX + "PlaylistManager.broadcast.ERROR";

    /**
     * Receivers and intent builders must use these exact keys, which do not start with
     * ACTION_PREFIX.
     */
    private static final String EXTRA_FILENAME = "net.mivorio.dev260045.app515452.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "net.mivorio.dev260045.app515452.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "net.mivorio.dev260045.app515452.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_FILES_RES_ID = "net.mivorio.dev260045.app515452.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "net.mivorio.dev260045.app515452.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "net.mivorio.dev260045.app515452.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "net.mivorio.dev260045.app515452.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_STATUS = "net.mivorio.dev260045.app515452.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "net.mivorio.dev260045.app515452.PlaylistManager.extra.PLAYLIST_ID";

    // Status values must match names in PlaylistStatus enum
    private static final String STATUS_KEY = "STATUS";
    /**
     * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
     */
    volatile private PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * One field serves both loading and saving, since savePlaylist replaces it; a cancel or
     * destroy therefore acts on whichever loader was created last.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    private LocalBroadcastManager broadcaster;
    /**
     * Static, so it survives between service instances and is readable through getCurrentPlaylist
     * without a service reference.
     */
    private static Playlist currentPlaylist;
    /**
     * Set only in onStartCommand and never cleared here, so it stays true for the rest of this
     * instance's life.
     */
    private volatile boolean cancelled;

    public Radio131416_PlaylistManager() {
        super("Radio131416_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, because that check needs
     * maxAgeMillis > 0.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio131416_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Every action and broadcast name starts with this string, so a receiver can match on it; the
     * extra keys do not.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX + "PlaylistManager.";
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // All broadcasts go through this instance, so it must exist before onHandleIntent runs,
        // which the service lifecycle ensures.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // This default is what gets reported at the end of the branch when the filename is
                // null or empty; a cancellation replaces it with CANCELLED_LOADING.
                PlaylistStatus newStatus = PlaylistStatus.ERROR_LOADING;
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // If the extra is missing, the default is 86,400,000 ms, that is 24 × 60 × 60 ×
                // 1000, or one day.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (filename != null && !"".equals(filename)) {
                    final Playlist playlist = loadPlaylist(filename, maxAge);
                    // Cancellation is checked after loadPlaylist returns, so a playlist loaded
                    // just before a cancel is thrown away rather than published.
                    if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
                        if (playlist != null) {
                            if (playlist != null) {
                                // Broadcast Intent indicating playlist was loaded successfully
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The static playlist is replaced before the broadcast, so
                                // receivers that call getCurrentPlaylist see the new one.
                                currentPlaylist = playlist;
                                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcaster.sendBroadcast(broadcastIntent);
                            }
                            return;
                        } else {
                            // Only a plain LOADING is replaced, which keeps the more specific
                            // status from loadPlaylist. For example, a stale file is broadcast
                            // with STALE, while a loader that failed and left LOADING is broadcast
                            // with ERROR_LOADING.
                            if (status == PlaylistStatus.LOADING)
                                setStatus(newStatus);
                            // Broadcast Intent indicating playlist was not loaded successfully
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcaster.sendBroadcast(broadcastIntent);
                            return;
                        }
                    } else {
                        newStatus = PlaylistStatus.CANCELLED_LOADING;
                    }
                }
                // Reached on an empty filename or on cancellation; broadcastError leaves out the
                // filename extra when it is null.
                setStatus(newStatus);
                broadcastError(filename, null);
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Taken from the static field once, so a setCurrentPlaylist call during the build
                // cannot change the base halfway through.
                final Playlist basePlaylist = currentPlaylist;
                if (basePlaylist != null) {
                    final String oldPlaylistId = basePlaylist.id;
                    // All four IDs must be real string-array resources; the default 0 is not a
                    // resource ID, and getStringArray throws Resources.NotFoundException for it.
                    final int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs both the flag and a filename that is not empty. A null filename
                    // gets past this check, so savePlaylist then reports ERROR_SAVING.
                    final boolean shouldSave = "".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,false);

                    Playlist newPlaylist = null;
                    // Checked before reading the resources and building, so a cancel that is
                    // already pending skips all of that work.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, basePlaylist.id);
                        newPlaylist = null;
                        return;
                    } else if (basePlaylist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // Stored in the field rather than a local so onStartCommand and
                            // onDestroy can cancel it mid-build; the id, title and metadata are
                            // copied so the expanded playlist keeps the base playlist's identity.
                            expander = new Playlist.PlaylistBuilder(basePlaylist.id, basePlaylist.title);
                            if (expander != null) {
                                final String files[] = resources.getStringArray(filesResID);
                                final String titles[] = resources.getStringArray(titlesResID);
                                final String descriptions[] = resources.getStringArray(descResID);
                                final String trackTypes[] = resources.getStringArray(trackTypesResID);
                                expander.description = basePlaylist.description;
                                expander.author = basePlaylist.author;
                                expander.imageUrl = basePlaylist.imageUrl;
                                expander.infoUrl = basePlaylist.infoUrl;
                                newPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A cancel during the build wins even when build() produced a playlist, which
                    // is then dropped and leaves currentPlaylist unchanged.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylistId);
                        return;
                    }

                    if (newPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService gets the expanded playlist here, before currentPlaylist is
                        // replaced below.
                        AudioService.onPlaylistExpanded(newPlaylist);

                        if (newPlaylist != null) {
                            // Broadcast Intent indicating that expanded playlist is ready
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced before the broadcast for the same reason as after a load,
                            // so receivers read the expanded playlist.
                            currentPlaylist = newPlaylist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                        // The save runs on the same worker call after the EXPANDED broadcast, so
                        // the status moves on from EXPANDED to SAVING and then SAVED or
                        // ERROR_SAVING.
                        if (shouldSave)
                            savePlaylist(newPlaylist, filename);
                        return;
                    }
                    // Reached when getResources returned null or build() gave no playlist; the old
                    // id lets receivers tell which playlist failed.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, oldPlaylistId);
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // If currentPlaylist is null or the filename is empty, savePlaylist overwrites
                // this with ERROR_SAVING at once.
                setStatus(PlaylistStatus.SAVING);
                final Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand()
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a cancel takes
        // effect while the worker is still busy with an earlier intent. The cancel intent is still
        // passed to super and later reaches onHandleIntent, where it does nothing.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null)
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if (expander != null)
                expander.cancel();
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // A loader used for an in-progress save is left alone, so destroying the service does not
        // cancel a save that has started; a running expander is cancelled either way.
        if (status != PlaylistStatus.SAVING)
            if (loader != null && (loader.isPending() || loader.isRunning()))
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if (expander != null && (expander.isPending() || expander.isRunning()))
            expander.cancel();
        super.onDestroy();
    }

    /**
     * Reads the stored status rather than the instance field and gives UNKNOWN when none was ever
     * written. valueOf throws IllegalArgumentException for a stored name that is not in the enum.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = context.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        if (sp != null && sp.contains(STATUS_KEY))
            result = PlaylistStatus.valueOf(sp.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        return result;
    }

    /**
     * commit() writes synchronously, so a getStatus call made right after this returns already
     * sees the new value.
     */
    private void setStatus(PlaylistStatus value) {
        status = value;
        SharedPreferences sp = getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString(STATUS_KEY, value.name());
                editor.commit();
            }
        }
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * These helpers read only the stored status, so they reflect the last value the worker saved.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context) {
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns null on every failure. STALE, NOT_FOUND and ERROR_LOADING are stored here, while a
     * cancel or failure inside the loader leaves LOADING for the caller to resolve.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist result = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            PlaylistStatus newStatus;
            try {
                // The current time is taken before loading. With maxAgeMillis 86,400,000 and a
                // timestamp 90,000,000 ms older than nowMillis, the age is over the limit, so the
                // result is STALE; a timestamp in the future gives a negative age and is also
                // STALE.
                long nowMillis = System.currentTimeMillis();
                loader.load(this, filename);
                if (loader.isCancelled() || loader.hasFailed()) {
                    // PlaylistLoader has been cancelled or has encountered some error; the status is left unchanged
                    return result;
                }
                long playlistAge = nowMillis - loader.timestamp;
                if (maxAgeMillis > 0 && (playlistAge < 0 || playlistAge > maxAgeMillis)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                result = loader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService receives the playlist before onHandleIntent checks for cancellation
                // and broadcasts.
                AudioService.onPlaylistLoaded(result);
                return result;
            } catch (FileNotFoundException e) {
                newStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                newStatus = PlaylistStatus.ERROR_LOADING;
            }
            setStatus(newStatus);
        }
        return result;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // A new loader wraps the playlist and replaces the field, so a later cancel or destroy
            // acts on this save.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                PlaylistStatus newStatus;
                try {
                    loader.save(this, filename);
                    newStatus = PlaylistStatus.SAVED;
                    setStatus(newStatus);
                    // Broadcast Intent indicating that playlist has been saved
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(broadcastIntent);
                } catch (IOException e) {
                    e.printStackTrace();
                    newStatus = PlaylistStatus.ERROR_SAVING;
                }
                // True only after an IOException, because the success path has already stored
                // SAVED and sent its broadcast.
                if (newStatus != PlaylistStatus.SAVED) {
                    setStatus(newStatus);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * The current status goes into the broadcast, so callers must call setStatus before this; any
     * null filename or id is left out of the intent.
     */
    private void broadcastError(String filename, String playlistID) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistID != null)
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        broadcaster.sendBroadcast(broadcastIntent);
    }
}
