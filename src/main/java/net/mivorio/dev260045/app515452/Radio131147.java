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
 * Radio131147's station screen: lists its playlist, plays it through the bound AudioService, and
 * has its own playlist manager load, expand and save the list. Track info runs through the
 * helpers Radio131147$15 to $18, which fill the track-info fields and take the steps below.
 */
public class Radio131147 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /** Dialog 2 shows the track info; dialog 3 is the spinner while it is looked up. */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int GETTING_TRACK_INFO_DIALOG = 3;
    /** The context menu's groups; the item id is the row's position. */
    private static final int MENU_SHARE = 4;
    private static final int MENU_TRACK_INFO = 6;
    /** The kind of screen this is to AudioService, as every station screen tells it. */
    private static final int PLAYER_TYPE = 3;

    private static final String PLAYLIST_ID = "Radio131147/radio_playlist_515452_260045_131147";
    private static final String PLAYLIST_FILE = "Radio131147_playlist.json";
    private static final String MANAGER_EXTRA = "net.mivorio.dev260045.app515452.PlaylistManager.extra.";
    /** A saved playlist younger than this is used as it is; an older one is expanded anew. */
    private static final long MAX_PLAYLIST_AGE_MILLIS = 86400000L;

    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    // What the track-info dialog shows; the helpers fill these in.
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    private View trackInfoView;

    /** The track whose info is being looked up, and its lookup. */
    AudioItem pendingTrack;
    TrackInfoTask<?, ?> trackInfoTask;
    /**
     * A stream whose station lookup failed: the next ask for its info shows the item without
     * looking it up again.
     */
    volatile String lastBadHtml;

    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private boolean playlistExpandable;
    private MenuItem refreshItem;
    private boolean progressPending;
    private Toast toast;

    private final Handler handler = new Handler();
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    private AudioService audioService;
    private boolean serviceBound;
    private boolean serviceBindRequested;
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            if (playlist != null && audioService != null) {
                Playlist svcList = audioService.getPlaylist();
                // The service takes this list when it has none; when it plays this list already,
                // the screen shows the service's copy, with its current track.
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

    /** Blinks the time while the track is paused. */
    private boolean blinkOn;
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            timeCurrentView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
            blinkOn = !blinkOn;
        }
    });

    /** Shows the playing time once a second while the service plays this list. */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null && isPlayingPlaylist()) {
                int position = audioService.getPosition();
                setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                if (audioService.isPlaying()) {
                    handler.postDelayed(progressUpdater, 1000);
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
        return getString(R.string.Radio131147_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio131147_activity_title);

        // The controls are inflated into the stub, keeping the stub's id; prev and next are wired
        // by the layout, play, pause and stop here.
        ViewStub controls = (ViewStub) findViewById(R.id.music_controls);
        if (controls != null) {
            controls.setLayoutResource(R.layout.radio_controls);
            controls.setInflatedId(View.NO_ID);
            controls.inflate();
        }
        trackTitleView = (TextView) findViewById(R.id.track_title);
        timeCurrentView = (TextView) findViewById(R.id.time_current);
        playButton = (ImageButton) findViewById(R.id.play);
        pauseButton = (ImageButton) findViewById(R.id.pause);
        playButton.setOnClickListener(this);
        pauseButton.setOnClickListener(this);
        findViewById(R.id.stop).setOnClickListener(this);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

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
        }

        // A list with a playlist file or feed in it is expanded by the manager, which saves it;
        // the saved list is loaded when it is young enough. A list with nothing to expand is
        // built here from the arrays. A load or expansion already under way delivers its list
        // through the manager's broadcast.
        playlistExpandable = Playlist.isExpandable(this, R.array.Radio131147_track_types, R.array.Radio131147_track_files);
        if (!playlistExpandable) {
            Playlist.Builder builder = newPlaylistBuilder();
            builder.addTracks(this, R.array.Radio131147_track_files, R.array.Radio131147_track_titles,
                    R.array.Radio131147_track_descriptions, R.array.Radio131147_track_types);
            playlist = builder.build();
            refreshList();
        }
        else if (!Radio131147_PlaylistManager.isLoadingOrExpanding(this)) {
            loadPlaylist(MAX_PLAYLIST_AGE_MILLIS);
        }
        else if (Radio131147_PlaylistManager.isExpanding(this)) {
            showRefreshAction();
        }
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent intent = new Intent(AudioService.ACTION_START, null, this, AudioService.class);
            intent.putExtra(AudioService.EXTRA_PLAYER_TYPE, PLAYER_TYPE);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter(AudioService.BROADCAST_STATE_CHANGED);
            filter.addAction(AudioService.BROADCAST_NOW_PLAYING_TEXT_CHANGED);
            filter.addAction(AudioService.BROADCAST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            localBroadcastManager.registerReceiver(audioReceiver, filter);
        }
        if (playlistReceiver == null) {
            String prefix = Radio131147_PlaylistManager.getActionPrefix();
            IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_LOADED");
            filter.addAction(prefix + "broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(prefix + "broadcast.PLAYLIST_EXPANDED");
            filter.addAction(prefix + "broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            localBroadcastManager.registerReceiver(playlistReceiver, filter);
        }
        updateNowPlaying();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The list, with its current track and modes, is saved unless the manager is saving or
        // expanding it now.
        if (playlistExpandable && playlist != null && !Radio131147_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (serviceBound) {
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
        blinker.stop();
        handler.removeCallbacks(progressUpdater);
        hideRefreshAction();
    }

    @Override
    protected void onDestroy() {
        // A lookup still running reports to no one once the screen is gone.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrack = null;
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
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // Only a list that expands can be refreshed. A refresh started before the menu was made
        // shows its spinner now.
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
        else if (id == R.id.share) {
            share(nowPlayingText());
        }
        else if (id == R.id.shuffle_mode_on) {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        }
        else if (id == R.id.shuffle_mode_off) {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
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
            sendToService(AudioService.ACTION_STOP);
        }
        else if (id == R.id.goto_current_track) {
            if (playlist != null && playlist.getCurrentIndex() != -1) {
                layoutManager.scrollToPosition(playlist.getCurrentIndex());
            }
        }
        else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /** The controls, and the toolbar's shuffle and repeat indicators, whose layouts wire them here. */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.play) {
            if (playlist != null) {
                playTrack(playlist.getCurrentIndex() != -1 ? playlist.getCurrentIndex() : 0);
            }
        }
        else if (id == R.id.pause) {
            sendToService(AudioService.ACTION_PAUSE);
        }
        else if (id == R.id.stop) {
            sendToService(AudioService.ACTION_STOP);
        }
        else if (id == R.id.prev || id == R.id.next) {
            // The service steps through the list it plays; a list not playing steps here.
            if (isPlayingPlaylist()) {
                sendToService(id == R.id.prev ? AudioService.ACTION_PREVIOUS : AudioService.ACTION_NEXT);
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
            // One track, then all tracks, then off.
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
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            menu.setHeaderTitle(playlist.getItem(position).title);
            menu.add(MENU_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            menu.add(MENU_SHARE, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        AudioItem audioItem = playlist != null && playlist.isValidIndex(index) ? playlist.getItem(index) : null;
        if (audioItem == null) {
            return super.onContextItemSelected(item);
        }
        if (item.getGroupId() == MENU_TRACK_INFO) {
            // Showing the spinner starts the lookup (see onPrepareDialog).
            pendingTrack = audioItem;
            showDialog(GETTING_TRACK_INFO_DIALOG);
        }
        else if (item.getGroupId() == MENU_SHARE) {
            share(buildNowPlayingText(audioItem));
        }
        else {
            return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == TRACK_INFO_DIALOG) {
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
        if (id == GETTING_TRACK_INFO_DIALOG) {
            // Cancelling the spinner drops the lookup, so a late result shows nothing.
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
                    removeDialog(GETTING_TRACK_INFO_DIALOG);
                }
            });
            return progress;
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == TRACK_INFO_DIALOG && showingTrackInfo && trackInfoView != null) {
            ((TextView) trackInfoView.findViewById(R.id.title_text)).setText(
                    trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
            showInfoRow(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
            showInfoRow(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
            showInfoRow(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
            showInfoRow(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackInfoShoutcast);
            showInfoRow(R.id.description_heading, R.id.description_line, R.id.description_text, trackInfoDescription);
            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
            // Scrolled after layout, when the view has its height.
            scrollView.post(new Runnable() {
                @Override
                public void run() {
                    scrollView.scrollTo(0, trackInfoScrollY);
                }
            });
        }
        else if (id == GETTING_TRACK_INFO_DIALOG) {
            startTrackInfoLookup();
        }
    }

    /** A row of the track-info dialog (heading, rule and text) shows only when it has a value. */
    private void showInfoRow(int headingId, int lineId, int textId, String value) {
        int visibility = value != null && value.length() > 0 ? View.VISIBLE : View.GONE;
        trackInfoView.findViewById(headingId).setVisibility(visibility);
        trackInfoView.findViewById(lineId).setVisibility(visibility);
        TextView text = (TextView) trackInfoView.findViewById(textId);
        text.setText(value);
        text.setVisibility(visibility);
    }

    /**
     * Looks up the pending track's info with the shared tasks, the helpers as their receivers: a
     * live stream's station info through $15, a file's or an asset's tags through $16. An asset
     * that can't be opened shows the item's own info ($17); with no track to look up, $18 closes
     * the spinner with a toast. The dialogs change from the handler, after the spinner shows.
     */
    private void startTrackInfoLookup() {
        final AudioItem track = pendingTrack;
        if (track == null) {
            handler.post(new Radio131147$18(this));
        }
        else if (track.trackType.isLiveStream()) {
            if (isNewHtml(track.uri)) {
                StreamInfoTask task = new StreamInfoTask(new Radio131147$15(this, track));
                trackInfoTask = task;
                task.execute(track.uri);
            }
            else {
                showTrackInfo(track, StationInfo.empty());
            }
        }
        else if (track.isAsset()) {
            String name = playlist != null && playlist.folder != null && playlist.folder.length() > 0
                    ? playlist.folder + "/" + track.uri : track.uri;
            try {
                AssetFileDescriptor asset = getAssets().openFd(name);
                AssetInfoTask task = new AssetInfoTask(new Radio131147$16(this, track));
                trackInfoTask = task;
                task.execute(asset);
            } catch (IOException e) {
                handler.post(new Radio131147$17(this, track));
            }
        }
        else {
            MetadataTask task = new MetadataTask(new Radio131147$16(this, track));
            trackInfoTask = task;
            task.execute(track.uri);
        }
    }

    private boolean isNewHtml(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    // The steps the helpers take once a lookup has ended.

    /** The lookup is over. */
    void getInfo() {
        trackInfoTask = null;
    }

    /** The next track-info dialog opens scrolled to its top. */
    void getInfoLayout() {
        trackInfoScrollY = 0;
    }

    /** No track waits for its info any more. */
    void getInfoLayout2() {
        pendingTrack = null;
    }

    /**
     * Shows a live stream's station info: the song on air under the item's title, and the
     * station's status and listeners; StationInfo.empty() shows the item's own info.
     */
    void showTrackInfo(final AudioItem track, final StationInfo info) {
        getInfo();
        getInfoLayout2();
        handler.post(new Runnable() {
            @Override
            public void run() {
                removeDialog(GETTING_TRACK_INFO_DIALOG);
                trackInfoTitle = track.title;
                trackInfoShoutcast = "";
                if (info != null && info != StationInfo.empty()) {
                    String separator = System.getProperty("line.separator");
                    if (info.getSongTitle().length() > 0) {
                        trackInfoTitle = track.title + separator + separator + info.getSongTitle();
                    }
                    trackInfoShoutcast = getString(info.serverStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + separator
                            + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + separator
                            + getString(R.string.metadata_peak_listeners, info.peakListeners) + separator
                            + getString(R.string.metadata_max_listeners, info.maxListeners) + separator
                            + getString(R.string.metadata_bitrate, info.bitrate);
                }
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = track.description;
                getInfoLayout();
                showingTrackInfo = true;
                showDialog(TRACK_INFO_DIALOG);
            }
        });
    }

    /** Plays the track at the index through the service, which takes this list first. */
    private void playTrack(int trackIndex) {
        if (playlist == null || !playlist.isValidIndex(trackIndex)) {
            return;
        }
        playlist.setCurrentIndex(trackIndex);
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = PLAYER_TYPE;
            audioService.setAutoResume(false);
            Intent intent = new Intent(AudioService.ACTION_PLAY, null, this, AudioService.class);
            intent.putExtra(AudioService.EXTRA_TRACK_INDEX, trackIndex);
            intent.putExtra(AudioService.EXTRA_PLAYER_TYPE, PLAYER_TYPE);
            startService(intent);
        }
    }

    private void sendToService(String action) {
        if (audioService != null) {
            startService(new Intent(action, null, this, AudioService.class));
        }
    }

    /** True when the service is bound and plays this screen's list. */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    private void refreshList() {
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio131147));
        }
        else {
            ((PlaylistAdapter) recyclerView.getAdapter()).setPlaylist(playlist);
        }
    }

    /**
     * Takes the list the manager loaded or expanded, with the saved shuffle and repeat modes. When
     * the service plays this list, or none, it gets the new copy, on the track it is playing.
     */
    private void takePlaylist(Playlist newList) {
        if (newList == null) {
            return;
        }
        newList.shuffleMode = getShuffleMode();
        newList.repeatMode = getRepeatMode();
        if (audioService != null) {
            Playlist svcList = audioService.getPlaylist();
            if (svcList == null || svcList.isSameAs(newList)) {
                AudioItem svcItem = audioService.getCurrentItem();
                if (svcItem != null && newList.isValidIndex(newList.indexOf(svcItem.uri))) {
                    newList.setCurrentIndex(newList.indexOf(svcItem.uri));
                }
                audioService.setPlaylist(newList);
                audioService.playerType = PLAYER_TYPE;
            }
        }
        playlist = newList;
        refreshList();
        updateNowPlaying();
    }

    /** A template with the list's id and modes, which the manager fills from the arrays. */
    private Playlist.Builder newPlaylistBuilder() {
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.id = PLAYLIST_ID;
        builder.title = getString(R.string.Radio131147_activity_title);
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        return builder;
    }

    /** Has the manager load the saved list; one older than maxAgeMillis comes back as not loaded. */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = Radio131147_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE);
        intent.putExtra(MANAGER_EXTRA + "MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /** Has the manager expand the list from the arrays anew and save it. */
    private void expandPlaylist() {
        Radio131147_PlaylistManager.setCurrentPlaylist(newPlaylistBuilder().build());
        Intent intent = new Intent(Radio131147_PlaylistManager.getActionPrefix() + "action.EXPAND", null, this, Radio131147_PlaylistManager.class);
        intent.putExtra(MANAGER_EXTRA + "FILES_RES_ID", R.array.Radio131147_track_files);
        intent.putExtra(MANAGER_EXTRA + "TITLES_RES_ID", R.array.Radio131147_track_titles);
        intent.putExtra(MANAGER_EXTRA + "DESCRIPTIONS_RES_ID", R.array.Radio131147_track_descriptions);
        intent.putExtra(MANAGER_EXTRA + "TRACK_TYPES_RES_ID", R.array.Radio131147_track_types);
        intent.putExtra(MANAGER_EXTRA + "FILENAME", PLAYLIST_FILE);
        intent.putExtra(MANAGER_EXTRA + "SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    private void savePlaylist() {
        Radio131147_PlaylistManager.setCurrentPlaylist(playlist);
        Intent intent = new Intent(Radio131147_PlaylistManager.getActionPrefix() + "action.SAVE", null, this, Radio131147_PlaylistManager.class);
        intent.putExtra(MANAGER_EXTRA + "FILENAME", PLAYLIST_FILE);
        startService(intent);
    }

    /** The refresh item's spinner; before the menu is made, it waits for onCreateOptionsMenu. */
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

    // Shuffle and repeat are kept in the preferences that every station screen shares.

    private SharedPreferences getPrefs() {
        return getSharedPreferences("net.mivorio.dev260045.app515452.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.ShuffleMode getShuffleMode() {
        String saved = getPrefs().getString("PLAYLIST_MODE", null);
        return saved != null ? Playlist.ShuffleMode.valueOf(saved) : Playlist.ShuffleMode.SEQUENTIAL;
    }

    private Playlist.RepeatMode getRepeatMode() {
        String saved = getPrefs().getString("REPEAT_MODE", null);
        return saved != null ? Playlist.RepeatMode.valueOf(saved) : Playlist.RepeatMode.OFF;
    }

    /** Sets the mode on this list and on the service's, and keeps it. */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        if (audioService != null && audioService.getPlaylist() != null) {
            audioService.getPlaylist().shuffleMode = mode;
        }
        getPrefs().edit().putString("PLAYLIST_MODE", mode.name()).commit();
        showToast(message);
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        getPrefs().edit().putString("REPEAT_MODE", mode.name()).commit();
        showToast(message);
    }

    private void share(String text) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        startActivity(intent);
    }

    /**
     * What the service plays, with a remote track's address; else the list's current track; else
     * the app's name.
     */
    private String nowPlayingText() {
        if (audioService != null && audioService.isActive()) {
            String text = getString(R.string.listening_to, audioService.getNowPlayingText());
            AudioItem item = audioService.getCurrentItem();
            return item != null && item.isRemote() ? text + " " + item.uri : text;
        }
        if (playlist != null && playlist.getCurrentIndex() != -1) {
            return buildNowPlayingText(playlist.getCurrentItem());
        }
        return getString(R.string.listening_to, AppInfo.getAppName(this, AppInfo.getThemeColor(this)));
    }

    /**
     * An item's share text: its title with its album, artist and year in brackets when it has
     * them, and a remote item's address, e.g. "Listening to Song (Album, Artist, 1999) http://…".
     */
    private String buildNowPlayingText(AudioItem item) {
        StringBuilder details = new StringBuilder();
        for (String detail : new String[]{item.album, item.artist, item.year}) {
            if (detail != null && detail.length() > 0) {
                details.append(details.length() > 0 ? ", " : "").append(detail);
            }
        }
        String text = item.title.length() > 0 ? item.title : item.uri;
        if (details.length() > 0) {
            text += " (" + details + ")";
        }
        if (item.isRemote() && item.title.length() > 0) {
            text += " " + item.uri;
        }
        return getString(R.string.listening_to, text);
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // One toast, so quick messages replace each other.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            toast.setText(message);
            toast.show();
        }
    }

    private void setTimeText(String text) {
        timeCurrentView.setText(text);
    }

    private void setTrackTitle(String text) {
        trackTitleView.setText(text);
    }

    /** Title, time and buttons as the service has them, when it plays this list. */
    private void updateNowPlaying() {
        if (isPlayingPlaylist()) {
            if (audioService.isActive()) {
                setTrackTitle(audioService.getNowPlayingText());
            }
            handler.removeCallbacks(progressUpdater);
            progressUpdater.run();
            updatePlayButtons(audioService.isPlaying());
            if (audioService.isPaused()) {
                blinker.start();
            }
        }
    }

    private void updatePlayButtons(boolean playing) {
        playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
    }

    /** Follows the service's playing state and now-playing text while it plays this list. */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!isPlayingPlaylist()) {
                return;
            }
            String action = intent.getAction();
            if (AudioService.BROADCAST_STATE_CHANGED.equals(action)) {
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(intent.getStringExtra(AudioService.EXTRA_STATE));
                blinker.stop();
                timeCurrentView.setVisibility(View.VISIBLE);
                if (state == AudioService.PlaybackState.Paused) {
                    blinker.start();
                }
                else if (state == AudioService.PlaybackState.Stopped || state == AudioService.PlaybackState.Preparing) {
                    setTimeText("0:00");
                }
                else {
                    updateNowPlaying();
                }
                updatePlayButtons(state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing);
                recyclerView.getAdapter().notifyDataSetChanged();
            }
            else if (AudioService.BROADCAST_NOW_PLAYING_TEXT_CHANGED.equals(action)) {
                String text = intent.getStringExtra(AudioService.EXTRA_NOW_PLAYING_TEXT);
                setTrackTitle(text != null && text.length() > 0 ? text : getString(R.string.no_track));
            }
            else if (AudioService.BROADCAST_ERROR.equals(action)) {
                String text = intent.getStringExtra(AudioService.EXTRA_ERROR_MESSAGE);
                if (text != null) {
                    setTrackTitle(text);
                }
            }
        }
    }

    /** Takes the lists that this station's manager loads and expands. */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String prefix = Radio131147_PlaylistManager.getActionPrefix();
            if ((prefix + "broadcast.PLAYLIST_LOADED").equals(action)) {
                takePlaylist(Radio131147_PlaylistManager.getCurrentPlaylist());
            }
            else if ((prefix + "broadcast.PLAYLIST_NOT_LOADED").equals(action)) {
                // No saved list, or one too old: the list is expanded anew.
                expandPlaylist();
            }
            else if ((prefix + "broadcast.PLAYLIST_EXPANDED").equals(action)) {
                takePlaylist(Radio131147_PlaylistManager.getCurrentPlaylist());
                hideRefreshAction();
            }
            else if ((prefix + "broadcast.ERROR").equals(action)) {
                String status = intent.getStringExtra(MANAGER_EXTRA + "STATUS");
                if (PlaylistStatus.ERROR_EXPANDING.name().equals(status) || PlaylistStatus.CANCELLED_EXPANDING.name().equals(status)) {
                    hideRefreshAction();
                }
            }
        }
    }
}
