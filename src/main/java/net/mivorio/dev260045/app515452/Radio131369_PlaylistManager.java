/*
 * Loads, expands and saves a playlist on the IntentService worker thread. It records each step's
 * PlaylistStatus in private SharedPreferences, so other components can poll it through the static
 * readStatus helpers, and reports outcomes as local broadcasts. onHandleIntent dispatches on the
 * action: LOAD runs loadPlaylist and keeps the result in the static loadedPlaylist; EXPAND builds
 * a new playlist from that stored one plus string-array resources named in the intent, and can
 * then save it; SAVE writes the stored playlist. EXPAND and SAVE therefore need an earlier LOAD or
 * setLoadedPlaylist call. CANCEL is acted on in onStartCommand, which sets the volatile cancelled
 * flag and cancels the current loader or builder while the worker thread is still busy.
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

public class Radio131369_PlaylistManager extends IntentService {
    // PlaylistManager persists status changes
    //  - status: String
    private static final String ACTIONSTEM = "net.mivorio.dev260045.app515452.Radio131369.PlaylistManager";
    /**
     * Full action for loading; the EXPAND, SAVE and CANCEL actions are built inline from
     * ACTIONSTEM the same way.
     */
    private static final String ACTIONLOAD = ACTIONSTEM + ".action.LOAD";
    /**
     * Extras use this prefix, which differs from ACTIONSTEM, so senders must build extra keys from
     * EXTRASTEM and not from the action prefix.
     */
    private static final String EXTRASTEM = "net.mivorio.dev260045.app515452.PlaylistManager";
    /**
     * Name of the SharedPreferences file; setStatus writes to it and readStatus reads from it, so
     * both must use the same name.
     */
    private static final String IDENTITY = ACTIONSTEM;

    /**
     * Static, so it outlives each service instance; EXPAND and SAVE read it, and a successful LOAD
     * or EXPAND replaces it.
     */
    private static Playlist loadedPlaylist;
    /**
     * Volatile because onStartCommand and onDestroy read it on the main thread while the worker
     * thread replaces it on each load or save.
     */
    private volatile Playlist.PlaylistLoader playlistStore;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Set by a CANCEL intent; LOAD checks it after loading and EXPAND checks it before building.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the persisted status; broadcasts take their STATUS extra from it, and
     * onDestroy checks it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcaster;

    /**
     * Creates an IntentService.
     */
    public Radio131369_PlaylistManager() {
        super("Radio131369_PlaylistManager");
    }

	/**
	 * Builds an explicit LOAD intent with max age 0, which turns off the age check in
	 * loadPlaylist, unlike the one-day default used when the extra is absent.
	 */
	static Intent createLoadIntent(final Context context, final String fileName)
    {
        final Intent loaderIntent = new Intent(ACTIONLOAD,
                                               null,
                                               context,
                                               Radio131369_PlaylistManager.class);
        loaderIntent.putExtra(EXTRASTEM + ".extra.FILENAME",
                              fileName);
        loaderIntent.putExtra(EXTRASTEM + ".extra.MAX_AGE_MILLISECS",
                              0L);

        return loaderIntent;
    }

    /**
     * Returns the action prefix for actions handled by this IntentService:
     * {@code net.mivorio.dev260045.app515452.Radio131369.PlaylistManager.}
     *
     * @return The action prefix
     */
    static public String getActionPrefix()
    {
        // The trailing dot makes the prefix match both action names such as ...action.LOAD and
        // broadcast names such as ...broadcast.ERROR.
        return ACTIONSTEM + ".";
    }
    /**
     * Returns the playlist only when loading succeeds and the data is fresh; otherwise it returns
     * null and leaves a status that says why. A cancelled loader sets no status here, so the
     * caller's LOADING status stays.
     */
    private Playlist loadPlaylist(final String fileName,
                                  final long    maxAgeMilliSecs)
    {
        Playlist loadedPlaylist = null;

        // Stored in the field so that a CANCEL or onDestroy on the main thread can mark this
        // loader cancelled.
        playlistStore = new Playlist.PlaylistLoader();

        if (playlistStore != null) {

            try {

                // The time is taken before loading, so time spent loading does not count toward
                // the age.
                final long currentTime = System.currentTimeMillis();

                playlistStore.load(this,
                                   fileName);

                if (!(playlistStore.isCancelled() ||
                      playlistStore.hasFailed())) {

                    boolean fresh = true;

                    if (maxAgeMilliSecs > 0) {

                        // Example: with maxAge 86,400,000 (one day) and a timestamp 90,000,000 ms
                        // before currentTime, the age exceeds the limit, so the status is STALE
                        // and null is returned. A negative age, meaning a timestamp in the future,
                        // is also treated as stale.
                        final long ageMilliSecs = currentTime - playlistStore.timestamp;

                        if ((ageMilliSecs < 0) ||
                            (ageMilliSecs > maxAgeMilliSecs)) {

                            // The playlist is too old, so we don't want to use it
                            fresh = false;
                            setStatus(PlaylistStatus.STALE);
                        }
                    }

                    // Get the playlist, if it's not too old
                    if (fresh) {

                        loadedPlaylist = playlistStore.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before onHandleIntent stores the playlist
                        // statically and sends PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(loadedPlaylist);
                    }
                }

                else if (playlistStore.hasFailed()) {

                    // Reached only on failure; a cancelled loader skips both branches.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }

            catch (final FileNotFoundException e) {

                // Must be caught before IOException, which it extends, so that a missing file is
                // reported as NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            }

            catch (final IOException e) {

                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return loadedPlaylist;
    }

    /**
     * Static, so any ContextWrapper can read the status without a service instance; returns
     * UNKNOWN when no status has been stored. valueOf throws IllegalArgumentException if the
     * stored string is not a constant name.
     */
    static PlaylistStatus readStatus(final ContextWrapper context) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;

        final SharedPreferences prefs = context.getSharedPreferences(IDENTITY, android.content.Context.MODE_PRIVATE);

        if (prefs != null) {

            if (prefs.contains("STATUS")) {

                playlistStatus = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }

        return playlistStatus;
    }

    /**
     * Sends an ERROR broadcast and adds the filename and id extras only when they are non-null. It
     * needs broadcaster, which onCreate sets.
     */
    private void broadcastError(
                final String filename,
                final String playlistId)
    {
        // Construct the error broadcast

        final Intent broadcast = new Intent();
        broadcast.setAction(ACTIONSTEM + ".broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Reads the status field, so callers set the failure status before calling this.
        broadcast.putExtra(EXTRASTEM + ".extra.STATUS",
                           status.name());

        if (filename != null) {

            broadcast.putExtra(EXTRASTEM + ".extra.FILENAME",
                               filename);
        }

        if (playlistId != null) {

            broadcast.putExtra(EXTRASTEM + ".extra.PLAYLIST_ID",
                               playlistId);
        }

        // Broadcast the error
        broadcaster.sendBroadcast(broadcast);
    }

    /**
     * Lets other code supply the playlist that EXPAND and SAVE use, without a load.
     */
    static void setLoadedPlaylist(final Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * A null playlist, a null or empty name, or an IOException all end in ERROR_SAVING plus an
     * error broadcast. Success sets SAVED and broadcasts PLAYLIST_SAVED with the filename.
     */
    private void savePlaylist(final Playlist playlist,
                              final String   fileName)
    {
        boolean saveOk = false;

        if (playlist != null && !(fileName == null || "".equals(fileName))) {

            setStatus(PlaylistStatus.SAVING);

            // Save the playlist
            playlistStore = new Playlist.PlaylistLoader(playlist);

            if (playlistStore != null) {

                try {

                    playlistStore.save(this, fileName);

                    saveOk = true;
                    setStatus(PlaylistStatus.SAVED);

                    // Construct the saved broadcast
                    final Intent broadcast = new Intent();
                    broadcast.setAction(ACTIONSTEM + ".broadcast.PLAYLIST_SAVED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRASTEM + ".extra.FILENAME",
                                       fileName);

                    // Broadcast the saved indication
                    broadcaster.sendBroadcast(broadcast);
                }

                catch (final IOException e) {

                    e.printStackTrace();
                }
            }

            else {

                return;
            }
        }

        // saveOk stays false for both skipped input and a thrown IOException, so both are reported
        // the same way.
        if (!saveOk) {

            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }

    /**
     * Updates the field and the preferences. commit writes synchronously, so the static readers
     * see the new value as soon as this returns.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;

        final SharedPreferences prefs = getSharedPreferences(IDENTITY, android.content.Context.MODE_PRIVATE);

        if (prefs != null) {

            final SharedPreferences.Editor prefsEditor = prefs.edit();

            if (prefsEditor != null) {

                prefsEditor.putString("STATUS", status.name());
                prefsEditor.commit();
            }
        }
    }

    static Playlist getLoadedPlaylist() {

        return loadedPlaylist;
    }

    /**
     * These helpers read the persisted status rather than the field, so they work without a
     * running service instance.
     */
    static boolean isExpanding(final ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);

        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);

        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before any intent is delivered, so the broadcaster is set before the
        // handlers use it.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // If a playlist is being loaded, cancel it
        if (status != PlaylistStatus.SAVING &&
            playlistStore != null &&
            (playlistStore.isPending() ||
             playlistStore.isRunning())) {

            // Cancels by setting the loader state directly; loadPlaylist then sees isCancelled and
            // discards the result.
            playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        // If a playlist is being expanded, cancel it
        if (expander != null &&
            (expander.isPending() ||
             expander.isRunning())) {

            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Runs on the worker thread, one intent at a time; CANCEL gets here too but has already been
     * handled.
     */
    @Override
    protected void onHandleIntent(final Intent intent) {
        // Gets data from the incoming Intent

        if (intent != null) {

            final String action = intent.getAction();

            if (ACTIONLOAD.equals(action)) {
                // 86,400,000 ms, which fits in int arithmetic. It is used only when the intent has
                // no max-age extra.
                final long millisPerDay = 1000 * 60 * 60 * 24;

                // Set before the filename check, so a missing or empty name moves from LOADING to
                // ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRASTEM + ".extra.FILENAME");

                // One day in milliseconds
                final long   maxAge   = intent.getLongExtra(EXTRASTEM + ".extra.MAX_AGE_MILLISECS",
                                                            millisPerDay);

                // Load the playlist, if the file is specified
                if (filename != null && !"".equals(filename)) {

                    // This local variable hides the static field; the field is updated only on
                    // success.
                    final Playlist loadedPlaylist = loadPlaylist(filename, maxAge);

                    // Cancellation can come from the flag, the loader or the builder; any one of
                    // them turns the result into CANCELLED_LOADING.
                    if (!cancelled &&
                        (playlistStore == null ||
                         !playlistStore.isCancelled()) &&
                        (expander == null ||
                         !expander.isCancelled())) {

                        // Null means stale, not found, failed, or a loader cancelled with no
                        // status change. The not-loaded broadcast carries the status so receivers
                        // can tell which.
                        if (loadedPlaylist != null) {

                            if (loadedPlaylist != null) {
                                // Construct the loaded broadcast
                                final Intent broadcast = new Intent();
                                broadcast.setAction(ACTIONSTEM + ".broadcast.PLAYLIST_LOADED");
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                                Radio131369_PlaylistManager.loadedPlaylist = loadedPlaylist;
                                broadcast.putExtra(EXTRASTEM + ".extra.FILENAME",
                                                   filename);
                                broadcast.putExtra(EXTRASTEM + ".extra.PLAYLIST_ID",
                                                   loadedPlaylist.id);

                                // Broadcast the loaded playlist
                                broadcaster.sendBroadcast(broadcast);
                            }
                        }

                        else {

                            // Construct the not loaded broadcast
                            final Intent broadcast = new Intent();
                            broadcast.setAction(ACTIONSTEM + ".broadcast.PLAYLIST_NOT_LOADED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcast.putExtra(EXTRASTEM + ".extra.STATUS",
                                               status.name());
                            broadcast.putExtra(EXTRASTEM + ".extra.FILENAME",
                                               filename);

                            // Broadcast the not loaded indication
                            broadcaster.sendBroadcast(broadcast);
                        }
                    }

                    else {

                        // Overwrites any status loadPlaylist set, so a cancelled load is reported
                        // as cancelled even if it also failed.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }

                else {

                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }

            else if ((ACTIONSTEM + ".action.EXPAND").equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);

                // The previously loaded playlist provides the playlist settings
                final Playlist loadedPlaylist = Radio131369_PlaylistManager.loadedPlaylist;

                // Without a playlist from an earlier load or setLoadedPlaylist there is nothing to
                // expand, so the result is ERROR_EXPANDING with no extras.
                if (loadedPlaylist != null) {

                    final String  playlistId             = loadedPlaylist.id;

                    // All four resource ids must be supplied; with the default 0, getStringArray
                    // below throws Resources.NotFoundException.
                    final int     filesResId             = intent.getIntExtra(EXTRASTEM + ".extra.FILES_RES_ID",
                                                                                0);
                    final int     titlesResId            = intent.getIntExtra(EXTRASTEM + ".extra.TITLES_RES_ID",
                                                                                0);
                    final int     descriptionsResId      = intent.getIntExtra(EXTRASTEM + ".extra.DESCRIPTIONS_RES_ID",
                                                                                0);
                    final int     trackTypesResId        = intent.getIntExtra(EXTRASTEM + ".extra.TRACK_TYPES_RES_ID",
                                                                                0);

                    final String  fileName               = intent.getStringExtra(EXTRASTEM + ".extra.FILENAME");
                    // Saving happens only when the flag is true and the name is not empty. A null
                    // name passes this check, and savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding     = (("".equals(fileName)) ? false
                                                                                  : intent.getBooleanExtra(EXTRASTEM + ".extra.SAVE_AFTER_EXPANDING", false));

                    Playlist      expandedPlaylist       = null;

                    if (!cancelled) {

                        if (loadedPlaylist != null) {

                            final Resources resources = getResources();

                            if (resources != null) {

                                // Assigned before the arrays are read, so a CANCEL arriving during
                                // the build reaches this builder.
                                expander = new Playlist.PlaylistBuilder(loadedPlaylist.id,
                                                                        loadedPlaylist.title);

                                if (expander != null) {

                                    final String[] files = resources.getStringArray(filesResId);
                                    final String[] titles = resources.getStringArray(titlesResId);
                                    final String[] descriptions = resources.getStringArray(descriptionsResId);
                                    final String[] trackTypes = resources.getStringArray(trackTypesResId);

                                    // Metadata is copied from the loaded playlist; only the tracks
                                    // come from resources.
                                    expander.author = loadedPlaylist.author;
                                    expander.infoUrl = loadedPlaylist.infoUrl;
                                    expander.description = loadedPlaylist.description;
                                    expander.imageUrl = loadedPlaylist.imageUrl;

                                    // The four arrays are passed to addTracks together, in the
                                    // order files, titles, descriptions, track types.
                                    expandedPlaylist = expander.addTracks(files,
                                                                          titles,
                                                                          descriptions,
                                                                          trackTypes).build();
                                }
                            }
                        }
                    }
                    else {

                        // Cancelled before building: reports it with the loaded playlist's id and
                        // stops handling this intent.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, loadedPlaylist.id);
                        return;
                    }

                    // A builder cancelled mid-build wins over any result it returned.
                    if (expander != null && expander.isCancelled()) {

                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }

                    else {

                        if (expandedPlaylist != null) {

                            // Order: status, then AudioService, then the static field and
                            // broadcast, then the optional save, so that a save writes the
                            // expanded playlist.
                            setStatus(PlaylistStatus.EXPANDED);
                            // The audio service gets the playlist as it is after expansion, not
                            // loadedPlaylist.
                            AudioService.onPlaylistExpanded(expandedPlaylist);

                            if (expandedPlaylist != null) {

                                // Construct the expanded broadcast
                                final Intent broadcast = new Intent();
                                broadcast.setAction(ACTIONSTEM + ".broadcast.PLAYLIST_EXPANDED");
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                                // Later SAVE or EXPAND intents now work on the expanded playlist.
                                Radio131369_PlaylistManager.loadedPlaylist = expandedPlaylist;
                                broadcast.putExtra(EXTRASTEM + ".extra.PLAYLIST_ID",
                                                   expandedPlaylist.id);

                                // Broadcast the expanded playlist
                                broadcaster.sendBroadcast(broadcast);
                            }

                            // Saving sets SAVING and then SAVED or ERROR_SAVING, replacing
                            // EXPANDED as the persisted status.
                            if (saveAfterExpanding) {

                                savePlaylist(expandedPlaylist,
                                             fileName);
                            }
                        }

                        else {

                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                }

                else {

                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }

            else if ((ACTIONSTEM + ".action.SAVE").equals(action)) {

                setStatus(PlaylistStatus.SAVING);

                final String fileName = intent.getStringExtra(EXTRASTEM + ".extra.FILENAME");

                // Saves the static playlist, which holds the last successful load, expansion or
                // setLoadedPlaylist value.
                savePlaylist(loadedPlaylist, fileName);
            }

            else if ((ACTIONSTEM + ".action.CANCEL").equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread before super queues the intent, so a CANCEL takes effect while the
     * worker thread is still busy with an earlier intent.
     */
    @Override
    public int onStartCommand(final Intent intent,
                                           final int flags,
                                           final int startId) {
        if (intent != null) {
            final String action = intent.getAction();

            if ((ACTIONSTEM + ".action.CANCEL").equals(action)) {
                // Playlist creation cancelled
                cancelled = true;

                // If a playlist is being loaded, cancel it
                if (playlistStore != null) {

                    // The running loadPlaylist sees this through isCancelled and discards its
                    // result.
                    playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                // If a playlist is being expanded, cancel it
                if (expander != null) {

                    expander.cancel();
                }

                // stopSelf() without a start id asks the service to stop even if intents are still
                // queued; onDestroy then runs its own cancellation checks.
                stopSelf();
            }
        }

        // super queues every intent, CANCEL included, for onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }
}
