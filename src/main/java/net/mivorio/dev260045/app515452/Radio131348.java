/*
 * Shows a radio playlist, lets the user play its tracks through a bound AudioService, and keeps
 * each track's cache record in step through a bound AudioCacheService. onStart binds both services
 * and registers three local broadcast receivers; onStop saves the list, cancels the cache sync,
 * unbinds and unregisters them, so code that uses audioService or cacheService checks them for
 * null first. The inherited playlist field is filled in one of two ways:
 * Radio131348_PlaylistManager loads or expands it and announces the result by broadcast, or
 * onCreate builds it directly from resource arrays. Whenever the service holds a list that
 * isSameAs ours, the two sides share one object, and the service is tagged with PLAYER_TYPE_RADIO.
 * Row context-menu actions, the track-info dialogs and the ringtone permission steps pass state
 * between calls through fields such as pendingItem, pendingRequestCode and pendingTrackIndex.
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
import android.media.RingtoneManager;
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
 * Implements the row tap and row context-menu callbacks of PlaylistAdapter, and
 * View.OnClickListener for the play, pause, stop, prev, next, shuffle and repeat controls, which
 * onClick tells apart by view id.
 */
public class Radio131348 extends MivorioActivity implements View.OnClickListener, 
    PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * Request codes for the storage permission request. They also serve as the ringtone option
     * kept in pendingRequestCode, so setRingtoneWithPermission and onRequestPermissionsResult can
     * each map one back to a RingtoneManager type.
     */
    private static final int RINGTONE_PERMISSIONS_REQUEST = 1;
    private static final int NOTIFICATION_PERMISSIONS_REQUEST = 2;
    private static final int ALARM_PERMISSIONS_REQUEST = 3;
    /**
     * Request code for the system write-settings screen, checked in onActivityResult; its value
     * differs from the three permission codes above, so the two kinds of result cannot be
     * confused.
     */
    private static final int WRITE_SETTINGS_PERMISSION_REQUEST = 50;

    /**
     * Ids for the managed dialogs built in onCreateDialog and filled in onPrepareDialog: GET_INFO
     * is the progress dialog shown while metadata loads, TRACK_INFO the dialog that shows the
     * result.
     */
    private static final int TRACK_INFO_DIALOG_ID = 2;
    private static final int GET_INFO_DIALOG_ID = 3;

    /**
     * Context-menu group ids. onCreateItemContextMenu adds each item with one of these as its
     * group and the row position as its item id, and onContextItemSelected switches on the group.
     */
    private static final int ACTION_RINGTONE = 1;
    private static final int ACTION_NOTIFICATION_TONE = 2;
    private static final int ACTION_ALARM_TONE = 3;
    private static final int ACTION_SHARE = 4;
    private static final int ACTION_TRACK_INFO = 6;
    private static final int ACTION_CACHE = 11;
    private static final int ACTION_DOWNLOAD = 12;
    private static final int ACTION_REMOVE = 13;
    private static final int ACTION_PLAY = 14;
    private static final int ACTION_RESUME = 15;
    private static final int ACTION_PAUSE = 16;
    private static final int ACTION_STOP = 17;
    private static final int ACTION_RESET_PROGRESS = 18;
    private static final int ACTION_DELETE = 19;

    /**
     * Player type tag written to audioService.playerType and put in intents each time this screen
     * hands its playlist to the service.
     */
    static final int PLAYER_TYPE_RADIO = 3;

    // One day
    private static final long PLAYLIST_MAX_AGE_MILLIS = 86400000L;

    /**
     * Shared by every instance of this screen; isParentReachable asks it whether the parent screen
     * can be reached.
     */
    private static MivorioActivity.ParentChecker parentHelper = new MivorioActivity.ParentChecker();

    /**
     * Background color of the music controls, taken from onToolbarSwatchReady.
     */
    private int toolbarColor;
    /**
     * Last text given to the track title view. It is saved and restored with the instance state,
     * and it is compared with R.string.no_track to decide whether a stopped player clears the
     * title.
     */
    private String statusText;
    /**
     * Set when the audio binding connects and only nulled in onDestroy, so it can still hold the
     * last service object after onStop has unbound it.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    private AudioCacheApi pendingTask;
    /**
     * The single CacheSyncTask in flight; startCacheSync cancels it before replacing it, and
     * onStop cancels and drops it.
     */
    private CacheSyncTask syncTask;
    /**
     * Content view of the track-info dialog, inflated in onCreateDialog; onPrepareDialog fills it
     * and onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;

    /**
     * Contents of the track-info dialog, filled by showTrackInfo or a metadata callback before
     * showDialog(TRACK_INFO_DIALOG_ID). All of them go into the saved instance state, so a
     * recreated activity can show the dialog again with the same text and scroll position.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose information the GET_INFO dialog is fetching. It is saved as a parcelable, so
     * a recreated activity starts the lookup again, and it is cleared when the lookup ends or is
     * cancelled.
     */
    AudioItem pendingItem;
    /**
     * The running metadata task, cancelled when the progress dialog is cancelled or the activity
     * is destroyed.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Uri of a live stream whose station info came back null. onPrepareDialog starts no new
     * StreamInfoTask for a uri equal to this one and shows empty station info instead.
     */
    volatile String lastBadHtml;

    /**
     * True when the track resources must be expanded through the playlist manager; then the list
     * arrives asynchronously, onStop saves it, and onRestart reloads or re-expands it.
     */
    private boolean playlistExpandable;
    /**
     * Asks for track 0 to play once both the playlist and the service are ready; a pending
     * autoPlayTrack takes priority over it.
     */
    private boolean startPlayOnLoad;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Refresh menu item. It is null until the options menu is built, and stays null when no
     * refresh is needed; showRefreshAction expands its action view.
     */
    private MenuItem refreshItem;
    /**
     * Remembers a refresh spinner asked for before refreshItem existed, so onCreateOptionsMenu can
     * show it later; it is also kept across recreation.
     */
    private boolean showRefreshProgress;
    /**
     * Whether the options menu keeps the refresh item; it is set only from playlistExpandable or
     * from the saved state.
     */
    private boolean refreshNeeded;
    /**
     * True while the track-info dialog is meant to be open. Its OK and cancel handlers clear it,
     * and onCreate passes a max age of 0 to loadPlaylist while it is set.
     */
    boolean showingTrackInfo;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * -1 until onCreate reads the theme color.
     */
    int accentColor = -1;
    /**
     * A ringtone action waiting for a permission or a settings grant: the option (1 to 3) and the
     * row position. Both are -1 when no action is waiting.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    private PlayerMode playbackSource = PlayerMode.STREAM;
    private Toast toast = null;
    /**
     * Tint of the controls, translucent white until applyToolbarColor replaces it with a color
     * from the toolbar theme or the swatch.
     */
    private int currentColor = 0xDFFFFFFF;
    private int secondaryColor = 0xDFFFFFFF;
    /**
     * serviceBound turns true in onServiceConnected. bindRequested stops onStart and playTrack
     * from binding twice before the connection arrives. onStop clears both.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Which sound actions the row menu offers; as initialized here, only share is on.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    /**
     * Keeps the share action in the toolbar; when false, onCreateOptionsMenu removes it.
     */
    private boolean shareMenuVisible = true;
    /**
     * The visibility the next blink tick gives the time view; each tick flips it.
     */
    private boolean blinkVisible = false;
    /**
     * Created on the thread that constructs the activity, the main thread, so everything posted to
     * it runs there.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation read at the end of onCreate.
     */
    private int lastRotation = -1;
    /**
     * Row index from the AutoPlayTrack intent extra on a fresh start, or -1 for none. It takes
     * effect once, as soon as both the list and the service exist, and then goes back to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Binding to AudioService. On connect it reconciles the two playlists: if the service already
     * holds a non-empty list that isSameAs ours, this screen switches to the service's object so
     * both share the same current index and state; otherwise it gives the service our list. A
     * pending auto-play row, or else startPlayOnLoad, is played last.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The service object is read from the binder's serviceRef; the null checks below also
            // cover the case where that reference yields null.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            // Shows the service's title, time and play or pause button before anything else
            // changes.
            refreshPlaybackState();
            if (audioService != null && isPlayingPlaylist()) {
                AudioService.PlaybackState state = audioService.getState();
                // If our list is paused, the time text starts blinking at once.
                if (state == AudioService.PlaybackState.Paused) {
                    startBlinking();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();  // local service playlist object
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // Taking the service's object instead of keeping ours means later changes to
                    // the current index, shuffle or repeat mode act on the very list the service
                    // plays.
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = PLAYER_TYPE_RADIO;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                } else {  // Empty playlist, initialize the service with ours
                    audioService.setPlaylist(playlist);
                    audioService.playerType = PLAYER_TYPE_RADIO;
                    audioService.setAutoResume(false);
                }
                if (autoPlayTrack >= 0) {  // Overrides startPlayOnLoad
                    playTrack(autoPlayTrack);
                    // Example: opened with AutoPlayTrack 2, the connection plays row 2 and clears
                    // both autoPlayTrack and startPlayOnLoad, so setupPlaylistAdapter does not
                    // start playback a second time.
                    autoPlayTrack = -1;
                    startPlayOnLoad = false;
                } else if (startPlayOnLoad) {
                    playTrack(0);
                    startPlayOnLoad = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Binding to AudioCacheService. On connect it calls switchFile with audio_cache.dat and then
     * mergeFile with this screen's own file, in that order, before the first cache sync reads the
     * records.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            cacheService.switchFile("audio_cache.dat");
            cacheService.mergeFile("Radio131348_cache.dat");
            // startCacheSync needs both the list and the cache service; whichever of them arrives
            // second starts the sync, here or in setupPlaylistAdapter.
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // The pending cache task is dropped together with the binding.
            pendingTask = null;
        }
    };

    // Blinks the current time while paused
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Each tick flips the time view between visible and invisible; while the view has not
            // been looked up yet, the tick does nothing and the toggle state is kept.
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Reads the position from the service once a second and reposts itself on whichever view
     * exists. It stops simply by not reposting once playback is no longer running. A position of
     * -1 shows 0:00 and gives the seek bar -1, which SeekBar clamps to its minimum.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    // Reposting only while playing ends the loop on pause or stop;
                    // refreshPlaybackState starts it again.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                        currentTimeView.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Receives the RINGTONE_SET and ERROR broadcasts of SetRingtoneService, registered in onStart.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        public SetRingtoneReceiver() { }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"net.mivorio.dev260045.app515452.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "net.mivorio.dev260045.app515452.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver() { }

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Updates the controls from the local broadcasts of AudioService. Every broadcast is ignored
     * unless the service's list is ours, so playback started from another screen does not repaint
     * this one.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() { }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingPlaylist()) {  // Only react while our playlist is playing
                return;
            }
            if ("net.mivorio.dev260045.app515452.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("net.mivorio.dev260045.app515452.extra.STATE");
                intent.getIntExtra("net.mivorio.dev260045.app515452.extra.PLAYER_TYPE", 0);
                // Enum valueOf throws IllegalArgumentException for an unknown name and
                // NullPointerException for a missing extra, so the service has to send a valid
                // STATE name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                // A new track is starting: show its title, switch to the pause button, end any
                // blinking and zero the progress.
                case Preparing:
                    if (audioService != null)
                        setTrackTitle(audioService.getNowPlayingText());
                    updatePlayButtons(true);
                    stopBlinking();
                    if (seekBar != null)
                        seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                    break;

                // A stopped player resets progress and clears the title, unless the title is the
                // no_track text, which stays as it is.
                case Stopped:
                    resetProgress();
                    updatePlayButtons(false);
                    stopBlinking();
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle("");
                    }
                    break;

                // refreshPlaybackState restarts the once-a-second progressUpdater.
                case Playing:
                    refreshPlaybackState();
                    updatePlayButtons(true);
                    stopBlinking();
                    break;

                case Paused:
                    updatePlayButtons(false);
                    startBlinking();
                    break;

                default:
                    break;
                }
                // Every state broadcast rebinds all rows, not only the current one.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("net.mivorio.dev260045.app515452.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position extra defaults to 0 when absent; the seek bar, when found, and
                    // the time text both follow it.
                    int position = intent.getIntExtra("net.mivorio.dev260045.app515452.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("net.mivorio.dev260045.app515452.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("net.mivorio.dev260045.app515452.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("net.mivorio.dev260045.app515452.extra.NOW_PLAYING_TEXT");
                // Example: an empty or missing text shows no_track. A real title that arrives
                // while the service is Stopped, and while the shown title is not no_track, becomes
                // an empty string, which matches the clearing done on Stopped.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    nowPlaying = "";
                }
                setTrackTitle(nowPlaying);
            } else if ("net.mivorio.dev260045.app515452.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do
            } else if ("net.mivorio.dev260045.app515452.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("net.mivorio.dev260045.app515452.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Handles the playlist manager's results. LOADED and EXPANDED both take
     * Radio131348_PlaylistManager.getCurrentPlaylist(), apply the saved repeat and shuffle modes,
     * hand the list to the service and rebind the rows. NOT_LOADED starts an expansion from the
     * resource arrays, and an ERROR carrying ERROR_EXPANDING ends the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public PlaylistManagerReceiver() { }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.mivorio.dev260045.app515452.Radio131348.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced: the service gets the new list only when it
                // held none or was playing our old one, so a list from another screen is left
                // alone.
                boolean setService = audioService != null &&
                                  (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));  // Null means uninitialized
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist loadedPlaylist = Radio131348_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    // Repeat and shuffle follow the saved modes, whatever was stored in the file.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    updateServicePlaylist(playlist);
                    setupPlaylistAdapter();
                    // A loaded list is saved again at once; the expanded branch below has no save
                    // call, because the expand intent already carries SAVE_AFTER_EXPANDING.
                    savePlaylist();
                    if (setService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE_RADIO;
                    }
                    refreshPlaybackState();
                    if (audioService != null && isPlayingPlaylist() &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("net.mivorio.dev260045.app515452.Radio131348.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved list: build it from the resource arrays instead; the result
                // arrives as PLAYLIST_EXPANDED.
                startPlaylistExpand();
            } else if ("net.mivorio.dev260045.app515452.Radio131348.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean setService = audioService != null &&
                                  (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));  // Null means uninitialized
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist expandedPlaylist = Radio131348_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    updateServicePlaylist(playlist);
                    setupPlaylistAdapter();
                    if (setService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE_RADIO;
                    }
                }
                // Runs even when getCurrentPlaylist returned null, so a failed expansion still
                // ends the spinner.
                hideRefreshAction();
            } else if (!"net.mivorio.dev260045.app515452.Radio131348.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "net.mivorio.dev260045.app515452.Radio131348.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // The status name must be a PlaylistStatus constant, since valueOf throws for
                    // any other name.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                    case ERROR_SAVING:
                    case ERROR_LOADING:
                        break;
                    case ERROR_EXPANDING:
                        hideRefreshAction();
                        break;
                    default:
                        break;
                    }
                }
            }
        }
    }

    /**
     * Background pass that makes each row's cache record agree with the disk and with the player,
     * and returns whether any record changed so onPostExecute can redraw the list. It reads the
     * activity's fields through radio, which startCacheSync sets before execute. With the audio
     * service present it also marks the current row's play state and stops stale play marks;
     * without it, it only reconciles the downloaded flags.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio131348 radio;

        @Override
        protected final Object doInBackground(Object... params) {
            // Runs in background thread
            boolean changed = false;
            // Both the list and the cache service must be present; otherwise the result is false
            // and nothing is redrawn.
            if (radio.playlist != null && radio.cacheService != null) {
                final boolean isCachingEnabled = CachePolicy.isCacheEnabled();
                final boolean autoDownload = CachePolicy.isQueueEnabled();
                if (radio.audioService != null) {
                    boolean isNowPlaying = radio.playlist.isSameAs(radio.audioService.getPlaylist());
                    // When another list is playing, AudioItem.empty() is used as the current item,
                    // so no row of ours counts as the current song.
                    AudioItem currentItem = isNowPlaying ? radio.audioService.getCurrentItem() : AudioItem.empty();
                    int itemCount = radio.playlist.size();
                    // isCancelled is checked on every row, so a cancel from startCacheSync or
                    // onStop ends the loop early, and onPostExecute then ignores the result.
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem item = radio.playlist.getItem(i);
                        if (item != null) {
                            String fromUri = item.uri;
                            boolean currentSong = item.isSameTrack(currentItem);
                            if (radio.cacheService.hasItem(fromUri)) {
                                CacheItem cacheItem = radio.cacheService.getItem(fromUri);
                                // Example: a record flagged downloaded whose file is gone, or with
                                // caching turned off, loses the flag; a record in state DOWNLOADED
                                // but not flagged gets the flag if its file exists and is
                                // otherwise reset to NONE.
                                if (cacheItem.downloaded) {
                                    if (!(isCachingEnabled && radio.cacheFileExists(cacheItem.fileName))) {
                                        radio.cacheService.setDownloaded(fromUri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (isCachingEnabled && radio.cacheFileExists(cacheItem.fileName))
                                        radio.cacheService.setDownloaded(fromUri, true);
                                    else
                                        radio.cacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
                                    changed = true;
                                }
                                CacheItem.CacheState itemState = cacheItem.state;
                                // With the download queue turned on, queued rows that are
                                // downloadable and not live streams start downloading from here.
                                if (autoDownload && itemState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.trackType.isLiveStream())
                                        radio.cacheService.downloadFile(item.uri);
                                } else if ((itemState == CacheItem.CacheState.PLAYING || itemState == CacheItem.CacheState.STREAMING)
                                        && (!isNowPlaying || !currentSong)) {
                                    radio.cacheService.setStatus(fromUri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current row gets STREAMING, PLAYING or PAUSED from the live
                            // player even if it had no cache record; changed is then true on every
                            // pass while it plays, so the rows are rebound each time.
                            if (isNowPlaying && currentSong) {
                                if (radio.audioService.isPlaying()) {
                                    if (radio.audioService.isStreaming()) {
                                        radio.cacheService.setStatus(fromUri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        radio.cacheService.setStatus(fromUri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (radio.audioService.isPaused()) {
                                    radio.cacheService.setStatus(fromUri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a player only the downloaded flag and the DOWNLOADED state are
                    // reconciled, as in the branch above; rows that need no change continue
                    // without setting changed.
                    int itemCount = radio.playlist.size();
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem item = radio.playlist.getItem(i);
                        if (item != null) {
                            String fromUri = item.uri;
                            if (radio.cacheService.hasItem(fromUri)) {
                                CacheItem cacheItem = radio.cacheService.getItem(fromUri);
                                if (cacheItem.downloaded) {
                                    if (isCachingEnabled && radio.cacheFileExists(cacheItem.fileName))
                                        continue;
                                    radio.cacheService.setDownloaded(fromUri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                        continue;
                                    if (isCachingEnabled && radio.cacheFileExists(cacheItem.fileName))
                                        radio.cacheService.setDownloaded(fromUri, true);
                                    else
                                        radio.cacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            // The result is boxed because the task is untyped and onPostExecute casts it back to
            // Boolean.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {

        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // Skipped after a cancel and when nothing changed, so a sync that finds every record
            // in order does not rebind the rows.
            if (!isCancelled() && changed && radio.recyclerView != null) {
                RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * True only for a non-empty file name whose path from cacheService.getCachePath exists on
     * disk; false whenever the cache service is unbound.
     */
    private boolean cacheFileExists(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getCachePath(fileName)).exists();
    }

    /**
     * Asks Radio131348_PlaylistManager to read Radio131348_playlist.json; the answer comes back as
     * a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast. maxAgeMillis goes into the
     * MAX_AGE_MILLISECS extra: PLAYLIST_MAX_AGE_MILLIS normally, 0 from onCreate when a track-info
     * dialog is showing or being restored.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent msgIntent = new Intent("net.mivorio.dev260045.app515452.Radio131348.PlaylistManager.action.LOAD", null, this, Radio131348_PlaylistManager.class);
        msgIntent.putExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.FILENAME", "Radio131348_playlist.json");
        msgIntent.putExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(msgIntent);
    }

    /**
     * Both buttons share one listener, which tells them apart by its which argument
     * (BUTTON_POSITIVE or BUTTON_NEGATIVE); back or a tap outside goes to cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Ends a lookup and shows its result: it clears the task and pending item, then removes the
     * progress dialog and fills the dialog fields from the item and, for a stream, from
     * stationInfo. Example: station info with song title X gives the item title, two line breaks
     * and X as the title, plus five status lines in trackInfoShoutcast. Artist, album and year are
     * always empty on this path.
     */
    void showTrackInfo(final AudioItem audioItem, final StationInfo stationInfo) {
        trackInfoTask = null;
        pendingItem = null;
        if (handler != null) {
            // Posted to the main-thread handler, so the dialog calls run there whichever thread
            // calls this method.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(GET_INFO_DIALOG_ID);

                    // Null or empty station info gives only the item title and an empty station
                    // text, which makes onPrepareDialog hide that section.
                    if (stationInfo == null || stationInfo == StationInfo.empty()) {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    } else {
                        String lineSeparator = System.getProperty("line.separator");
                        if (stationInfo.getSongTitle().length() > 0) {
                            trackInfoTitle = audioItem.title + lineSeparator + lineSeparator + stationInfo.getSongTitle();
                        } else {
                            trackInfoTitle = audioItem.title;
                        }
                        StringBuilder builder = new StringBuilder();
                        // Any non-zero serverStatus counts as online.
                        builder.append(getString(stationInfo.serverStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline));
                        builder.append(lineSeparator);
                        builder.append(getString(R.string.metadata_current_listeners, stationInfo.currentListeners, stationInfo.uniqueListeners));
                        builder.append(lineSeparator);
                        builder.append(getString(R.string.metadata_peak_listeners, stationInfo.peakListeners));
                        builder.append(lineSeparator);
                        builder.append(getString(R.string.metadata_max_listeners, stationInfo.maxListeners));
                        builder.append(lineSeparator);
                        builder.append(getString(R.string.metadata_bitrate, stationInfo.bitrate));
                        trackInfoShoutcast = builder.toString();
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog calls onPrepareDialog, which reads the fields set above, so they
                    // must be filled before this call.
                    showDialog(TRACK_INFO_DIALOG_ID);
                    isNewHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * False for a null uri and for the uri kept in lastBadHtml; true for any other uri.
     */
    private boolean isNewHtml(String uri) {
        return (uri != null && !uri.equals(lastBadHtml));
    }

    // Hands the new playlist to the service, keeping the service's current track where possible
    private void updateServicePlaylist(Playlist newPlaylist) {
        // Leaves the service untouched when either the service or the new list is missing.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                // When the service's list does not match ours, it is replaced only if it is the
                // same playlist as the new one; a list belonging to something else makes this
                // method return without touching the service.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist))
                        return;
                    // Start from the service's index; if that is -1 or no longer holds the item
                    // the service plays, look the playing item up in the new list, first as an
                    // item and then by its uri.
                    int serviceTrack = servicePlaylist.getCurrentIndex();
                    if (serviceTrack == -1 || !AudioItem.areSame(servicePlaylist.getItem(serviceTrack), audioService.getCurrentItem())) {
                        AudioItem nowPlaying = audioService.getCurrentItem();
                        if (nowPlaying != null) {
                            serviceTrack = newPlaylist.indexOf(nowPlaying);
                            if (serviceTrack == -1)
                                serviceTrack = newPlaylist.indexOf(nowPlaying.uri);
                        } else
                            serviceTrack = -1;
                    }
                    // Example: the service plays row 5 and the new list has moved that track to
                    // row 2, so the new list's current index becomes 2; a track that is not found
                    // (-1) leaves the current index as it was.
                    if (newPlaylist.isValidIndex(serviceTrack))
                        newPlaylist.setCurrentIndex(serviceTrack);
                }
                // The new list takes over the service's player state, which savePlaylistState
                // later writes out.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = PLAYER_TYPE_RADIO;
        }
    }

    /**
     * Starts an EXPAND of the track resources. A playlist built from only the id and modes is
     * handed to the manager first, then the four resource arrays go in the intent; the manager
     * saves the result and broadcasts PLAYLIST_EXPANDED or ERROR, and the refresh spinner shows
     * until then.
     */
    private void startPlaylistExpand() {
        Intent msgIntent = new Intent("net.mivorio.dev260045.app515452.Radio131348.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio131348_PlaylistManager.class);
        Playlist.Builder plb = new Playlist.Builder(this);
        plb.id = "Radio131348/radio_playlist_515452_260045_131348";
        plb.expandMode = Playlist.ExpandMode.AUTOMATIC;
        plb.shuffleMode = getPlaylistMode();
        // Repeat starts OFF; the playlist receiver replaces it with the saved repeat mode once the
        // list arrives.
        plb.repeatMode = Playlist.RepeatMode.OFF;
        plb.ownerClassName = getClass().getName();
        Radio131348_PlaylistManager.setCurrentPlaylist(plb.build());
        msgIntent.putExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.FILES_RES_ID", R.array.Radio131348_track_files);
        msgIntent.putExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio131348_track_titles);
        msgIntent.putExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio131348_track_descriptions);
        msgIntent.putExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio131348_track_types);
        msgIntent.putExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.FILENAME", "Radio131348_playlist.json");
        msgIntent.putExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(msgIntent);
        showRefreshAction();
    }

    /**
     * Binds the current list to the RecyclerView, reusing an existing adapter, then starts a cache
     * sync, scrolls back to the row saved by savePlaylistState and, if the service is present,
     * plays a pending auto-play row. With no RecyclerView it does nothing.
     */
    private void setupPlaylistAdapter() {
        if (recyclerView == null)
            return;
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                playlist, R.layout.audio_list_row_radio131348));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }
        // Needs cacheService too; if the cache binding has not connected yet, cacheConnection
        // starts the sync later.
        startCacheSync();

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {  // Overrides startPlayOnLoad
                boolean isNowPlaying = playlist.isSameAs(audioService.getPlaylist());
                // Auto-play starts only when it interrupts nothing of ours: the service is
                // stopped, or paused on another list. Example: paused on our own list,
                // autoPlayTrack is dropped and playback stays paused.
                if (audioService.isStopped() || (audioService.isPaused() && !isNowPlaying)) {
                    playTrack(autoPlayTrack);
                }
                // Cleared whether or not it played, so a later rebind does not play it again.
                autoPlayTrack = -1;
            } else {
                if (!startPlayOnLoad)
                    return;
                boolean isNowPlaying = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isNowPlaying)) {
                    playTrack(0);
                }
            }
            startPlayOnLoad = false;
        }
    }

    /**
     * Brings the cache records in line with the list, once both the list and the cache service are
     * there.
     */
    private void startCacheSync() {
        if (playlist != null && cacheService != null) {
            // Only one sync at a time: the previous task is cancelled, interrupting its thread,
            // and a new one is made, because an AsyncTask can be executed only once.
            if (syncTask != null)
                syncTask.cancel(true);
            syncTask = new CacheSyncTask();
            // radio must be set before execute, since doInBackground reads everything through it.
            syncTask.radio = this;
            syncTask.execute();
        }
    }

    @Override
    public final void onItemClick(int pos) {
        // Negative positions are ignored.
        if (pos < 0)
            return;
        playTrack(pos);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Sets the list's current index, hands the whole list to the service and sends the play action
     * with that index; the service plays and reports back by broadcast. Nothing is sent when the
     * adapter has no item at that row or no service object exists yet.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            // The index is set before the checks below, so the list remembers the choice even when
            // nothing is sent.
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem thisItem = adapter != null ? (AudioItem) adapter.getItem(position) : null;
        if (thisItem == null || audioService == null)
            return;
        audioService.setPlaylist(playlist);
        audioService.playerType = PLAYER_TYPE_RADIO;
        audioService.setAutoResume(false);
        // The action and class are taken from the running service object, so the intent goes to
        // that same service.
        Intent playServiceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        playServiceIntent.putExtra("net.mivorio.dev260045.app515452.extra.TRACK_INDEX", position);
        startService(playServiceIntent);

        // Forgetting the title view makes the next setTrackTitle look it up again, and
        // refreshPlaybackState rewrites the title only while this is null.
        trackTitleView = null;
        if (!serviceBound) {
            bindRequested = true;
            // Reached when a service object remains from an earlier binding that has since been
            // released; this binds again, and onServiceConnected then refreshes the controls.
            bindService(playServiceIntent, audioConnection, Context.BIND_AUTO_CREATE);
        } else
            refreshPlaybackState();
    }

    /**
     * The text is kept in statusText even when no title view exists yet, so it can still be saved
     * and restored.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Exactly one of play and pause is visible: pause when playing is true and the service plays
     * our list, play in every other case.
     */
    private void updatePlayButtons(boolean playing) {
        boolean showPause = playing && isPlayingPlaylist();
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
    }

    private void startBlinking() {
        if (blinker != null)
            blinker.start();
    }

    /**
     * Sets the time visible after stopping, since the blinker may stop on an invisible tick; does
     * nothing while the time view is unknown.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Looks the seek bar up again if onStop forgot it, then zeroes it and the time text.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null)
            seekBar.setProgress(0);
        setCurrentTimeText("0:00");
    }

    /**
     * Handles the row context menu: the item id is the row position and the group is one of the
     * ACTION_ constants. Most groups return true at once; only ACTION_CACHE with a downloadable
     * item, and play or resume, break out to the shared end below the switch.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position == -1)
            return super.onContextItemSelected(item);  // For header click
        int group = item.getGroupId();

        Intent actionIntent;
        switch (group) {
        // Keeps the row as pendingItem and opens the progress dialog; onPrepareDialog starts the
        // lookup from pendingItem.
        case ACTION_TRACK_INFO:
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null) {
                    audioItem.trackType.isLiveStream();
                    pendingItem = audioItem;
                    showDialog(GET_INFO_DIALOG_ID);
                }
            }
            return true;

        case ACTION_RINGTONE:
            if (ringtoneAllowed) {
                // On Android 6.0 and up, a missing write-settings grant sends the user to the
                // system screen first; onActivityResult then resumes with the stored option and
                // row.
                if (canWriteSettings())
                    setRingtoneWithPermission(RINGTONE_PERMISSIONS_REQUEST, position);
                else
                    requestWriteSettingsPermission(RINGTONE_PERMISSIONS_REQUEST, position);
            }
            return true;

        case ACTION_NOTIFICATION_TONE:
            if (notificationAllowed) {
                if (canWriteSettings())
                    setRingtoneWithPermission(NOTIFICATION_PERMISSIONS_REQUEST, position);
                else
                    requestWriteSettingsPermission(NOTIFICATION_PERMISSIONS_REQUEST, position);
            }
            return true;

        case ACTION_ALARM_TONE:
            if (alarmAllowed) {
                if (canWriteSettings())
                    setRingtoneWithPermission(ALARM_PERMISSIONS_REQUEST, position);
                else
                    requestWriteSettingsPermission(ALARM_PERMISSIONS_REQUEST, position);
            }
            return true;

        // Shares the row's description as plain text through ACTION_SEND; with no list or no item
        // a toast explains instead and nothing is sent.
        case ACTION_SHARE:
            if (shareAllowed) {
                Intent intent = null;
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        String fullText = describeItem(audioItem);
                        if (fullText.length() == 0) {
                            CharSequence appName = AppInfo.getAppName(this, accentColor);
                            fullText = getString(R.string.listening_to, appName);
                        }
                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, fullText);
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if (intent != null)
                    startActivity(intent);
            }
            return true;

        // Downloads the track for playing: it builds a PLAY intent for AudioService carrying the
        // row, player type, playlist id, manager prefix, title and a PendingIntent that reloads
        // the saved list, and passes it to the cache download as the autoplay intent. Live streams
        // and non-downloadable items are skipped.
        case ACTION_CACHE:
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
                    // Each PendingIntent gets its own request code from IdGenerator, so a new one
                    // does not replace an earlier one built from an equal intent that is still
                    // waiting.
                    int generatedId = IdGenerator.next();

                    // This local copy hides the field only inside this case.
                    Playlist playlist = this.playlist;
                    String trackTitle = audioItem.title;
                    Intent doneIntent = new Intent("net.mivorio.dev260045.app515452.audio.action.PLAY",
                            null, this, AudioService.class);
                    doneIntent.putExtra("net.mivorio.dev260045.app515452.extra.TRACK_INDEX", position);
                    doneIntent.putExtra("net.mivorio.dev260045.app515452.extra.PLAYER_TYPE", PLAYER_TYPE_RADIO);
                    if (playlist != null)
                        doneIntent.putExtra("net.mivorio.dev260045.app515452.extra.PLAYLIST_ID", playlist.id);
                    doneIntent.putExtra("net.mivorio.dev260045.app515452.extra.PLAYLIST_MANAGER_PREFIX",
                            Radio131348_PlaylistManager.getActionPrefix());
                    if (trackTitle != null && !trackTitle.isEmpty())
                        doneIntent.putExtra("net.mivorio.dev260045.app515452.extra.TITLE", trackTitle);
                    Intent loadIntent = Radio131348_PlaylistManager.createLoadIntent(this, "Radio131348_playlist.json");
                    doneIntent.putExtra("net.mivorio.dev260045.app515452.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this,
                                    IdGenerator.next(), loadIntent, 0));
                    PendingIntent doneResultIntent = PendingIntent.getService(this,
                            generatedId, doneIntent, 0);

                    if (doneResultIntent == null) {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }

                    // With the cache service bound the call is direct; otherwise a DOWNLOAD intent
                    // starts the service with the same uri and autoplay intent.
                    if (cacheService != null) {
                        cacheService.download(audioItem.uri, false, true, doneResultIntent);
                    } else {
                        actionIntent = new Intent("net.mivorio.dev260045.app515452.AudioCache."
                                + "action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        actionIntent.putExtra("net.mivorio.dev260045.app515452.extra.FROM_URI", audioItem.uri);
                        actionIntent.putExtra("net.mivorio.dev260045.app515452.extra.AUTOPLAY", true);
                        actionIntent.putExtra("net.mivorio.dev260045.app515452.extra.AUTOPLAY_INTENT", doneResultIntent);
                        startService(actionIntent);
                    }
                    break;
                }
            }
            return true;

        case ACTION_DOWNLOAD:
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
                    // Like ACTION_CACHE but with autoplay off, so the file is only stored.
                    if (cacheService != null) {
                        cacheService.downloadFile(audioItem.uri);
                    } else {
                        actionIntent = new Intent("net.mivorio.dev260045.app515452.AudioCache."
                                + "action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        actionIntent.putExtra("net.mivorio.dev260045.app515452.extra.FROM_URI", audioItem.uri);
                        // No autoplay
                        actionIntent.putExtra("net.mivorio.dev260045.app515452.extra.AUTOPLAY", false);
                        startService(actionIntent);
                    }
                }
            }
            return true;

        // Cancels the row's download; this needs the bound cache service and has no intent
        // fallback.
        case ACTION_REMOVE:
            if (playlist != null && cacheService != null) {
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null) {
                    cacheService.cancelDownload(audioItem.uri);
                }
            }
            return true;

        // Play and resume both run playTrack for the row.
        case ACTION_PLAY:
        case ACTION_RESUME:
            playTrack(position);
            break;

        // Pause, stop and reset act on the player only when the row is the current track of the
        // list the service plays; on any other row pause and stop do nothing.
        case ACTION_PAUSE:
            if (audioService != null && playlist != null) {
                boolean isNowPlaying = playlist.isSameAs(audioService.getPlaylist());
                if (isNowPlaying && playlist.isCurrentIndex(position)) {
                    audioService.playerType = PLAYER_TYPE_RADIO;
                    audioService.setAutoResume(false);
                    actionIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(actionIntent);
                }
            }
            return true;

        case ACTION_STOP:
            if (audioService != null && playlist != null) {
                boolean isNowPlaying = playlist.isSameAs(audioService.getPlaylist());
                if (isNowPlaying && playlist.isCurrentIndex(position)) {
                    audioService.playerType = PLAYER_TYPE_RADIO;
                    audioService.setAutoResume(false);
                    actionIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(actionIntent);
                }
            }
            return true;

        // Example: on the playing row the player rewinds and the row's saved progress goes to 0;
        // on another row only the saved progress is cleared, which needs the cache service.
        case ACTION_RESET_PROGRESS:
            if (audioService != null && playlist != null) {
                boolean changed = false;
                boolean isNowPlaying = playlist.isSameAs(audioService.getPlaylist());
                if (isNowPlaying && playlist.isCurrentIndex(position)) {
                    audioService.playerType = PLAYER_TYPE_RADIO;
                    audioService.setAutoResume(false);
                    // The player is sent back to the start before the cached resume point is
                    // cleared when this row is the track playing.
                    audioService.resetPosition();
                    if (cacheService != null)
                        cacheService.setProgress2(playlist.getUri(position), 0);
                    changed = true;
                } else if (cacheService != null) {
                    cacheService.setProgress2(playlist.getUri(position), 0);
                    changed = true;
                }
                if (changed) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
            return true;

        // Deletes the row's cached file, directly when the cache service is bound and through a
        // DELETE intent otherwise.
        case ACTION_DELETE:
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null) {
                    if (cacheService != null) {
                        cacheService.deleteCachedFile(audioItem.uri);
                    } else {
                        actionIntent = new Intent("net.mivorio.dev260045.app515452.AudioCache."
                                + "action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        actionIntent.putExtra("net.mivorio.dev260045.app515452.extra.FROM_URI", audioItem.uri);
                        startService(actionIntent);
                    }
                }
            }
            return true;

        default:
            return super.onContextItemSelected(item);
        }

        getEventName();
        getActivityTitleForAnalytics();
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio131348_activity_title);

        // Inflate controls
        ViewStub musicControlsViewStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsViewStub != null) {
            musicControlsViewStub.setLayoutResource(R.layout.radio_controls);
            // -1 is View.NO_ID, so the inflated layout keeps its own root id.
            musicControlsViewStub.setInflatedId(-1);
            if (musicControlsViewStub.inflate() == null) {
                musicControlsViewStub.setVisibility(View.GONE);
            }
        }
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        if (stopButton == null)
            stopButton = (ImageButton) findViewById(R.id.stop);
        if (stopButton != null)
            stopButton.setOnClickListener(this);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1)
            accentColor = AppInfo.getThemeColor(this);

        boolean isTrackInfoRestored = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // Each key read here must match the one onSaveInstanceState writes.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A lookup cut off by recreation shows up as a restored pendingItem.
            isTrackInfoRestored = (pendingItem != null);
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);
            showRefreshProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null && savedInstanceState == null) {
            // Only a fresh start reads the extra, so a recreated activity does not play the row
            // again.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        startPlayOnLoad = false;

        // If the manager is already busy its broadcast will bring the list, so no new load is
        // started.
        if (!Radio131348_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio131348_track_types, R.array.Radio131348_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                long maxAgeMillis = PLAYLIST_MAX_AGE_MILLIS;
                // 0 is passed instead of the one-day age while a track-info dialog is showing or
                // being restored.
                if (showingTrackInfo || isTrackInfoRestored)
                    maxAgeMillis = 0;
                loadPlaylist(maxAgeMillis);
            } else {
                // A list that needs no expanding is built at once from the four resource arrays
                // and bound right away.
                Playlist.Builder plb = new Playlist.Builder(this);
                plb.id = "Radio131348/radio_playlist_515452_260045_131348";
                Playlist.Builder builder = plb.addTracks(this, R.array.Radio131348_track_files, R.array.Radio131348_track_titles, R.array.Radio131348_track_descriptions, R.array.Radio131348_track_types);
                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.shuffleMode = getPlaylistMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();

                setupPlaylistAdapter();
            }
        } else {
            // Fresh start only: after recreation, playlistExpandable and refreshNeeded were
            // already restored from the bundle.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio131348_track_types, R.array.Radio131348_track_files);
                refreshNeeded = playlistExpandable;
            }
            if (Radio131348_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) 
            lastRotation = display.getRotation();
        // -1 makes applyToolbarColor derive a contrast color from the toolbar theme.
        applyToolbarColor(-1);
    }

    /**
     * Dispatches the control buttons by view id; play, pause and stop need a service object and do
     * nothing without one.
     */
    @Override
    public void onClick(View v) {
        if (v == null)
            return;
        Intent actionIntent;
        switch (v.getId()) {
        case R.id.play:
            if (audioService != null) {
                // Play hands our list to the service and starts at the list's current index, or at
                // 0 when there is no list.
                audioService.setPlaylist(playlist);
                audioService.playerType = PLAYER_TYPE_RADIO;
                Intent playServiceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playServiceIntent.putExtra("net.mivorio.dev260045.app515452.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
                playServiceIntent.putExtra("net.mivorio.dev260045.app515452.extra.PLAYER_TYPE", PLAYER_TYPE_RADIO);
                startService(playServiceIntent);

                getEventName();
                getActivityTitleForAnalytics();
            }
            break;

        case R.id.pause:
            if (audioService != null) {
                actionIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(actionIntent);
            }
            break;

        case R.id.stop:
            if (audioService != null) {
                actionIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(actionIntent);
            }
            break;

        case R.id.prev:
            // Prev and next go through the service while it plays our list; otherwise they only
            // move the list's current index and redraw the rows, so the next play starts from
            // there.
            if (isPlayingPlaylist()) {
                Intent prevServiceIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(prevServiceIntent);
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            break;

        case R.id.next:
            if (isPlayingPlaylist()) {
                Intent nextServiceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(nextServiceIntent);
            } else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            break;

        case R.id.indicator_shuffle:
            Playlist.ShuffleMode shuffleMode = getPlaylistMode();
            // Shuffle toggles between the two modes, starting from the mode getPlaylistMode
            // reports.
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
            break;

        case R.id.indicator_repeat:
            // The cycle goes on from the saved repeat mode: one track, all tracks, off.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
            case OFF:
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                break;

            case ONE_TRACK:
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                break;

            case ALL_TRACKS:
                setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                break;

            default:
                break;
            }
            break;

        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // Share is pinned to the toolbar when shareMenuVisible is set, and removed otherwise.
        if (shareMenuVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else
          menu.removeItem(R.id.share);
        // Refresh is kept only when refreshNeeded; a spinner asked for before the menu existed is
        // shown now that refreshItem is set.
        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            if (showRefreshProgress) {
                showRefreshAction();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // Cancels a running metadata lookup, forgets the pending item and stops the blinker; the
        // service reference is dropped here, the binding having been released in onStop.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        audioService = null;
        if (blinker != null) {
            blinker.stop();
        }
        super.onDestroy();
    }

    /**
     * Checks in order: external storage mounted, a list, a valid row, a track that is not a live
     * stream, and for TYPE_RINGTONE a phone-capable device. Any failure shows a toast, most naming
     * the sound type. Otherwise SetRingtoneService gets the item, the list's folder and the type.
     */
    private void setRingtone(int position, int type) {
        String status = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(status))  {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(position))
                    item = playlist.getItem(position);
                if (item != null) {
                    if (item.trackType.isLiveStream()) {
                        String typeName = getRingtoneTypeName(type);
                        String message = getString(R.string.unable_to_set_live_stream, typeName);
                        Toast.makeText(Radio131348.this, message, Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(Radio131348.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("net.mivorio.dev260045.app515452.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("net.mivorio.dev260045.app515452.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("net.mivorio.dev260045.app515452.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(Radio131348.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Radio131348.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String typeName = getRingtoneTypeName(type);
            String message = getString(R.string.unable_to_set_no_external_storage, typeName);
            Toast.makeText(Radio131348.this, message, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = false;
        switch (item.getItemId()) {
        case R.id.share:
            String fullText = "";
            // With an active service the text is listening_to with the now-playing title, followed
            // by the uri for a remote item. Example: title T over a remote stream U gives the
            // listening_to text for T, a space, then U. Without an active service the current
            // row's description is used.
            if (audioService != null && audioService.isActive()) {
                String nowPlaying = audioService.getNowPlayingText();
                if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                    fullText = getString(R.string.listening_to, nowPlaying);
                }
                AudioItem audioItem = audioService.getCurrentItem();
                if (audioItem != null && audioItem.isRemote()) {
                    if (fullText.length() > 0)
                        fullText += " ";
                    fullText += audioItem.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                fullText = describeItem(playlist.getCurrentItem());
            }
            // Nothing to say about the track: fall back to listening_to with the app name.
            if (fullText.length() == 0) {
                CharSequence appName = AppInfo.getAppName(this, accentColor);
                fullText = getString(R.string.listening_to, appName);
            }
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, fullText);
            startActivity(intent);
            consumed = true;
            break;

        case R.id.refresh:
            // The scroll position is saved first, so the rebound list returns to it after the
            // expansion.
            savePlaylistState();
            startPlaylistExpand();

            getEventName();
            getActivityTitleForAnalytics();

            consumed = true;
            break;

        case R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                consumed = true;
            }
            break;

        case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                consumed = true;
            }
            break;

        case R.id.repeat_mode_off:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                consumed = true;
            }
            break;

        // The shuffle items leave consumed false, so the superclass also sees them.
        case R.id.shuffle_mode_on:
            setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;

        case R.id.shuffle_mode_off:
            setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;

        case R.id.stop:
            if (audioService != null)
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            consumed = true;
            break;

        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            consumed = true;
            break;
        }

        return consumed || (super.onOptionsItemSelected(item));
    }

    @Override
    protected void onPause() {
        // Saves the scroll position, player state and current track each time the screen leaves
        // the foreground.
        super.onPause();
        savePlaylistState();
        retainingInstance = false;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch(id) {
        case TRACK_INFO_DIALOG_ID:
            // Kept in trackInfoView because onPrepareDialog fills it and onSaveInstanceState reads
            // its scroll position.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            dialog = new AlertDialog.Builder(this)
            .setTitle(R.string.track_info_dialog_title)
            .setView(trackInfoView)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    showingTrackInfo = false;
                }
            })
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    showingTrackInfo = false;
                }
            })
            .create();
            break;

        case GET_INFO_DIALOG_ID:
            ProgressDialog progress = new ProgressDialog(this);
            progress.setMessage(getString(R.string.getting_track_info));
            progress.setIndeterminate(true);
            // Cancelling the progress dialog cancels the lookup, forgets the item and discards the
            // dialog; with no task running, cancelling only closes it.
            progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        pendingItem = null;
                        removeDialog(GET_INFO_DIALOG_ID);
                    }
                }
            });
            dialog = progress;
            break;

        default:
            dialog = super.onCreateDialog(id);
            break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        TextView textView;
        View heading;
        switch(id) {
        case TRACK_INFO_DIALOG_ID:
            if (showingTrackInfo && trackInfoView != null) {
                textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // An empty or missing title falls back to track_has_no_title.
                    textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                }
                heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each optional section (artist, album, year, station, description) shows its
                // heading, divider and text together, or hides all three.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                } 
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // Restore the scroll position once the view is laid out
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable(){
                                @Override
                                public void run() { 
                                    scrollView.scrollTo(0, trackInfoScrollY); 
                                }});
                        }
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
            }
            break;

        case GET_INFO_DIALOG_ID:
            // Held in a final local, so the callbacks below still see the item after pendingItem
            // is cleared.
            final AudioItem audioItem = pendingItem;
            if (audioItem != null) {
                if (audioItem.trackType.isLiveStream()) {
                    // A stream whose station info failed last time is not asked again; it gets
                    // empty station info at once.
                    if (isNewHtml(audioItem.uri)) {
                        pendingItem = audioItem;
                        // The screen's own listener stays; Radio131348TrackInfoFileListener is used.
                        StreamInfoTaskReceiver inlineStationListener = new StreamInfoTaskReceiver() {
                            @Override
                            public void onError(StreamInfoTask task) {
                                onComplete(task, null);
                            }

                            @Override
                            public void onComplete(StreamInfoTask task, StationInfo stationInfo) {
                                if (stationInfo == null)
                                    lastBadHtml = audioItem.uri;
                                showTrackInfo(audioItem, stationInfo);
                            }
                        };
                        StreamInfoTaskReceiver stationListener = new Radio131348TrackInfoFileListener(this, audioItem);
                        StreamInfoTask stationInfoTask = new StreamInfoTask(stationListener);
                        // Kept so that cancelling the progress dialog, or onDestroy, can cancel
                        // the task.
                        trackInfoTask = stationInfoTask;
                        stationInfoTask.execute(new String[]{audioItem.uri});
                        break;
                    }
                    showTrackInfo(audioItem, StationInfo.empty());
                    break;
                }
                pendingItem = audioItem;
                // The screen's own listener stays; ShowTrackInfoCallback, which also handles a
                // failure, is used.
                MetadataReceiver inlineTrackListener = new MetadataReceiver() {
                    @Override
                    public void onError(TrackInfoTask<?, ?> task) {
                        onComplete(task, AudioInfo.empty());
                    }

                    @Override
                    public void onComplete(TrackInfoTask<?, ?> task, AudioInfo info) {
                        String title = info.getTitle(), album = info.getAlbum(), artist = info.getArtist(), year = info.getYear();
                        trackInfoTask = null;
                        pendingItem = null;
                        removeDialog(GET_INFO_DIALOG_ID);
                        trackInfoTitle = title != null && title.length() > 0 ? title : audioItem.title;
                        trackInfoAlbum = album;
                        trackInfoArtist = artist;
                        trackInfoYear = year;
                        trackInfoShoutcast = "";
                        trackInfoDescription = audioItem.description;
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(TRACK_INFO_DIALOG_ID);
                    }
                };
                MetadataReceiver trackListener = new ShowTrackInfoCallback(this, audioItem);
                // Asset tracks are opened from the app's assets, under the list's folder when it
                // has one. Example: folder music and file a.mp3 open music/a.mp3; a null or empty
                // folder opens a.mp3.
                if (audioItem.isAsset()) {
                    AssetInfoTask assetInfoTask = new AssetInfoTask(trackListener);
                    trackInfoTask = assetInfoTask;
                    try {
                        String fileName = audioItem.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            // The screen's own runnable stays; ShowTrackInfoRunnable is posted.
                            Runnable inlineShowItem = new Runnable() {
                                @Override
                                public void run() {
                                    showTrackInfo(audioItem, null);
                                }
                            };
                            handler.post(new ShowTrackInfoRunnable(this, audioItem));
                        }
                    }
                    break;
                }
                // Any other item is read by its uri on a MetadataTask.
                MetadataTask fileInfoTask = new MetadataTask(trackListener);
                trackInfoTask = fileInfoTask;
                fileInfoTask.execute(new String[]{audioItem.uri});
                break;
            }
            // With no pending item, the error runnable is posted instead of starting a lookup.
            if (handler != null) {
                // The screen's own runnable stays; Radio131348TrackInfoErrorRunnable, which also
                // tells the user, is posted.
                Runnable inlineRemoveProgress = new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(GET_INFO_DIALOG_ID);
                    }
                };
                handler.post(new Radio131348TrackInfoErrorRunnable(this));
            }
            break;
        }
    }

    // Steps of the track-info flow that its helpers (ShowTrackInfoCallback, ShowTrackInfoRunnable)
    // take under these names, as the screen's own listener does at the same points.

    /** The lookup is over: no task is running. */
    void resetTrackInfoState() {
        trackInfoTask = null;
    }

    /** The info dialog opens at its top. */
    void applyTrackInfoLayout() {
        trackInfoScrollY = 0;
    }

    /** No item waits for its track info any more. */
    void clearPendingTrack() {
        pendingItem = null;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
        case RINGTONE_PERMISSIONS_REQUEST:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;

        case NOTIFICATION_PERMISSIONS_REQUEST:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;

        case ALARM_PERMISSIONS_REQUEST:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
            }
            break;

        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.onActivityRestart();
            PlaylistStatus status = Radio131348_PlaylistManager.getStoredStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                startPlaylistExpand();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(PLAYLIST_MAX_AGE_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", showRefreshProgress);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Brings the controls up to date from the service, but only while it plays our list: the title
     * if its view was forgotten, the time text, the once-a-second updater while playing, and the
     * play or pause button.
     */
    private void refreshPlaybackState() {
        if (audioService != null && isPlayingPlaylist()) {
            if (audioService.isActive()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                if (position != -1)
                    setCurrentTimeText(TimeFormatter.format(position));
                else
                    setCurrentTimeText("0:00");
                if (audioService.isPlaying() && currentTimeView != null)
                    currentTimeView.postDelayed(progressUpdater, 1000);
            } else {
                setCurrentTimeText("0:00");
            }
            updatePlayButtons(audioService.isPlaying());
        }
    }

    /**
     * -1 means derive the color: the contrast of the toolbar theme color becomes currentColor; any
     * other value is used as given. secondaryColor then becomes a tint computed from the theme
     * color and currentColor, or currentColor when no toolbar theme is set.
     */
    private void applyToolbarColor(int swatchColor) {
        if (swatchColor == -1) {
            int themeId = ThemeUtil.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                swatchColor = ThemeUtil.getContrastColor(ThemeUtil.getColor(this, themeId));
                currentColor = swatchColor;
            }
        } else
          currentColor = swatchColor;
        secondaryColor = currentColor;  // Fallback
        int themeId = ThemeUtil.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            secondaryColor = ThemeUtil.getTintColor(ThemeUtil.getColor(this, themeId), currentColor);
        }

        // SRC_IN keeps each icon's shape and replaces its color with currentColor.
        ImageView playImageView = (ImageView) findViewById(R.id.play);
        if (playImageView != null)
            playImageView.setColorFilter(currentColor, PorterDuff.Mode.SRC_IN);
        ImageView pauseImageView = (ImageView) findViewById(R.id.pause);
        if (pauseImageView != null)
            pauseImageView.setColorFilter(currentColor, PorterDuff.Mode.SRC_IN);
        TextView titleTextView = (TextView) findViewById(R.id.track_title);
        if (titleTextView != null)
            titleTextView.setTextColor(currentColor);
        TextView timeTextView = (TextView) findViewById(R.id.time_current);
        if (timeTextView != null)
            timeTextView.setTextColor(currentColor);
        ImageView stopImageView = (ImageView) findViewById(R.id.stop);
        if (stopImageView != null)
            stopImageView.setColorFilter(currentColor, PorterDuff.Mode.SRC_IN);
    }

    @Override
    protected void onToolbarSwatchReady(int detailToolbarPrimaryColor, int swatchColor) {
        if (detailToolbarPrimaryColor != -1) {
            toolbarColor = detailToolbarPrimaryColor;
            LinearLayout musicAreaView = (LinearLayout) findViewById(R.id.music_controls);
            if (musicAreaView != null)
                musicAreaView.setBackgroundColor(toolbarColor);
        }

        applyToolbarColor(swatchColor);
    }

    /**
     * The intent carries only the file name; the list itself reaches the manager through
     * setCurrentPlaylist, which is called before the service is started.
     */
    private void savePlaylist() {
        final Intent msgIntent = new Intent("net.mivorio.dev260045.app515452.Radio131348.PlaylistManager.action.SAVE", null, Radio131348.this, Radio131348_PlaylistManager.class);
        msgIntent.putExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.FILENAME", "Radio131348_playlist.json");
        Radio131348_PlaylistManager.setCurrentPlaylist(playlist);
        startService(msgIntent);
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable)
            if (!Radio131348_PlaylistManager.isSavingOrExpanding(this))
                savePlaylist();
        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    @Override
    protected void onUserLeaveHint() {}

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onStart() {
        super.onStart();
        playbackSource = PodcastPreferences.getPlayerMode(Radio131348.this);
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent startServiceIntent = new Intent("net.mivorio.dev260045.app515452.audio.action.START", null, Radio131348.this, AudioService.class);
            startServiceIntent.putExtra("net.mivorio.dev260045.app515452.extra.PLAYER_TYPE", PLAYER_TYPE_RADIO);
            bindService(startServiceIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent("net.mivorio.dev260045.app515452.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("net.mivorio.dev260045.app515452.broadcast.STATE_CHANGED");
            intentFilter.addAction("net.mivorio.dev260045.app515452.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("net.mivorio.dev260045.app515452.broadcast.POSITION_CHANGED");
            intentFilter.addAction("net.mivorio.dev260045.app515452.broadcast.TRACK_CHANGED");
            intentFilter.addAction("net.mivorio.dev260045.app515452.broadcast.ERROR");
            // A broadcast matches only if all its categories are in the filter, so adding
            // CATEGORY_DEFAULT here still lets plain broadcasts through.
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("net.mivorio.dev260045.app515452.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("net.mivorio.dev260045.app515452.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("net.mivorio.dev260045.app515452.Radio131348."
                    + "PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("net.mivorio.dev260045.app515452.Radio131348."
                    + "PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("net.mivorio.dev260045.app515452.Radio131348."
                    + "PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("net.mivorio.dev260045.app515452.Radio131348."
                    + "PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("net.mivorio.dev260045.app515452.Radio131348."
                    + "PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // audioService survives onStop, so the controls can be refreshed at once from the last
        // service object, before any connection or broadcast.
        refreshPlaybackState();
    }

    /**
     * Maps the three RingtoneManager types to display names; any other type throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int stringId;
        switch (ringtoneType) {
        case RingtoneManager.TYPE_RINGTONE:
            stringId = R.string.ringtone;
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            stringId = R.string.notification_sound;
            break;
        case RingtoneManager.TYPE_ALARM:
            stringId = R.string.alarm_sound;
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(stringId);
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int pos) {
        if (playlist == null)
            return;
        if (!playlist.isValidIndex(pos))
            return;
        AudioItem audioItem = playlist.getItem(pos);
        if (audioItem != null) {
            menu.setHeaderTitle(audioItem.title);
            menu.add(ACTION_TRACK_INFO, pos, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (ringtoneAllowed && hasTelephony())  // Only offered on phone-capable devices
            menu.add(ACTION_RINGTONE, pos, 0, R.string.audio_context_menu_ringtone);
        if (notificationAllowed)
            menu.add(ACTION_NOTIFICATION_TONE, pos, 0, R.string.audio_context_menu_notification_sound);
        if (alarmAllowed)
            menu.add(ACTION_ALARM_TONE, pos, 0, R.string.audio_context_menu_alarm_sound);
        if (shareAllowed)
            menu.add(ACTION_SHARE, pos, 0, R.string.audio_context_menu_share);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio131348_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
      return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    private boolean canWriteSettings()
    {
        // Android 6.0 (API level 23) and up require an explicit grant to write system settings
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing TelephonyManager counts as a phone; only PHONE_TYPE_NONE means no telephony.
     */
    private boolean hasTelephony() {
        TelephonyManager telMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telMgr == null || telMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == WRITE_SETTINGS_PERMISSION_REQUEST) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 &&
                        pendingTrackIndex != -1) {
                    setRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Builds the share text. Example: title T, album A, no year, artist R and remote uri U give
     * listening_to of T (A, R) U; no title gives listening_to of the uri alone; a null item gives
     * listening_to of an empty string.
     */
    private String describeItem(AudioItem audioItem) {
        String description = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title == null || title.length() == 0) {
                if (audioItem.uri != null && audioItem.uri.length() > 0)
                    description = audioItem.uri;
            } else {
                String album = audioItem.album;
                String year = audioItem.year;
                String artist = audioItem.artist;
                boolean showAlbum = album != null && album.length() > 0;
                boolean showYear = year != null && year.length() > 0;
                boolean showArtist = artist != null && artist.length() > 0;
                description = title;
                if (showAlbum || showYear || showArtist) {
                    description += " (";
                    if (showAlbum) {
                        description += album;
                        if (showYear)
                            description += ", " + year;
                        if (showArtist)
                            description += ", " + artist;
                    } else if (showYear) {
                        description += year;
                        if (showArtist)
                            description += ", " + artist;
                    } else if (showArtist) {
                        description += artist;
                    }
                    description += ")";
                }
                // The uri is added only for remote items, and only on this branch, where a title
                // exists.
                if (audioItem.isRemote())
                    description += (description.length() > 0 ? " " : "") + audioItem.uri;
            }
        }
        description = getString(R.string.listening_to, description);
        return description;
    }

    /**
     * Stores the option and row, then checks WRITE_EXTERNAL_STORAGE. If it is missing, the
     * permission is requested, after an explanation dialog when the platform says one is due, and
     * onRequestPermissionsResult continues. If it is granted, setRingtone runs with the matching
     * type and the pending values are cleared.
     */
    private void setRingtoneWithPermission(int ringtoneOption, int trackIndex) {
        pendingRequestCode = ringtoneOption;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain to the user first, then request again
                String fullText = getString(R.string.file_save_permission_request);

                showConfirmDialog(fullText,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio131348.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                return;

                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                return;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                        }
                    }
                );
                return;
            }
            // No explanation needed, request the permission directly
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    ringtoneOption);
            return;  // Continues in onRequestPermissionsResult
        }
        switch (ringtoneOption) {
        case RINGTONE_PERMISSIONS_REQUEST:
            setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
            break;

        case NOTIFICATION_PERMISSIONS_REQUEST:
            setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
            break;

        case ALARM_PERMISSIONS_REQUEST:
            setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
            break;

        default:
            break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Explains first, then opens the system screen for this package's write-settings grant; the
     * result comes back to onActivityResult under WRITE_SETTINGS_PERMISSION_REQUEST. Declining or
     * cancelling clears the pending action.
     */
    private void requestWriteSettingsPermission(int ringtoneOption, int trackIndex) {
        pendingRequestCode = ringtoneOption;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:net.mivorio.dev260045.app515452"));
                        startActivityForResult(intent, WRITE_SETTINGS_PERMISSION_REQUEST);
                        return;

                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        return;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
            }
        );
    }

    /**
     * True when a service object exists and holds a list that isSameAs ours; the service
     * broadcasts and control updates are gated on it.
     */
    private boolean isPlayingPlaylist() {
        return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
    }

    private void showRefreshAction() {
        // With the menu item present the action view is expanded and nothing is remembered; before
        // the menu exists, the request is kept in showRefreshProgress for onCreateOptionsMenu.
        boolean showRefreshing = false;
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
        } else {  // Menu not ready yet, show it once it is
            showRefreshing = true;
        }
        showRefreshProgress = showRefreshing;
    }

    private void hideRefreshAction() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        showRefreshProgress = false;
    }

    private static String getEventName() {
        // Gives radio_event.
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * The mode that setPlaylistMode saved under PLAYLIST_MODE; without one, the playlist's, then
     * the service's, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        // A saved name that is not a ShuffleMode constant makes valueOf throw.
        String savedMode = getPrefs().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode playlistMode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
        if (playlistMode == null) {
            if (playlist != null)
                return playlist.shuffleMode;
            else if (audioService != null)
                return audioService.getShuffleMode();
            playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return playlistMode;
    }

    /**
     * Applies the mode to our list and to the service's list, which may be a different object,
     * then saves it as PLAYLIST_MODE, where getPlaylistMode and the playlist receiver read it
     * back; commit writes synchronously.
     */
    private void setPlaylistMode(Playlist.ShuffleMode playlistMode, String toastMessage) {
        if (playlist != null)
            playlist.shuffleMode = playlistMode;
        Playlist audioServicePlaylist = null;
        if (audioService != null)
            audioServicePlaylist = audioService.getPlaylist();
        if (audioServicePlaylist != null)
            audioServicePlaylist.shuffleMode = playlistMode;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", playlistMode.name());
                edit.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);
    }

    /**
     * A single Toast is reused, so quick repeated toggles replace its message instead of queueing
     * new toasts.
     */
    private void showToast(String toastMessage) {
        if (toastMessage != null && toastMessage.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(toastMessage);
                toast.show();
            }
        }
    }

    /** The mode that setRepeatMode saved under REPEAT_MODE, or OFF. */
    private Playlist.RepeatMode getRepeatMode() {
        // A saved name that is not a RepeatMode constant makes valueOf throw.
        String savedMode = getPrefs().getString("REPEAT_MODE", null);
        return savedMode != null ? Playlist.RepeatMode.valueOf(savedMode) : Playlist.RepeatMode.OFF;
    }

    /**
     * Sets the service's repeat mode through its setter and our list's field directly, then saves
     * REPEAT_MODE, which the playlist receiver applies to every list it loads.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (playlist != null)
            playlist.repeatMode = repeatMode;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);
    }

    /**
     * A named file, so any code opening the same name reads these modes; savePlaylistState instead
     * uses getPreferences, which is tied to this activity class.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("net.mivorio.dev260045.app515452.AudioActivity", MODE_PRIVATE);
    }

    private void setCurrentTimeText(String text) {
        // The time view is looked up on first use and then kept.
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    /**
     * Saves the first fully visible row, or 0 when none is fully visible, plus the list's player
     * state and current track; setupPlaylistAdapter scrolls back to listIndex.
     */
    private void savePlaylistState() {
        if (layoutManager == null)
            return;
        int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (listIndex == -1)
            listIndex = 0;
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putInt("listIndex", listIndex);
                if (playlist != null) {
                    edit.putString("playerState",  playlist.playerState.name());
                    edit.putInt("currentTrack", playlist.getCurrentIndex());
                }
                edit.commit();
            }
        }
    }
}
