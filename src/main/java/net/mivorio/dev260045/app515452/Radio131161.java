/*
 * Runs the screen that lists one radio playlist in a RecyclerView and drives playback of it
 * through AudioService, with play, pause and stop controls, a seek bar, a time display and a title
 * line. The playlist is built directly from resource arrays when it cannot be expanded. Otherwise
 * the Radio131161_PlaylistManager service loads or expands it, and its local broadcasts hand the
 * result back through the shared static current playlist. The activity binds to AudioService and
 * AudioCacheService in onStart and unbinds in onStop, and it registers three local receivers for
 * the same span. CacheSyncTask brings per-track cache records in line with the list on a
 * background thread. Shuffle and repeat modes live in a named preferences file, and the list
 * position lives in this activity's own preferences.
 */
package net.mivorio.dev260045.app515452;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Activity that acts as the playlist row click and context menu listener itself. The playlist
 * field it reads and replaces throughout comes from MivorioActivity. Most flows are asynchronous:
 * a service connection, a playlist manager broadcast or a permission result arrives later and
 * picks up state left in fields such as pendingRequestCode, autoPlayTrack and gettingTrackInfo.
 */
public class Radio131161 extends MivorioActivity implements 
        View.OnClickListener, PlaylistAdapter.ItemClickListener, 
        PlaylistAdapter.ContextMenuListener
{
    //--------------------------------------------
    // Private constants.
    //--------------------------------------------
    
    private final static String LAST_BAD_7_HTML = "LastBad7Html";
    /**
     * Bundle keys from here to STATUS_TEXT are written in onSaveInstanceState and read back in
     * onCreate, so track info dialog content, refresh action flags and the title survive
     * recreation of the activity.
     */
    private final static String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private final static String GETTING_TRACK_INFO = "GettingTrackInfo";
    private final static String TRACK_INFO_TITLE = "TrackInfoTitle";
    private final static String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private final static String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private final static String TRACK_INFO_YEAR = "TrackInfoYear";
    private final static String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private final static String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private final static String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private final static String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private final static String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private final static String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private final static String STATUS_TEXT = "StatusText";
    
    /**
     * PLAYLIST_MODE and REPEAT_MODE are keys in the named file returned by getPrefs. LIST_INDEX,
     * PLAYLIST_STATE and CURRENT_TRACK go to getPreferences, which is private to this activity;
     * savePlaybackState writes them and setupList reads LIST_INDEX back.
     */
    private final static String PLAYLIST_MODE = "PLAYLIST_MODE";
    private final static String REPEAT_MODE = "REPEAT_MODE";
    private final static String LIST_INDEX = "listIndex";
    private final static String PLAYLIST_STATE = "playerState";
    private final static String CURRENT_TRACK = "currentTrack";
    
    /**
     * Ringtone types passed to setRingtone, typeName and the SetRingtoneService RINGTONE_TYPE
     * extra. They differ from the action codes 1, 2 and 3 used for permission requests and context
     * menu groups: requestStoragePermission and onRequestPermissionsResult map action 3 to ALARM,
     * which is 4, so the two numberings must not be mixed.
     */
    private final static int RINGTONE = 1;
    private final static int NOTIFICATION = 2;
    private final static int ALARM = 4;
    
    //--------------------------------------------
    // Private types.
    //--------------------------------------------

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        /**
         * Registered with the local broadcast manager in onStart for the ringtone-set and
         * ringtone-error actions, and unregistered and dropped in onStop.
         */
        public SetRingtoneReceiver()
        {
            // Nothing to do here.
        }
        
        @Override
        public void onReceive(
                Context context, 
                Intent intent)
        {
            String action = intent.getAction();
            if ("net.mivorio.dev260045.app515452.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("net.mivorio.dev260045.app515452.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }
    
    /**
     * Receives AudioService broadcasts while the activity is started and keeps the title, time,
     * seek bar, play and pause buttons and blinking in step with the service's playback state.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        public AudioServiceReceiver() 
        {
            // Nothing to do here.
        }

        @Override
        public void onReceive(
                Context context, 
                Intent intent)
        {
            String action = intent.getAction();
            
            // Every action is dropped unless the service holds this same playlist, so playback
            // started from another screen never rewrites this screen's title or controls.
            if (!isPlayingThisPlaylist())
            {
                // Ignore broadcast we aren't playing this playlist.
                return;
            }

            if ("net.mivorio.dev260045.app515452.broadcast.STATE_CHANGED".equals(action))
            {
                // The STATE extra must hold the exact name of a PlaybackState constant. Enum
                // valueOf throws if the name is unknown or the extra is missing.
                String newState = intent.getStringExtra("net.mivorio.dev260045.app515452.extra.STATE");
                intent.getIntExtra("net.mivorio.dev260045.app515452.extra.PLAYER_TYPE", 0);
                
                AudioService.PlaybackState state = 
                        AudioService.PlaybackState.valueOf(newState);
                
                switch (state)
                {
                // Preparing shows the new now-playing text, shows the pause button and zeroes the
                // seek bar and time display before any position updates arrive.
                case Preparing:
                    if (audioService != null)
                    {
                        setTitle(audioService.getNowPlayingText());
                    }
                    // Passing true shows the pause button here, because isPlayingThisPlaylist
                    // already held for this broadcast to get this far.
                    updatePlayButtons(true);
                    stopBlink();
                    if (seekBar != null)
                    {
                        seekBar.setProgress(0);
                    }
                    setCurrentTime("0:00");
                    break;
                    
                // On Stopped the title is cleared unless it already shows the no_track text, which
                // is kept so the screen still says that no track is loaded.
                case Stopped:
                    resetSeekBar();
                    updatePlayButtons(false);
                    stopBlink();
                    if (statusText != null && 
                            !statusText.equals(getString(R.string.no_track)))
                    {
                        setTitle("");
                    }
                    break;

                // updatePlaybackUi posts progressRunnable, which updates the seek bar once a
                // second for as long as the service reports that it is playing.
                case Playing:
                    updatePlaybackUi();
                    updatePlayButtons(true);
                    stopBlink();
                    break;

                // Paused keeps the play button visible and starts blinking the time display.
                // Preparing, Stopped and Playing each call stopBlink so the display becomes steady
                // again.
                case Paused:
                    updatePlayButtons(false);
                    startBlink();
                    break;

                default:
                    break;
                }
                // (De)select the currently playing item.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // Redraws every row after each state change so the adapter can mark or unmark the
                // row being played. recyclerView is assigned in onCreate before any receiver is
                // registered.
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            
            else if ("net.mivorio.dev260045.app515452.broadcast.POSITION_CHANGED".equals(action))
            {
                // seekBar is cleared in onStop and looked up again only by resetSeekBar, so after
                // a restart position broadcasts may update only the time text until a Stopped
                // state resets the bar.
                int seekPosition;
                
                if (seekBar != null)
                {
                    seekPosition = intent.getIntExtra(
                            "net.mivorio.dev260045.app515452.extra.SEEK_POSITION", 
                            0
                    );
                    seekBar.setProgress(seekPosition);
                    
                    setCurrentTime(TimeFormatter.format(seekPosition));   
                }
                else
                {
                    seekPosition = intent.getIntExtra(
                            "net.mivorio.dev260045.app515452.extra.SEEK_POSITION",
                            0
                    );
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            }
            
            else if ("net.mivorio.dev260045.app515452.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String titleText = intent.getStringExtra(
                        "net.mivorio.dev260045.app515452.extra.NOW_PLAYING_TEXT"
                );
                // A null or empty now-playing text turns into the no_track string. Non-empty text
                // is replaced by an empty title when the service is already stopped and the title
                // does not show no_track, the same rule as the Stopped case.
                if (titleText == null || titleText.length() == 0)
                {
                    titleText = getString(R.string.no_track);
                }
                else
                {
                    // Clear the text if the service has stopped.
                    if (audioService != null && 
                        audioService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null && 
                        !statusText.equals(getString(R.string.no_track)))
                    {
                        titleText = "";
                    }
                }
                setTitle(titleText);
            }
            
            else if ("net.mivorio.dev260045.app515452.broadcast.TRACK_CHANGED".equals(action))
            {
                // Nothing to do here yet.
            }
            
            else if ("net.mivorio.dev260045.app515452.broadcast.ERROR".equals(action))
            {
                String message = intent.getStringExtra("net.mivorio.dev260045.app515452.extra.ERROR_MESSAGE");
                if (message != null)
                {
                    setTitle(message);
                }
            }
        }
    }
    
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(
                Context context, 
                Intent intent)
        {
        }
    }
        
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        /**
         * Handles the playlist manager's results. PLAYLIST_LOADED adopts, syncs, shows and saves
         * the loaded list. PLAYLIST_NOT_LOADED asks for an expansion instead. PLAYLIST_EXPANDED
         * adopts and shows the new list. ERROR only matters when it ends an expansion, because the
         * refresh animation must be stopped.
         */
        @Override
        public void onReceive(
                Context context,
                Intent intent)
        {
            String action = intent.getAction();
            if ("net.mivorio.dev260045.app515452.Radio131161.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // playingThis is worked out before the playlist field is replaced, so it compares
                // the service against the old list. It is also true when the service has no
                // playlist yet, so a fresh service is handed the loaded list.
                boolean playingThis = (audioService != null)
                                 && ((audioService.getPlaylist() == null)
                                 || audioService.getPlaylist().isSameAs(playlist));
                // Both modes are read before the field changes. getShuffleMode falls back to the
                // current playlist's mode when nothing is saved, so reading it first carries the
                // old list's mode over to the loaded one.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                
                // The playlist manager loaded a playlist.
                Playlist tempPlaylist = Radio131161_PlaylistManager.getCurrentPlaylist();

                // getCurrentPlaylist is the static hand-off slot that savePlaylist and
                // expandPlaylist also write. A null slot leaves the screen unchanged.
                if (tempPlaylist != null)
                {
                    playlist = tempPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    
                    // syncPlaylist preserves the currentIndex and playerState
                    syncPlaylist(playlist);

                    // Get the playlist into the list view.
                    setupList();
                    
                    // The manager has loaded the playlist now save it.
                    savePlaylist();
                    
                    // The order of syncPlaylist, setupList and savePlaylist above matters:
                    // syncPlaylist copies the service's current index and state into the new list
                    // before the adapter shows it and before the manager writes it out.
                    if (playingThis)
                    {
                        // Set the service's playlist to match.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    
                    // Called after the service may have been given the new list, so the play
                    // buttons and time reflect whether this screen's list is now the one playing.
                    updatePlaybackUi();
                    
                    if (audioService != null && 
                        isPlayingThisPlaylist() && 
                        audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        startBlink();
                    }
                }                
            }
            else if ("net.mivorio.dev260045.app515452.Radio131161.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // Nothing was loaded yet so expand
                // the playlist now.
                expandPlaylist();             
            }
            else if ("net.mivorio.dev260045.app515452.Radio131161.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same adoption as PLAYLIST_LOADED but without savePlaylist, because
                // expandPlaylist already asks the manager to save once it has expanded.
                boolean playingThis = (audioService != null)
                                 && ((audioService.getPlaylist() == null)
                                 || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The playlist has been expanded so get the list view updated.
                Playlist tempPlaylist = Radio131161_PlaylistManager.getCurrentPlaylist();

                if (tempPlaylist != null)
                {
                    // syncPlaylist preserves the currentIndex and playerState
                    playlist = tempPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylist(playlist);

                    // Get the playlist into the list view.
                    setupList();
    
                    // The refresh animation is stopped after this block even when the manager's
                    // slot was empty, so a finished expansion never leaves the refresh action
                    // spinning.
                    if (playingThis)
                    {
                        // Set the service's playlist to match.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The playlist manager has finished expanding 
                // the playlist so stop the refresh animation.
                stopRefreshAnimation();
            }
            else if ("net.mivorio.dev260045.app515452.Radio131161.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
                // The PlaylistManager saved the playlist, nothing to do here yet.
            }
            else if ("net.mivorio.dev260045.app515452.Radio131161.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The STATUS extra must name a PlaylistStatus constant or valueOf throws. Only
                // ERROR_EXPANDING has an effect: it stops the refresh animation that
                // expandPlaylist started.
                String tempStatus = intent.getStringExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.STATUS");
                if (tempStatus != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(tempStatus);
                    switch (status)
                    {
                    case ERROR_LOADING:
                        break;
                
                    case ERROR_EXPANDING:
                        // The manager encountered an error expanding
                        // the playlist so stop the refresh animation.
                        stopRefreshAnimation();
                        break;
                    
                    case ERROR_SAVING:
                        break;
                        
                    default:
                        break;                    
                    }  
                }
            }             
        }
    }
    
    /**
     * Background pass over the playlist that corrects cache records: clears downloaded flags whose
     * files are gone or whose caching is off, starts queued prefetches, and sets the playing,
     * streaming, paused or stopped status on each row. onPostExecute redraws the list when
     * anything changed.
     */
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Must be set before execute. startCacheSync is the only place in this class that creates
         * the task, and it assigns this field first.
         */
        Radio131161 activity;
        
        @Override
        protected Boolean doInBackground(
                Object... params)
        {
            // Becomes true whenever a cache record is changed, so the list is redrawn only when
            // something visible may differ.
            boolean needUiUpdate = false;
            
            // The task does nothing unless both the playlist and the bound cache service exist.
            // startCacheSync checks the same pair before starting it.
            if (activity.playlist != null && activity.audioCacheService != null)
            {
                // The cache policy is read once per pass, so a setting changed while the loop runs
                // takes effect on the next sync.
                boolean shouldBeCached = CachePolicy.isCacheEnabled();
                boolean prefetch = CachePolicy.isQueueEnabled();
                
                if (activity.audioService != null)
                {
                    // When another playlist is playing, currentItem is AudioItem.empty() rather
                    // than the service's item, and every status correction below also requires
                    // isPlayingThis.
                    boolean isPlayingThis = activity.playlist.isSameAs(
                            activity.audioService.getPlaylist()
                    );
                    
                    AudioItem currentItem = isPlayingThis ?
                            activity.audioService.getCurrentItem() :
                            AudioItem.empty();
                    
                    // The count is taken once at the start. The loop reads the shared playlist
                    // from the background thread while the UI thread may replace the activity's
                    // playlist field.
                    for (int i = 0, count = activity.playlist.size(); i < count; ++i)
                    {
                        // Checked once per row so that cancel(true) from onStop or startCacheSync
                        // ends the pass after the current row.
                        if (isCancelled())
                        {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String uri = item.uri;
                            boolean isCurrent = item.isSameTrack(currentItem);

                            if (activity.audioCacheService.hasItem(uri))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                
                                // Rule for the downloaded flag: it stays set only when caching is
                                // enabled and the file named in the record exists on disk.
                                // Example: caching off and file present, so setDownloaded(uri,
                                // false) is called and a redraw is requested.
                                if (cacheItem.downloaded)
                                {
                                    // Release the file unless caching is allowed
                                    // and the cached file exists.
                                    if (!(shouldBeCached &&
                                            activity.hasCachedFile(cacheItem.fileName)))
                                    {
                                        activity.audioCacheService.setDownloaded(uri, false);
                                        needUiUpdate = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    // The record's state says DOWNLOADED but its flag is clear.
                                    // The flag is set again when the file is present and caching
                                    // is on; otherwise the state falls back to NONE. Both outcomes
                                    // request a redraw.
                                    if (shouldBeCached &&
                                            activity.hasCachedFile(cacheItem.fileName))
                                    {
                                        activity.audioCacheService.setDownloaded(uri, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    needUiUpdate = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // With queueing enabled, a QUEUED record starts its download here,
                                // but only for downloadable items that are not live streams.
                                if (prefetch && state == CacheItem.CacheState.QUEUED)
                                {
                                    if (item.isDownloadable() && 
                                            !item.trackType.isLiveStream())
                                    {
                                        activity.audioCacheService.downloadFile(item.uri);
                                    }
                                }
                                // Make sure incorrect playback status indications
                                // are removed.
                                else if ((state == CacheItem.CacheState.PLAYING ||
                                          state == CacheItem.CacheState.STREAMING) &&
                                         (!isPlayingThis || !isCurrent))
                                {
                                    // A PLAYING or STREAMING mark on a row that the service is not
                                    // actually playing is reset to STOPPED so only one row shows
                                    // playback.
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    needUiUpdate = true;
                                }
                            }
                            
                            // Make sure the correct audio play indication
                            // matches the player state.
                            if (isPlayingThis && isCurrent)
                            {
                                // For the row being played the status follows the service:
                                // STREAMING or PLAYING while playing, depending on isStreaming,
                                // and PAUSED while paused. A stopped service leaves the status as
                                // it was.
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        needUiUpdate = true;
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        needUiUpdate = true;
                                    }
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    needUiUpdate = true;
                                }
                            }
                        }                    
                    }
                }
                else
                {
                    // Without a bound audio service only the downloaded flag and the DOWNLOADED
                    // state are reconciled; no playback status is touched.
                    for (int i = 0, count = activity.playlist.size(); i < count; ++i)
                    {
                        if (isCancelled())
                        {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String uri = item.uri;

                            if (activity.audioCacheService.hasItem(uri))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);

                                if (cacheItem.downloaded)
                                {
                                    if (shouldBeCached &&
                                            activity.hasCachedFile(cacheItem.fileName))
                                    {
                                        // Records that need no change skip the redraw flag at the
                                        // end of the body, so needUiUpdate becomes true only when
                                        // a setter was actually called.
                                        continue;
                                    }
                                    activity.audioCacheService.setDownloaded(uri, false);
                                }
                                else
                                {
                                    // Records that are neither flagged downloaded nor in the
                                    // DOWNLOADED state are left alone.
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                    {
                                        continue;
                                    }
                                    if (shouldBeCached &&
                                            activity.hasCachedFile(cacheItem.fileName))
                                    {
                                        activity.audioCacheService.setDownloaded(uri, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                needUiUpdate = true;
                            }
                        }
                    }
                }
            }
            
            // Autoboxed to Boolean as the raw AsyncTask result, which onPostExecute unwraps.
            return needUiUpdate;
        }
        
        @Override
        protected void onPostExecute(
                Object result)
        {
            // Boolean.TRUE.equals also yields false for a null result.
            boolean updateUi = Boolean.TRUE.equals(result);

            // A cancelled pass never redraws, so a task that onStop cancelled cannot touch the
            // list after the activity has stopped.
            if (!isCancelled() && updateUi)
            {
                if (activity.recyclerView != null)
                {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
        
        @Override
        protected void onCancelled()
        {
        }
    }
    
    //--------------------------------------------
    // Private static variables.
    //--------------------------------------------
    
    private static boolean firstRun = true;
    /**
     * Shared by all instances and used only by isParentReachable.
     */
    private static MivorioActivity.ParentChecker appHelper = new MivorioActivity.ParentChecker();
    
    //--------------------------------------------
    // Private variables.
    //--------------------------------------------

    boolean showingTrackInfo;
    
    /**
     * The three receiver fields are null whenever they are not registered: onStart creates and
     * registers them, onStop unregisters and nulls them, so each is registered at most once.
     */
    private AudioServiceReceiver audioReceiver;
    private AudioCacheService audioCacheService;
    /**
     * True between cacheConnection's onServiceConnected and either its disconnect or the unbind in
     * onStop; onStart binds only while it is false.
     */
    private boolean cacheBound;
    private SetRingtoneReceiver ringtoneReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Holds the pass started most recently, so startCacheSync and onStop can cancel it.
     */
    private CacheSyncTask cacheSyncTask;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * True when the playlist comes from the playlist manager rather than straight from resources.
     * It decides whether onStop saves the list and whether onRestart reloads or re-expands it.
     */
    private boolean playlistExpandable;
    /**
     * Consumed in the service connection and in setupList, where it makes track 0 play; onCreate
     * resets it to false.
     */
    private boolean autoPlayFirst;
    private boolean retainingInstance;    
    
    // UI:
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshItem;
    /**
     * Remembers that the refresh animation was requested before the refresh menu item existed, so
     * onCreateOptionsMenu can start it once the item is inflated.
     */
    private boolean showRefreshProgress;    
    /**
     * Whether the options menu keeps its refresh item; set when the playlist is expandable and
     * restored across recreation.
     */
    private boolean needRefreshAction;
    private int toolbarColor;
    private View trackInfoView;
    
    private AudioService audioService;
    /**
     * Scroll offset of the track info dialog, saved in onSaveInstanceState and applied by a posted
     * scrollTo when the dialog is prepared. showTrackInfo resets it to 0 for each new track.
     */
    int trackInfoScrollY;

    private AudioCacheApi cacheHandle;
    
    /**
     * A pending ringtone request: the code is the action (1 ringtone, 2 notification, 3 alarm) and
     * the mode is the playlist position. Both are -1 when nothing is pending and are cleared after
     * every result, refusal or cancel.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestMode = -1;
    private PlayerMode streamMode = PlayerMode.STREAM;
    
    String trackInfoTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
       
    /**
     * Uri of the last stream or asset whose info could not be read. onPrepareDialog compares
     * against it to show empty info at once instead of fetching again. volatile makes each write
     * visible to other threads at once.
     */
    volatile String lastBadHtml;
    
    AudioItem gettingTrackInfo; // The track we are getting info about, null otherwise.
    TrackInfoTask infoLoader;   // The AsyncTask loading the track info asynchronously.
    
    private Toast toast = null;
    private TextView titleText;
    private TextView currentTimeView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * 0xffffffff is the int -1, so onCreate's check accentColor == -1 holds on every start and the
     * field is replaced with the theme color.
     */
    int accentColor = 0xffffffff;
    /**
     * Both values are overwritten by applyToolbarColor, which onCreate calls with -1 and
     * onToolbarSwatchReady calls with the swatch's text color.
     */
    int controlColor = 0xdfffffff;
    int textColor = 0xdfffffff;
    private String statusText;
    
    /**
     * serviceBinding marks a bind request that has not yet connected, so onStart does not bind a
     * second time. onStop clears both flags when it unbinds.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    
    /**
     * With these defaults the context menu offers only the track info entry and the share entry;
     * the ringtone, notification and alarm entries appear only when their flags are true.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareVisible = true;
    private boolean blinkVisible = false;
    
    private ServiceConnection serviceConnection = new ServiceConnection()
    {
        // Runs once the bind from onStart or playTrack completes. It refreshes the controls,
        // reconciles the playlist with the service's, then starts any requested auto-play.
        @Override
        public final void onServiceConnected(
                ComponentName name,
                IBinder service)
        {
            // Get a handle to the service.
            ServiceBinder binder = (ServiceBinder)service;
            // serviceRef.get() may yield null; the checks below then skip the playlist hand-off
            // and auto-play.
            audioService = (AudioService)binder.serviceRef.get();
            serviceBound = true;

            updatePlaybackUi();

            if (audioService != null)
            {
                if (isPlayingThisPlaylist() && 
                    audioService.getState() == AudioService.PlaybackState.Paused)
                {
                    startBlink();
                }
            }
            
            if (playlist != null && audioService != null)
            {
                // Get the playlist from the service and if it
                // is the same as ours use it instead.
                Playlist tempPlaylist = audioService.getPlaylist();
                // A service with no playlist or an empty one is given this screen's list.
                // setAutoResume(false) is called in both branches so binding does not resume old
                // playback by itself.
                if (tempPlaylist == null || tempPlaylist.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoResume(false);
                }
                else if (playlist.isSameAs(tempPlaylist))
                {
                    // When the service already holds the same list, its instance replaces ours so
                    // the current index and player state the service keeps are the ones shown in
                    // the adapter.
                    playlist = tempPlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoResume(false);
                    // Update the playlist.
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.setPlaylist(tempPlaylist);
                    }
                }
                // An AutoPlayTrack index from the launching intent wins over autoPlayFirst; both
                // are cleared after use so a later reconnect does not start playback again.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                }
                else if (autoPlayFirst)
                {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }
        }
        
        @Override
        public final void onServiceDisconnected(ComponentName name) 
        {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };
    
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        // Runs once the bind from onStart completes; it prepares the cache service's data files
        // and then starts a cache sync against the current playlist.
        @Override
        public final void onServiceConnected(
                ComponentName name,
                IBinder service)
        {
            // Get a handle to the service.
            ServiceBinder binder = (ServiceBinder)service;
            audioCacheService = (AudioCacheService)binder.serviceRef.get();
            cacheBound = true;
            
            // switchFile is called with the shared cache file name before mergeFile with this
            // screen's file name, and the sync starts only after both calls.
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.mergeFile("Radio131161_cache.dat");
            startCacheSync();
        }
        
        @Override
        public final void onServiceDisconnected(ComponentName name) 
        {
            // cacheHandle is cleared together with the flag; audioCacheService keeps its
            // reference.
            cacheBound = false;
            cacheHandle = null;
        }
    };
    
    /**
     * Created on the thread that constructs the activity, so runnables that loader callbacks post
     * here run on that same thread.
     */
    private final Handler handler = new Handler();
    /**
     * The display rotation seen in onCreate; -1 until a display is found.
     */
    private int lastRotation = -1;
    /**
     * Track index to start once the service and list are both ready; read from the AutoPlayTrack
     * extra on first creation only, and -1 when none.
     */
    private int autoPlayTrack = -1;
    
    /**
     * Each tick shows or hides the time display and flips blinkVisible, so consecutive ticks
     * alternate. startBlink and stopBlink start and stop the timer, and onDestroy stops it.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        @Override
        public final void run()
        {
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    
    /**
     * Polls the service for its position and reposts itself every 1000 ms while the service
     * reports that it is playing, so the loop ends by itself once playback stops or pauses.
     */
    private Runnable progressRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    // A position of -1 is shown as 0:00 rather than formatted.
                    int position = audioService.getPosition();
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
                else
                {
                    // When the seek bar has not been looked up, only the time text is updated and
                    // the repost goes through currentTimeView instead.
                    int position = audioService.getPosition();
                    if (position != -1)
                    {
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else
                    {
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying())
                    {
                        currentTimeView.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };
    
    //--------------------------------------------
    // Private methods.
    //--------------------------------------------

    private String describeItem(
            AudioItem item)
    {
        // Builds the share text for one item. With a title, present fields are added in brackets:
        // title "Song", artist "A", no album, year "1999" gives "Song (A, 1999)". A remote item
        // also gets a space and its uri. Without a title only the uri is used. The result is
        // always wrapped in the listening_to string.
        String result = "";
        if (item != null)
        {
            String title = item.title;
            if (title != null && title.length() > 0)
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                
                result = title;
                if (hasArtist || hasAlbum || hasYear)
                {
                    result += " (";
                    if (hasArtist)
                    {
                        result += artist;
                        if (hasAlbum)
                        {
                            result += ", " + album;
                        }
                        if (hasYear)
                        {
                            result += ", " + year;
                        }
                    }
                    else if (hasAlbum)
                    {
                        result += album;
                        if (hasYear)
                        {
                            result += ", " + year;
                        }
                    }
                    else if (hasYear)
                    {
                        result += year;
                    }
                    result += ")";
                }
                
                // The uri is added only for remote items, so local files never expose their path
                // in the shared text.
                if (item.isRemote())
                {
                    if (result.length() > 0)
                    {
                        result += " ";
                    }
                    result += item.uri;
                }
            }
            else
            {
                String uri = item.uri;
                if (uri != null && uri.length() > 0)
                {
                    result = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, result);
    }
    
    /**
     * Second step of setting a ringtone, notification or alarm sound. When storage write
     * permission is granted it runs the action at once; otherwise it asks for the permission and
     * leaves the work to onRequestPermissionsResult, which reads pendingRequestMode for the track.
     */
    private void requestStoragePermission(
            int action,
            int trackNumber)
    {
        // Stored before anything else, because the rationale dialog and the permission result both
        // run later and read these fields instead of the parameters.
        pendingRequestCode = action;
        pendingRequestMode = trackNumber;
        
        // Request permission before attempting to set the ringtone.
        int hasPermission = ContextCompat.checkSelfPermission(
                this, 
                Manifest.permission.WRITE_EXTERNAL_STORAGE
        );
        if (hasPermission != PackageManager.PERMISSION_GRANTED)
        {
            // When the platform says a rationale is due, the request waits for the user's OK in a
            // confirm dialog; otherwise the system prompt is shown directly below.
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this, 
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public final void onClick(
                                    DialogInterface dialog,
                                    int which)
                            {
                                switch (which)
                                {
                                // The stored action is the request code, so
                                // onRequestPermissionsResult can tell ringtone, notification and
                                // alarm apart by requestCode alone.
                                case DialogInterface.BUTTON_POSITIVE:
                                    // Use the stored action.
                                    ActivityCompat.requestPermissions(
                                            Radio131161.this,
                                            new String[] 
                                                    {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            pendingRequestCode);
                                    break;
                                    
                                // Cancel, a dismissal or any other button drops the pending
                                // request so a later permission result cannot act on it.
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    pendingRequestCode = -1;
                                    pendingRequestMode = -1;
                                    break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel(
                                    DialogInterface dialog)
                            {
                                pendingRequestCode = -1;
                                pendingRequestMode = -1;
                            }
                        }
                );
                return;
            }
            
            // Returns right after asking; the action itself runs in onRequestPermissionsResult
            // once the user answers.
            ActivityCompat.requestPermissions(
                    this,
                    new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, 
                    action);
            
            return;
        }
        // Permission already granted: action codes map to ringtone types, with 3 becoming ALARM
        // (4). Any other code does nothing, and the pending fields are cleared in either case.
        switch (action)
        {
        case 1: 
            setRingtone(trackNumber, RINGTONE);
            break;
        case 2:
            setRingtone(trackNumber, NOTIFICATION);
            break;
        case 3:
            setRingtone(trackNumber, ALARM);
            break;
        }
        pendingRequestCode = -1;
        pendingRequestMode = -1;
    }
    
    /**
     * Asks Radio131161_PlaylistManager to load the saved playlist file; the outcome arrives as a
     * PLAYLIST_LOADED, PLAYLIST_NOT_LOADED or ERROR broadcast. onCreate and onRestart pass 24 * 60
     * * 60 * 1000 = 86,400,000 ms, and onCreate passes 0 when it is restoring track info.
     */
    private void loadPlaylist(
            long maxAgeMillis)
    {
        // Get the service to load the playlist.
        Intent intent = new Intent(
            "net.mivorio.dev260045.app515452.Radio131161.PlaylistManager.action.LOAD", 
            null, 
            this,
            Radio131161_PlaylistManager.class
        );
        intent.putExtra(
                "net.mivorio.dev260045.app515452.PlaylistManager.extra.FILENAME",
                "Radio131161_playlist.json");
        intent.putExtra(
                "net.mivorio.dev260045.app515452.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);   
        startService(intent);
    }
    
    /**
     * The same click listener serves both buttons, so every listener passed in must switch on the
     * which argument. Back or an outside touch goes to the cancel listener instead.
     */
    private void showConfirmDialog(
            String message,
            DialogInterface.OnClickListener onClickListener,
            DialogInterface.OnCancelListener onCancelListener) 
    {
        AlertDialog request = new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, onClickListener)
            .setNegativeButton(android.R.string.cancel, onClickListener)
            .setOnCancelListener(onCancelListener)
            .create();
        
        request.show();
    }
    
    /**
     * Final step of a track info request, called by the loader callbacks. It clears the loader
     * fields at once and posts the dialog work to the handler, so dialog calls run on the
     * handler's thread whatever thread the callback ran on.
     */
    void showTrackInfo(
            final AudioItem item,
            final StationInfo info)
    {
        infoLoader = null;
        gettingTrackInfo = null;
             
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    // Dialog 3 is the progress dialog and is removed rather than dismissed, so the
                    // next request builds a fresh one. Dialog 2 is then filled by onPrepareDialog
                    // from the fields set by fillTrackInfo.
                    removeDialog(3);
                    
                    // Figure out what track info to display.
                    fillTrackInfo(item, info);
                    
                    // Scroll to the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true; 
                    showDialog(2);
                    
                    isNewBadHtml(item.uri);
                }
            });
        }
    }
    
    /**
     * Applies one shuffle mode to this screen's playlist, to the service's playlist when it has
     * one, and to the saved preferences, then shows the message when it is not empty.
     * getShuffleMode reads the saved value first.
     */
    private void setShuffleMode(
            Playlist.ShuffleMode mode,
            String message)
    {
        // Set the current shuffle mode values.
        if (playlist != null)
        {
            playlist.shuffleMode = mode;
        }
        // The service's playlist may be another screen's list; it still gets the new mode.
        Playlist servicePlaylist = (audioService != null) ?
                audioService.getPlaylist() :
                null;
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = mode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(PLAYLIST_MODE, mode.name());
                // commit writes synchronously, so a getShuffleMode call made right after this
                // reads the new value.
                editor.commit();
            }
        }
        if (message != null && 
            message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * Like setShuffleMode, but the service is updated through setRepeatMode rather than through
     * its playlist, and it is updated even when its playlist belongs to another screen.
     */
    private void setRepeatMode(
            Playlist.RepeatMode mode,
            String message)
    {
        // Set the current repeat mode values.
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(REPEAT_MODE, mode.name());
                editor.commit();
            }
        }
        if (message != null && 
            message.length() > 0)
        {
            showToast(message);
        }
    }
    
    /**
     * Sets the fields that dialog 2 displays. Artist, album and year are always blanked, so those
     * sections are hidden. Real station info adds the song title and a status and listener summary
     * in the Shoutcast section; otherwise that section is empty and hidden too.
     */
    private void fillTrackInfo(
            AudioItem item,
            StationInfo info)
    {
        String description = "";
        
        // StationInfo.empty() is compared by reference, so only that exact returned value counts
        // as no info.
        if (info != null && 
            info != StationInfo.empty())
        {
            String newline = System.getProperty("line.separator");

            // The song title goes below the track title after a blank line. Example: title "Jazz
            // FM" and song "Blue" give "Jazz FM", an empty line, then "Blue".
            trackInfoTitle = (info.getSongTitle().length() > 0) ?
                    item.title + newline + newline + info.getSongTitle() : 
                    item.title;
            // A serverStatus of zero is shown as offline and any other value as online, followed
            // by current/unique, peak and maximum listeners and the bitrate, one per line.
            description = getString((info.serverStatus != 0) ? 
                    R.string.metadata_status_online : R.string.metadata_status_offline);
            description += newline;
            description += getString(
                    R.string.metadata_current_listeners, 
                    info.currentListeners,
                    info.uniqueListeners);
            description += newline;
            description += getString(
                    R.string.metadata_peak_listeners, 
                    info.peakListeners);
            description += newline;
            description += getString(
                    R.string.metadata_max_listeners, 
                    info.maxListeners);
            description += newline;
            description += getString(
                    R.string.metadata_bitrate, 
                    info.bitrate);
        }
        else
        {
            trackInfoTitle = item.title;
        }
        
        trackShoutcast = description;
        trackArtist = "";
        trackAlbum = "";
        trackYear = "";
        trackDescription = item.description;
    }
    
    /**
     * playing means playback is starting or running. The pause button is then shown only
     * if this playlist is the one playing. Otherwise the play button is shown.
     */
    private void updatePlayButtons(
            boolean playing)
    {
        // When beginning hide the play button
        // and show the pause button, otherwise
        // show the play button and hide the 
        // pause button.
        boolean showPause;
        // The pause button is shown only when playback is starting or running and this screen's
        // playlist is the one in the service.
        if (playing)
        {
            showPause = isPlayingThisPlaylist();
        }
        else
        {
            showPause = false;
        }
        
        // Buttons are looked up lazily on each call, so the method also works if it runs before
        // onCreate has stored them.
        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (showPause)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }    
        if (pauseButton != null)
        {
            if (showPause)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }
    
    /**
     * True only for a non-null uri that differs from the last one whose info could not be read.
     * Example: with lastBadHtml null, any non-null uri gives true; after a failure on uri U, U
     * gives false.
     */
    private boolean isNewBadHtml(
            String html)
    {
        if (html != null)
        {
            if (!html.equals(lastBadHtml))
            {
                return true;
            }
        }
        return false;
    }
    
    /**
     * The file counts as cached only when the cache service is bound, the name is non-empty and
     * the path the service builds for it exists on disk.
     */
    private boolean hasCachedFile(
            String name)
    {
        return (audioCacheService != null) &&
               (name != null) &&
               (name.length() > 0) &&
               (new File(audioCacheService.getCachePath(name)).exists());
    }
    
    /**
     * First step when the app cannot yet write system settings. The pending action is stored and,
     * after the user agrees, the system settings screen opens with request code 50, which
     * onActivityResult matches to resume the request.
     */
    private void requestWriteSettings(
            int action,
            int trackNumber)
    {
        pendingRequestCode = action;
        pendingRequestMode = trackNumber;
        
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(
                            DialogInterface dialog,
                            int which)
                    {
                        switch (which)
                        {
                        case DialogInterface.BUTTON_POSITIVE:
                            // Request permission and finish the pending action
                            // when we get back from the settings activity.
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // The package uri opens the write settings page for this app only.
                            intent.setData(Uri.parse("package:net.mivorio.dev260045.app515452"));
                            startActivityForResult(intent, 50);
                            break;
                            
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingRequestCode = -1;
                            pendingRequestMode = -1;
                            break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(
                            DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingRequestMode = -1;
                    }
                }
        );
    }
    
    /**
     * One Toast is reused, so a new message replaces the text of the one on screen instead of
     * queueing a second toast. Null or empty messages are ignored.
     */
    private void showToast(
            String message)
    {
        if (message != null && 
            message.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }
    
    /**
     * Below API 23 the system settings permission is granted at install time, so the check is
     * skipped and true is returned.
     */
    private boolean canWriteSettings()
    {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= 23)
        {
            result = Settings.System.canWrite(this);
        }
        return result;
    }
    
    /**
     * Reports telephony unless the manager is available and says PHONE_TYPE_NONE; without a
     * manager it answers true. Only the ringtone choice depends on it.
     */
    private boolean hasTelephony()
    {
        boolean result = true;
        
        TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (manager != null)
        {
            if (manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
            {
                result = false;
            }
        }
        return result;
    }
    
    /**
     * Makes a freshly loaded or expanded playlist take over from the service's playlist without
     * losing the current track. Callers assign the new list to the playlist field first, because
     * the matches test compares the service's list with that field, not with the parameter.
     */
    private void syncPlaylist(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null)
        {
            // Sync the new playlist with the current state.
            Playlist tempPlaylist = audioService.getPlaylist();
            if (tempPlaylist != null)
            {
                // Called before the matches and isSameAs comparisons below.
                Playlist.ensureInitialized();

                // If the service's playlist is not the same as ours then
                // try to make them the same.
                if (!tempPlaylist.matches(playlist))
                {
                    // If the new playlist is the same as the service's
                    // playlist then adjust the index.
                    if (tempPlaylist.isSameAs(newPlaylist))
                    {
                        // The service's index is trusted only when it points at the item the
                        // service is actually playing; otherwise the index is searched in the new
                        // list, first by item and then by uri.
                        int index = tempPlaylist.getCurrentIndex();
                        // See if we can figure out an index that matches.
                        if (index == -1 || 
                                !AudioItem.areSame(
                                        tempPlaylist.getItem(index), 
                                        audioService.getCurrentItem()))
                        {
                            // Try to find the position using the current
                            // item.
                            AudioItem currentItem = audioService.getCurrentItem();
                            if (currentItem != null)
                            {
                                // Example: the service was on index 5, and the new list added one
                                // entry before that track, so indexOf finds it at 6 and the new
                                // list's current index becomes 6.
                                index = newPlaylist.indexOf(currentItem);
                                if (index == -1)
                                {
                                    index = newPlaylist.indexOf(currentItem.uri);
                                }
                            }
                            else
                            {
                                index = -1;
                            }
                        }
                        // An index that was not found stays -1 and is rejected here, leaving the
                        // new list's own current index as it was.
                        if (newPlaylist.isValidIndex(index))
                        {
                            newPlaylist.setCurrentIndex(index);
                        }
                    }
                    else
                    {
                        // If there is no match, leave the service as it is.
                        return;
                    }
                }
                // Get the player state of the old playlist.
                newPlaylist.playerState = audioService.getState();
            }
            // Update the playlist.
            audioService.setPlaylist(newPlaylist);
            // The service takes the new list even when it previously had none; the only case that
            // leaves it untouched is a non-matching playlist owned by another screen, which
            // returns above.
            audioService.playerType = 3;
        }
    }
    
    /**
     * Final step of setting a sound: checks run in order (external storage mounted, playlist
     * present, valid position, not a live stream, telephony for ringtones), and each failed check
     * shows its own long toast. Only when all pass is SetRingtoneService started with the item,
     * folder and type.
     */
    private void setRingtone(
            int position,
            int type)
    {
        // Get the storage state.
        String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state))
        {
            if (playlist != null)
            {        
                AudioItem item = playlist.isValidIndex(position) ? 
                        playlist.getItem(position) : null;
                if (item != null)
                {
                    if (!item.trackType.isLiveStream())
                    {
                        // Notification and alarm sounds can be set on devices without telephony;
                        // only the ringtone needs a phone.
                        if (hasTelephony() || type != RINGTONE)
                        {
                            // Start a service to actually set the ringtone.
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("net.mivorio.dev260045.app515452.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("net.mivorio.dev260045.app515452.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("net.mivorio.dev260045.app515452.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                        else
                        {
                            Toast.makeText(
                                    Radio131161.this, 
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(
                                Radio131161.this, 
                                getString(R.string.unable_to_set_live_stream, typeName(type)),
                                Toast.LENGTH_LONG).show();
                    }
                }
                else
                {
                    Toast.makeText(
                            Radio131161.this, 
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(
                        Radio131161.this, 
                        R.string.error_no_playlist, 
                        Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(
                    Radio131161.this, 
                    getString(R.string.unable_to_set_no_external_storage, typeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Sets the visible time.
     * 
     * @param time A String representing the elapsed time.
     */
    private void setCurrentTime(
            String time)
    {
        // Looked up lazily because receivers and progressRunnable may call this before the view is
        // stored. The field stays null while the layout has no time view, and then the call does
        // nothing.
        if (currentTimeView == null)
        {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(time);
        }
    }
    
    /**
     * Takes a String, so String arguments in this class resolve here rather than to
     * Activity.setTitle(CharSequence). statusText records the text even when no title view exists,
     * and the Stopped and text-changed cases and onSaveInstanceState rely on it.
     */
    private void setTitle(
            String title) 
    {
        statusText = title;
        if (titleText == null)
        {
            titleText = (TextView)findViewById(R.id.track_title);
        }
        
        if (titleText != null)
        {
            titleText.setText(title);
        }
    }
    
    /**
     * Colors the play, pause and stop icons and the title and time text with controlColor. An
     * accent of -1 derives the color as a contrast to the toolbar theme color; any other value is
     * used as given. Because -1 is 0xFFFFFFFF, an opaque white accent also takes the theme path.
     */
    private void applyToolbarColor(
            int accent)
    {
        if (accent == -1)
        {
            int themeId = ThemeUtil.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0)
            {
                controlColor = ThemeUtil.getContrastColor(ThemeUtil.getColor(this, themeId));
            }
        }
        else
        {
            controlColor = accent;
        }
        textColor = controlColor;
        // textColor is the theme color tinted toward controlColor; without a toolbar theme it
        // stays equal to controlColor. The views below all use controlColor.
        int themeId = ThemeUtil.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0)
        {
            textColor = ThemeUtil.getTintColor(ThemeUtil.getColor(this, themeId), controlColor);
        }
        // Adjust the color of the play button.
        ImageView view = (ImageView)findViewById(R.id.play);
        if (view != null)
        {
            view.setColorFilter(
                    controlColor, 
                    PorterDuff.Mode.SRC_IN
            );
        }
        // Adjust the color of the pause button.
        view = (ImageView)findViewById(R.id.pause);
        if (view != null)
        {
            view.setColorFilter(
                    controlColor, 
                    PorterDuff.Mode.SRC_IN
            );
        }
        // Adjust the color of the track title.
        TextView text = (TextView)findViewById(R.id.track_title);
        if (text != null)
        {
            text.setTextColor(controlColor);
        }
        // Adjust the color of the current time.
        text = (TextView)findViewById(R.id.time_current);
        if (text != null)
        {
            text.setTextColor(controlColor);
        }
        // Adjust the color of the stop button.
        view = (ImageView)findViewById(R.id.stop);
        if (view != null)
        {
            view.setColorFilter(
                    controlColor, 
                    PorterDuff.Mode.SRC_IN
            );
        }
    }

    /**
     * Starts playback of one row: the index is set first so the service knows which track to play,
     * then the service gets this screen's list and a play intent with TRACK_INDEX. Nothing happens
     * if the adapter has no item at that position or the service is not connected.
     */
    private void playTrack(int position)
    {
        if (playlist != null)
        {
            // Ensure that the service knows which track to play first.
            playlist.setCurrentIndex(position);
        }
        
        // Get the track from the adapter.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        // The item is read from the adapter, so recyclerView must already be set; onCreate assigns
        // it before any click can arrive.
        AudioItem item = (adapter != null) ?
                (AudioItem)adapter.getItem(position) :
                null;

        // If a valid track was selected then...
        if (item != null)
        {
            // Play the new track.
            if (audioService != null)
            {
                // Ensure the service has the playlist.
                audioService.setPlaylist(playlist);
                // playerType is set to 3 on every hand-off to the service in this class.
                audioService.playerType = 3;
                audioService.setAutoResume(false);

                // Ensure that the service plays the new track.
                Intent intent = new Intent(audioService.getPlayAction(), null, this,  audioService.getClass());
                intent.putExtra("net.mivorio.dev260045.app515452.extra.TRACK_INDEX", position);
                
                startService(intent);
                
                // Reset the activity title. 
                titleText = null;
                
                // If the service is not yet bound then bind to it 
                // which will cause the UI to update.
                if (!serviceBound)
                {
                    // When the service was unbound, for example after onStop, binding again with
                    // the same intent leads to onServiceConnected, which refreshes the controls.
                    serviceBinding = true;
                    bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                }
                // Update the UI.
                else
                {
                    updatePlaybackUi();
                }
            }
        }
    }
    
    /**
     * Maps a ringtone type to its display name for the error toasts. Only RINGTONE, NOTIFICATION
     * and ALARM are valid; any other value, including the action code 3, throws
     * IllegalArgumentException.
     */
    private String typeName(int type)
    {
        int id = 0;
        switch (type)
        {
        case RINGTONE:
            id = R.string.ringtone;
            break;
        case NOTIFICATION:
            id = R.string.notification_sound;
            break;
        case ALARM:
            id = R.string.alarm_sound;
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(id);
    }

    @Override
    public void onItemClick(
            int position)
    {
        // Negative positions are ignored; any other position goes to playTrack.
        if (position >= 0)
        {
            playTrack(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Builds a row's context menu: the group id is the action and the item id is the row position,
     * which onContextItemSelected reads back with getGroupId and getItemId. Entries appear only
     * for a valid position, with the track info entry only when the row has an item and each sound
     * or share entry only when its flag allows it.
     */
    @Override
    public void onCreateItemContextMenu(
            ContextMenu menu, 
            int position)
    {
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem trackItem = playlist.getItem(position);
    
            if (trackItem != null)
            {
                // Menu title. 
                menu.setHeaderTitle(trackItem.title);
                
                // Track Info.
                menu.add(
                        6, 
                        position, 
                        0, 
                        R.string.audio_context_menu_track_info
                );
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            
            // The ringtone entry also needs telephony, matching the check in setRingtone.
            if (ringtoneAllowed)
            {
                if (hasTelephony())
                {
                    menu.add(
                        1,
                        position,
                        0,
                        R.string.audio_context_menu_ringtone
                    );
                }
            }
            if (notificationAllowed)
            {
                menu.add(
                    2,
                    position,
                    0,
                    R.string.audio_context_menu_notification_sound
                );
            }
            if (alarmAllowed)
            {
                menu.add(
                    3,
                    position,
                    0,
                    R.string.audio_context_menu_alarm_sound
                );
            }
            if (shareAllowed)
            {
                menu.add(
                    4,
                    position,
                    0,
                    R.string.audio_context_menu_share
                );
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio131161_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        // Delegates the up-navigation decision to the shared ParentChecker with the tag
        // "material".
        return appHelper.isReachable(this, "material");
    }
    
    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }
        
    /**
     * Request code 50 comes back from the write settings screen. If writing is now allowed and a
     * request is still pending, it continues with the storage permission step; otherwise the
     * pending request is dropped. Every result also reaches the superclass.
     */
    @Override
    protected void onActivityResult(
            int requestCode,
            int resultCode,
            Intent data) 
    {
        switch (requestCode)
        {
        case 50:
            if (canWriteSettings())
            {
                // Complete the previous request if it exists.
                if (pendingRequestCode != -1 && pendingRequestMode != -1)
                {
                    requestStoragePermission(pendingRequestCode, pendingRequestMode);
                }
            }
            else
            {
                pendingRequestCode = -1;
                pendingRequestMode = -1;
            }
            break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Handles the control buttons and the shuffle and repeat indicators. Play, pause and stop send
     * intents to the service only while it is connected.
     */
    @Override
    public void onClick(
            View v)
    {
        if (v != null)
        {
            switch (v.getId())
            {
            case R.id.play:
                if (audioService != null)
                {
                    // Ensure the service has the playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    
                    Intent intent = new Intent(audioService.getPlayAction(), null, this,  audioService.getClass());
                    // Play restarts at the list's current index, or at 0 when there is no
                    // playlist.
                    intent.putExtra(
                            "net.mivorio.dev260045.app515452.extra.TRACK_INDEX",
                            (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("net.mivorio.dev260045.app515452.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
                break;
                
            case R.id.pause:
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this,  audioService.getClass());
                    startService(intent);
                }
                break;

            case R.id.stop:
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this,  audioService.getClass());
                    startService(intent);
                }
                break;
                
            // Previous and next go through the service only when it is playing this list;
            // otherwise they move this list's current index and redraw, so the highlighted row
            // changes without starting playback.
            case R.id.prev:
                if (isPlayingThisPlaylist())
                {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this,  audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null)
                {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(
                            Radio131161.this, 
                            R.string.error_no_playlist, 
                            Toast.LENGTH_LONG)
                        .show();
                }
                break;
                
            case R.id.next:
                if (isPlayingThisPlaylist())
                {
                    Intent intent = new Intent(audioService.getNextAction(), null, this,  audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null)
                {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(
                            Radio131161.this, 
                            R.string.error_no_playlist, 
                            Toast.LENGTH_LONG)
                        .show();
                }
                break;
                
            // Toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL switches to
            // SEQUENTIAL.
            case R.id.indicator_shuffle:
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setShuffleMode(
                            Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setShuffleMode(
                            Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
                break;
                
            case R.id.indicator_repeat:
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF, with a toast for
                // each step.
                switch (repeatMode)
                {
                case OFF:
                    setRepeatMode(
                            Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(
                            Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(
                            Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;
                }
                break;
            }
        }
    }
    
    @Override
    public boolean onContextItemSelected(
            android.view.MenuItem item)
    {
        boolean result = true;
        // The item id carries the row position set when the menu was built, so -1 means the item
        // came from no row and goes straight to the superclass.
        int position = item.getItemId();
        
        if (position != -1)
        {
            switch (item.getGroupId())
            {
            // Groups 1 to 3 first make sure system settings can be written; if so they go straight
            // to the storage permission step, otherwise through the settings screen and
            // onActivityResult.
            case 1: 
                if (ringtoneAllowed)
                {
                    if (canWriteSettings())
                    {
                        requestStoragePermission(1, position);
                    }
                    else
                    {
                        requestWriteSettings(1, position);
                    }
                }
                break;
                
            case 2:
                if (notificationAllowed)
                {
                    if (canWriteSettings())
                    {
                        requestStoragePermission(2, position);
                    }
                    else
                    {
                        requestWriteSettings(2, position);
                    }
                }
                break;
            
            case 3:
                if (alarmAllowed)
                {
                    if (canWriteSettings())
                    {
                        requestStoragePermission(3, position);
                    }
                    else
                    {
                        requestWriteSettings(3, position);
                    }
                }
                break;
            
            // Share describes the chosen row. Because describeItem always wraps its text in
            // listening_to, the app name fallback applies only if that wrapped string is empty.
            case 4:
                if (shareAllowed)
                {
                    Intent intent = null;
                    
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null)
                        {
                            String text = describeItem(audioItem);
                            String listeningTo = text.length() == 0 ?
                                    getString(R.string.listening_to, AppInfo.getAppName(this, accentColor)) :
                                    text;
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                        }
                        else
                        {
                            Toast.makeText(
                                    Radio131161.this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(
                                Radio131161.this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    if (intent != null)
                    {
                        startActivity(intent);
                    }
                }
                break;
                
            // Track info stores the item and shows dialog 3; onPrepareDialog then starts the
            // loader that fits the item and showTrackInfo replaces the progress dialog with dialog
            // 2.
            case 6:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null)
                    {
                        audioItem.trackType.isLiveStream();
                        gettingTrackInfo = audioItem;
                        showDialog(3);
                    }
                }
                break;
                
            // Groups 14 and 15 both play the chosen row.
            case 14:
            case 15:
                {
                    playTrack(position);
                    
                    getEventName();
                    getActivityTitleForAnalytics();
                }
                break;

            // Pause (16) and stop (17) are sent only when the service holds this list and the
            // chosen row is its current index, so a menu on any other row does nothing.
            case 16:
                if (audioService != null && 
                    playlist != null && 
                    playlist.isSameAs(audioService.getPlaylist()))
                {
                    if (playlist.isCurrentIndex(position))
                    {
                        audioService.playerType = 3;
                        audioService.setAutoResume(false);

                        Intent intent = new Intent(
                                audioService.getPauseAction(), 
                                null, 
                                this,  
                                audioService.getClass());
                        startService(intent);
                    }
                }
                break;
                            
            case 17:
                if (audioService != null && 
                    playlist != null &&    
                    playlist.isSameAs(audioService.getPlaylist()))
                {
                    if (playlist.isCurrentIndex(position))
                    {
                        audioService.playerType = 3;
                        audioService.setAutoResume(false);

                        Intent intent = new Intent(
                                audioService.getStopAction(), 
                                null, 
                                this,  
                                audioService.getClass());
                        startService(intent);
                    }
                }
                break;
                
            // Download without playing: a bound cache service is called directly; otherwise an
            // intent starts AudioCacheService with AUTOPLAY false. Only downloadable items that
            // are not live streams qualify.
            case 12:
                {
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null &&
                            audioItem.isDownloadable() && 
                            !audioItem.trackType.isLiveStream())
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.downloadFile(audioItem.uri);
                            }
                            else
                            {
                                Intent intent = new Intent(
                                        "net.mivorio.dev260045.app515452.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("net.mivorio.dev260045.app515452.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("net.mivorio.dev260045.app515452.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                }
                break;
                
            // Download then play: a play intent for this row, carrying the playlist id and a
            // reload intent for the playlist, is wrapped in a PendingIntent that the cache service
            // runs once the download completes.
            case 11:
                {
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null &&
                            audioItem.isDownloadable() && 
                            !audioItem.trackType.isLiveStream())
                        {
                            // Each PendingIntent gets a new request code from IdGenerator, because
                            // PendingIntent matching ignores extras, and a repeated code with
                            // flags 0 would return an existing intent carrying another row's
                            // extras.
                            int requestId = IdGenerator.next();

                            Playlist tempPlaylist = playlist;
                            String tempTitle = audioItem.title;
                            Intent playIntent = new Intent(
                                    "net.mivorio.dev260045.app515452.audio.action.PLAY", 
                                    null,
                                    Radio131161.this,
                                    AudioService.class);

                            playIntent.putExtra(
                                    "net.mivorio.dev260045.app515452.extra.TRACK_INDEX", 
                                    position);
                            playIntent.putExtra(
                                    "net.mivorio.dev260045.app515452.extra.PLAYER_TYPE",
                                    3);
                            if (tempPlaylist != null)
                            {
                                playIntent.putExtra(
                                        "net.mivorio.dev260045.app515452.extra.PLAYLIST_ID",
                                        tempPlaylist.id);                            
                            }
                            playIntent.putExtra(
                                    "net.mivorio.dev260045.app515452.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio131161_PlaylistManager.getActionPrefix()
                            );
                            if (tempTitle != null && !tempTitle.isEmpty())
                            {
                                playIntent.putExtra(
                                        "net.mivorio.dev260045.app515452.extra.TITLE", 
                                        tempTitle);
                            }
                            // Intent to reload the playlist if needed.
                            Intent loadIntent = Radio131161_PlaylistManager.createLoadIntent(
                                    this, 
                                    "Radio131161_playlist.json"
                            );
                            // The nested load intent lets the player reload this screen's playlist
                            // file when it needs the list again.
                            playIntent.putExtra(
                                    "net.mivorio.dev260045.app515452.extra.PLAYLIST_LOAD_INTENT", 
                                    PendingIntent.getService(
                                            this,
                                            IdGenerator.next(),
                                            loadIntent,
                                            0)
                            );
                            // Get a PendingIntent.
                            PendingIntent pendingIntent = PendingIntent.getService(
                                    this, 
                                    requestId, 
                                    playIntent, 
                                    0);
                            if (pendingIntent != null)
                            {
                                // As in group 12, a bound cache service is called directly and an
                                // unbound one receives an intent, here with AUTOPLAY true and the
                                // PendingIntent as AUTOPLAY_INTENT.
                                if (audioCacheService != null)
                                {
                                    audioCacheService.download(
                                            audioItem.uri, 
                                            false, 
                                            true, 
                                            pendingIntent);
                                }
                                else
                                {
                                    Intent downloadIntent = new Intent(
                                            "net.mivorio.dev260045.app515452.AudioCache.action.DOWNLOAD",
                                            null, 
                                            getApplicationContext(),
                                            AudioCacheService.class);
                                    downloadIntent.putExtra("net.mivorio.dev260045.app515452.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("net.mivorio.dev260045.app515452.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("net.mivorio.dev260045.app515452.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(downloadIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            }
                            else
                            {
                                Toast.makeText(
                                        Radio131161.this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                break;

            // Cancelling a download needs the bound cache service; without it the request does
            // nothing.
            case 13:
                {
                    if (playlist != null && audioCacheService != null)
                    {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null)
                        {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }                    
                }
                break;
                
            // Resets a row's saved progress to 0. For the track being played, the service's
            // position is reset first. Both paths then set the cache record's progress to 0 and
            // redraw the list.
            case 18:
                {
                    boolean needUpdate = false;
                    
                    if (audioService != null && playlist != null)
                    {
                        // If this playlist is playing the track, stop it so
                        // that the service unloads the file, then notify
                        // the cache service.
                        if (playlist.isSameAs(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(position))
                        {
                            audioService.playerType = 3;
                            audioService.setAutoResume(false);
                            
                            audioService.resetPosition();
                            
                            if (audioCacheService != null)
                            {
                                audioCacheService.setProgress2(
                                        playlist.getUri(position),
                                        0
                                );
                            }                                        
                            needUpdate = true;
                        }
                        else if (audioCacheService != null)
                        {
                            audioCacheService.setProgress2(
                                    playlist.getUri(position),
                                    0
                            );                                        
                            needUpdate = true;
                        }
                        if (needUpdate)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
                break;
                                
            // Deleting a cached file goes straight to a bound cache service, or through a DELETE
            // intent to AudioCacheService when it is not bound.
            case 19:
                {
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null)
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.deleteCachedFile(audioItem.uri);
                            }
                            else
                            {
                                Intent intent = new Intent(
                                        "net.mivorio.dev260045.app515452.AudioCache.action.DELETE",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("net.mivorio.dev260045.app515452.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }                    
                }
                break;
                
            default:
                result = super.onContextItemSelected(item);
                break;
            }
        }
        else
        {
            // Unknown groups and position -1 fall through to the superclass, whose answer is
            // returned.
            result = super.onContextItemSelected(item);
        }
        return result;
    }

    /**
     * Sets up the controls and list, restores saved state, then decides how the playlist arrives:
     * through a load request to the playlist manager, built directly from resources, or from a
     * manager run already in progress. Binding to the services waits until onStart.
     */
    @Override
    public void onCreate(
            Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
                
        // Get the local broadcast manager for communicating with the service.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio131161_activity_title);
        
        // The controls layout is inflated into the stub; setInflatedId(NO_ID) keeps the inflated
        // view's own ids, so findViewById for play, pause, stop and time works below.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null)
            {
                stub.setVisibility(View.GONE);
            }
        }
        
        // Set references to UI.
        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }
        
        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }
        
        if (stopButton == null)
        {
            stopButton = (ImageButton)findViewById(R.id.stop);
        }
        if (stopButton != null)
        {
            stopButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // setHasFixedSize tells RecyclerView that adapter changes never change its own size, so
        // notifyDataSetChanged does not relayout the parent.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        
        // Becomes true when a track info dialog or request is being restored; the playlist load
        // below then passes a max age of 0 instead of a day.
        boolean needRestoreListScroll = false;
        
        if (accentColor == -1)
        {
            accentColor = AppInfo.getThemeColor(this);   
        }

        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            needRestoreListScroll = showingTrackInfo;
            
            lastBadHtml = savedInstanceState.getString(LAST_BAD_7_HTML);
            
            // A non-null value means a track info request was under way; onPrepareDialog for
            // dialog 3 starts a new loader for it after recreation.
            gettingTrackInfo = (AudioItem)savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            if (gettingTrackInfo != null)
            {
                needRestoreListScroll = true;
            }
            
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
            
            // The restored title is pushed to the view at once so the screen shows it before the
            // service reconnects.
            statusText = savedInstanceState.getString(STATUS_TEXT);
            if (statusText != null)
            {
                setTitle(statusText);
            }
            
            showRefreshProgress = savedInstanceState.getBoolean(
                    START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        }
        
        // Handle the intent.
        Intent intent = getIntent();
        // Intent extras are read only on first creation, so a rotation does not auto-play the same
        // track again.
        if (intent != null && savedInstanceState == null) 
        {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            
            intent.getBooleanExtra(
                    "fromNotification", 
                    false
            );
        }
        
        autoPlayFirst = false;

        // If the playlist is not being loaded or expanded then figure out what to do.
        if (!Radio131161_PlaylistManager.isLoadingOrExpanding(this))
        {
            // If the playlist is expandable then request that it be loaded,
            // otherwise build it from the resources.
            playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Radio131161_track_types, 
                    R.array.Radio131161_track_files
            );
            // An expandable playlist keeps the refresh action in the menu and is loaded by the
            // manager; the result arrives through PlaylistManagerReceiver.
            if (playlistExpandable)
            {
                // The user must wait for the playlist to load.
                needRefreshAction = true;
                // Request that the playlist be loaded.
                loadPlaylist(!showingTrackInfo && !needRestoreListScroll ? 24 * 60 * 60 * 1000L : 0L);
            }
            else
            {
                // Non-expandable lists are built synchronously from the four resource arrays with
                // a fixed id, which isSameAs and the service compare against, and with repeat OFF.
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.id = "Radio131161/radio_playlist_515452_260045_131161";
                builder = builder.addTracks(
                        this,
                        R.array.Radio131161_track_files, 
                        R.array.Radio131161_track_titles, 
                        R.array.Radio131161_track_descriptions,
                        R.array.Radio131161_track_types);
                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.ownerClassName = getClass().getName();
                // setupList creates the adapter and starts a cache sync; the sync waits for the
                // cache service, which onServiceConnected of cacheConnection starts again.
                playlist = builder.build();
                
                // Set the list of tracks.
                setupList();
            }
        }
        else
        {
            // A manager run is already loading or expanding: the playlist arrives by broadcast
            // later. needRefreshAction is recomputed only on first creation; otherwise it was
            // restored from the Bundle above.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(
                        this,
                        R.array.Radio131161_track_types, 
                        R.array.Radio131161_track_files
                );
                // The user must wait for the playlist to load.
                needRefreshAction = playlistExpandable;
            }
            if (Radio131161_PlaylistManager.isExpanding(this))
            {
                startRefreshAnimation();
            }
        }

        // Set the hardware volume control to control the stream this activity will play.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        LinearLayout bannerLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, bannerLayout);
        
        // Get the initial rotation.
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null)
        {
            lastRotation = display.getRotation();
        }

        // -1 selects the contrast color of the toolbar theme; onToolbarSwatchReady may later
        // reapply with the swatch's text color.
        applyToolbarColor(-1 /* use theme accent color */);
    }

    /**
     * Managed dialog 2 shows the track info and dialog 3 shows progress while it is fetched. Both
     * are built once here and filled or started in onPrepareDialog each time they are shown.
     */
    @Override
    protected Dialog onCreateDialog(
            int id)
    {
        switch (id)
        {
        case 2:
            // Kept in a field because onPrepareDialog fills its text views and onSaveInstanceState
            // reads its scroll position.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            Dialog dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(
                                DialogInterface dialog,
                                int which)
                        {
                            // Do not display the dialog again.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(
                                DialogInterface dialog)
                        {
                            // Do not display the dialog again.
                            showingTrackInfo = false;
                        }
                    })
                    .create();
            return dialog;
            
        case 3:
            // Dialog for getting track info.
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            // Cancelling the progress dialog stops the running loader and forgets the request;
            // without a loader it does nothing.
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(
                        DialogInterface dialog)
                {
                    if (infoLoader != null)
                    {
                        infoLoader.cancel(true);
                        infoLoader = null;
                        gettingTrackInfo = null;
                        removeDialog(3);
                    }
                }
            }); 
            return progressDialog;
        }
        
        return super.onCreateDialog(id);
    }

    /**
     * Inflates the options menu. Share is pinned to the toolbar or removed. The refresh item is
     * kept only when the playlist needs it, and an animation requested earlier is started now that
     * the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(
            Menu menu) 
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        
        if (shareVisible)
        {
            // Set the share icon and ensure that it is always visible.
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }
        
        if (needRefreshAction)
        {
            // Get the refresh action if it is available.
            refreshItem = menu.findItem(R.id.refresh);
            
            // Show the progress if it was started 
            // while the action was not ready to display.
            if (showRefreshProgress)
            {
                // startRefreshAnimation expands the item now that refreshItem is set and clears
                // the deferred flag.
                startRefreshAnimation();
            }
        }
        else
        {
            // Clearing refreshItem makes later start and stop calls only change the flag.
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        
        // The superclass variant takes the inflater and a false flag.
        boolean allowSuper = super.onCreateOptionsMenu(
                inflater, 
                menu, 
                false
        );
        return allowSuper;
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        
        LinearLayout bannerLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, bannerLayout);
    }

    /**
     * Cancels any running info loader and stops the blink timer before the superclass tears the
     * activity down; audioService is dropped here rather than in onStop.
     */
    @Override
    protected void onDestroy()
    {
        if (infoLoader != null)
        {
            infoLoader.cancel(true);
            infoLoader = null;
        }
        gettingTrackInfo = null;
        audioService = null;
        
        if (blinkTimer != null)
        {
            blinkTimer.stop();
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(
            MenuItem item)
    {
        // Set for items handled completely here, which then return true without consulting the
        // superclass.
        boolean done = false;
        
        switch (item.getItemId())
        {
        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;
            
        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;
            
        // Repeat items take effect only while a playlist exists.
        case R.id.repeat_mode_off:
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                done = true;
            }
            break;
            
        case R.id.repeat_mode_single:
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                done = true;
            }
            break;
            
        case R.id.repeat_mode_all:
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                done = true;
            }
            break;
            
        case R.id.goto_current_track:
            Toast.makeText(
                    Radio131161.this,
                    R.string.no_current_track,
                    Toast.LENGTH_LONG).show();
            done = true;
            break;
            
        // The list position is saved before expanding so setupList can scroll back to it after
        // PLAYLIST_EXPANDED.
        case R.id.refresh:
            savePlaybackState();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            done = true;
            break;
            
        // Share describes what the service is playing when it is active, adding the uri of a
        // remote item; otherwise the current row of this list; otherwise it falls back to the app
        // name. Text equal to no_track is not shared.
        case R.id.share:
            String listeningTo = "";
            if (audioService != null && audioService.isActive())
            {
                String text = audioService.getNowPlayingText();
                if (text != null && 
                    text.length() > 0 && 
                    !text.equals(getString(R.string.no_track)))
                {
                    listeningTo = getString(R.string.listening_to, text);
                }
                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null && currentItem.isRemote())
                {
                    if (listeningTo.length() > 0)
                    {
                        listeningTo += " ";
                    }
                    listeningTo += currentItem.uri;
                }
            }
            else if (playlist != null && playlist.getCurrentIndex() != -1)
            {
                listeningTo = describeItem(playlist.getCurrentItem());
            }
            listeningTo = listeningTo.length() == 0 ?
                    getString(R.string.listening_to, AppInfo.getAppName(this, accentColor)) :
                    listeningTo;
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, listeningTo);
            startActivity(intent);
            done = true;
            break;
            
        case R.id.stop:
            if (audioService != null)
            {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
            done = true;
            break;
        }
        
        if (!done)
        {
            if (super.onOptionsItemSelected(item))
            {
                return true;
            }
        }
        else
        {
            return true;
        }
        return false;
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        
        // Saves the first fully visible row and the player state each time the screen leaves the
        // foreground.
        savePlaybackState();
        
        retainingInstance = false;
    }

    /**
     * Dialog 2 fills its sections. Each section is hidden when its field is null or empty. Dialog
     * 3 starts the loader: live streams use StreamInfoTask, assets use AssetInfoTask, and other
     * items use MetadataTask.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        // The superclass runs first; then the dialog's content or its loader is set up.
        super.onPrepareDialog(id, dialog);
        
        switch (id)
        {
        case 2:
            // Only prepared while showingTrackInfo is set; OK and cancel clear that flag.
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView text = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (text != null)
                {
                    // A missing or empty title shows the track_has_no_title text instead.
                    text.setText((this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) ? 
                                 this.trackInfoTitle :
                                 getString(R.string.track_has_no_title));
                }
                
                // Show the track artist if it is available.
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                View artistText = trackInfoView.findViewById(R.id.artist_text);
                // Each section has a heading, a divider line and a text view, all shown or hidden
                // together, so an empty field leaves no gap.
                if (this.trackArtist == null || 
                    this.trackArtist.length() == 0)
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }
                    if (artistText != null)
                    {
                        artistText.setVisibility(View.GONE);
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null)
                    {
                        ((TextView)artistText).setText(trackArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                View albumText = trackInfoView.findViewById(R.id.album_text);
                if (trackAlbum == null || this.trackAlbum.length() == 0)
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }
                    if (albumText != null)
                    {
                        albumText.setVisibility(View.GONE);
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null)
                    {
                        ((TextView)albumText).setText(trackAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                View yearText = trackInfoView.findViewById(R.id.year_text);
                if (trackYear == null || this.trackYear.length() == 0)
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }
                    if (yearText != null)
                    {
                        yearText.setVisibility(View.GONE);
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null)
                    {
                        ((TextView)yearText).setText(trackYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                View shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackShoutcast == null || this.trackShoutcast.length() == 0)
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null)
                    {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null)
                    {
                        ((TextView)shoutcastText).setText(trackShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                View descriptionText = trackInfoView.findViewById(R.id.description_text);
                if (trackDescription == null || this.trackDescription.length() == 0)
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }
                    if (descriptionText != null)
                    {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null)
                    {
                        ((TextView)descriptionText).setText(trackDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        
                        // Restore the scroll position of the dialog.
                        final ScrollView scroll = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        
                        // The scroll position is restored only when the description section is
                        // shown, and through post so it runs after the dialog has been laid out.
                        if (scroll != null)
                        {
                            scroll.post(new Runnable()
                            {
                                @Override
                                public final void run()
                                {
                                    scroll.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
            }
            break;
            
        // Starts fetching info for gettingTrackInfo and stores the loader in infoLoader so
        // cancelling the dialog or onDestroy can stop it.
        case 3:
            if (gettingTrackInfo != null)
            {
                final AudioItem finalGettingTrackInfo = gettingTrackInfo;
                
                if (finalGettingTrackInfo.trackType.isLiveStream())
                {
                    // A uri that failed before skips the network and shows the track info dialog
                    // straight away with empty station info.
                    if (isNewBadHtml(finalGettingTrackInfo.uri))
                    {
                        gettingTrackInfo = finalGettingTrackInfo;
                        // The screen's own listener stays; Radio131161StreamInfoListener, which
                        // also handles a failure, is used.
                        StreamInfoTaskReceiver inlineStreamListener = new StreamInfoTaskReceiver()
                        {
                            @Override
                            public final void onComplete(StreamInfoTask task,
                                    StationInfo stationInfo)
                            {
                                // An empty result records the uri in lastBadHtml so later requests
                                // for that stream show empty info at once.
                                if (stationInfo == null || stationInfo == StationInfo.empty())
                                {
                                    // Save the last bad HTML so we do not try again.
                                    lastBadHtml = finalGettingTrackInfo.uri;
                                }
                                showTrackInfo(finalGettingTrackInfo, stationInfo);
                            }

                            @Override
                            public final void onError(StreamInfoTask task)
                            {
                            }
                        };
                        // The task's listener is the one constructed here with this activity and
                        // the item; the stream uri is its only parameter.
                        StreamInfoTask streamTask = new StreamInfoTask(new Radio131161StreamInfoListener(this, finalGettingTrackInfo));
                        infoLoader = streamTask;
                        // Try to get info about the stream.
                        streamTask.execute(new String[] {finalGettingTrackInfo.uri});
                    }
                    else
                    {
                        // Display the track info right away.
                        showTrackInfo(finalGettingTrackInfo, StationInfo.empty());
                    }
                }
                else
                {
                    gettingTrackInfo = finalGettingTrackInfo;
                    
                    // The screen's own listener stays; Radio131161TrackInfoLoadedCallback, which
                    // reads the tags, is used.
                    StreamInfoTaskReceiver inlineInfoListener = new StreamInfoTaskReceiver()
                    {
                        @Override
                        public final void onComplete(StreamInfoTask task,
                                StationInfo info)
                        {
                            showTrackInfo(finalGettingTrackInfo, info);
                        }

                        @Override
                        public final void onError(StreamInfoTask task)
                        {
                        }
                    };
                    // The listener is shared by the asset path and the metadata path below.
                    MetadataReceiver infoListener = new Radio131161TrackInfoLoadedCallback(this, finalGettingTrackInfo);
                    
                    if (finalGettingTrackInfo.isAsset())
                    {
                        AssetInfoTask assetTask = new AssetInfoTask(infoListener);
                        infoLoader = assetTask;
                        
                        try
                        {
                            // Try to get info about the asset from its metadata.
                            String trackPath = finalGettingTrackInfo.uri;
                            // An asset path is joined from the playlist folder and the item uri.
                            // Example: folder "tracks" and uri "a.mp3" give "tracks/a.mp3"; a null
                            // or empty folder leaves the uri as it is.
                            String playlistPath = playlist != null ? playlist.folder : null;
                            String combined = null;
                            if (playlistPath != null && !"".equals(playlistPath))
                            {
                                combined = playlistPath + "/" + trackPath;
                            }
                            else
                            {
                                combined = trackPath;
                            }
                            // openFd throws IOException for an asset that is missing or cannot be
                            // opened as a file descriptor, which the catch below turns into the
                            // default info display.
                            assetTask.execute(new AssetFileDescriptor[] {getAssets().openFd(combined)});
                        }
                        catch (IOException e)
                        {
                            // If we couldn't even open the asset then display error info.
                            e.printStackTrace();
                            // The request is forgotten before the default info is posted, and the
                            // uri is recorded as bad inside the posted runnable.
                            infoLoader = null;
                            gettingTrackInfo = null;
                            if (handler != null)
                            {
                                handler.post(new Runnable()
                                {
                                    @Override
                                    public final void run()
                                    {
                                        new Radio131161DefaultTrackInfoRunnable(Radio131161.this, finalGettingTrackInfo).run();
    
                                        // Save the last bad HTML so we do not try again.
                                        lastBadHtml = finalGettingTrackInfo.uri;
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        MetadataTask htmlTask = new MetadataTask(infoListener);
                        infoLoader = htmlTask;
                        htmlTask.execute(new String[] {finalGettingTrackInfo.uri});
                    }
                }
            }
            else
            {
                // Without a pending item the error runnable is posted so the user gets an error
                // message instead of a progress dialog with nothing behind it.
                if (handler != null)
                {
                    handler.post(new Radio131161TrackInfoErrorRunnable(this));
                }
            }
            break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(
            Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Receives the permission result for request codes 1 to 3 from requestStoragePermission and
     * sets the matching sound for the stored position. A denial does nothing, and the pending
     * fields are cleared for every result.
     */
    @Override
    public void onRequestPermissionsResult(
            int requestCode, 
            String[] permissions, 
            int[] grantResults)
    {
        switch (requestCode)
        {
        case 1: 
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                // Go ahead and set it now that the permission is granted.
                setRingtone(pendingRequestMode, RINGTONE);
            }
            break;
            
        case 2:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                // Go ahead and set it now that the permission is granted.
                setRingtone(pendingRequestMode, NOTIFICATION);
            }
            break;
            
        case 3:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                // Go ahead and set it now that the permission is granted.
                setRingtone(pendingRequestMode, ALARM);
            }
            break;
            
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        pendingRequestCode = -1;
        pendingRequestMode = -1;
    }

    /**
     * An expandable list is refreshed when the screen returns: a stored EXPANDED status triggers
     * another expansion, and SAVED triggers a load with a one-day maximum age.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        
        if (playlistExpandable)
        {
            AdManager.onActivityRestart();

            PlaylistStatus status = Radio131161_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(24 * 60 * 60 * 1000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(
            Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the track info state, refresh flags and title for onCreate. gettingTrackInfo is saved
     * only when a request is under way; onCreate then reads null for the key.
     */
    @Override
    public void onSaveInstanceState(
            Bundle outState)
    {
        super.onSaveInstanceState(outState);
        
        if (gettingTrackInfo != null)
        {
            outState.putParcelable(GETTING_TRACK_INFO, gettingTrackInfo);
        }
        // Save the last bad HTML.
        outState.putString(LAST_BAD_7_HTML, lastBadHtml);
        
        // Save the status of the track info display.
        outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        
        // The scroll offset is read from the live dialog view only while it is showing; otherwise
        // the key is not written and onCreate reads 0.
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = (View)trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        
        outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM, trackAlbum);
        outState.putString(TRACK_INFO_ARTIST, trackArtist);
        outState.putString(TRACK_INFO_YEAR, trackYear);
        outState.putString(TRACK_INFO_SHOUTCAST, trackShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, trackDescription);
        
        outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, showRefreshProgress);
        outState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(STATUS_TEXT, statusText);
    }

    /**
     * Binds to both services and registers the three local receivers, each only when not already
     * done, then refreshes the controls.
     */
    @Override
    protected void onStart() 
    {
        super.onStart();
        
        // The player mode is reread on every start so a preference change made elsewhere applies
        // when the user returns.
        streamMode = PodcastPreferences.getPlayerMode(this);
        
        // Bind to (and if needed also start) the service.
        if (!serviceBound && !serviceBinding)
        {
            // serviceBinding stays true until onStop unbinds, so onStart and playTrack never bind
            // twice while a connection is pending.
            serviceBinding = true;
            Intent intent = new Intent("net.mivorio.dev260045.app515452.audio.action.START", null, this,  AudioService.class);
            intent.putExtra("net.mivorio.dev260045.app515452.extra.PLAYER_TYPE", 3);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);            
        }
        // The cache service is bound with its START action; cacheConnection marks it bound once
        // connected.
        if (!cacheBound)
        {
            bindService(new Intent("net.mivorio.dev260045.app515452.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        
        // Register the receiver for state updates.
        if (audioReceiver == null)
        {
            IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app515452.broadcast.STATE_CHANGED");
            filter.addAction("net.mivorio.dev260045.app515452.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("net.mivorio.dev260045.app515452.broadcast.POSITION_CHANGED");
            filter.addAction("net.mivorio.dev260045.app515452.broadcast.TRACK_CHANGED");
            filter.addAction("net.mivorio.dev260045.app515452.broadcast.ERROR");
            // CATEGORY_DEFAULT is added to each filter.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
            {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app515452.SetRingtoneService.RINGTONE_SET");
            filter.addAction("net.mivorio.dev260045.app515452.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app515452.Radio131161.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.mivorio.dev260045.app515452.Radio131161.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.mivorio.dev260045.app515452.Radio131161.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.mivorio.dev260045.app515452.Radio131161.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.mivorio.dev260045.app515452.Radio131161.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Make sure the titles and playback status are correct.
        updatePlaybackUi();
    }

    /**
     * Mirrors onStart: saves an expandable list unless the manager is busy with it, cancels the
     * cache sync, unbinds both services, unregisters the receivers and clears the cached title and
     * seek bar views.
     */
    @Override
    protected void onStop()
    {
        super.onStop();
        
        // Skipped while the manager is saving or expanding, since that run ends with its own save.
        if (playlistExpandable && 
                !Radio131161_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }

        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound)
        {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Dropping these references makes setTitle and the other lazy lookups find the views again
        // after a restart.
        titleText = null;
        seekBar = null;

        stopRefreshAnimation();
    }
    
    /**
     * A swatch color of -1 leaves the controls background alone; any other value colors the
     * controls bar. The given text color is always passed on to applyToolbarColor.
     */
    @Override
    protected void onToolbarSwatchReady(
            int swatchColor,
            int textColor)
    {
        if (swatchColor != -1)
        {
            toolbarColor = swatchColor;

            LinearLayout controlsRootLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (controlsRootLayout != null)
            {
                controlsRootLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColor(textColor);
    }

    @Override
    protected void onUserLeaveHint()
    {        
    }
    
    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }
    
    private void savePlaybackState()
    {
        // Saving happens only once the layout manager exists.
        if (layoutManager != null)
        {
            // Save the first completely visible list row so that the 
            // position in the list can be restored.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // With no fully visible row, for example in an empty list, the saved index is 0.
            if (listIndex == RecyclerView.NO_POSITION)
            {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt(LIST_INDEX, listIndex);
                    if (playlist != null)
                    {
                        // The player state and current track go to the same activity-private
                        // preferences.
                        editor.putString(PLAYLIST_STATE, playlist.playerState.name());
                        editor.putInt(CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }        
    }
    
    private SharedPreferences getPrefs()
    {
        // A named file separate from getPreferences, so the shuffle and repeat modes stored here
        // are not shared with the list position.
        return getSharedPreferences("net.mivorio.dev260045.app515452.AudioActivity", Context.MODE_PRIVATE);
    }
    
    /**
     * The mode that setShuffleMode saved under PLAYLIST_MODE; without one, the playlist's, then
     * the service's, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        String savedMode = getPrefs().getString(PLAYLIST_MODE, null);
        // A stored name that matches no ShuffleMode makes valueOf throw.
        Playlist.ShuffleMode result = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
        
        if (result == null)
        {
            if (playlist != null)
            {
                result = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                result = audioService.getShuffleMode();
            }
            else
            {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        
        return result;
    }
    
    /** The mode that setRepeatMode saved under REPEAT_MODE, or OFF. */
    private Playlist.RepeatMode getRepeatMode()
    {
        String savedMode = getPrefs().getString(REPEAT_MODE, null);
        // A stored name that matches no RepeatMode makes valueOf throw.
        return savedMode != null ? Playlist.RepeatMode.valueOf(savedMode) : Playlist.RepeatMode.OFF;
    }
    
    /**
     * Brings the cache records in line with the list, once both the list and the cache service are
     * there.
     */
    private void startCacheSync()
    {
        if (playlist != null && audioCacheService != null)
        {
            // Cancelling the previous pass before starting a new one keeps a single pass running;
            // a new task is created each time because an AsyncTask can be executed only once.
            if (cacheSyncTask != null)
            {
                cacheSyncTask.cancel(true);
            }
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = this;
            cacheSyncTask.execute();
        }
    }
    
    /**
     * True only when both exist and the service's playlist isSameAs this one; the receivers, the
     * play buttons and the previous and next buttons all hang on it.
     */
    private boolean isPlayingThisPlaylist()
    {
        return audioService != null && 
               playlist != null && 
               playlist.isSameAs(audioService.getPlaylist());
    }
    
    private void startBlink()
    {
        if (blinkTimer != null)
        {
            blinkTimer.start();
        }
    }
    
    private void stopBlink()
    {
        if (blinkTimer != null && currentTimeView != null)
        {
            blinkTimer.stop();
            // The view is made visible again because the timer may have stopped on an invisible
            // tick. Without a time view the timer is not stopped here.
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }
    
    /**
     * Requests a full expansion of the playlist from the resource arrays. The manager's current
     * playlist is first set to a new list with the fixed id and saved shuffle mode, the manager is
     * told to save after expanding, and the result arrives as PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist()
    {
        // Get the service to expand the playlist.
        Intent intent = new Intent(
                "net.mivorio.dev260045.app515452.Radio131161.PlaylistManager.action.EXPAND", 
                null, 
                getApplicationContext(),
                Radio131161_PlaylistManager.class
        );

        Playlist.Builder builder = new Playlist.Builder(this);
        builder.id = "Radio131161/radio_playlist_515452_260045_131161";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();
        // The current playlist is set before startService, so the manager finds this list when it
        // handles the intent.
        Radio131161_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra(
                "net.mivorio.dev260045.app515452.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio131161_track_files);
        intent.putExtra(
                "net.mivorio.dev260045.app515452.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio131161_track_titles
        );
        intent.putExtra(
                "net.mivorio.dev260045.app515452.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio131161_track_descriptions
        );
        intent.putExtra(
                "net.mivorio.dev260045.app515452.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio131161_track_types
        );
        intent.putExtra(
                "net.mivorio.dev260045.app515452.PlaylistManager.extra.FILENAME",
                "Radio131161_playlist.json"
        );
        intent.putExtra(
                "net.mivorio.dev260045.app515452.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true
        );
        startService(intent);
        // Kick off the animation if possible.
        startRefreshAnimation();
    }

    /**
     * Shows the current playlist: the adapter is created once and later only given the new list.
     * It then starts a cache sync, scrolls to the saved position and runs any pending auto-play
     * once the service is connected.
     */
    private void setupList()
    {
        if (recyclerView == null)
        {
            return;
        }
        
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter == null)
        {
            adapter = new PlaylistAdapter(
                    this, 
                    this,     // ItemClickListener
                    this,     // ContextMenuListener
                    playlist, 
                    R.layout.audio_list_row_radio131161
            );
            recyclerView.setAdapter(adapter);
        }
        else
        {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (playlistAdapter != null)
            {
                playlistAdapter.setPlaylist(playlist);
            }
        }
        // Each new list gets a fresh cache sync, since its rows may differ from the records the
        // last pass corrected.
        startCacheSync();
        
        // Scroll to the last saved list position.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null)
        {
            int index = prefs.getInt(LIST_INDEX, 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(index);
            }
        }
        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                boolean isPlayingThis = playlist.isSameAs(audioService.getPlaylist());
                // Auto-play starts only when the service is stopped, or paused on another list; &&
                // binds tighter than ||, so a service paused on this list is left alone.
                if (audioService.isStopped() || 
                        audioService.isPaused() && !isPlayingThis)
                {
                    playTrack(autoPlayTrack);
                }
                // The requested track is cleared whether or not it played, so it is tried once.
                autoPlayTrack = -1;
            }
            else if (autoPlayFirst)
            {
                boolean isPlayingThis = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || 
                        audioService.isPaused() && !isPlayingThis)
                {
                    playTrack(0);
                }
            }
            else
            {
                // No auto-play was requested, so autoPlayFirst is left as it is.
                return;
            }
            autoPlayFirst = false;
        }
    }
    
    /**
     * Looks the seek bar up again when onStop has cleared it, then zeroes the bar and the time
     * display.
     */
    private void resetSeekBar()
    {
        if (seekBar == null)
        {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null)
        {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }
    
    private void savePlaylist()
    {
        Intent intent = new Intent(
                "net.mivorio.dev260045.app515452.Radio131161.PlaylistManager.action.SAVE", 
                null, 
                this,
                Radio131161_PlaylistManager.class
        );
        intent.putExtra(
                "net.mivorio.dev260045.app515452.PlaylistManager.extra.FILENAME",
                "Radio131161_playlist.json"
        );
        // The current playlist is set before the save request, so the manager writes this screen's
        // list to the file.
        Radio131161_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }
    
    private static String getEventName()
    {
        // Returns "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Without the refresh item the flag stays true, and onCreateOptionsMenu starts the animation
     * once the item exists.
     */
    private void startRefreshAnimation()
    {
        // Set a flag in case the action is not ready...
        showRefreshProgress = true;
        if (refreshItem != null)
        {
            MenuItemCompat.expandActionView(refreshItem);
            showRefreshProgress = false;
        }        
    }
    
    private void stopRefreshAnimation()
    {
        if (refreshItem != null)
        {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        showRefreshProgress = false;
    }

    /**
     * Refreshes the title, time and buttons only when this list is playing in the service;
     * otherwise the controls keep their state. An active service posts progressRunnable while
     * playing; an inactive one shows 0:00.
     */
    private void updatePlaybackUi()
    {
        if (audioService != null && isPlayingThisPlaylist())
        {
            if (audioService.isActive())
            {
                // The title is fetched only when the view reference is null, which playTrack and
                // onStop arrange, so a playing track's text is not reset on every refresh.
                if (titleText == null)
                {
                    setTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                
                setCurrentTime((position != -1) ? TimeFormatter.format(position) : "0:00");
                
                if (audioService.isPlaying())
                {
                    if (currentTimeView != null)
                    {
                        currentTimeView.postDelayed(progressRunnable, 1000);
                    }
                }
            }
            else
            {
                setCurrentTime("0:00");
            }
            updatePlayButtons(audioService.isPlaying());
        }
    }
}
