/*
 * Activity screen that lists a radio playlist in a RecyclerView and drives playback through a
 * bound AudioService, with play, pause, stop, previous, next, shuffle and repeat controls. onStart
 * binds AudioService and AudioCacheService and registers three local receivers; onStop saves,
 * unbinds and unregisters them, so every service field may be null between those calls. The
 * playlist is either built directly from resource arrays or loaded and expanded by the
 * Radio131258_PlaylistManager service, whose broadcasts replace the playlist field and push it
 * into the audio service through applyPlaylist. Track context-menu actions start downloads, queued
 * plays, ringtone/notification/alarm setting through a write-settings then storage-permission
 * chain, sharing, and a track-info dialog filled by background lookup tasks. Shuffle and repeat
 * modes persist in a shared preferences file and override the playlist's own modes.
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

public class Radio131258 extends MivorioActivity
    implements View.OnClickListener,
               PlaylistAdapter.ItemClickListener,
               PlaylistAdapter.ContextMenuListener {
    private static boolean enabled = true;
    /**
     * One checker shared by every instance of this screen, built once in the static block and used
     * only by isParentReachable.
     */
    private static MivorioActivity.ParentChecker parentChecker;

    static {
        parentChecker = new MivorioActivity.ParentChecker();
    }

    /**
     * Local broadcast manager fetched in onCreate; all three receivers register with it in onStart
     * and unregister in onStop.
     */
    private
    LocalBroadcastManager broadcastManager;
    private
    SetRingtoneReceiver ringtoneReceiver;
    private
    PlaylistManagerReceiver playlistReceiver;
    /**
     * Last text passed to setTitleText, kept even when the title view is absent; saved under
     * "StatusText", and compared with the no_track string to decide whether a stop blanks the
     * title.
     */
    private
    String statusText;
    /**
     * Bound audio service, set in onServiceConnected and cleared in onDestroy; it stays set after
     * onServiceDisconnected, so code checks it for null rather than relying on serviceBound.
     */
    private
    AudioService audioService;
    private
    AudioServiceReceiver audioReceiver;

    /**
     * Bound cache service set by cacheConnection; when it is null, context actions fall back to
     * starting AudioCacheService with an intent instead of calling it directly.
     */
    private
    AudioCacheService audioCacheService;
    /**
     * Guards bindService in onStart and unbindService in onStop so the cache connection is bound
     * at most once.
     */
    private
    boolean cacheBound;
    private
    AudioCacheApi cacheHandle;

    /**
     * Seek bar reference, looked up lazily in resetSeekAndTime and dropped in onStop; while it is
     * null, position updates only change the time text.
     */
    private
    SeekBar seekBar;
    private
    TextView currentTimeView;

    protected
    RecyclerView recyclerView;
    protected
    LinearLayoutManager layoutManager;
    /**
     * At most one sync task is kept: startCacheSync cancels the previous one before starting
     * another, and onStop cancels it.
     */
    private
    Radio131258.CacheSyncTask cacheSyncTask;
    /**
     * Refresh menu item, kept only when needRefreshAction is true; startRefresh and stopRefresh
     * swap its action view for a progress spinner and back.
     */
    private
    MenuItem refreshItem;
    /**
     * Remembers that a refresh spinner was requested before the menu existed; onCreateOptionsMenu
     * then calls startRefresh. Saved across recreation.
     */
    private
    boolean showRefreshProgress;
    /**
     * Whether the options menu keeps the refresh item; set true when the playlist is expandable
     * from resources.
     */
    private
    boolean needRefreshAction;

    private
    ImageButton playButton;
    private
    ImageButton pauseButton;
    private
    ImageButton stopButton;


    private
    boolean retaining;
    private
    TextView titleText;
    /**
     * Item whose details are being fetched for the info dialog; set by the track-info menu action,
     * read when the progress dialog is prepared, saved as a Parcelable, and cleared when a lookup
     * finishes, fails or is cancelled.
     */
    AudioItem gettingTrackInfo;
    /**
     * Running lookup task, kept so the progress dialog's cancel and onDestroy can cancel it.
     */
    TrackInfoTask infoLoader;
    /**
     * Uri of the last station whose lookup returned no info; isNewHtml compares against it so that
     * station is shown with empty info instead of being queried again. Saved under "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * Result of Playlist.isExpandable on the track type and file arrays; decides between
     * loading/expanding through the playlist manager and building the list directly, and whether
     * onStop saves and onRestart reloads.
     */
    private
    boolean playlistExpandable;
    /**
     * When true, the first track is played once both the playlist and the service are present;
     * onServiceConnected and updateAdapter clear it after use.
     */
    private
    boolean autoPlayFirst;

    /**
     * Track-info dialog content view, inflated in onCreateDialog and filled in onPrepareDialog
     * each time the dialog is shown.
     */
    private
    View trackInfoView;
    /**
     * True while the track-info dialog is up; OK and cancel clear it, it is saved across
     * recreation, and onPrepareDialog skips filling the view when it is false.
     */
    boolean showingTrackInfo;
    /**
     * Scroll offset of the dialog's scroll view; read in onSaveInstanceState, restored by a posted
     * scrollTo in onPrepareDialog, and reset to 0 for freshly fetched info.
     */
    int trackInfoScrollY;
    /**
     * Dialog content strings filled by fillTrackInfo, saved and restored through instance state so
     * a recreated dialog shows the same text.
     */
    String trackInfoTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;

    /**
     * -1 marks the accent colour as not read yet; onCreate then takes it from the theme.
     */
    int accentColor = -1;
    /**
     * Request carried across the write-settings screen and the storage permission dialog; -1 means
     * no request is pending, and every deny, cancel or finished request resets it together with
     * pendingTrackIndex.
     */
    private
    int pendingRequestCode = -1;
    private
    int pendingTrackIndex = -1;
    /**
     * Background colour from onToolbarSwatchReady, also applied to the music controls bar.
     */
    private
    int toolbarColor;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private
    PlayerMode streamMode = PlayerMode.STREAM;
    /**
     * One toast reused by showToast so repeated messages update a single toast.
     */
    private
    Toast toast = null;
    /**
     * Alpha 0xDF is 223 of 255, about 87 percent opaque white; applyColors replaces both colours.
     */
    private
    int controlColor = 0xDFFFFFFF;
    private
    int textColor = 0xDFFFFFFF;
    /**
     * serviceBinding marks a bind in flight so onStart does not bind twice before
     * onServiceConnected sets serviceBound; onStop clears both.
     */
    private
    boolean serviceBound = false;
    private
    boolean serviceBinding = false;
    /**
     * Gates for the sound and share context-menu entries; both onCreateItemContextMenu and
     * onContextItemSelected check them, so an entry is neither offered nor acted on while its gate
     * is false.
     */
    private
    boolean ringtoneAllowed = false;
    private
    boolean notificationAllowed = false;
    private
    boolean alarmAllowed = false;
    private
    boolean shareAllowed = true;
    /**
     * Decides whether the share toolbar action is pinned as always visible or removed from the
     * menu.
     */
    private
    boolean shareVisible = true;
    /**
     * Visibility the next blink tick applies to the current-time view; the tick flips it each
     * time.
     */
    private
    boolean blinkVisible = false;
    /**
     * Created with the activity on the main thread, so runnables posted from lookup callbacks run
     * dialog and toast work there.
     */
    private final
    Handler handler = new Handler();
    /**
     * Request code for the system write-settings screen, handled in onActivityResult.
     */
    private static final
    int REQUEST_WRITE_SETTINGS = 50;
    /**
     * These values serve as context-menu group ids and are passed on as storage permission request
     * codes, so they must stay equal to the REQUEST_STORAGE_PERMISSION constants.
     */
    private static final int RINGTONE_REQUEST_CODE = 1;
    private static final int NOTIFICATION_REQUEST_CODE = 2;
    private static final int ALARM_REQUEST_CODE = 3;
    private static final int SHARE_REQUEST_CODE = 4;

    /**
     * Context-menu group ids select the action, while each item's id carries the track index; they
     * must not collide with the request codes above.
     */
    private static final int CONTEXT_GROUP_TRACK_INFO = 6;
    private static final int CONTEXT_GROUP_QUEUE = 11;
    private static final int CONTEXT_GROUP_DOWNLOAD = 12;
    private static final int CONTEXT_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_GROUP_PLAY = 14;
    private static final int CONTEXT_GROUP_STREAM = 15;
    private static final int CONTEXT_GROUP_PAUSE = 16;
    private static final int CONTEXT_GROUP_STOP = 17;
    private static final int CONTEXT_GROUP_REWIND = 18;
    private static final int CONTEXT_GROUP_DELETE_FILE = 19;

    /**
     * Ids for showDialog; they share values with request codes but live in a separate namespace.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GET_TRACK_INFO_PROGRESS = 3;

    /**
     * Must keep the values of RINGTONE_REQUEST_CODE, NOTIFICATION_REQUEST_CODE and
     * ALARM_REQUEST_CODE for onRequestPermissionsResult to match the requests.
     */
    private static final int REQUEST_STORAGE_PERMISSION_RINGTONE = 1;
    private static final int REQUEST_STORAGE_PERMISSION_NOTIFICATION = 2;
    private static final int REQUEST_STORAGE_PERMISSION_ALARM = 3;

    /**
     * Display rotation recorded in onCreate; -1 until then or when no display is returned.
     */
    private
    int lastRotation = -1;

    /**
     * Track index from the launch intent's "AutoPlayTrack" extra, read only on a fresh start; -1
     * means none, and onServiceConnected or updateAdapter resets it once used.
     */
    private
    int autoPlayTrack = -1;

    /**
     * Actions sent to Radio131258_PlaylistManager; results come back as broadcasts handled by
     * PlaylistManagerReceiver.
     */
    private static final
    String PLAYLIST_EXPAND_INTENT = "net.mivorio.dev260045.app515452.Radio131258.PlaylistManager.action.EXPAND";
    private static final
    String PLAYLIST_LOAD_INTENT = "net.mivorio.dev260045.app515452.Radio131258.PlaylistManager.action.LOAD";
    private static final
    String PLAYLIST_SAVE_INTENT = "net.mivorio.dev260045.app515452.Radio131258.PlaylistManager.action.SAVE";

    /**
     * Connection to AudioService; on connect it reconciles this screen's playlist with the one the
     * service holds and then performs any pending autoplay.
     */
    private
    ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final
        void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is a ServiceBinder holding the service through a reference whose get() may
            // return null, so audioService can still be null after binding; every use below checks
            // it.
            audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
            // serviceBound is set before updateControls so later binds are skipped and playTrack
            // sees the service as bound.
            serviceBound = true;
            updateControls();
            // A paused active playlist shows a steady time instead of a blinking one.
            if (audioService != null && isPlaylistActive() &&
                audioService.getState() == AudioService.PlaybackState.Paused) {
                stopTimeBlink();
            }
            // Three cases: the service holds a non-empty list equal by isSameAs, so this screen
            // adopts the service's object and its current index and state; it holds a different
            // non-empty list, which is left alone; or it holds none or an empty one, so this
            // screen's list is handed over.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        // use the service's copy of this playlist
                        playlist = servicePlaylist;
                        // Player type 3 is the same value every play intent here puts in the
                        // PLAYER_TYPE extra.
                        audioService.playerType = 3;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoResume(false);
                }
                // An explicit autoplay index wins; the early return stops autoPlayFirst from also
                // playing track 0.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                    return;
                }
                if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }
        }

        // Only the flag is cleared; audioService keeps its last reference until onDestroy.
        @Override
        public final
        void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Connection to AudioCacheService; on connect it selects the cache files and starts a sync of
     * the list's cache states.
     */
    private
    ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final
        void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
            cacheBound = true;
            // Files are selected and merged before startCacheSync so the sync reads this screen's
            // cache records.
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.mergeFile("Radio131258_cache.dat");
            startCacheSync();
        }

        @Override
        public final
        void onServiceDisconnected(ComponentName name) {
            // audioCacheService is not cleared here, so direct calls still go to the last
            // connected instance.
            cacheBound = false;
            cacheHandle = null;
        }
    };

    // toggles the current time display on and off
    private
    BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final
        void run() {
            // Each tick applies blinkVisible and then flips it, so successive ticks alternate the
            // time view between shown and hidden.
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
     * Polls the service position once per second while it is playing, rescheduling itself on the
     * seek bar or time view, and stops rescheduling once playback ends.
     */
    private
    Runnable progressRunnable = new Runnable() {
        @Override
        public final
        void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // -1 means the position is unknown; the text shows 0:00 and the seek bar is
                    // given -1, which a progress bar clamps to its minimum.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(Radio131258.this.progressRunnable, 1000L);
                    }
                    return;
                }
                // Without a seek bar only the text is updated; setTimeText looks up
                // currentTimeView first, so the postDelayed below uses that view.
                int position = audioService.getPosition();
                if (position != -1) {
                    setTimeText(TimeFormatter.format(position));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    currentTimeView.postDelayed(Radio131258.this.progressRunnable, 1000L);
                }
            }
        }
    };

    /**
     * Builds the share text "title (artist, album, year)" with missing parts left out, adds the
     * uri for remote items, and falls back to the uri when there is no title. Example: title
     * "Song", artist "A", no album, year "1999" gives "Song (A, 1999)". The result always goes
     * through the listening_to string.
     */
    private
    String describeItem(AudioItem item) {
        String name = "";
        if (item != null) {
            String trackName = item.title;
            if (trackName != null && trackName.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The parenthesis is added only when at least one of artist, album or year is
                // non-empty, so a bare title stays bare.
                if (hasArtist || hasAlbum || hasYear) {
                    trackName += " (";
                    if (hasArtist) {
                        trackName += artist;
                        if (hasAlbum) {
                            trackName += ", " + album;
                        }
                        if (hasYear) {
                            trackName += ", " + year;
                        }
                    } else if (hasAlbum) {
                        trackName += album;
                        if (hasYear) {
                            trackName += ", " + year;
                        }
                    } else {
                        if (hasYear) {
                            trackName += year;
                        }
                    }
                    trackName += ")";
                }
                if (item.isRemote()) {
                    if (trackName.length() > 0) {
                        trackName += " ";
                    }
                    trackName += item.uri;
                }
                name = trackName;
            } else {
                // With no title the uri stands alone; a null or empty uri leaves the name empty.
                trackName = item.uri;
                if (trackName != null && trackName.length() > 0) {
                    name = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, name);
    }

    public
    class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public
        void onReceive(Context context,
                       Intent intent) {
        }
    }

    /**
     * Registered in onStart for the five audio broadcast actions; every broadcast is ignored
     * unless this screen's playlist is the one the service is playing.
     */
    public
    class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public
        void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlaylistActive()) {
                return;
            }

            if ("net.mivorio.dev260045.app515452.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("net.mivorio.dev260045.app515452.extra.STATE");
                intent.getIntExtra("net.mivorio.dev260045.app515452.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws if the STATE extra is missing or names no PlaybackState
                // constant.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing resets the position to 0:00, shows the pause button and starts
                    // blinking until time starts moving.
                    case Preparing:
                        if (audioService != null) {
                            setTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayControls(true);     // show pause button
                        startTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;

                    case Playing:
                        updateControls();
                        updatePlayControls(true);
                        startTimeBlink();
                        break;

                    case Paused:
                        updatePlayControls(false);     // show play button
                        stopTimeBlink();
                        break;

                    // Stopped resets position, shows play and blinks the idle time; the title is
                    // blanked unless it already reads the no_track text.
                    case Stopped:
                        resetSeekAndTime();
                        updatePlayControls(false);     // show play button
                        startTimeBlink();
                        if (statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                            setTitleText("");
                        }
                        break;

                    default:
                        break;
                }
                // Any state change redraws every row so per-track playing indicators follow the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("net.mivorio.dev260045.app515452.broadcast.POSITION_CHANGED".equals(action)) {
                // A missing SEEK_POSITION extra defaults to 0 and shows 0:00.
                if (seekBar != null) {
                    int position = intent.getIntExtra("net.mivorio.dev260045.app515452.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("net.mivorio.dev260045.app515452.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            } else if ("net.mivorio.dev260045.app515452.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("net.mivorio.dev260045.app515452.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track; non-empty text is blanked while the service is
                // stopped unless the title already shows no_track, matching the Stopped handling
                // above.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    if (audioService != null &&
                        audioService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null &&
                        !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setTitleText(text);
            } else if ("net.mivorio.dev260045.app515452.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("net.mivorio.dev260045.app515452.broadcast.ERROR".equals(action)) {
                // Error messages replace the title text; a null message leaves it unchanged.
                String message = intent.getStringExtra("net.mivorio.dev260045.app515452.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTitleText(message);
                }
            }
        }
    }

    public
    class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public
        void onReceive(Context context,
                       Intent intent) {
            String action = intent.getAction();
            if ("net.mivorio.dev260045.app515452.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("net.mivorio.dev260045.app515452.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Handles playlist manager results: a loaded or expanded list replaces the playlist field, is
     * pushed into the service when that is safe, and is shown in the adapter.
     */
    public
    class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public
        void onReceive(Context context,
                       Intent intent) {
            String action = intent.getAction();
            if ("net.mivorio.dev260045.app515452.Radio131258.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, so the service gets the new list
                // only when it holds none or holds the old version of this list.
                boolean autoUpdate =
                    audioService != null &&
                    (audioService.getPlaylist() == null ||
                     audioService.getPlaylist().isSameAs(playlist));
                // The list takes the repeat mode that was saved.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager's static holder, filled by savePlaylist or expandPlaylist before the
                // service is started.
                Playlist currentPlaylist = Radio131258_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // applyPlaylist carries the service's current index and state into the new
                    // list; savePlaylist then writes the loaded list back through the manager.
                    applyPlaylist(playlist);
                    updateAdapter();
                    savePlaylist();
                    if (autoUpdate) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updateControls();
                    if (audioService != null && isPlaylistActive() &&
                        audioService.getState() == AudioService.PlaybackState.Paused) {
                        stopTimeBlink();
                    }
                }
            } else if ("net.mivorio.dev260045.app515452.Radio131258.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A failed load falls back to expanding the list from resources, which ends in
                // PLAYLIST_EXPANDED or ERROR.
                expandPlaylist();
            } else if ("net.mivorio.dev260045.app515452.Radio131258.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same as the loaded case except that no save is sent here, since the expand
                // intent asks for SAVE_AFTER_EXPANDING.
                boolean autoUpdate =
                    audioService != null &&
                    (audioService.getPlaylist() == null ||
                     audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist currentPlaylist = Radio131258_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyPlaylist(playlist);
                    updateAdapter();
                    if (autoUpdate) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The spinner stops even when the manager's holder returned null.
                stopRefresh();
            } else if ("net.mivorio.dev260045.app515452.Radio131258.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("net.mivorio.dev260045.app515452.Radio131258.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Enum.valueOf throws if the status names no PlaylistStatus; only an expansion
                // error changes the screen, by stopping the spinner.
                String status = intent.getStringExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            stopRefresh();
                            break;
                        case ERROR_LOADING:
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
     * Row taps play the tapped track; a negative index such as -1 is ignored.
     */
    @Override
    public
    void onItemClick(int rowIndex) {
        if (rowIndex < 0) {
            return;
        }
        playTrack(rowIndex);
        eventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds a row's context menu; each item's group id selects the action and its item id carries
     * the track index that onContextItemSelected reads back.
     */
    @Override
    public
    void onCreateItemContextMenu(ContextMenu menu, final int trackIndex) {
        if (playlist == null || !playlist.isValidIndex(trackIndex)) {
            return;
        }
        AudioItem item = playlist.getItem(trackIndex);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(CONTEXT_GROUP_TRACK_INFO, trackIndex, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry also needs telephony, since hasTelephony reports false on devices
        // with no phone type.
        if (ringtoneAllowed && hasTelephony()) {
            menu.add(RINGTONE_REQUEST_CODE, trackIndex, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationAllowed) {
            menu.add(NOTIFICATION_REQUEST_CODE, trackIndex, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmAllowed) {
            menu.add(ALARM_REQUEST_CODE, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareAllowed) {
            menu.add(SHARE_REQUEST_CODE, trackIndex, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected
    String getActivityTitleForAnalytics() {
        return getString(R.string.Radio131258_activity_title);
    }

    @Override
    protected
    String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected
    boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Parent activity class names come from the activity_000_classes string array.
     */
    @Override
    public
    String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected
    boolean isDetailActivity() {
        return false;
    }

    @Override
    protected
    boolean isParentReachable() {
        // Asks the shared checker with the key "material".
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected
    boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Back from the write-settings screen: if writing is now allowed the pending sound request
     * continues with the storage permission step, otherwise it is dropped.
     */
    @Override
    protected
    void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 &&
                        pendingTrackIndex != -1) {
                        requestStorageFor(pendingRequestCode, pendingTrackIndex);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }

        // Every request code, handled or not, is still passed to super.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public
    void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the control bar buttons and the shuffle and repeat indicators; service commands go
     * out as startService intents using the actions the service reports.
     */
    @Override
    public
    void onClick(View view) {
        if (view == null) {
            return;
        }
        switch (view.getId()) {
            case R.id.play:
                if (audioService != null) {
                    // The service gets this playlist first, so play always starts this list at its
                    // current index, or 0 when there is no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent =
                        new Intent(audioService.getPlayAction(),
                                   null, this, audioService.getClass());
                    int index = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("net.mivorio.dev260045.app515452.extra.TRACK_INDEX", index);
                    intent.putExtra("net.mivorio.dev260045.app515452.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    eventName();
                    getActivityTitleForAnalytics();
                }
                break;

            case R.id.pause:
                if (audioService != null) {
                    Intent intent =
                        new Intent(audioService.getPauseAction(),
                                   null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent intent =
                        new Intent(audioService.getStopAction(),
                                   null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            // When the service plays this list it moves tracks itself; otherwise only the local
            // selection moves and the rows are redrawn. Next below follows the same pattern.
            case R.id.prev:
                if (isPlaylistActive()) {
                    Intent intent =
                        new Intent(audioService.getPreviousAction(),
                                   null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;

            case R.id.next:
                if (isPlaylistActive()) {
                    Intent intent =
                        new Intent(audioService.getNextAction(),
                                   null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;

            case R.id.indicator_shuffle:
                // change play order: sequential, shuffle
                Playlist.ShuffleMode mode = getShuffleMode();
                // Only SEQUENTIAL switches to SHUFFLE; any other saved mode switches back to
                // SEQUENTIAL.
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffle(Playlist.ShuffleMode.SHUFFLE,
                               getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffle(Playlist.ShuffleMode.SEQUENTIAL,
                               getString(R.string.audio_shuffle_is_off));
                }
                break;

            // The cycle goes on from the saved repeat mode.
            case R.id.indicator_repeat:
                // change repeat mode: off, one, all
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Cycle: OFF to ONE_TRACK to ALL_TRACKS to OFF, each change saved and announced by
                // a toast.
                switch (repeatMode) {
                    case OFF:
                        setRepeat(Playlist.RepeatMode.ONE_TRACK,
                                  getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeat(Playlist.RepeatMode.ALL_TRACKS,
                                  getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeat(Playlist.RepeatMode.OFF,
                                  getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
                break;
        }
    }

    /**
     * Runs the action chosen from a row's context menu; returning true marks the item consumed,
     * and unknown groups go to super.
     */
    @Override
    public
    boolean onContextItemSelected(MenuItem item) {
        final int trackIndex = item.getItemId();   // track index in list
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            case CONTEXT_GROUP_PLAY:
            case CONTEXT_GROUP_STREAM:
                playTrack(trackIndex);
                eventName();
                getActivityTitleForAnalytics();
                break;

            case CONTEXT_GROUP_PAUSE:
                // Pause, stop and rewind act on the service only when the row is the current track
                // of the list the service is playing.
                if (audioService != null && playlist != null) {
                    boolean canPause =
                        playlist.isSameAs(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(trackIndex);
                    if (canPause) {
                        audioService.playerType = 3;
                        audioService.setAutoResume(false);
                        Intent intent =
                            new Intent(audioService.getPauseAction(),
                                       null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            case CONTEXT_GROUP_STOP:
                if (audioService != null && playlist != null) {
                    boolean canStop =
                        playlist.isSameAs(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(trackIndex);
                    if (canStop) {
                        audioService.playerType = 3;
                        audioService.setAutoResume(false);
                        Intent intent =
                            new Intent(audioService.getStopAction(),
                                       null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            // For the current track the player position and the cached progress both go to 0; for
            // any other row only the cached progress is reset, and nothing happens without a cache
            // service.
            case CONTEXT_GROUP_REWIND:
                if (audioService != null && playlist != null) {
                    boolean canRewind =
                        playlist.isSameAs(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(trackIndex);
                    if (canRewind) {
                        audioService.playerType = 3;
                        audioService.setAutoResume(false);
                        audioService.resetPosition();
                        if (audioCacheService != null) {
                            audioCacheService.setProgress2(playlist.getUri(trackIndex), 0);
                        }
                        canRewind = true;
                    } else {
                        if (audioCacheService != null) {
                            audioCacheService.setProgress2(playlist.getUri(trackIndex), 0);
                            canRewind = true;
                        } else {
                            canRewind = false;
                        }
                    }
                    if (canRewind) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // Downloads apply only to downloadable, non-live items; the AUTOPLAY extra false means
            // the fallback intent only downloads.
            case CONTEXT_GROUP_DOWNLOAD:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(audioItem.uri);
                        } else {
                            Intent downloadIntent = new Intent("net.mivorio.dev260045.app515452.AudioCache.action.DOWNLOAD", null,
                                                               getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("net.mivorio.dev260045.app515452.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("net.mivorio.dev260045.app515452.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;

            case CONTEXT_GROUP_CANCEL_DOWNLOAD:
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;

            // Builds a play intent for the track, wraps it in a PendingIntent, and gives it to the
            // cache service with the download so the track is played when the download is ready.
            // The intent also carries the playlist id, the manager's action prefix and a
            // PendingIntent for the manager's load intent.
            case CONTEXT_GROUP_QUEUE:
                // download, then play when the download is ready
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
                        PendingIntent intent = null;
                        // IdGenerator request codes keep each queued track's PendingIntent
                        // distinct, since PendingIntents with equal request codes and matching
                        // intents are shared.
                        int requestCode = IdGenerator.next();
                        Playlist trackPlaylist = playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("net.mivorio.dev260045.app515452.audio.action.PLAY", null, this,
                                                       AudioService.class);
                        playIntent.putExtra("net.mivorio.dev260045.app515452.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("net.mivorio.dev260045.app515452.extra.PLAYER_TYPE", 3);
                        if (trackPlaylist != null) {
                            playIntent.putExtra("net.mivorio.dev260045.app515452.extra.PLAYLIST_ID", trackPlaylist.id);
                        }
                        playIntent
                            .putExtra("net.mivorio.dev260045.app515452.extra.PLAYLIST_MANAGER_PREFIX",
                                      Radio131258_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("net.mivorio.dev260045.app515452.extra.TITLE", title);
                        }
                        Intent loadIntent = Radio131258_PlaylistManager.createLoadIntent(this, "Radio131258_playlist.json");

                        playIntent.putExtra("net.mivorio.dev260045.app515452.extra.PLAYLIST_LOAD_INTENT",
                                            PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                        intent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (intent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true, intent);
                            } else {
                                Intent downloadIntent = new Intent("net.mivorio.dev260045.app515452.AudioCache.action.DOWNLOAD", null,
                                                                   getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("net.mivorio.dev260045.app515452.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("net.mivorio.dev260045.app515452.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("net.mivorio.dev260045.app515452.extra.AUTOPLAY_INTENT", intent);
                                startService(downloadIntent);
                            }
                            eventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG)
                                .show();
                            return true;
                        }
                    }
                }
                break;

            // Deletes the item's cached file directly when the cache service is bound, otherwise
            // through a DELETE intent.
            case CONTEXT_GROUP_DELETE_FILE:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        } else {
                            Intent deleteIntent = new Intent("net.mivorio.dev260045.app515452.AudioCache.action.DELETE", null,
                                                             getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("net.mivorio.dev260045.app515452.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;

            // The three sound actions ask for the write-settings permission first when it is
            // missing, then for storage; the pending request code and track index carry the
            // request across both screens.
            case RINGTONE_REQUEST_CODE:
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        requestStorageFor(RINGTONE_REQUEST_CODE, trackIndex);
                    } else {
                        requestSettingsWrite(RINGTONE_REQUEST_CODE, trackIndex);
                    }
                }
                break;

            case NOTIFICATION_REQUEST_CODE:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        requestStorageFor(NOTIFICATION_REQUEST_CODE, trackIndex);
                    } else {
                        requestSettingsWrite(NOTIFICATION_REQUEST_CODE, trackIndex);
                    }
                }
                break;

            case ALARM_REQUEST_CODE:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        requestStorageFor(ALARM_REQUEST_CODE, trackIndex);
                    } else {
                        requestSettingsWrite(ALARM_REQUEST_CODE, trackIndex);
                    }
                }
                break;

            // Shares the row's description as plain text; errors show a toast and fall through to
            // return true without starting anything.
            case SHARE_REQUEST_CODE:
                if (shareAllowed) {
                    Intent sharing = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            String text = describeItem(audioItem);
                            if (text.length() == 0) {
                                text =
                                    getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
                            }
                            sharing = new Intent(Intent.ACTION_SEND);
                            sharing.setType("text/plain");
                            sharing.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                                .show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (sharing != null) {
                        startActivity(sharing);
                        return true;
                    }
                }
                break;

            // Only records the item and shows the progress dialog; onPrepareDialog for that dialog
            // starts the lookup.
            case CONTEXT_GROUP_TRACK_INFO:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        audioItem.trackType.isLiveStream();
                        gettingTrackInfo = audioItem;
                        showDialog(DIALOG_GET_TRACK_INFO_PROGRESS);
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Sets up the controls and list, restores dialog and refresh state, then loads, expands or
     * builds the playlist depending on whether it is expandable and whether the manager is already
     * busy.
     */
    @Override
    public
    void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio131258_activity_title);
        // The stub becomes the radio controls layout; inflated id -1 leaves the layout's own id on
        // the inflated view.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(-1);
            View view = stub.inflate();
            if (view == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // Buttons are found once and routed to onClick; updatePlayControls looks them up again if
        // still null.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null) {
            stopButton = (ImageButton)findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // If you know that the changes in content will not change the layout size
        // of the RecyclerView, set this to true. This will result in performance
        // improvements.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1) {
            accentColor = AppInfo.getThemeColor(this);
        }

        boolean gettingStationInfo = false;
        // A dialog that was showing or a lookup in progress marks gettingStationInfo, which later
        // forces a playlist load with maximum age 0.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            gettingStationInfo = showingTrackInfo;
            // Keys must match the ones onSaveInstanceState writes.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfo = savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackInfo != null) {
                gettingStationInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTitleText(statusText);
            }

            showRefreshProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        // Autoplay is read only on a fresh launch, so recreation after rotation does not play the
        // track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayFirst = false;
        // When the manager is idle: an expandable list is loaded from its saved file, otherwise
        // the list is built straight from the four resource arrays.
        if (!Radio131258_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio131258_track_types, R.array.Radio131258_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                boolean gettingInfo = showingTrackInfo || gettingStationInfo;
                // 86400000 ms is 24 x 60 x 60 x 1000, one day; with a dialog pending the maximum
                // age is 0.
                long maxAge = gettingInfo ? 0L : 86400000L;
                loadPlaylist(maxAge);
            } else {
                Playlist.Builder builder = new Playlist.Builder(this);
                // Same id that expandPlaylist gives its builder.
                builder.id = "Radio131258/radio_playlist_515452_260045_131258";
                Playlist.Builder trackBuilder = builder.addTracks(this,
                                   R.array.Radio131258_track_files,
                                   R.array.Radio131258_track_titles,
                                   R.array.Radio131258_track_descriptions,
                                   R.array.Radio131258_track_types);
                trackBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = Playlist.RepeatMode.OFF;
                trackBuilder.ownerClassName = getClass().getName();
                playlist = trackBuilder.build();

                updateAdapter();
            }
        } else {
            // The manager is busy: flags are derived only on a fresh start, and an expansion in
            // progress shows the spinner until PLAYLIST_EXPANDED or ERROR arrives.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio131258_track_types, R.array.Radio131258_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio131258_PlaylistManager.isExpanding(this)) {
                startRefresh();
            }
        }
        // Volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);

        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 makes applyColors derive the control colour from the toolbar theme.
        applyColors(-1);
    }

    /**
     * Builds the track-info dialog and the indeterminate progress dialog shown while a lookup
     * runs.
     */
    @Override
    protected
    Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO:
                // The view is kept in trackInfoView so onPrepareDialog can fill it each time the
                // dialog is shown.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public
                        void onClick(DialogInterface dialog,
                                     int which) {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public
                        void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();

            case DIALOG_GET_TRACK_INFO_PROGRESS:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public
                    void onCancel(DialogInterface dialog) {
                        // Cancelling cancels and forgets the lookup, and removeDialog forces a
                        // fresh dialog next time; with no loader set, cancel does nothing further.
                        if (infoLoader != null) {
                            infoLoader.cancel(true);
                            infoLoader = null;
                            gettingTrackInfo = null;
                            removeDialog(DIALOG_GET_TRACK_INFO_PROGRESS);
                        }
                    }
                });
                return progressDialog;

            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * The share action is pinned or removed per shareVisible; the refresh item is kept only when
     * needed, and a spinner requested earlier is started now that the item exists.
     */
    @Override
    public
    boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (showRefreshProgress) {
                startRefresh();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public
    void onDelayedAdLoad() {
        // Reloads the content ad into the same layout onCreate used.
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);
    }

    @Override
    protected
    void onDestroy() {
        // Cancels any running lookup and stops blinking before the activity goes away.
        if (infoLoader != null) {
            infoLoader.cancel(true);
            infoLoader = null;
        }
        gettingTrackInfo = null;
        audioService = null;
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        super.onDestroy();
    }

    /**
     * Options menu actions; items not marked processed are passed to super.
     */
    @Override
    public
    boolean onOptionsItemSelected(MenuItem item) {
        boolean processed = false;

        switch (item.getItemId()) {
            case R.id.refresh:
                // The scroll position is saved before expanding so updateAdapter can scroll back
                // to it.
                savePosition();
                expandPlaylist();
                eventName();
                getActivityTitleForAnalytics();
                processed = true;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeat(Playlist.RepeatMode.OFF, null);
                    processed = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeat(Playlist.RepeatMode.ALL_TRACKS, null);
                    processed = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeat(Playlist.RepeatMode.ONE_TRACK, null);
                    processed = true;
                }
                break;

            // The shuffle items leave processed false, so they are also passed to super after the
            // mode changes.
            case R.id.shuffle_mode_on:
                setShuffle(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffle(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                processed = true;
                break;
            }

            // Shares what the service is playing when it is active, otherwise the playlist's
            // current item, and falls back to the app name.
            case R.id.share:
                String message = "";
                if (audioService != null && audioService.isActive()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 &&
                        !title.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, title);
                    }
                    AudioItem current = audioService.getCurrentItem();
                    if (current != null && current.isRemote()) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += current.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    message = describeItem(playlist.getCurrentItem());
                }
                if (message.length() == 0) {
                    message = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
                }
                Intent sharing = new Intent(Intent.ACTION_SEND);
                sharing.setType("text/plain");
                sharing.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(sharing);
                processed = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent intent =
                        new Intent(audioService.getStopAction(),
                                   null, this, audioService.getClass());
                    startService(intent);
                }
                processed = true;
                break;

        }

        if (!processed) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }
        return true;
    }

    @Override
    protected
    void onPause() {
        super.onPause();
        // Saves the list scroll and player state each time the screen leaves the foreground.
        savePosition();
        retaining = false;
    }

    /**
     * Fills the info dialog's five sections, hiding each heading, line and text when its value is
     * empty; for the progress dialog it starts the lookup.
     */
    @Override
    protected
    void onPrepareDialog(int id,
                         Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            if (!showingTrackInfo) {
                return;
            }
            if (trackInfoView == null) {
                return;
            }
            TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
            if (titleView != null) {
                String title = (trackInfoTitle != null && trackInfoTitle.length() > 0) ?
                               trackInfoTitle : getString(R.string.track_has_no_title);
                titleView.setText(title);
            }

            View heading = trackInfoView.findViewById(R.id.artist_heading);
            View line = trackInfoView.findViewById(R.id.artist_line);
            TextView text = (TextView)trackInfoView.findViewById(R.id.artist_text);
            if (trackArtist != null && trackArtist.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (text != null) {
                    text.setText(trackArtist);
                    text.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (text != null) {
                    text.setVisibility(View.GONE);
                }
            }

            heading = trackInfoView.findViewById(R.id.album_heading);
            line = trackInfoView.findViewById(R.id.album_line);
            text = (TextView)trackInfoView.findViewById(R.id.album_text);
            if (trackAlbum != null && trackAlbum.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (text != null) {
                    text.setText(trackAlbum);
                    text.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (text != null) {
                    text.setVisibility(View.GONE);
                }
            }

            heading = trackInfoView.findViewById(R.id.year_heading);
            line = trackInfoView.findViewById(R.id.year_line);
            text = (TextView)trackInfoView.findViewById(R.id.year_text);
            if (trackYear != null && trackYear.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (text != null) {
                    text.setText(trackYear);
                    text.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (text != null) {
                    text.setVisibility(View.GONE);
                }
            }

            heading = trackInfoView.findViewById(R.id.shoutcast_heading);
            line = trackInfoView.findViewById(R.id.shoutcast_line);
            text = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackShoutcast != null && trackShoutcast.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (text != null) {
                    text.setText(trackShoutcast);
                    text.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (text != null) {
                    text.setVisibility(View.GONE);
                }
            }

            heading = trackInfoView.findViewById(R.id.description_heading);
            line = trackInfoView.findViewById(R.id.description_line);
            text = (TextView)trackInfoView.findViewById(R.id.description_text);
            if (trackDescription != null && trackDescription.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (text != null) {
                    text.setText(trackDescription);
                    text.setVisibility(View.VISIBLE);
                    // scrollTo is posted so it runs after the description text has been laid out.
                    final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            @Override
                            public
                            void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (text != null) {
                    text.setVisibility(View.GONE);
                }
            }
        } else if (id == DIALOG_GET_TRACK_INFO_PROGRESS) {
            // Live streams are queried with StreamInfoTask unless their uri matches lastBadHtml,
            // which shows empty station info at once; assets are read through an AssetInfoTask and
            // other items through a MetadataTask.
            AudioItem audioItem = gettingTrackInfo;
            if (audioItem != null) {
                if (audioItem.trackType.isLiveStream()) {
                    String link = audioItem.uri;
                    if (isNewHtml(link)) {
                        gettingTrackInfo = audioItem;
                        // The screen's own callback stays; Radio131258StreamInfoListener, which
                        // also handles a failure, is used.
                        StreamInfoCallback callback = new StreamInfoCallback(this, audioItem);
                        StreamInfoTask task = new StreamInfoTask(new Radio131258StreamInfoListener(this, audioItem));
                        infoLoader = task;
                        task.execute(new String[]{link});
                    } else {
                        showTrackInfo(audioItem, StationInfo.empty());
                    }
                } else {
                    gettingTrackInfo = audioItem;
                    // The screen's own callback stays; Radio131258TrackInfoLoadedCallback, which
                    // reads the tags and handles a failure, is used.
                    AssetInfoCallback callback = new AssetInfoCallback(this, audioItem);
                    MetadataReceiver receiver = new Radio131258TrackInfoLoadedCallback(this, audioItem);
                    if (audioItem.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(receiver);
                        infoLoader = task;
                        try {
                            String assetName = audioItem.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            String fullPath = assetName;
                            // Assets live under the playlist folder: folder "music" and asset
                            // "a.mp3" give "music/a.mp3"; a null or empty folder leaves the name
                            // as is.
                            if (folder != null && !"".equals(folder)) {
                                fullPath = folder + "/" + assetName;
                            }
                            AssetFileDescriptor descriptor = getAssets().openFd(fullPath);
                            task.execute(new AssetFileDescriptor[]{descriptor});
                        } catch (IOException e) {
                            e.printStackTrace();
                            // On an open failure the lookup state is cleared before the error
                            // runnable is posted.
                            infoLoader = null;
                            gettingTrackInfo = null;
                            if (handler != null) {
                                // AssetFailureRunnable stays; Radio131258TrackInfoErrorRunnable,
                                // which also closes dialog 3, is used.
                                handler.post(
                                    new Radio131258TrackInfoErrorRunnable(this));
                            }
                        }
                    } else {
                        MetadataTask task = new MetadataTask(receiver);
                        infoLoader = task;
                        task.execute(new String[]{audioItem.uri});
                    }
                }
            } else {
                // No item to look up posts a toast instead.
                if (handler != null) {
                    handler.post(new NoTrackRunnable(this));
                }
            }
        }
    }

    @Override
    public
    boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public
    void onRequestPermissionsResult(int requestCode,
                                    String[] permissions,
                                    int[] grantResults) {
        // These codes reuse the values of the ringtone, notification and alarm request codes,
        // because requestStorageFor passes its request code on. pendingTrackIndex holds the track
        // index.
        switch (requestCode) {
            case REQUEST_STORAGE_PERMISSION_RINGTONE:
                // An empty result array, from an interrupted request, counts as denied.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case REQUEST_STORAGE_PERMISSION_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case REQUEST_STORAGE_PERMISSION_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Pending state is cleared for every code, including ones passed to super.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected
    void onRestart() {
        super.onRestart();
        // Back from the background, an expandable list is re-expanded or reloaded from its saved
        // file with a one-day maximum age, depending on the manager's status.
        if (playlistExpandable) {
            AdManager.onActivityRestart();
            PlaylistStatus status = Radio131258_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // 24 x 60 x 60 x 1000 = 86,400,000 ms.
                long clearAfterMsecs = (long)(24 * 60 * 60 * 1000);
                loadPlaylist(clearAfterMsecs);
            }
        }
    }

    @Override
    protected
    void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected
    void onResume() {
        super.onResume();
    }

    @Override
    public
    Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration-change retain; onPause resets it.
        retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the dialog and refresh state under the keys onCreate reads back.
     */
    @Override
    public
    void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (gettingTrackInfo != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackInfo);
        }
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read only while the dialog is showing; otherwise the last stored
        // value is written.
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);

        outState.putBoolean("StartProgressWhenActionReady", showRefreshProgress);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);

    }

    /**
     * Binds both services and registers the three receivers, each only when not already done, then
     * updates the controls.
     */
    @Override
    protected
    void onStart() {
        super.onStart();

        streamMode = PodcastPreferences.getPlayerMode(this);
        // serviceBinding stays true until onStop, so a second onStart before the connection
        // arrives does not bind again.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent =
                new Intent("net.mivorio.dev260045.app515452.audio.action.START",
                           null, this, AudioService.class);
            intent.putExtra("net.mivorio.dev260045.app515452.extra.PLAYER_TYPE", 3);
            // BIND_AUTO_CREATE creates the service if it is not running.
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent("net.mivorio.dev260045.app515452.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            IntentFilter filter =
                new IntentFilter("net.mivorio.dev260045.app515452.broadcast.STATE_CHANGED");
            filter.addAction("net.mivorio.dev260045.app515452.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("net.mivorio.dev260045.app515452.broadcast.POSITION_CHANGED");
            filter.addAction("net.mivorio.dev260045.app515452.broadcast.TRACK_CHANGED");
            filter.addAction("net.mivorio.dev260045.app515452.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter =
                new IntentFilter("net.mivorio.dev260045.app515452.SetRingtoneService.RINGTONE_SET");
            filter.addAction("net.mivorio.dev260045.app515452.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter =
                new IntentFilter("net.mivorio.dev260045.app515452.Radio131258.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.mivorio.dev260045.app515452.Radio131258.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.mivorio.dev260045.app515452.Radio131258.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.mivorio.dev260045.app515452.Radio131258.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.mivorio.dev260045.app515452.Radio131258.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Runs before the new binding completes; it uses any audioService left from an earlier
        // connection.
        updateControls();
    }

    /**
     * Saves the list, cancels the sync, unbinds, unregisters receivers and drops cached views so
     * they are looked up again on return.
     */
    @Override
    protected
    void onStop() {
        super.onStop();

        if (playlistExpandable) {
            // Skips saving while the manager is already saving or expanding, to avoid sending a
            // second save.
            if (!Radio131258_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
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

        titleText = null;
        seekBar = null;
        stopRefresh();
    }

    @Override
    protected
    void onToolbarSwatchReady(int bgColor,
                              int textColor) {
        // -1 means no swatch background; the text colour is applied either way.
        if (bgColor != -1) {
            toolbarColor = bgColor;
            LinearLayout ll = (LinearLayout)findViewById(R.id.music_controls);
            if (ll != null) {
                ll.setBackgroundColor(toolbarColor);
            }
        }
        applyColors(textColor);
    }

    @Override
    protected
    void onUserLeaveHint() {
    }

    @Override
    protected
    void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * With -1, the control colour is the contrast colour of the toolbar theme colour; the text
     * colour is then tinted from the theme colour and control colour. Play, pause, stop, title and
     * time views get the control colour.
     */
    private
    void applyColors(int foregroundColor) {
        if (foregroundColor == -1) {
            // take the foreground color from the toolbar theme
            int themeResId = ThemeUtil.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                controlColor = ThemeUtil.getContrastColor(ThemeUtil.getColor(this, themeResId));
            }
        } else {
            controlColor = foregroundColor;
        }
        textColor = controlColor;
        int themeResId = ThemeUtil.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            textColor = ThemeUtil.getTintColor(ThemeUtil.getColor(this, themeResId), controlColor);
        }

        ImageView iv = null;
        iv = (ImageView)findViewById(R.id.play);
        if (iv != null) {
            iv.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }

        iv = (ImageView)findViewById(R.id.pause);
        if (iv != null) {
            iv.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }

        TextView tv = null;
        tv = (TextView)findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(controlColor);
        }

        tv = (TextView)findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(controlColor);
        }

        iv = (ImageView)findViewById(R.id.stop);
        if (iv != null) {
            iv.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Replaces the service's playlist with newPlaylist while keeping the service's current track
     * and player state, unless the service holds a different list.
     */
    private
    void applyPlaylist(Playlist newPlaylist) {
        if (audioService == null || newPlaylist == null) {
            return;
        }
        Playlist existingPlaylist = audioService.getPlaylist();
        if (existingPlaylist != null) {
            Playlist.ensureInitialized();
            // When the service holds another playlist that does not match the new one, nothing
            // changes. Playlist.ensureInitialized() has been called by then.
            if (!existingPlaylist.matches(playlist)) {
                if (!existingPlaylist.isSameAs(newPlaylist)) {
                    return;
                }
                // The service list's index is trusted only when it points at the service's current
                // item; otherwise the current item is searched in the new list by item, then by
                // uri, and -1 leaves the index unchanged.
                int existingIndex = existingPlaylist.getCurrentIndex();
                if (existingIndex == -1 ||
                    !AudioItem
                        .areSame(existingPlaylist.getItem(existingIndex), audioService.getCurrentItem())) {
                    AudioItem current = audioService.getCurrentItem();
                    if (current != null) {
                        existingIndex = newPlaylist.indexOf(current);
                        if (existingIndex == -1) {
                            existingIndex = newPlaylist.indexOf(current.uri);
                        }
                    } else {
                        existingIndex = -1;
                    }
                }
                // set current track in updated playlist
                if (newPlaylist.isValidIndex(existingIndex)) {
                    newPlaylist.setCurrentIndex(existingIndex);
                }
            }

            // set player state in updated playlist
            newPlaylist.playerState = audioService.getState();
        }
        // replace existing playlist with new version
        audioService.setPlaylist(newPlaylist);
        audioService.playerType = 3;
    }

    private
    Playlist.ShuffleMode getShuffleMode() {
        // The mode that setShuffle saved under PLAYLIST_MODE; without one, the playlist's, then the
        // service's, then SEQUENTIAL.
        String savedMode = getPrefs().getString("PLAYLIST_MODE", null);
        // Enum.valueOf throws when the stored name is not a ShuffleMode constant.
        Playlist.ShuffleMode shuffleMode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /** The mode that setRepeat saved under REPEAT_MODE, or OFF. */
    private
    Playlist.RepeatMode getRepeatMode() {
        String savedMode = getPrefs().getString("REPEAT_MODE", null);
        return savedMode != null ? Playlist.RepeatMode.valueOf(savedMode) : Playlist.RepeatMode.OFF;
    }

    /**
     * Maps a RingtoneManager type to its display name; any type other than ringtone, notification
     * or alarm throws IllegalArgumentException.
     */
    private
    String getSoundName(int mode) {
        int resId;
        if (mode != RingtoneManager.TYPE_ALARM) {
            switch (mode) {
                case RingtoneManager.TYPE_RINGTONE:
                    resId = R.string.ringtone;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    resId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + mode);
            }
        } else {
            resId = R.string.alarm_sound;
        }
        return getString(resId);
    }

    /**
     * True only when the cache service is bound and a file exists at the cache path for a
     * non-empty key.
     */
    private
    boolean isCachedFile(String key) {
        return audioCacheService != null && key != null && key.length() > 0 &&
               new File(audioCacheService.getCachePath(key)).exists();
    }

    /**
     * False for null or for the uri stored in lastBadHtml, so that station is not queried again.
     */
    private
    boolean isNewHtml(String html) {
        return (html != null) && (!html.equals(lastBadHtml));
    }

    /**
     * Asks the manager to load the saved playlist file; the age limit is passed in milliseconds,
     * and the result arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private
    void loadPlaylist(long fileMaxAgeMillis) {
        Intent intent =
            new Intent(PLAYLIST_LOAD_INTENT, null,
                       this, Radio131258_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.FILENAME", "Radio131258_playlist.json");
        intent.putExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.MAX_AGE_MILLISECS", fileMaxAgeMillis);
        startService(intent);
    }

    /**
     * True when the service is bound and plays a list equal by isSameAs to this screen's playlist;
     * broadcast handling and controls depend on it.
     */
    private
    boolean isPlaylistActive() {
        return audioService != null &&
               playlist != null &&
               playlist.isSameAs(audioService.getPlaylist());
    }

    private
    boolean canWriteSettings() {
        // Before Android M the write-settings permission does not exist, so writing counts as
        // allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private
    boolean hasTelephony() {
        // A missing telephony manager counts as having telephony; a device with phone type NONE
        // does not.
        TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (manager != null) {
            return manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return true;
    }

    /**
     * Records the request, then offers the system write-settings screen; OK opens it and any other
     * button or cancel clears the pending request.
     */
    private
    void requestSettingsWrite(final int requestId,
                              final int trackIndex) {
        pendingRequestCode = requestId;
        pendingTrackIndex = trackIndex;
        showConfirm(getString(R.string.write_settings_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public
                        void onClick(DialogInterface dialog,
                                     int which) {
                            switch (which) {
                                case Dialog.BUTTON_POSITIVE:
                                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                    // The package uri opens this app's entry on the write-settings
                                    // screen.
                                    intent.setData(Uri.parse("package:net.mivorio.dev260045.app515452"));
                                    startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                    break;

                                default:
                                    pendingRequestCode = -1;
                                    pendingTrackIndex = -1;
                                    break;
                            }
                        }
                    }, new DialogInterface.OnCancelListener() {
                        @Override
                        public
                        void onCancel(DialogInterface dialog) {
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                        }
                    });
    }

    /**
     * Records the request, then either asks for storage permission, with a rationale dialog first
     * when Android suggests one, or acts at once when permission is already granted.
     */
    private
    void requestStorageFor(int requestCode,
                           int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        if (ContextCompat
                .checkSelfPermission(this,
                                     Manifest.permission.WRITE_EXTERNAL_STORAGE)
            !=
            PackageManager.PERMISSION_GRANTED) {

            // permission has not been granted

            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                                                                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirm(getString(R.string.file_save_permission_request),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public
                                void onClick(DialogInterface dialog,
                                             int which) {
                                    switch (which) {
                                        case Dialog.BUTTON_POSITIVE:
                                            ActivityCompat.requestPermissions(Radio131258.this,
                                                                              new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                                              pendingRequestCode);
                                            break;

                                        default:
                                            pendingRequestCode = -1;
                                            pendingTrackIndex = -1;
                                            break;
                                    }
                                }
                            }, new DialogInterface.OnCancelListener() {
                                @Override
                                public
                                void onCancel(DialogInterface dialog) {
                                    pendingRequestCode = -1;
                                    pendingTrackIndex = -1;
                                }
                            });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                  requestCode);
            }
        } else {
            // Permission already held: the sound is set now and the pending request is cleared.
            switch (requestCode) {
                case RINGTONE_REQUEST_CODE:
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case NOTIFICATION_REQUEST_CODE:
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case ALARM_REQUEST_CODE:
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    private
    void resetSeekAndTime() {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    /**
     * Stores the first fully visible row, 0 when none is, plus the player state and current track;
     * commit writes synchronously.
     */
    private
    void savePosition() {
        if (layoutManager != null) {
            int firstIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstIndex == -1) {
                firstIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * The static holder must be set before the service starts so the manager saves this playlist.
     */
    private
    void savePlaylist() {
        Intent intent =
            new Intent(PLAYLIST_SAVE_INTENT, null,
                       this, Radio131258_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.FILENAME", "Radio131258_playlist.json");
        Radio131258_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Sets a track as ringtone, notification or alarm through SetRingtoneService after checking
     * that storage is mounted, the list and index are valid, the track is not live, and a ringtone
     * has telephony; each failed check shows a toast.
     */
    private
    void setAsSound(int index,
                    int mode) {
        boolean mounted = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        if (!mounted) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundName(mode)),
                           Toast.LENGTH_LONG).show();
        } else {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(index)) {
                    audioItem = playlist.getItem(index);
                }
                if (audioItem != null) {
                    boolean isLive = audioItem.trackType.isLiveStream();
                    if (isLive) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundName(mode)),
                                       Toast.LENGTH_LONG).show();
                        return;
                    }
                    boolean wifiOnly = !hasTelephony();
                    if (wifiOnly && mode == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
                            .show();
                    } else {
                        Intent intent =
                            new Intent(this, SetRingtoneService.class);
                        intent.putExtra("net.mivorio.dev260045.app515452.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("net.mivorio.dev260045.app515452.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("net.mivorio.dev260045.app515452.SetRingtoneService.RINGTONE_TYPE", mode);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                        .show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Applies the repeat mode to the service and playlist and saves it as REPEAT_MODE, which
     * getRepeatMode reads; a null or empty text skips the toast, as the menu items use.
     */
    private
    void setRepeat(Playlist.RepeatMode mode,
                   String text) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (text != null && text.length() > 0) {
            showToast(text);
        }
    }

    /**
     * Updates both this screen's playlist and the service's list object, then saves PLAYLIST_MODE
     * for getShuffleMode; a null or empty text skips the toast.
     */
    private
    void setShuffle(Playlist.ShuffleMode mode,
                    String text) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist activePlaylist = null;
        if (audioService != null) {
            activePlaylist = audioService.getPlaylist();
        }
        if (activePlaylist != null) {
            activePlaylist.shuffleMode = mode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (text != null && text.length() > 0) {
            showToast(text);
        }
    }

    private
    void setTimeText(String timeString) {
        // The time view is found on first use and kept; startTimeBlink and progressRunnable rely
        // on it being set here.
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeString);
        }
    }

    private
    void setTitleText(String title) {
        // statusText is updated even when no title view exists, so a saved state still carries the
        // text.
        statusText = title;
        if (titleText == null) {
            titleText = (TextView)findViewById(R.id.track_title);
        }
        if (titleText != null) {
            titleText.setText(title);
        }
    }

    /**
     * The same listener handles both buttons and tells them apart by the which argument;
     * cancelling calls only cancelListener.
     */
    private
    void showConfirm(String message,
                     DialogInterface.OnClickListener listener,
                     DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create().show();
    }

    /**
     * Ends a lookup: loader state is cleared at once, then on the main thread the progress dialog
     * is removed, the info filled, the scroll reset and the info dialog shown.
     */
    void showTrackInfo(AudioItem item,
                       StationInfo info) {
        infoLoader = null;
        gettingTrackInfo = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public
                void run() {
                    removeDialog(DIALOG_GET_TRACK_INFO_PROGRESS);
                    fillTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    // The steps of a finished tag lookup, as the helpers take them.
    void clearInfoLoader() {
        infoLoader = null;
    }

    void clearGettingTrackInfo() {
        gettingTrackInfo = null;
    }

    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    /**
     * Null or empty messages are ignored.
     */
    private
    void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Fills the dialog strings from the item and station info; artist, album and year are always
     * cleared and the description is the item's own.
     */
    private
    void fillTrackInfo(AudioItem item,
                       StationInfo info) {
        String shoutcast = "";
        String nl = System.getProperty("line.separator");
        // Station info is used only when it is not the shared empty instance; the title then gets
        // the song on air after a blank line.
        if (info != null &&
            info != StationInfo.empty()) {
            // With a song on air, title "Station" and song "Tune" give "Station", a blank line,
            // then "Tune"; without one only the item title is used.
            trackInfoTitle = info.getSongTitle().length() > 0 ?
                             item.title + nl + nl + info.getSongTitle() :
                             item.title;
            shoutcast =
                getString(info.serverStatus != 0 ? R.string.metadata_status_online :
                          R.string.metadata_status_offline) +
                nl +
                getString(R.string.metadata_current_listeners, info.currentListeners,
                          info.uniqueListeners) +
                nl +
                getString(R.string.metadata_peak_listeners, info.peakListeners) +
                nl +
                getString(R.string.metadata_max_listeners, info.maxListeners) +
                nl +
                getString(R.string.metadata_bitrate, info.bitrate);
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }

        trackShoutcast = shoutcast;
        trackArtist = "";
        trackAlbum = "";
        trackYear = "";
        trackDescription = item.description;
    }

    /**
     * Makes the track current, then asks the service to play it by index; nothing is sent when the
     * adapter has no item at that index or the service is not yet connected.
     */
    private
    void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? (AudioItem)adapter.getItem(trackIndex) : null;
        if (audioItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoResume(false);
                Intent intent =
                    new Intent(audioService.getPlayAction(),
                               null, this, audioService.getClass());
                intent.putExtra("net.mivorio.dev260045.app515452.extra.TRACK_INDEX", trackIndex);
                startService(intent);
                // Clearing titleText lets updateControls take the new now-playing text.
                titleText = null; // force lookup
                // If the service is not bound, the play intent is also used to bind, and
                // onServiceConnected updates the controls.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, serviceConnection, BIND_AUTO_CREATE);
                } else {
                    updateControls();
                }
            }
        }
    }

    private
    void startRefresh() {
        // Without a menu item yet, the request is remembered in showRefreshProgress for
        // onCreateOptionsMenu.
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.action_progress);
            showRefreshProgress = false;
        } else {
            showRefreshProgress = true;
        }
    }

    private
    void startTimeBlink() {
        // Blinking needs the time view, which setTimeText looks up, so nothing starts before the
        // time was first set.
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.start();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private
    void stopRefresh() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, null);
        }
        showRefreshProgress = false;
    }

    private
    void stopTimeBlink() {
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
    }

    private
    SharedPreferences getPrefs() {
        // A named shared file holds the shuffle and repeat modes, apart from the activity's own
        // preferences used for scroll and player state.
        return getSharedPreferences("net.mivorio.dev260045.app515452.AudioActivity",
                                    MODE_PRIVATE);
    }

    /**
     * Creates or refreshes the adapter, starts a cache sync, scrolls to the saved row, then
     * performs a pending autoplay when the service is bound.
     */
    private
    void updateAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            // first time through
            recyclerView.setAdapter(
                new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio131258));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        startCacheSync();
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist =
                    playlist.isSameAs(audioService.getPlaylist());
                // Autoplay runs only when the service is stopped, or paused on another list, so a
                // paused track of this list is not restarted.
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    // load selected track and autoplay
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!autoPlayFirst) {
                    return;
                }
                boolean samePlaylist =
                    playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            }
            // Cleared whenever both playlist and service exist, whether or not a track was played.
            autoPlayFirst = false;
        }
    }

    /**
     * Brings the cache records in line with the list, once both the list and the cache service are
     * there.
     */
    private
    void startCacheSync() {
        // Runs only when both the playlist and the cache service exist; a running sync is
        // cancelled first.
        if (playlist != null && audioCacheService != null) {
            if (cacheSyncTask != null) {
                cacheSyncTask.cancel(true);
            }
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.owner = this;
            cacheSyncTask.execute();
        }
    }

    /**
     * Syncs title, time and play/pause buttons with the service, and starts the once-per-second
     * progress poll while playing; nothing changes unless this list is active.
     */
    private
    void updateControls() {
        if (audioService != null && isPlaylistActive()) {
            if (audioService.isActive()) {
                if (titleText == null) {
                    setTitleText(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                if (audioService.isPlaying()) {
                    if (currentTimeView != null) {
                        currentTimeView.postDelayed(progressRunnable, 1000L);
                    }
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayControls(audioService.isPlaying());
        }
    }

    private
    void updatePlayControls(boolean isPlaying) {
        // Pause shows only while this screen's list is the one playing; otherwise the play button
        // shows.
        boolean showPause = isPlaying && isPlaylistActive();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Returns "radio_event".
     */
    private static
    String eventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Puts an empty playlist with this screen's id and modes in the manager's holder, then asks
     * the manager to fill it from the resource arrays, save it after expanding, and show the
     * spinner until it answers.
     */
    private
    void expandPlaylist() {
        Intent intent =
            new Intent(PLAYLIST_EXPAND_INTENT, null,
                       getApplicationContext(), Radio131258_PlaylistManager.class);
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.id = "Radio131258/radio_playlist_515452_260045_131258";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();
        Radio131258_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.FILES_RES_ID",
                        R.array.Radio131258_track_files);
        intent.putExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.TITLES_RES_ID",
                        R.array.Radio131258_track_titles);
        intent.putExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                        R.array.Radio131258_track_descriptions);
        intent.putExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                        R.array.Radio131258_track_types);
        intent.putExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.FILENAME", "Radio131258_playlist.json");
        intent.putExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        startRefresh();
    }

    // brings the cache status of the playlist items in line with the player and the cached files
    final
    class CacheSyncTask extends AsyncTask {
        Radio131258 owner;

        @Override
        protected final
        Object doInBackground(Object[] paramArray) {

            boolean changed = false;
            if (owner.playlist != null && owner.audioCacheService != null) {
                boolean cacheAllowed = CachePolicy.isCacheEnabled();
                boolean queueAllowed = CachePolicy.isQueueEnabled();

                if (owner.audioService != null) {
                    boolean isActive = owner.playlist.isSameAs(owner.audioService.getPlaylist());
                    // When the service plays another list, comparing with AudioItem.empty() marks
                    // no row as current.
                    AudioItem currentAudioItem = isActive ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = owner.playlist.size();
                    for (int track = 0; track < trackCount && !isCancelled(); track++) {
                        AudioItem audioItem = owner.playlist.getItem(track);
                        if (audioItem != null) {
                            String link = audioItem.uri;
                            boolean isCurrentTrack = audioItem.isSameTrack(currentAudioItem);
                            if (owner.audioCacheService.hasItem(link)) {
                                CacheItem cacheItem = owner.audioCacheService.getItem(link);
                                // A record flagged downloaded whose file is gone, or with caching
                                // disabled, is reset to not downloaded.
                                if (cacheItem.downloaded) {
                                    boolean cached = cacheAllowed && owner.isCachedFile(cacheItem.fileName);
                                    if (!cached) {
                                        // file got deleted - reset
                                        owner.audioCacheService.setDownloaded(link, false);
                                        changed = true;
                                    }
                                } else {
                                    // A record in state DOWNLOADED without the flag gets the flag
                                    // if its file exists, otherwise state NONE.
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean cached = cacheAllowed && owner.isCachedFile(cacheItem.fileName);
                                        if (cached) {
                                            owner.audioCacheService.setDownloaded(link, true);
                                        } else {
                                            // file has been deleted
                                            owner.audioCacheService.setStatus(link, CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued records are sent to download again when queueing is
                                // enabled.
                                if (queueAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
                                        owner.audioCacheService.downloadFile(audioItem.uri);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    // PLAYING or STREAMING records that are no longer the active
                                    // current track become STOPPED.
                                    if (!isActive || !isCurrentTrack) {
                                        // no longer playing/streaming
                                        owner.audioCacheService.setStatus(link, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The active current track is marked STREAMING or PLAYING while
                            // playing and PAUSED while paused; a stopped player leaves its record
                            // unchanged.
                            if (isActive && isCurrentTrack) {
                                // indicate it is currently playing/streaming
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        owner.audioCacheService.setStatus(link, CacheItem.CacheState.STREAMING);
                                    } else {
                                        owner.audioCacheService.setStatus(link, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (owner.audioService.isPaused()) {
                                    owner.audioCacheService.setStatus(link, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the service only the file checks run; play states are left alone.
                    int trackCount = owner.playlist.size();
                    for (int track = 0; track < trackCount && !isCancelled(); track++) {
                        AudioItem audioItem = owner.playlist.getItem(track);
                        if (audioItem != null) {
                            String link = audioItem.uri;
                            if (owner.audioCacheService.hasItem(link)) {
                                CacheItem cacheItem = owner.audioCacheService.getItem(link);
                                if (cacheItem.downloaded) {
                                    boolean cached =
                                        cacheAllowed && owner.isCachedFile(cacheItem.fileName);
                                    if (!cached) {
                                        // file got deleted - reset
                                        owner.audioCacheService.setDownloaded(link, false);
                                        changed = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean cached =
                                            cacheAllowed && owner.isCachedFile(cacheItem.fileName);
                                        if (cached) {
                                            owner.audioCacheService.setDownloaded(link, true);
                                        } else {
                                            // file has been deleted
                                            owner.audioCacheService.setStatus(link, CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (owner.playlist != null) {
                AudioCacheService cacheService = owner.audioCacheService;
            }
            // Boxed result tells onPostExecute whether any record changed.
            return new Boolean(changed);
        }

        @Override
        protected final
        void onCancelled() {
        }

        /**
         * Runs on the main thread; the list is redrawn only when a record changed and the task was
         * not cancelled.
         */
        @Override
        protected final
        void onPostExecute(Object bool) {
            Boolean changed = (Boolean) bool;
            if (!isCancelled()) {
                if (changed && this.owner.recyclerView != null) {
                    RecyclerView.Adapter adapter = this.owner.recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }

    }

    class AssetFailureRunnable implements Runnable {
        AudioItem audioItem;
        Radio131258 owner;

        AssetFailureRunnable(Radio131258 owner,
                             AudioItem audioItem) {
            this.owner = owner;
            this.audioItem = audioItem;
        }

        @Override
        public
        void run() {
            // Toast naming the track whose asset could not be read.
            owner.showToast("Trouble getting asset info from \"" + audioItem.title + "\"");
        }
    }

    class NoTrackRunnable implements Runnable {
        Radio131258 owner;

        NoTrackRunnable(Radio131258 owner) {
            this.owner = owner;
        }

        @Override
        public
        void run() {
            // Toast shown when the progress dialog has no item to look up.
            owner.showToast("Can't find track to look up info");
        }
    }

    /**
     * Asset lookup callback: an error clears the lookup state, and completion shows the dialog
     * with empty station info.
     */
    class AssetInfoCallback implements MetadataReceiver {
        AudioItem audioItem;
        Radio131258 owner;

        AssetInfoCallback(Radio131258 owner,
                          AudioItem audioItem) {
            this.owner = owner;
            this.audioItem = audioItem;
        }

        @Override
        public
        void onError(TrackInfoTask<?, ?> task) {
            owner.infoLoader = null;
            owner.gettingTrackInfo = null;
        }

        @Override
        public
        void onComplete(TrackInfoTask<?, ?> task,
                                                    AudioInfo info) {
            owner.showTrackInfo(audioItem, StationInfo.empty());
        }
    }

    /**
     * Stream lookup callback: an error clears the lookup state, and completion shows the dialog
     * with the returned station info.
     */
    class StreamInfoCallback implements StreamInfoTaskReceiver {
        AudioItem audioItem;
        Radio131258 owner;

        StreamInfoCallback(Radio131258 owner,
                           AudioItem audioItem) {
            this.owner = owner;
            this.audioItem = audioItem;
        }

        @Override
        public
        void onError(StreamInfoTask task) {
            owner.infoLoader = null;
            owner.gettingTrackInfo = null;
        }

        @Override
        public
        void onComplete(StreamInfoTask task,
                                                    StationInfo info) {
            // remember a station that returned no info so it is not queried again
            if (info == null || info == StationInfo.empty()) {
                owner.lastBadHtml = audioItem.uri;
            }
            owner.showTrackInfo(audioItem, info);
        }
    }
}
