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
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;

/**
 * The station screen of Radio 131369: lists its playlist, plays it through the bound AudioService
 * and follows the service's broadcasts. Its tracks hold a playlist file, so its list is loaded,
 * expanded and saved by Radio131369_PlaylistManager; refresh expands it anew.
 *
 * <p>Track info (dialog 2, with dialog 3 as the spinner of the lookup) runs through the screen's
 * helpers: Radio131369TrackInfoFileListener hears a live stream's station lookup,
 * Radio131369TrackInfoLoadedCallback a file's or an asset's tag lookup, TrackInfoFallbackTask shows
 * a stream with no station info, and TrackInfoErrorTask closes the spinner with a toast when there
 * is no track to look up or its asset can't be opened.
 */
public class Radio131369 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static final String PLAYLIST_ID = "Radio131369/radio_playlist_515452_260045_131369";
    private static final String PLAYLIST_FILE = "Radio131369_playlist.json";
    private static final String MANAGER_EXTRA = "net.mivorio.dev260045.app515452.PlaylistManager.extra.";
    /** The kind of screen that drives the player, as every station screen tells the service. */
    private static final int PLAYER_TYPE = 3;
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int GETTING_TRACK_INFO_DIALOG = 3;
    /** The context menu's groups; the item id is the row's position. */
    private static final int MENU_SHARE = 4;
    private static final int MENU_TRACK_INFO = 6;

    private static final MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /** What the track-info dialog shows, and whether it is up; the helpers set them. */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /** The live stream whose station lookup failed: asked for again, it is shown without one. */
    volatile String lastBadHtml;
    /** The track whose info the spinner waits for, and its lookup. */
    AudioItem pendingTrack;
    TrackInfoTask<?, ?> trackInfoTask;
    private View trackInfoView;

    private RecyclerView recyclerView;
    private TextView trackTitleView;
    private TextView timeView;
    private MenuItem refreshItem;
    private boolean refreshing;
    private final Handler handler = new Handler();
    private LocalBroadcastManager broadcastManager;

    private AudioService audioService;
    private boolean serviceBound;
    private final ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService) ((ServiceBinder<?>) service).serviceRef.get();
            if (playlist != null) {
                showPlaylist(playlist);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            audioService = null;
        }
    };

    /** A paused track blinks its time. */
    private boolean blinkOn;
    private final BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            timeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
            blinkOn = !blinkOn;
        }
    });

    /** Shows the playing time, once a second while the service plays this list. */
    private final Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            handler.removeCallbacks(this);
            if (isPlayingPlaylist()) {
                timeView.setText(TimeFormatter.format(Math.max(audioService.getPosition(), 0)));
                if (audioService.isPlaying()) {
                    handler.postDelayed(this, 1000);
                }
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
                updateNowPlaying();
                recyclerView.getAdapter().notifyDataSetChanged();
            } else if (AudioService.BROADCAST_NOW_PLAYING_TEXT_CHANGED.equals(action)) {
                String text = intent.getStringExtra(AudioService.EXTRA_NOW_PLAYING_TEXT);
                trackTitleView.setText(text != null && text.length() > 0 ? text : getString(R.string.no_track));
            } else if (AudioService.BROADCAST_POSITION_CHANGED.equals(action)) {
                timeView.setText(TimeFormatter.format(intent.getIntExtra(AudioService.EXTRA_SEEK_POSITION, 0)));
            } else if (AudioService.BROADCAST_ERROR.equals(action)) {
                String message = intent.getStringExtra(AudioService.EXTRA_ERROR_MESSAGE);
                if (message != null) {
                    trackTitleView.setText(message);
                }
            }
        }
    };

    /** The manager's broadcasts: a list loaded or expanded is shown; with none saved, it is expanded. */
    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String prefix = Radio131369_PlaylistManager.getActionPrefix() + "broadcast.";
            if ((prefix + "PLAYLIST_LOADED").equals(action) || (prefix + "PLAYLIST_EXPANDED").equals(action)) {
                Playlist loaded = Radio131369_PlaylistManager.getLoadedPlaylist();
                if (loaded != null) {
                    showPlaylist(loaded);
                }
                setRefreshing(false);
            } else if ((prefix + "PLAYLIST_NOT_LOADED").equals(action)) {
                expandPlaylist();
            } else if ((prefix + "ERROR").equals(action)) {
                setRefreshing(false);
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
        return getString(R.string.Radio131369_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio131369_activity_title);

        // The controls go into the stub, which keeps its id; prev and next are wired by the layout.
        ViewStub controls = (ViewStub) findViewById(R.id.music_controls);
        controls.setLayoutResource(R.layout.radio_controls);
        controls.setInflatedId(View.NO_ID);
        controls.inflate();
        findViewById(R.id.play).setOnClickListener(this);
        findViewById(R.id.pause).setOnClickListener(this);
        findViewById(R.id.stop).setOnClickListener(this);
        trackTitleView = (TextView) findViewById(R.id.track_title);
        timeView = (TextView) findViewById(R.id.time_current);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(new PlaylistAdapter(this, this, this, null, R.layout.audio_list_row_radio131369));
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        if (savedInstanceState != null) {
            String[] info = savedInstanceState.getStringArray("TrackInfo");
            trackInfoTitle = info[0];
            trackInfoArtist = info[1];
            trackInfoAlbum = info[2];
            trackInfoYear = info[3];
            trackInfoShoutcast = info[4];
            trackInfoDescription = info[5];
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
        }

        // The station's tracks hold a playlist file, so its list comes from the manager: the saved
        // list, of any age, or, with none, the manager says so and the list is expanded. The
        // manager's broadcasts are heard for the screen's whole life, so a list that comes in while
        // the screen is away is shown on its return.
        String prefix = Radio131369_PlaylistManager.getActionPrefix() + "broadcast.";
        IntentFilter filter = new IntentFilter(prefix + "PLAYLIST_LOADED");
        filter.addAction(prefix + "PLAYLIST_NOT_LOADED");
        filter.addAction(prefix + "PLAYLIST_EXPANDED");
        filter.addAction(prefix + "ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.registerReceiver(playlistReceiver, filter);
        refreshing = Radio131369_PlaylistManager.isExpanding(this);
        startService(Radio131369_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE));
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
        // The list is saved with its current track, unless the manager is saving or expanding it.
        if (playlist != null && !Radio131369_PlaylistManager.isSavingOrExpanding(this)) {
            Radio131369_PlaylistManager.setLoadedPlaylist(playlist);
            Intent intent = new Intent(Radio131369_PlaylistManager.getActionPrefix() + "action.SAVE", null, this, Radio131369_PlaylistManager.class);
            intent.putExtra(MANAGER_EXTRA + "FILENAME", PLAYLIST_FILE);
            startService(intent);
        }
        broadcastManager.unregisterReceiver(audioReceiver);
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
        }
        audioService = null;
        blinker.stop();
        handler.removeCallbacks(progressUpdater);
    }

    @Override
    protected void onDestroy() {
        // A lookup's result, or a helper waiting to run, must not reach the closed screen.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        handler.removeCallbacksAndMessages(null);
        broadcastManager.unregisterReceiver(playlistReceiver);
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putStringArray("TrackInfo", new String[]{trackInfoTitle, trackInfoArtist, trackInfoAlbum,
                trackInfoYear, trackInfoShoutcast, trackInfoDescription});
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putParcelable("GettingTrackInfo", pendingTrack);
    }

    /** Shows a list, with the modes the user chose; the service takes it when it has none or plays another copy of it. */
    private void showPlaylist(Playlist list) {
        playlist = list;
        playlist.ownerClassName = getClass().getName();
        playlist.shuffleMode = getShuffleMode();
        playlist.repeatMode = getRepeatMode();
        if (audioService != null) {
            Playlist playing = audioService.getPlaylist();
            if (playing == null || playing.size() == 0 || playlist.isSameAs(playing)) {
                int index = playlist.indexOf(audioService.getCurrentItem());
                if (index != -1) {
                    playlist.setCurrentIndex(index);
                }
                audioService.setPlaylist(playlist);
                audioService.playerType = PLAYER_TYPE;
                audioService.setAutoResume(false);
            }
        }
        ((PlaylistAdapter) recyclerView.getAdapter()).setPlaylist(playlist);
        updateNowPlaying();
    }

    /** Has the manager expand the station's arrays anew, and save the result. */
    private void expandPlaylist() {
        // The manager fills a template of the list, with the station's id, from the arrays.
        Playlist.Builder template = new Playlist.Builder(this);
        template.id = PLAYLIST_ID;
        template.title = getString(R.string.Radio131369_activity_title);
        template.expandMode = Playlist.ExpandMode.AUTOMATIC;
        Radio131369_PlaylistManager.setLoadedPlaylist(template.build());
        Intent intent = new Intent(Radio131369_PlaylistManager.getActionPrefix() + "action.EXPAND", null, this, Radio131369_PlaylistManager.class);
        intent.putExtra(MANAGER_EXTRA + "FILES_RES_ID", R.array.Radio131369_track_files);
        intent.putExtra(MANAGER_EXTRA + "TITLES_RES_ID", R.array.Radio131369_track_titles);
        intent.putExtra(MANAGER_EXTRA + "DESCRIPTIONS_RES_ID", R.array.Radio131369_track_descriptions);
        intent.putExtra(MANAGER_EXTRA + "TRACK_TYPES_RES_ID", R.array.Radio131369_track_types);
        intent.putExtra(MANAGER_EXTRA + "FILENAME", PLAYLIST_FILE);
        intent.putExtra(MANAGER_EXTRA + "SAVE_AFTER_EXPANDING", true);
        startService(intent);
        setRefreshing(true);
    }

    /** The refresh item's spinner runs while the list is expanded. */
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

    /** True when the bound service plays this station's list. */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /** Brings the title, the time and the play and pause buttons in line with the service. */
    private void updateNowPlaying() {
        boolean mine = isPlayingPlaylist();
        boolean playing = mine && (audioService.isPlaying() || audioService.getState() == AudioService.PlaybackState.Preparing);
        findViewById(R.id.play).setVisibility(playing ? View.GONE : View.VISIBLE);
        findViewById(R.id.pause).setVisibility(playing ? View.VISIBLE : View.GONE);
        blinker.stop();
        timeView.setVisibility(View.VISIBLE);
        if (mine) {
            trackTitleView.setText(audioService.getNowPlayingText());
            if (audioService.isPaused()) {
                blinker.start();
            }
            progressUpdater.run();
        }
    }

    private void playTrack(int index) {
        if (audioService == null || playlist == null || !playlist.isValidIndex(index)) {
            return;
        }
        // The service plays this screen's list, whichever list it played before.
        playlist.setCurrentIndex(index);
        audioService.setPlaylist(playlist);
        audioService.playerType = PLAYER_TYPE;
        audioService.setAutoResume(false);
        Intent intent = new Intent(audioService.getPlayAction(), null, this, AudioService.class);
        intent.putExtra(AudioService.EXTRA_TRACK_INDEX, index);
        intent.putExtra(AudioService.EXTRA_PLAYER_TYPE, PLAYER_TYPE);
        startService(intent);
    }

    /** Steps to the next or previous track: the service's, or the list's own while the service plays another. */
    private void step(boolean forward) {
        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (isPlayingPlaylist()) {
            String action = forward ? audioService.getNextAction() : audioService.getPreviousAction();
            startService(new Intent(action, null, this, AudioService.class));
        } else {
            if (forward) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
            } else {
                playlist.previous();
            }
            recyclerView.getAdapter().notifyDataSetChanged();
        }
    }

    /** The controls, and the toolbar's shuffle and repeat indicators, whose layouts wire them here. */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.play) {
            playTrack(playlist != null ? Math.max(playlist.getCurrentIndex(), 0) : -1);
        } else if (id == R.id.pause && audioService != null) {
            startService(new Intent(audioService.getPauseAction(), null, this, AudioService.class));
        } else if (id == R.id.stop && audioService != null) {
            startService(new Intent(audioService.getStopAction(), null, this, AudioService.class));
        } else if (id == R.id.prev || id == R.id.next) {
            step(id == R.id.next);
        } else if (id == R.id.indicator_shuffle) {
            boolean on = getShuffleMode() != Playlist.ShuffleMode.SHUFFLE;
            setShuffleMode(on ? Playlist.ShuffleMode.SHUFFLE : Playlist.ShuffleMode.SEQUENTIAL,
                    on ? R.string.audio_shuffle_is_on : R.string.audio_shuffle_is_off);
        } else if (id == R.id.indicator_repeat) {
            // Off, one track, all tracks, off again.
            switch (getRepeatMode()) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, R.string.repeating_current_song);
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, R.string.repeating_all_songs);
                    break;
                default:
                    setRepeatMode(Playlist.RepeatMode.OFF, R.string.repeat_is_off);
                    break;
            }
        }
    }

    @Override
    public void onItemClick(int position) {
        playTrack(position);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.radio_list_options_menu, menu);
        // A refresh under way shows its spinner now.
        refreshItem = menu.findItem(R.id.refresh);
        setRefreshing(refreshing);
        return super.onCreateOptionsMenu(getMenuInflater(), menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.refresh) {
            expandPlaylist();
        } else if (id == R.id.share) {
            share(nowPlayingText());
        } else if (id == R.id.shuffle_mode_on) {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, 0);
        } else if (id == R.id.shuffle_mode_off) {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, 0);
        } else if (id == R.id.repeat_mode_all) {
            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, 0);
        } else if (id == R.id.repeat_mode_single) {
            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, 0);
        } else if (id == R.id.repeat_mode_off) {
            setRepeatMode(Playlist.RepeatMode.OFF, 0);
        } else if (id == R.id.stop) {
            onClick(findViewById(R.id.stop));
        } else if (id == R.id.goto_current_track && playlist != null && playlist.getCurrentIndex() != -1) {
            recyclerView.scrollToPosition(playlist.getCurrentIndex());
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /** The modes are kept in the preferences that every station screen shares. */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("net.mivorio.dev260045.app515452.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.ShuffleMode getShuffleMode() {
        return Playlist.ShuffleMode.valueOf(getPrefs().getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
    }

    private Playlist.RepeatMode getRepeatMode() {
        return Playlist.RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    }

    /** Sets the mode on this list and on the one the service plays, and keeps it. */
    private void setShuffleMode(Playlist.ShuffleMode mode, int toastResId) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        if (audioService != null && audioService.getPlaylist() != null) {
            audioService.getPlaylist().shuffleMode = mode;
        }
        getPrefs().edit().putString("PLAYLIST_MODE", mode.name()).commit();
        if (toastResId != 0) {
            Toast.makeText(this, toastResId, Toast.LENGTH_SHORT).show();
        }
    }

    private void setRepeatMode(Playlist.RepeatMode mode, int toastResId) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        getPrefs().edit().putString("REPEAT_MODE", mode.name()).commit();
        if (toastResId != 0) {
            Toast.makeText(this, toastResId, Toast.LENGTH_SHORT).show();
        }
    }

    /** What plays now, with a remote track's address; else the list's current track; else the app's name. */
    private String nowPlayingText() {
        if (audioService != null && audioService.isActive()) {
            AudioItem item = audioService.getCurrentItem();
            String text = getString(R.string.listening_to, audioService.getNowPlayingText());
            return item != null && item.isRemote() ? text + " " + item.uri : text;
        }
        if (playlist != null && playlist.getCurrentItem() != null) {
            return itemText(playlist.getCurrentItem());
        }
        return getString(R.string.listening_to, AppInfo.getAppName(this, AppInfo.getThemeColor(this)));
    }

    /** E.g. "Listening to Song (Album, Artist, 1999) http://…": the tags it has, and a remote track's address. */
    private String itemText(AudioItem item) {
        StringBuilder text = new StringBuilder(item.title != null && item.title.length() > 0 ? item.title : item.uri);
        String tags = "";
        for (String tag : new String[]{item.album, item.artist, item.year}) {
            if (tag != null && tag.length() > 0) {
                tags += (tags.length() > 0 ? ", " : "") + tag;
            }
        }
        if (tags.length() > 0) {
            text.append(" (").append(tags).append(")");
        }
        if (item.isRemote() && item.title != null && item.title.length() > 0) {
            text.append(" ").append(item.uri);
        }
        return getString(R.string.listening_to, text);
    }

    private void share(String text) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        startActivity(intent);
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
    public boolean onContextItemSelected(MenuItem menuItem) {
        int index = menuItem.getItemId();
        AudioItem item = playlist != null && playlist.isValidIndex(index) ? playlist.getItem(index) : null;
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

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == TRACK_INFO_DIALOG) {
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            flipTrackInfoStrings();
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
            // Cancelled, the lookup stops and a late result shows nothing.
            ProgressDialog progress = new ProgressDialog(this);
            progress.setMessage(getString(R.string.getting_track_info));
            progress.setIndeterminate(true);
            progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                    }
                    trackInfoTask = null;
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
        if (id == GETTING_TRACK_INFO_DIALOG) {
            lookUpTrackInfo();
        }
    }

    /**
     * Starts the pending track's lookup with the helpers as its receivers: a live stream's station,
     * or a file's or an asset's tags. What can't be looked up goes to the helpers, posted, as the
     * spinner is still being shown.
     */
    private void lookUpTrackInfo() {
        AudioItem track = pendingTrack;
        if (track == null) {
            handler.post(new TrackInfoErrorTask(this));
        } else if (track.trackType.isLiveStream()) {
            if (track.uri.equals(lastBadHtml)) {
                getArtAndShowTrackInfoDialog(track, StationInfo.empty());
            } else {
                StreamInfoTask task = new StreamInfoTask(new Radio131369TrackInfoFileListener(this, track));
                trackInfoTask = task;
                task.execute(track.uri);
            }
        } else if (track.isAsset()) {
            String name = playlist.folder != null && playlist.folder.length() > 0 ? playlist.folder + "/" + track.uri : track.uri;
            try {
                AssetFileDescriptor asset = getAssets().openFd(name);
                AssetInfoTask task = new AssetInfoTask(new Radio131369TrackInfoLoadedCallback(this, track));
                trackInfoTask = task;
                task.execute(asset);
            } catch (IOException e) {
                pendingTrack = null;
                handler.post(new TrackInfoErrorTask(this));
            }
        } else {
            MetadataTask task = new MetadataTask(new Radio131369TrackInfoLoadedCallback(this, track));
            trackInfoTask = task;
            task.execute(track.uri);
        }
    }

    // The steps the helpers take once a lookup has ended.

    /** The lookup that the spinner waited on is over. */
    void createDialog() {
        trackInfoTask = null;
    }

    /** No track waits for its info any more. */
    void createAlbumArt() {
        pendingTrack = null;
    }

    /** Puts the track-info strings into the dialog's rows, once it has been made; a row with none is hidden. */
    void flipTrackInfoStrings() {
        if (trackInfoView == null) {
            return;
        }
        ((TextView) trackInfoView.findViewById(R.id.title_text)).setText(
                trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
        showRow(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
        showRow(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
        showRow(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
        showRow(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackInfoShoutcast);
        showRow(R.id.description_heading, R.id.description_line, R.id.description_text, trackInfoDescription);
        trackInfoView.scrollTo(0, 0);
    }

    private void showRow(int headingId, int lineId, int textId, String value) {
        int visibility = value != null && value.length() > 0 ? View.VISIBLE : View.GONE;
        trackInfoView.findViewById(headingId).setVisibility(visibility);
        trackInfoView.findViewById(lineId).setVisibility(visibility);
        TextView text = (TextView) trackInfoView.findViewById(textId);
        text.setText(value);
        text.setVisibility(visibility);
    }

    /**
     * Shows a live stream's station info: the song on air under the item's title, and the station's
     * status and listeners. With none ({@link StationInfo#empty()}), the item's own info.
     */
    void getArtAndShowTrackInfoDialog(final AudioItem item, final StationInfo info) {
        if (info == null || info == StationInfo.empty()) {
            handler.post(new TrackInfoFallbackTask(this, item));
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                removeDialog(GETTING_TRACK_INFO_DIALOG);
                createDialog();
                createAlbumArt();
                String song = info.getSongTitle();
                trackInfoTitle = song.length() > 0 ? item.title + "\n\n" + song : item.title;
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoShoutcast = getString(info.serverStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                        + "\n" + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
                        + "\n" + getString(R.string.metadata_peak_listeners, info.peakListeners)
                        + "\n" + getString(R.string.metadata_max_listeners, info.maxListeners)
                        + "\n" + getString(R.string.metadata_bitrate, info.bitrate);
                trackInfoDescription = item.description;
                flipTrackInfoStrings();
                showingTrackInfo = true;
                showDialog(TRACK_INFO_DIALOG);
            }
        });
    }
}
