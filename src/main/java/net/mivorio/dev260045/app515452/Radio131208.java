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
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;

/**
 * Radio131208's station screen. Its playlist is loaded, expanded and saved by
 * Radio131208_PlaylistManager and played by the bound AudioService, whose broadcasts keep the
 * title, time and buttons current. Track info is looked up with the shared tasks and shown by the
 * helpers Radio131208$15 to $18, which set the track info fields below.
 */
public class Radio131208 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static final String PLAYLIST_ID = "Radio131208/radio_playlist_515452_260045_131208";
    private static final String PLAYLIST_FILE = "Radio131208_playlist.json";
    private static final String MANAGER_EXTRA = "net.mivorio.dev260045.app515452.PlaylistManager.extra.";
    /** The kind of screen that drives the player, as every station screen tells AudioService. */
    private static final int PLAYER_TYPE = 3;
    /** Dialog 2 shows a track's info; dialog 3 is the spinner while it is looked up. */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int GETTING_TRACK_INFO_DIALOG = 3;
    /** The context menu's group ids, as the other station screens number them. */
    private static final int MENU_SHARE = 4;
    private static final int MENU_TRACK_INFO = 6;

    private static final MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    // What dialog 2 shows; the helpers fill these in before they open it.
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    /** The track whose info dialog 3 looks up, and the lookup under way. */
    AudioItem pendingTrack;
    TrackInfoTask<?, ?> trackInfoTask;
    /** A live stream whose station lookup failed: asked again, it is shown without a lookup. */
    volatile String lastBadHtml;

    private final Handler handler = new Handler();
    private LocalBroadcastManager broadcastManager;
    private RecyclerView recyclerView;
    private TextView trackTitleView;
    private TextView timeView;
    private View playButton;
    private View pauseButton;
    private View trackInfoView;
    private MenuItem refreshItem;
    private boolean refreshPending;
    private boolean playlistExpandable;

    private AudioService audioService;
    private boolean serviceBound;

    private final ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder<?>) binder).serviceRef.get();
            if (audioService != null && playlist != null) {
                Playlist playing = audioService.getPlaylist();
                // A service with no list takes this one; one that plays this station keeps its own
                // copy, which the screen then shows.
                if (playing == null || playing.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = PLAYER_TYPE;
                    audioService.setAutoResume(false);
                } else if (playlist.isSameAs(playing)) {
                    playlist = playing;
                    showPlaylist();
                }
            }
            updateNowPlaying();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            audioService = null;
        }
    };

    /** A paused track is shown by blinking its time. */
    private final BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            timeView.setVisibility(timeView.getVisibility() == View.VISIBLE ? View.INVISIBLE : View.VISIBLE);
        }
    });

    /** Shows the playing time once a second while the service plays this station. */
    private final Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (isPlayingPlaylist() && audioService.isPlaying()) {
                setTimeText(TimeFormatter.format(audioService.getPosition()));
                timeView.postDelayed(this, 1000);
            }
        }
    };

    private final BroadcastReceiver audioReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Another station's playback leaves this screen as it is.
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
            } else if (AudioService.BROADCAST_NOW_PLAYING_TEXT_CHANGED.equals(action)) {
                String text = intent.getStringExtra(AudioService.EXTRA_NOW_PLAYING_TEXT);
                setTrackTitle(text == null || text.length() == 0 ? getString(R.string.no_track) : text);
            } else if (AudioService.BROADCAST_POSITION_CHANGED.equals(action)) {
                setTimeText(TimeFormatter.format(intent.getIntExtra(AudioService.EXTRA_SEEK_POSITION, 0)));
            } else if (AudioService.BROADCAST_ERROR.equals(action)) {
                setTrackTitle(intent.getStringExtra(AudioService.EXTRA_ERROR_MESSAGE));
            }
        }
    };

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (managerBroadcast("PLAYLIST_LOADED").equals(action) || managerBroadcast("PLAYLIST_EXPANDED").equals(action)) {
                Playlist received = Radio131208_PlaylistManager.getCurrentPlaylist();
                if (received != null) {
                    takePlaylist(received);
                }
                if (managerBroadcast("PLAYLIST_EXPANDED").equals(action)) {
                    hideRefreshAction();
                }
            } else if (managerBroadcast("PLAYLIST_NOT_LOADED").equals(action)) {
                // No saved list, or one that can't be read: the station's arrays are expanded anew.
                expandPlaylist();
            } else if (managerBroadcast("ERROR").equals(action)) {
                hideRefreshAction();
            }
        }
    };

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
        return getString(R.string.Radio131208_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio131208_activity_title);

        // The controls go into the stub; their layout wires previous and next to onClick.
        ViewStub controls = (ViewStub) findViewById(R.id.music_controls);
        controls.setLayoutResource(R.layout.radio_controls);
        controls.setInflatedId(View.NO_ID);
        controls.inflate();
        playButton = findViewById(R.id.play);
        pauseButton = findViewById(R.id.pause);
        playButton.setOnClickListener(this);
        pauseButton.setOnClickListener(this);
        findViewById(R.id.stop).setOnClickListener(this);
        trackTitleView = (TextView) findViewById(R.id.track_title);
        timeView = (TextView) findViewById(R.id.time_current);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // A list with playlist files is loaded from the manager's saved file, or expanded when
        // there is none; a load or expansion already under way brings its list by broadcast.
        playlistExpandable = Playlist.isExpandable(this, R.array.Radio131208_track_types, R.array.Radio131208_track_files);
        if (Radio131208_PlaylistManager.isLoadingOrExpanding(this)) {
            if (Radio131208_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        } else if (playlistExpandable) {
            startService(Radio131208_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE));
        } else {
            playlist = newPlaylistBuilder().addTracks(this, R.array.Radio131208_track_files, R.array.Radio131208_track_titles,
                    R.array.Radio131208_track_descriptions, R.array.Radio131208_track_types).build();
            showPlaylist();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        Intent start = new Intent(AudioService.ACTION_START, null, this, AudioService.class);
        start.putExtra(AudioService.EXTRA_PLAYER_TYPE, PLAYER_TYPE);
        serviceBound = bindService(start, audioConnection, Context.BIND_AUTO_CREATE);

        IntentFilter audioFilter = new IntentFilter(AudioService.BROADCAST_STATE_CHANGED);
        audioFilter.addAction(AudioService.BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        audioFilter.addAction(AudioService.BROADCAST_POSITION_CHANGED);
        audioFilter.addAction(AudioService.BROADCAST_ERROR);
        audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.registerReceiver(audioReceiver, audioFilter);

        IntentFilter playlistFilter = new IntentFilter(managerBroadcast("PLAYLIST_LOADED"));
        playlistFilter.addAction(managerBroadcast("PLAYLIST_NOT_LOADED"));
        playlistFilter.addAction(managerBroadcast("PLAYLIST_EXPANDED"));
        playlistFilter.addAction(managerBroadcast("ERROR"));
        playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
        updateNowPlaying();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // A list that the manager sent while the screen was stopped was missed: it is asked for again.
        if (playlistExpandable && playlist == null && !Radio131208_PlaylistManager.isLoadingOrExpanding(this)) {
            startService(Radio131208_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE));
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The list is saved with its current track, unless the manager is writing it already.
        if (playlistExpandable && playlist != null && !Radio131208_PlaylistManager.isSavingOrExpanding(this)) {
            Radio131208_PlaylistManager.setCurrentPlaylist(playlist);
            Intent save = new Intent(Radio131208_PlaylistManager.getActionPrefix() + "action.SAVE", null, this, Radio131208_PlaylistManager.class);
            save.putExtra(MANAGER_EXTRA + "FILENAME", PLAYLIST_FILE);
            startService(save);
        }
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
        }
        audioService = null;
        broadcastManager.unregisterReceiver(audioReceiver);
        broadcastManager.unregisterReceiver(playlistReceiver);
        blinker.stop();
        timeView.removeCallbacks(progressUpdater);
        hideRefreshAction();
    }

    @Override
    protected void onDestroy() {
        // A lookup that ends after the screen is gone must not open its dialogs.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.play) {
            if (playlist != null) {
                playTrack(playlist.getCurrentIndex());
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, AudioService.class));
            }
        } else if (id == R.id.stop) {
            stop();
        } else if (id == R.id.prev || id == R.id.next) {
            boolean next = id == R.id.next;
            // The service moves the track it plays; otherwise only this list's current track moves.
            if (isPlayingPlaylist()) {
                startService(new Intent(next ? audioService.getNextAction() : audioService.getPreviousAction(), null, this, AudioService.class));
            } else if (playlist != null) {
                if (next) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                } else {
                    playlist.previous();
                }
                recyclerView.getAdapter().notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            boolean on = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL;
            setShuffleMode(on ? Playlist.ShuffleMode.SHUFFLE : Playlist.ShuffleMode.SEQUENTIAL);
            Toast.makeText(this, on ? R.string.audio_shuffle_is_on : R.string.audio_shuffle_is_off, Toast.LENGTH_SHORT).show();
        } else if (id == R.id.indicator_repeat) {
            // Each tap goes on from the saved mode: one track, all tracks, off.
            Playlist.RepeatMode mode = getRepeatMode();
            if (mode == Playlist.RepeatMode.OFF) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
                Toast.makeText(this, R.string.repeating_current_song, Toast.LENGTH_SHORT).show();
            } else if (mode == Playlist.RepeatMode.ONE_TRACK) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
                Toast.makeText(this, R.string.repeating_all_songs, Toast.LENGTH_SHORT).show();
            } else {
                setRepeatMode(Playlist.RepeatMode.OFF);
                Toast.makeText(this, R.string.repeat_is_off, Toast.LENGTH_SHORT).show();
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
            if (refreshPending) {
                showRefreshAction();
            }
        } else {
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
            stop();
        } else if (id == R.id.share) {
            // What the service plays, with a remote track's address; else this list's current track.
            String text = "";
            if (isPlayingPlaylist() && audioService.isActive()) {
                text = getString(R.string.listening_to, audioService.getNowPlayingText());
                AudioItem current = audioService.getCurrentItem();
                if (current != null && current.isRemote()) {
                    text += " " + current.uri;
                }
            } else if (playlist != null && playlist.getCurrentItem() != null) {
                text = shareText(playlist.getCurrentItem());
            }
            share(text.length() > 0 ? text : getString(R.string.listening_to, AppInfo.getAppName(this, -1)));
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        AudioItem item = playlist != null ? playlist.getItem(position) : null;
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(MENU_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            menu.add(MENU_SHARE, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // The item id is the row's position.
        AudioItem item = playlist != null ? playlist.getItem(menuItem.getItemId()) : null;
        if (item != null && menuItem.getGroupId() == MENU_TRACK_INFO) {
            pendingTrack = item;
            showDialog(GETTING_TRACK_INFO_DIALOG);
            return true;
        }
        if (item != null && menuItem.getGroupId() == MENU_SHARE) {
            share(shareText(item));
            return true;
        }
        return super.onContextItemSelected(menuItem);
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
            ((TextView) trackInfoView.findViewById(R.id.title_text)).setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                    ? trackInfoTitle : getString(R.string.track_has_no_title));
            showField(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
            showField(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
            showField(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
            showField(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackInfoShoutcast);
            showField(R.id.description_heading, R.id.description_line, R.id.description_text, trackInfoDescription);
            // Scrolled once laid out: a view with no height yet can't scroll.
            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
            scrollView.post(new Runnable() {
                @Override
                public void run() {
                    scrollView.scrollTo(0, trackInfoScrollY);
                }
            });
        } else if (id == GETTING_TRACK_INFO_DIALOG) {
            lookUpTrackInfo();
        }
    }

    /**
     * Looks up the pending track's info: its station's status page for a live stream, its tags
     * for a file or an asset. The helpers show what is found, or what the track itself says.
     */
    private void lookUpTrackInfo() {
        AudioItem track = pendingTrack;
        if (track == null) {
            handler.post(new Radio131208$18(this));
        } else if (track.trackType.isLiveStream()) {
            if (track.uri.equals(lastBadHtml)) {
                handler.post(new Radio131208$17(this, track));
            } else {
                StreamInfoTask task = new StreamInfoTask(new Radio131208$15(this, track));
                trackInfoTask = task;
                task.execute(track.uri);
            }
        } else {
            MetadataReceiver receiver = new Radio131208$16(this, track);
            if (track.isAsset()) {
                String name = playlist.folder != null && playlist.folder.length() > 0 ? playlist.folder + "/" + track.uri : track.uri;
                try {
                    AssetFileDescriptor asset = getAssets().openFd(name);
                    AssetInfoTask task = new AssetInfoTask(receiver);
                    trackInfoTask = task;
                    task.execute(asset);
                } catch (IOException e) {
                    pendingTrack = null;
                    handler.post(new Radio131208$18(this));
                }
            } else {
                MetadataTask task = new MetadataTask(receiver);
                trackInfoTask = task;
                task.execute(track.uri);
            }
        }
    }

    /** Shows a live stream's station info in place of the spinner: the song on air and the listeners. */
    void showTrackInfo(AudioItem track, StationInfo info) {
        removeDialog(GETTING_TRACK_INFO_DIALOG);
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
        showDialog(TRACK_INFO_DIALOG);
    }

    /** A row of dialog 2 (heading, rule and text) shows only when it has a value. */
    private void showField(int headingId, int lineId, int textId, String value) {
        int visibility = value != null && value.length() > 0 ? View.VISIBLE : View.GONE;
        trackInfoView.findViewById(headingId).setVisibility(visibility);
        trackInfoView.findViewById(lineId).setVisibility(visibility);
        TextView text = (TextView) trackInfoView.findViewById(textId);
        text.setText(value);
        text.setVisibility(visibility);
    }

    /** Plays a track of this list: the service takes the list first, so it plays this station. */
    private void playTrack(int index) {
        if (audioService == null || playlist == null || !playlist.isValidIndex(index)) {
            return;
        }
        playlist.setCurrentIndex(index);
        audioService.setPlaylist(playlist);
        audioService.playerType = PLAYER_TYPE;
        audioService.setAutoResume(false);
        Intent intent = new Intent(audioService.getPlayAction(), null, this, AudioService.class);
        intent.putExtra(AudioService.EXTRA_TRACK_INDEX, index);
        intent.putExtra(AudioService.EXTRA_PLAYER_TYPE, PLAYER_TYPE);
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
        boolean playing = isPlayingPlaylist() && audioService.isPlaying();
        if (isPlayingPlaylist() && audioService.isActive()) {
            setTrackTitle(audioService.getNowPlayingText());
            setTimeText(TimeFormatter.format(audioService.getPosition()));
        }
        playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        timeView.removeCallbacks(progressUpdater);
        if (playing) {
            timeView.postDelayed(progressUpdater, 1000);
        }
        blinker.stop();
        timeView.setVisibility(View.VISIBLE);
        if (isPlayingPlaylist() && audioService.isPaused()) {
            blinker.start();
        }
    }

    private void setTrackTitle(String title) {
        trackTitleView.setText(title);
    }

    private void setTimeText(String time) {
        timeView.setText(time);
    }

    /**
     * Takes a list from the manager, in the saved shuffle and repeat modes. A service with no list,
     * or with this station's, gets it too, still on the track it plays.
     */
    private void takePlaylist(Playlist received) {
        received.shuffleMode = getShuffleMode();
        received.repeatMode = getRepeatMode();
        if (audioService != null && (audioService.getPlaylist() == null || received.isSameAs(audioService.getPlaylist()))) {
            int playing = received.indexOf(audioService.getCurrentItem());
            if (playing >= 0) {
                received.setCurrentIndex(playing);
            }
            audioService.setPlaylist(received);
            audioService.playerType = PLAYER_TYPE;
        }
        playlist = received;
        showPlaylist();
        updateNowPlaying();
    }

    private void showPlaylist() {
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio131208));
        } else {
            adapter.setPlaylist(playlist);
        }
    }

    /** The station's list as it stands in its arrays: id, modes and owner, without tracks yet. */
    private Playlist.Builder newPlaylistBuilder() {
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.id = PLAYLIST_ID;
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        return builder;
    }

    /**
     * Has the manager expand the station's arrays into a list, starting from a template with this
     * station's id, and save it to the file that a later opening loads.
     */
    private void expandPlaylist() {
        Radio131208_PlaylistManager.setCurrentPlaylist(newPlaylistBuilder().build());
        Intent intent = new Intent(Radio131208_PlaylistManager.getActionPrefix() + "action.EXPAND", null, this, Radio131208_PlaylistManager.class);
        intent.putExtra(MANAGER_EXTRA + "FILES_RES_ID", R.array.Radio131208_track_files);
        intent.putExtra(MANAGER_EXTRA + "TITLES_RES_ID", R.array.Radio131208_track_titles);
        intent.putExtra(MANAGER_EXTRA + "DESCRIPTIONS_RES_ID", R.array.Radio131208_track_descriptions);
        intent.putExtra(MANAGER_EXTRA + "TRACK_TYPES_RES_ID", R.array.Radio131208_track_types);
        intent.putExtra(MANAGER_EXTRA + "FILENAME", PLAYLIST_FILE);
        intent.putExtra(MANAGER_EXTRA + "SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    private static String managerBroadcast(String name) {
        return Radio131208_PlaylistManager.getActionPrefix() + "broadcast." + name;
    }

    /** The refresh item's spinner; before the menu exists, it is shown once the menu is made. */
    private void showRefreshAction() {
        refreshPending = refreshItem == null;
        if (refreshItem != null) {
            refreshItem.expandActionView();
        }
    }

    private void hideRefreshAction() {
        refreshPending = false;
        if (refreshItem != null) {
            refreshItem.collapseActionView();
        }
    }

    /** "Listening to" an item: its title, with album, artist and year when known, and a remote item's address. */
    private String shareText(AudioItem item) {
        String text = item.title.length() > 0 ? item.title : item.uri;
        StringBuilder tags = new StringBuilder();
        for (String tag : new String[]{item.album, item.artist, item.year}) {
            if (tag != null && tag.length() > 0) {
                tags.append(tags.length() > 0 ? ", " : "").append(tag);
            }
        }
        if (tags.length() > 0) {
            text += " (" + tags + ")";
        }
        if (item.isRemote() && item.title.length() > 0) {
            text += " " + item.uri;
        }
        return getString(R.string.listening_to, text);
    }

    private void share(String text) {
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
        String saved = getPrefs().getString("PLAYLIST_MODE", null);
        return saved != null ? Playlist.ShuffleMode.valueOf(saved) : Playlist.ShuffleMode.SEQUENTIAL;
    }

    private Playlist.RepeatMode getRepeatMode() {
        String saved = getPrefs().getString("REPEAT_MODE", null);
        return saved != null ? Playlist.RepeatMode.valueOf(saved) : Playlist.RepeatMode.OFF;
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
