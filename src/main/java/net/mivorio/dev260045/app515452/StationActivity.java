/*
 * Runs a station's playlist screen through three channels. The station's playlist manager is
 * reached by startService intents and heard through playlistReceiver. The bound AudioService is
 * driven by intents and direct calls and heard through audioReceiver. The AudioCacheService's
 * records are reconciled off the main thread by CacheSyncTask. The playlist field is shared by all
 * of them; it is replaced whenever the manager broadcasts a list, or when the service already
 * holds this station's list. Track info goes from the context menu into dialog 3, whose
 * preparation calls lookUpTrackInfo, and then into dialog 2 through the trackInfo fields.
 */
package net.mivorio.dev260045.app515452;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The station screen that Radio131147, Radio131193, Radio131208, Radio131279, Radio131308,
 * Radio131313, Radio131369, Radio131402 and Radio131421 share: it lists the station's playlist,
 * plays it through the bound AudioService and follows the service's broadcasts, has the station's
 * own playlist manager load, expand and save the list, and shows a row's track info in dialog 2,
 * with dialog 3 as the spinner of its lookup. Like every station screen, it shows the content ad,
 * binds the audio cache so that its list shows what the cache holds, and keeps its track info
 * across its recreation.
 *
 * <p>A screen gives its constants and its manager's calls, and starts the track-info lookups with
 * its own helpers ({@link #lookUpTrackInfo}); it differs from this only where its helpers do.
 */
public abstract class StationActivity extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /** Dialog 2 shows a track's info; dialog 3 is the spinner while it is looked up. */
    static final int TRACK_INFO_DIALOG = 2;
    static final int GETTING_TRACK_INFO_DIALOG = 3;
    /** The context menu's groups; the item id is the row's position. */
    static final int MENU_SHARE = 4;
    static final int MENU_TRACK_INFO = 6;
    /** The kind of screen that drives the player, as every station screen tells AudioService. */
    static final int PLAYER_TYPE = 3;
    /** What the managers' extras start with. */
    static final String MANAGER_EXTRA = "net.mivorio.dev260045.app515452.PlaylistManager.extra.";
    /** A saved list younger than this is used as it is; an older one is expanded anew. */
    static final long MAX_PLAYLIST_AGE_MILLIS = 86400000L;

    /**
     * Static, so one checker serves every station screen; isParentReachable passes it this
     * activity on each call.
     */
    private static final MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    // What dialog 2 shows, and whether it is up; the helpers fill these in.
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The scroll offset of dialog 2's scroll view, in pixels. saveTrackInfo reads it from the live
     * view, prepareTrackInfoDialog applies it after layout, and each new station info resets it to
     * 0.
     */
    int trackInfoScrollY;
    /** Dialog 2's content, once the dialog is made. */
    View trackInfoView;
    /** The track whose info dialog 3 is getting, and the lookup under way. */
    AudioItem pendingTrack;
    /**
     * Kept so that onDestroy and the spinner's cancel listener can cancel it. lookUpStationInfo
     * and lookUpTags set it; showStationInfo and postStationInfo clear it.
     */
    TrackInfoTask<?, ?> trackInfoTask;
    /** A live stream whose station lookup failed: asked for again, it is shown without a lookup. */
    volatile String lastBadHtml;

    /**
     * Created while the activity is constructed on the main thread, so progressUpdater and
     * postStationInfo's runnable run on that thread.
     */
    protected final Handler handler = new Handler();
    /**
     * Non-null only while audioConnection is connected, and onStop drops it; each use goes through
     * a null check or isPlayingPlaylist.
     */
    protected AudioService audioService;
    protected RecyclerView recyclerView;
    protected TextView trackTitleView;
    protected TextView timeView;
    private View playButton;
    private View pauseButton;
    private MenuItem refreshItem;
    /** The manager expands the list: the refresh item's spinner runs, or does once the menu is made. */
    private boolean refreshing;
    private Toast toast;
    /**
     * Local broadcasts stay inside the app's process; both receivers are registered here.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * The result of bindService, so onStop unbinds only a binding that was actually made;
     * unbinding a connection that was never bound throws.
     */
    private boolean serviceBound;
    /**
     * Guards playlistReceiver against double registration, because onCreate and onStart both call
     * listenToManager, and onStop and onDestroy both call stopListeningToManager.
     */
    private boolean hearingManager;
    /** Looked up once the service stops a track. */
    private SeekBar seekBar;
    private AudioCacheService cacheService;
    private boolean cacheBound;
    /**
     * The sync under way; it is cancelled when a newer one starts or when the screen stops.
     */
    private CacheSyncTask cacheTask;

    /**
     * Casting the binder to ServiceBinder and reading serviceRef works only for a service in this
     * process. The connection arrives later on the main thread, so onAudioServiceConnected
     * reconciles the list at that point.
     */
    private final ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService) ((ServiceBinder<?>) service).serviceRef.get();
            onAudioServiceConnected();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Called when the service's process goes away; the binding itself remains, so onStop
            // still unbinds.
            audioService = null;
        }
    };

    /** The cache service makes the shared cache file current, folds in the station's own, and checks the list against it. */
    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder<?>) service).serviceRef.get();
            cacheService.switchFile(PlaylistAdapter.SHARED_CACHE_FILE);
            // The file name comes from the runtime class, e.g. Radio131421_cache.dat for that
            // station, and is merged only after the shared file has been switched to.
            cacheService.mergeFile(StationActivity.this.getClass().getSimpleName() + "_cache.dat");
            // A list that is already loaded is checked now; otherwise takePlaylist starts the
            // check when the list arrives.
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheService = null;
        }
    };

    /** A paused track blinks its time. */
    private final BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Toggles between VISIBLE and INVISIBLE rather than GONE, so the time keeps its space
            // and the controls don't shift.
            timeView.setVisibility(timeView.getVisibility() == View.VISIBLE ? View.INVISIBLE : View.VISIBLE);
        }
    });

    /** Shows the playing time once a second while the service plays this list. */
    private final Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // This check ends the loop: once the service plays another list or is unbound, the
            // runnable neither updates nor reposts.
            if (isPlayingPlaylist()) {
                setPosition(audioService.getPosition());
                restartClock();
            }
        }
    };

    /** The service's broadcasts; another station's playback leaves these controls alone. */
    private final BroadcastReceiver audioReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!isPlayingPlaylist()) {
                return;
            }
            String action = intent.getAction();
            if (AudioService.BROADCAST_STATE_CHANGED.equals(action)) {
                // The state travels as the enum constant's name and is turned back into the
                // constant with valueOf.
                onPlaybackStateChanged(AudioService.PlaybackState.valueOf(intent.getStringExtra(AudioService.EXTRA_STATE)));
            } else if (AudioService.BROADCAST_NOW_PLAYING_TEXT_CHANGED.equals(action)) {
                String text = intent.getStringExtra(AudioService.EXTRA_NOW_PLAYING_TEXT);
                setTrackTitle(text != null && text.length() > 0 ? text : getString(R.string.no_track));
            } else if (AudioService.BROADCAST_POSITION_CHANGED.equals(action)) {
                // A broadcast without a position reads as 0.
                setPosition(intent.getIntExtra(AudioService.EXTRA_SEEK_POSITION, 0));
            } else if (AudioService.BROADCAST_ERROR.equals(action)) {
                String message = intent.getStringExtra(AudioService.EXTRA_ERROR_MESSAGE);
                // An error with no message leaves the current title in place.
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    };

    /**
     * The manager's broadcasts: a list loaded or expanded is shown, and an expansion that ends or
     * fails stops the refresh spinner; with no list saved, it is expanded.
     */
    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Actions carry the station's prefix, the same one listenToManager filters on, e.g.
            // prefix + "broadcast.PLAYLIST_EXPANDED".
            String broadcast = getManagerPrefix() + "broadcast.";
            boolean expanded = (broadcast + "PLAYLIST_EXPANDED").equals(action);
            if (expanded || (broadcast + "PLAYLIST_LOADED").equals(action)) {
                // The list is read from the manager, not from the intent. A null list is skipped,
                // but an expansion still stops the spinner below.
                Playlist received = getManagerPlaylist();
                if (received != null) {
                    takePlaylist(received);
                }
                if (expanded) {
                    hideRefreshAction();
                }
            } else if ((broadcast + "PLAYLIST_NOT_LOADED").equals(action)) {
                // No saved list, or one that can't be used: the station's arrays are expanded anew.
                expandPlaylist();
            } else if ((broadcast + "ERROR").equals(action) && isExpansionError(intent.getStringExtra(MANAGER_EXTRA + "STATUS"))) {
                // An error with any other status leaves the spinner as it is.
                hideRefreshAction();
            }
        }
    };

    // The station's own: its constants, its manager's calls and its track-info wiring.

    /** The station's name, which titles the screen. */
    protected abstract int getTitleRes();

    /**
     * Passed to the PlaylistAdapter made in onCreate.
     */
    protected abstract int getRowLayout();

    /** The id that the station's loaded and expanded lists carry: isSameAs compares it. */
    protected abstract String getPlaylistId();

    /** The file that the manager saves the list to and loads it from. */
    protected abstract String getPlaylistFile();

    /** The station's arrays: its track files, titles, descriptions and types, in that order. */
    protected abstract int[] getTrackArrays();

    /**
     * The service class that the expand and save intents start; the load intent comes from
     * newLoadIntent instead.
     */
    protected abstract Class<?> getManagerClass();

    /** What the manager's actions and broadcasts start with. */
    protected abstract String getManagerPrefix();

    /** The manager's status, read as the manager keeps it. */
    protected abstract PlaylistStatus readManagerStatus();

    /** The manager's own answers to whether it expands, loads or expands, saves or expands the list. */
    protected abstract boolean isManagerExpanding();

    protected abstract boolean isManagerLoadingOrExpanding();

    protected abstract boolean isManagerSavingOrExpanding();

    /** The list the manager loaded or expanded, or is given to expand or save. */
    protected abstract Playlist getManagerPlaylist();

    /**
     * Called before the expand and save intents are started, so the manager has the list by the
     * time it handles them.
     */
    protected abstract void setManagerPlaylist(Playlist list);

    /** The manager's intent that loads the saved list. */
    protected abstract Intent newLoadIntent();

    /**
     * Starts the lookup of a track's info as dialog 3 is prepared, the screen's helpers taking its
     * end; the track is null when there is none to look up.
     */
    protected abstract void lookUpTrackInfo(AudioItem track);

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // Analytics get the same title that the toolbar shows.
        return getString(getTitleRes());
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    // The screen's life

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Taken before any receiver is registered; listenToManager below and onStart both use it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(getTitleRes());

        // The controls go into the stub, which keeps its id; prev and next are wired by their
        // layout, play, pause and stop here.
        ViewStub controls = (ViewStub) findViewById(R.id.music_controls);
        controls.setLayoutResource(R.layout.radio_controls);
        controls.setInflatedId(View.NO_ID);
        controls.inflate();
        // These lookups must come after inflate, because the control views exist only once it has
        // run.
        trackTitleView = (TextView) findViewById(R.id.track_title);
        timeView = (TextView) findViewById(R.id.time_current);
        playButton = findViewById(R.id.play);
        pauseButton = findViewById(R.id.pause);
        playButton.setOnClickListener(this);
        pauseButton.setOnClickListener(this);
        findViewById(R.id.stop).setOnClickListener(this);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The recycler's own size does not depend on its content, so changes to the rows skip a
        // relayout of the list view.
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // refreshList later hands the adapter each list it should show.
        recyclerView.setAdapter(new PlaylistAdapter(this, this, this, null, getRowLayout()));
        // While this screen is in front, the volume keys change the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        if (savedInstanceState != null) {
            // Restored before openPlaylist, which reads showingTrackInfo and pendingTrack to
            // choose the load age.
            restoreTrackInfo(savedInstanceState);
        }
        // The list comes by one of the manager's broadcasts, heard from now on until the screen stops.
        listenToManager();
        openPlaylist();
        // The content ad goes into contentAdLayout; onDelayedAdLoad loads it again into the same
        // layout.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // Called last, because it tints the control views that were inflated above.
        applyColors();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Back on the screen, the list is taken from the manager's state: an expanded list is expanded
     * again, a saved one reloaded when it is young enough.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        AdManager.onActivityRestart();
        // Any other status asks the manager for nothing here.
        PlaylistStatus status = readManagerStatus();
        if (status == PlaylistStatus.EXPANDED) {
            expandPlaylist();
        } else if (status == PlaylistStatus.SAVED) {
            // The 24-hour limit (86400000 ms) applies here even when a track-info dialog is open,
            // unlike in openPlaylist.
            loadPlaylist(MAX_PLAYLIST_AGE_MILLIS);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The start action and the player type ride on the bind intent; BIND_AUTO_CREATE creates
        // the service if it isn't running.
        Intent intent = new Intent(AudioService.ACTION_START, null, this, AudioService.class);
        intent.putExtra(AudioService.EXTRA_PLAYER_TYPE, PLAYER_TYPE);
        serviceBound = bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        // The cache binding is tracked by its own flag, so each binding is undone separately in
        // onStop.
        cacheBound = bindService(new Intent("net.mivorio.dev260045.app515452.AudioCache.action.START", null, this, AudioCacheService.class),
                cacheConnection, Context.BIND_AUTO_CREATE);

        IntentFilter filter = new IntentFilter(AudioService.BROADCAST_STATE_CHANGED);
        filter.addAction(AudioService.BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        filter.addAction(AudioService.BROADCAST_POSITION_CHANGED);
        filter.addAction(AudioService.BROADCAST_ERROR);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // audioReceiver lives only from onStart to onStop, so a stopped screen never updates its
        // hidden controls.
        broadcastManager.registerReceiver(audioReceiver, filter);
        // Registers again only after onStop has dropped the receiver; the flag makes this call
        // harmless after onCreate's.
        listenToManager();
        // The service is usually not bound yet; this then shows play and a still time, and
        // onAudioServiceConnected updates the controls again.
        updateNowPlaying();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Saved first, before the receivers and the services are dropped.
        savePlaylistOnStop();
        broadcastManager.unregisterReceiver(audioReceiver);
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
        }
        // Cancelled before the cache is unbound; cancel(true) also interrupts the task's
        // background thread.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        // Cleared by hand, because unbindService does not call onServiceDisconnected.
        audioService = null;
        cacheService = null;
        // Looked up again after the next stop of playback.
        seekBar = null;
        // The blink and the one-second clock stop with the screen; updateNowPlaying in onStart
        // starts them again.
        blinker.stop();
        handler.removeCallbacks(progressUpdater);
        stopListeningToManager();
        // Clears the refresh state until openPlaylist, onRestart or the menu starts an expansion
        // again.
        hideRefreshAction();
    }

    @Override
    protected void onDestroy() {
        // A lookup's result, or a helper waiting to run, must not reach the closed screen.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        // Removes every pending runnable and message on the handler, progressUpdater and posted
        // station info included.
        handler.removeCallbacksAndMessages(null);
        // Does nothing when onStop has already unregistered the receiver.
        stopListeningToManager();
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        saveTrackInfo(outState);
    }

    /** Keeps the track info, the dialog's scroll and the pending lookup across the screen's recreation. */
    protected void saveTrackInfo(Bundle outState) {
        // Stored only when set; when the key is missing, getParcelable in restoreTrackInfo gives
        // null.
        if (pendingTrack != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrack);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The live scroll is read only while dialog 2 is showing; otherwise the last stored value
        // is saved.
        if (showingTrackInfo && trackInfoView != null) {
            trackInfoScrollY = trackInfoView.findViewById(R.id.scrollview).getScrollY();
        }
        outState.putInt("TrackInfoScrollY", trackInfoScrollY);
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
    }

    protected void restoreTrackInfo(Bundle savedInstanceState) {
        // A missing key gives null for the parcelable and the strings, false for the flag and the
        // default 0 for the scroll.
        pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
        lastBadHtml = savedInstanceState.getString("LastBad7Html");
        showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
        trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
        trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
        trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
        trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
        trackInfoYear = savedInstanceState.getString("TrackInfoYear");
        trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
        trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
    }

    // The playlist, through the station's manager

    private void listenToManager() {
        if (!hearingManager) {
            // Built from the same prefix that playlistReceiver compares against; the two must stay
            // in step.
            String broadcast = getManagerPrefix() + "broadcast.";
            IntentFilter filter = new IntentFilter(broadcast + "PLAYLIST_LOADED");
            filter.addAction(broadcast + "PLAYLIST_NOT_LOADED");
            filter.addAction(broadcast + "PLAYLIST_EXPANDED");
            filter.addAction(broadcast + "ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastManager.registerReceiver(playlistReceiver, filter);
            hearingManager = true;
        }
    }

    private void stopListeningToManager() {
        if (hearingManager) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            hearingManager = false;
        }
    }

    /**
     * Asks the manager for the saved list as the screen opens, one of any age while a track-info
     * dialog comes back with the screen; a load or expansion already under way brings its list by
     * broadcast, so none is asked for then.
     */
    protected void openPlaylist() {
        if (!isManagerLoadingOrExpanding()) {
            // With a track-info dialog open or a lookup pending, the age is 0 and a saved list of
            // any age comes back; on a plain open the limit is 86400000 ms.
            loadPlaylist(showingTrackInfo || pendingTrack != null ? 0 : MAX_PLAYLIST_AGE_MILLIS);
        } else if (isManagerExpanding()) {
            showRefreshAction();
        }
    }

    /** Has the manager load the saved list; one older than maxAgeMillis (0: any age) comes back as not loaded. */
    protected void loadPlaylist(long maxAgeMillis) {
        Intent intent = newLoadIntent();
        // The age limit travels as an extra under MANAGER_EXTRA + "MAX_AGE_MILLISECS".
        intent.putExtra(MANAGER_EXTRA + "MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /** Has the manager expand the station's arrays anew into a template of the list, and save it. */
    protected void expandPlaylist() {
        // Set before startService, because the manager handles the intent later and reads the
        // template then.
        setManagerPlaylist(newTemplate());
        // Four entries are read, so getTrackArrays must return at least four ids.
        int[] arrays = getTrackArrays();
        Intent intent = new Intent(getManagerPrefix() + "action.EXPAND", null, this, getManagerClass());
        intent.putExtra(MANAGER_EXTRA + "FILES_RES_ID", arrays[0]);
        intent.putExtra(MANAGER_EXTRA + "TITLES_RES_ID", arrays[1]);
        intent.putExtra(MANAGER_EXTRA + "DESCRIPTIONS_RES_ID", arrays[2]);
        intent.putExtra(MANAGER_EXTRA + "TRACK_TYPES_RES_ID", arrays[3]);
        intent.putExtra(MANAGER_EXTRA + "FILENAME", getPlaylistFile());
        // The manager saves once it has expanded, which lets a later onRestart load the list
        // instead of expanding it.
        intent.putExtra(MANAGER_EXTRA + "SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /** The list the manager expands: it keeps the id, and opens this screen from the player's notification. */
    protected Playlist newTemplate() {
        Playlist.Builder template = new Playlist.Builder(this);
        template.id = getPlaylistId();
        template.expandMode = Playlist.ExpandMode.AUTOMATIC;
        // Shuffle comes from the preferences, but repeat always starts OFF; takePlaylist applies
        // the saved repeat mode to the list that comes back.
        template.shuffleMode = getShuffleMode();
        template.repeatMode = Playlist.RepeatMode.OFF;
        template.ownerClassName = getClass().getName();
        return template.build();
    }

    protected void savePlaylist() {
        // The list as it is, with its current index, is what the manager writes to
        // getPlaylistFile().
        setManagerPlaylist(playlist);
        Intent intent = new Intent(getManagerPrefix() + "action.SAVE", null, this, getManagerClass());
        intent.putExtra(MANAGER_EXTRA + "FILENAME", getPlaylistFile());
        startService(intent);
    }

    /** The list is saved with its current track, unless the manager is saving or expanding it. */
    protected void savePlaylistOnStop() {
        // Without a list there is nothing to save; while the manager saves or expands, a save here
        // would call setManagerPlaylist on top of its work.
        if (playlist != null && !isManagerSavingOrExpanding()) {
            savePlaylist();
        }
    }

    /** True for the statuses of an expansion that failed or was cancelled. */
    static boolean isExpansionError(String status) {
        // Compares enum names with the status string; a null status gives false.
        return PlaylistStatus.ERROR_EXPANDING.name().equals(status) || PlaylistStatus.CANCELLED_EXPANDING.name().equals(status);
    }

    /** Shows a list from the manager, in the saved shuffle and repeat modes, and hands it to the service. */
    protected void takePlaylist(Playlist list) {
        // The list takes the user's saved modes in place of the ones it was saved or expanded
        // with.
        list.shuffleMode = getShuffleMode();
        list.repeatMode = getRepeatMode();
        handOverToService(list);
        playlist = list;
        // The rows, the cache records and the controls then follow the new list.
        refreshList();
        startCacheSync();
        updateNowPlaying();
    }

    /**
     * A service with no list, or with this station's, takes the list, on the track it plays;
     * another station's list is left alone.
     */
    protected void handOverToService(Playlist list) {
        if (audioService == null) {
            return;
        }
        Playlist playing = audioService.getPlaylist();
        // E.g. with this station's list playing its fourth track, the new list is set to index 3
        // before the service takes it, so the new list's current track is the one that plays.
        if (playing == null || playing.isSameAs(list)) {
            int index = list.indexOf(audioService.getCurrentItem());
            // A track the new list doesn't have leaves the list on its own current index.
            if (index != -1) {
                list.setCurrentIndex(index);
            }
            audioService.setPlaylist(list);
            audioService.playerType = PLAYER_TYPE;
        }
    }

    protected void refreshList() {
        ((PlaylistAdapter) recyclerView.getAdapter()).setPlaylist(playlist);
    }

    /** Checks the cache's records against the list, once both the list and the cache service are there. */
    private void startCacheSync() {
        // Either one can arrive first; the cache connection and takePlaylist both call this, and
        // only the later call finds both set.
        if (playlist != null && cacheService != null) {
            // Only one sync runs at a time; a newer list or cache replaces the older check.
            if (cacheTask != null) {
                cacheTask.cancel(true);
            }
            cacheTask = new CacheSyncTask(this);
            cacheTask.execute();
        }
    }

    /**
     * Brings the cache's records of the list's tracks in line with the files on disk and with what
     * the service plays: a download whose file is gone is no longer marked, one whose file is there
     * is; a queued file is sent to the cache again, and only the service's current track is marked
     * as playing, streaming or paused. The rows are redrawn when a record changed.
     */
    private static final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Captured on the main thread when the task is made, so the background loop works on these
         * references even if the screen's fields change later.
         */
        private final StationActivity activity;
        private final Playlist list;
        private final AudioCacheService cache;
        private final AudioService player;

        CacheSyncTask(StationActivity activity) {
            this.activity = activity;
            list = activity.playlist;
            cache = activity.cacheService;
            player = activity.audioService;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean changed = false;
            // The service's current item counts only when the service plays this same list;
            // otherwise current is AudioItem.empty().
            AudioItem current = player != null && list.isSameAs(player.getPlaylist()) ? player.getCurrentItem() : AudioItem.empty();
            // Stops early once cancelled; changes already made stay in the cache.
            for (int i = 0; i < list.size() && !isCancelled(); i++) {
                AudioItem item = list.getItem(i);
                if (item == null) {
                    continue;
                }
                boolean isCurrent = item.isSameTrack(current);
                // Only tracks that the cache has a record of are checked here; the current track
                // is still marked below in any case.
                if (cache.hasItem(item.uri)) {
                    CacheItem cached = cache.getItem(item.uri);
                    // A record counts as downloaded by its flag or by its state. E.g. state
                    // DOWNLOADED with the flag false and no file becomes NONE; the flag true with
                    // the file gone becomes false; the flag false with the file there becomes
                    // true.
                    if (cached.downloaded || cached.state == CacheItem.CacheState.DOWNLOADED) {
                        // A disabled cache counts every file as absent, and a missing or empty
                        // file name is never looked up on disk.
                        boolean onDisk = CachePolicy.isCacheEnabled() && cached.fileName != null && cached.fileName.length() > 0
                                && new File(cache.getCachePath(cached.fileName)).exists();
                        if (!cached.downloaded && !onDisk) {
                            cache.setStatus(item.uri, CacheItem.CacheState.NONE);
                            changed = true;
                        } else if (cached.downloaded != onDisk) {
                            cache.setDownloaded(item.uri, onDisk);
                            changed = true;
                        }
                    }
                    // A queued track is sent to download again only while the service is bound,
                    // and never when it is a live stream or not downloadable; its state isn't
                    // changed here.
                    if (player != null && CachePolicy.isQueueEnabled() && cached.state == CacheItem.CacheState.QUEUED) {
                        if (item.isDownloadable() && !item.trackType.isLiveStream()) {
                            cache.downloadFile(item.uri);
                        }
                    } else if (player != null && !isCurrent
                            && (cached.state == CacheItem.CacheState.PLAYING || cached.state == CacheItem.CacheState.STREAMING)) {
                        // A row still marked playing or streaming that isn't the current track
                        // becomes STOPPED.
                        cache.setStatus(item.uri, CacheItem.CacheState.STOPPED);
                        changed = true;
                    }
                }
                // The current track follows the service: paused gives PAUSED, playing a stream
                // gives STREAMING, anything else playing gives PLAYING. This always counts as a
                // change.
                if (isCurrent && (player.isPlaying() || player.isPaused())) {
                    cache.setStatus(item.uri, !player.isPlaying() ? CacheItem.CacheState.PAUSED
                            : player.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                    changed = true;
                }
            }
            return changed;
        }

        @Override
        protected void onPostExecute(Boolean changed) {
            if (changed) {
                // onPostExecute runs on the main thread and is skipped for a cancelled task, so
                // only a finished sync redraws the rows.
                activity.notifyRows();
            }
        }
    }

    protected void showRefreshAction() {
        setRefreshing(true);
    }

    protected void hideRefreshAction() {
        setRefreshing(false);
    }

    /** The refresh item's spinner runs while the manager expands the list. */
    private void setRefreshing(boolean on) {
        refreshing = on;
        if (refreshItem != null) {
            if (on) {
                refreshItem.expandActionView();
            } else {
                refreshItem.collapseActionView();
            }
        }
    }

    // Playing, through the bound AudioService

    /**
     * The service is bound. One with no list takes this one; one that plays this station keeps its
     * own copy, which the screen then shows.
     */
    protected void onAudioServiceConnected() {
        // Nothing to reconcile until the manager has delivered a list; takePlaylist then hands the
        // list over itself.
        if (playlist != null && audioService != null) {
            Playlist playing = audioService.getPlaylist();
            // An empty service list counts as none and is replaced.
            if (playing == null || playing.size() == 0) {
                audioService.setPlaylist(playlist);
                audioService.playerType = PLAYER_TYPE;
                audioService.setAutoResume(false);
            } else if (playlist.isSameAs(playing)) {
                // The service's own object becomes the screen's list, so index changes the service
                // makes show up in the rows.
                playlist = playing;
                refreshList();
            }
        }
        updateNowPlaying();
    }

    /** True when the bound service holds this station's list: the controls follow it only then. */
    protected boolean isPlayingPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /** Plays a track of this list: the service takes the list first, so it plays this station. */
    protected void playTrack(int index) {
        // No service, no list or an out-of-range index ignores the request.
        if (audioService == null || playlist == null || !playlist.isValidIndex(index)) {
            return;
        }
        // The index and the list are set on the service before the play intent, so the service
        // plays this station from this track.
        playlist.setCurrentIndex(index);
        audioService.setPlaylist(playlist);
        audioService.playerType = PLAYER_TYPE;
        audioService.setAutoResume(false);
        // The play action is the service's own, and the index also travels with the intent as an
        // extra.
        Intent intent = new Intent(audioService.getPlayAction(), null, this, AudioService.class);
        intent.putExtra(AudioService.EXTRA_TRACK_INDEX, index);
        intent.putExtra(AudioService.EXTRA_PLAYER_TYPE, PLAYER_TYPE);
        startService(intent);
    }

    private void sendToService(String action) {
        startService(new Intent(action, null, this, AudioService.class));
    }

    /**
     * The service's state changed while it plays this list: a paused track blinks its time, a
     * playing one shows it running, and play gives way to pause while the track plays or is prepared.
     */
    protected void onPlaybackStateChanged(AudioService.PlaybackState state) {
        // Every state stops the blink and shows the time, so a blink never outlives Paused.
        blinker.stop();
        timeView.setVisibility(View.VISIBLE);
        if (state == AudioService.PlaybackState.Paused) {
            blinker.start();
        } else if (state == AudioService.PlaybackState.Playing) {
            updateNowPlaying();
        } else {
            // Until the seek bar has been looked up here, setPosition updates only the time text.
            if (state == AudioService.PlaybackState.Stopped && seekBar == null) {
                seekBar = (SeekBar) findViewById(R.id.seekbar);
            }
            // Stopped, Preparing and any other state show position 0.
            setPosition(0);
        }
        // Preparing counts as playing for the buttons, so pause shows while the track loads.
        showPlayButtons(state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing);
        notifyRows();
    }

    /** The time, and the seek bar once it is looked up, show a position of the track; -1 (none) shows as 0:00. */
    private void setPosition(int position) {
        if (seekBar != null) {
            seekBar.setProgress(position);
        }
        // Math.max clamps only the text, e.g. -1 becomes 0; the seek bar gets the raw value.
        setTimeText(TimeFormatter.format(Math.max(position, 0)));
    }

    /** Title, time and buttons as the service has them, and the time running or blinking. */
    protected void updateNowPlaying() {
        if (!isPlayingPlaylist()) {
            // The service plays another list, or none: play shows, and the time stands still.
            showPlayButtons(false);
            blinker.stop();
            timeView.setVisibility(View.VISIBLE);
            handler.removeCallbacks(progressUpdater);
            return;
        }
        setTrackTitle(audioService.getNowPlayingText());
        setTimeText(TimeFormatter.format(audioService.getPosition()));
        showPlayButtons(audioService.isPlaying());
        blinker.stop();
        timeView.setVisibility(View.VISIBLE);
        // A paused track blinks here just as it does on the Paused broadcast.
        if (audioService.isPaused()) {
            blinker.start();
        }
        // restartClock posts the clock only while the track plays, so a paused track's time stands
        // still.
        restartClock();
    }

    /** The time goes on once a second from now, while the service plays this list. */
    protected void restartClock() {
        // Removed first, so repeated calls never leave two updaters running and ticking twice a
        // second.
        handler.removeCallbacks(progressUpdater);
        if (isPlayingPlaylist() && audioService.isPlaying()) {
            handler.postDelayed(progressUpdater, 1000);
        }
    }

    protected void setTrackTitle(String title) {
        trackTitleView.setText(title);
    }

    protected void setTimeText(String time) {
        timeView.setText(time);
    }

    protected void showPlayButtons(boolean playing) {
        // Exactly one of the two buttons shows at a time.
        playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
    }

    /** The rows show which track is current and how it plays. */
    protected void notifyRows() {
        // The whole list is redrawn; there is no update for a single row.
        recyclerView.getAdapter().notifyDataSetChanged();
    }

    // The controls, and the toolbar's shuffle and repeat indicators, whose layouts wire them here

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.play) {
            // Play goes through playTrack from the list's current index, so the service takes this
            // list even if it was playing another.
            if (playlist != null) {
                playTrack(playlist.getCurrentIndex());
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                // Pause and stop go to whatever the service plays, this list or another station's.
                sendToService(audioService.getPauseAction());
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                sendToService(audioService.getStopAction());
            }
        } else if (id == R.id.prev || id == R.id.next) {
            // The service steps through the list it plays; a list it doesn't play steps here.
            if (isPlayingPlaylist()) {
                sendToService(id == R.id.next ? audioService.getNextAction() : audioService.getPreviousAction());
            } else if (playlist != null) {
                if (id == R.id.next) {
                    // Stepping here only moves the list's current row; nothing is sent to the
                    // service.
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                } else {
                    playlist.previous();
                }
                notifyRows();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // on is true when shuffle is off. E.g. from SEQUENTIAL a tap turns SHUFFLE on and
            // shows audio_shuffle_is_on; any other mode returns to SEQUENTIAL.
            boolean on = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL;
            setShuffleMode(on ? Playlist.ShuffleMode.SHUFFLE : Playlist.ShuffleMode.SEQUENTIAL);
            showToast(on ? R.string.audio_shuffle_is_on : R.string.audio_shuffle_is_off);
        } else if (id == R.id.indicator_repeat) {
            // Each tap goes on from the saved mode: one track, all tracks, off.
            switch (getRepeatMode()) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
                    showToast(R.string.repeating_current_song);
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
                    showToast(R.string.repeating_all_songs);
                    break;
                // Any mode other than OFF and ONE_TRACK, such as ALL_TRACKS, turns repeat off.
                default:
                    setRepeatMode(Playlist.RepeatMode.OFF);
                    showToast(R.string.repeat_is_off);
                    break;
            }
        }
    }

    @Override
    public void onItemClick(int position) {
        // A negative position is ignored.
        if (position >= 0) {
            playTrack(position);
        }
    }

    // The options menu

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.radio_list_options_menu, menu);
        // A refresh under way shows its spinner now.
        refreshItem = menu.findItem(R.id.refresh);
        setRefreshing(refreshing);
        // Share always shows, with its icon.
        MenuItem share = menu.findItem(R.id.share);
        share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        share.setIcon(R.drawable.ic_share_black_24dp);
        return super.onCreateOptionsMenu(getMenuInflater(), menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.refresh) {
            // Refresh always expands the list anew, even when a recent saved list exists.
            expandPlaylist();
        } else if (id == R.id.share) {
            share(nowPlayingText());
        } else if (id == R.id.shuffle_mode_on) {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE);
        } else if (id == R.id.shuffle_mode_off) {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL);
        } else if (id == R.id.repeat_mode_all) {
            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        } else if (id == R.id.repeat_mode_single) {
            setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        } else if (id == R.id.repeat_mode_off) {
            setRepeatMode(Playlist.RepeatMode.OFF);
        } else if (id == R.id.stop) {
            // The menu's stop reuses the stop button's handling, which reads the button's id.
            onClick(findViewById(R.id.stop));
        } else if (id == R.id.goto_current_track) {
            // This item only shows a toast, whatever is playing.
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    // Shuffle and repeat, kept in the preferences that every station screen shares

    private SharedPreferences getPrefs() {
        return getSharedPreferences("net.mivorio.dev260045.app515452.AudioActivity", Context.MODE_PRIVATE);
    }

    protected Playlist.ShuffleMode getShuffleMode() {
        String saved = getPrefs().getString("PLAYLIST_MODE", null);
        // With nothing saved, shuffle is off (SEQUENTIAL); the mode is stored as the constant's
        // name.
        return saved != null ? Playlist.ShuffleMode.valueOf(saved) : Playlist.ShuffleMode.SEQUENTIAL;
    }

    protected Playlist.RepeatMode getRepeatMode() {
        String saved = getPrefs().getString("REPEAT_MODE", null);
        // With nothing saved, repeat is OFF.
        return saved != null ? Playlist.RepeatMode.valueOf(saved) : Playlist.RepeatMode.OFF;
    }

    /** Sets the mode on this list and on the one the service plays, and keeps it. */
    protected void setShuffleMode(Playlist.ShuffleMode mode) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        // The service's list gets the mode too, even when it is another station's list or a
        // different object from playlist.
        Playlist playing = audioService != null ? audioService.getPlaylist() : null;
        if (playing != null) {
            playing.shuffleMode = mode;
        }
        // commit writes synchronously on the calling thread.
        getPrefs().edit().putString("PLAYLIST_MODE", mode.name()).commit();
    }

    protected void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        Playlist playing = audioService != null ? audioService.getPlaylist() : null;
        if (playing != null) {
            playing.repeatMode = mode;
        }
        getPrefs().edit().putString("REPEAT_MODE", mode.name()).commit();
    }

    /** One toast, reused, so that quick messages replace each other. */
    protected void showToast(int message) {
        // The toast is made once, with the first message; setText puts each later message into the
        // same toast.
        if (toast == null) {
            toast = Toast.makeText(this, message, Toast.LENGTH_SHORT);
        }
        toast.setText(message);
        toast.show();
    }

    // Share

    /** What the service plays, else this list's current track, else the app's name. */
    protected String nowPlayingText() {
        // E.g. with nothing playing and no list, the text is listening_to with the app's name.
        AudioItem item = nowPlayingItem();
        return item != null ? itemText(item) : getString(R.string.listening_to, AppInfo.getAppName(this, -1));
    }

    /** The track the share item speaks of: the service's while it plays, else the list's current one. */
    protected AudioItem nowPlayingItem() {
        // An active service's track wins, even when it belongs to another station.
        if (audioService != null && audioService.isActive()) {
            return audioService.getCurrentItem();
        }
        return playlist != null ? playlist.getCurrentItem() : null;
    }

    /**
     * An item's share text: its title with its album, artist and year in brackets when it has
     * them, and a remote item's address, e.g. "Listening to Song (Album, Artist, 1999) http://…".
     */
    protected String itemText(AudioItem item) {
        // E.g. an empty album, artist "X" and year "1999" give "X, 1999": null or empty details
        // are skipped, and commas go only between the ones kept.
        StringBuilder details = new StringBuilder();
        for (String detail : new String[]{item.album, item.artist, item.year}) {
            if (detail != null && detail.length() > 0) {
                details.append(details.length() > 0 ? ", " : "").append(detail);
            }
        }
        // An item without a title is named by its uri, and the uri is then not added again at the
        // end.
        String text = item.title.length() > 0 ? item.title : item.uri;
        if (details.length() > 0) {
            text += " (" + details + ")";
        }
        if (item.isRemote() && item.title.length() > 0) {
            text += " " + item.uri;
        }
        return getString(R.string.listening_to, text);
    }

    protected void share(String text) {
        // ACTION_SEND with text/plain lets the user pick any app that takes shared text.
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        startActivity(intent);
    }

    // A row's context menu: track info and share

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        AudioItem item = playlist != null ? playlist.getItem(position) : null;
        if (item != null) {
            menu.setHeaderTitle(item.title);
            // onContextItemSelected reads the track back from the list by this id, so a list
            // replaced in the meantime gives the new track at that position.
            menu.add(MENU_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            menu.add(MENU_SHARE, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // With no list, item is null and both groups fall through to the base class.
        AudioItem item = playlist != null ? playlist.getItem(menuItem.getItemId()) : null;
        if (item != null && menuItem.getGroupId() == MENU_TRACK_INFO) {
            // Preparing the spinner starts the lookup.
            pendingTrack = item;
            showDialog(GETTING_TRACK_INFO_DIALOG);
            return true;
        }
        if (item != null && menuItem.getGroupId() == MENU_SHARE) {
            share(itemText(item));
            return true;
        }
        return super.onContextItemSelected(menuItem);
    }

    // The track-info dialogs

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == TRACK_INFO_DIALOG) {
            return createTrackInfoDialog();
        }
        if (id == GETTING_TRACK_INFO_DIALOG) {
            // Cancelling the spinner drops the lookup, so a late result shows nothing.
            ProgressDialog progress = new ProgressDialog(this);
            progress.setMessage(getString(R.string.getting_track_info));
            progress.setIndeterminate(true);
            progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // Cancels the lookup that the spinner's preparation started, if one is still
                    // set.
                    if (trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                    }
                    // Cleared so a later saveTrackInfo stores no pending track.
                    pendingTrack = null;
                    // removeDialog rather than dismiss, so onCreateDialog builds a fresh spinner
                    // the next time.
                    removeDialog(GETTING_TRACK_INFO_DIALOG);
                }
            });
            return progress;
        }
        return super.onCreateDialog(id);
    }

    /** Dialog 2; closed with its button or cancelled, it is no longer showing. */
    protected Dialog createTrackInfoDialog() {
        return trackInfoDialogBuilder()
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only the flag changes; the track info fields keep their values.
                        showingTrackInfo = false;
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Back or a touch outside cancels without the button, so the flag is
                        // cleared here too.
                        showingTrackInfo = false;
                    }
                })
                .create();
    }

    /** Dialog 2 with its content made, before its button. */
    protected AlertDialog.Builder trackInfoDialogBuilder() {
        // A fresh view for each new dialog, so trackInfoView always points at the newest dialog's
        // content.
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        return new AlertDialog.Builder(this)
                .setTitle(R.string.track_info_dialog_title)
                .setView(trackInfoView);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == TRACK_INFO_DIALOG) {
            // onPrepareDialog runs on every showDialog, so dialog 2 is refilled from the fields
            // each time it shows, not only when it is created.
            prepareTrackInfoDialog();
        } else if (id == GETTING_TRACK_INFO_DIALOG) {
            // Each showing of dialog 3 starts a new lookup with whatever pendingTrack holds, null
            // included.
            lookUpTrackInfo(pendingTrack);
        }
    }

    /** Dialog 2 shows the track info, scrolled as it was once it is laid out. */
    protected void prepareTrackInfoDialog() {
        // While the flag is false, or before the view exists, the dialog is shown with no fields
        // filled.
        if (showingTrackInfo && trackInfoView != null) {
            showTrackInfoFields();
            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
            // Scrolled once laid out: a view with no height yet can't scroll.
            scrollView.post(new Runnable() {
                @Override
                public void run() {
                    scrollView.scrollTo(0, trackInfoScrollY);
                }
            });
        }
    }

    /** Puts the track-info fields into dialog 2, once it is made. */
    protected void showTrackInfoFields() {
        showTrackInfoValues(trackInfoTitle, trackInfoArtist, trackInfoAlbum, trackInfoYear, trackInfoShoutcast, trackInfoDescription);
    }

    /** Puts the values into dialog 2's rows, once it is made; a row with no value is hidden. */
    protected void showTrackInfoValues(String title, String artist, String album, String year, String shoutcast, String description) {
        // Values given before dialog 2 has been created are not shown; the caller's fields still
        // hold them.
        if (trackInfoView == null) {
            return;
        }
        ((TextView) trackInfoView.findViewById(R.id.title_text)).setText(
                title != null && title.length() > 0 ? title : getString(R.string.track_has_no_title));
        showInfoRow(R.id.artist_heading, R.id.artist_line, R.id.artist_text, artist);
        showInfoRow(R.id.album_heading, R.id.album_line, R.id.album_text, album);
        showInfoRow(R.id.year_heading, R.id.year_line, R.id.year_text, year);
        showInfoRow(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, shoutcast);
        showInfoRow(R.id.description_heading, R.id.description_line, R.id.description_text, description);
    }

    /** A row of dialog 2 (heading, rule and text) shows only when it has a value. */
    private void showInfoRow(int headingId, int lineId, int textId, String value) {
        // Null and empty hide a row alike; e.g. Radio131421TrackInfoLoadedCallback sets the year
        // to "" when no tags come back, so the year row is hidden.
        int visibility = value != null && value.length() > 0 ? View.VISIBLE : View.GONE;
        trackInfoView.findViewById(headingId).setVisibility(visibility);
        trackInfoView.findViewById(lineId).setVisibility(visibility);
        TextView text = (TextView) trackInfoView.findViewById(textId);
        text.setText(value);
        text.setVisibility(visibility);
    }

    /** Starts the lookup of a live stream's station info, its receiver taking the result. */
    protected void lookUpStationInfo(AudioItem track, StreamInfoTaskReceiver receiver) {
        // Stored before execute, so a cancel can reach the task at once.
        StreamInfoTask task = new StreamInfoTask(receiver);
        trackInfoTask = task;
        task.execute(track.uri);
    }

    /**
     * Starts the lookup of a file's or an asset's tags, its receiver taking the result; false when
     * the asset can't be opened. An asset of a list with a folder is in that folder of the assets.
     */
    protected boolean lookUpTags(AudioItem track, MetadataReceiver receiver) {
        if (track.isAsset()) {
            // E.g. a folder "music" and a uri "a.mp3" open "music/a.mp3"; a list with no folder
            // opens "a.mp3".
            String name = playlist != null && playlist.folder != null && playlist.folder.length() > 0 ? playlist.folder + "/" + track.uri : track.uri;
            AssetFileDescriptor asset;
            try {
                // openFd works only for assets stored uncompressed; a compressed or missing asset
                // throws an IOException, which returns false with no task started.
                asset = getAssets().openFd(name);
            } catch (IOException e) {
                return false;
            }
            AssetInfoTask task = new AssetInfoTask(receiver);
            trackInfoTask = task;
            task.execute(asset);
        } else {
            // Anything that isn't an asset is looked up by its uri.
            MetadataTask task = new MetadataTask(receiver);
            trackInfoTask = task;
            task.execute(track.uri);
        }
        return true;
    }

    /** The lookup is over; dialog 2 shows a live stream's info in place of the spinner. */
    protected void showStationInfo(AudioItem track, StationInfo info) {
        // Both are cleared before the dialogs change, so a save from now on stores no pending
        // track.
        trackInfoTask = null;
        pendingTrack = null;
        showStationInfoDialog(track, info);
    }

    /** The lookup is over; dialog 2 shows a live stream's info from the handler, after the spinner has shown. */
    protected void postStationInfo(final AudioItem track, final StationInfo info) {
        trackInfoTask = null;
        pendingTrack = null;
        // Posted, so the dialogs switch on the handler's thread after the current callback
        // returns.
        handler.post(new Runnable() {
            @Override
            public void run() {
                showStationInfoDialog(track, info);
            }
        });
    }

    /**
     * The song on air under the item's title, and the station's status and listeners;
     * StationInfo.empty() (compared by identity) shows the item's own title and description.
     */
    private void showStationInfoDialog(AudioItem track, StationInfo info) {
        removeDialog(GETTING_TRACK_INFO_DIALOG);
        // A null info falls back to the item just as StationInfo.empty() does.
        boolean known = info != null && info != StationInfo.empty();
        trackInfoTitle = known ? stationInfoTitle(track, info) : track.title;
        trackInfoShoutcast = known ? stationInfoText(info) : "";
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        // The description is always the item's, and artist, album and year are never filled for a
        // stream.
        trackInfoDescription = track.description;
        // Each new station info starts at the top of dialog 2.
        trackInfoScrollY = 0;
        showingTrackInfo = true;
        showDialog(TRACK_INFO_DIALOG);
    }

    /** The item's title, with the song on air below it when the station names one. */
    protected static String stationInfoTitle(AudioItem track, StationInfo info) {
        String song = info.getSongTitle();
        // E.g. a title "Station" and a song "Song" give "Station", a blank line, then "Song"; an
        // empty song gives just "Station".
        return song.length() > 0 ? track.title + "\n\n" + song : track.title;
    }

    /** The station's status, listeners and bitrate, a line each. */
    protected String stationInfoText(StationInfo info) {
        // A serverStatus of 0 shows offline and any other value online; current and unique
        // listeners share one line.
        return getString(info.serverStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                + "\n" + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
                + "\n" + getString(R.string.metadata_peak_listeners, info.peakListeners)
                + "\n" + getString(R.string.metadata_max_listeners, info.maxListeners)
                + "\n" + getString(R.string.metadata_bitrate, info.bitrate);
    }

    /** The controls take the colour that reads on the toolbar's theme. */
    protected void applyColors() {
        int toolbarTheme = ThemeUtil.getAttrResourceId(this, R.attr.toolbar_theme);
        // A theme without toolbar_theme leaves the controls in their layout colours.
        if (toolbarTheme == 0) {
            return;
        }
        int color = ThemeUtil.getContrastColor(ThemeUtil.getColor(this, toolbarTheme));
        // The five controls and the two texts all take the same contrast colour.
        for (int id : new int[]{R.id.prev, R.id.play, R.id.pause, R.id.stop, R.id.next}) {
            ((ImageView) findViewById(id)).setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
        trackTitleView.setTextColor(color);
        timeView.setTextColor(color);
    }
}
