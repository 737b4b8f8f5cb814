/*
 * Runs playlist work on the IntentService worker thread, one queued intent at a time: LOAD reads a
 * playlist file, EXPAND adds tracks from string-array resources to the current playlist, and SAVE
 * writes the current playlist to a file. Each step records its progress in a status that is kept
 * in a field and also written to SharedPreferences, so other components can query it through the
 * static helpers without a service instance. The current playlist lives in a static field, so
 * EXPAND and SAVE only work after a LOAD or a setLoadedPlaylist call has filled it. Results go out
 * as local broadcasts. CANCEL is acted on in onStartCommand on the main thread, where it sets
 * flags that the worker checks.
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

public class Radio131308_PlaylistManager extends IntentService {
    /**
     * Volatile because the worker thread writes it and onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN; 
    /**
     * Replaced on every load and save; onStartCommand and onDestroy may mark it cancelled from the
     * main thread while the worker is using it.
     */
    private volatile Playlist.PlaylistLoader playlistStore;
    private volatile Playlist.PlaylistBuilder playlistExpander;
    /**
     * Set only by a CANCEL intent and never reset, so once set, every later LOAD or EXPAND on this
     * service instance ends as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Broadcasts sent through it are delivered only inside the app's own process.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Static so the playlist stays available to the next intent and to other components after this
     * service instance is destroyed.
     */
    private static Playlist loadedPlaylist;
    
    public Radio131308_PlaylistManager() {
        super("Radio131308_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist. A LOAD intent that has no such
     * extra gets a one-day limit in onHandleIntent instead.
     */
    static Intent createLoadIntent(Context context, String playlistFile) {
        Intent intent = new Intent("net.mivorio.dev260045.app515452.Radio131308.PlaylistManager.action.LOAD", null, context, Radio131308_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.FILENAME", playlistFile);
        intent.putExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.MAX_AGE_MILLISECS", (long) 0);
        return intent;
    }
    
    public static String getActionPrefix() {
    	return "net.mivorio.dev260045.app515452.Radio131308.PlaylistManager.";
    }
    
    /**
     * Returns the playlist only when loading succeeds and it passes the age check; otherwise
     * returns null with the reason in status. On cancellation it returns null and leaves status
     * unchanged, so the caller's cancel check decides the final status. For example, if the stored
     * timestamp is 1000, the time now is 5000 and the max age is 3000, the age of 4000 gives
     * STALE. A timestamp later than now gives a negative age and also counts as STALE.
     */
    private Playlist loadPlaylist(String file, long maxAgeInMilliSecs) {
        playlistStore = new Playlist.PlaylistLoader();

        if (playlistStore != null) {
            try {
                // The time is taken before the load, so the time spent loading is not counted in
                // the age.
                long currentTime = System.currentTimeMillis();
                Playlist playlist = null;
                
                playlistStore.load(this, file);
                if (!playlistStore.isCancelled()) {
                    if (playlistStore.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                        return null;
                    }
                }
                else {
                    return null;
                }
                // The timestamp is read after load, which is the point at which the store has
                // filled it from the file.
                long playlistAge = (currentTime - playlistStore.timestamp);
                if (maxAgeInMilliSecs > 0 && (playlistAge < 0 || playlistAge > maxAgeInMilliSecs)) {
                    setStatus(PlaylistStatus.STALE);
                    playlist = null;
                }
                else {
                    playlist = playlistStore.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told only about fresh playlists, not about stale or failed
                    // ones.
                    AudioService.onPlaylistLoaded(playlist);
                }
                return playlist;
            }
            catch (FileNotFoundException fileNotFound) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return null;
    }

    /**
     * Reads the persisted status, so it works from any context. If nothing has been stored yet, it
     * returns UNKNOWN.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences playlistManagerInfo = context.getSharedPreferences("net.mivorio.dev260045.app515452.Radio131308.PlaylistManager",
                                                                             Context.MODE_PRIVATE);
        if (playlistManagerInfo != null && playlistManagerInfo.contains("STATUS")) {
            String statusString = playlistManagerInfo.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusString);
        }
        return status;
    }

    /**
     * Sends the current status field, so callers set the failure status first. File and id are
     * added only when they are non-null.
     */
    private void broadcastError(String file, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("net.mivorio.dev260045.app515452.Radio131308.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.STATUS", status.name());
        if (file != null) {
            broadcastIntent.putExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.FILENAME", file);
        }
        if (playlistId != null) {
        	broadcastIntent.putExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    static void setLoadedPlaylist(Playlist loadedPlaylist) {
    	Radio131308_PlaylistManager.loadedPlaylist = loadedPlaylist;
    }
    
    /**
     * A null playlist, a null filename or an empty filename skips the save and ends in
     * ERROR_SAVING with an error broadcast. An IOException also falls through to ERROR_SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            playlistStore = new Playlist.PlaylistLoader(playlist);

            if (playlistStore != null) {
                try {
                    playlistStore.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("net.mivorio.dev260045.app515452.Radio131308.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                    return;
                }
                catch (IOException ioe) {
                	ioe.printStackTrace();
                }
            }
            else {
                return;
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Updates the field first, so any broadcast built right afterwards carries the new value.
     * commit writes to disk before returning, so a getStatus call that runs afterwards reads this
     * value.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences playlistManagerInfo = getSharedPreferences("net.mivorio.dev260045.app515452.Radio131308.PlaylistManager",
                                                                     Context.MODE_PRIVATE);
        if (playlistManagerInfo != null) {
            SharedPreferences.Editor ed = playlistManagerInfo.edit();
            if (ed != null) {
	            ed.putString("STATUS", newStatus.name());
	            ed.commit();
            }
        }
    }
    
    static Playlist getLoadedPlaylist() {
    	return loadedPlaylist;
    }
    
    /**
     * Like the two helpers below, this checks the persisted status rather than an instance field,
     * so callers need no reference to the running service.
     */
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        
        // Set here because onCreate runs before any intent reaches onHandleIntent, and every
        // broadcast relies on this field.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The loader is not cancelled while a save is in progress, so a save in flight is not
        // marked cancelled. The expander below is cancelled whatever the status is.
        if (status != PlaylistStatus.SAVING) {
            if (playlistStore != null) {
                if (playlistStore.isRunning() || playlistStore.isPending()) {
                    playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
            playlistExpander.cancel();
        }
    	super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Playlist playlist = null;
        if (intent != null) {
            String action = intent.getAction();

            if ("net.mivorio.dev260045.app515452.Radio131308.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is stored before the filename is checked, so an invalid request still
                // moves the status to ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                
                final String file = intent.getStringExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.FILENAME");
                // 86400000 ms is 24 hours. This default applies only when the extra is missing;
                // createLoadIntent always supplies 0.
                long maxAge = intent.getLongExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                
                if (file == null || "".equals(file) ) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(file, null);
                    return;
                }

                playlist = loadPlaylist(file, maxAge);
                
                // Any of the three cancel signals ends the load as CANCELLED_LOADING, even when
                // loadPlaylist returned a playlist.
                if (cancelled || 
                		(playlistStore != null && playlistStore.isCancelled()) || 
                		(playlistExpander != null && playlistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(file, null);
                    return;
                }
                if (playlist != null) {
                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("net.mivorio.dev260045.app515452.Radio131308.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before the broadcast goes out, so receivers can fetch it with
                        // getLoadedPlaylist.
                        setLoadedPlaylist(playlist);
                        broadcastIntent.putExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.FILENAME", file);
                        broadcastIntent.putExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
                else {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("net.mivorio.dev260045.app515452.Radio131308.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status is NOT_FOUND, STALE or ERROR_LOADING, whichever loadPlaylist set.
                    broadcastIntent.putExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.STATUS", status.name());
                    broadcastIntent.putExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.FILENAME", file);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            }
            else if ("net.mivorio.dev260045.app515452.Radio131308.PlaylistManager.action.EXPAND".equals(action)) {
                // EXPAND works on the static loaded playlist, so it needs an earlier successful
                // LOAD or a setLoadedPlaylist call.
                setStatus(PlaylistStatus.EXPANDING);

                String playlistId = null;
                Resources resources = null;
                // Resource ids default to 0 when their extras are missing.
                int filesResId = 0, titlesResId = 0, descriptionsResId = 0, trackTypesResId = 0;
                String filename = null;
                boolean saveAfterExpanding = false;
                
                // Get the playlist.
                Playlist basePlaylist = getLoadedPlaylist();
                if (basePlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // Kept outside the block below so the id can still be reported if expansion fails
                // or is cancelled.
                playlistId = basePlaylist.id;
                
                // Check for cancellation.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, basePlaylist.id);
                    return;
                }
                // If the playlist is still available, do the expanding.
                else if (basePlaylist != null) {
                	filesResId = intent.getIntExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.FILES_RES_ID", 0);
                	titlesResId = intent.getIntExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.TITLES_RES_ID", 0);
                	descriptionsResId = intent.getIntExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                	trackTypesResId = intent.getIntExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                	filename = intent.getStringExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.FILENAME");
                    // An empty filename turns saving off. A null filename with the flag set still
                    // reaches savePlaylist, which then reports ERROR_SAVING.
                    saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    // See if we already have a valid resources reference.
                    resources = this.getResources();

                    if (resources != null) {
                        // We're still running and have a resource reference. Expand
                        // the playlist.
                        playlistExpander = new Playlist.PlaylistBuilder(basePlaylist.id, basePlaylist.title);
                        
                        if (playlistExpander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] types = resources.getStringArray(trackTypesResId);

                            // The expander starts from the base playlist's details, and
                            // addTracks adds the arrays read from resources.
                            playlistExpander.description = basePlaylist.description;
                            playlistExpander.imageUrl = basePlaylist.imageUrl;
                            playlistExpander.author = basePlaylist.author;
                            playlistExpander.infoUrl = basePlaylist.infoUrl;
                            
                            // Expand the playlist.
                            playlist = playlistExpander.addTracks(files, titles, descriptions, types)
                                                        .build();
                        }
                    }
                }
                
                // Check for cancellation.
                if ((playlistExpander != null && playlistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is given the expanded result.
                    AudioService.onPlaylistExpanded(playlist);

                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("net.mivorio.dev260045.app515452.Radio131308.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded playlist replaces the base one, so a later SAVE or EXPAND
                        // works from it.
                        setLoadedPlaylist(playlist);
                        broadcastIntent.putExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                    
                    // Saving runs in the same intent, so status moves from EXPANDED to SAVING,
                    // then to SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist(playlist, filename);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }
            else if ("net.mivorio.dev260045.app515452.Radio131308.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                
                String filename = intent.getStringExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.FILENAME");
                
                // Get the playlist.
                playlist = Radio131308_PlaylistManager.getLoadedPlaylist();

                savePlaylist(playlist, filename);
            }
            else if ("net.mivorio.dev260045.app515452.Radio131308.PlaylistManager.action.CANCEL".equals(action)) {
                // Nothing to do here.
            }
        }
    }

    /**
     * Runs on the main thread, so a CANCEL takes effect while the worker is still busy with an
     * earlier intent instead of waiting behind it in the queue.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if ("net.mivorio.dev260045.app515452.Radio131308.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (playlistStore != null) {
                    playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // Stopping the service leads to onDestroy, which repeats the cancellation on the
                // store and the expander.
                stopSelf();
            }
        }
        // The CANCEL intent is still passed on to the queue, where onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
