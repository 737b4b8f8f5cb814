/*
 * Runs a radio playlist screen: it shows the tracks in a RecyclerView, drives playback through a
 * bound AudioService and keeps per-track download records in step through a bound
 * AudioCacheService. onCreate either builds the playlist straight from resource arrays or asks
 * Radio131287_PlaylistManager to load or expand it. The manager answers with local broadcasts,
 * which PlaylistManagerReceiver turns into the playlist field, the adapter contents and the
 * service's copy. onStart binds both services and registers three receivers, and onStop saves the
 * playlist, cancels the cache sync, unbinds and unregisters, so service and receiver fields are
 * only valid between the two. Autoplay, ringtone permission requests and the track info lookup
 * each keep their pending state in fields that survive across callbacks, dialogs and saved
 * instance state until the step that consumes them clears them.
 */
package net.mivorio.dev260045.app515452;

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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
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

public class Radio131287
extends MivorioActivity
implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Static, so every instance shares one checker; isParentReachable asks it whether the parent
     * screen can be reached.
     */
    private static MivorioActivity.ParentChecker helper;
    private static boolean autoStart;
    /**
     * The track list; playTrack, onClick and the receivers read its adapter, and onCreate calls
     * setHasFixedSize on it without a null check, so the layout must provide R.id.recycler.
     */
    protected RecyclerView recyclerView;
    /**
     * Source and target of the scroll position: saveListState stores the first fully visible row
     * under "listIndex" and bindPlaylistAdapter scrolls back to it.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * -1 until onCreate fills it from the app theme; it is also passed to AppInfo.getAppName when
     * a share text falls back to the app name.
     */
    int accentColor;
    /**
     * Last swatch colour from onToolbarSwatchReady, painted as the background of the controls bar.
     */
    private int toolbarColor;
    /**
     * Set when hideRefreshAction runs before the options menu exists, so that onCreateOptionsMenu
     * can repeat it; showRefreshAction clears it, and it is kept across restarts in the saved
     * state.
     */
    private boolean progressWhenReady;
    /**
     * Whether the options menu keeps the refresh item; set for expandable playlists and restored
     * from "NeedRefreshAction".
     */
    private boolean needRefresh;
    /**
     * True when the resource arrays need the playlist manager to expand them; the playlist is then
     * loaded from or saved to Radio131287_playlist.json, saved in onStop and reloaded or expanded
     * again in onRestart.
     */
    private boolean playlistExpandable;
    private LocalBroadcastManager broadcastManager;
    /**
     * Last text passed to setTrackTitle, saved as "StatusText"; the Stopped and now-playing
     * handlers compare it with the no-track string before clearing the title.
     */
    private String statusText;
    /**
     * The ringtone menu group (1, 2 or 3) waiting for a permission, which is also used as the
     * runtime permission request code; -1 when nothing is pending. It is set and cleared together
     * with pendingTrackIndex.
     */
    private int permissionRequestCode;
    /**
     * Playlist index of the track waiting for that permission; -1 when none.
     */
    private int pendingTrackIndex;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Bound cache service, set in cacheConnection and null before the first bind; several context
     * menu actions fall back to sending an intent to the service while it is null.
     */
    private AudioCacheService audioCacheService;
    /**
     * True between the cache connection callback and onStop or a disconnect; onStart binds only
     * when it is false.
     */
    private boolean cacheBound;
    /**
     * The running cache sync; startCacheSync cancels an earlier one so only the latest pass runs,
     * and onStop cancels it.
     */
    private SyncCacheTask syncTask;
    private PlayerMode playerMode;
    /**
     * One Toast reused by showToast, so a new message replaces the text of the one on screen
     * instead of queuing another toast.
     */
    private Toast toast;
    /**
     * When true and autoPlayTrack is -1, the first track is played as soon as both the playlist
     * and the service are there.
     */
    private boolean autoPlayPending;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 for none; it is consumed
     * by whichever of onServiceConnected or bindPlaylistAdapter runs with both playlist and
     * service available, and then reset.
     */
    private int autoPlayTrack;
    /**
     * The refresh menu item, null while the menu is not built or when refresh was removed; its
     * action view is expanded while the manager expands the playlist and collapsed when that
     * finishes or fails.
     */
    private MenuItem refreshMenuItem;
    private boolean configChanging;
    /**
     * Colour applied to the control icons and texts by applyTheme; the constructor's starting
     * value is replaced when a colour is forced or the toolbar theme attribute resolves.
     */
    private int textColor;
    /**
     * Derived in applyTheme from the toolbar colour and textColor.
     */
    private int tintColor;
    /**
     * The control views are looked up lazily and again while null, so the lookups work both before
     * and after the controls stub is inflated.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Time label; it is also the view that blinks while paused and the one that reposts
     * progressUpdater when there is no seek bar.
     */
    private TextView timeCurrentView;
    /**
     * Cached title view; playTrack and onStop set it to null, which makes refreshPlaybackUi load
     * the service's now-playing text again.
     */
    private TextView trackTitleView;
    /**
     * Looked up by resetProgress; onStop drops it so a recreated layout is found again.
     */
    private SeekBar seekBar;
    /**
     * Bound playback service, set by playlistConnection and cleared in onDestroy; commands check
     * it for null because binding completes asynchronously.
     */
    private AudioService audioService;
    /**
     * True between onServiceConnected and onStop or a disconnect.
     */
    private boolean serviceBound;
    /**
     * Set when bindService is called and cleared in onStop, so onStart and playTrack do not bind a
     * second time while a bind is still pending.
     */
    private boolean serviceBindRequested;
    /**
     * These flags decide which context menu entries are offered, and onContextItemSelected checks
     * them again before acting.
     */
    private boolean ringtoneMenuEnabled;
    private boolean notificationMenuEnabled;
    private boolean alarmMenuEnabled;
    private boolean shareMenuEnabled;
    /**
     * When true the share item is shown in the toolbar, otherwise it is removed from the menu.
     */
    private boolean shareActionEnabled;
    /**
     * Content view of dialog 2, inflated in onCreateDialog; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    private AudioCacheApi infoTask;
    /**
     * The running metadata or station lookup started by onPrepareDialog for dialog 3; cancelled
     * when the progress dialog is cancelled or the activity is destroyed.
     */
    TrackInfoTask pendingTrackTask;
    /**
     * Compared by isNewBadHtml with a stream uri: when they are equal, dialog 3 shows empty
     * station info straight away instead of starting a lookup. Kept across restarts as
     * "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * Item whose info dialog 3 is fetching; saved as "GettingTrackInfo" so that after a restart
     * onPrepareDialog can start the lookup again, and cleared once results are shown or the lookup
     * is cancelled.
     */
    AudioItem pendingTrackItem;
    /**
     * True while dialog 2 is meant to be open; its OK and cancel handlers clear it, and
     * onSaveInstanceState saves it together with the scroll offset.
     */
    boolean showingTrackInfo;
    /**
     * Phase of the paused blink: each tick shows the time label when true, hides it when false,
     * then flips the phase.
     */
    private boolean titleBlinkVisible;
    /**
     * Created with the activity and bound to its thread; showTrackInfo and the error paths post
     * their dialog work through it.
     */
    private final Handler handler;
    private BlinkTimer blinkTimer;
    private int displayRotation;
    /**
     * Vertical scroll of the info dialog's text, read from the view on save and applied after the
     * dialog is laid out; reset to 0 for each newly shown dialog.
     */
    int trackInfoScrollY;
    /**
     * Texts shown by dialog 2; an empty or null value hides that section together with its heading
     * and divider.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Refreshes the time label and seek bar once and reposts itself every second while the service
     * is playing.
     */
    private Runnable progressUpdater;
    /**
     * Playback service connection; its callbacks reconcile the service's playlist with this
     * screen's and run a pending autoplay.
     */
    private ServiceConnection playlistConnection;
    /**
     * Cache service connection; once connected it sets up the cache files and starts a sync.
     */
    private ServiceConnection cacheConnection;

    static {
        // Runs once when the class is loaded, before any instance exists.
        Radio131287.helper = new MivorioActivity.ParentChecker();
        Radio131287.autoStart = true;
    }

    /**
     * Sets the -1 markers that mean no accent colour, no pending permission request and no
     * autoplay track, and builds the callbacks that the lifecycle methods later hand to
     * bindService, BlinkTimer and postDelayed.
     */
    public Radio131287() {
        super();
        this.accentColor = -1;
        this.permissionRequestCode = -1;
        this.pendingTrackIndex = -1;
        this.playerMode = PlayerMode.STREAM;
        this.toast = null;
        this.textColor = -536870913;
        this.tintColor = -536870913;
        this.serviceBound = false;
        this.serviceBindRequested = false;
        this.ringtoneMenuEnabled = false;
        this.notificationMenuEnabled = false;
        this.alarmMenuEnabled = false;
        this.shareMenuEnabled = true;
        this.shareActionEnabled = true;
        this.titleBlinkVisible = false;
        // Handler() binds to the looper of the calling thread; activities are constructed on the
        // main thread, so posted work runs there.
        this.handler = new Handler();
        this.displayRotation = -1;
        this.autoPlayTrack = -1;
        this.playlistConnection = new ServiceConnection() {

            @Override
            public final void onServiceConnected(ComponentName name, IBinder binder) {
                // The service instance is taken from the binder's serviceRef; a null result leaves
                // audioService null, and the playlist work below is then skipped.
                Radio131287.this.audioService = ((AudioService) (((ServiceBinder) binder).serviceRef.get()));
                Radio131287.this.serviceBound = true;
                // The controls are updated first, then the blink restarts if the service holds
                // this playlist paused, for example when coming back to a paused station.
                Radio131287.this.refreshPlaybackUi();
                if((Radio131287.this.audioService != null) && (Radio131287.this.isPlayingCurrentPlaylist()) && (Radio131287.this.audioService.getState() == AudioService.PlaybackState.Paused)) {
                    Radio131287.this.startBlinking();
                }

                // Three outcomes: the service holds a non-empty playlist that isSameAs this
                // screen's, so the screen adopts the service's instance; the service holds
                // nothing, so it receives this screen's; or it holds a different non-empty
                // playlist, which is left untouched.
                if((Radio131287.this.playlist != null) && (Radio131287.this.audioService != null)) {
                    Playlist loadedPlaylist = Radio131287.this.audioService.getPlaylist();
                    if((loadedPlaylist != null) && (loadedPlaylist.size() != 0)) {
                        if(Radio131287.this.playlist.isSameAs(loadedPlaylist)) {
                            Radio131287.this.playlist = loadedPlaylist;
                            // Player type 3 is the same value this screen puts in every
                            // PLAYER_TYPE extra it sends.
                            Radio131287.this.audioService.playerType = 3;
                            Radio131287.this.audioService.setAutoResume(false);
                            PlaylistAdapter adapter = ((PlaylistAdapter)Radio131287.this.recyclerView.getAdapter());
                            if(adapter != null) {
                                // The adapter must show the adopted instance, or its rows would
                                // reflect the replaced copy.
                                adapter.setPlaylist(loadedPlaylist);
                            }
                        }
                    }
                    else {
                        Radio131287.this.audioService.setPlaylist(Radio131287.this.playlist);
                        Radio131287.this.audioService.playerType = 3;
                        Radio131287.this.audioService.setAutoResume(false);
                    }

                    // A launch with an AutoPlayTrack extra plays that track here when the service
                    // bound after the playlist was ready; playTrack hands this screen's playlist
                    // to the service even in the third case above, provided the row exists.
                    if(Radio131287.this.autoPlayTrack >= 0) {
                        Radio131287.this.playTrack(Radio131287.this.autoPlayTrack);
                        Radio131287.this.autoPlayTrack = -1;
                        Radio131287.this.autoPlayPending = false;
                    }
                    else if(Radio131287.this.autoPlayPending) {
                        Radio131287.this.playTrack(0);
                        Radio131287.this.autoPlayPending = false;
                    }
                }
            }

            @Override
            public final void onServiceDisconnected(ComponentName name) {
                // Only the flag is cleared; audioService keeps its last reference until onDestroy.
                Radio131287.this.serviceBound = false;
            }
        };
        this.cacheConnection = new ServiceConnection() {

            @Override
            public final void onServiceConnected(ComponentName name, IBinder binder) {
                // As with the playback service, the instance comes from the binder's serviceRef.
                Radio131287.this.audioCacheService = ((AudioCacheService) (((ServiceBinder) binder).serviceRef.get()));
                Radio131287.this.cacheBound = true;
                // The two file calls run before the sync, and startCacheSync only does work once
                // audioCacheService is set, which this callback has just done.
                Radio131287.this.audioCacheService.switchFile("audio_cache.dat");
                Radio131287.this.audioCacheService.mergeFile("Radio131287_cache.dat");
                Radio131287.this.startCacheSync();
            }

            @Override
            public final void onServiceDisconnected(ComponentName name) {
                Radio131287.this.cacheBound = false;
                Radio131287.this.infoTask = null;
            }
        };
        this.blinkTimer = new BlinkTimer(new Runnable() {

            @Override
            public final void run() {
                // The timer can still tick when the layout has no time label; then there is
                // nothing to blink.
                if(Radio131287.this.timeCurrentView == null) {
                    return;
                }

                // 0 is View.VISIBLE and 4 is View.INVISIBLE; INVISIBLE keeps the label's space, so
                // the controls do not shift on each tick.
                Radio131287.this.timeCurrentView.setVisibility((Radio131287.this.titleBlinkVisible ? 0 : 4));
                Radio131287.this.titleBlinkVisible = !Radio131287.this.titleBlinkVisible;
            }
        });
        this.progressUpdater = new Runnable() {

            @Override
            public final void run() {
                // Ends the loop when the service is gone, for example after onDestroy cleared it.
                if(Radio131287.this.audioService == null) {
                    return;
                }

                // Without a seek bar only the time label is updated and the repost goes through
                // that label; the other branch moves the bar as well.
                if(Radio131287.this.seekBar == null) {
                    int position = Radio131287.this.audioService.getPosition();
                    // A position of -1 from getPosition is shown as 0:00; other values go through
                    // TimeFormatter.
                    if(position == -1) {
                        Radio131287.this.setCurrentTimeText("0:00");
                    }
                    else {
                        Radio131287.this.setCurrentTimeText(TimeFormatter.format(position));
                    }

                    // Reposting only while playing ends the loop on pause or stop;
                    // refreshPlaybackUi starts it again later.
                    if(Radio131287.this.audioService.isPlaying()) {
                        Radio131287.this.timeCurrentView.postDelayed(Radio131287.this.progressUpdater, 1000L);
                    }
                }
                else {
                    int position = Radio131287.this.audioService.getPosition();
                    Radio131287.this.seekBar.setProgress(position);
                    if(position == -1) {
                        Radio131287.this.setCurrentTimeText("0:00");
                    }
                    else {
                        Radio131287.this.setCurrentTimeText(TimeFormatter.format(position));
                    }

                    if(Radio131287.this.audioService.isPlaying()) {
                        Radio131287.this.seekBar.postDelayed(Radio131287.this.progressUpdater, 1000L);
                    }
                }
            }
        };
    }

    /**
     * Builds the share or status line for an item as the localized "listening to" text. The title
     * is followed by its non-empty album, artist and year in parentheses, for example "Song
     * (Album, Artist)". Without a title the URL alone is used, and a null item gives the template
     * with an empty string.
     */
    private String buildNowPlayingText(AudioItem nowPlayingItem) {
        String stationDetails = "";
        if(nowPlayingItem != null) {
            String title = nowPlayingItem.title;
            if((title != null) && (title.length() > 0)) {
                String album = nowPlayingItem.album;
                String artist = nowPlayingItem.artist;
                String year = nowPlayingItem.year;
                // Each flag is 1 for a non-empty field: for album "A", an empty artist and year
                // "1999", the title "Song" becomes "Song (A, 1999)", and with all three empty no
                // parentheses are added.
                int hasAlbum = (album == null) || (album.length() <= 0) ? 0 : 1;
                int hasArtist = (artist == null) || (artist.length() <= 0) ? 0 : 1;
                int hasYear = (year == null) || (year.length() <= 0) ? 0 : 1;
                if((hasAlbum != 0) || (hasArtist != 0) || (hasYear != 0)) {
                    title = title + " (";
                    if(hasAlbum != 0) {
                        title = title + album;
                        if(hasArtist != 0) {
                            title = title + ", " + artist;
                        }

                        if(hasYear != 0) {
                            title = title + ", " + year;
                        }
                    }
                    else if(hasArtist != 0) {
                        title = title + artist;
                        if(hasYear != 0) {
                            title = title + ", " + year;
                        }
                    }
                    else if(hasYear != 0) {
                        title = title + year;
                    }

                    title = title + ")";
                }

                // The title is non-empty here, so remote items always get a space and their uri
                // appended; local items keep only the title.
                stationDetails = (!nowPlayingItem.isRemote() ? title : (title.length() > 0 ? title + " " : title) + nowPlayingItem.uri);
            }
            else {
                // When both title and uri are empty, stationDetails stays empty, the same result
                // as for a null item.
                title = nowPlayingItem.uri;
                if((title != null) && (title.length() > 0)) {
                    stationDetails = nowPlayingItem.uri;
                }
            }
        }

        return this.getString(R.string.listening_to, stationDetails);
    }

    /**
     * Storage permission step of setting a ringtone, run after write-settings access is confirmed.
     * The group and index are stored first because the user's answer arrives in a later callback;
     * when permission is already granted, the ringtone is set at once and both fields are cleared.
     */
    private void setRingtoneWithPermission(int ringtoneType, int index) {
        this.permissionRequestCode = ringtoneType;
        this.pendingTrackIndex = index;
        // 0 is PackageManager.PERMISSION_GRANTED, so this branch runs when write access to
        // external storage is missing.
        if(ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            // After an earlier refusal the user first sees an explanation, and only its OK button
            // goes on to the system request.
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {

                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        // -1 is DialogInterface.BUTTON_POSITIVE and -2 is BUTTON_NEGATIVE; any
                        // answer other than OK drops the pending request.
                        switch(which) {
                            case -1: {
                                // The stored group is the request code, so
                                // onRequestPermissionsResult can tell ringtone, notification and
                                // alarm requests apart.
                                ActivityCompat.requestPermissions(Radio131287.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Radio131287.this.permissionRequestCode);
                                break;
                            }
                            case -2: {
                                Radio131287.this.permissionRequestCode = -1;
                                Radio131287.this.pendingTrackIndex = -1;
                                break;
                            }
                            default: {
                                Radio131287.this.permissionRequestCode = -1;
                                Radio131287.this.pendingTrackIndex = -1;
                            }
                        }
                    }
                }
                , new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Radio131287.this.permissionRequestCode = -1;
                        Radio131287.this.pendingTrackIndex = -1;
                    }
                });
            }
            else {
                // The group number serves as the request code on this path as well.
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, ringtoneType);
            }
        }
        else {
            // Menu groups map to ringtone types as 1 to 1, 2 to 2 and 3 to 4, the values
            // getRingtoneTypeLabel accepts; any other group sets nothing.
            switch(ringtoneType) {
                case 1: {
                    this.setRingtoneForItem(index, 1);
                    break;
                }
                case 2: {
                    this.setRingtoneForItem(index, 2);
                    break;
                }
                case 3: {
                    this.setRingtoneForItem(index, 4);
                    break;
                }
            }

            this.permissionRequestCode = -1;
            this.pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON with the given maximum age;
     * 86400000 is 24 × 60 × 60 × 1000 ms, one day. The answer comes back as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast handled by PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMilliseconds) {
        Intent loadIntent = new Intent("net.mivorio.dev260045.app515452.Radio131287.PlaylistManager.action.LOAD", null, this, Radio131287_PlaylistManager.class);
        loadIntent.putExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.FILENAME", "Radio131287_playlist.json");
        loadIntent.putExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        this.startService(loadIntent);
    }

    /**
     * The same click listener serves OK and Cancel and tells them apart by its which argument;
     * dismissing by back or by touching outside goes to canceler.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener notifier, DialogInterface.OnCancelListener canceler) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, notifier);
        builder.setNegativeButton(android.R.string.cancel, notifier);
        builder.setOnCancelListener(canceler);
        builder.create().show();
    }

    /**
     * Shows station info once a stream lookup has its result. The pending task and item are
     * cleared before posting so a restart in between does not repeat the lookup, and the dialog
     * switch is posted through the handler so it runs on the activity's thread.
     */
    void showTrackInfo(final AudioItem item, final StationInfo metadata) {
        this.pendingTrackTask = null;
        this.pendingTrackItem = null;
        Handler handler = this.handler;
        if(handler != null) {
            handler.post(new Runnable() {

                @Override
                public final void run() {
                    // The progress dialog is removed rather than dismissed, so the next
                    // showDialog(3) creates it again and onPrepareDialog starts a new lookup.
                    Radio131287.this.removeDialog(3);
                    Radio131287.this.setStationTrackInfo(item, metadata);
                    Radio131287.this.trackInfoScrollY = 0;
                    Radio131287.this.showingTrackInfo = true;
                    // Dialog 2 is filled by onPrepareDialog from the fields just set, starting at
                    // the top of its text.
                    Radio131287.this.showDialog(2);
                    Radio131287.this.isNewBadHtml(item.uri);
                }
            });
        }
    }

    // Steps of the track-info flow that its helpers (TrackInfoLoadCallback, TrackInfoFallback) take,
    // as the screen's own tag listener does.
    /** Drops the finished lookup task. */
    void clearTrackInfoTask() {
        this.pendingTrackTask = null;
    }

    /** Drops the item whose info was looked up, so a restore does not look it up again. */
    void clearPendingTrack() {
        this.pendingTrackItem = null;
    }

    /** The dialog about to show starts at the top of its text. */
    void resetTrackInfoScroll() {
        this.trackInfoScrollY = 0;
    }

    /**
     * Fills the dialog 2 fields for a live stream. Only a metadata object other than the
     * StationInfo.empty() instance, compared by reference, adds the song line and the server
     * statistics.
     */
    private void setStationTrackInfo(AudioItem item, StationInfo metadata) {
        String shoutcastText;
        if(metadata != null && metadata != StationInfo.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            if(metadata.getSongTitle().length() > 0) {
                // With a song title the station title and the song are separated by a blank line,
                // for example "Station", two line separators, then "Song".
                this.trackInfoTitle = item.title + lineSeparator + lineSeparator + metadata.getSongTitle();
            }
            else {
                this.trackInfoTitle = item.title;
            }

            // Five lines: online or offline from a non-zero serverStatus, current and unique
            // listeners, peak listeners, maximum listeners and bitrate, each from a localized
            // template.
            shoutcastText = this.getString(metadata.serverStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                    + lineSeparator + this.getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)
                    + lineSeparator + this.getString(R.string.metadata_peak_listeners, metadata.peakListeners)
                    + lineSeparator + this.getString(R.string.metadata_max_listeners, metadata.maxListeners)
                    + lineSeparator + this.getString(R.string.metadata_bitrate, metadata.bitrate);
        }
        else {
            this.trackInfoTitle = item.title;
            shoutcastText = "";
        }

        this.trackInfoShoutcast = shoutcastText;
        // Streams have no tag data here, so artist, album and year are emptied and onPrepareDialog
        // hides their sections.
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = item.description;
    }

    /**
     * The pause button shows only while audio has started and the service holds this screen's
     * playlist; otherwise the play button shows. For example, another screen's list playing makes
     * this screen show play even though audio is running.
     */
    private void updatePlayPauseButtons(boolean audioStarted) {
        boolean hasPlaylist = (!audioStarted) || (!this.isPlayingCurrentPlaylist()) ? false : true;
        // The buttons are looked up again while null, since the controls stub may have been
        // inflated after an earlier call.
        if(this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }

        if(this.playButton != null) {
            if(!hasPlaylist) {
                this.playButton.setVisibility(View.VISIBLE);
            }
            else {
                this.playButton.setVisibility(View.GONE);
            }
        }

        if(this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }

        if(this.pauseButton != null) {
            if(!hasPlaylist) {
                this.pauseButton.setVisibility(View.GONE);
            }
            else {
                this.pauseButton.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * True for a non-null uri that differs from lastBadHtml; while lastBadHtml is null every
     * non-null uri counts as new.
     */
    private boolean isNewBadHtml(String html) {
        return html != null && !html.equals(this.lastBadHtml);
    }

    /**
     * True only with a bound cache service and a non-empty file name whose path, as the cache
     * service resolves it, exists on disk; SyncCacheTask uses it to correct download flags.
     */
    private boolean isCacheFilePresent(String path) {
        return this.audioCacheService != null && path != null && path.length() > 0 && new File(this.audioCacheService.getCachePath(path)).exists();
    }

    /**
     * Finds the time label on first use and does nothing if the layout has none.
     */
    private void setCurrentTimeText(String text) {
        if(this.timeCurrentView == null) {
            this.timeCurrentView = (TextView) this.findViewById(R.id.time_current);
        }

        if(this.timeCurrentView != null) {
            this.timeCurrentView.setText(text);
        }
    }

    /**
     * Asks the user to allow changing system settings, which setting a ringtone needs. OK opens
     * the system screen with request code 50 and onActivityResult resumes with the stored group
     * and index, so both fields must stay set until then; any other answer clears them.
     */
    private void requestWriteSettingsPermission(int ringtoneType, int index) {
        this.permissionRequestCode = ringtoneType;
        this.pendingTrackIndex = index;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {

            @Override
            public final void onClick(DialogInterface dialogInterface, int which) {
                switch(which) {
                    case -2: {
                        Radio131287.this.permissionRequestCode = -1;
                        Radio131287.this.pendingTrackIndex = -1;
                        break;
                    }
                    case -1: {
                        // The settings screen is opened for this package, so the user sees the
                        // write-settings switch for this app.
                        Intent settingsIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        settingsIntent.setData(Uri.parse("package:net.mivorio.dev260045.app515452"));
                        Radio131287.this.startActivityForResult(settingsIntent, 50);
                        break;
                    }
                    default: {
                        Radio131287.this.permissionRequestCode = -1;
                        Radio131287.this.pendingTrackIndex = -1;
                    }
                }
            }
        }
        , new DialogInterface.OnCancelListener() {

            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                Radio131287.this.permissionRequestCode = -1;
                Radio131287.this.pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Ignores null and empty messages; the toast is created on first use with empty text and
     * reused after that.
     */
    private void showToast(String message) {
        if((message != null) && (message.length() > 0)) {
            if(this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if(this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    // Keeps the service's playlist position in step with a freshly loaded or expanded playlist.
    private void syncPlaylistWithService(Playlist newPlaylist) {
        // Does nothing without a bound service or a new playlist.
        if(this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if(servicePlaylist != null) {
                Playlist.ensureInitialized();
                // If the service's list does not match this screen's current list and is not the
                // same list as newPlaylist either, the service is left alone, so a different
                // station list keeps playing.
                if(!servicePlaylist.matches(this.playlist)) {
                    if(!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }

                    // The service's stored index is trusted only if it points at the item the
                    // service is actually playing; otherwise the item is searched in the new list
                    // by equality, then by uri, giving -1 when nothing is found. Example: if the
                    // playing item sits at index 5 of the new list, 5 is applied.
                    int currentTrackIndex = servicePlaylist.getCurrentIndex();
                    if(currentTrackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentTrackIndex), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if(currentItem != null) {
                            currentTrackIndex = newPlaylist.indexOf(currentItem);
                            if(currentTrackIndex == -1) {
                                currentTrackIndex = newPlaylist.indexOf(currentItem.uri);
                            }
                        }
                        else {
                            currentTrackIndex = -1;
                        }
                    }

                    // An index of -1 or out of range leaves the new list's own index unchanged.
                    if(newPlaylist.isValidIndex(currentTrackIndex)) {
                        newPlaylist.setCurrentIndex(currentTrackIndex);
                    }
                }

                // The new list takes over the service's playback state, so the UI shows paused or
                // playing correctly.
                newPlaylist.playerState = this.audioService.getState();
            }

            // Unless the early return was taken, the service ends up holding newPlaylist, also
            // when it had no playlist before.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 3;
        }
    }

    /**
     * Colours the controls. forcedColor -1 asks for a contrast colour computed from the toolbar
     * theme's colour; any other value, such as a swatch text colour, is used directly. When
     * neither applies, textColor keeps its previous value.
     */
    private void applyTheme(int forcedColor) {
        int toolbarTheme = 0;
        if(forcedColor == -1) {
            toolbarTheme = ThemeUtil.getAttrResourceId(this, R.attr.toolbar_theme);
            if(toolbarTheme != 0) {
                forcedColor = ThemeUtil.getContrastColor(ThemeUtil.getColor(this, toolbarTheme));
                this.textColor = forcedColor;
            }
        }
        else {
            this.textColor = forcedColor;
        }

        this.tintColor = this.textColor;
        // The attribute is looked up again because the first lookup only ran for forcedColor -1.
        toolbarTheme = ThemeUtil.getAttrResourceId(this, R.attr.toolbar_theme);
        if(toolbarTheme != 0) {
            this.tintColor = ThemeUtil.getTintColor(ThemeUtil.getColor(this, toolbarTheme), this.textColor);
        }

        // Icons are tinted with SRC_IN, which keeps each icon's shape and replaces its colour.
        ImageView playView = (ImageView)this.findViewById(R.id.play);
        if(playView != null) {
            playView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = (ImageView)this.findViewById(R.id.pause);
        if(pauseView != null) {
            pauseView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = (TextView)this.findViewById(R.id.track_title);
        if(titleView != null) {
            titleView.setTextColor(this.textColor);
        }

        TextView timeView = (TextView)this.findViewById(R.id.time_current);
        if(timeView != null) {
            timeView.setTextColor(this.textColor);
        }

        ImageView stopView = (ImageView)this.findViewById(R.id.stop);
        if(stopView != null) {
            stopView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks run in order: mounted external storage, a loaded playlist, a valid index, not a live
     * stream, and for ringtones a voice-capable phone. The first failure shows a toast; if all
     * pass, SetRingtoneService receives the item, the playlist folder and the type.
     */
    private void setRingtoneForItem(int trackIndex, final int ringtoneType) {
        AudioItem track = null;
        // "mounted" is Environment.MEDIA_MOUNTED; the type label in the message comes from
        // getRingtoneTypeLabel, which accepts 1, 2 and 4.
        if(!"mounted".equals(Environment.getExternalStorageState())) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
        } else {
            if (playlist == null) {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }

            if(this.playlist.isValidIndex(trackIndex)) {
                track = this.playlist.getItem(trackIndex);
            }

            if(track == null) {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            } else if(track.trackType.isLiveStream()) {
                Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
            } else
            if(!this.isCellularAvailable() && ringtoneType == 1) {
                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            } else {
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("net.mivorio.dev260045.app515452.SetRingtoneService.AUDIO_ITEM", track);
                intent.putExtra("net.mivorio.dev260045.app515452.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                intent.putExtra("net.mivorio.dev260045.app515452.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                this.startService(intent);
            }
        }
    }

    /**
     * Plays one track: the index is set on this screen's playlist before the service receives it,
     * so the service starts at that track. Nothing is sent when the adapter has no item at the
     * index or the service is not bound yet.
     */
    private void playTrack(int trackIndex) {
        if(this.playlist != null) {
            this.playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = ((PlaylistAdapter)this.recyclerView.getAdapter());
        // The adapter lookup confirms that the index points at a row.
        if((adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null) != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 3;
            this.audioService.setAutoResume(false);
            // The play action is asked from the service and sent with startService, so playback
            // does not depend on this activity staying bound.
            Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            playIntent.putExtra("net.mivorio.dev260045.app515452.extra.TRACK_INDEX", trackIndex);
            this.startService(playIntent);
            // Forgetting the title view makes refreshPlaybackUi fetch the new now-playing text.
            this.trackTitleView = null;
            // If the service reference exists but the connection was lost, binding again lets
            // onServiceConnected refresh the controls; the bind flags keep onStart from binding
            // twice.
            if(!this.serviceBound) {
                this.serviceBindRequested = true;
                this.bindService(playIntent, this.playlistConnection, 1);
                return;
            }

            this.refreshPlaybackUi();
        }
    }

    /**
     * statusText is stored even when the layout has no title view, so the text still survives a
     * restart.
     */
    private void setTrackTitle(String trackTitle) {
        this.statusText = trackTitle;
        if(this.trackTitleView == null) {
            this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }

        if(this.trackTitleView != null) {
            this.trackTitleView.setText(trackTitle);
        }
    }

    /**
     * Maps a ringtone type to its label: 1 ringtone, 2 notification sound, 4 alarm sound. Any
     * other value, including menu group 3, throws IllegalArgumentException, so callers must pass
     * the translated type.
     */
    private String getRingtoneTypeLabel(int ringtoneType) {
        int nameResId;
        switch(ringtoneType) {
            case 1: {
                nameResId = R.string.ringtone;
                break;
            }
            case 2: {
                nameResId = R.string.notification_sound;
                break;
            }
            case 4: {
                nameResId = R.string.alarm_sound;
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }

        return this.getString(nameResId);
    }

    /**
     * Lower-cases the activity type, so "Radio" gives "radio_event".
     */
    private static String getAnalyticsEvent() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Rebuilds the playlist from resource arrays through the manager service. An empty playlist
     * with the fixed id, modes and owner class is handed over first through setCurrentPlaylist,
     * then the intent carries the file, title, description and track type array ids, and the
     * manager is asked to save the result.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("net.mivorio.dev260045.app515452.Radio131287.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio131287_PlaylistManager.class);
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.id = "Radio131287/radio_playlist_515452_260045_131287";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        // Shuffle comes from preferences or the current lists while repeat starts OFF here;
        // PlaylistManagerReceiver applies the saved repeat mode once the expanded list arrives.
        builder.shuffleMode = this.currentPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = this.getClass().getName();
        Radio131287_PlaylistManager.setCurrentPlaylist(builder.build());
        expandIntent.putExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.FILES_RES_ID", R.array.Radio131287_track_files);
        expandIntent.putExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio131287_track_titles);
        expandIntent.putExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio131287_track_descriptions);
        expandIntent.putExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio131287_track_types);
        expandIntent.putExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.FILENAME", "Radio131287_playlist.json");
        expandIntent.putExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(expandIntent);
        // Marks the refresh item busy until PlaylistManagerReceiver calls showRefreshAction.
        this.hideRefreshAction();
    }

    /**
     * Puts the current playlist in the list and runs the work that depends on it: the cache sync,
     * the saved scroll position and a pending autoplay. Without a RecyclerView nothing happens.
     */
    private void bindPlaylistAdapter() {
        if(this.recyclerView == null) {
            return;
        }

        if(this.recyclerView.getAdapter() == null) {
            // The adapter gets this activity as click and context menu listener, plus the row
            // layout of this screen.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio131287));
        }
        else {
            PlaylistAdapter adapter = ((PlaylistAdapter)this.recyclerView.getAdapter());
            if(adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }

        this.startCacheSync();
        SharedPreferences prefs = this.getPreferences(0);
        if(prefs != null) {
            // Restores the row saved by saveListState, defaulting to the top.
            int listIndex = prefs.getInt("listIndex", 0);
            if(this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }

        // Autoplay runs here only when the service is already bound; otherwise onServiceConnected
        // handles it.
        if((this.playlist != null) && (this.audioService != null)) {
            if(this.autoPlayTrack >= 0) {
                boolean sameAsServicePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                // The launch track plays when the service is stopped, or paused on another list; a
                // paused state on this same list is kept so the user can resume. The index is
                // cleared either way.
                if((this.audioService.isStopped()) || ((this.audioService.isPaused()) && (!sameAsServicePlaylist))) {
                    this.playTrack(this.autoPlayTrack);
                }

                this.autoPlayTrack = -1;
            }
            else {
                if(!this.autoPlayPending) {
                    return;
                }

                boolean sameAsServicePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                if((this.audioService.isStopped()) || ((this.audioService.isPaused()) && (!sameAsServicePlaylist))) {
                    this.playTrack(0);
                }
            }

            this.autoPlayPending = false;
        }
    }

    /**
     * Stores the mode on this screen's list, on the service's list and under PLAYLIST_MODE; commit
     * writes synchronously, so currentPlaylistMode sees the new value at once.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMsg) {
        if(this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
        }

        Playlist servicePlaylist;
        if(this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        }
        else {
            servicePlaylist = null;
        }

        if(servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }

        SharedPreferences prefs = this.getAudioPreferences();
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if(toastMsg != null && toastMsg.length() > 0) {
            this.showToast(toastMsg);
        }
    }

    /**
     * Same pattern as setShuffleMode, but the service is told through setRepeatMode and the value
     * is stored under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMsg) {
        if(this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }

        if(this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }

        SharedPreferences prefs = this.getAudioPreferences();
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if(toastMsg != null && toastMsg.length() > 0) {
            this.showToast(toastMsg);
        }
    }

    /**
     * A named preferences file for PLAYLIST_MODE and REPEAT_MODE, separate from the activity's own
     * getPreferences file that holds listIndex.
     */
    private SharedPreferences getAudioPreferences() {
        return this.getSharedPreferences("net.mivorio.dev260045.app515452.AudioActivity", 0);
    }

    /**
     * The mode that setShuffleMode saved under PLAYLIST_MODE; without one, the playlist's, then
     * the service's, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode currentPlaylistMode() {
        String savedMode = this.getAudioPreferences().getString("PLAYLIST_MODE", null);
        // Enum valueOf throws IllegalArgumentException for a stored name that is not a ShuffleMode
        // constant.
        Playlist.ShuffleMode playlistMode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
        if(playlistMode == null) {
            if(this.playlist != null) {
                return this.playlist.shuffleMode;
            }

            if(this.audioService != null) {
                return this.audioService.getShuffleMode();
            }

            playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return playlistMode;
    }

    /** The mode that setRepeatMode saved under REPEAT_MODE, or OFF. */
    private Playlist.RepeatMode savedRepeatMode() {
        String savedMode = this.getAudioPreferences().getString("REPEAT_MODE", null);
        // The same rule applies to stored RepeatMode names.
        return savedMode != null ? Playlist.RepeatMode.valueOf(savedMode) : Playlist.RepeatMode.OFF;
    }

    /**
     * Brings the cache records in line with the list, once both the list and the cache service are
     * there.
     */
    private void startCacheSync() {
        if(this.playlist != null && this.audioCacheService != null) {
            // cancel(true) may interrupt the worker, and doInBackground also checks isCancelled
            // before each item.
            if(this.syncTask != null) {
                this.syncTask.cancel(true);
            }
            this.syncTask = new SyncCacheTask();
            // The task reads the playlist and both services through this reference.
            this.syncTask.activity = this;
            this.syncTask.execute();
        }
    }

    /**
     * Saves the first fully visible row, or 0 when no row is fully visible (-1), plus the
     * playlist's player state and current index when a playlist exists.
     */
    private void saveListState() {
        if(this.layoutManager != null) {
            int index = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if(index == -1) {
                index = 0;
            }

            SharedPreferences prefs = this.getPreferences(0);
            if(prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if(editor != null) {
                    editor.putInt("listIndex", index);
                    if(this.playlist != null) {
                        editor.putString("playerState", this.playlist.playerState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }

                    editor.commit();
                }

            }
        }
    }

    /**
     * True only when the service is bound, a playlist exists and the service's playlist isSameAs
     * it; most UI updates driven by the service are limited by this test.
     */
    private boolean isPlayingCurrentPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    /**
     * Makes the label visible after stopping, since the timer could have stopped during an
     * invisible phase.
     */
    private void stopBlinking() {
        if(this.blinkTimer != null && this.timeCurrentView != null) {
            this.blinkTimer.stop();
            this.timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Before API 23 apps need no runtime grant to write settings, so true is returned there.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if(Build.VERSION.SDK_INT >= 23) {
            canWrite = Settings.System.canWrite(this);
        }

        return canWrite;
    }

    /**
     * getPhoneType 0 is TelephonyManager.PHONE_TYPE_NONE, meaning no voice radio; a missing
     * TelephonyManager counts as capable.
     */
    private boolean isCellularAvailable() {
        boolean isVoiceCapable = true;
        TelephonyManager phone = ((TelephonyManager)this.getSystemService("phone"));
        if((phone != null) && (phone.getPhoneType() == 0)) {
            isVoiceCapable = false;
        }

        return isVoiceCapable;
    }

    /**
     * Expands the refresh item's action view while the manager works. When the menu does not exist
     * yet, progressWhenReady records the request so onCreateOptionsMenu repeats it.
     */
    private void hideRefreshAction() {
        boolean wasVisible = true;
        if(this.refreshMenuItem != null) {
            MenuItemCompat.expandActionView(this.refreshMenuItem);
            wasVisible = false;
        }

        this.progressWhenReady = wasVisible;
    }

    /**
     * Clears the seek bar and time label, as after a stop.
     */
    private void resetProgress() {
        if(this.seekBar == null) {
            this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        }

        if(this.seekBar != null) {
            this.seekBar.setProgress(0);
        }

        this.setCurrentTimeText("0:00");
    }

    /**
     * Collapses the refresh item's action view and drops any recorded request.
     */
    private void showRefreshAction() {
        if(this.refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }

        this.progressWhenReady = false;
    }

    /**
     * Brings the controls in line with the service, but only while it plays this playlist. An
     * active service gives the title when no title view is cached, the time, and the one-second
     * updater while playing; an inactive one shows 0:00. The play and pause buttons then follow
     * isPlaying.
     */
    private void refreshPlaybackUi() {
        String currentPositionText;
        int position;
        if((this.audioService == null) || (!this.isPlayingCurrentPlaylist())) {
            return;
        }

        if(this.audioService.isActive()) {
            if(this.trackTitleView == null) {
                this.setTrackTitle(this.audioService.getNowPlayingText());
            }

            position = this.audioService.getPosition();
            if(position == -1) {
                currentPositionText = "0:00";
            }
            else {
                currentPositionText = TimeFormatter.format(position);
            }

            this.setCurrentTimeText(currentPositionText);
            // postDelayed needs the time label; without it the loop is not started from here.
            if((this.audioService.isPlaying()) && (this.timeCurrentView != null)) {
                this.timeCurrentView.postDelayed(this.progressUpdater, 1000L);
            }
        }
        else {
            this.setCurrentTimeText("0:00");
        }

        this.updatePlayPauseButtons(this.audioService.isPlaying());
    }

    /**
     * The manager takes the playlist from setCurrentPlaylist, so that call comes before
     * startService.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("net.mivorio.dev260045.app515452.Radio131287.PlaylistManager.action.SAVE", null, this, Radio131287_PlaylistManager.class);
        saveIntent.putExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.FILENAME", "Radio131287_playlist.json");
        Radio131287_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(saveIntent);
    }

    private void startBlinking() {
        if(this.blinkTimer != null) {
            this.blinkTimer.start();
        }
    }

    /**
     * Row clicks play the tapped track; negative indexes are ignored.
     */
    @Override
    public final void onItemClick(int trackIndex) {
        if(trackIndex < 0) {
            return;
        }

        this.playTrack(trackIndex);
        getAnalyticsEvent();
        this.getActivityTitleForAnalytics();
    }

    /**
     * Builds a row's context menu. The group id names the action (6 info, 1 ringtone, 2
     * notification sound, 3 alarm sound, 4 share) and the item id carries the track index, which
     * onContextItemSelected reads back.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu contextMenu, int trackIndex) {
        if((this.playlist != null) && (this.playlist.isValidIndex(trackIndex))) {
            AudioItem track = this.playlist.getItem(trackIndex);
            if(track != null) {
                contextMenu.setHeaderTitle(track.title);
                // Info is offered only when the row has an item.
                contextMenu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
            }
            else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Ringtone also needs a voice-capable phone, matching the check in setRingtoneForItem.
            if(this.ringtoneMenuEnabled && this.isCellularAvailable()) {
                contextMenu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }

            if(this.notificationMenuEnabled) {
                contextMenu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }

            if(this.alarmMenuEnabled) {
                contextMenu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }

            if(this.shareMenuEnabled) {
                contextMenu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Radio131287_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * The helper decides with the "material" key whether the parent screen can be reached.
     */
    @Override
    protected boolean isParentReachable() {
        return Radio131287.helper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 comes from requestWriteSettingsPermission. If write settings is now allowed,
     * the stored ringtone request resumes through setRingtoneWithPermission; otherwise it is
     * dropped. Every code then reaches the superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch(requestCode) {
            case 50: {
                if(this.canWriteSettings()) {
                    if((this.permissionRequestCode != -1) && (this.pendingTrackIndex != -1)) {
                        this.setRingtoneWithPermission(this.permissionRequestCode, this.pendingTrackIndex);
                    }
                }
                else {
                    this.permissionRequestCode = -1;
                    this.pendingTrackIndex = -1;
                }

                break;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Routes control bar clicks. Play hands this screen's playlist to the service and starts its
     * current track; pause and stop send the service's actions. Prev and next move the service
     * when it plays this list, and otherwise only move this list's index.
     */
    @Override
    public void onClick(View clickedView) {
        if(clickedView == null) {
            return;
        }

        int clickedId = clickedView.getId();
        if(clickedId == R.id.play) {
            if(this.audioService != null) {
                this.audioService.setPlaylist(this.playlist);
                this.audioService.playerType = 3;
                Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                // TRACK_INDEX carries the list's current index, or 0 without a playlist.
                playIntent.putExtra("net.mivorio.dev260045.app515452.extra.TRACK_INDEX", (this.playlist != null ? this.playlist.getCurrentIndex() : 0));
                playIntent.putExtra("net.mivorio.dev260045.app515452.extra.PLAYER_TYPE", 3);
                this.startService(playIntent);
                getAnalyticsEvent();
                this.getActivityTitleForAnalytics();
            }
        }
        else if(clickedId == R.id.pause) {
            if(this.audioService != null) {
                this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
            }
        }
        else if(clickedId == R.id.stop) {
            if(this.audioService != null) {
                this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
            }
        }
        else {
            if(clickedId == R.id.prev) {
                // When the service plays this list it moves itself, and this screen waits for its
                // broadcasts.
                if(this.isPlayingCurrentPlaylist()) {
                    this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                    return;
                }

                // Otherwise only the local index moves, which chooses the track the play button
                // starts next.
                if(this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }

                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }

            if(clickedId == R.id.next) {
                if(this.isPlayingCurrentPlaylist()) {
                    this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                    return;
                }

                if(this.playlist != null) {
                    this.playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }

                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }

            if(clickedId == R.id.indicator_shuffle) {
                // The toggle reads the saved mode: SEQUENTIAL turns to SHUFFLE, any other mode
                // back to SEQUENTIAL.
                if(this.currentPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                    return;
                }

                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                return;
            }

            if(clickedId == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = this.savedRepeatMode();
                // The cycle goes on from the saved repeat mode: one track, all tracks, off.
                switch(repeatMode) {
                    case OFF: {
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        return;
                    }
                    case ALL_TRACKS: {
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        return;
                    }
                    default: {
                        return;
                    }
                }
            }
        }
    }

    /**
     * Runs a context menu choice. The item id is the track index set in onCreateItemContextMenu,
     * and -1 goes to the superclass. Group 6 starts the info lookup, 1 to 3 set a ringtone type, 4
     * shares, and 11 to 19 are cache and playback actions; once a known group matches, the item
     * counts as handled.
     */
    @Override
    public boolean onContextItemSelected(MenuItem contextMenuItem) {
        int trackIndex = contextMenuItem.getItemId();
        if(trackIndex != -1) {
            int groupId = contextMenuItem.getGroupId();
            if(groupId != 6) {
                Intent shareIntent = null;
                menuGroups:
                switch(groupId) {
                    case 1: {
                        // Each ringtone group first needs write-settings access, then storage
                        // permission in setRingtoneWithPermission; the group number travels
                        // through both steps.
                        if(this.ringtoneMenuEnabled) {
                            if(this.canWriteSettings()) {
                                this.setRingtoneWithPermission(1, trackIndex);
                                return true;
                            }
                            this.requestWriteSettingsPermission(1, trackIndex);
                            return true;
                        }
                        break;
                    }
                    case 2: {
                        if(this.notificationMenuEnabled) {
                            if(this.canWriteSettings()) {
                                this.setRingtoneWithPermission(2, trackIndex);
                                return true;
                            }
                            this.requestWriteSettingsPermission(2, trackIndex);
                            return true;
                        }
                        break;
                    }
                    case 3: {
                        if(this.alarmMenuEnabled) {
                            if(this.canWriteSettings()) {
                                this.setRingtoneWithPermission(3, trackIndex);
                                return true;
                            }
                            this.requestWriteSettingsPermission(3, trackIndex);
                            return true;
                        }
                        break;
                    }
                    case 4: {
                        if(this.shareMenuEnabled) {
                            int messageId;
                            if(this.playlist != null) {
                                AudioItem track = this.playlist.getItem(trackIndex);
                                if(track != null) {
                                    String nowPlayingText = this.buildNowPlayingText(track);
                                    // An empty text falls back to the listening-to template with
                                    // the app name.
                                    String shareText = nowPlayingText.length() == 0
                                            ? this.getString(R.string.listening_to, AppInfo.getAppName(this, this.accentColor)) : nowPlayingText;
                                    // ACTION_SEND with plain text lets the user pick any app that
                                    // accepts shared text.
                                    shareIntent = new Intent("android.intent.action.SEND");
                                    shareIntent.setType("text/plain");
                                    shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                                }
                                else
                                {
                                    messageId = R.string.error_could_not_get_selected_item;
                                    Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
                                }
                            }
                            else
                            {
                                messageId = R.string.error_no_playlist;
                                Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
                            }

                            if(shareIntent != null) {
                                this.startActivity(shareIntent);
                                return true;
                            }
                        }
                        break;
                    }
                    default: {
                        switch(groupId) {
                            // Download then play: a PendingIntent for AudioService's PLAY action,
                            // carrying the track index, player type, playlist id, manager prefix,
                            // title and a nested PendingIntent that reloads the saved playlist, is
                            // handed to the cache service as its autoplay intent.
                            case 11: {
                                if(this.playlist != null) {
                                    AudioItem track = this.playlist.getItem(trackIndex);
                                    if(track != null && track.isDownloadable() && !track.trackType.isLiveStream()) {
                                        // Each PendingIntent gets its own request code from
                                        // IdGenerator, so it is not matched to an earlier one with
                                        // an equal intent, which with flags 0 would keep the
                                        // earlier extras.
                                        int requestId = IdGenerator.next();
                                        Playlist trackPlaylist = this.playlist;
                                        String trackTitle = track.title;
                                        Intent playTrackIntent = new Intent("net.mivorio.dev260045.app515452.audio.action.PLAY", null, this, AudioService.class);
                                        playTrackIntent.putExtra("net.mivorio.dev260045.app515452.extra.TRACK_INDEX", trackIndex);
                                        playTrackIntent.putExtra("net.mivorio.dev260045.app515452.extra.PLAYER_TYPE", 3);
                                        if(trackPlaylist != null) {
                                            playTrackIntent.putExtra("net.mivorio.dev260045.app515452.extra.PLAYLIST_ID", trackPlaylist.id);
                                        }

                                        playTrackIntent.putExtra("net.mivorio.dev260045.app515452.extra.PLAYLIST_MANAGER_PREFIX", Radio131287_PlaylistManager.getActionPrefix());
                                        if((trackTitle != null) && (!trackTitle.isEmpty())) {
                                            playTrackIntent.putExtra("net.mivorio.dev260045.app515452.extra.TITLE", trackTitle);
                                        }

                                        Intent loadIntent = Radio131287_PlaylistManager.createLoadIntent(this, "Radio131287_playlist.json");
                                        playTrackIntent.putExtra("net.mivorio.dev260045.app515452.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                                        PendingIntent pIntent = PendingIntent.getService(this, requestId, playTrackIntent, 0);
                                        if(pIntent != null) {
                                            // A bound cache service takes the download directly;
                                            // otherwise the same request goes to it as a DOWNLOAD
                                            // intent with AUTOPLAY true.
                                            if(this.audioCacheService != null) {
                                                this.audioCacheService.download(track.uri, false, true, pIntent);
                                                // This break leaves only the inner switch, so the
                                                // lines after it and return true run.
                                                break;
                                            }

                                            Intent downloadIntent = new Intent("net.mivorio.dev260045.app515452.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                            downloadIntent.putExtra("net.mivorio.dev260045.app515452.extra.FROM_URI", track.uri);
                                            downloadIntent.putExtra("net.mivorio.dev260045.app515452.extra.AUTOPLAY", true);
                                            downloadIntent.putExtra("net.mivorio.dev260045.app515452.extra.AUTOPLAY_INTENT", pIntent);
                                            this.startService(downloadIntent);
                                            break;
                                        }

                                        // getService returned null, so playback could not be
                                        // arranged.
                                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                        return true;
                                    }
                                }
                                break menuGroups;
                            }
                            // Download only, without autoplay; live streams and items that cannot
                            // be downloaded are skipped.
                            case 12: {
                                if(this.playlist != null) {
                                    AudioItem track = this.playlist.getItem(trackIndex);
                                    if(track != null && track.isDownloadable() && !track.trackType.isLiveStream()) {
                                        if(this.audioCacheService != null) {
                                            this.audioCacheService.downloadFile(track.uri);
                                            return true;
                                        }

                                        Intent downloadIntent = new Intent("net.mivorio.dev260045.app515452.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("net.mivorio.dev260045.app515452.extra.FROM_URI", track.uri);
                                        downloadIntent.putExtra("net.mivorio.dev260045.app515452.extra.AUTOPLAY", false);
                                        this.startService(downloadIntent);
                                        return true;
                                    }
                                }
                                break menuGroups;
                            }
                            // Cancelling needs the bound cache service; there is no intent
                            // fallback.
                            case 13: {
                                if((this.playlist != null) && (this.audioCacheService != null)) {
                                    AudioItem track = this.playlist.getItem(trackIndex);
                                    if(track != null) {
                                        this.audioCacheService.cancelDownload(track.uri);
                                        return true;
                                    }
                                }
                                break menuGroups;
                            }
                            // Both groups play the track through playTrack.
                            case 14:
                            case 15: {
                                this.playTrack(trackIndex);
                                break;
                            }
                            // Pause and stop act only on the track the service is playing from
                            // this list; on any other row they do nothing.
                            case 16: {
                                if((this.audioService != null) && (this.playlist != null) && (this.playlist.isSameAs(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(trackIndex))) {
                                    this.audioService.playerType = 3;
                                    this.audioService.setAutoResume(false);
                                    Intent pauseIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                                    this.startService(pauseIntent);
                                    return true;
                                }
                                break menuGroups;
                            }
                            case 17: {
                                if((this.audioService != null) && (this.playlist != null) && (this.playlist.isSameAs(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(trackIndex))) {
                                    this.audioService.playerType = 3;
                                    this.audioService.setAutoResume(false);
                                    Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                                    this.startService(stopIntent);
                                    return true;
                                }
                                break menuGroups;
                            }
                            // Resets a track's saved progress to 0. For the service's current
                            // track its playback position is reset too; other tracks need the
                            // cache service. The list is redrawn when anything was reset.
                            case 18: {
                                if(this.audioService != null && this.playlist != null) {
                                    boolean reset = false;
                                    if((this.playlist.isSameAs(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(trackIndex))) {
                                        this.audioService.playerType = 3;
                                        this.audioService.setAutoResume(false);
                                        this.audioService.resetPosition();
                                        if(this.audioCacheService != null) {
                                            this.audioCacheService.setProgress2(this.playlist.getUri(trackIndex), 0);
                                        }
                                        reset = true;
                                    }
                                    else if(this.audioCacheService != null) {
                                        this.audioCacheService.setProgress2(this.playlist.getUri(trackIndex), 0);
                                        reset = true;
                                    }

                                    if(reset) {
                                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                                        if(adapter != null) {
                                            adapter.notifyDataSetChanged();
                                            return true;
                                        }
                                    }
                                }
                                break menuGroups;
                            }
                            // Deletes the cached file, through the bound service or a DELETE
                            // intent.
                            case 19: {
                                if(this.playlist != null) {
                                    AudioItem track = this.playlist.getItem(trackIndex);
                                    if(track != null) {
                                        if(this.audioCacheService != null) {
                                            this.audioCacheService.deleteCachedFile(track.uri);
                                            return true;
                                        }

                                        Intent deleteIntent = new Intent("net.mivorio.dev260045.app515452.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                        deleteIntent.putExtra("net.mivorio.dev260045.app515452.extra.FROM_URI", track.uri);
                                        this.startService(deleteIntent);
                                        return true;
                                    }
                                }
                                break menuGroups;
                            }
                            default: {
                                return super.onContextItemSelected(contextMenuItem);
                            }
                        }

                        // Reached when group 11 started its download or group 14 or 15 played a
                        // track; the item counts as handled.
                        getAnalyticsEvent();
                        this.getActivityTitleForAnalytics();
                        return true;
                    }
                }
            }
            else if(this.playlist != null) {
                // Group 6: the item is stored before showDialog(3) because onPrepareDialog reads
                // it to choose and start the lookup.
                AudioItem track = this.playlist.getItem(trackIndex);
                if(track != null) {
                    track.trackType.isLiveStream();
                    this.pendingTrackItem = track;
                    this.showDialog(3);
                }
            }

            // Known groups count as handled even when their action could not run.
            return true;
        }

        return super.onContextItemSelected(contextMenuItem);
    }

    /**
     * Sets up the controls, the list and restored state, then gets a playlist in one of three
     * ways: loading or expanding through the manager, building it from resource arrays directly,
     * or, while the manager is still loading, waiting for its broadcast.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Radio131287_activity_title);
        ViewStub mediaControlsView = ((ViewStub)this.findViewById(R.id.music_controls));
        if(mediaControlsView != null) {
            mediaControlsView.setLayoutResource(R.layout.radio_controls);
            // -1 is View.NO_ID, so the inflated controls keep the id given in their own layout.
            mediaControlsView.setInflatedId(-1);
            View inflated = mediaControlsView.inflate();
            if(inflated == null) {
                mediaControlsView.setVisibility(View.GONE);
            }
        }

        if(this.playButton == null) {
            this.playButton = ((ImageButton)this.findViewById(R.id.play));
        }

        if(this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if(this.pauseButton == null) {
            this.pauseButton = ((ImageButton)this.findViewById(R.id.pause));
        }

        if(this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        if(this.stopButton == null) {
            this.stopButton = ((ImageButton)this.findViewById(R.id.stop));
        }

        if(this.stopButton != null) {
            this.stopButton.setOnClickListener(this);
        }
        this.recyclerView = ((RecyclerView)this.findViewById(R.id.recycler));
        // Row changes do not change the RecyclerView's own size, so layout passes can skip
        // measuring it again.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(this.layoutManager);
        if(this.accentColor == -1) {
            this.accentColor = AppInfo.getThemeColor(this);
        }

        boolean showingInfo;
        // Restores the info dialog, the pending lookup, the status text and the refresh state
        // written by onSaveInstanceState; the keys must match there.
        if(savedInstanceState != null) {
            showingInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingInfo;
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingTrackItem = ((AudioItem) savedInstanceState.getParcelable("GettingTrackInfo"));
            // A lookup that was running counts as showing info, which makes the playlist load
            // below pass 0 instead of a one-day maximum age.
            if(this.pendingTrackItem != null) {
                showingInfo = true;
            }

            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if(this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }

            this.progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else {
            showingInfo = false;
        }

        Intent intent = this.getIntent();
        // Autoplay is read only on a fresh start, so a recreation does not replay the launch
        // track.
        if(intent != null && savedInstanceState == null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        this.autoPlayPending = false;
        // When the manager is not loading for this screen, the playlist is loaded from its file if
        // expandable or built here from the resource arrays; when it is loading, the
        // PLAYLIST_LOADED broadcast delivers the list later.
        if(!Radio131287_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio131287_track_types, R.array.Radio131287_track_files);
            if(this.playlistExpandable) {
                this.needRefresh = true;
                // The maximum age is one day, 86400000 ms, normally, and 0 while an info dialog is
                // being restored.
                this.loadPlaylist(!this.showingTrackInfo && !showingInfo ? 86400000L : 0L);
            }
            else {
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.id = "Radio131287/radio_playlist_515452_260045_131287";
                // addTracks returns the builder used for the remaining settings; this list is
                // complete at once, so it goes straight to the adapter.
                Playlist.Builder resourceBuilder = builder.addTracks(this, R.array.Radio131287_track_files, R.array.Radio131287_track_titles, R.array.Radio131287_track_descriptions, R.array.Radio131287_track_types);
                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceBuilder.shuffleMode = this.currentPlaylistMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.ownerClassName = this.getClass().getName();
                this.playlist = resourceBuilder.build();
                this.bindPlaylistAdapter();
            }

        }
        else {
            if(savedInstanceState == null) {
                // On a fresh start during loading both flags are computed from the resource
                // arrays; after a restart they came from the saved state.
                this.needRefresh = this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio131287_track_types, R.array.Radio131287_track_files);
            }

            if(Radio131287_PlaylistManager.isExpanding(this)) {
                this.hideRefreshAction();
            }
        }

        // 3 is AudioManager.STREAM_MUSIC, so the volume keys change media volume on this screen.
        this.setVolumeControlStream(3);
        AdManager.loadContentAd(this, ((LinearLayout)this.findViewById(R.id.contentAdLayout)));
        Display display = ((WindowManager)this.getSystemService("window")).getDefaultDisplay();
        if(display != null) {
            this.displayRotation = display.getRotation();
        }

        // -1 makes applyTheme derive the control colour from the toolbar theme; a swatch colour
        // may replace it later.
        this.applyTheme(-1);
    }

    /**
     * Dialog 2 shows track info and dialog 3 is the progress dialog shown while a lookup runs;
     * each is created once and reused until removeDialog discards it.
     */
    @Override
    protected Dialog onCreateDialog(int dialogId) {
        switch(dialogId) {
            case 2: {
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        // Clearing the flag keeps a restart from reopening the dialog.
                        Radio131287.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Radio131287.this.showingTrackInfo = false;
                    }
                }).create();
            }

            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Cancelling the progress dialog stops the lookup and removes the dialog,
                        // so a later request builds a fresh one and starts a new lookup.
                        if(Radio131287.this.pendingTrackTask != null) {
                            Radio131287.this.pendingTrackTask.cancel(true);
                            Radio131287.this.pendingTrackTask = null;
                            Radio131287.this.pendingTrackItem = null;
                            Radio131287.this.removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }
        }

        return super.onCreateDialog(dialogId);
    }

    /**
     * Inflates the menu: share is kept as an always-visible action (2 is SHOW_AS_ACTION_ALWAYS) or
     * removed, and refresh is kept only when needRefresh is set.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        if(this.shareActionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if(shareItem != null) {
                shareItem.setShowAsAction(2);
                if(shareItem != null) {
                    shareItem.setShowAsAction(2);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // A busy request recorded before the menu existed is applied now that refreshMenuItem is
        // known.
        if(this.needRefresh) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if(this.progressWhenReady) {
                this.hideRefreshAction();
            }
        }
        else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, ((LinearLayout)this.findViewById(R.id.contentAdLayout)));
    }

    /**
     * Cancels the running lookup, stops the blink timer and drops the service reference; unbinding
     * already happened in onStop.
     */
    @Override
    protected void onDestroy() {
        if(this.pendingTrackTask != null) {
            this.pendingTrackTask.cancel(true);
            this.pendingTrackTask = null;
        }
        this.pendingTrackItem = null;
        if(this.blinkTimer != null) {
            this.blinkTimer.stop();
        }
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Handles toolbar items, and items not handled here go to the superclass. The two shuffle
     * options change the mode but still pass the item on to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled;
        switch(menuItem.getItemId()) {
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.refresh: {
                // The scroll position is saved before expansion replaces the list, so
                // bindPlaylistAdapter can restore it afterwards.
                this.saveListState();
                this.expandPlaylist();
                getAnalyticsEvent();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.repeat_mode_all: {
                if(this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_off: {
                if(this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_single: {
                if(this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.share: {
                String nowPlayingText = "";
                // With an active service the share text comes from its now-playing text, skipping
                // the no-track string, plus the uri of a remote item; otherwise from this list's
                // current item; and if both give nothing, from the app name. Example: "Song" on a
                // remote stream gives the listening-to text, a space, then the stream uri.
                if((this.audioService != null) && (this.audioService.isActive())) {
                    String trackTitle = this.audioService.getNowPlayingText();
                    if((trackTitle != null) && (trackTitle.length() > 0) && (!trackTitle.equals(this.getString(R.string.no_track)))) {
                        nowPlayingText = this.getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem currentTrack = this.audioService.getCurrentItem();
                    if((currentTrack != null) && (currentTrack.isRemote())) {
                        if(nowPlayingText.length() > 0) {
                            nowPlayingText = nowPlayingText + " ";
                        }

                        nowPlayingText = nowPlayingText + currentTrack.uri;
                    }
                }
                else if((this.playlist != null) && (this.playlist.getCurrentIndex() != -1)) {
                    nowPlayingText = this.buildNowPlayingText(this.playlist.getCurrentItem());
                }

                String finalNowPlayingText = nowPlayingText.length() == 0
                        ? this.getString(R.string.listening_to, AppInfo.getAppName(this, this.accentColor)) : nowPlayingText;
                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", finalNowPlayingText);
                this.startActivity(shareIntent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }
            case R.id.stop: {
                if(this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            }
            default: {
                handled = false;
            }
        }

        if(!handled) {
            if(super.onOptionsItemSelected(menuItem)) {
                return true;
            }

            return false;
        }

        return true;
    }

    /**
     * Saves the scroll row each time the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        this.saveListState();
        this.configChanging = false;
    }

    /**
     * Fills dialogs just before they show. For dialog 2 each section shows with its heading and
     * divider only for a non-empty value. For dialog 3 the stored item decides which lookup
     * starts: station info for live streams, tag reading from an asset file, or tag reading from
     * the uri.
     */
    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);
        if(dialogId == 2) {
            if((this.showingTrackInfo) && (this.trackInfoView != null)) {
                TextView titleText = ((TextView)this.trackInfoView.findViewById(R.id.title_text));
                if(titleText != null) {
                    String title;
                    if((this.trackInfoTitle != null) && (this.trackInfoTitle.length() > 0)) {
                        title = this.trackInfoTitle;
                    }
                    else {
                        // An empty title shows a localized placeholder instead.
                        title = this.getString(R.string.track_has_no_title);
                    }
                    titleText.setText(title);
                }

                View artistHeadingView = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLineView = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = ((TextView)this.trackInfoView.findViewById(R.id.artist_text));
                if((this.trackInfoArtist != null) && (this.trackInfoArtist.length() > 0)) {
                    if(artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.VISIBLE);
                    }

                    if(artistLineView != null) {
                        artistLineView.setVisibility(View.VISIBLE);
                    }

                    if(artistText != null) {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if(artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.GONE);
                    }

                    if(artistLineView != null) {
                        artistLineView.setVisibility(View.GONE);
                    }

                    if(artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeadingView = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLineView = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText = ((TextView)this.trackInfoView.findViewById(R.id.album_text));
                if((this.trackInfoAlbum != null) && (this.trackInfoAlbum.length() > 0)) {
                    if(albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.VISIBLE);
                    }

                    if(albumLineView != null) {
                        albumLineView.setVisibility(View.VISIBLE);
                    }

                    if(albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if(albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.GONE);
                    }

                    if(albumLineView != null) {
                        albumLineView.setVisibility(View.GONE);
                    }

                    if(albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeadingView = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLineView = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearText = ((TextView)this.trackInfoView.findViewById(R.id.year_text));
                if((this.trackInfoYear != null) && (this.trackInfoYear.length() > 0)) {
                    if(yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.VISIBLE);
                    }

                    if(yearLineView != null) {
                        yearLineView.setVisibility(View.VISIBLE);
                    }

                    if(yearText != null) {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if(yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.GONE);
                    }

                    if(yearLineView != null) {
                        yearLineView.setVisibility(View.GONE);
                    }

                    if(yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeadingView = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLineView = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = ((TextView)this.trackInfoView.findViewById(R.id.shoutcast_text));
                if((this.trackInfoShoutcast != null) && (this.trackInfoShoutcast.length() > 0)) {
                    if(shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.VISIBLE);
                    }

                    if(shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.VISIBLE);
                    }

                    if(shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if(shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.GONE);
                    }

                    if(shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.GONE);
                    }

                    if(shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeadingView = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLineView = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = ((TextView)this.trackInfoView.findViewById(R.id.description_text));
                if((this.trackInfoDescription != null) && (this.trackInfoDescription.length() > 0)) {
                    if(descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.VISIBLE);
                    }

                    if(descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.VISIBLE);
                    }

                    if(descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the dialog has laid out its text
                        // and the text's height is known.
                        final ScrollView scrollView = ((ScrollView)this.trackInfoView.findViewById(R.id.scrollview));
                        if(scrollView != null) {
                            scrollView.post(new Runnable() {

                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Radio131287.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if(descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.GONE);
                    }

                    if(descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.GONE);
                    }

                    if(descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if(dialogId == 3) {
            // The lookup callbacks use this final copy of the pending item.
            final AudioItem track = this.pendingTrackItem;
            if(track != null) {
                if(track.trackType.isLiveStream()) {
                    // A stream uri equal to lastBadHtml skips the network request and shows empty
                    // station info.
                    if(this.isNewBadHtml(track.uri)) {
                        this.pendingTrackItem = track;
                        // The screen's own listener stays; TrackInfoFileListener, which also
                        // handles a failure, is used.
                        StreamInfoTaskReceiver inlineStationListener = new StreamInfoTaskReceiver() {

                            @Override
                            public void onComplete(StreamInfoTask task, StationInfo info) {
                                Radio131287.this.showTrackInfo(track, info);
                            }

                            @Override
                            public void onError(StreamInfoTask task) {
                            }
                        };
                        // TrackInfoFileListener receives the activity and the item to report the
                        // result.
                        StreamInfoTaskReceiver stationListener = new TrackInfoFileListener(this, track);
                        StreamInfoTask stationTask = new StreamInfoTask(stationListener);
                        // Stored so that cancelling dialog 3 or onDestroy can cancel the task.
                        this.pendingTrackTask = stationTask;
                        stationTask.execute(new String[]{track.uri});
                        return;
                    }

                    this.showTrackInfo(track, StationInfo.empty());
                    return;
                }

                this.pendingTrackItem = track;
                // The screen's own listener stays; TrackInfoLoadCallback, which also handles a
                // failure, is used.
                MetadataReceiver inlineTagListener = new MetadataReceiver() {

                    @Override
                    public void onError(TrackInfoTask<?, ?> task) {
                        this.onComplete(task, AudioInfo.empty());
                    }

                    @Override
                    public void onComplete(TrackInfoTask<?, ?> task, AudioInfo info) {
                        String title = info.getTitle();
                        Radio131287.this.pendingTrackTask = null;
                        Radio131287.this.pendingTrackItem = null;
                        Radio131287.this.removeDialog(3);
                        Radio131287.this.trackInfoTitle = title != null && title.length() > 0 ? title : track.title;
                        Radio131287.this.trackInfoArtist = info.getArtist();
                        Radio131287.this.trackInfoAlbum = info.getAlbum();
                        Radio131287.this.trackInfoYear = info.getYear();
                        Radio131287.this.trackInfoShoutcast = "";
                        Radio131287.this.trackInfoDescription = track.description;
                        Radio131287.this.trackInfoScrollY = 0;
                        Radio131287.this.showingTrackInfo = true;
                        Radio131287.this.showDialog(2);
                    }
                };
                MetadataReceiver tagListener = new TrackInfoLoadCallback(this, track);
                // Asset tracks are read from a file descriptor opened under the playlist folder
                // when one is set; for example folder "music" and uri "a.mp3" give "music/a.mp3".
                if(track.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(tagListener);
                    this.pendingTrackTask = assetTask;
                    try {
                        String url = track.uri;
                        String folder = this.playlist != null ? this.playlist.folder : null;
                        String assetPath = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                        assetTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(assetPath)});
                        return;
                    }
                    catch(IOException e) {
                        e.printStackTrace();
                        this.pendingTrackTask = null;
                        this.pendingTrackItem = null;
                        if(this.handler != null) {
                            // The screen's own runnable stays; TrackInfoErrorToast, which also
                            // tells the user, is posted.
                            Runnable inlineRemoveProgress = new Runnable() {

                                @Override
                                public final void run() {
                                    Radio131287.this.removeDialog(3);
                                }
                            };
                            this.handler.post(new TrackInfoErrorToast(this));
                        }
                        return;
                    }
                }

                // Other tracks are read from their uri by MetadataTask.
                MetadataTask streamTask = new MetadataTask(tagListener);
                this.pendingTrackTask = streamTask;
                streamTask.execute(new String[]{track.uri});
                return;
            }

            // A missing pending item, for example after a restore, dismisses the progress dialog
            // with a toast.
            if(this.handler != null) {
                // The screen's own runnable stays; TrackInfoErrorToast, which also tells the user,
                // is posted.
                Runnable inlineRemoveProgress = new Runnable() {

                    @Override
                    public final void run() {
                        Radio131287.this.removeDialog(3);
                    }
                };
                this.handler.post(new TrackInfoErrorToast(this));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 are the menu groups passed by setRingtoneWithPermission. A grant (0 is
     * PERMISSION_GRANTED) sets the translated type for pendingTrackIndex; an empty result array,
     * as after an interrupted request, counts as refused. The pending fields are cleared for every
     * code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch(requestCode) {
            case 1: {
                if((grantResults.length > 0) && (grantResults[0] == 0)) {
                    this.setRingtoneForItem(this.pendingTrackIndex, 1);
                }
                break;
            }
            case 2: {
                if((grantResults.length > 0) && (grantResults[0] == 0)) {
                    this.setRingtoneForItem(this.pendingTrackIndex, 2);
                }
                break;
            }
            case 3: {
                if((grantResults.length > 0) && (grantResults[0] == 0)) {
                    this.setRingtoneForItem(this.pendingTrackIndex, 4);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        this.permissionRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * On return to an expandable playlist: an EXPANDED status runs expansion again, SAVED reloads
     * the file with a one-day maximum age, and other statuses change nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if(this.playlistExpandable) {
            AdManager.onActivityRestart();
            PlaylistStatus status = Radio131287_PlaylistManager.getStatus(this);
            if(status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
                return;
            }
            if(status == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks that the activity is being recreated for a configuration change; onPause clears the
     * mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves what onCreate restores, under the same keys. The info dialog's scroll offset is read
     * from the live view and written only while the dialog is shown.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if(this.pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingTrackItem);
        }

        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if((this.showingTrackInfo) && (this.trackInfoView != null)) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if(scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.progressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.needRefresh);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * Binds both services and registers the three local receivers; each step is skipped if already
     * done, so repeated starts do not bind or register twice. The UI refresh at the end does
     * nothing until the playback service is connected.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.playerMode = PodcastPreferences.getPlayerMode(this);
        if((!this.serviceBound) && (!this.serviceBindRequested)) {
            this.serviceBindRequested = true;
            // The START action and player type 3 go with the bind; flag 1 is
            // Context.BIND_AUTO_CREATE, which creates the service if needed.
            Intent bindIntent = new Intent("net.mivorio.dev260045.app515452.audio.action.START", null, this, AudioService.class);
            bindIntent.putExtra("net.mivorio.dev260045.app515452.extra.PLAYER_TYPE", 3);
            this.bindService(bindIntent, this.playlistConnection, 1);
        }

        if(!this.cacheBound) {
            this.bindService(new Intent("net.mivorio.dev260045.app515452.AudioCache.action.START", null, this, AudioCacheService.class), this.cacheConnection, 1);
        }

        // Local broadcasts from the playback service: state, now-playing text, position, track
        // change and error.
        if(this.audioServiceReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("net.mivorio.dev260045.app515452.broadcast.STATE_CHANGED");
            audioFilter.addAction("net.mivorio.dev260045.app515452.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("net.mivorio.dev260045.app515452.broadcast.POSITION_CHANGED");
            audioFilter.addAction("net.mivorio.dev260045.app515452.broadcast.TRACK_CHANGED");
            audioFilter.addAction("net.mivorio.dev260045.app515452.broadcast.ERROR");
            audioFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if(this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, audioFilter);
            }
        }

        if(this.setRingtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("net.mivorio.dev260045.app515452.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("net.mivorio.dev260045.app515452.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if(this.setRingtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.setRingtoneReceiver, ringtoneFilter);
            }
        }

        if(this.playlistManagerReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("net.mivorio.dev260045.app515452.Radio131287.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("net.mivorio.dev260045.app515452.Radio131287.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("net.mivorio.dev260045.app515452.Radio131287.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("net.mivorio.dev260045.app515452.Radio131287.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("net.mivorio.dev260045.app515452.Radio131287.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if(this.playlistManagerReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistManagerReceiver, playlistFilter);
            }
        }

        this.refreshPlaybackUi();
    }

    /**
     * Undoes onStart: saves an expandable playlist unless the manager is already saving or
     * expanding, cancels the cache sync, unbinds and unregisters, forgets cached views and
     * collapses the refresh item.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if((this.playlistExpandable) && (!Radio131287_PlaylistManager.isSavingOrExpanding(this))) {
            this.savePlaylist();
        }

        if(this.syncTask != null) {
            this.syncTask.cancel(true);
            this.syncTask = null;
        }

        if(this.serviceBound) {
            this.unbindService(this.playlistConnection);
            // Both bind flags are cleared so the next onStart binds again.
            this.serviceBound = false;
            this.serviceBindRequested = false;
        }

        if(this.cacheBound) {
            this.unbindService(this.cacheConnection);
            this.cacheBound = false;
        }

        if(this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if(this.setRingtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }

        if(this.playlistManagerReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }

        // Forgetting these views makes their next use look them up again.
        this.trackTitleView = null;
        this.seekBar = null;
        this.showRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int swatchTextColor) {
        // -1 means no swatch, so the controls background stays as it is but the theme is still
        // reapplied with the swatch text colour.
        if(swatchColor != -1) {
            this.toolbarColor = swatchColor;
            LinearLayout controlsView = ((LinearLayout)this.findViewById(R.id.music_controls));
            if(controlsView != null) {
                controlsView.setBackgroundColor(this.toolbarColor);
            }
        }

        this.applyTheme(swatchTextColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(!"net.mivorio.dev260045.app515452.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "net.mivorio.dev260045.app515452.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Receives the manager's results for this screen. LOADED and EXPANDED replace the playlist
     * field with the manager's current playlist, reapply the saved repeat and shuffle modes, sync
     * with the service and rebind the list; NOT_LOADED starts an expansion; an ERROR with
     * ERROR_EXPANDING brings the refresh item back.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            Playlist tempPlaylist;
            String action = intent.getAction();
            if("net.mivorio.dev260045.app515452.Radio131287.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean playNow = false;
                // Decided before the playlist field is replaced: the service gets the new list if
                // it has none or still holds this screen's previous list.
                if((audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSameAs(playlist)))) {
                    playNow = true;
                }

                // Saved modes override whatever the loaded file carried.
                Playlist.RepeatMode repeatMode = savedRepeatMode();
                Playlist.ShuffleMode shuffleMode = currentPlaylistMode();

                tempPlaylist = Radio131287_PlaylistManager.getCurrentPlaylist();
                if(tempPlaylist != null) {
                    playlist = tempPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);
                    bindPlaylistAdapter();
                    // LOADED saves the list again; EXPANDED does not, since expandPlaylist already
                    // sends SAVE_AFTER_EXPANDING true.
                    savePlaylist();
                    if(playNow) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    refreshPlaybackUi();
                    // Restarts the blink when the service holds this list paused.
                    if((audioService != null) && (isPlayingCurrentPlaylist()) && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        startBlinking();
                    }
                }
                return;
            }
            if("net.mivorio.dev260045.app515452.Radio131287.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved file could be loaded, so the list is built from the resource arrays.
                expandPlaylist();
                return;
            }
            if("net.mivorio.dev260045.app515452.Radio131287.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playNow = false;
                if((audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSameAs(playlist)))) {
                    playNow = true;
                }

                Playlist.RepeatMode repeatMode = savedRepeatMode();
                Playlist.ShuffleMode shuffleMode = currentPlaylistMode();

                tempPlaylist = Radio131287_PlaylistManager.getCurrentPlaylist();
                if(tempPlaylist != null) {
                    playlist = tempPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);
                    bindPlaylistAdapter();
                    if(playNow) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // The refresh item is restored even when the manager returned no playlist.
                showRefreshAction();
                return;
            }
            if(!"net.mivorio.dev260045.app515452.Radio131287.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "net.mivorio.dev260045.app515452.Radio131287.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.STATUS");
                if(statusName != null) {
                    // valueOf throws IllegalArgumentException for an unknown status name.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            showRefreshAction();
                            return;
                        default:
                            return;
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

    /**
     * Follows playback broadcasts, but only while the service plays this screen's playlist; all
     * other broadcasts are ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean thisPlaylistPlaying = Radio131287.this.isPlayingCurrentPlaylist();
            if (!thisPlaylistPlaying) {
                return;
            }

            if ("net.mivorio.dev260045.app515452.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("net.mivorio.dev260045.app515452.extra.STATE");
                intent.getIntExtra("net.mivorio.dev260045.app515452.extra.PLAYER_TYPE", 0);
                // Preparing shows the new title, the pause button and a zeroed time; Stopped
                // resets progress and shows play; Playing refreshes the controls and restarts the
                // updater; Paused shows play and starts the blink.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    case Preparing:
                    {
                        if (Radio131287.this.audioService != null) {
                            Radio131287.this.setTrackTitle(Radio131287.this.audioService.getNowPlayingText());
                        }

                        Radio131287.this.updatePlayPauseButtons(true);
                        Radio131287.this.stopBlinking();
                        if (Radio131287.this.seekBar != null) {
                            Radio131287.this.seekBar.setProgress(0);
                        }

                        Radio131287.this.setCurrentTimeText("0:00");
                        break;
                    }
                    case Stopped:
                    {
                        Radio131287.this.resetProgress();
                        Radio131287.this.updatePlayPauseButtons(false);
                        Radio131287.this.stopBlinking();
                        // The title is cleared on stop unless it already shows the no-track text.
                        if ((Radio131287.this.statusText != null) && !Radio131287.this.statusText.equals(Radio131287.this.getString(R.string.no_track))) {
                            Radio131287.this.setTrackTitle("");
                        }
                        break;
                    }
                    case Playing:
                    {
                        Radio131287.this.refreshPlaybackUi();
                        Radio131287.this.updatePlayPauseButtons(true);
                        Radio131287.this.stopBlinking();
                        break;
                    }
                    case Paused:
                    {
                        Radio131287.this.updatePlayPauseButtons(false);
                        Radio131287.this.startBlinking();
                        break;
                    }
                    default:
                        break;
                }

                // Rows are redrawn after every state change so they reflect the new state.
                RecyclerView.Adapter newAdapter = recyclerView.getAdapter();
                if (newAdapter != null) {
                    newAdapter.notifyDataSetChanged();
                }
                return;
            }

            if("net.mivorio.dev260045.app515452.broadcast.POSITION_CHANGED".equals(action)) {
                if(seekBar != null) {
                    // SEEK_POSITION defaults to 0 when the extra is missing.
                    int position = intent.getIntExtra("net.mivorio.dev260045.app515452.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                    return;
                }
                int position = intent.getIntExtra("net.mivorio.dev260045.app515452.extra.SEEK_POSITION", 0);
                setCurrentTimeText(TimeFormatter.format(position));
                return;
            }
            if ("net.mivorio.dev260045.app515452.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("net.mivorio.dev260045.app515452.extra.NOW_PLAYING_TEXT");
                // Empty text shows the no-track string. Non-empty text while the service is
                // stopped clears the title instead, unless it already shows no-track; for example,
                // a title arriving after a stop is blanked rather than shown.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped) &&
                        (statusText != null) && (statusText.equals(getString(R.string.no_track)) == false)) {
                    nowPlayingText = "";
                }

                setTrackTitle(nowPlayingText);
                return;
            }
            if(!"net.mivorio.dev260045.app515452.broadcast.TRACK_CHANGED".equals(action)
                    && "net.mivorio.dev260045.app515452.broadcast.ERROR".equals(action)) {
                // The error message replaces the title; a missing message leaves the title as it
                // is.
                String errorMessage = intent.getStringExtra("net.mivorio.dev260045.app515452.extra.ERROR_MESSAGE");
                if(errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Runs off the main thread to bring cache records in line with the disk and the playing state,
     * and returns whether any record changed so onPostExecute redraws the list only then.
     */
    final class SyncCacheTask extends AsyncTask {
        Radio131287 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if(currentPlaylist != null && activity.audioCacheService != null) {
                // Cache enabled decides whether downloaded flags can stay true; queue enabled
                // decides whether queued items start downloading.
                boolean cacheEnabled = CachePolicy.isCacheEnabled();
                boolean downloadAllowed = CachePolicy.isQueueEnabled();
                if(activity.audioService != null) {
                    boolean playThisList = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // AudioItem.empty() is used when the service plays another list; every use of
                    // isServiceItem below is paired with playThisList.
                    AudioItem serviceItem = playThisList ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int max = activity.playlist.size();
                    changed = false;
                    for(int i = 0; i < max && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if(item != null) {
                            String url = item.uri;
                            boolean isServiceItem = item.isSameTrack(serviceItem);
                            // Only items the cache knows are corrected. A downloaded flag without
                            // an enabled cache and an existing file is cleared; a DOWNLOADED state
                            // without the flag gets the flag when the file exists, or falls back
                            // to NONE. Example: a file deleted outside the app turns downloaded
                            // true into false and marks the list changed.
                            if(activity.audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                if(cacheItem.downloaded) {
                                    if(!(cacheEnabled && activity.isCacheFilePresent(cacheItem.fileName))) {
                                        activity.audioCacheService.setDownloaded(url, false);
                                        changed = true;
                                    }
                                }
                                else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if(cacheEnabled && activity.isCacheFilePresent(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloaded(url, true);
                                    }
                                    else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState status = cacheItem.state;
                                // Queued items start downloading when the queue is allowed,
                                // skipping streams and items that cannot be downloaded.
                                if(downloadAllowed && status == CacheItem.CacheState.QUEUED) {
                                    if(item.isDownloadable() && !item.trackType.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(item.uri);
                                    }
                                }
                                else if((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) && (!playThisList || !isServiceItem)) {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current item's record then gets STREAMING, PLAYING or PAUSED
                            // from the service; a stopped service leaves it unchanged.
                            if(playThisList && isServiceItem) {
                                AudioCacheService cacheService;
                                CacheItem.CacheState newState;
                                if(activity.audioService.isPlaying()) {
                                    if(activity.audioService.isStreaming()) {
                                        cacheService = activity.audioCacheService;
                                        newState = CacheItem.CacheState.STREAMING;
                                    }
                                    else {
                                        cacheService = activity.audioCacheService;
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                }
                                else {
                                    if(!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    cacheService = activity.audioCacheService;
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                cacheService.setStatus(url, newState);
                                changed = true;
                            }
                        }
                    }
                }
                else {
                    // Without a playback service only the download flags are corrected, with the
                    // same rules as above.
                    int max = activity.playlist.size();
                    changed = false;
                    for(int i = 0; i < max && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if(item != null) {
                            String url = item.uri;
                            if(activity.audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                if(cacheItem.downloaded) {
                                    if(cacheEnabled && activity.isCacheFilePresent(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setDownloaded(url, false);
                                }
                                else {
                                    if(cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if(cacheEnabled && activity.isCacheFilePresent(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloaded(url, true);
                                    }
                                    else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            else if(activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }

            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The list is redrawn only for a pass that was not cancelled and changed something.
            Boolean changed = ((Boolean)result);
            if(!this.isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

}
