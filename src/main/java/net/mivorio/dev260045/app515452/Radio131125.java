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

public class Radio131125 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean initialFlag = true;

    /**
     * Static, so every instance of this screen shares one checker; isParentReachable asks it about
     * this activity with the "material" key.
     */
    private static MivorioActivity.ParentChecker compatHelper = new MivorioActivity.ParentChecker();

    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * -1 means the theme color has not been read yet; onCreate fills it from AppInfo.getThemeColor
     * only in that case, and it is later passed to AppInfo.getAppName when a share text needs a
     * fallback.
     */
    int themeColor = -1;

    /**
     * Mirrors the last text given to setTrackTitle, even when the title view could not be found.
     * It is saved under "StatusText" so the title survives recreation, and it is compared with the
     * no_track string to decide whether a stop should blank the title.
     */
    private String statusText;

    /**
     * True while the track info dialog (id 2) is open; the OK and cancel handlers clear it.
     * onSaveInstanceState stores it so the dialog can be refilled from the trackInfo fields after
     * recreation.
     */
    boolean showingTrackInfo;
    /**
     * The trackInfo strings are what onPrepareDialog writes into the info dialog; an empty or null
     * value hides that section with its heading and divider line.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the dialog's description area, read from the live view only while the
     * dialog is open and applied again through a posted scrollTo once the dialog is laid out.
     */
    int trackInfoScrollY;
    private View trackInfoView;

    /**
     * Set to true when the platform asks for a non-configuration instance, which happens on a
     * configuration change, and reset to false in onPause.
     */
    private boolean configChanging;
    private PlayerMode streamMode = PlayerMode.STREAM;
    /**
     * Decides whether the options menu keeps its refresh item; it is true when the playlist is
     * expandable, so only expandable lists offer a manual refresh.
     */
    private boolean refreshNeeded;

    /**
     * The pair pendingRingtoneType and pendingTrackIndex holds a ringtone request while permission
     * dialogs or the system write-settings screen are open. -1 means no request; types 1, 2 and 3
     * stand for ringtone, notification sound and alarm sound, as in onContextItemSelected.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;

    /**
     * The refresh menu item, or null before the options menu exists or when the menu dropped it;
     * showRefreshAction expands its action view to show progress.
     */
    private MenuItem refreshItem;
    /**
     * Set when showRefreshAction runs before the menu is built, so onCreateOptionsMenu can replay
     * the progress display; it is also saved across recreation.
     */
    private boolean progressPending;
    /**
     * These flags gate both the context menu entries and the matching handlers in
     * onContextItemSelected; as initialized, only sharing is offered.
     */
    private boolean alarmEnabled = false;
    private boolean notificationEnabled = false;
    private boolean ringtoneEnabled = false;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;

    /**
     * toolbarColor is set from onToolbarSwatchReady; iconColor and accentTint keep their start
     * values until applyColors derives them from the toolbar theme or a supplied text color.
     */
    private int toolbarColor;
    private int iconColor = 0xdfffffff;
    private int accentTint = 0xdfffffff;

    /**
     * serviceBound turns true only in onServiceConnected; serviceBindRequested marks a bind
     * already asked for, so onStart does not issue a second bind while the first is pending.
     * onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * True when the resource arrays describe a list that needs expanding by the playlist manager;
     * it chooses between the load and save path and the direct build in onCreate, onRestart and
     * onStop.
     */
    private boolean playlistExpandable;

    private AudioService audioService;
    /**
     * Runs on connection to AudioService: it picks up the service, refreshes the now-playing
     * display, restarts the pause blink, reconciles the activity's playlist with the service's and
     * finally performs any deferred autoplay.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder must be a ServiceBinder whose serviceRef holds an AudioService; any other
            // binder makes these casts throw ClassCastException.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            updateNowPlaying();
            // onStop stops the blinker, so after a restart with this list still paused in the
            // service the blink has to be started again here.
            if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist svcList = audioService.getPlaylist();
                // An empty service takes over this activity's list with player type 3 and
                // auto-resume off, so the first play button press starts from this list.
                if (svcList == null || svcList.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoResume(false);
                }
                else if (playlist.isSameAs(svcList)) {
                    playlist = svcList;
                    audioService.playerType = 3;
                    audioService.setAutoResume(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(svcList);
                    }
                }
                // Service is ready, so play is allowed
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is reset; audioService keeps its last reference, so callers that check
            // it for null can still reach the old service object.
            serviceBound = false;
        }
    };

    private AudioCacheService cacheService;
    /**
     * Cleared when the cache service disconnects.
     */
    private AudioCacheApi pendingLoader;

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The cache service first switches to the shared "audio_cache.dat" file and then
            // merges this screen's own cache file into it, before the records are checked against
            // the list.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            cacheService.switchFile("audio_cache.dat");
            cacheService.mergeFile("Radio131125_cache.dat");
            // The list may have been built before the service connected, so the reconciliation is
            // started here as well as from refreshList; startCacheSync runs only when both are
            // present.
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            pendingLoader = null;
        }
    };

    private boolean cacheBound;
    /**
     * Each tick shows or hides the elapsed time view according to blinkOn and then flips it, so
     * the time flashes while playback is paused; AudioServiceReceiver starts it on Paused and
     * stops it on Preparing, Playing and Stopped, always leaving the view visible.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });
    private boolean blinkOn = false;
    /**
     * Created with the activity on the main thread; task callbacks post their dialog and field
     * changes through it so that UI work runs on that thread whatever thread calls back.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation captured in onCreate, -1 until then.
     */
    private int lastRotation = -1;
    /**
     * One Toast is reused by showToast, so a new message replaces the text of the one on screen
     * instead of queuing another toast.
     */
    private Toast toast = null;

    /**
     * Track index from the "AutoPlayTrack" intent extra, read only on first creation; -1 means
     * none. It is consumed by whichever runs first with a service and a playlist:
     * onServiceConnected or refreshList.
     */
    private int autoPlayTrack = -1;
    private boolean autoPlayPending;

    /**
     * Refreshes the elapsed time once a second from audioService.getPosition(). It reschedules
     * itself only while the service reports playing, so the chain ends on its own after a pause or
     * stop. A position of -1 means no position and is shown as "0:00"; for example a position
     * formatted by TimeFormatter replaces the text each tick.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }
            // With a seek bar the bar and the text are updated and the next tick is posted on the
            // bar; without one only the text changes and the tick is posted on the time view.
            if (seekBar != null) {
                int position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                }
                else {
                    seekBar.setProgress(position);
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
            else {
                int position = audioService.getPosition();
                if (position != -1) {
                    setTimeText(TimeFormatter.format(position));
                }
                else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    timeCurrentView.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * The track whose info is being fetched for the progress dialog (id 3). It is parcelled under
     * "GettingTrackInfo" so onCreate knows a fetch was interrupted and loads the playlist with no
     * age allowance.
     */
    AudioItem pendingTrack;
    /**
     * URI of the last live stream whose station info fetch failed; isNewHtml compares against it
     * so that stream is not fetched again and shows empty station info instead.
     */
    volatile String lastBadHtml;

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isParentReachable() {
        // Answered by the shared static checker for this activity with the "material" key.
        return Radio131125.compatHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Class names come from the activity_000_classes string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Cancels a running info fetch first so its callbacks do not post dialog work after the
     * activity is gone; the references to the pending track and the service are dropped as well.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrack = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Request codes 1, 2 and 3 are the ringtone types that requestRingtoneSet passes to
     * requestPermissions, so each code maps back to its RingtoneManager type. For example a
     * granted code 2 sets the pending track as notification sound; a denial does nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Cleared after every result, including other request codes, so a later result cannot act
        // on a stale request.
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 comes from requestWriteSettings. If the user granted write-settings
        // access, the saved request continues through requestRingtoneSet, which still checks
        // storage permission; otherwise the saved request is discarded.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRingtoneType != -1  &&  pendingTrackIndex != -1) {
                    requestRingtoneSet(pendingRingtoneType, pendingTrackIndex);
                }
            }
            else {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Obtained before onStart, which registers the three receivers with it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio131125_activity_title);
        // The music_controls stub is replaced by the radio_controls layout; with NO_ID as inflated
        // id the inflated root keeps the id from its own layout. If nothing is inflated the stub
        // is hidden.
        ViewStub inflateView = (ViewStub) findViewById(R.id.music_controls);
        if (inflateView != null) {
            inflateView.setLayoutResource(R.layout.radio_controls);
            inflateView.setInflatedId(View.NO_ID);
            if (inflateView.inflate() == null) {
                inflateView.setVisibility(View.GONE);
            }
        }

        // The play, pause and stop buttons forward clicks to onClick; updatePlayButtons looks them
        // up again if they are still null later.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null) {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        // The recycler is required by the rest of the screen and is used without null checks;
        // fixed size lets it skip relayout when row content changes.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeColor == -1) {
            themeColor = AppInfo.getThemeColor(this);
        }

        // Set when a track info fetch was running when the state was saved; together with
        // showingTrackInfo it makes onCreate load the playlist without an age allowance.
        boolean restorePending = false;

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrack != null) {
                restorePending = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The saved title text is shown again at once; setTrackTitle also stores it back into
            // statusText.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // Read only on first creation, so a rotation does not start the requested track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            boolean autoplayFlag = intent.getBooleanExtra("fromNotification", false);
        }
        // Reset on every creation; only the explicit track index from the intent can start
        // playback automatically.
        autoPlayPending = false;

        // When the playlist manager is not already loading, the screen either asks it to load an
        // expandable list or builds a fixed list from the resource arrays at once.
        if (!Radio131125_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio131125_track_types, R.array.Radio131125_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // The age limit goes to the manager as MAX_AGE_MILLISECS: 86400000 ms is 24 hours,
                // and 0 is used when a track info dialog is open or was being prepared.
                loadPlaylist(showingTrackInfo || restorePending ? 0 : 86400000L);
            }
            else {
                // The fixed list gets the same id, expand mode and owner as expandPlaylist's
                // template, and the saved shuffle mode, so isSameAs can match it against the list
                // held by the service.
                Playlist.Builder playlistBuilder = new Playlist.Builder(this);
                playlistBuilder.id = "Radio131125/radio_playlist_515452_260045_131125";
                playlistBuilder = playlistBuilder.addTracks(this, R.array.Radio131125_track_files, R.array.Radio131125_track_titles, R.array.Radio131125_track_descriptions, R.array.Radio131125_track_types);
                playlistBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                playlistBuilder.shuffleMode = getShuffleMode();
                playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
                playlistBuilder.ownerClassName = getClass().getName();
                playlist = playlistBuilder.build();

                // Installs or updates the adapter, starts cache reconciliation and scrolls to the
                // saved row.
                refreshList();
            }
        }
        else {
            // A load is already under way and its result will arrive as a broadcast. On first
            // creation refreshNeeded follows expandability; during expansion the spinner is
            // requested, which is deferred through progressPending because no menu exists yet.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio131125_track_types, R.array.Radio131125_track_files);
                refreshNeeded = playlistExpandable;
            }
            if (Radio131125_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // determine if Ad will be shown
        LinearLayout contentLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentLayout);
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 makes applyColors derive the icon color from the toolbar theme.
        applyColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 2 shows track info and dialog 3 is the progress dialog during the info fetch; the
        // content of both is set in onPrepareDialog.
        Dialog result;
        switch (id) {
            case 2: {
                // The inflated view is kept in trackInfoView so onPrepareDialog and
                // onSaveInstanceState can reach its text views and scroll view.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                result = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Clearing the flag on OK and on cancel stops onSaveInstanceState
                                // from bringing the dialog back after recreation.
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
            }
            case 3: {
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling stops the running fetch and removes the dialog, so the next
                // showDialog(3) creates a new one and starts a new fetch from onPrepareDialog.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrack = null;
                            removeDialog(3);
                        }
                    }
                });
                result = progress;
                break;
            }
            default:
                result = super.onCreateDialog(id);
                break;
        }
        return result;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // For dialog 2 each optional section is shown only when its text is non-empty; its
        // heading, divider line and text are shown or hidden together, and a missing title shows
        // the track_has_no_title text instead.
        if (id == 2) {
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (tv != null) {
                        tv.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }
                    View headingView = trackInfoView.findViewById(R.id.artist_heading);
                    View lineView = trackInfoView.findViewById(R.id.artist_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoArtist);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    headingView = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoAlbum);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    headingView = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoYear);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoShoutcast);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    headingView = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoDescription);
                            tv.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after the dialog has laid out the
                            // description; scrolling earlier would be limited by an unmeasured
                            // view.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                }
            }
        }
        else if (id == 3) {
            // For dialog 3 the pending track decides the fetch: live streams query station info,
            // asset tracks read tags from the packaged file and other tracks read tags from their
            // URI. Without a pending track the dialog is removed on the next loop pass.
            final AudioItem track = pendingTrack;
            if (track != null) {
                if (track.trackType.isLiveStream()) {
                    // A stream whose last fetch failed skips the network and goes straight to an
                    // info dialog built from empty station info.
                    if (isNewHtml(track.uri)) {
                        pendingTrack = track;
                        StreamInfoTaskReceiver receiver = new StreamInfoTaskReceiver() {
                            @Override
                            public void onError(StreamInfoTask task) {
                                // Records the failing URI so the next request for the same stream
                                // skips the fetch.
                                lastBadHtml = track.uri;
                            }

                            @Override
                            public void onComplete(StreamInfoTask task, final StationInfo info) {
                                // Completion is posted to the handler, and showTrackInfo then
                                // posts its own UI work as well.
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            showTrackInfo(track, info);
                                        }
                                    });
                                }
                            }
                        };
                        // Stored in trackInfoTask so a cancel of the progress dialog or onDestroy
                        // can cancel the fetch.
                        StreamInfoTask task = new StreamInfoTask(receiver);
                        trackInfoTask = task;
                        task.execute(new String[]{track.uri});
                    }
                    else {
                        showTrackInfo(track, StationInfo.empty());
                    }
                }
                else {
                    pendingTrack = track;
                    MetadataReceiver receiver = new MetadataReceiver() {
                        @Override
                        public void onError(TrackInfoTask task) {
                            // On failure the task and pending track are cleared at once, and the
                            // dialog removal and error toast are posted so they run on the
                            // handler's thread.
                            trackInfoTask = null;
                            pendingTrack = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        showToast(getString(R.string.error_unable_to_get_metadata, track.title));
                                    }
                                });
                            }
                        }

                        @Override
                        public void onComplete(TrackInfoTask task, final AudioInfo info) {
                            trackInfoTask = null;
                            pendingTrack = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        // An empty title from the tags falls back to the playlist
                                        // title; station fields are cleared and the description
                                        // comes from the playlist item, then the info dialog is
                                        // shown.
                                        String title = info.getTitle();
                                        trackInfoTitle = title != null && title.length() > 0 ? title : track.title;
                                        trackInfoShoutcast = "";
                                        trackInfoArtist = info.getArtist();
                                        trackInfoAlbum = info.getAlbum();
                                        trackInfoYear = info.getYear();
                                        trackInfoDescription = track.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                        }
                    };
                    if (track.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(receiver);
                        trackInfoTask = task;
                        try {
                            String fname = track.uri;
                            // Asset tracks are opened relative to the playlist folder when one is
                            // set; for example folder "radio" and uri "a.mp3" open "radio/a.mp3",
                            // while an empty folder opens "a.mp3".
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null  && !"".equals(folder)) {
                                fname = folder + "/" + fname;
                            }
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(fname)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrack = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        showToast(getString(R.string.error_unable_to_get_metadata, track.title));
                                    }
                                });
                            }
                        }
                    }
                    else {
                        // Non-asset tracks hand their URI to MetadataTask.
                        MetadataTask task = new MetadataTask(receiver);
                        trackInfoTask = task;
                        task.execute(new String[]{track.uri});
                    }
                }
            }
            else if (handler != null) {
                // Without a pending track there is nothing to fetch, so the progress dialog is
                // taken down.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * The info fetch in flight, or null; it is cleared by its callbacks, by showTrackInfo and by
     * cancellation.
     */
    TrackInfoTask trackInfoTask;

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            // Play hands this playlist to the service first, then starts the play action at the
            // list's current index, or 0 when there is no list, with player type 3.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("net.mivorio.dev260045.app515452.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("net.mivorio.dev260045.app515452.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                // Pause and stop only send their action intents; the button and time changes come
                // back through AudioServiceReceiver.
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev) {
                // When the service is already playing this list, previous and next go to the
                // service; otherwise only the list's own cursor moves and the rows are redrawn,
                // without starting playback.
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // The shuffle indicator toggles between SEQUENTIAL and SHUFFLE based on the saved
                // mode and confirms the new mode with a toast.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // The cycle goes on from the saved repeat mode: one track, all tracks, off.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case ONE_TRACK: {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    }
                    case OFF: {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    }
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // With showShareAction the share item is always placed on the toolbar with the black share
        // icon; otherwise it is removed.
        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // The refresh item survives only when refreshNeeded. A spinner requested before the menu
        // existed is replayed here through progressPending; otherwise refreshItem is cleared so
        // showRefreshAction defers again.
        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                showRefreshAction();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Goes to a MivorioActivity overload that also takes the inflater and a false flag.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    private CacheSyncTask cacheTask;

    private PlaylistManagerReceiver playlistReceiver;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;

    private LocalBroadcastManager localBroadcastManager;

    @Override
    protected void onPause() {
        super.onPause();

        // Saves the visible row, player state and current track every time the screen leaves the
        // foreground.
        savePlaybackState();
        // Reset here; it is set again by onRetainCustomNonConfigurationInstance.
        configChanging = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // For expandable lists the manager's recorded status decides what happens on return: an
        // expanded list is expanded again, a saved list is loaded with a 24 hour (86400000 ms) age
        // allowance.
        if (playlistExpandable) {
            AdManager.onActivityRestart();
            PlaylistStatus status = Radio131125_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The pending track is written only while a fetch is in progress, so its absence tells
        // onCreate there is nothing to resume.
        if (pendingTrack != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrack);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll position is read from the live dialog only while it is open; otherwise no
        // value is written and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // The platform calls this during a configuration change, before onDestroy, so the flag
        // tells the recreation apart from a final finish.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The player mode is read again on every start so a change made on another screen takes
        // effect.
        streamMode = PodcastPreferences.getPlayerMode(this);

        // A bind is requested only if none is established or pending; the START action with player
        // type 3 tells the service which player it serves.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent intent = new Intent("net.mivorio.dev260045.app515452.audio.action.START", null, this, AudioService.class);
            intent.putExtra("net.mivorio.dev260045.app515452.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound on every start where it is not bound yet; onServiceConnected
        // then switches its files and starts reconciliation.
        if (!cacheBound) {
            bindService(new Intent("net.mivorio.dev260045.app515452.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // The three receivers are created and registered only when absent, so each is registered
        // once per start and unregistered in onStop.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app515452.broadcast.STATE_CHANGED");
            filter.addAction("net.mivorio.dev260045.app515452.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("net.mivorio.dev260045.app515452.broadcast.POSITION_CHANGED");
            filter.addAction("net.mivorio.dev260045.app515452.broadcast.TRACK_CHANGED");
            filter.addAction("net.mivorio.dev260045.app515452.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app515452.SetRingtoneService.RINGTONE_SET");
            filter.addAction("net.mivorio.dev260045.app515452.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app515452.Radio131125.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.mivorio.dev260045.app515452.Radio131125.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.mivorio.dev260045.app515452.Radio131125.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.mivorio.dev260045.app515452.Radio131125.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.mivorio.dev260045.app515452.Radio131125.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        // Because audioService keeps its reference after onStop, a restart refreshes the display
        // from it before the new connection arrives; on first start audioService is null and
        // nothing changes.
        updateNowPlaying();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable list is saved on stop unless the manager is still busy with it.
        if (playlistExpandable && !Radio131125_PlaylistManager.isBusy(this)) {
            savePlaylist();
        }
        // The reconciliation task reads this activity's fields in the background, so it is
        // cancelled before the services go away.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // onServiceConnected starts the blink again after restart if playback is still paused.
        if (blinker != null) {
            blinker.stop();
        }
        // Leaves the time visible, since the blink may have stopped it hidden.
        if (timeCurrentView != null) {
            timeCurrentView.setVisibility(View.VISIBLE);
        }
        // Clearing these makes the next updateNowPlaying and Stopped broadcast look the views up
        // and reset the title from the service.
        trackTitleView = null;
        seekBar = null;
        // Collapses the spinner and clears progressPending.
        hideRefreshAction();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Looked up lazily in the Stopped branch of AudioServiceReceiver and cleared in onStop; while
     * it is null, position updates only change the time text.
     */
    private SeekBar seekBar;

    /**
     * Stores the request first so every later path can find it. Without storage permission the
     * request code passed to requestPermissions is the ringtone type, which
     * onRequestPermissionsResult maps back; with permission the track is set at once. Example:
     * type 3 with permission granted calls setAsRingtone(index, TYPE_ALARM).
     */
    private void requestRingtoneSet(int ringtoneType, int index) {
        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = index;
        if (ContextCompat.checkSelfPermission(Radio131125.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    // The positive button asks for permission with the stored type
                                    // as request code; the negative button or any other choice
                                    // drops the request.
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        ActivityCompat.requestPermissions(Radio131125.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRingtoneType);
                                        break;
                                    }
                                    default:
                                    case DialogInterface.BUTTON_NEGATIVE: {
                                        pendingRingtoneType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface arg0) {
                                // Dismissing the rationale dialog drops the request as well.
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        ringtoneType);
            }
            }
            else
            {
                // Permission has already been granted
                switch (ringtoneType) {
                    // The same 1, 2, 3 to RingtoneManager type mapping as
                    // onRequestPermissionsResult; any other value sets nothing.
                    case 1: {
                        setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
                        break;
                    }
                    case 2: {
                        setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                        break;
                    }
                    case 3: {
                        setAsRingtone(index, RingtoneManager.TYPE_ALARM);
                        break;
                    }
                }
            // Clears the stored request because it has been handled here.
            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON list; the result arrives as a
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAgeMillisec) {
        Intent intent = new Intent("net.mivorio.dev260045.app515452.Radio131125.PlaylistManager.action.LOAD", null, this, Radio131125_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.FILENAME", "Radio131125_playlist.json");
        intent.putExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisec);
        startService(intent);
    }

    /**
     * Builds the share text for one item. A title gets the available album, artist and year in
     * parentheses, comma separated in that order: title "Song" with album "A" and year "1999"
     * gives "Song (A, 1999)". Remote items then get a space and their URI. Without a title only
     * the URI is used, and a null item gives an empty name. The result is always wrapped in the
     * listening_to format.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlaying = "";
        if (item != null) {
            // We have a current track, so display it
            String itemTitle = item.title;
            if (itemTitle != null  &&  itemTitle.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean haveAlbum = album != null  &&  album.length() > 0;
                boolean haveArtist = artist != null  &&  artist.length() > 0;
                boolean haveYear = year != null  &&  year.length() > 0;
                if (haveAlbum  ||  haveArtist  ||  haveYear) {
                    String text = itemTitle + " (";
                    if (haveAlbum) {
                        text += album;
                        if (haveArtist) {
                            text += ", " + artist;
                            if (haveYear) {
                                text += ", " + year;
                            }
                        }
                        else if (haveYear) {
                            text += ", " + year;
                        }
                    }
                    else if (haveArtist) {
                        text += artist;
                        if (haveYear) {
                            text += ", " + year;
                        }
                    }
                    else if (haveYear) {
                        text += year;
                    }
                    itemTitle = text + ")";
                }
                if (item.isRemote()) {
                    if (itemTitle.length() > 0) {
                        itemTitle += " ";
                    }
                    itemTitle += item.uri;
                }
                nowPlaying = itemTitle;
            }
            else {
                String text = item.uri;
                if (text != null  &&  text.length() > 0) {
                    nowPlaying = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * Both buttons share one listener, which tells them apart through the which argument;
     * dismissing outside the buttons goes to the cancel listener.
     */
    private void showPermissionDialog(String msg, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog permissionDialog;
        AlertDialog.Builder builder;

        builder = new AlertDialog.Builder(this)
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener);
        permissionDialog = builder.create();
        permissionDialog.show();
    }

    /**
     * The mode that setShuffleMode saved under PLAYLIST_MODE; without one, the playlist's, then
     * the service's, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        String savedMode = getPrefs().getString("PLAYLIST_MODE", null);
        // valueOf throws IllegalArgumentException for a stored string that is not a constant name;
        // setShuffleMode writes mode.name(), so values it saved always read back.
        Playlist.ShuffleMode defMode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
        if (defMode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            defMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return defMode;
    }

    /** The mode that setRepeatMode saved under REPEAT_MODE, or OFF. */
    private Playlist.RepeatMode getRepeatMode() {
        String savedMode = getPrefs().getString("REPEAT_MODE", null);
        // Same rule as for the shuffle mode: only names written by setRepeatMode read back safely.
        return savedMode != null ? Playlist.RepeatMode.valueOf(savedMode) : Playlist.RepeatMode.OFF;
    }

    private SharedPreferences getPrefs() {
        // The shuffle and repeat modes live in this named preferences file, separate from the
        // activity's own preferences used for the scroll position and player state.
        return getSharedPreferences("net.mivorio.dev260045.app515452.AudioActivity", Context.MODE_PRIVATE);
    }

    private void savePlaybackState() {
        if (layoutManager != null) {
            // The first fully visible row is stored so refreshList can scroll back to it;
            // NO_POSITION, as with an empty list, is saved as row 0.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are on disk before the screen
                    // goes further into the background.
                    editor.commit();
                }
            }
        }
    }

    private boolean isPlayingPlaylist() {
        // True only when the service exists and holds the same playlist as this screen by
        // isSameAs; the receiver and display updates use it to ignore playback of other lists.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        // From API level 23 changing system sounds needs the write-settings grant; older versions
        // always allow it.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        // Reports telephony also when no TelephonyManager is returned; only a phone type of NONE,
        // as on a Wi-Fi-only tablet, counts as no telephony.
        return ((tm == null)  || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }

    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        // The adapter is created once and afterwards only given the new playlist, so the scroll
        // state of the recycler is kept.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio131125));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        startCacheSync();
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // Scrolls back to the row saved by savePlaybackState, 0 if none was saved.
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        if (playlist != null  &&  audioService != null) {
            AudioService svc = audioService;
            if (autoPlayTrack >= 0) {
                boolean mine = playlist.isSameAs(svc.getPlaylist());
                // Plays when the service is stopped, or when it is paused on another list; a
                // service paused on this same list is left alone. For example autoPlayTrack 2 with
                // the service stopped starts track 2, while a pause on this list only clears the
                // request.
                if (svc.isStopped() || svc.isPaused() && !mine) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            }
            else if (autoPlayPending) {
                boolean mine = playlist.isSameAs(svc.getPlaylist());
                if (svc.isStopped() || svc.isPaused() && !mine) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Brings the cache records in line with the list, once both the list and the cache service are
     * there.
     */
    private void startCacheSync() {
        // A running task is cancelled first so at most one reconciliation walks the list at a
        // time.
        if (playlist != null && cacheService != null) {
            if (cacheTask != null) {
                cacheTask.cancel(true);
            }
            cacheTask = new CacheSyncTask();
            cacheTask.activity = this;
            cacheTask.execute();
        }
    }

    // Hands the newly loaded list to the service, keeping the track the service is already on
    private void syncServicePlaylist(Playlist newList) {
        if (audioService != null && newList != null) {
            Playlist svcList = audioService.getPlaylist();
            if (svcList != null) {
                Playlist.ensureInitialized();
                // When the service's list no longer matches the current playlist and is not the
                // same list as the new one either, the service keeps its own list and nothing is
                // handed over.
                if (!svcList.matches(playlist)) {
                    if (!svcList.isSameAs(newList)) {
                        return;
                    }
                    // The service's current index is trusted only when it points at the item the
                    // service is actually playing; otherwise the item is searched in the new list,
                    // first as an item and then by URI. Example: the service plays a track now at
                    // row 4 of the reloaded list, so row 4 becomes current.
                    int index = svcList.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(svcList.getItem(index), audioService.getCurrentItem())) {
                        AudioItem svcItem = audioService.getCurrentItem();
                        if (svcItem != null) {
                            index = newList.indexOf(svcItem);
                            if (index == -1) {
                                index = newList.indexOf(svcItem.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    // An index of -1 or outside the new list leaves the new list's current index
                    // untouched.
                    if (newList.isValidIndex(index)) {
                        newList.setCurrentIndex(index);
                    }
                }
                // The new list takes the service's playback state so rows show the right play or
                // pause state.
                newList.playerState = audioService.getState();
            }
            // Reached whenever the service has no list or the lists match, after any index
            // adjustment.
            audioService.setPlaylist(newList);
            audioService.playerType = 3;
        }
    }

    private void playTrack(int trackIndex) {
        if (playlist != null) {
            // The list's current index moves even when the adapter has no item at that position
            // and nothing is played.
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoResume(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("net.mivorio.dev260045.app515452.extra.TRACK_INDEX", trackIndex);
                startService(intent);
                // Clearing the cached title view makes updateNowPlaying fetch the title from the
                // service again.
                trackTitleView = null;
                // If the service is not bound, the same play intent is used to bind so
                // onServiceConnected refreshes the display; otherwise the display is refreshed at
                // once.
                if (!serviceBound) {
                    serviceBindRequested = true;
                    bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                }
                else {
                    updateNowPlaying();
                }
            }
        }
    }

    /**
     * With a menu item the spinner shows immediately; without one progressPending records the
     * request so onCreateOptionsMenu can show it.
     */
    private void showRefreshAction() {
        boolean needStart;
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            needStart = false;
        }
        else {
            needStart = true;
        }
        progressPending = needStart;
    }

    /**
     * The time view is looked up on first use and kept; a missing view makes the call do nothing.
     */
    private void setTimeText(String timeText) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(timeText);
        }
    }

    private void hideRefreshAction() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        progressPending = false;
    }

    /**
     * statusText is updated before the view lookup, so the text is remembered and saved even while
     * the title view is missing.
     */
    private void setTrackTitle(String trackTitle) {
        statusText = trackTitle;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    private void updateNowPlaying() {
        // Only playback of this screen's list is shown; while the service is inactive the time is
        // reset to "0:00".
        if (audioService != null  &&  isPlayingPlaylist()) {
            if (audioService.isActive()) {
                // The title is taken from the service only when the title view has not been looked
                // up yet, as after onStop or playTrack cleared it; NOW_PLAYING_TEXT_CHANGED
                // broadcasts keep it current afterwards.
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int currentPosition = audioService.getPosition();
                String text;
                if (currentPosition != -1) {
                    text = TimeFormatter.format(currentPosition);
                }
                else {
                    text = "0:00";
                }
                setTimeText(text);
                // Starts the once-a-second time updater one second from now while playing.
                if (audioService.isPlaying() && timeCurrentView != null) {
                    timeCurrentView.postDelayed(progressUpdater, 1000);
                }
            }
            else {
                setTimeText("0:00");
            }
            updatePlayButtons(audioService.isPlaying());
        }
    }

    private void updatePlayButtons(boolean playing) {
        // Pause shows only while the service plays this list; play and pause are never visible
        // together.
        boolean showPause = playing && isPlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }

    private void showToast(String message) {
        // Null or empty messages are ignored, which lets callers pass null to mean no toast.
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

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        int id = item.getItemId();
        // Refresh saves the scroll position first and then asks the manager to expand the list,
        // showing the spinner until it answers.
        if (id == R.id.refresh) {
            savePlaybackState();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            handled = true;
        }
        else if (id == R.id.shuffle_mode_on) {
            // The shuffle items do not mark the event handled, so the base class also receives
            // them.
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        }
        else if (id == R.id.shuffle_mode_off) {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        }
        else if (id == R.id.repeat_mode_all) {
            // The repeat items only act when a playlist exists; otherwise they fall through to the
            // base class.
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
        }
        else if (id == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
        }
        else if (id == R.id.repeat_mode_off) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
        }
        else if (id == R.id.goto_current_track) {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
        }
        else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            handled = true;
        }
        else if (id == R.id.share) {
            // The share text prefers the service's now-playing text while it is active, unless
            // that text is the no_track string, and appends the URI of a remote current item.
            // Without active playback it describes the list's current item. An empty result falls
            // back to the app name, for example "listening to" followed by the app name.
            String nowPlayingText = "";
            if (audioService != null && audioService.isActive()) {
                String audioText = audioService.getNowPlayingText();
                if (audioText != null  &&  audioText.length() > 0  &&  !audioText.equals(getString(R.string.no_track))) {
                    nowPlayingText = getString(R.string.listening_to, audioText);
                }
                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null && currentItem.isRemote()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }
                    nowPlayingText = nowPlayingText + currentItem.uri;
                }
            }
            else {
                if (playlist != null  &&  playlist.getCurrentIndex() != -1) {
                    nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
                }
            }
            if (nowPlayingText.length() == 0) {
                nowPlayingText = getString(R.string.listening_to, AppInfo.getAppName(this, themeColor));
            }
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
            startActivity(intent);
            handled = true;
        }
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * Applies the mode to this list and to the service's list, which may be a different list, and
     * saves its name so getShuffleMode and later lists pick it up.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist svcList = audioService != null ? audioService.getPlaylist() : null;
        if (svcList != null) {
            svcList.shuffleMode = mode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null  &&  message.length() > 0) {
            showToast(message);
        }
    }

    private boolean isNewHtml(String uri) {
        // False for a null URI and for the URI whose last station info fetch failed.
        return uri != null  &&  !uri.equals(lastBadHtml);
    }

    /**
     * Clears the fetch state immediately, then on the handler removes the progress dialog, fills
     * the dialog fields and shows the info dialog.
     */
    private void showTrackInfo(final AudioItem track, final StationInfo info) {
        trackInfoTask = null;
        pendingTrack = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    // Only real station info is used; StationInfo.empty() is recognised by
                    // identity and treated like null.
                    if (info != null && info != StationInfo.empty()) {
                        String separator = System.getProperty("line.separator");
                        // A current song title is placed under the station title after a blank
                        // line; the station block lists online status, current and unique
                        // listeners, peak, maximum listeners and bitrate on separate lines, with
                        // any non-zero server status counted as online.
                        trackInfoTitle = info.getSongTitle().length() > 0 ? (track.title + separator + separator + info.getSongTitle()) : track.title;
                        trackInfoShoutcast = getString(info.serverStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + separator +
                                getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + separator +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) + separator +
                                getString(R.string.metadata_max_listeners, info.maxListeners) + separator +
                                getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    else {
                        trackInfoTitle = track.title;
                        trackInfoShoutcast = "";
                    }
                    // Live streams have no tag data, so artist, album and year are cleared and
                    // their sections stay hidden.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = track.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(track.uri);
                }
            });
        }
    }

    /**
     * The service receives the mode through its own setter, the local list directly, and the saved
     * name makes it the default for getRepeatMode and the repeat indicator.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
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
        if (message != null  &&  message.length() > 0) {
            showToast(message);
        }
    }

    private void expandPlaylist() {
        // Expansion is driven by the manager service from the resource arrays; the template
        // playlist passed through the static setter carries the id, modes and owner the expanded
        // list will have.
        Intent intent = new Intent("net.mivorio.dev260045.app515452.Radio131125.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio131125_PlaylistManager.class);
        Playlist.Builder playlistBuilder = new Playlist.Builder(this);
        playlistBuilder.id = "Radio131125/radio_playlist_515452_260045_131125";
        playlistBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistBuilder.shuffleMode = getShuffleMode();
        playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
        playlistBuilder.ownerClassName = getClass().getName();
        Playlist templatePlaylist = playlistBuilder.build();
        Radio131125_PlaylistManager.setCurrentPlaylist(templatePlaylist);
        intent.putExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.FILES_RES_ID", R.array.Radio131125_track_files);
        intent.putExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio131125_track_titles);
        intent.putExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio131125_track_descriptions);
        intent.putExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio131125_track_types);
        intent.putExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.FILENAME", "Radio131125_playlist.json");
        // The manager saves the list to the JSON file after expanding, so a later restart can load
        // it instead of expanding again.
        intent.putExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The spinner stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast hides it.
        showRefreshAction();
    }

    private void savePlaylist() {
        Intent intent = new Intent("net.mivorio.dev260045.app515452.Radio131125.PlaylistManager.action.SAVE", null, this, Radio131125_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.FILENAME", "Radio131125_playlist.json");
        // The list is passed to the manager through its static setter before the SAVE intent is
        // started, so the manager can take it from there.
        Radio131125_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Stores the request, then explains why write-settings access is needed; the positive button
     * opens the system screen for this package with request code 50, and onActivityResult resumes
     * the request from there.
     */
    private void requestWriteSettings(final int ringtoneType, final int index) {
        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = index;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:net.mivorio.dev260045.app515452"));
                                startActivityForResult(intent, 50);
                                break;
                            }
                            default:
                            case DialogInterface.BUTTON_NEGATIVE: {
                                // Declining or dismissing drops the stored request.
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface arg0) {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    private void setAsRingtone(int index, int type) {
        String status = Environment.getExternalStorageState();
        // Setting a sound needs mounted external storage; each failed check ends with a toast
        // naming the problem, using the sound type's name where the message includes it.
        if (Environment.MEDIA_MOUNTED.equals(status)) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                if (item != null) {
                    // Live streams cannot become sounds, and a ringtone is refused on devices
                    // without telephony; notification and alarm sounds still work there.
                    if (item.trackType.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    }
                    else {
                        if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                            return;
                        }
                        // The item, its folder and the RingtoneManager type go to
                        // SetRingtoneService; its outcome arrives as a RINGTONE_SET or ERROR
                        // broadcast.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("net.mivorio.dev260045.app515452.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("net.mivorio.dev260045.app515452.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("net.mivorio.dev260045.app515452.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    private String getRingtoneTypeName(int type) {
        int resId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                // Only the three RingtoneManager types used here are valid; any other type throws
                // IllegalArgumentException.
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as a row with no adapter position, are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio131125_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout contentLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentLayout);
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // The menu group id carries the action and the item id carries the row position, which
        // onContextItemSelected reads back. Track info is offered only for an existing item; the
        // other entries depend on the feature flags, and ringtone also on telephony.
        if (playlist != null  &&  playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled  && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the row position set when the menu was built; -1 hands the selection to
        // the base class.
        int index = item.getItemId();
        if (index != -1) {
            Intent intent = null;
            int type = item.getGroupId();
            switch (type) {
                case 1: {
                    // Each sound type first needs write-settings access; with it the request goes
                    // on to the storage permission check, without it the user is sent to the
                    // system setting first.
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestRingtoneSet(1, index);
                        } else {
                            requestWriteSettings(1, index);
                        }
                    }
                    break;
                }
                case 2: {
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestRingtoneSet(2, index);
                        } else {
                            requestWriteSettings(2, index);
                        }
                    }
                    break;
                }
                case 3: {
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestRingtoneSet(3, index);
                        } else {
                            requestWriteSettings(3, index);
                        }
                    }
                    break;
                }
                case 4: {
                    if (shareEnabled) {
                        // errorResId stays 0 only when an intent was built, so exactly one of the
                        // share sheet or an error toast follows.
                        int errorResId = 0;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                String shareString = buildNowPlayingText(audioItem);
                                if (shareString.length() == 0) {
                                    shareString = getString(R.string.listening_to, AppInfo.getAppName(this, themeColor));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, shareString);
                            }
                            else {
                                errorResId = R.string.error_could_not_get_selected_item;
                            }
                        }
                        else {
                            errorResId = R.string.error_no_playlist;
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                        else if (errorResId != 0) {
                            Toast.makeText(this, errorResId, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                }
                case 6: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            boolean isLive = audioItem.trackType.isLiveStream();
                            // Setting the pending track before showDialog(3) is what makes
                            // onPrepareDialog start the info fetch for this item.
                            pendingTrack = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                }
                case 11: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        // Download then play applies only to downloadable tracks that are not live
                        // streams.
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
                            // Fresh ids from IdGenerator keep these PendingIntents distinct from
                            // earlier ones, since the platform reuses a PendingIntent for an equal
                            // intent with the same request code.
                            int requestCode = IdGenerator.next();

                            // playFromCachePendingIntent restarts the current playlist once the download is done
                            String pendingTitle = audioItem.title;

                            // The play intent names the track index, player type, playlist id and
                            // manager action prefix so it can restart this list once the download
                            // is done; a non-empty track title is added as well.
                            intent = new Intent("net.mivorio.dev260045.app515452.audio.action.PLAY", null, this, AudioService.class);
                            intent.putExtra("net.mivorio.dev260045.app515452.extra.TRACK_INDEX", index);
                            intent.putExtra("net.mivorio.dev260045.app515452.extra.PLAYER_TYPE", 3);
                            if (playlist != null) {
                                intent.putExtra("net.mivorio.dev260045.app515452.extra.PLAYLIST_ID", playlist.id);
                            }
                            intent.putExtra("net.mivorio.dev260045.app515452.extra.PLAYLIST_MANAGER_PREFIX", Radio131125_PlaylistManager.getActionPrefix());
                            if (pendingTitle != null  &&  !pendingTitle.isEmpty()) {
                                intent.putExtra("net.mivorio.dev260045.app515452.extra.TITLE", pendingTitle);
                            }

                            // A second PendingIntent that loads the saved JSON list travels inside
                            // the play intent, so the list can be restored when this screen no
                            // longer exists.
                            Intent loadIntent = Radio131125_PlaylistManager.buildLoadIntent(this, "Radio131125_playlist.json");
                            PendingIntent pendingIntent = PendingIntent.getService(Radio131125.this, IdGenerator.next(), loadIntent, 0);
                            intent.putExtra("net.mivorio.dev260045.app515452.extra.PLAYLIST_LOAD_INTENT", pendingIntent);

                            PendingIntent playFromCachePendingIntent = PendingIntent.getService(this, requestCode, intent, 0);
                            if (playFromCachePendingIntent != null) {
                                // A bound cache service gets the download with the play
                                // PendingIntent directly; otherwise an AudioCacheService DOWNLOAD
                                // intent with autoplay on carries the same PendingIntent.
                                if (cacheService != null) {
                                    cacheService.download(audioItem.uri, false, true, playFromCachePendingIntent);
                                }
                                else {
                                    intent = new Intent("net.mivorio.dev260045.app515452.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("net.mivorio.dev260045.app515452.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("net.mivorio.dev260045.app515452.extra.AUTOPLAY", true);
                                    intent.putExtra("net.mivorio.dev260045.app515452.extra.AUTOPLAY_INTENT", playFromCachePendingIntent);
                                    startService(intent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            }
                            else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                }
                case 12: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
                            // Download without play uses the bound service if there is one,
                            // otherwise a DOWNLOAD intent with autoplay off.
                            if (cacheService != null) {
                                cacheService.downloadFile(audioItem.uri);
                            }
                            else {
                                intent = new Intent("net.mivorio.dev260045.app515452.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("net.mivorio.dev260045.app515452.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("net.mivorio.dev260045.app515452.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                case 13: {
                    // Cancelling a download needs the bound cache service; without it the
                    // selection is consumed and nothing happens.
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                }
                case 14:
                case 15: {
                    playTrack(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                }
                case 16: {
                    if (audioService != null && playlist != null) {
                        // Pause and stop act only when the row is the current track of the list
                        // the service is playing; other rows are ignored.
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.playerType = 3;
                            audioService.setAutoResume(false);
                            intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                }
                case 17: {
                    if (audioService != null && playlist != null) {
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.playerType = 3;
                            audioService.setAutoResume(false);
                            intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                }
                case 18: {
                    if (audioService != null && playlist != null) {
                        boolean updateRecycler = false;
                        // For the current track both the service position and the cached progress
                        // go back to 0; for other rows only the cached progress is reset, which
                        // needs the bound cache service. The rows are redrawn only if something
                        // was reset.
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.playerType = 3;
                            audioService.setAutoResume(false);
                            audioService.resetPosition();
                            if (cacheService != null) {
                                cacheService.setProgress2(playlist.getUri(index), 0);
                            }
                            updateRecycler = true;
                        }
                        else if (cacheService != null) {
                            cacheService.setProgress2(playlist.getUri(index), 0);
                            updateRecycler = true;
                        }
                        if (updateRecycler) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                case 19: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                // Deleting a cached file uses the bound service, or a DELETE
                                // intent to AudioCacheService when it is not bound.
                                cacheService.deleteCachedFile(audioItem.uri);
                            }
                            else {
                                intent = new Intent("net.mivorio.dev260045.app515452.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("net.mivorio.dev260045.app515452.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                default:
                    return super.onContextItemSelected(item);
            }
            // Every recognised group consumes the selection even when its checks prevented any
            // action.
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Reconciles cache records with the list on a background thread, reading the activity's
     * playlist and services directly; onPostExecute redraws the rows only when a record changed
     * and the task was not cancelled.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio131125 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            // The loop checks isCancelled on every item, so cancelling in startCacheSync or onStop
            // stops it between items.
            if (activity.playlist != null  &&  activity.cacheService != null) {
                AudioCacheService svc = activity.cacheService;
                AudioItem item;
                String uri;
                boolean fileExists;
                CacheItem.CacheState status;
                boolean doDownloads = CachePolicy.isCacheEnabled();
                boolean doQueue = CachePolicy.isQueueEnabled();
                // With an audio service the task also fixes play states and re-queues downloads;
                // without one it only checks downloaded files.
                if (activity.audioService != null) {
                    // active playlist, so recheck downloaded/queued
                    boolean rightList = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another list, an empty item is compared instead, so
                    // no row of this list counts as the current track.
                    AudioItem svcItem = rightList ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int size = activity.playlist.size();
                    for (int i = 0;  i < size  &&  !isCancelled();  ++i) {
                        item = activity.playlist.getItem(i);
                        if (item != null) {
                            uri = item.uri;
                            boolean rightTrack = item.isSameTrack(svcItem);
                            if (svc.hasItem(uri)) {
                                CacheItem cache = svc.getItem(uri);
                                // A record marked downloaded stays so only while caching is
                                // enabled and its file name is non-empty and exists in the cache
                                // folder; otherwise the mark is removed. With caching disabled
                                // every downloaded mark is cleared.
                                if (cache.downloaded) {
                                    fileExists = doDownloads && (svc != null);
                                    if (fileExists) {
                                        String path = cache.fileName;
                                        fileExists = (path != null  &&  path.length() > 0);
                                        if (fileExists) {
                                            fileExists = new File(svc.getCachePath(path)).exists();
                                        }
                                    }
                                    if (!fileExists) {
                                        svc.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cache.state == CacheItem.CacheState.DOWNLOADED) {
                                    // downloaded, but may have been deleted externally
                                    fileExists = doDownloads && (svc != null);
                                    if (fileExists) {
                                        String path = cache.fileName;
                                        fileExists = (path != null  &&  path.length() > 0);
                                        if (fileExists) {
                                            fileExists = new File(svc.getCachePath(path)).exists();
                                        }
                                    }
                                    if (fileExists) {
                                        svc.setDownloaded(uri, true);
                                    }
                                    else {
                                        svc.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                status = cache.state;
                                // A queued, downloadable, non-live track is sent to the cache
                                // service again while queuing is enabled.
                                if (doQueue  &&  status == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable()) {
                                        if (!item.trackType.isLiveStream()) {
                                            // file is still queued, so fire cache service again
                                            svc.downloadFile(item.uri);
                                        }
                                    }
                                }
                                else if (status == CacheItem.CacheState.PLAYING
                                        || status == CacheItem.CacheState.STREAMING) {
                                    // only if item is not playing now
                                    if (!rightList  ||  !rightTrack) {
                                        svc.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The current track's record follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused; a stopped service leaves it
                            // unchanged.
                            if (rightList  &&  rightTrack) {
                                // this is active item, so make sure state reflects
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        svc.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                        svc.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                }
                                else if (activity.audioService.isPaused()) {
                                    svc.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // no active playlist, so just recheck downloaded
                    int size = activity.playlist.size();
                    for (int i = 0;  i < size  &&  !isCancelled();  ++i) {
                        item = activity.playlist.getItem(i);
                        if (item != null) {
                            uri = item.uri;
                            if (svc.hasItem(uri)) {
                                CacheItem cache = svc.getItem(uri);
                                if (cache.downloaded) {
                                    fileExists = doDownloads && (svc != null);
                                    if (fileExists) {
                                        String path = cache.fileName;
                                        fileExists = (path != null  &&  path.length() > 0);
                                        if (fileExists) {
                                            fileExists = new File(svc.getCachePath(path)).exists();
                                        }
                                    }
                                    if (fileExists) {
                                        // An existing file needs no change, so the item is
                                        // skipped.
                                        continue;
                                    }
                                    svc.setDownloaded(uri, false);
                                    changed = true;
                                }
                                else if (cache.state == CacheItem.CacheState.DOWNLOADED) {
                                    // downloaded, but may have been deleted externally
                                    fileExists = doDownloads && (svc != null);
                                    if (fileExists) {
                                        String path = cache.fileName;
                                        fileExists = (path != null  &&  path.length() > 0);
                                        if (fileExists) {
                                            fileExists = new File(svc.getCachePath(path)).exists();
                                        }
                                    }
                                    if (fileExists) {
                                        svc.setDownloaded(uri, true);
                                    }
                                    else {
                                        svc.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null  &&  activity.cacheService == null) {
                // cache service not bound, nothing to check
            }
            // The changed flag is returned boxed and unboxed again in onPostExecute.
            return new Boolean(changed);
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The cast expects the Boolean made by doInBackground.
            boolean changed = ((Boolean) result).booleanValue();
            if (!isCancelled()) {
                if (changed) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.mivorio.dev260045.app515452.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("net.mivorio.dev260045.app515452.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.mivorio.dev260045.app515452.Radio131125.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Whether the service should follow the new list is decided before the playlist
                // field is replaced, by comparing with the old list; a service without a list also
                // counts.
                boolean serviceMine = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                // The saved repeat and shuffle modes override what was stored in the loaded list.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Radio131125_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Lets the loaded list take over the service's current track and state where
                    // the lists match, then rebuilds the rows and saves the list back.
                    syncServicePlaylist(playlist);
                    refreshList();
                    savePlaylist();
                    if (serviceMine) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updateNowPlaying();
                    // A service paused on this list restarts the time blink after the list is
                    // replaced.
                    if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            }
            else if ("net.mivorio.dev260045.app515452.Radio131125.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing could be loaded, so the list is built by expansion instead.
                expandPlaylist();
            }
            else if ("net.mivorio.dev260045.app515452.Radio131125.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Expansion is handled like a load without saving, since the manager already saved
                // after expanding; the spinner is hidden whether or not a list came back.
                boolean serviceMine = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Radio131125_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    if (serviceMine) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshAction();
            }
            else if ("net.mivorio.dev260045.app515452.Radio131125.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // nothing to do here
            }
            else if ("net.mivorio.dev260045.app515452.Radio131125.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra must name a PlaylistStatus constant, or valueOf throws. Only
                // ERROR_EXPANDING needs UI work, hiding the spinner started by expandPlaylist.
                String err = intent.getStringExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.STATUS");
                if (err != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(err);
                    switch (status) {
                        case ERROR_LOADING: {
                            break;
                        }
                        case ERROR_EXPANDING: {
                            hideRefreshAction();
                            break;
                        }
                        case ERROR_SAVING: {
                            break;
                        }
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts about playback of any other list are ignored.
            if (!isPlayingPlaylist()) {
                return;
            }
            if ("net.mivorio.dev260045.app515452.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("net.mivorio.dev260045.app515452.extra.STATE");
                int type = intent.getIntExtra("net.mivorio.dev260045.app515452.extra.PLAYER_TYPE", 0);
                // The STATE extra must hold a PlaybackState name; a missing or unknown value makes
                // valueOf throw.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing already shows the pause button, stops the blink and resets the bar
                    // and time to zero.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);

                        if (blinker != null && timeCurrentView != null) {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    }
                    case Playing: {
                        // updateNowPlaying also starts the once-a-second time updater.
                        updateNowPlaying();
                        updatePlayButtons(true);

                        if (blinker != null && timeCurrentView != null) {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    }
                    case Paused: {
                        updatePlayButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    }
                    case Stopped: {
                        // The seek bar is looked up here on first use, so stops reset it even
                        // after onStop cleared it.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayButtons(false);

                        if (blinker != null && timeCurrentView != null) {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        // A stop blanks the title unless it shows the no_track text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                }
                // Every state change redraws the rows so each row shows its play state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("net.mivorio.dev260045.app515452.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing position extra is read as 0 and shown as "0:00".
                    int currentPosition = intent.getIntExtra("net.mivorio.dev260045.app515452.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(currentPosition);
                    String text = TimeFormatter.format(currentPosition);
                    setTimeText(text);
                }
                else {
                    int currentPosition = intent.getIntExtra("net.mivorio.dev260045.app515452.extra.SEEK_POSITION", 0);
                    String text = TimeFormatter.format(currentPosition);
                    setTimeText(text);
                }
            }
            else if ("net.mivorio.dev260045.app515452.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String trackTitle = intent.getStringExtra("net.mivorio.dev260045.app515452.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track. Otherwise, while the service is stopped, the text
                // is replaced by an empty title unless the current title is the no_track text; for
                // example a new station name arriving after a stop leaves the title blank.
                if (trackTitle == null || trackTitle.length() == 0) {
                    trackTitle = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null) {
                        if (!statusText.equals(getString(R.string.no_track))) {
                            trackTitle = "";
                        }
                    }
                }
                setTrackTitle(trackTitle);
            }
            else if ("net.mivorio.dev260045.app515452.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("net.mivorio.dev260045.app515452.broadcast.ERROR".equals(action)) {
                // Errors from the service replace the track title; a missing message leaves the
                // title as it is.
                String errorText = intent.getStringExtra("net.mivorio.dev260045.app515452.extra.ERROR_MESSAGE");
                if (errorText != null) {
                    setTrackTitle(errorText);
                }
            }
        }
    }

    /**
     * -1 derives the icon color as the contrast color of the toolbar theme color; if the theme has
     * no toolbar color, iconColor keeps its previous value. Any other value is used as given.
     */
    private void applyColors(int color) {
        if (color == -1) {
            int toolbarResId = ThemeUtil.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarResId != 0) {
                color = ThemeUtil.getColor(this, toolbarResId);
                color = ThemeUtil.getContrastColor(color);
                iconColor = color;
            }
        }
        else {
            iconColor = color;
        }

        // accentTint starts as the icon color and is replaced by a tint of the toolbar theme color
        // when the theme defines one.
        accentTint = iconColor;
        int toolbarResId = ThemeUtil.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarResId != 0) {
            accentTint = ThemeUtil.getTintColor(ThemeUtil.getColor(this, toolbarResId), iconColor);
        }

        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            // SRC_IN keeps each icon's shape and paints it entirely in the icon color.
            playView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(iconColor);
        }
        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(iconColor);
        }
        ImageView stopView = (ImageView) findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        // -1 means no toolbar color was found, so the controls keep their background; the text
        // color is passed on in every case, and a -1 there again falls back to the theme.
        if (color != -1) {
            toolbarColor = color;
            LinearLayout toolbar = (LinearLayout) findViewById(R.id.music_controls);
            if (toolbar != null) {
                toolbar.setBackgroundColor(toolbarColor);
            }
        }
        applyColors(textColor);
    }
}
