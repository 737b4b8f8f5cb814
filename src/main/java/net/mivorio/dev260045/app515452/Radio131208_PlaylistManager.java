/*
 * Runs playlist work on a background worker for the app: it loads a playlist from a file, expands
 * it with track lists taken from string-array resources, and saves it back to a file, handling one
 * queued intent at a time. Each step records its progress as a PlaylistStatus, both in a field and
 * in shared preferences, so other components can query it through the static helpers. Results and
 * failures go out as local broadcasts carrying the filename and playlist id. The finished playlist
 * is kept in a static field so that a later EXPAND or SAVE intent can work on what LOAD produced.
 * A CANCEL intent is acted on at once by marking the running loader or builder as cancelled.
 */
package net.mivorio.dev260045.app515452;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import net.mivorio.dev260045.app515452.Playlist.PlaylistBuilder;
import net.mivorio.dev260045.app515452.Playlist.PlaylistLoader;
import net.mivorio.dev260045.app515452.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

//
// runs as a service
//
public class Radio131208_PlaylistManager extends IntentService {
    /**
     * Mirrors the last value passed to setStatus; broadcasts read it for their STATUS extra, so
     * callers set the status before broadcasting.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Loader and builder of the current job, volatile because onStartCommand and onDestroy run on
     * the main thread and cancel them while the worker thread is using them.
     */
    private volatile PlaylistLoader loader;
    private volatile PlaylistBuilder builder;
    /**
     * Set by a CANCEL intent and never cleared, so it stays true for the rest of this service
     * instance's life.
     */
    private volatile boolean cancelled;
    /**
     * Static, so it outlives the service instance; LOAD and EXPAND replace it, and EXPAND and SAVE
     * read it as their input.
     */
    private static Playlist currentPlaylist;
    /**
     * Assigned in onCreate, so it is available before any intent is handled.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Returns the common prefix of this service's action and broadcast names.
     */
    public static String getActionPrefix() {
        return "net.mivorio.dev260045.app515452.Radio131208.PlaylistManager.";
    }

    // -----------------------------------------------------------------------
    public Radio131208_PlaylistManager() {
        super("Radio131208_PlaylistManager");
    }

    // -----------------------------------------------------------------------
    static Intent createLoadIntent(Context context, String filename) {
        // A max age of 0 turns off the staleness check in loadPlaylist, so a file of any age is
        // accepted.
        Intent intent = new Intent("net.mivorio.dev260045.app515452.Radio131208.PlaylistManager.action.LOAD", null,
                context, Radio131208_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    // -----------------------------------------------------------------------
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // Reads the same preferences file and key that setStatus writes; a stored value that is
        // not a PlaylistStatus name would make valueOf throw.
        SharedPreferences playlistManagerPreferences = context.getSharedPreferences("net.mivorio.dev260045.app515452.Radio131208.PlaylistManager", 0);
        if (playlistManagerPreferences != null && playlistManagerPreferences.contains("STATUS")) {
            String name = playlistManagerPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(name);
        }
        return status;
    }

    // -----------------------------------------------------------------------
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    // -----------------------------------------------------------------------
    static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }

    // -----------------------------------------------------------------------
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    // -----------------------------------------------------------------------
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    // -----------------------------------------------------------------------
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    // -----------------------------------------------------------------------
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    // -----------------------------------------------------------------------
    @Override
    public void onDestroy() {
        // While a save is running the loader is left alone so the write can finish; the builder is
        // cancelled in every case.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isRunning() || loader.isPending())) {
                loader.state = LoaderState.CANCELLED;
            }
        }
        if (builder != null && (builder.isRunning() || builder.isPending())) {
            builder.cancel();
        }
        super.onDestroy();
    }

    // -----------------------------------------------------------------------
    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService calls this on its worker thread for one intent at a time, so LOAD, EXPAND
        // and SAVE never overlap within one service instance.
        if (intent != null) {
            String action = intent.getAction();
            if ("net.mivorio.dev260045.app515452.Radio131208.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.FILENAME");
                // defaults to one day
                long maxAgeMilliSeconds = intent.getLongExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMilliSeconds);
                    // Cancellation takes priority over the result: even if a playlist came back, a
                    // cancel during loading turns it into CANCELLED_LOADING and an error
                    // broadcast.
                    if (cancelled || loader != null && loader.isCancelled() || builder != null && builder.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        // A null result without cancellation means NOT_FOUND, STALE or
                        // ERROR_LOADING, and the status sent in this broadcast tells the receiver
                        // which one it was.
                        if (playlist == null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("net.mivorio.dev260045.app515452.Radio131208.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.STATUS", status.name());
                            broadcastIntent.putExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.FILENAME", filename);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        } else {
                            if (playlist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction("net.mivorio.dev260045.app515452.Radio131208.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = playlist;
                                broadcastIntent.putExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.FILENAME", filename);
                                broadcastIntent.putExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }
                        }
                    }
                }
            } else {
                if ("net.mivorio.dev260045.app515452.Radio131208.PlaylistManager.action.EXPAND".equals(action)) {
                    setStatus(PlaylistStatus.EXPANDING);
                    // EXPAND builds on the playlist left by an earlier LOAD or setCurrentPlaylist;
                    // without one it fails straight away with ERROR_EXPANDING.
                    Playlist inputPlaylist = currentPlaylist;
                    if (inputPlaylist == null) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, null);
                    } else {
                        String playlistId = inputPlaylist.id;
                        // Missing extras default to 0, which is not a valid resource id, so
                        // getStringArray in expandPlaylist would throw for that list.
                        int fileListId = intent.getIntExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.FILES_RES_ID", 0);
                        int titleListId = intent.getIntExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.TITLES_RES_ID", 0);
                        int descriptionListId = intent.getIntExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                        int trackTypeListId = intent.getIntExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                        String filename = intent.getStringExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.FILENAME");
                        // Saving is asked for unless the filename is exactly empty; a missing
                        // (null) filename still passes this test, and savePlaylist then rejects it
                        // and reports ERROR_SAVING.
                        boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                        Playlist playlist;
                        // Checked before building so that a cancel which arrived while earlier
                        // intents were queued skips the work completely.
                        if (cancelled) {
                            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            broadcastError(null, inputPlaylist.id);
                            playlist = null;
                            return;
                        } else {
                            playlist = expandPlaylist(inputPlaylist, fileListId, titleListId, descriptionListId, trackTypeListId);
                        }
                        // The builder's flag is checked first because a cancel during addTracks or
                        // build is reported as CANCELLED_EXPANDING and not as an ERROR_EXPANDING
                        // failure.
                        if (builder != null && builder.isCancelled()) {
                            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            broadcastError(null, playlistId);
                        } else if (playlist == null) {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        } else {
                            // The status is set before AudioService is told and the broadcast goes
                            // out, so a receiver that reads readStatus sees EXPANDED.
                            setStatus(PlaylistStatus.EXPANDED);
                            // Passes the expanded playlist to the audio service.
                            AudioService.onPlaylistExpanded(playlist);
                            if (playlist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction("net.mivorio.dev260045.app515452.Radio131208.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = playlist;
                                broadcastIntent.putExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }
                            if (saveAfterExpanding) {
                                savePlaylist(playlist, filename);
                            }
                        }
                    }

                } else {
                    if ("net.mivorio.dev260045.app515452.Radio131208.PlaylistManager.action.SAVE".equals(action)) {
                        setStatus(PlaylistStatus.SAVING);
                        // A null playlist or a missing filename ends in ERROR_SAVING inside
                        // savePlaylist.
                        savePlaylist(currentPlaylist, intent.getStringExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.FILENAME"));
                    } else {
                        if ("net.mivorio.dev260045.app515452.Radio131208.PlaylistManager.action.CANCEL".equals(action)) {
                            // done in onStartCommand
                        }
                    }
                }

            }
        }
    }

    // -----------------------------------------------------------------------
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // CANCEL is handled here, on the main thread, because onHandleIntent would only reach
            // it after the running job finished; the intent is still passed to super, so it is
            // also queued and later ignored by onHandleIntent.
            if ("net.mivorio.dev260045.app515452.Radio131208.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = LoaderState.CANCELLED;
                }
                if (builder != null) {
                    builder.cancel();
                }
                // Stops the service, which leads to onDestroy cancelling any builder that is still
                // pending or running.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    // -----------------------------------------------------------------------
    private Playlist loadPlaylist(String filename, long maxAgeMilliSeconds) {
        Playlist playlist = null;
        // Stored in the field before load starts so that a CANCEL arriving during the read can
        // reach it.
        loader = new PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before the read so the time spent loading doesn't count toward the age.
                long requestTimestamp = System.currentTimeMillis();
                loader.load(this, filename);
                // Parsing goes on only while the loader is neither cancelled nor failed; a failed
                // load sets ERROR_LOADING, and in any case the result stays null.
                if (!loader.isCancelled() && !loader.hasFailed()) {

                    // The age is the difference between the request time and the loader's
                    // timestamp; for example, a request at 10,000 against a timestamp of 4,000
                    // gives 6,000 ms, which is within a one-day limit of 86,400,000, so the
                    // playlist is accepted as FRESH.
                    long age = requestTimestamp - loader.timestamp;
                    // With a positive limit, a timestamp later than the request (a negative age)
                    // is also treated as STALE; a limit of 0 or less skips this test.
                    if (maxAgeMilliSeconds > 0L && (age < 0 || age > maxAgeMilliSeconds)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnfe) {
                // FileNotFoundException is a subclass of IOException, so it has to be caught first
                // to get its own NOT_FOUND status.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ie) {
                ie.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    // -----------------------------------------------------------------------
    private Playlist expandPlaylist(Playlist inputPlaylist, int fileListId, int titleListId, int descriptionListId, int trackTypeListId) {
        Playlist playlist = null;
        // The four arrays are used by index alongside each other in addTracks, so the resource
        // lists are expected to line up entry by entry.
        Resources resources = inputPlaylist != null ? getResources() : null;
        if (resources != null) {
            // Stored in the field before the arrays are read so that onStartCommand or onDestroy
            // can cancel it during the build.
            builder = new PlaylistBuilder(inputPlaylist.id, inputPlaylist.title);
            if (builder != null) {
                String[] files = resources.getStringArray(fileListId);
                String[] titles = resources.getStringArray(titleListId);
                String[] descriptions = resources.getStringArray(descriptionListId);
                String[] trackTypes = resources.getStringArray(trackTypeListId);
                // Only id, title and these four metadata fields are carried over from the input;
                // its tracks are replaced by the ones read from the resources.
                builder.infoUrl = inputPlaylist.infoUrl;
                builder.imageUrl = inputPlaylist.imageUrl;
                builder.author = inputPlaylist.author;
                builder.description = inputPlaylist.description;
                playlist = builder.addTracks(files, titles, descriptions, trackTypes).build();
            }
        }
        return playlist;
    }

    // -----------------------------------------------------------------------
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        // commit writes synchronously, so once this returns the static readStatus helpers in other
        // components see the new value.
        SharedPreferences playlistManagerPreferences = getSharedPreferences("net.mivorio.dev260045.app515452.Radio131208.PlaylistManager", 0);
        if (playlistManagerPreferences != null) {
            SharedPreferences.Editor editor = playlistManagerPreferences.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    // -----------------------------------------------------------------------
    private void savePlaylist(Playlist inputPlaylist, String filename) {
        // Null playlist, null filename and empty filename all skip the write and fall through to
        // the ERROR_SAVING report at the end.
        if (inputPlaylist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Overwrites the loader field, so a later CANCEL or onDestroy acts on this save loader
            // and no longer on the one from LOAD.
            loader = new PlaylistLoader(inputPlaylist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("net.mivorio.dev260045.app515452.Radio131208.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                    // The early return on success is the only way to avoid the error report below;
                    // an IOException falls through to it.
                    return;
                } catch (IOException ie) {
                    ie.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    // -----------------------------------------------------------------------
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("net.mivorio.dev260045.app515452.Radio131208.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Takes the status from the field, so the reason a receiver sees is whatever setStatus
        // recorded last.
        broadcastIntent.putExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.STATUS", status.name());
        // Filename and playlist id are optional extras; EXPAND errors send only the id, while LOAD
        // and SAVE errors send only the filename.
        if (filename != null) {
            broadcastIntent.putExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }
}
