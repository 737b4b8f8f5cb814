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
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;

/**
 * Plays the station's playlist through the bound AudioService and keeps the on-screen list,
 * controls and track-info dialogs in step with the service's and the playlist manager's
 * broadcasts. The track info is looked up with the shared tasks, whose results go to this screen's
 * helpers: Radio131279$15 (a live stream's station info), $16 (a file's or an asset's tags), $17
 * (the item's own info) and $18 (no info to show).
 */
public class Radio131279 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /** What isSameAs compares: the loaded, the expanded and the built list all carry it. */
    private static final String PLAYLIST_ID = "Radio131279/radio_playlist_515452_260045_131279";
    private static final String PLAYLIST_FILE = "Radio131279_playlist.json";
    private static final String EXTRA = "net.mivorio.dev260045.app515452.PlaylistManager.extra.";
    /** A saved list older than a day is expanded anew. */
    private static final long MAX_PLAYLIST_AGE = 86400000L;
    private static final int PLAYER_TYPE = 3;

    private static MivorioActivity.ParentChecker compatHelper = new MivorioActivity.ParentChecker();

    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private RecyclerView recyclerView;
    private int themeColor = -1;
    private String statusText;

    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    private View trackInfoView;
    /** The lookup under way while dialog 3 shows. */
    TrackInfoTask<?, ?> trackInfoTask;
    /** The item whose info dialog 3 is getting. */
    AudioItem pendingTrack;
    /**
     * A stream whose station info lookup last failed: the next request for it skips the network
     * and shows the item's own info.
     */
    volatile String lastBadHtml;

    private boolean playlistExpandable;
    private MenuItem refreshItem;
    /** A refresh started before the menu existed: the spinner starts when the menu is made. */
    private boolean progressPending;

    private LocalBroadcastManager localBroadcastManager;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioServiceReceiver audioReceiver;
    private final Handler handler = new Handler();
    private Toast toast;

    private boolean serviceBound;
    private boolean serviceBindRequested;
    private AudioService audioService;
    private final ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            if (playlist != null && audioService != null) {
                Playlist svcList = audioService.getPlaylist();
                // A service with no list takes this one; one already on this station keeps its
                // own copy, which the screen then shows.
                if (svcList == null || svcList.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = PLAYER_TYPE;
                    audioService.setAutoResume(false);
                }
                else if (playlist.isSameAs(svcList)) {
                    playlist = svcList;
                    refreshList();
                }
            }
            updateNowPlaying();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    /** A paused track is shown by blinking the time. */
    private final BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            timeCurrentView.setVisibility(timeCurrentView.getVisibility() == View.VISIBLE ? View.INVISIBLE : View.VISIBLE);
        }
    });

    /** Shows the position once a second while the service plays this list. */
    private final Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (isPlayingPlaylist()) {
                int position = audioService.getPosition();
                setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                if (audioService.isPlaying()) {
                    handler.postDelayed(this, 1000);
                }
            }
        }
    };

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
        return Radio131279.compatHelper.isReachable(this, "material");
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
        return getString(R.string.Radio131279_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio131279_activity_title);

        // The control bar is inflated into the stub; NO_ID keeps the layout's own id on it. Its
        // prev and next buttons call onClick from the layout.
        ViewStub controls = (ViewStub) findViewById(R.id.music_controls);
        if (controls != null) {
            controls.setLayoutResource(R.layout.radio_controls);
            controls.setInflatedId(View.NO_ID);
            controls.inflate();
        }
        trackTitleView = (TextView) findViewById(R.id.track_title);
        timeCurrentView = (TextView) findViewById(R.id.time_current);
        playButton = (ImageButton) findViewById(R.id.play);
        playButton.setOnClickListener(this);
        pauseButton = (ImageButton) findViewById(R.id.pause);
        pauseButton.setOnClickListener(this);
        findViewById(R.id.stop).setOnClickListener(this);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        themeColor = AppInfo.getThemeColor(this);

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
        }

        // A list with playlist files is loaded from the manager's saved file, or expanded by the
        // manager when there is none; if the manager is already at it, its broadcast brings the
        // list. A list with nothing to expand is built here from the arrays.
        playlistExpandable = Playlist.isExpandable(this, R.array.Radio131279_track_types, R.array.Radio131279_track_files);
        if (Radio131279_PlaylistManager.isLoadingOrExpanding(this)) {
            if (Radio131279_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }
        else if (playlistExpandable) {
            loadPlaylist();
        }
        else {
            playlist = newPlaylistBuilder().addTracks(this, R.array.Radio131279_track_files, R.array.Radio131279_track_titles,
                    R.array.Radio131279_track_descriptions, R.array.Radio131279_track_types).build();
            refreshList();
        }
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // serviceBindRequested keeps a second bindService from going out while the first waits.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent intent = new Intent(AudioService.ACTION_START, null, this, AudioService.class);
            intent.putExtra(AudioService.EXTRA_PLAYER_TYPE, PLAYER_TYPE);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter(AudioService.BROADCAST_STATE_CHANGED);
            filter.addAction(AudioService.BROADCAST_NOW_PLAYING_TEXT_CHANGED);
            filter.addAction(AudioService.BROADCAST_POSITION_CHANGED);
            filter.addAction(AudioService.BROADCAST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            localBroadcastManager.registerReceiver(audioReceiver, filter);
        }
        if (playlistReceiver == null) {
            String broadcast = Radio131279_PlaylistManager.getActionPrefix() + "broadcast.";
            IntentFilter filter = new IntentFilter(broadcast + "PLAYLIST_LOADED");
            filter.addAction(broadcast + "PLAYLIST_NOT_LOADED");
            filter.addAction(broadcast + "PLAYLIST_EXPANDED");
            filter.addAction(broadcast + "PLAYLIST_SAVED");
            filter.addAction(broadcast + "ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            localBroadcastManager.registerReceiver(playlistReceiver, filter);
        }
        updateNowPlaying();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The list is saved with its current track, unless the manager is saving or expanding it.
        if (playlistExpandable && playlist != null && !Radio131279_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (serviceBound || serviceBindRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        handler.removeCallbacks(progressUpdater);
        blinker.stop();
        hideRefreshAction();
    }

    @Override
    protected void onDestroy() {
        // The lookups report to this screen: cancelled, they report nothing after it is gone.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrack != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrack);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            trackInfoScrollY = trackInfoView.findViewById(R.id.scrollview).getScrollY();
        }
        outState.putInt("TrackInfoScrollY", trackInfoScrollY);
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            // Dialog 2 shows the track info; either way of closing it clears showingTrackInfo.
            case 2: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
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
            }
            // Dialog 3 is the "getting info" spinner: cancelling it stops the lookup.
            case 3: {
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                        }
                        pendingTrack = null;
                        removeDialog(3);
                    }
                });
                return progress;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2 && showingTrackInfo && trackInfoView != null) {
            ((TextView) trackInfoView.findViewById(R.id.title_text)).setText(
                    trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
            showTrackInfoField(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
            showTrackInfoField(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
            showTrackInfoField(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
            showTrackInfoField(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackInfoShoutcast);
            showTrackInfoField(R.id.description_heading, R.id.description_line, R.id.description_text, trackInfoDescription);
            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
            // Posted, so that the offset applies once the view is laid out.
            scrollView.post(new Runnable() {
                @Override
                public void run() {
                    scrollView.scrollTo(0, trackInfoScrollY);
                }
            });
        }
        else if (id == 3) {
            // Preparing dialog 3 starts the lookup, the helpers taking its result: a live stream's
            // station info goes to $15 and a file's or an asset's tags to $16; an asset that can't
            // be opened, or no item, ends with $18's toast.
            AudioItem track = pendingTrack;
            if (track == null) {
                handler.post(new Radio131279$18(this));
            }
            else if (track.trackType.isLiveStream()) {
                if (isNewHtml(track.uri)) {
                    StreamInfoTask task = new StreamInfoTask(new Radio131279$15(this, track));
                    trackInfoTask = task;
                    task.execute(track.uri);
                }
                else {
                    showTrackInfo(track, StationInfo.empty());
                }
            }
            else if (track.isAsset()) {
                // Asset tracks may be in a folder of the assets: folder "radio" and "a.mp3" open
                // "radio/a.mp3".
                String name = playlist.folder != null && playlist.folder.length() > 0 ? playlist.folder + "/" + track.uri : track.uri;
                try {
                    AssetFileDescriptor asset = getAssets().openFd(name);
                    AssetInfoTask task = new AssetInfoTask(new Radio131279$16(this, track));
                    trackInfoTask = task;
                    task.execute(asset);
                } catch (IOException e) {
                    trackInfoTask = null;
                    pendingTrack = null;
                    handler.post(new Radio131279$18(this));
                }
            }
            else {
                MetadataTask task = new MetadataTask(new Radio131279$16(this, track));
                trackInfoTask = task;
                task.execute(track.uri);
            }
        }
    }

    /** A field's heading, rule and text show only when it has a value. */
    private void showTrackInfoField(int headingId, int lineId, int textId, String value) {
        int visibility = value != null && value.length() > 0 ? View.VISIBLE : View.GONE;
        trackInfoView.findViewById(headingId).setVisibility(visibility);
        trackInfoView.findViewById(lineId).setVisibility(visibility);
        TextView text = (TextView) trackInfoView.findViewById(textId);
        text.setText(value);
        text.setVisibility(visibility);
    }

    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Shows a live stream's info: with real station info, the song on air under the item's title
     * and the station's status and listeners; with StationInfo.empty() (compared by identity), the
     * item's own title.
     */
    void showTrackInfo(final AudioItem track, final StationInfo info) {
        trackInfoTask = null;
        pendingTrack = null;
        handler.post(new Runnable() {
            @Override
            public void run() {
                removeDialog(3);
                if (info != null && info != StationInfo.empty()) {
                    String separator = System.getProperty("line.separator");
                    trackInfoTitle = info.getSongTitle().length() > 0 ? track.title + separator + separator + info.getSongTitle() : track.title;
                    trackInfoShoutcast = getString(info.serverStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + separator
                            + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + separator
                            + getString(R.string.metadata_peak_listeners, info.peakListeners) + separator
                            + getString(R.string.metadata_max_listeners, info.maxListeners) + separator
                            + getString(R.string.metadata_bitrate, info.bitrate);
                }
                else {
                    trackInfoTitle = track.title;
                    trackInfoShoutcast = "";
                }
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = track.description;
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                showDialog(2);
            }
        });
    }

    // The steps the helpers take on this screen, by the names they call them.

    /** $15: station info came for the item. */
    static void access$3100(Radio131279 radio, AudioItem item, StationInfo info) {
        radio.showTrackInfo(item, info);
    }

    /** $16, $17: the lookup is over. */
    static void access$5300(Radio131279 radio) {
        radio.trackInfoTask = null;
    }

    /** $16, $17: no item is waiting for its info any more. */
    static void access$5500(Radio131279 radio) {
        radio.pendingTrack = null;
    }

    /** $16, $17: the dialog about to show starts at its top. */
    static void access$5000(Radio131279 radio) {
        radio.trackInfoScrollY = 0;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.play) {
            if (playlist != null) {
                playTrack(playlist.getCurrentIndex());
            }
        }
        else if (id == R.id.pause || id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(id == R.id.pause ? audioService.getPauseAction() : audioService.getStopAction(), null, this, AudioService.class));
            }
        }
        else if (id == R.id.prev || id == R.id.next) {
            // The service moves the track of the list it plays; otherwise only this list's
            // current track moves.
            if (isPlayingPlaylist()) {
                startService(new Intent(id == R.id.prev ? audioService.getPreviousAction() : audioService.getNextAction(), null, this, AudioService.class));
            }
            else if (playlist != null) {
                if (id == R.id.prev) {
                    playlist.previous();
                }
                else {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                }
                recyclerView.getAdapter().notifyDataSetChanged();
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle) {
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat) {
            // The cycle goes on from the saved mode: one track, all tracks, off.
            switch (getRepeatMode()) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                default:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    @Override
    public void onItemClick(int position) {
        if (position >= 0) {
            playTrack(position);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // Only a list with something to expand can be refreshed.
        if (playlistExpandable) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                showRefreshAction();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.refresh) {
            expandPlaylist();
        }
        else if (id == R.id.shuffle_mode_on || id == R.id.shuffle_mode_off) {
            setShuffleMode(id == R.id.shuffle_mode_on ? Playlist.ShuffleMode.SHUFFLE : Playlist.ShuffleMode.SEQUENTIAL, null);
        }
        else if (id == R.id.repeat_mode_all) {
            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        }
        else if (id == R.id.repeat_mode_single) {
            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        }
        else if (id == R.id.repeat_mode_off) {
            setRepeatMode(Playlist.RepeatMode.OFF, null);
        }
        else if (id == R.id.stop) {
            onClick(findViewById(R.id.stop));
        }
        else if (id == R.id.share) {
            // While the service plays, its now-playing text and a remote track's address;
            // otherwise the list's current item; the app's name when there is neither.
            String nowPlayingText = "";
            if (audioService != null && audioService.isActive()) {
                String audioText = audioService.getNowPlayingText();
                if (audioText != null && audioText.length() > 0 && !audioText.equals(getString(R.string.no_track))) {
                    nowPlayingText = getString(R.string.listening_to, audioText);
                }
                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null && currentItem.isRemote()) {
                    nowPlayingText += (nowPlayingText.length() > 0 ? " " : "") + currentItem.uri;
                }
            }
            else if (playlist != null && playlist.getCurrentItem() != null) {
                nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
            }
            share(nowPlayingText);
        }
        else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // The group id is the action and the item id the list position.
        AudioItem item = playlist != null ? playlist.getItem(position) : null;
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        AudioItem item = playlist != null ? playlist.getItem(menuItem.getItemId()) : null;
        if (item != null && menuItem.getGroupId() == 4) {
            share(buildNowPlayingText(item));
            return true;
        }
        if (item != null && menuItem.getGroupId() == 6) {
            pendingTrack = item;
            showDialog(3);
            return true;
        }
        return super.onContextItemSelected(menuItem);
    }

    /** "Listening to" the item's title, then a remote item's address; the address alone with no title. */
    private String buildNowPlayingText(AudioItem item) {
        String text = item.title;
        if (item.isRemote() || text.length() == 0) {
            text += (text.length() > 0 ? " " : "") + item.uri;
        }
        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    private void share(String text) {
        if (text.length() == 0) {
            text = getString(R.string.listening_to, AppInfo.getAppName(this, themeColor));
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        startActivity(intent);
    }

    /** A list with this station's id and saved modes; the tracks are added to it. */
    private Playlist.Builder newPlaylistBuilder() {
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.id = PLAYLIST_ID;
        builder.title = getString(R.string.Radio131279_activity_title);
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        return builder;
    }

    /** Asks the manager for the saved list; one older than a day is reported as not loaded. */
    private void loadPlaylist() {
        Intent intent = new Intent(Radio131279_PlaylistManager.getActionPrefix() + "action.LOAD", null, this, Radio131279_PlaylistManager.class);
        intent.putExtra(EXTRA + "FILENAME", PLAYLIST_FILE);
        intent.putExtra(EXTRA + "MAX_AGE_MILLISECS", MAX_PLAYLIST_AGE);
        startService(intent);
    }

    /**
     * Has the manager expand the arrays' tracks, the template giving the list's id and title, and
     * save the result to the file that loadPlaylist reads.
     */
    private void expandPlaylist() {
        Radio131279_PlaylistManager.setCurrentPlaylist(newPlaylistBuilder().build());
        Intent intent = new Intent(Radio131279_PlaylistManager.getActionPrefix() + "action.EXPAND", null, this, Radio131279_PlaylistManager.class);
        intent.putExtra(EXTRA + "FILES_RES_ID", R.array.Radio131279_track_files);
        intent.putExtra(EXTRA + "TITLES_RES_ID", R.array.Radio131279_track_titles);
        intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Radio131279_track_descriptions);
        intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Radio131279_track_types);
        intent.putExtra(EXTRA + "FILENAME", PLAYLIST_FILE);
        intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    private void savePlaylist() {
        Radio131279_PlaylistManager.setCurrentPlaylist(playlist);
        Intent intent = new Intent(Radio131279_PlaylistManager.getActionPrefix() + "action.SAVE", null, this, Radio131279_PlaylistManager.class);
        intent.putExtra(EXTRA + "FILENAME", PLAYLIST_FILE);
        startService(intent);
    }

    private void showRefreshAction() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            progressPending = false;
        }
        else {
            progressPending = true;
        }
    }

    private void hideRefreshAction() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        progressPending = false;
    }

    private void refreshList() {
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio131279));
        }
        else {
            adapter.setPlaylist(playlist);
        }
    }

    /**
     * A new copy of this station's list goes to a service with no list or on this station, on the
     * track that the service is on.
     */
    private void syncServicePlaylist(Playlist newList) {
        if (audioService == null) {
            return;
        }
        Playlist svcList = audioService.getPlaylist();
        if (svcList == null || !svcList.matches(newList) && svcList.isSameAs(newList)) {
            AudioItem svcItem = svcList != null ? audioService.getCurrentItem() : null;
            if (svcItem != null) {
                int index = newList.indexOf(svcItem);
                newList.setCurrentIndex(index != -1 ? index : newList.indexOf(svcItem.uri));
            }
            audioService.setPlaylist(newList);
            audioService.playerType = PLAYER_TYPE;
        }
    }

    /** Play always hands this list to the service first, so it plays this station's track. */
    private void playTrack(int trackIndex) {
        if (playlist != null && audioService != null) {
            playlist.setCurrentIndex(trackIndex);
            audioService.setPlaylist(playlist);
            audioService.playerType = PLAYER_TYPE;
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, AudioService.class);
            intent.putExtra(AudioService.EXTRA_TRACK_INDEX, trackIndex);
            intent.putExtra(AudioService.EXTRA_PLAYER_TYPE, PLAYER_TYPE);
            startService(intent);
        }
    }

    /** True when the bound service holds this station's list; the controls follow only then. */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    private void updateNowPlaying() {
        if (isPlayingPlaylist()) {
            setTrackTitle(audioService.getNowPlayingText());
            int position = audioService.getPosition();
            setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
            if (audioService.isPlaying()) {
                handler.removeCallbacks(progressUpdater);
                handler.postDelayed(progressUpdater, 1000);
            }
            else if (audioService.isPaused()) {
                blinker.start();
            }
            updatePlayButtons(audioService.isPlaying());
        }
    }

    /** The pause button shows while the service plays this list, the play button otherwise. */
    private void updatePlayButtons(boolean playing) {
        boolean showPause = playing && isPlayingPlaylist();
        playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
    }

    private void setTimeText(String timeText) {
        timeCurrentView.setText(timeText);
    }

    /** The text is kept, so that it outlives the screen's recreation. */
    private void setTrackTitle(String trackTitle) {
        statusText = trackTitle;
        trackTitleView.setText(trackTitle);
    }

    private void showToast(String message) {
        // One toast is reused, so quick messages replace each other.
        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        toast.setText(message);
        toast.show();
    }

    private SharedPreferences getPrefs() {
        return getSharedPreferences("net.mivorio.dev260045.app515452.AudioActivity", Context.MODE_PRIVATE);
    }

    /** The mode that setShuffleMode saved under PLAYLIST_MODE; without one, the list's, or SEQUENTIAL. */
    private Playlist.ShuffleMode getShuffleMode() {
        String savedMode = getPrefs().getString("PLAYLIST_MODE", null);
        if (savedMode != null) {
            return Playlist.ShuffleMode.valueOf(savedMode);
        }
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /** The mode that setRepeatMode saved under REPEAT_MODE, or OFF. */
    private Playlist.RepeatMode getRepeatMode() {
        String savedMode = getPrefs().getString("REPEAT_MODE", null);
        return savedMode != null ? Playlist.RepeatMode.valueOf(savedMode) : Playlist.RepeatMode.OFF;
    }

    /** The mode goes to this list and the service's, and is saved under PLAYLIST_MODE. */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        if (audioService != null && audioService.getPlaylist() != null) {
            audioService.getPlaylist().shuffleMode = mode;
        }
        getPrefs().edit().putString("PLAYLIST_MODE", mode.name()).commit();
        if (message != null) {
            showToast(message);
        }
    }

    /** The mode goes to this list and the service's, and is saved under REPEAT_MODE. */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        getPrefs().edit().putString("REPEAT_MODE", mode.name()).commit();
        if (message != null) {
            showToast(message);
        }
    }

    /** Follows the playlist manager: the list it loaded or expanded is shown with the saved modes. */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String broadcast = Radio131279_PlaylistManager.getActionPrefix() + "broadcast.";
            boolean expanded = (broadcast + "PLAYLIST_EXPANDED").equals(action);
            if (expanded || (broadcast + "PLAYLIST_LOADED").equals(action)) {
                Playlist received = Radio131279_PlaylistManager.getCurrentPlaylist();
                if (received != null) {
                    received.shuffleMode = getShuffleMode();
                    received.repeatMode = getRepeatMode();
                    syncServicePlaylist(received);
                    playlist = received;
                    refreshList();
                    updateNowPlaying();
                }
                if (expanded) {
                    hideRefreshAction();
                }
            }
            else if ((broadcast + "PLAYLIST_NOT_LOADED").equals(action)) {
                // No saved list, or a stale one: the manager expands the arrays anew.
                expandPlaylist();
            }
            else if ((broadcast + "ERROR").equals(action)) {
                String status = intent.getStringExtra(EXTRA + "STATUS");
                if (PlaylistStatus.ERROR_EXPANDING.name().equals(status) || PlaylistStatus.CANCELLED_EXPANDING.name().equals(status)) {
                    hideRefreshAction();
                }
            }
        }
    }

    /** Follows the service while it plays this list: title, time, buttons and the rows' status. */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingPlaylist()) {
                return;
            }
            if (AudioService.BROADCAST_STATE_CHANGED.equals(action)) {
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(intent.getStringExtra(AudioService.EXTRA_STATE));
                blinker.stop();
                timeCurrentView.setVisibility(View.VISIBLE);
                if (state == AudioService.PlaybackState.Paused) {
                    blinker.start();
                }
                else if (state == AudioService.PlaybackState.Playing) {
                    updateNowPlaying();
                }
                else {
                    setTimeText("0:00");
                }
                updatePlayButtons(state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing);
                recyclerView.getAdapter().notifyDataSetChanged();
            }
            else if (AudioService.BROADCAST_POSITION_CHANGED.equals(action)) {
                setTimeText(TimeFormatter.format(intent.getIntExtra(AudioService.EXTRA_SEEK_POSITION, 0)));
            }
            else if (AudioService.BROADCAST_NOW_PLAYING_TEXT_CHANGED.equals(action)) {
                String trackTitle = intent.getStringExtra(AudioService.EXTRA_NOW_PLAYING_TEXT);
                setTrackTitle(trackTitle != null && trackTitle.length() > 0 ? trackTitle : getString(R.string.no_track));
            }
            else if (AudioService.BROADCAST_ERROR.equals(action)) {
                String errorText = intent.getStringExtra(AudioService.EXTRA_ERROR_MESSAGE);
                if (errorText != null) {
                    setTrackTitle(errorText);
                }
            }
        }
    }
}
