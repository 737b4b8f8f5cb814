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
import android.widget.ImageButton;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;

/**
 * Radio131421's station screen. Its list comes through Radio131421_PlaylistManager (the saved
 * file, or the station's arrays expanded and saved anew) and plays through the bound AudioService,
 * whose broadcasts keep the title, time and buttons up to date. A row's track info is looked up
 * with the shared tasks and taken by this screen's helpers: Radio131421$15 (a live stream's
 * station info), $16 (a file's or an asset's tags), $17 (the item's own title and description)
 * and $18 (nothing to look up).
 */
public class Radio131421 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /** The built, the loaded and the expanded list all carry this id, which isSameAs compares. */
    private static final String PLAYLIST_ID = "Radio131421/radio_playlist_515452_260045_131421";
    private static final String PLAYLIST_FILE = "Radio131421_playlist.json";
    private static final String EXTRA = "net.mivorio.dev260045.app515452.PlaylistManager.extra.";
    private static final int PLAYER_TYPE = 3;

    private static MivorioActivity.ParentChecker compatHelper = new MivorioActivity.ParentChecker();

    private TextView trackTitleView;
    private TextView timeCurrentView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private RecyclerView recyclerView;
    private String statusText;
    private Toast toast;
    private final Handler handler = new Handler();

    // What the track info dialog (2) shows; the helpers fill these.
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    private View trackInfoView;
    /** The item whose info the progress dialog (3) is getting, and the lookup under way for it. */
    AudioItem pendingTrack;
    TrackInfoTask<?, ?> trackInfoTask;
    /** The stream whose status page last failed: asked again, it shows the item's own info. */
    volatile String lastBadHtml;

    private boolean playlistExpandable;
    private MenuItem refreshItem;
    /** A refresh began before the menu was made: its spinner shows once the menu is there. */
    private boolean refreshPending;

    private LocalBroadcastManager localBroadcastManager;
    private PlaylistReceiver playlistReceiver;
    private AudioReceiver audioReceiver;

    private AudioService audioService;
    private boolean serviceBound;
    private boolean bindRequested;
    private final ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            if (playlist != null) {
                // A service with no list takes this one; one already on this station keeps its copy,
                // which the screen then shows, so that the rows show what plays.
                Playlist svcList = audioService.getPlaylist();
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
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
            audioService = null;
        }
    };

    /** The time blinks while the track is paused. */
    private final BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            timeCurrentView.setVisibility(timeCurrentView.getVisibility() == View.VISIBLE ? View.INVISIBLE : View.VISIBLE);
        }
    });

    /** The time goes on once a second while the service plays this list. */
    private final Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (isPlayingPlaylist() && audioService.isPlaying()) {
                setTimeText(audioService.getPosition());
                handler.postDelayed(this, 1000);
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
        return compatHelper.isReachable(this, "material");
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
        return getString(R.string.Radio131421_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio131421_activity_title);

        // The controls go into the stub, keeping their own id; prev and next call onClick from the
        // layout, the others are wired here.
        ViewStub controls = (ViewStub) findViewById(R.id.music_controls);
        controls.setLayoutResource(R.layout.radio_controls);
        controls.setInflatedId(View.NO_ID);
        controls.inflate();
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

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY");
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
        }

        // A list with a playlist file in it comes from the manager: its saved copy, or, with none,
        // the arrays expanded (see PLAYLIST_NOT_LOADED). Any other list is built here.
        playlistExpandable = Playlist.isExpandable(this, R.array.Radio131421_track_types, R.array.Radio131421_track_files);
        if (playlistExpandable) {
            if (Radio131421_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
            startService(Radio131421_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE));
        }
        else {
            playlist = newPlaylistBuilder().addTracks(this, R.array.Radio131421_track_files, R.array.Radio131421_track_titles,
                    R.array.Radio131421_track_descriptions, R.array.Radio131421_track_types).build();
            refreshList();
        }
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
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
            audioReceiver = new AudioReceiver();
            localBroadcastManager.registerReceiver(audioReceiver, filter);
        }
        if (playlistReceiver == null) {
            String broadcast = Radio131421_PlaylistManager.getActionPrefix() + "broadcast.";
            IntentFilter filter = new IntentFilter(broadcast + "PLAYLIST_LOADED");
            filter.addAction(broadcast + "PLAYLIST_NOT_LOADED");
            filter.addAction(broadcast + "PLAYLIST_EXPANDED");
            filter.addAction(broadcast + "ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistReceiver();
            localBroadcastManager.registerReceiver(playlistReceiver, filter);
        }
        updateNowPlaying();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The list is saved with its current track, unless the manager is writing it itself.
        if (playlistExpandable && playlist != null && !Radio131421_PlaylistManager.isSavingOrExpanding(this)) {
            Radio131421_PlaylistManager.setCurrentPlaylist(playlist);
            Intent intent = new Intent(Radio131421_PlaylistManager.getActionPrefix() + "action.SAVE", null, this, Radio131421_PlaylistManager.class);
            intent.putExtra(EXTRA + "FILENAME", PLAYLIST_FILE);
            startService(intent);
        }
        if (serviceBound || bindRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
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
        // A lookup still under way would report to a screen that is gone.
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
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        outState.putParcelable("GettingTrackInfo", pendingTrack);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        if (showingTrackInfo && trackInfoView != null) {
            trackInfoScrollY = trackInfoView.findViewById(R.id.scrollview).getScrollY();
        }
        outState.putInt("TrackInfoScrollY", trackInfoScrollY);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == 2) {
            // The track info; closed either way, it is no longer showing.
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
            // "Getting track info": cancelling it drops the lookup.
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
            lookUpTrackInfo(pendingTrack);
        }
    }

    /**
     * Starts the lookup that the progress dialog waits for, a helper taking its end: a live
     * stream's station info goes to $15, a file's or an asset's tags to $16. A stream whose lookup
     * failed before shows the item's own info ($17); no item, or an asset that can't be opened,
     * ends with $18's toast. Those two are posted, as the dialog is still being shown.
     */
    private void lookUpTrackInfo(AudioItem track) {
        if (track == null) {
            handler.post(new Radio131421$18(this));
        }
        else if (track.trackType.isLiveStream()) {
            if (track.uri.equals(lastBadHtml)) {
                handler.post(new Radio131421$17(this, track));
            }
            else {
                StreamInfoTask task = new StreamInfoTask(new Radio131421$15(this, track));
                trackInfoTask = task;
                task.execute(track.uri);
            }
        }
        else if (track.isAsset()) {
            // An asset may be in a folder of the assets: folder "radio" and "a.mp3" open "radio/a.mp3".
            String name = playlist.folder != null && playlist.folder.length() > 0 ? playlist.folder + "/" + track.uri : track.uri;
            try {
                AssetFileDescriptor asset = getAssets().openFd(name);
                AssetInfoTask task = new AssetInfoTask(new Radio131421$16(this, track));
                trackInfoTask = task;
                task.execute(asset);
            } catch (IOException e) {
                pendingTrack = null;
                handler.post(new Radio131421$18(this));
            }
        }
        else {
            MetadataTask task = new MetadataTask(new Radio131421$16(this, track));
            trackInfoTask = task;
            task.execute(track.uri);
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

    /** A live stream's info: the song on air under the item's title, and the station's figures. */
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

    /** $15: the station info came for the item. */
    static void access$3100(Radio131421 radio, AudioItem item, StationInfo info) {
        radio.showTrackInfo(item, info);
    }

    /** $16, $17: the lookup is over. */
    static void access$5300(Radio131421 radio) {
        radio.trackInfoTask = null;
    }

    /** $16, $17: the dialog about to show starts at its top. */
    static void access$5000(Radio131421 radio) {
        radio.trackInfoScrollY = 0;
    }

    /** $16, $17: no item waits for its info any more. */
    static void access$5500(Radio131421 radio) {
        radio.pendingTrack = null;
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
            // The service moves the track of the list it plays; otherwise only this list's current
            // track moves.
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
        }
        else if (id == R.id.indicator_shuffle) {
            boolean on = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL;
            setShuffleMode(on ? Playlist.ShuffleMode.SHUFFLE : Playlist.ShuffleMode.SEQUENTIAL);
            showToast(getString(on ? R.string.audio_shuffle_is_on : R.string.audio_shuffle_is_off));
        }
        else if (id == R.id.indicator_repeat) {
            // Each tap goes on from the saved mode: one track, all tracks, off.
            switch (getRepeatMode()) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
                    showToast(getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
                    showToast(getString(R.string.repeating_all_songs));
                    break;
                default:
                    setRepeatMode(Playlist.RepeatMode.OFF);
                    showToast(getString(R.string.repeat_is_off));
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
        // Only a list with something to expand is refreshed.
        if (playlistExpandable) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshPending) {
                showRefreshAction();
            }
        }
        else {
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
        else if (id == R.id.share) {
            // What the service plays, with a remote track's address; else the list's current item.
            String text = "";
            if (audioService != null && audioService.isActive()) {
                AudioItem current = audioService.getCurrentItem();
                text = current != null ? nowPlayingText(current) : "";
            }
            else if (playlist != null && playlist.getCurrentItem() != null) {
                text = nowPlayingText(playlist.getCurrentItem());
            }
            share(text);
        }
        else if (id == R.id.shuffle_mode_on || id == R.id.shuffle_mode_off) {
            setShuffleMode(id == R.id.shuffle_mode_on ? Playlist.ShuffleMode.SHUFFLE : Playlist.ShuffleMode.SEQUENTIAL);
        }
        else if (id == R.id.repeat_mode_all || id == R.id.repeat_mode_single || id == R.id.repeat_mode_off) {
            setRepeatMode(id == R.id.repeat_mode_all ? Playlist.RepeatMode.ALL_TRACKS
                    : id == R.id.repeat_mode_single ? Playlist.RepeatMode.ONE_TRACK : Playlist.RepeatMode.OFF);
        }
        else if (id == R.id.stop) {
            onClick(findViewById(R.id.stop));
        }
        else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // The group is the action, the item id the row.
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
            showDialog(3);
            return true;
        }
        if (item != null && menuItem.getGroupId() == 4) {
            share(nowPlayingText(item));
            return true;
        }
        return super.onContextItemSelected(menuItem);
    }

    /** "Listening to" the item's title, and a remote item's address. */
    private String nowPlayingText(AudioItem item) {
        String text = item.isRemote() ? (item.title + " " + item.uri).trim() : item.title;
        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    private void share(String text) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text.length() > 0 ? text : getString(R.string.listening_to, getString(R.string.Radio131421_activity_title)));
        startActivity(intent);
    }

    /** A list with this station's id, title and saved modes. */
    private Playlist.Builder newPlaylistBuilder() {
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.id = PLAYLIST_ID;
        builder.title = getString(R.string.Radio131421_activity_title);
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        return builder;
    }

    /**
     * Has the manager expand the station's arrays anew, on a list that gives the id and title, and
     * save the result where the next opening loads it.
     */
    private void expandPlaylist() {
        Radio131421_PlaylistManager.setCurrentPlaylist(newPlaylistBuilder().build());
        Intent intent = new Intent(Radio131421_PlaylistManager.getActionPrefix() + "action.EXPAND", null, this, Radio131421_PlaylistManager.class);
        intent.putExtra(EXTRA + "FILES_RES_ID", R.array.Radio131421_track_files);
        intent.putExtra(EXTRA + "TITLES_RES_ID", R.array.Radio131421_track_titles);
        intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Radio131421_track_descriptions);
        intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Radio131421_track_types);
        intent.putExtra(EXTRA + "FILENAME", PLAYLIST_FILE);
        intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    private void showRefreshAction() {
        refreshPending = refreshItem == null;
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
        }
    }

    private void hideRefreshAction() {
        refreshPending = false;
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
    }

    private void refreshList() {
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio131421));
        }
        else {
            ((PlaylistAdapter) recyclerView.getAdapter()).setPlaylist(playlist);
        }
    }

    /** A new copy of this station's list takes over in the service on the track that it plays. */
    private void syncServicePlaylist(Playlist newList) {
        Playlist svcList = audioService != null ? audioService.getPlaylist() : null;
        if (svcList != null && newList.isSameAs(svcList)) {
            AudioItem svcItem = audioService.getCurrentItem();
            if (svcItem != null) {
                int index = newList.indexOf(svcItem);
                newList.setCurrentIndex(index != -1 ? index : newList.indexOf(svcItem.uri));
            }
            audioService.setPlaylist(newList);
        }
    }

    /** Hands this list to the service, so that it plays this station's track. */
    private void playTrack(int index) {
        if (playlist == null || audioService == null) {
            Toast.makeText(this, playlist == null ? R.string.error_no_playlist : R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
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

    /** The controls follow the service only while it holds this station's list. */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    private void updateNowPlaying() {
        if (isPlayingPlaylist()) {
            setTrackTitle(audioService.getNowPlayingText());
            setTimeText(audioService.getPosition());
            handler.removeCallbacks(progressUpdater);
            if (audioService.isPlaying()) {
                handler.postDelayed(progressUpdater, 1000);
            }
            else if (audioService.isPaused()) {
                blinker.start();
            }
            updatePlayButtons(audioService.isPlaying());
        }
    }

    /** Pause shows while the service plays this list, play otherwise. */
    private void updatePlayButtons(boolean playing) {
        playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
    }

    private void setTimeText(int millis) {
        timeCurrentView.setText(TimeFormatter.format(Math.max(millis, 0)));
    }

    /** The text is kept, so that it outlives the screen's recreation. */
    private void setTrackTitle(String title) {
        statusText = title;
        trackTitleView.setText(title);
    }

    /** One toast, reused, so that quick messages replace each other. */
    private void showToast(String message) {
        if (toast == null) {
            toast = Toast.makeText(this, message, Toast.LENGTH_SHORT);
        }
        toast.setText(message);
        toast.show();
    }

    private SharedPreferences getPrefs() {
        return getSharedPreferences("net.mivorio.dev260045.app515452.AudioActivity", Context.MODE_PRIVATE);
    }

    /** The mode saved under PLAYLIST_MODE, or SEQUENTIAL. */
    private Playlist.ShuffleMode getShuffleMode() {
        String saved = getPrefs().getString("PLAYLIST_MODE", null);
        return saved != null ? Playlist.ShuffleMode.valueOf(saved) : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /** The mode saved under REPEAT_MODE, or OFF. */
    private Playlist.RepeatMode getRepeatMode() {
        String saved = getPrefs().getString("REPEAT_MODE", null);
        return saved != null ? Playlist.RepeatMode.valueOf(saved) : Playlist.RepeatMode.OFF;
    }

    /** The mode goes to this list and the service's, and is saved under PLAYLIST_MODE. */
    private void setShuffleMode(Playlist.ShuffleMode mode) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        if (audioService != null && audioService.getPlaylist() != null) {
            audioService.getPlaylist().shuffleMode = mode;
        }
        getPrefs().edit().putString("PLAYLIST_MODE", mode.name()).commit();
    }

    /** The mode goes to this list and the service's, and is saved under REPEAT_MODE. */
    private void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        getPrefs().edit().putString("REPEAT_MODE", mode.name()).commit();
    }

    /** Follows the manager: the list it loaded or expanded shows, with the saved modes. */
    private class PlaylistReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String broadcast = Radio131421_PlaylistManager.getActionPrefix() + "broadcast.";
            if ((broadcast + "PLAYLIST_EXPANDED").equals(action) || (broadcast + "PLAYLIST_LOADED").equals(action)) {
                Playlist received = Radio131421_PlaylistManager.getCurrentPlaylist();
                if (received != null) {
                    received.shuffleMode = getShuffleMode();
                    received.repeatMode = getRepeatMode();
                    received.ownerClassName = Radio131421.class.getName();
                    syncServicePlaylist(received);
                    playlist = received;
                    refreshList();
                    updateNowPlaying();
                }
                // The spinner stays only while the manager still expands (a refresh asked after this).
                if (!Radio131421_PlaylistManager.isExpanding(Radio131421.this)) {
                    hideRefreshAction();
                }
            }
            else if ((broadcast + "PLAYLIST_NOT_LOADED").equals(action)) {
                // No saved list yet (or one that can't be read): the arrays are expanded and saved.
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
    private class AudioReceiver extends BroadcastReceiver {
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
                else if (state == AudioService.PlaybackState.Playing) {
                    updateNowPlaying();
                }
                else {
                    setTimeText(0);
                }
                updatePlayButtons(state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing);
                recyclerView.getAdapter().notifyDataSetChanged();
            }
            else if (AudioService.BROADCAST_POSITION_CHANGED.equals(action)) {
                setTimeText(intent.getIntExtra(AudioService.EXTRA_SEEK_POSITION, 0));
            }
            else if (AudioService.BROADCAST_NOW_PLAYING_TEXT_CHANGED.equals(action)) {
                String text = intent.getStringExtra(AudioService.EXTRA_NOW_PLAYING_TEXT);
                setTrackTitle(text != null && text.length() > 0 ? text : getString(R.string.no_track));
            }
            else if (AudioService.BROADCAST_ERROR.equals(action)) {
                String message = intent.getStringExtra(AudioService.EXTRA_ERROR_MESSAGE);
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }
}
