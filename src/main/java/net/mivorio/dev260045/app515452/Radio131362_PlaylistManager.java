/*
 * Runs playlist work on the IntentService worker thread, one intent at a time: LOAD reads a saved
 * playlist, EXPAND rebuilds the current playlist with tracks from string-array resources and may
 * save it, and SAVE writes the current playlist. CANCEL is caught in onStartCommand on the main
 * thread, so it can flag the loader or builder while another intent is still being handled. Each
 * status change goes both to a volatile field and to SharedPreferences, so the static helpers can
 * read progress from any component. The static currentPlaylist is shared state: LOAD and EXPAND
 * replace it, while EXPAND and SAVE read it, so they need an earlier load or setCurrentPlaylist.
 * Outcomes are announced as local broadcasts whose actions share the prefix from getActionPrefix.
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

public class Radio131362_PlaylistManager extends IntentService {
    /**
     * Static, so it outlives each service instance; it is set by a successful LOAD or EXPAND, or
     * by setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    /**
     * The loader, builder and cancelled fields are volatile because the worker thread writes them
     * while onStartCommand and onDestroy read or flag them on the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder builder;
    /**
     * Only set, to true, by a CANCEL intent; LOAD checks it after loading and EXPAND checks it
     * before building.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the last setStatus value; the error and not-loaded broadcasts read their
     * STATUS extra from here.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;

    public Radio131362_PlaylistManager() {
        super("Radio131362_PlaylistManager");
    }

    /**
     * The max age of 0 turns off the staleness check in loadPlaylist, because the test 0 <
     * maxAgeMillis fails; an intent without this extra gets the one-day default instead.
     */
    static Intent loadIntent(Context context, String filename)
    {
        Intent intent = new Intent("net.mivorio.dev260045.app515452.Radio131362.PlaylistManager.action.LOAD", null, context, Radio131362_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Every action and broadcast name in this class begins with this prefix, so receivers can
     * build their filters from it.
     */
    public static String getActionPrefix() {
        return "net.mivorio.dev260045.app515452.Radio131362.PlaylistManager.";
    }

    /**
     * Returns null on cancel, failure, staleness or a missing file. Every path except a plain
     * cancel records its reason through setStatus.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if(loader != null) {
            try {
                // Holds the time before the load; once the timestamp is subtracted it becomes the
                // age of the saved data in ms. For example, now 1,000,000 and timestamp 940,000
                // give an age of 60,000, which is fresh under a limit of 86,400,000, while
                // timestamp 1,100,000 gives -100,000 and counts as stale.
                long age = System.currentTimeMillis();
                loader.load(this, filename);
                // A failure is recorded as ERROR_LOADING; a cancel leaves the status for
                // onHandleIntent to report.
                if((loader.isCancelled()) || (loader.hasFailed())) {
                    if(loader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return playlist;
                }

                age -= loader.timestamp;
                // A saved playlist that is too old, or dated in the future, counts as stale
                if(0L < maxAgeMillis && (age < 0L || age > maxAgeMillis)) {
                    setStatus(PlaylistStatus.STALE);
                    playlist = null;
                    return playlist;
                }

                // Only a load that is neither failed, cancelled nor stale reaches this point;
                // AudioService hears of it before onHandleIntent makes the playlist current and
                // broadcasts it.
                playlist = loader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
                return playlist;
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
                return playlist;
            }

            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the status that setStatus last committed, so code outside the service can poll it; it
     * gives UNKNOWN when no status has been stored. valueOf throws IllegalArgumentException for a
     * stored string that is not a PlaylistStatus name.
     */
    static PlaylistStatus readStatus(ContextWrapper wrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;

        SharedPreferences sharedPreferences = wrapper.getSharedPreferences("net.mivorio.dev260045.app515452.Radio131362.PlaylistManager", 0);
        if(sharedPreferences != null && sharedPreferences.contains("STATUS")) {
            playlistStatus = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", playlistStatus.name()));
        }
        return playlistStatus;
    }

    /**
     * The STATUS extra comes from the status field, so callers call setStatus first; the filename
     * and id extras are added only when they are not null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("net.mivorio.dev260045.app515452.Radio131362.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.STATUS", status.name());
        if(filename != null) {
            intent.putExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.FILENAME", filename);
        }
        if(playlistId != null) {
            intent.putExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }
    /**
     * Lets other code supply the playlist that EXPAND and SAVE will use without a LOAD.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename ends at once with ERROR_SAVING and an error
     * broadcast, and nothing is written.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if((playlist == null) || (filename == null) || ("".equals(filename))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        // Setting SAVING before the write lets isSavingOrExpanding report the write while it runs,
        // and it stops onDestroy from cancelling the loader.
        setStatus(PlaylistStatus.SAVING);
        // Replaces the loader field, so a CANCEL or onDestroy during the save sees this save
        // loader rather than an earlier load loader.
        loader = new Playlist.PlaylistLoader(playlist);
        if(loader == null)
            return;
        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);

            Intent intent = new Intent();
            intent.setAction("net.mivorio.dev260045.app515452.Radio131362.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intent.addCategory("android.intent.category.DEFAULT");
            intent.putExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.FILENAME", filename);
            broadcastManager.sendBroadcast(intent);
        }
        catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }
    /**
     * commit() writes synchronously, so the status is stored before any broadcast that follows,
     * and a receiver that calls readStatus sees the new value.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences sharedPreferences = getSharedPreferences("net.mivorio.dev260045.app515452.Radio131362.PlaylistManager", 0);
        if(sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if(editor != null) {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Like the next two helpers, this reads the stored status rather than the field, so it works
     * without a reference to the service.
     */
    static boolean isExpanding(ContextWrapper wrapper) {
        PlaylistStatus playlistStatus = readStatus(wrapper);
        return playlistStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus playlistStatus = readStatus(wrapper);
        return (playlistStatus == PlaylistStatus.LOADING) || (playlistStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus playlistStatus = readStatus(wrapper);
        return (playlistStatus == PlaylistStatus.SAVING) || (playlistStatus == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Made here, before any intent is handled, because every result path sends through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader is not cancelled while the status is SAVING, which lets a save that is in
        // progress run on.
        if((status != PlaylistStatus.SAVING) && (loader != null) && ((loader.isPending()) || (loader.isRunning()))) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if(builder != null && ((builder.isPending()) || (builder.isRunning()))) {
            builder.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if(intent != null) {
            String action = intent.getAction();
            if("net.mivorio.dev260045.app515452.Radio131362.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is set first so that isLoadingOrExpanding is true for the whole load.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.FILENAME");
                // Without the extra the limit is 86,400,000 ms, which is one day; loadIntent
                // passes 0 to skip the check.
                long maxAgeMillis = intent.getLongExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if((filename != null) && (!"".equals(filename))) {
                    Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked before the result, so a cancel during the load
                    // reports CANCELLED_LOADING even when a playlist came back.
                    if((cancelled) || (loader != null && loader.isCancelled()) || (builder != null && builder.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if(loadedPlaylist != null) {
                        if(loadedPlaylist != null) {
                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction("net.mivorio.dev260045.app515452.Radio131362.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The playlist is made current before the broadcast, so receivers that
                            // call getCurrentPlaylist get the new one.
                            currentPlaylist = loadedPlaylist;

                            loadedIntent.putExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.FILENAME", filename);
                            loadedIntent.putExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);
                            broadcastManager.sendBroadcast(loadedIntent);
                        }
                    }
                    else
                    {Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction("net.mivorio.dev260045.app515452.Radio131362.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // Carries why nothing loaded: STALE, NOT_FOUND or ERROR_LOADING.
                        notLoadedIntent.putExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.STATUS", status.name());
                        notLoadedIntent.putExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.FILENAME", filename);
                        broadcastManager.sendBroadcast(notLoadedIntent);
                    }
                }
                else
                {
                    // Reached for a null or empty filename; the error broadcast then leaves out
                    // the filename extra when it is null.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if("net.mivorio.dev260045.app515452.Radio131362.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Reading the static once into a local keeps one source for the whole expand, even
                // if setCurrentPlaylist runs meanwhile.
                Playlist sourcePlaylist = currentPlaylist;
                if(sourcePlaylist != null) {
                    String playlistId = sourcePlaylist.id;

                    int filesResId = intent.getIntExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.FILENAME");
                    // False when the filename is empty or the flag is absent; a null filename
                    // passes this test, and savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding = (!"".equals(filename)) && (intent.getBooleanExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

                    Playlist expandedPlaylist = null;
                    if(cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                        return;
                    } else {
                        Resources resources = getResources();
                        if(resources != null) {
                            // The builder is stored in the field so that CANCEL or onDestroy can
                            // cancel it while addTracks and build run.
                            builder = new Playlist.PlaylistBuilder(sourcePlaylist.id, sourcePlaylist.title);
                            if(builder != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // The expanded playlist keeps the source's id, title and details,
                                // but its tracks come only from the four resource arrays.
                                builder.description = sourcePlaylist.description;
                                builder.imageUrl = sourcePlaylist.imageUrl;
                                builder.author = sourcePlaylist.author;
                                builder.infoUrl = sourcePlaylist.infoUrl;

                                expandedPlaylist = builder.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A builder cancelled during building is checked before its result is used, so
                    // a cancel reports CANCELLED_EXPANDING and nothing becomes current.
                    if((builder != null) && (builder.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    if(expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // The hook receives the expanded playlist; it only becomes current in the
                        // next step.
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        if((expandedPlaylist != null)) {
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction("net.mivorio.dev260045.app515452.Radio131362.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The playlist is made current before the broadcast, as in LOAD, so
                            // receivers can read it at once.
                            currentPlaylist = expandedPlaylist;

                            expandedIntent.putExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                            broadcastManager.sendBroadcast(expandedIntent);
                        }
                        // The save runs after the expand broadcast, and its SAVING, SAVED or
                        // ERROR_SAVING status overwrites EXPANDED.
                        if(saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    }
                    else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else
                {
                    // Reached when no playlist is current; the error broadcast then carries
                    // neither a filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }else if("net.mivorio.dev260045.app515452.Radio131362.PlaylistManager.action.SAVE".equals(action)) {
                // SAVING is set again inside savePlaylist; a null current playlist there leads to
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlistToSave = currentPlaylist;
                savePlaylist(playlistToSave, intent.getStringExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.FILENAME"));
            } else if("net.mivorio.dev260045.app515452.Radio131362.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }
    /**
     * Runs on the main thread as each intent arrives, before it joins the queue, so a CANCEL
     * reaches a loader or builder that is busy on the worker thread. The CANCEL intent is still
     * passed to super and queued, and onHandleIntent does nothing with it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if((intent != null) && ("net.mivorio.dev260045.app515452.Radio131362.PlaylistManager.action.CANCEL".equals(intent.getAction()))) {
            cancelled = true;
            if(loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if(builder != null) {
                builder.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
