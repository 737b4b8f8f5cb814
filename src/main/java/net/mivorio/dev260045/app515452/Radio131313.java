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
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;

/**
 * Radio 131313. Its list comes through Radio131313_PlaylistManager: the saved file, or, with none,
 * the station's arrays expanded (the playlist file read into the streams it names) and saved. The
 * list plays through the bound AudioService, whose broadcasts the controls follow. Track info is
 * looked up with the shared tasks; their results go to this screen's helpers: Radio131313$15 (a
 * live stream's station info), $16 (the tags of a file or an asset), $17 (the item's own title and
 * description) and $18 (nothing to look up).
 */
public class Radio131313 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /** The id that the built, loaded and expanded lists all carry: isSameAs compares it. */
    private static final String PLAYLIST_ID = "Radio131313/radio_playlist_515452_260045_131313";
    private static final String PLAYLIST_FILE = "Radio131313_playlist.json";
    private static final String EXTRA = "net.mivorio.dev260045.app515452.PlaylistManager.extra.";
    private static final int PLAYER_TYPE = 3;
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_INFO = 3;

    private static final MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    // The track info dialog's fields; the helpers fill them.
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private int trackInfoScrollY;
    private View trackInfoView;
    /** The lookup under way while dialog 3 shows. */
    TrackInfoTask<?, ?> trackInfoTask;
    /** The item dialog 3 is getting the info of. */
    AudioItem pendingTrack;
    /** The stream whose station lookup last failed: it is not looked up again. */
    volatile String lastBadHtml;

    private TextView trackTitleView;
    private TextView timeView;
    private View playButton;
    private View pauseButton;
    private RecyclerView recyclerView;
    private MenuItem refreshItem;
    private boolean refreshing;
    private Toast toast;
    private final Handler handler = new Handler();
    private LocalBroadcastManager broadcastManager;

    private AudioService audioService;
    private boolean serviceBound;
    private final ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder<?>) binder).serviceRef.get();
            if (audioService != null && playlist != null) {
                Playlist playing = audioService.getPlaylist();
                // A service with no list takes this one; one on this station keeps its own copy,
                // which the screen then shows.
                if (playing == null || playing.size() == 0) {
                    handOver(playlist);
                }
                else if (playlist.isSameAs(playing)) {
                    playlist = playing;
                    showList();
                }
            }
            updateControls();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            audioService = null;
        }
    };

    /** A paused track blinks its time. */
    private final BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            timeView.setVisibility(timeView.getVisibility() == View.VISIBLE ? View.INVISIBLE : View.VISIBLE);
        }
    });

    /** The time of the playing track, once a second. */
    private final Runnable clock = new Runnable() {
        @Override
        public void run() {
            if (isPlayingPlaylist() && audioService.isPlaying()) {
                timeView.setText(TimeFormatter.format(Math.max(audioService.getPosition(), 0)));
                handler.postDelayed(this, 1000);
            }
        }
    };

    /** The manager's broadcasts: a loaded or expanded list is shown; with none saved, it expands. */
    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String broadcast = Radio131313_PlaylistManager.getActionPrefix() + "broadcast.";
            String action = intent.getAction();
            if ((broadcast + "PLAYLIST_LOADED").equals(action) || (broadcast + "PLAYLIST_EXPANDED").equals(action)) {
                Playlist received = Radio131313_PlaylistManager.getCurrentPlaylist();
                if (received != null) {
                    received.shuffleMode = getShuffleMode();
                    received.repeatMode = getRepeatMode();
                    takeList(received);
                }
                setRefreshing(false);
            }
            else if ((broadcast + "PLAYLIST_NOT_LOADED").equals(action)) {
                expandPlaylist();
            }
            else if ((broadcast + "ERROR").equals(action)) {
                setRefreshing(false);
            }
        }
    };

    /** The service's broadcasts, while it plays this list: title, time and buttons. */
    private final BroadcastReceiver audioReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!isPlayingPlaylist()) {
                return;
            }
            String action = intent.getAction();
            if (AudioService.BROADCAST_STATE_CHANGED.equals(action)) {
                updateControls();
                recyclerView.getAdapter().notifyDataSetChanged();
            }
            else if (AudioService.BROADCAST_NOW_PLAYING_TEXT_CHANGED.equals(action)) {
                String text = intent.getStringExtra(AudioService.EXTRA_NOW_PLAYING_TEXT);
                trackTitleView.setText(text != null && text.length() > 0 ? text : getString(R.string.no_track));
            }
            else if (AudioService.BROADCAST_POSITION_CHANGED.equals(action)) {
                timeView.setText(TimeFormatter.format(intent.getIntExtra(AudioService.EXTRA_SEEK_POSITION, 0)));
            }
            else if (AudioService.BROADCAST_ERROR.equals(action)) {
                trackTitleView.setText(intent.getStringExtra(AudioService.EXTRA_ERROR_MESSAGE));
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
        return getString(R.string.Radio131313_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Radio131313_activity_title);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        broadcastManager = LocalBroadcastManager.getInstance(this);

        // The controls go into the stub; their prev and next buttons call onClick from the layout.
        ViewStub controls = (ViewStub) findViewById(R.id.music_controls);
        controls.setLayoutResource(R.layout.radio_controls);
        controls.setInflatedId(View.NO_ID);
        controls.inflate();
        trackTitleView = (TextView) findViewById(R.id.track_title);
        timeView = (TextView) findViewById(R.id.time_current);
        playButton = findViewById(R.id.play);
        pauseButton = findViewById(R.id.pause);
        playButton.setOnClickListener(this);
        pauseButton.setOnClickListener(this);
        findViewById(R.id.stop).setOnClickListener(this);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(new PlaylistAdapter(this, this, this, null, R.layout.audio_list_row_radio131313));

        if (savedInstanceState != null) {
            String[] info = savedInstanceState.getStringArray("TrackInfo");
            trackInfoTitle = info[0];
            trackInfoArtist = info[1];
            trackInfoAlbum = info[2];
            trackInfoYear = info[3];
            trackInfoShoutcast = info[4];
            trackInfoDescription = info[5];
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY");
            pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
        }

        // The manager's broadcasts are heard for the screen's whole life, so that a list that
        // comes while the screen is away is shown on its return.
        String broadcast = Radio131313_PlaylistManager.getActionPrefix() + "broadcast.";
        IntentFilter filter = new IntentFilter(broadcast + "PLAYLIST_LOADED");
        filter.addAction(broadcast + "PLAYLIST_NOT_LOADED");
        filter.addAction(broadcast + "PLAYLIST_EXPANDED");
        filter.addAction(broadcast + "ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.registerReceiver(playlistReceiver, filter);

        // The station's arrays hold a playlist file, so its list is the manager's: the saved one,
        // of any age, or the arrays expanded when none is saved. The manager takes one request at
        // a time, so a load asked for while it expands reads what the expansion saved.
        refreshing = Radio131313_PlaylistManager.isExpanding(this);
        startService(Radio131313_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE));
    }

    @Override
    protected void onStart() {
        super.onStart();
        Intent intent = new Intent(AudioService.ACTION_START, null, this, AudioService.class);
        intent.putExtra(AudioService.EXTRA_PLAYER_TYPE, PLAYER_TYPE);
        serviceBound = bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);

        IntentFilter filter = new IntentFilter(AudioService.BROADCAST_STATE_CHANGED);
        filter.addAction(AudioService.BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        filter.addAction(AudioService.BROADCAST_POSITION_CHANGED);
        filter.addAction(AudioService.BROADCAST_ERROR);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.registerReceiver(audioReceiver, filter);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The list is saved with its current track, unless the manager is busy with it.
        if (playlist != null && !Radio131313_PlaylistManager.isSavingOrExpanding(this)) {
            Radio131313_PlaylistManager.setCurrentPlaylist(playlist);
            Intent intent = new Intent(Radio131313_PlaylistManager.getActionPrefix() + "action.SAVE", null, this, Radio131313_PlaylistManager.class);
            intent.putExtra(EXTRA + "FILENAME", PLAYLIST_FILE);
            startService(intent);
        }
        broadcastManager.unregisterReceiver(audioReceiver);
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
        }
        audioService = null;
        blinker.stop();
        handler.removeCallbacks(clock);
    }

    @Override
    protected void onDestroy() {
        broadcastManager.unregisterReceiver(playlistReceiver);
        // A lookup reports to this screen: cancelled, it reports nothing once the screen is gone.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (showingTrackInfo && trackInfoView != null) {
            trackInfoScrollY = trackInfoView.findViewById(R.id.scrollview).getScrollY();
        }
        outState.putStringArray("TrackInfo", new String[]{trackInfoTitle, trackInfoArtist, trackInfoAlbum,
                trackInfoYear, trackInfoShoutcast, trackInfoDescription});
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        outState.putInt("TrackInfoScrollY", trackInfoScrollY);
        outState.putParcelable("GettingTrackInfo", pendingTrack);
        outState.putString("LastBad7Html", lastBadHtml);
    }

    // Playlist

    /** Asks the manager to expand the arrays into a new list and save it to the file it loads. */
    private void expandPlaylist() {
        Playlist.Builder template = new Playlist.Builder(this);
        template.id = PLAYLIST_ID;
        template.title = getString(R.string.Radio131313_activity_title);
        template.expandMode = Playlist.ExpandMode.AUTOMATIC;
        template.ownerClassName = getClass().getName();
        Radio131313_PlaylistManager.setCurrentPlaylist(template.build());

        Intent intent = new Intent(Radio131313_PlaylistManager.getActionPrefix() + "action.EXPAND", null, this, Radio131313_PlaylistManager.class);
        intent.putExtra(EXTRA + "FILES_RES_ID", R.array.Radio131313_track_files);
        intent.putExtra(EXTRA + "TITLES_RES_ID", R.array.Radio131313_track_titles);
        intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Radio131313_track_descriptions);
        intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Radio131313_track_types);
        intent.putExtra(EXTRA + "FILENAME", PLAYLIST_FILE);
        intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        startService(intent);
        setRefreshing(true);
    }

    /**
     * Shows a new copy of the list. A service that plays this station, or nothing, gets it too, on
     * the track it is on.
     */
    private void takeList(Playlist list) {
        if (audioService != null) {
            Playlist playing = audioService.getPlaylist();
            if (playing == null || playing.isSameAs(list)) {
                AudioItem current = playing != null ? audioService.getCurrentItem() : null;
                if (current != null) {
                    list.setCurrentIndex(list.indexOf(current.uri));
                }
                handOver(list);
            }
        }
        playlist = list;
        showList();
        updateControls();
    }

    private void handOver(Playlist list) {
        audioService.setPlaylist(list);
        audioService.playerType = PLAYER_TYPE;
        audioService.setAutoResume(false);
    }

    private void showList() {
        ((PlaylistAdapter) recyclerView.getAdapter()).setPlaylist(playlist);
    }

    /** The refresh item's spinner shows while the manager expands the list. */
    private void setRefreshing(boolean on) {
        refreshing = on;
        if (refreshItem != null) {
            if (on) {
                MenuItemCompat.expandActionView(refreshItem);
            }
            else {
                MenuItemCompat.collapseActionView(refreshItem);
            }
        }
    }

    // Playing

    /** True when the bound service holds this station's list: the controls follow it only then. */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /** Plays the track through the service, which is handed this list first. */
    private void play(int index) {
        if (audioService == null || playlist == null) {
            return;
        }
        playlist.setCurrentIndex(index);
        handOver(playlist);
        Intent intent = new Intent(audioService.getPlayAction(), null, this, AudioService.class);
        intent.putExtra(AudioService.EXTRA_TRACK_INDEX, index);
        intent.putExtra(AudioService.EXTRA_PLAYER_TYPE, PLAYER_TYPE);
        startService(intent);
    }

    /** Title, time and buttons as the service has them while it plays this list. */
    private void updateControls() {
        if (!isPlayingPlaylist()) {
            return;
        }
        trackTitleView.setText(audioService.getNowPlayingText());
        int position = audioService.getPosition();
        timeView.setText(TimeFormatter.format(Math.max(position, 0)));
        timeView.setVisibility(View.VISIBLE);
        blinker.stop();
        handler.removeCallbacks(clock);
        if (audioService.isPlaying()) {
            handler.postDelayed(clock, 1000);
        }
        else if (audioService.isPaused()) {
            blinker.start();
        }
        AudioService.PlaybackState state = audioService.getState();
        boolean playing = state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing;
        playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onItemClick(int position) {
        if (position >= 0) {
            play(position);
        }
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.play) {
            if (playlist != null) {
                play(playlist.getCurrentIndex());
            }
        }
        else if (id == R.id.pause || id == R.id.stop) {
            if (audioService != null) {
                String action = id == R.id.pause ? audioService.getPauseAction() : audioService.getStopAction();
                startService(new Intent(action, null, this, AudioService.class));
            }
        }
        else if (id == R.id.prev || id == R.id.next) {
            // The service moves through the list it plays; otherwise only this list's current
            // track moves.
            if (isPlayingPlaylist()) {
                String action = id == R.id.prev ? audioService.getPreviousAction() : audioService.getNextAction();
                startService(new Intent(action, null, this, AudioService.class));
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
            boolean on = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL;
            setShuffleMode(on ? Playlist.ShuffleMode.SHUFFLE : Playlist.ShuffleMode.SEQUENTIAL,
                    on ? R.string.audio_shuffle_is_on : R.string.audio_shuffle_is_off);
        }
        else if (id == R.id.indicator_repeat) {
            // The cycle goes on from the saved mode: one track, all tracks, off.
            Playlist.RepeatMode mode = getRepeatMode();
            if (mode == Playlist.RepeatMode.OFF) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, R.string.repeating_current_song);
            }
            else if (mode == Playlist.RepeatMode.ONE_TRACK) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, R.string.repeating_all_songs);
            }
            else {
                setRepeatMode(Playlist.RepeatMode.OFF, R.string.repeat_is_off);
            }
        }
    }

    // Shuffle and repeat, kept in the preferences that every station screen shares

    private SharedPreferences getPrefs() {
        return getSharedPreferences("net.mivorio.dev260045.app515452.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.ShuffleMode getShuffleMode() {
        String mode = getPrefs().getString("PLAYLIST_MODE", null);
        return mode != null ? Playlist.ShuffleMode.valueOf(mode) : Playlist.ShuffleMode.SEQUENTIAL;
    }

    private Playlist.RepeatMode getRepeatMode() {
        String mode = getPrefs().getString("REPEAT_MODE", null);
        return mode != null ? Playlist.RepeatMode.valueOf(mode) : Playlist.RepeatMode.OFF;
    }

    /** The mode goes to this list and the service's and is saved; a message of 0 shows nothing. */
    private void setShuffleMode(Playlist.ShuffleMode mode, int message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        if (audioService != null && audioService.getPlaylist() != null) {
            audioService.getPlaylist().shuffleMode = mode;
        }
        getPrefs().edit().putString("PLAYLIST_MODE", mode.name()).commit();
        showToast(message);
    }

    private void setRepeatMode(Playlist.RepeatMode mode, int message) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        getPrefs().edit().putString("REPEAT_MODE", mode.name()).commit();
        showToast(message);
    }

    /** One toast, reused, so that quick messages replace each other. */
    private void showToast(int message) {
        if (message != 0) {
            if (toast == null) {
                toast = Toast.makeText(this, message, Toast.LENGTH_SHORT);
            }
            toast.setText(message);
            toast.show();
        }
    }

    // Menus

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.radio_list_options_menu, menu);
        refreshItem = menu.findItem(R.id.refresh);
        setRefreshing(refreshing);
        return super.onCreateOptionsMenu(getMenuInflater(), menu, false);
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
        else if (id == R.id.stop) {
            onClick(findViewById(R.id.stop));
        }
        else if (id == R.id.shuffle_mode_on || id == R.id.shuffle_mode_off) {
            setShuffleMode(id == R.id.shuffle_mode_on ? Playlist.ShuffleMode.SHUFFLE : Playlist.ShuffleMode.SEQUENTIAL, 0);
        }
        else if (id == R.id.repeat_mode_all) {
            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, 0);
        }
        else if (id == R.id.repeat_mode_single) {
            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, 0);
        }
        else if (id == R.id.repeat_mode_off) {
            setRepeatMode(Playlist.RepeatMode.OFF, 0);
        }
        else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // The group id is the action, the item id the row.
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
        if (item != null && menuItem.getGroupId() == 6) {
            pendingTrack = item;
            showDialog(DIALOG_GETTING_INFO);
            return true;
        }
        if (item != null && menuItem.getGroupId() == 4) {
            share(listeningTo(item));
            return true;
        }
        return super.onContextItemSelected(menuItem);
    }

    // Share

    /** What the service plays, or else this list's current track. */
    private String nowPlayingText() {
        if (audioService != null && audioService.isActive() && audioService.getCurrentItem() != null) {
            return listeningTo(audioService.getCurrentItem());
        }
        AudioItem current = playlist != null ? playlist.getCurrentItem() : null;
        return current != null ? listeningTo(current) : "";
    }

    /** "Listening to" the item's title, and a remote item's address. */
    private String listeningTo(AudioItem item) {
        String text = item.isRemote() ? (item.title + " " + item.uri).trim() : item.title;
        return getString(R.string.listening_to, text);
    }

    private void share(String text) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text.length() > 0 ? text
                : getString(R.string.listening_to, AppInfo.getAppName(this, AppInfo.getThemeColor(this))));
        startActivity(intent);
    }

    // Track info

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == DIALOG_TRACK_INFO) {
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
        if (id == DIALOG_GETTING_INFO) {
            // Cancelling the spinner stops the lookup.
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
                    removeDialog(DIALOG_GETTING_INFO);
                }
            });
            return progress;
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO && showingTrackInfo) {
            ((TextView) trackInfoView.findViewById(R.id.title_text)).setText(
                    trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
            showField(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
            showField(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
            showField(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
            showField(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackInfoShoutcast);
            showField(R.id.description_heading, R.id.description_line, R.id.description_text, trackInfoDescription);
            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
            // Posted, so that the offset applies once the text is laid out.
            scrollView.post(new Runnable() {
                @Override
                public void run() {
                    scrollView.scrollTo(0, trackInfoScrollY);
                }
            });
        }
        else if (id == DIALOG_GETTING_INFO) {
            lookUp(pendingTrack);
        }
    }

    /**
     * Starts the lookup of the item's info, its helper taking the result: $15 a live stream's
     * station info, $16 the tags of a file or an asset. A stream whose lookup failed before shows
     * its own info; no item, or an asset that can't be opened, ends with $18's toast. What closes
     * the spinner is posted, as the spinner is not yet showing.
     */
    private void lookUp(AudioItem track) {
        if (track == null) {
            handler.post(new Radio131313$18(this));
        }
        else if (track.trackType.isLiveStream()) {
            if (track.uri.equals(lastBadHtml)) {
                showTrackInfo(track, StationInfo.empty());
            }
            else {
                StreamInfoTask task = new StreamInfoTask(new Radio131313$15(this, track));
                trackInfoTask = task;
                task.execute(track.uri);
            }
        }
        else if (track.isAsset()) {
            // An asset of a list with a folder is in that folder of the assets.
            String name = playlist.folder != null && playlist.folder.length() > 0 ? playlist.folder + "/" + track.uri : track.uri;
            try {
                AssetFileDescriptor asset = getAssets().openFd(name);
                AssetInfoTask task = new AssetInfoTask(new Radio131313$16(this, track));
                trackInfoTask = task;
                task.execute(asset);
            } catch (IOException e) {
                pendingTrack = null;
                handler.post(new Radio131313$18(this));
            }
        }
        else {
            MetadataTask task = new MetadataTask(new Radio131313$16(this, track));
            trackInfoTask = task;
            task.execute(track.uri);
        }
    }

    /** A field's heading, rule and text show only when it has a value. */
    private void showField(int headingId, int lineId, int textId, String value) {
        int visibility = value != null && value.length() > 0 ? View.VISIBLE : View.GONE;
        trackInfoView.findViewById(headingId).setVisibility(visibility);
        trackInfoView.findViewById(lineId).setVisibility(visibility);
        TextView text = (TextView) trackInfoView.findViewById(textId);
        text.setText(value);
        text.setVisibility(visibility);
    }

    /**
     * $15: a live stream's info. Real station info puts the song on air under the item's title and
     * the station's status and listeners below; StationInfo.empty() (compared by identity) leaves
     * the item's own title and description.
     */
    void showTrackInfo(final AudioItem track, final StationInfo info) {
        trackInfoTask = null;
        pendingTrack = null;
        handler.post(new Runnable() {
            @Override
            public void run() {
                removeDialog(DIALOG_GETTING_INFO);
                trackInfoTitle = track.title;
                trackInfoShoutcast = "";
                if (info != null && info != StationInfo.empty()) {
                    String newline = System.getProperty("line.separator");
                    if (info.getSongTitle().length() > 0) {
                        trackInfoTitle += newline + newline + info.getSongTitle();
                    }
                    trackInfoShoutcast = getString(info.serverStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                            + newline + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
                            + newline + getString(R.string.metadata_peak_listeners, info.peakListeners)
                            + newline + getString(R.string.metadata_max_listeners, info.maxListeners)
                            + newline + getString(R.string.metadata_bitrate, info.bitrate);
                }
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = track.description;
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                showDialog(DIALOG_TRACK_INFO);
            }
        });
    }

    // The steps that the helpers $16 and $17 take on this screen.

    /** The spinner's lookup is over: cancelling no longer has a task to stop. */
    void dismissTrackInfoProgress() {
        trackInfoTask = null;
    }

    /** The dialog's views show the new values from their top. */
    void updateTrackInfoViews() {
        trackInfoScrollY = 0;
    }

    /** No track waits for its info any more, so the saved state starts no lookup again. */
    void saveTrackInfoState() {
        pendingTrack = null;
    }
}
