/*
 * Runs playlist loading, expansion and saving on the IntentService worker thread, one queued
 * intent at a time, and reports each outcome as a local broadcast. onHandleIntent dispatches by
 * action: load reads a file through a PlaylistLoader and checks its age, expand builds a new
 * playlist from the current one plus four string-array resources, and save writes the current
 * playlist. A successful load or expand stores its result in the static currentPlaylist, which
 * later expand and save intents read, so a load or setCurrentPlaylist call has to come first.
 * Every phase change goes through setStatus, which also persists the status in shared preferences
 * so the static query methods can read it from any context. Cancel intents are acted on in
 * onStartCommand on the main thread, which is why the flags and worker objects it touches are
 * volatile.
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
 * Provides a separate thread for loading, expanding and saving playlists.
 * Utilizes PlaylistLoader for loading and saving playlists, and PlaylistBuilder for expanding playlists.
 * Results are reported through local broadcasts.
 * <p/>
 * Intent actions:
 * Load (action: net.mivorio.dev260045.app515452.Radio131140.PlaylistManager.action.LOAD)
 * Parameters:
 * 1. filename <required; content of PlaylistManager.extra.FILENAME extra>
 * 2. max age for cached playlist <optional; content of PlaylistManager.extra.MAX_AGE_MILLISECS extra>
 * Broadcast:
 * When a playlist is successfully loaded, it broadcasts
 * PLAYLIST_LOADED (action: net.mivorio.dev260045.app515452.Radio131140.PlaylistManager.broadcast.PLAYLIST_LOADED),
 * which contains the filename extra and the playlist id extra.
 * When the playlist cannot be loaded, it broadcasts
 * PLAYLIST_NOT_LOADED (action: net.mivorio.dev260045.app515452.Radio131140.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED),
 * which contains the status extra and filename extra.
 * <p/>
 * Expand (action: net.mivorio.dev260045.app515452.Radio131140.PlaylistManager.action.EXPAND)
 * Parameters:
 * 1. files <content of PlaylistManager.extra.FILES_RES_ID extra>
 * 2. titles <content of PlaylistManager.extra.TITLES_RES_ID extra>
 * 3. descriptions <content of PlaylistManager.extra.DESCRIPTIONS_RES_ID extra>
 * 4. track types <content of PlaylistManager.extra.TRACK_TYPES_RES_ID extra>
 * 5. filename <optional; content of PlaylistManager.extra.FILENAME extra>
 * 6. whether to save the playlist <optional; content of PlaylistManager.extra.SAVE_AFTER_EXPANDING extra>
 * The resource ids refer to string array resources.
 * Broadcast:
 * When a playlist is successfully expanded, it broadcasts
 * PLAYLIST_EXPANDED (action: net.mivorio.dev260045.app515452.Radio131140.PlaylistManager.broadcast.PLAYLIST_EXPANDED),
 * which contains the playlist id extra.
 * <p/>
 * Save (action: net.mivorio.dev260045.app515452.Radio131140.PlaylistManager.action.SAVE)
 * saves the current playlist and broadcasts
 * PLAYLIST_SAVED (action: net.mivorio.dev260045.app515452.Radio131140.PlaylistManager.broadcast.PLAYLIST_SAVED).
 * <p/>
 * Failures and cancellations broadcast
 * ERROR (action: net.mivorio.dev260045.app515452.Radio131140.PlaylistManager.broadcast.ERROR),
 * which contains the status extra.
 */
public class Radio131140_PlaylistManager extends IntentService {
    private static final String ACTION_LOAD = "net.mivorio.dev260045.app515452.Radio131140.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "net.mivorio.dev260045.app515452.Radio131140.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "net.mivorio.dev260045.app515452.Radio131140.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "net.mivorio.dev260045.app515452.Radio131140.PlaylistManager.action.CANCEL";

    private static final String BROADCAST_PLAYLIST_LOADED = "net.mivorio.dev260045.app515452.Radio131140.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "net.mivorio.dev260045.app515452.Radio131140.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "net.mivorio.dev260045.app515452.Radio131140.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "net.mivorio.dev260045.app515452.Radio131140.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "net.mivorio.dev260045.app515452.Radio131140.PlaylistManager.broadcast.ERROR";

    private static final String EXTRA_PLAYLIST_ID = "net.mivorio.dev260045.app515452.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILENAME = "net.mivorio.dev260045.app515452.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_STATUS = "net.mivorio.dev260045.app515452.PlaylistManager.extra.STATUS";
    private static final String EXTRA_MAX_AGE_MILLISECS = "net.mivorio.dev260045.app515452.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "net.mivorio.dev260045.app515452.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_FILES_RES_ID = "net.mivorio.dev260045.app515452.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "net.mivorio.dev260045.app515452.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "net.mivorio.dev260045.app515452.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "net.mivorio.dev260045.app515452.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Every ACTION_ and BROADCAST_ constant starts with this string; the EXTRA_ keys do not, since
     * they lack the Radio131140 segment.
     */
    public static String getActionPrefix() {
        return "net.mivorio.dev260045.app515452.Radio131140.PlaylistManager.";
    }

    /**
     * Set only by a cancel intent and never reset, so once true every later load or expand handled
     * by this service instance ends as cancelled.
     */
    private volatile boolean cancelled;

    /**
     * Static, so it is shared by all service instances in the process and outlives a stopped
     * service; load and expand replace it on success, and save and expand read it.
     */
    private static Playlist currentPlaylist;
    /**
     * Mirrors the last value passed to setStatus; broadcastError and the not-loaded broadcast copy
     * its name, and onDestroy checks it for SAVING.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Set in onCreate; every broadcast in this class goes through it, so results stay inside the
	 * app process.
	 */
	private LocalBroadcastManager broadcaster;

    /**
     * Holds the loader of the most recent load or save so onStartCommand and onDestroy can mark it
     * cancelled from another thread.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;

    /**
     * Holds the builder of the most recent expand; it stays set after expansion, so its cancelled
     * state is also checked by later load intents.
     */
    private volatile Playlist.PlaylistBuilder playlistExpander;

    public Radio131140_PlaylistManager() {
        super("Radio131140_PlaylistManager");
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        Playlist playlist;
        String filename;
        long maxAgeMilliSecs;

        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, cached playlists older than 86,400,000 ms (one day) count as
                // stale; createLoadIntent passes 0, which accepts any age.
                maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                // A null or empty filename skips loading and reports ERROR_LOADING, with the
                // filename added to the error broadcast only when it is non-null.
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAgeMilliSecs);
                    // The result is discarded if the service was cancelled or either the loader or
                    // an expander still held from an earlier expand reports cancellation;
                    // loadPlaylist leaves status at LOADING in the cancelled case, so it is
                    // replaced with CANCELLED_LOADING here.
                    if (!cancelled && (this.playlistLoader == null || !this.playlistLoader.isCancelled()) && (this.playlistExpander == null || !this.playlistExpander.isCancelled())) {
                        if (playlist != null) {
                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Only a usable playlist replaces the shared currentPlaylist; the
                            // not-loaded branch leaves the previous one in place.
                            currentPlaylist = playlist;
                            loadedIntent.putExtra(EXTRA_FILENAME, filename);
                            loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(loadedIntent);
                        } else {
                            Intent notLoadedIntent = new Intent();
                            notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status sent here is whatever loadPlaylist left behind:
                            // NOT_FOUND, STALE or ERROR_LOADING.
                            notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                            notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcaster.sendBroadcast(notLoadedIntent);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on whatever the last successful load, expand or
                // setCurrentPlaylist stored; with none, it fails with ERROR_EXPANDING and neither
                // filename nor id in the error broadcast.
                playlist = currentPlaylist;
                if (playlist != null) {
                    String playlistId = playlist.id;
                    // All four resource-id extras are needed: a missing one defaults to 0, and
                    // Resources.getStringArray throws Resources.NotFoundException for an id with
                    // no resource.
                    final int urlsResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test, so saving can be requested without one;
                    // savePlaylist then rejects it and reports ERROR_SAVING after the expanded
                    // broadcast has gone out.
                    final boolean saveAfterwards = !"".equals(filename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist expandedPlaylist = null;
                    // This is the only cancellation check before the resources are read; a cancel
                    // arriving during the build is caught afterwards through the builder's own
                    // cancelled state.
                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The builder starts from the current playlist's id and title, gets
                            // its author, info URL, description and image URL copied in, and then
                            // receives the four arrays in files, titles, descriptions, track-types
                            // order; storing it in the field first lets onStartCommand or
                            // onDestroy cancel it while addTracks or build runs.
                            this.playlistExpander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
                            if (this.playlistExpander != null) {
                                final String[] urlArray = resources.getStringArray(urlsResId);
                                final String[] titleArray = resources.getStringArray(titlesResId);
                                final String[] descriptionArray = resources.getStringArray(descriptionsResId);
                                final String[] trackTypeArray = resources.getStringArray(trackTypesResId);
                                Playlist.PlaylistBuilder builder = this.playlistExpander;
                                builder.author = playlist.author;
                                builder.infoUrl = playlist.infoUrl;
                                builder.description = playlist.description;
                                builder.imageUrl = playlist.imageUrl;
                                expandedPlaylist = builder.addTracks(urlArray, titleArray, descriptionArray, trackTypeArray).build();
                            }
                        }
                    }
                    // The builder's cancelled state takes precedence over a built result, so a
                    // playlist produced just before cancellation is dropped and currentPlaylist is
                    // left unchanged.
                    if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told about the expanded playlist.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is replaced only after
                            // AudioService.onPlaylistExpanded has received the new playlist, and
                            // before the broadcast is sent, so receivers calling
                            // getCurrentPlaylist get the expanded one.
                            currentPlaylist = expandedPlaylist;
                            expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcaster.sendBroadcast(expandedIntent);
                        }
                        if (saveAfterwards) {
                            // Saving moves the status on from EXPANDED to SAVING and then to SAVED
                            // or ERROR_SAVING, and sends its own broadcast.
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
                // Save takes the filename from the intent and the playlist from currentPlaylist; a
                // null playlist or a null or empty filename yields ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                playlist = currentPlaylist;
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    /**
     * Writes the playlist to the file through a PlaylistLoader wrapped around it and broadcasts
     * PLAYLIST_SAVED with the filename on success. A null playlist, a null or empty filename, or
     * an IOException from save each end as ERROR_SAVING plus an error broadcast carrying the
     * filename; only the IOException case prints a stack trace.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        Playlist.PlaylistLoader loader;
        Intent broadcastIntent;
        boolean error = false;
        Throwable thrown = null;
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Published in the field before saving so onStartCommand can mark it cancelled;
            // onDestroy leaves it alone while the status is SAVING.
            this.playlistLoader = new Playlist.PlaylistLoader(playlist);
            loader = this.playlistLoader;
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(broadcastIntent);
                } catch (IOException e) {
                    error = true;
                    thrown = e;
                }
            }
        } else {
            error = true;
        }
        if (error) {
            if (thrown != null) {
                thrown.printStackTrace();
            }
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Returns null whenever the playlist was not usable; the reason is left in status (NOT_FOUND,
     * STALE, ERROR_LOADING, or unchanged LOADING when cancelled inside the loader).
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        Playlist playlist = null;
        this.playlistLoader = new Playlist.PlaylistLoader();
        Playlist.PlaylistLoader playlistLoader = this.playlistLoader;
        if (playlistLoader != null) {
            try {
                long loadStart = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                // A loader that was cancelled or failed skips the age check, and no playlist is
                // taken from it.
                boolean stopped = this.playlistLoader.isCancelled() || this.playlistLoader.hasFailed();
                // loadStart now holds the clock reading taken before load minus the loader's
                // timestamp: with a reading of 1,000,000 and a timestamp of 400,000 the age is
                // 600,000.
                loadStart -= this.playlistLoader.timestamp;
                if (!stopped) {
                    // A max age of 0 or below accepts any age; otherwise the age must lie in
                    // 0..maxAgeMilliSecs inclusive, so a timestamp later than the clock reading
                    // counts as STALE. With the default limit, an age of 600,000 is FRESH and an
                    // age of 90,000,000 is STALE.
                    if (maxAgeMilliSecs <= 0 || (loadStart >= 0 && loadStart <= maxAgeMilliSecs)) {
                        playlist = this.playlistLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService receives the playlist before onHandleIntent decides whether
                        // to publish it, so it gets it even if a cancellation is detected
                        // afterwards.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (this.playlistLoader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioException) {
                ioException.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {
                this.cancelled = true;
                if (this.playlistLoader != null) {
                    this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (this.playlistExpander != null) {
                    this.playlistExpander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Updates the field and persists the enum name under STATUS with commit, which writes
     * synchronously, so a getStatus call from another component right afterwards sees the new
     * value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences sharedPreferences = getSharedPreferences("net.mivorio.dev260045.app515452.Radio131140.PlaylistManager", MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Reads the persisted status from the same preferences file the service writes, so it works
     * from any ContextWrapper without a running service, and returns UNKNOWN when nothing is
     * stored. The stored string is turned back with PlaylistStatus.valueOf, which needs it to
     * match a constant name exactly.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("net.mivorio.dev260045.app515452.Radio131140.PlaylistManager", MODE_PRIVATE);
        if (sharedPreferences != null) {
            if (sharedPreferences.contains("STATUS")) {
                status = PlaylistStatus.valueOf(sharedPreferences.getString(
                        "STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    /**
     * True only for the two in-progress states; any other status, such as FRESH, STALE or
     * CANCELLED_LOADING, gives false.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * SAVING is set both for a save intent and for saving after an expand, so this covers both.
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

	/**
	 * The status extra is copied from the field, so callers set the failure status first; filename
	 * and playlist id are added only when non-null, so receivers must treat both as optional.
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
        broadcaster.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast uses this instance, and Android calls onCreate before onStartCommand, so
        // it is set before any intent is handled.
        this.broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While the status is SAVING the loader is left untouched so the write is not marked
        // cancelled; otherwise a running loader is marked CANCELLED directly through its state
        // field.
        if (this.status != PlaylistStatus.SAVING) {
            if (this.playlistLoader != null && this.playlistLoader.isRunning()) {
                this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        // A builder that is running or still pending is cancelled; a finished one is left as it
        // is.
        if (this.playlistExpander != null && (this.playlistExpander.isRunning() || this.playlistExpander.isPending())) {
            this.playlistExpander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Lets other components set the playlist that expand and save work on, without sending a load
     * intent.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Builds a load intent with a max age of 0, which loadPlaylist treats as no age limit, so any
     * stored copy that loads without failure or cancellation is accepted.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        final Intent loadIntent = new Intent(ACTION_LOAD, null, context, Radio131140_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, filename);
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
        return loadIntent;
    }
}
