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
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;

/**
 * The station screen of Radio131308. Its playlist is loaded, expanded and saved by
 * Radio131308_PlaylistManager and played by the bound AudioService, whose broadcasts keep the
 * title, time and buttons in step. A row's track info is looked up with the shared tasks, whose
 * answers go to the helpers Radio131308$15 to $18; they fill the track-info fields below and show
 * dialog 2.
 */
public class Radio131308 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static final String PLAYLIST_ID = "Radio131308/radio_playlist_515452_260045_131308";
    private static final String PLAYLIST_FILE = "Radio131308_playlist.json";
    private static final String EXTRA_PREFIX = "net.mivorio.dev260045.app515452.PlaylistManager.extra.";

    private static final MivorioActivity.ParentChecker compatHelper = new MivorioActivity.ParentChecker();

    // What dialog 2 shows; the helpers set these before they open it.
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    private View trackInfoView;

    /** The track whose info dialog 3 is getting, and the lookup under way. */
    AudioItem pendingTrack;
    TrackInfoTask<?, ?> trackInfoTask;
    /**
     * A live stream whose station lookup failed ($15 keeps it): asked for again, it is shown with
     * its own title and description, without a lookup.
     */
    volatile String lastBadHtml;

    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    protected RecyclerView recyclerView;

    private MenuItem refreshItem;
    private boolean progressPending;
    private boolean playlistExpandable;

    private final Handler handler = new Handler();
    private LocalBroadcastManager localBroadcastManager;

    private AudioService audioService;
    private boolean serviceBound;

    private final ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService) ((ServiceBinder<?>) service).serviceRef.get();
            if (audioService != null && playlist != null) {
                Playlist svcList = audioService.getPlaylist();
                // A service with no list takes this one; one that plays this station keeps its
                // copy, which this screen then shows.
                if (svcList == null || svcList.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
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
            audioService = null;
        }
    };

    /** A paused track shows by its time blinking. */
    private final BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            timeCurrentView.setVisibility(timeCurrentView.getVisibility() == View.VISIBLE ? View.INVISIBLE : View.VISIBLE);
        }
    });

    /** Ticks once a second while the service plays this list. */
    private final Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (isPlayingPlaylist() && audioService.isPlaying()) {
                setTimeText(TimeFormatter.format(audioService.getPosition()));
                timeCurrentView.postDelayed(this, 1000);
            }
        }
    };

    private final BroadcastReceiver audioReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Another station's playback leaves these controls alone.
            if (!isPlayingPlaylist()) {
                return;
            }
            String action = intent.getAction();
            if (AudioService.BROADCAST_STATE_CHANGED.equals(action)) {
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(intent.getStringExtra(AudioService.EXTRA_STATE));
                if (state == AudioService.PlaybackState.Preparing || state == AudioService.PlaybackState.Stopped) {
                    setTimeText("0:00");
                }
                updateNowPlaying();
                recyclerView.getAdapter().notifyDataSetChanged();
            }
            else if (AudioService.BROADCAST_NOW_PLAYING_TEXT_CHANGED.equals(action)) {
                String trackTitle = intent.getStringExtra(AudioService.EXTRA_NOW_PLAYING_TEXT);
                setTrackTitle(trackTitle == null || trackTitle.length() == 0 ? getString(R.string.no_track) : trackTitle);
            }
            else if (AudioService.BROADCAST_POSITION_CHANGED.equals(action)) {
                setTimeText(TimeFormatter.format(intent.getIntExtra(AudioService.EXTRA_SEEK_POSITION, 0)));
            }
            else if (AudioService.BROADCAST_ERROR.equals(action)) {
                setTrackTitle(intent.getStringExtra(AudioService.EXTRA_ERROR_MESSAGE));
            }
        }
    };

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (managerBroadcast("PLAYLIST_LOADED").equals(action) || managerBroadcast("PLAYLIST_EXPANDED").equals(action)) {
                Playlist loadedPlaylist = Radio131308_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    takePlaylist(loadedPlaylist);
                }
                hideRefreshAction();
            }
            else if (managerBroadcast("PLAYLIST_NOT_LOADED").equals(action)) {
                // No saved list, or one that can't be read: the station's arrays are expanded anew.
                expandPlaylist();
            }
            else if (managerBroadcast("ERROR").equals(action)) {
                hideRefreshAction();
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
        return Radio131308.compatHelper.isReachable(this, "material");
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
        return getString(R.string.Radio131308_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio131308_activity_title);

        // The control bar goes into the stub; its layout wires previous and next to onClick.
        ViewStub inflateView = (ViewStub) findViewById(R.id.music_controls);
        inflateView.setLayoutResource(R.layout.radio_controls);
        inflateView.setInflatedId(View.NO_ID);
        inflateView.inflate();
        playButton = (ImageButton) findViewById(R.id.play);
        pauseButton = (ImageButton) findViewById(R.id.pause);
        playButton.setOnClickListener(this);
        pauseButton.setOnClickListener(this);
        findViewById(R.id.stop).setOnClickListener(this);
        trackTitleView = (TextView) findViewById(R.id.track_title);
        timeCurrentView = (TextView) findViewById(R.id.time_current);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        // A list with playlist files comes from the manager: the saved file, or the arrays
        // expanded anew when there is none. A load or expansion under way brings its list by
        // broadcast. A list without them is built from the arrays as they stand.
        playlistExpandable = Playlist.isExpandable(this, R.array.Radio131308_track_types, R.array.Radio131308_track_files);
        if (Radio131308_PlaylistManager.isLoadingOrExpanding(this)) {
            if (Radio131308_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }
        else if (playlistExpandable) {
            startService(Radio131308_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE));
        }
        else {
            playlist = newPlaylistBuilder().addTracks(this, R.array.Radio131308_track_files, R.array.Radio131308_track_titles,
                    R.array.Radio131308_track_descriptions, R.array.Radio131308_track_types).build();
            refreshList();
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }

    @Override
    protected void onStart() {
        super.onStart();

        Intent intent = new Intent(AudioService.ACTION_START, null, this, AudioService.class);
        intent.putExtra(AudioService.EXTRA_PLAYER_TYPE, 3);
        serviceBound = bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);

        IntentFilter filter = new IntentFilter(AudioService.BROADCAST_STATE_CHANGED);
        filter.addAction(AudioService.BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        filter.addAction(AudioService.BROADCAST_POSITION_CHANGED);
        filter.addAction(AudioService.BROADCAST_ERROR);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        localBroadcastManager.registerReceiver(audioReceiver, filter);

        filter = new IntentFilter(managerBroadcast("PLAYLIST_LOADED"));
        filter.addAction(managerBroadcast("PLAYLIST_NOT_LOADED"));
        filter.addAction(managerBroadcast("PLAYLIST_EXPANDED"));
        filter.addAction(managerBroadcast("ERROR"));
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        localBroadcastManager.registerReceiver(playlistReceiver, filter);
        updateNowPlaying();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // A list the manager sent while this screen was stopped was missed: it is asked for again.
        if (playlistExpandable && playlist == null && !Radio131308_PlaylistManager.isLoadingOrExpanding(this)) {
            startService(Radio131308_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE));
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        // The list is saved with its current track, unless the manager is writing it already.
        if (playlistExpandable && playlist != null && !Radio131308_PlaylistManager.isSavingOrExpanding(this)) {
            Radio131308_PlaylistManager.setLoadedPlaylist(playlist);
            Intent intent = new Intent(Radio131308_PlaylistManager.getActionPrefix() + "action.SAVE", null, this, Radio131308_PlaylistManager.class);
            intent.putExtra(EXTRA_PREFIX + "FILENAME", PLAYLIST_FILE);
            startService(intent);
        }
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
        }
        audioService = null;
        localBroadcastManager.unregisterReceiver(audioReceiver);
        localBroadcastManager.unregisterReceiver(playlistReceiver);
        blinker.stop();
        timeCurrentView.removeCallbacks(progressUpdater);
        hideRefreshAction();
    }

    @Override
    protected void onDestroy() {
        // A lookup that ends after this screen is gone must not open its dialogs.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrack = null;
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.play) {
            if (playlist != null) {
                playTrack(playlist.getCurrentIndex());
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, AudioService.class));
            }
        }
        else if (id == R.id.stop) {
            stop();
        }
        else if (id == R.id.prev || id == R.id.next) {
            // The service moves the track it plays; otherwise only this list's current track moves.
            if (isPlayingPlaylist()) {
                startService(new Intent(id == R.id.next ? audioService.getNextAction() : audioService.getPreviousAction(), null, this, AudioService.class));
            }
            else if (playlist != null) {
                if (id == R.id.next) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                }
                else {
                    playlist.previous();
                }
                recyclerView.getAdapter().notifyDataSetChanged();
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle) {
            boolean on = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL;
            setShuffleMode(on ? Playlist.ShuffleMode.SHUFFLE : Playlist.ShuffleMode.SEQUENTIAL);
            Toast.makeText(this, on ? R.string.audio_shuffle_is_on : R.string.audio_shuffle_is_off, Toast.LENGTH_SHORT).show();
        }
        else if (id == R.id.indicator_repeat) {
            // Each tap goes on from the saved mode: one track, all tracks, off.
            switch (getRepeatMode()) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
                    Toast.makeText(this, R.string.repeating_current_song, Toast.LENGTH_SHORT).show();
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
                    Toast.makeText(this, R.string.repeating_all_songs, Toast.LENGTH_SHORT).show();
                    break;
                default:
                    setRepeatMode(Playlist.RepeatMode.OFF);
                    Toast.makeText(this, R.string.repeat_is_off, Toast.LENGTH_SHORT).show();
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
        getMenuInflater().inflate(R.menu.radio_list_options_menu, menu);
        MenuItem share = menu.findItem(R.id.share);
        share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        share.setIcon(R.drawable.ic_share_black_24dp);
        menu.removeItem(R.id.goto_current_track);
        // Only a list with playlist files can be refreshed; a refresh started before the menu
        // existed shows its spinner now.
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
        return super.onCreateOptionsMenu(getMenuInflater(), menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.refresh) {
            expandPlaylist();
        }
        else if (id == R.id.shuffle_mode_on) {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE);
        }
        else if (id == R.id.shuffle_mode_off) {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL);
        }
        else if (id == R.id.repeat_mode_all) {
            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        }
        else if (id == R.id.repeat_mode_single) {
            setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        }
        else if (id == R.id.repeat_mode_off) {
            setRepeatMode(Playlist.RepeatMode.OFF);
        }
        else if (id == R.id.stop) {
            stop();
        }
        else if (id == R.id.share) {
            // What the service plays, with a remote track's address; else this list's current track.
            String nowPlayingText = "";
            if (isPlayingPlaylist() && audioService.isActive()) {
                nowPlayingText = getString(R.string.listening_to, audioService.getNowPlayingText());
                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null && currentItem.isRemote()) {
                    nowPlayingText += " " + currentItem.uri;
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
        // The group id names the action and the item id is the row's position.
        AudioItem item = playlist != null ? playlist.getItem(position) : null;
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AudioItem audioItem = playlist != null ? playlist.getItem(item.getItemId()) : null;
        if (audioItem != null && item.getGroupId() == 6) {
            pendingTrack = audioItem;
            showDialog(3);
            return true;
        }
        if (audioItem != null && item.getGroupId() == 4) {
            share(buildNowPlayingText(audioItem));
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 2 shows the track-info fields; dialog 3 is the spinner while they are looked up.
        if (id == 2) {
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
        if (id == 3) {
            // Cancelling the spinner drops the lookup, so a late answer opens nothing.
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
        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2 && showingTrackInfo) {
            // A row with no value is hidden whole: heading, rule and text.
            TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
            tv.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
            showTrackInfoRow(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
            showTrackInfoRow(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
            showTrackInfoRow(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
            showTrackInfoRow(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackInfoShoutcast);
            showTrackInfoRow(R.id.description_heading, R.id.description_line, R.id.description_text, trackInfoDescription);
            // Scrolled once laid out: a view with no height yet can't scroll.
            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
            scrollView.post(new Runnable() {
                @Override
                public void run() {
                    scrollView.scrollTo(0, trackInfoScrollY);
                }
            });
        }
        else if (id == 3) {
            lookUpTrackInfo();
        }
    }

    private void showTrackInfoRow(int headingId, int lineId, int textId, String value) {
        int visibility = value != null && value.length() > 0 ? View.VISIBLE : View.GONE;
        trackInfoView.findViewById(headingId).setVisibility(visibility);
        trackInfoView.findViewById(lineId).setVisibility(visibility);
        TextView tv = (TextView) trackInfoView.findViewById(textId);
        tv.setText(value);
        tv.setVisibility(visibility);
    }

    /**
     * Starts the lookup of the pending track's info, as dialog 3 opens: the station's status page
     * for a live stream, the tags of an asset or a remote file. The helpers take the answers; what
     * they post closes dialog 3 after it has opened.
     */
    private void lookUpTrackInfo() {
        AudioItem track = pendingTrack;
        if (track == null) {
            handler.post(new Radio131308$18(this));
        }
        else if (track.trackType.isLiveStream()) {
            if (track.uri.equals(lastBadHtml)) {
                handler.post(new Radio131308$17(this, track));
            }
            else {
                StreamInfoTask task = new StreamInfoTask(new Radio131308$15(this, track));
                trackInfoTask = task;
                task.execute(track.uri);
            }
        }
        else if (track.isAsset()) {
            // An asset may be in the playlist's folder under the assets.
            String fname = playlist.folder != null && playlist.folder.length() > 0 ? playlist.folder + "/" + track.uri : track.uri;
            try {
                AssetFileDescriptor asset = getAssets().openFd(fname);
                AssetInfoTask task = new AssetInfoTask(new Radio131308$16(this, track));
                trackInfoTask = task;
                task.execute(asset);
            }
            catch (IOException e) {
                pendingTrack = null;
                handler.post(new Radio131308$18(this));
            }
        }
        else {
            MetadataTask task = new MetadataTask(new Radio131308$16(this, track));
            trackInfoTask = task;
            task.execute(track.uri);
        }
    }

    /** Shows a live stream's station info in place of the spinner: the song on air and the listeners. */
    private void showTrackInfo(AudioItem track, StationInfo info) {
        removeDialog(3);
        trackInfoTask = null;
        pendingTrack = null;
        String separator = System.getProperty("line.separator");
        trackInfoTitle = info.getSongTitle().length() > 0 ? track.title + separator + separator + info.getSongTitle() : track.title;
        trackInfoShoutcast = getString(info.serverStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + separator
                + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + separator
                + getString(R.string.metadata_peak_listeners, info.peakListeners) + separator
                + getString(R.string.metadata_max_listeners, info.maxListeners) + separator
                + getString(R.string.metadata_bitrate, info.bitrate);
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = track.description;
        trackInfoScrollY = 0;
        showingTrackInfo = true;
        showDialog(2);
    }

    // The steps the helpers take on this screen, by the names they call them.

    /** $15: the station info of the item's stream came. */
    static void access$3100(Radio131308 radio, AudioItem item, StationInfo info) {
        radio.showTrackInfo(item, info);
    }

    /** $16, $17: the lookup is over. */
    static void access$5300(Radio131308 radio) {
        radio.trackInfoTask = null;
    }

    /** $16, $17: the info about to show starts at its top. */
    static void access$5000(Radio131308 radio) {
        radio.trackInfoScrollY = 0;
    }

    /** $16, $17: no track waits for its info any more. */
    static void access$5500(Radio131308 radio) {
        radio.pendingTrack = null;
    }

    /** Plays a track of this list; the service takes the list first, so it plays this station. */
    private void playTrack(int trackIndex) {
        if (audioService == null || playlist == null || !playlist.isValidIndex(trackIndex)) {
            return;
        }
        playlist.setCurrentIndex(trackIndex);
        audioService.setPlaylist(playlist);
        audioService.playerType = 3;
        audioService.setAutoResume(false);
        Intent intent = new Intent(audioService.getPlayAction(), null, this, AudioService.class);
        intent.putExtra(AudioService.EXTRA_TRACK_INDEX, trackIndex);
        intent.putExtra(AudioService.EXTRA_PLAYER_TYPE, 3);
        startService(intent);
    }

    private void stop() {
        if (audioService != null) {
            startService(new Intent(audioService.getStopAction(), null, this, AudioService.class));
        }
    }

    /** True when the service is bound and holds this station's list. */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Title, time and buttons as the service stands, when it has this station's list: the time
     * runs while it plays and blinks while it is paused.
     */
    private void updateNowPlaying() {
        boolean mine = isPlayingPlaylist();
        boolean playing = mine && audioService.isPlaying();
        if (mine && audioService.isActive()) {
            setTrackTitle(audioService.getNowPlayingText());
            int position = audioService.getPosition();
            setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
        }
        playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        timeCurrentView.removeCallbacks(progressUpdater);
        if (playing) {
            timeCurrentView.postDelayed(progressUpdater, 1000);
        }
        blinker.stop();
        timeCurrentView.setVisibility(View.VISIBLE);
        if (mine && audioService.isPaused()) {
            blinker.start();
        }
    }

    private void setTrackTitle(String trackTitle) {
        trackTitleView.setText(trackTitle);
    }

    private void setTimeText(String timeText) {
        timeCurrentView.setText(timeText);
    }

    /**
     * Takes a list from the manager in the saved shuffle and repeat modes. A service with no list,
     * or with this station's, gets it too, still on the track it plays.
     */
    private void takePlaylist(Playlist newList) {
        newList.shuffleMode = getShuffleMode();
        newList.repeatMode = getRepeatMode();
        newList.ownerClassName = getClass().getName();
        if (audioService != null && (audioService.getPlaylist() == null || newList.isSameAs(audioService.getPlaylist()))) {
            int current = newList.indexOf(audioService.getCurrentItem());
            if (current != -1) {
                newList.setCurrentIndex(current);
            }
            audioService.setPlaylist(newList);
            audioService.playerType = 3;
        }
        playlist = newList;
        refreshList();
        updateNowPlaying();
    }

    private void refreshList() {
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio131308));
        }
        else {
            adapter.setPlaylist(playlist);
        }
    }

    /** The station's list with its id, modes and owner, before it has tracks. */
    private Playlist.Builder newPlaylistBuilder() {
        Playlist.Builder playlistBuilder = new Playlist.Builder(this);
        playlistBuilder.id = PLAYLIST_ID;
        playlistBuilder.title = getString(R.string.Radio131308_activity_title);
        playlistBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistBuilder.shuffleMode = getShuffleMode();
        playlistBuilder.repeatMode = getRepeatMode();
        playlistBuilder.ownerClassName = getClass().getName();
        return playlistBuilder;
    }

    /**
     * Has the manager expand the station's arrays into a list, from a template with this station's
     * id, and save it to the file that a later opening loads.
     */
    private void expandPlaylist() {
        Radio131308_PlaylistManager.setLoadedPlaylist(newPlaylistBuilder().build());
        Intent intent = new Intent(Radio131308_PlaylistManager.getActionPrefix() + "action.EXPAND", null, this, Radio131308_PlaylistManager.class);
        intent.putExtra(EXTRA_PREFIX + "FILES_RES_ID", R.array.Radio131308_track_files);
        intent.putExtra(EXTRA_PREFIX + "TITLES_RES_ID", R.array.Radio131308_track_titles);
        intent.putExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", R.array.Radio131308_track_descriptions);
        intent.putExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", R.array.Radio131308_track_types);
        intent.putExtra(EXTRA_PREFIX + "FILENAME", PLAYLIST_FILE);
        intent.putExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    private static String managerBroadcast(String name) {
        return Radio131308_PlaylistManager.getActionPrefix() + "broadcast." + name;
    }

    /** The refresh item's spinner; before the menu exists, it starts when the menu is made. */
    private void showRefreshAction() {
        progressPending = refreshItem == null;
        if (refreshItem != null) {
            refreshItem.expandActionView();
        }
    }

    private void hideRefreshAction() {
        progressPending = false;
        if (refreshItem != null) {
            refreshItem.collapseActionView();
        }
    }

    /**
     * "Listening to" an item: its title, with album, artist and year when known, then a remote
     * item's address; an item with no title is named by its address.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = item.title != null && item.title.length() > 0 ? item.title : item.uri;
        StringBuilder tags = new StringBuilder();
        for (String tag : new String[]{item.album, item.artist, item.year}) {
            if (tag != null && tag.length() > 0) {
                tags.append(tags.length() > 0 ? ", " : "").append(tag);
            }
        }
        if (tags.length() > 0) {
            text += " (" + tags + ")";
        }
        if (item.isRemote() && !text.equals(item.uri)) {
            text += " " + item.uri;
        }
        return getString(R.string.listening_to, text);
    }

    /** Sends the text to the app the user picks; with none, the app's own name. */
    private void share(String text) {
        if (text.length() == 0) {
            text = getString(R.string.listening_to, AppInfo.getAppName(this, -1));
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        startActivity(intent);
    }

    // Shuffle and repeat are kept where every station screen keeps them, and read back from there.
    private SharedPreferences getPrefs() {
        return getSharedPreferences("net.mivorio.dev260045.app515452.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.ShuffleMode getShuffleMode() {
        String savedMode = getPrefs().getString("PLAYLIST_MODE", null);
        return savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : Playlist.ShuffleMode.SEQUENTIAL;
    }

    private Playlist.RepeatMode getRepeatMode() {
        String savedMode = getPrefs().getString("REPEAT_MODE", null);
        return savedMode != null ? Playlist.RepeatMode.valueOf(savedMode) : Playlist.RepeatMode.OFF;
    }

    /** Sets the mode on this list and on the service's, and keeps it. */
    private void setShuffleMode(Playlist.ShuffleMode mode) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        if (audioService != null && audioService.getPlaylist() != null) {
            audioService.getPlaylist().shuffleMode = mode;
        }
        getPrefs().edit().putString("PLAYLIST_MODE", mode.name()).commit();
    }

    private void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        getPrefs().edit().putString("REPEAT_MODE", mode.name()).commit();
    }
}
