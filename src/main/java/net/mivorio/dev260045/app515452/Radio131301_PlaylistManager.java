/*
 * Runs playlist loading, expansion and saving on an IntentService worker thread, one start request
 * at a time, and reports each outcome through local broadcasts. Each step's status is kept in a
 * field and also persisted to shared preferences, so the static queries (readStatus, isLoading,
 * isExpanding, isBusy) work even when no instance is running. A load reads a file through
 * loadPlaylist, checks its age and hands the result to AudioService. An expansion rebuilds the
 * static currentPlaylist with tracks taken from string-array resources, publishes it, and may pass
 * it to savePlaylist. Cancel requests are acted on in onStartCommand on the main thread, which
 * marks the live loader and expander cancelled while the worker is still busy.
 */
package net.mivorio.dev260045.app515452;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio131301_PlaylistManager extends IntentService {

    /**
     * Loader for whichever load or save is running. It is volatile because onStartCommand and
     * onDestroy set its state to CANCELLED from the main thread while the worker thread is using
     * it.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    /**
     * Builder for the current expansion, cancelled from the main thread in the same way as the
     * loader.
     */
    private volatile Playlist.PlaylistBuilder expander;

    /**
     * Last value passed to setStatus. broadcastError and the not-loaded broadcast read this
     * in-memory copy, while the static queries read the persisted copy.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Nothing shown resets it, so after a cancel every later load on this instance ends as
     * CANCELLED_LOADING, and every later expand that has a current playlist ends as
     * CANCELLED_EXPANDING.
     */
    private volatile boolean cancelled;  // true once a cancel request has arrived

    /**
     * Static, so it outlives a single intent or service instance. It is set after a successful
     * load or expand, and it is the input to both expand and save.
     */
    private static Playlist currentPlaylist;

    /**
     * Obtained in onCreate, so broadcasts can only be sent after the service has been created.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    // Action and extra strings

    private static final String ACTION_LOAD = "net.mivorio.dev260045.app515452.Radio131301.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "net.mivorio.dev260045.app515452.Radio131301.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "net.mivorio.dev260045.app515452.Radio131301.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "net.mivorio.dev260045.app515452.Radio131301.PlaylistManager.action.CANCEL";
    /**
     * Each result broadcast carries CATEGORY_DEFAULT, and where known the filename and playlist id
     * extras.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = "net.mivorio.dev260045.app515452.Radio131301.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "net.mivorio.dev260045.app515452.Radio131301.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "net.mivorio.dev260045.app515452.Radio131301.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "net.mivorio.dev260045.app515452.Radio131301.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "net.mivorio.dev260045.app515452.Radio131301.PlaylistManager.broadcast.ERROR";
    private static final String EXTRA_FILENAME = "net.mivorio.dev260045.app515452.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "net.mivorio.dev260045.app515452.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID = "net.mivorio.dev260045.app515452.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "net.mivorio.dev260045.app515452.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "net.mivorio.dev260045.app515452.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "net.mivorio.dev260045.app515452.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "net.mivorio.dev260045.app515452.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Zero or a negative value turns off the age check in loadPlaylist; an intent without this
     * extra gets one day, 86,400,000 ms.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "net.mivorio.dev260045.app515452.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "net.mivorio.dev260045.app515452.PlaylistManager.extra.STATUS";

    /**
     * The zero max age disables the staleness check, so a file of any age is accepted.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent myIntent = new Intent(ACTION_LOAD,
                null, context, Radio131301_PlaylistManager.class);
        myIntent.putExtra(EXTRA_FILENAME, filename);
        myIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return myIntent;
    }

    // Preferences

    private static final String PREF_NAME = "net.mivorio.dev260045.app515452.Radio131301.PlaylistManager";
    /**
     * Key under which setStatus stores the status enum's name().
     */
    private static final String PREF_STATUS = "STATUS";

    public Radio131301_PlaylistManager() {
        super("Radio131301_PlaylistManager");
    }

    // Returns the prefix shared by this service's actions and broadcasts
    public static String getActionPrefix() {
        // Matches the start of the ACTION_ and BROADCAST_ strings, but not the EXTRA_ strings,
        // which lack the Radio131301 segment.
        return "net.mivorio.dev260045.app515452.Radio131301.PlaylistManager.";
    }

    /**
     * Returns a playlist only if it loaded, was not cancelled and passed the age check. Otherwise
     * it returns null after setting STALE, NOT_FOUND or ERROR_LOADING; a cancelled load leaves the
     * status at LOADING for onHandleIntent to replace.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;

        playlistLoader = new Playlist.PlaylistLoader();

        if (playlistLoader != null) {
            PlaylistStatus bailout;
            try {
                // Taken before the read, so age is measured from when the request began rather
                // than after a slow load.
                long nowMillis = System.currentTimeMillis();

                playlistLoader.load(this, filename);

                // Check for cancellation or failure
                if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
                    if (!playlistLoader.isCancelled()) setStatus(PlaylistStatus.ERROR_LOADING);
                    return null;
                }

                // Check playlist age if it loaded ok
                long ageMillis = nowMillis - playlistLoader.timestamp;
                // Example: with maxAgeMillis 86,400,000 and a timestamp 90,000,000 ms old, the
                // playlist is STALE. A timestamp in the future gives a negative age and is
                // rejected too.
                if ( maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis) ) {
                    // Playlist expired
                    setStatus(PlaylistStatus.STALE);
                    return null; // fall through to load broadcast
                }
                // Create playlist object
                playlist = playlistLoader.getPlaylist(this);
                // Update status, preserving it even if the device goes to sleep
                setStatus(PlaylistStatus.FRESH);

                // If file was loaded send it to audio service
                AudioService.onPlaylistLoaded(playlist);

                // AudioService already has the playlist at this point, before onHandleIntent
                // stores it as current and broadcasts it.
                return playlist;
            } catch (FileNotFoundException e) {
                // A missing file gets its own status, so listeners of PLAYLIST_NOT_LOADED can tell
                // it apart from a read error.
                bailout = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                bailout = PlaylistStatus.ERROR_LOADING;
            }
            // Bailout on error or file not found
            setStatus(bailout);
        }
        // Reached only after a caught exception, while playlist is still null.
        return playlist;
    }

    // Return previously saved status or default if not found
    static PlaylistStatus readStatus(ContextWrapper context) {
        // Returns UNKNOWN when nothing is stored. A stored string that isn't a PlaylistStatus name
        // makes valueOf throw IllegalArgumentException.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = context.getSharedPreferences(PREF_NAME,
                MODE_PRIVATE);
        if (settings != null && settings.contains(PREF_STATUS)) {
            return PlaylistStatus.valueOf(settings.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    // Broadcast error messages
    private void broadcastError(String filename, String playlistId) {
        // The status extra comes from the field, so every caller runs setStatus first so that the
        // broadcast names the failure.
        Intent resultIntent = new Intent();
        resultIntent.setAction(BROADCAST_ERROR);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Error message is same as status
        resultIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            resultIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(resultIntent);
    }

    // Sets the current playlist
    static void setCurrentPlaylist(Playlist playlist) {
        // Replaces the playlist that a later expand or save will work from.
        currentPlaylist = playlist;
    }

    /**
     * Bad input or an IOException ends in ERROR_SAVING plus an error broadcast. Success ends in
     * SAVED plus a PLAYLIST_SAVED broadcast carrying the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            // The caller failed to pass valid data to the service
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING); // save status in case device goes to sleep

        // Assigning the field lets a cancel in onStartCommand reach this save's loader; onDestroy
        // leaves it alone while the status is SAVING.
        playlistLoader = new Playlist.PlaylistLoader(playlist);
        if (playlistLoader == null) return;

        try {
            playlistLoader.save(this, filename);

            setStatus(PlaylistStatus.SAVED);
            Intent resultIntent = new Intent();
            resultIntent.setAction(BROADCAST_PLAYLIST_SAVED);
            resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
            resultIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(resultIntent);
            return;

        } catch (IOException e) {
           e.printStackTrace();
        }
        // Reached only when save threw.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    // Store status in memory and in preferences so it can be read from elsewhere
    private void setStatus(PlaylistStatus status) {
        // The field is updated first, and commit() writes synchronously on the worker thread, so
        // the persisted status is current before the next step runs.
        this.status = status;
        SharedPreferences settings = getSharedPreferences(PREF_NAME,
                MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, status.name());
                editor.commit();
            }
        }
    }

    // Returns the current playlist
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    // True if expanding the playlist
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    // True if loading or expanding the playlist
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        // EXPANDING counts as both loading and busy, so a caller checking either one sees an
        // expansion in progress.
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    // True if saving or expanding the playlist
    static boolean isBusy(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Done here rather than in the constructor because the service has no attached context
        // until onCreate.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    /**
     * A load is marked cancelled unless a save is running. The expander is cancelled whatever the
     * status.
     */
    @Override
    public void onDestroy() {
        // Don't interrupt a save
        if(status != PlaylistStatus.SAVING) {
            // Cancel loading if in progress
            if(playlistLoader != null
                    && (playlistLoader.isRunning() || playlistLoader.isPending())) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        // Cancel expanding if in progress
        if(expander != null
                && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent carries no action, so there is nothing to do.
        if (intent == null) {
            return;
        }

        final String action = intent.getAction();

        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24*60*60*1000);
            // A missing or empty filename fails before any loader is created.
            if (filename == null || "".equals(filename)) {
                // The caller failed to pass a filename
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            // Load the file
            Playlist playlist = loadPlaylist(filename, maxAgeMillis);
            // Nothing further to do if it was cancelled
            if (cancelled ||
                    ( playlistLoader != null && playlistLoader.isCancelled() ) ||
                    ( expander != null && expander.isCancelled() )) {
                // Any of three signals counts: the service-wide flag, the loader's own state, or
                // an expander still marked cancelled from an earlier expand on this instance.
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            // Report to the activity that loading is done
            if (playlist == null) {
                // The status extra holds whatever loadPlaylist set, such as STALE, NOT_FOUND or
                // ERROR_LOADING.
                Intent resultIntent = new Intent();
                resultIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // Status indicates the reason it wasn't loaded
                resultIntent.putExtra(EXTRA_STATUS, status.name());
                resultIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(resultIntent);

            } else if (playlist != null) {
                Intent resultIntent = new Intent();
                resultIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // Stored before broadcasting, so receivers calling getCurrentPlaylist get the new
                // playlist.
                currentPlaylist = playlist;
                resultIntent.putExtra(EXTRA_FILENAME, filename);
                resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                broadcastManager.sendBroadcast(resultIntent);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            Playlist playlist = null;
            String playlistId = null;
            // A local copy, so a setCurrentPlaylist call during the expansion can't change the
            // source partway through.
            Playlist partialPlaylist = currentPlaylist;
            if (partialPlaylist == null) {
                // The current playlist has been lost, so there is nothing to expand
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            playlistId = partialPlaylist.id;
            final int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Save afterwards only if requested and the filename isn't empty
            final boolean savePlaylist = ! "".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            // Checked once before building; a cancel that arrives during the build is caught
            // afterwards through expander.isCancelled.
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, partialPlaylist.id);
                return;
            } else if (partialPlaylist != null) {
                Resources res = getResources();
                if (res != null) {
                    // The new builder copies the partial playlist's id, title, description, info
                    // URL, author and image URL, then adds tracks from four string arrays read by
                    // resource id.
                    expander = new Playlist.PlaylistBuilder( partialPlaylist.id, partialPlaylist.title );
                    if (expander != null) {

                        String[] files = res.getStringArray(filesResourceId);
                        String[] titles = res.getStringArray(titlesResourceId);
                        String[] descriptions = res.getStringArray(descriptionsResourceId);
                        String[] trackTypes = res.getStringArray(trackTypesResourceId);
                        expander.description = partialPlaylist.description;
                        expander.infoUrl = partialPlaylist.infoUrl;
                        expander.author = partialPlaylist.author;
                        expander.imageUrl = partialPlaylist.imageUrl;
                        playlist = expander
                                .addTracks(files, titles, descriptions, trackTypes)
                                .build();
                    }
                }
            }
            // Nothing further to do if it was cancelled
            if (expander != null && expander.isCancelled()) {
                // A cancelled build is reported under the partial playlist's id, with no filename.
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
            // Broadcast if successful
            if (playlist != null) {
                // EXPANDED is set before the audio service call and the broadcast; a requested
                // save then moves the status on to SAVING, followed by SAVED or ERROR_SAVING.
                setStatus(PlaylistStatus.EXPANDED);
                // The audio service is told about the expanded playlist, before it
                // replaces currentPlaylist.
                AudioService.onPlaylistExpanded(playlist);

                if (playlist != null) {
                    Intent resultIntent = new Intent();
                    resultIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Stored before broadcasting, as in the load path.
                    currentPlaylist = playlist;
                    resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(resultIntent);
                }

                // Save playlist to storage
                if (savePlaylist) {
                    savePlaylist(playlist, filename);
                }
            } else {
                // Reached when the resources were null or build returned null.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }

        } else if (ACTION_SAVE.equals(action)) {
            // SAVING is set here and again inside savePlaylist; with no current playlist,
            // savePlaylist reports ERROR_SAVING instead.
            setStatus(PlaylistStatus.SAVING);
            savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
        } else if (ACTION_CANCEL.equals(action)) {
            // No need to do anything with cancel intents here;
            // the cancelled flag is set in onStartCommand
        }
    }

    // Called for each start request before the intent is queued for onHandleIntent

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Runs on the main thread for each start request, so a cancel takes effect while
        // onHandleIntent is still busy, rather than waiting in the queue behind the running task.
        if (intent != null) {

            final String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {
                // Set the cancelled flag so loops can break out
                cancelled = true;
                // Cancel loading if in progress
                if(playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                // Cancel expanding if in progress
                if(expander != null) {
                    expander.cancel();
                }
                // Once the service is destroyed, start requests still queued behind the running
                // task are not handled.
                stopSelf(); // stop it when current task completed so it can shut down cleanly
            }
        }
        // The superclass queues every intent, including cancels, which onHandleIntent then passes
        // over.
        return super.onStartCommand(intent, flags, startId);
    }
}
