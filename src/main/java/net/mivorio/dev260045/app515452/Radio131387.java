/*
 * Shows one radio playlist in a RecyclerView and controls its playback through a bound
 * AudioService, while a bound AudioCacheService keeps per-track download records. The playlist is
 * either built directly from string-array resources or, when those resources are expandable,
 * loaded, expanded and saved as a JSON file by Radio131387_PlaylistManager, whose results come
 * back as local broadcasts to PlaylistManagerReceiver. onStart binds both services and registers
 * three local receivers, and onStop saves the playlist, unbinds the services and unregisters the
 * receivers. Context-menu groups send each track action (play, pause, stop, download, delete,
 * reset progress, share, track info, set as ringtone, notification or alarm sound) either to the
 * services or into a permission flow that holds the request in pendingRequestCode and
 * pendingRequestIndex until it resolves.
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

public class Radio131387 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Shared by every instance. It is created once in the static initializer and used only by
     * isParentReachable.
     */
    private static MivorioActivity.ParentChecker appHelper;
    private static boolean enabled = true;
    /**
     * Linear layout manager for recyclerView. saveListState reads the first fully visible row from
     * it, and updateList scrolls it back to that row through the "listIndex" preference.
     */
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    /**
     * Content view of the track-info dialog (id 2), inflated in onCreateDialog. onPrepareDialog
     * fills it, and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Cached track-title view. playTrack and onStop set it back to null, and refreshPlaybackUi
     * only writes the now-playing text while it is null, so a reset makes the next refresh fetch
     * the title again.
     */
    private TextView titleText;
    /**
     * Last text passed to setTrackTitle, kept even when no title view exists. It is saved across
     * recreation, and the Stopped and now-playing handlers compare it with the no_track string.
     */
    private String statusText;
    /**
     * Context-menu group (1 ringtone, 2 notification, 3 alarm) of a sound request that is waiting
     * for a permission, or -1 when none is waiting.
     */
    private int pendingRequestCode = -1;
    /**
     * Playlist index of that waiting request, or -1. Every outcome of the permission flow resets
     * both fields together.
     */
    private int pendingRequestIndex = -1;
    /**
     * Set by serviceConnection. onStop only lowers serviceBound and leaves this reference in
     * place; onDestroy clears it. Every use checks it for null first.
     */
    private AudioService audioService;
    /**
     * Each receiver field is non-null only while that receiver is registered with
     * broadcastManager: onStart creates and registers it, and onStop unregisters it and clears the
     * field.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Player mode read from PodcastPreferences on every onStart.
     */
    private PlayerMode streamMode;
    /**
     * True between cacheConnection's onServiceConnected and either onStop or a disconnect. onStart
     * binds the cache service only while this is false.
     */
    private boolean cacheBound;
    /**
     * One reused Toast, created lazily by showToast, so successive messages replace the text of
     * the same toast.
     */
    private Toast toast;
    /**
     * -1 means not resolved yet; onCreate fills it from AppInfo.getThemeColor. The share code
     * passes it to AppInfo.getAppName.
     */
    int accentColor;
    /**
     * Colour of the play, pause and stop icons and of the title and time text. It starts at a
     * fixed default, and setToolbarColor replaces it.
     */
    private int controlsColor;
    /**
     * Tint that setToolbarColor derives from the toolbar theme colour and controlsColor.
     */
    private int textColor;
    /**
     * Elapsed-time label, looked up lazily by setCurrentTime. progressRunnable writes the time
     * into it, and the blink runnable toggles its visibility.
     */
    private TextView currentTimeView;
    /**
     * Only the Stopped branch of AudioServiceReceiver looks this up, and onStop sets it back to
     * null, so every progress update checks it before use.
     */
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * serviceBinding is raised as soon as bindService is called, which keeps onStart from binding
     * a second time before the connection callback arrives. serviceBound is raised in
     * onServiceConnected. onStop lowers both after unbinding.
     */
    private boolean serviceBound;
    private boolean serviceBinding;
    /**
     * These flags decide which sound and share entries onCreateItemContextMenu offers and whether
     * onContextItemSelected acts on them. The constructor turns the three sound entries off and
     * sharing on, and nothing else in this class changes them.
     */
    private boolean ringtoneAllowed;
    private boolean notificationAllowed;
    private boolean alarmAllowed;
    private boolean shareAllowed;
    /**
     * Whether the share action stays in the options menu as a toolbar icon.
     */
    private boolean shareVisible;
    /**
     * Visibility that the next blink tick applies; each tick flips it.
     */
    private boolean blinkVisible;
    /**
     * Background colour received in onToolbarSwatchReady and applied to the music_controls layout.
     */
    private int toolbarColor;
    /**
     * Whether the options menu keeps the refresh item. It is set only for expandable playlists and
     * is saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * Raised when a refresh starts before the options menu has created refreshItem, so that
     * onCreateOptionsMenu can expand the action view once the item exists.
     */
    private boolean showRefreshProgress;
    /**
     * True when the playlist goes through Radio131387_PlaylistManager (load, expand, save) instead
     * of being built straight from the resource arrays.
     */
    private boolean playlistExpandable;
    private LocalBroadcastManager broadcastManager;
    /**
     * Created when the activity is constructed, so runnables posted to it, such as track-info
     * results, run on that thread.
     */
    private final Handler handler;
    /**
     * Request to play track 0 once both the playlist and the service are present. onCreate sets it
     * false, and updateList and onServiceConnected clear it after use.
     */
    private boolean autoPlayFirst;
    /**
     * Index taken from the launching intent's AutoPlayTrack extra, or -1 for none. Whichever of
     * updateList or onServiceConnected first runs with both a playlist and a service consumes it
     * and resets it to -1.
     */
    private int autoPlayTrack;
    private AudioCacheService audioCacheService;
    private AudioCacheApi cacheHandle;
    private ServiceConnection serviceConnection;
    private ServiceConnection cacheConnection;
    /**
     * Display rotation recorded in onCreate; -1 until then.
     */
    private int lastRotation;
    /**
     * At most one sync runs at a time: startCacheSync cancels the previous task before starting a
     * new one, and onStop cancels and clears it.
     */
    private CacheRefreshTask cacheSyncTask;
    /**
     * Refresh menu item, or null when the menu is not built yet or has no refresh entry.
     * showRefreshing and hideRefreshing expand or collapse its action view.
     */
    private MenuItem refreshItem;
    /**
     * Raised in onRetainCustomNonConfigurationInstance and lowered again in onPause.
     */
    private boolean configChanging;
    /**
     * Drives the blink runnable. AudioServiceReceiver starts it on the Preparing, Stopped and
     * Playing states and stops it on Paused; onDestroy also stops it.
     */
    private BlinkTimer blinkTimer;
    private Runnable progressRunnable;
    /**
     * Vertical scroll offset of the track-info dialog. onSaveInstanceState stores it, and
     * onPrepareDialog reapplies it so a recreated dialog keeps its place.
     */
    int trackInfoScrollY;
    /**
     * Texts for the track-info dialog sections. onPrepareDialog hides the heading, divider and
     * text of any section whose string is null or empty.
     */
    String trackInfoTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * Item whose info is being fetched while progress dialog 3 is up. It is saved in the bundle,
     * so a recreated activity treats the lookup as still in progress.
     */
    AudioItem gettingTrackInfo;
    /**
     * The running lookup task. It is kept so that cancelling the progress dialog, or onDestroy,
     * can cancel it.
     */
    TrackInfoTask<?, ?> infoLoader;
    /**
     * Stream URL that gets no stream-info lookup: when an item's URI equals it, the dialog opens
     * with empty station info instead. It is declared volatile, so a write from another thread
     * becomes visible to the UI thread.
     */
    volatile String lastBadHtml;
    /**
     * True while the track-info dialog should be showing. Both ways of closing the dialog clear
     * it, and it is saved across recreation.
     */
    boolean showingTrackInfo;

    /**
     * Sets the defaults and builds the service connections and runnables. These capture the
     * activity, so they act on whichever fields are current when they are called.
     */
    public Radio131387() {
        this.streamMode = PlayerMode.STREAM;
        this.toast = null;
        this.serviceBound = false;
        this.serviceBinding = false;
        this.ringtoneAllowed = false;
        this.notificationAllowed = false;
        this.alarmAllowed = false;
        this.shareAllowed = true;
        this.shareVisible = true;
        this.blinkVisible = false;
        this.handler = new Handler();
        // -1 means no auto-play request is waiting.
        this.autoPlayTrack = -1;
        this.accentColor = -1;
        this.controlsColor = -536870913;
        this.textColor = -536870913;
        this.lastRotation = -1;
        // Connection to AudioService. The binder is a ServiceBinder that holds a reference to the
        // service.
        this.serviceConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
                // The reference taken from the binder may be null, which is why every later step
                // here checks audioService.
                audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
                serviceBound = true;
                // The controls are refreshed first, so they match the service even before any
                // playlist reconciliation.
                refreshPlaybackUi();
                // If the service has this playlist paused, the time label stops blinking.
                if (audioService != null && isCurrentPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinkTimer != null) {
                        blinkTimer.stop();
                    }
                }
                // Reconciliation needs both a local playlist and a service.
                if (Radio131387.this.playlist != null && audioService != null) {
                    final Playlist playlist = audioService.getPlaylist();
                    // When the service already holds a non-empty list that isSameAs the local one,
                    // the service's instance is adopted so the adapter shows its current index and
                    // state. A different non-empty list in the service is left alone.
                    if (playlist != null && playlist.size() != 0) {
                        if (Radio131387.this.playlist.isSameAs(playlist)) {
                            Radio131387.this.playlist = playlist;
                            audioService.playerType = 3;
                            audioService.setAutoResume(false);
                            final PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
                            if (playlistAdapter != null) {
                                playlistAdapter.setPlaylist(playlist);
                            }
                        }
                    }
                    else {
                        // The service holds no list, or an empty one, so it is given the local
                        // playlist.
                        audioService.setPlaylist(Radio131387.this.playlist);
                        audioService.playerType = 3;
                        audioService.setAutoResume(false);
                    }
                    // A waiting AutoPlayTrack index takes priority over autoPlayFirst, and both
                    // are cleared so the request runs only once. Example: launched with
                    // AutoPlayTrack=2, the service connects, playTrack(2) runs, and autoPlayTrack
                    // becomes -1.
                    if (Radio131387.this.autoPlayTrack >= 0) {
                        playTrack(Radio131387.this.autoPlayTrack);
                        Radio131387.this.autoPlayTrack = -1;
                        Radio131387.this.autoPlayFirst = false;
                        return;
                    }
                    if (autoPlayFirst) {
                        playTrack(0);
                        autoPlayFirst = false;
                    }
                }
            }

            @Override
            public final void onServiceDisconnected(final ComponentName componentName) {
                // Only the flag is lowered; audioService keeps its last value.
                serviceBound = false;
            }
        };
        // Connection to AudioCacheService, built the same way as serviceConnection.
        this.cacheConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
                audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
                cacheBound = true;
                audioCacheService.switchFile("audio_cache.dat");
                audioCacheService.mergeFile("Radio131387_cache.dat");
                // startCacheSync does work only if the playlist already exists. Otherwise the sync
                // starts later, from updateList.
                startCacheSync();
            }

            @Override
            public final void onServiceDisconnected(final ComponentName componentName) {
                cacheBound = false;
                cacheHandle = null;
            }
        };
        // Each tick flips the time label between visible and invisible, and blinkVisible holds the
        // value for the next tick.
        this.blinkTimer = new BlinkTimer(new Runnable() {
            @Override
            public final void run() {
                if (currentTimeView != null) {
                    final TextView currentTimeView = Radio131387.this.currentTimeView;
                    // Example: with blinkVisible false the label becomes INVISIBLE and the flag
                    // turns true, so the next tick shows the label again.
                    final int visibility = blinkVisible ? View.VISIBLE : View.INVISIBLE;
                    currentTimeView.setVisibility(visibility);
                    blinkVisible = !blinkVisible;
                }
            }
        });
        // Polls the service position once a second while it plays. As soon as isPlaying is false
        // it stops rescheduling itself, so it runs until playback stops.
        this.progressRunnable = new Runnable() {
            @Override
            public final void run() {
                if (audioService != null) {
                    if (seekBar != null) {
                        final int position = audioService.getPosition();
                        // -1 from getPosition means there is no position yet. The bar is still
                        // given -1, and the label shows 0:00.
                        if (position != -1) {
                            seekBar.setProgress(position);
                            setCurrentTime(TimeFormatter.format(position));
                        }
                        else {
                            seekBar.setProgress(position);
                            setCurrentTime("0:00");
                        }
                        // Rescheduling is posted through the seek bar while it exists.
                        if (audioService.isPlaying()) {
                            seekBar.postDelayed(progressRunnable, 1000L);
                        }
                    }
                    else {
                        // Without a seek bar, only the label is updated, and the next poll is
                        // posted through currentTimeView.
                        final int position = audioService.getPosition();
                        if (position != -1) {
                            setCurrentTime(TimeFormatter.format(position));
                        }
                        else {
                            setCurrentTime("0:00");
                        }
                        if (audioService.isPlaying()) {
                            currentTimeView.postDelayed(progressRunnable, 1000L);
                        }
                    }
                }
            }
        };
    }

    static {
        // Runs once when the class loads.
        Radio131387.appHelper = new MivorioActivity.ParentChecker();
    }

    /**
     * Builds the "listening to" share text for an item. Example: title "A", album "B", year "C"
     * gives "A (B, C)", followed by a space and the URL if the item has one.
     */
    private String describeItem(final AudioItem audioItem) {
        // An item with neither a title nor a URI leaves this empty, so the result is listening_to
        // with an empty argument.
        String title = "";
        if (audioItem != null) {
            final String itemTitle = audioItem.title;
            if (itemTitle != null && itemTitle.length() > 0) {
                final String album = audioItem.album;
                final String artist = audioItem.artist;
                final String year = audioItem.year;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;
                // The parentheses appear only when at least one of album, artist or year is
                // non-empty. Empty parts are skipped, so no stray commas appear.
                if (hasAlbum || hasArtist || hasYear) {
                    String details = itemTitle + " (";
                    if (hasAlbum) {
                        String albumDetails = details + album;
                        if (hasArtist) {
                            albumDetails = albumDetails + ", " + artist;
                        }
                        if (hasYear) {
                            albumDetails = albumDetails + ", " + year;
                        }
                        details = albumDetails;
                    }
                    else if (hasArtist) {
                        String artistDetails = details + artist;
                        if (hasYear) {
                            artistDetails = artistDetails + ", " + year;
                        }
                        details = artistDetails;
                    }
                    else if (hasYear) {
                        details += year;
                    }
                    title = details + ")";
                }
                else {
                    title = itemTitle;
                }
                // Remote items also carry their URI. Example: title "A" with no album, artist or
                // year, and uri "u", gives "A u".
                if (audioItem.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += audioItem.uri;
                }
            }
            else {
                // Without a title, only the URI is used, whether the item is remote or not.
                final String url = audioItem.uri;
                if (url != null && url.length() > 0) {
                    title = audioItem.uri;
                }
            }
        }
        return this.getString(R.string.listening_to, new Object[] { title });
    }

    /**
     * Sets an item as a sound once WRITE_EXTERNAL_STORAGE is granted, or starts asking for it.
     * requestCode is the context-menu group (1, 2, 3), which maps to sound type 1, 2 or 4 for
     * setAsSound. The request is stored in the pending fields first, because a permission answer
     * arrives later in onRequestPermissionsResult.
     */
    private void setSoundWithPermission(final int requestCode, final int index) {
        this.pendingRequestCode = requestCode;
        this.pendingRequestIndex = index;
        // A result of 0 is PERMISSION_GRANTED; anything else means the permission must be
        // requested.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            // If the user has refused before, an explanation is shown first. Only the positive
            // button (-1) goes on to request the permission; the negative button (-2), any other
            // button, or cancelling the dialog drops the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showPermissionDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        switch (which) {
                            case -1: {
                                ActivityCompat.requestPermissions(Radio131387.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, Radio131387.this.pendingRequestCode);
                                break;
                            }
                            case -2: {
                                Radio131387.this.pendingRequestCode = -1;
                                Radio131387.this.pendingRequestIndex = -1;
                                break;
                            }
                            default: {
                                Radio131387.this.pendingRequestCode = -1;
                                Radio131387.this.pendingRequestIndex = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Radio131387.this.pendingRequestCode = -1;
                        Radio131387.this.pendingRequestIndex = -1;
                    }
                });
            }
            else {
                // No explanation is needed, so the permission is requested directly. The answer
                // arrives in onRequestPermissionsResult with the same code.
                ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, requestCode);
            }
        }
        else {
            // Already granted, so the group maps to a sound type: 1 to 1, 2 to 2, and 3 (alarm) to
            // 4. An unknown code does nothing, but the pending fields are still cleared.
            switch (requestCode) {
                case 1: {
                    this.setAsSound(index, 1);
                    break;
                }
                case 2: {
                    this.setAsSound(index, 2);
                    break;
                }
                case 3: {
                    this.setAsSound(index, 4);
                    break;
                }
            }
            this.pendingRequestCode = -1;
            this.pendingRequestIndex = -1;
        }
    }

    /**
     * Asks Radio131387_PlaylistManager to load the saved JSON playlist, passing maxAgeMillis as
     * its maximum-age extra. Callers pass 86400000 (one day) or 0. The outcome comes back to
     * PlaylistManagerReceiver as PLAYLIST_LOADED, which is shown, or PLAYLIST_NOT_LOADED, which
     * starts expandPlaylist.
     */
    private void loadPlaylist(final long maxAgeMillis) {
        final Intent intent = new Intent("net.mivorio.dev260045.app515452.Radio131387.PlaylistManager.action.LOAD", null, this, Radio131387_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.FILENAME", "Radio131387_playlist.json");
        intent.putExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }

    /**
     * Both buttons share one listener, which tells them apart by its which argument (-1 positive,
     * -2 negative). Dismissing the dialog with back goes to the cancel listener instead.
     */
    private void showPermissionDialog(final String message, final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Fills the track-info texts for a stream item and shows dialog 2. stationInfo is
     * StationInfo.empty() when the lookup is skipped. The task reference and the item are cleared
     * at once, and the rest runs on the handler.
     */
    void showTrackInfo(final AudioItem audioItem, final StationInfo stationInfo) {
        this.infoLoader = null;
        this.gettingTrackInfo = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog is removed before the info dialog opens, so the next
                    // lookup builds a fresh one.
                    Radio131387.this.removeDialog(3);
                    String trackShoutcast;
                    // Real station info puts the song title under the item title, separated by two
                    // line breaks, and fills the shoutcast section with status, listeners, peak,
                    // maximum and bitrate. Example: title "X" and song "Y" give "X", a blank line,
                    // then "Y".
                    if (stationInfo != null && stationInfo != StationInfo.empty()) {
                        final String lineSeparator = System.getProperty("line.separator");
                        if (stationInfo.getSongTitle().length() > 0) {
                            Radio131387.this.trackInfoTitle = audioItem.title + lineSeparator + lineSeparator + stationInfo.getSongTitle();
                        }
                        else {
                            Radio131387.this.trackInfoTitle = audioItem.title;
                        }
                        String status;
                        // A serverStatus of 0 counts as offline; any other value counts as online.
                        if (stationInfo.serverStatus != 0) {
                            status = Radio131387.this.getString(R.string.metadata_status_online);
                        }
                        else {
                            status = Radio131387.this.getString(R.string.metadata_status_offline);
                        }
                        trackShoutcast = status + lineSeparator + Radio131387.this.getString(R.string.metadata_current_listeners, new Object[] { stationInfo.currentListeners, stationInfo.uniqueListeners }) + lineSeparator + Radio131387.this.getString(R.string.metadata_peak_listeners, new Object[] { stationInfo.peakListeners }) + lineSeparator + Radio131387.this.getString(R.string.metadata_max_listeners, new Object[] { stationInfo.maxListeners }) + lineSeparator + Radio131387.this.getString(R.string.metadata_bitrate, new Object[] { stationInfo.bitrate });
                    }
                    else {
                        trackShoutcast = "";
                        Radio131387.this.trackInfoTitle = audioItem.title;
                    }
                    Radio131387.this.trackShoutcast = trackShoutcast;
                    // Artist, album and year are blanked, so onPrepareDialog hides those sections
                    // for a stream.
                    Radio131387.this.trackAlbum = (Radio131387.this.trackArtist = "");
                    Radio131387.this.trackYear = "";
                    Radio131387.this.trackDescription = audioItem.description;
                    // A new dialog opens scrolled to the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog reuses the dialog that onCreateDialog made and calls
                    // onPrepareDialog each time, and that is where these texts reach the views.
                    Radio131387.this.showDialog(2);
                    Radio131387.this.isNotLastBadHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * Shows pause in place of play only when playing is true and the service plays this screen's
     * playlist; otherwise play is shown. Both buttons are looked up once and cached.
     */
    private void setPlaybackButtons(final boolean playing) {
        final boolean showPause = playing && this.isCurrentPlaylistPlaying();
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            }
            else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True for a non-null URL that differs from lastBadHtml. A null URL gives false, so no stream
     * lookup is started for it.
     */
    private boolean isNotLastBadHtml(final String url) {
        return url != null && !url.equals(this.lastBadHtml);
    }

    /**
     * True only when the cache service is set, the key is non-empty, and the file at the path the
     * service gives for it exists on disk. CacheRefreshTask calls this from its background thread.
     */
    private boolean hasCachedFile(final String fileKey) {
        return this.audioCacheService != null && fileKey != null && fileKey.length() > 0 && new File(this.audioCacheService.getCachePath(fileKey)).exists();
    }

    /**
     * Used when the app cannot write system settings yet. It records the request and asks the user
     * first; on OK it opens the system write-settings screen for this package with request code
     * 50, and onActivityResult picks the request up again. Any other answer, or cancelling, drops
     * the request.
     */
    private void setWriteSettingsPermission(final int requestCode, final int index) {
        this.pendingRequestCode = requestCode;
        this.pendingRequestIndex = index;
        this.showPermissionDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(final DialogInterface dialogInterface, final int which) {
                switch (which) {
                    case -1: {
                        // This settings action lets the user grant write-settings access to the
                        // package named in the data URI.
                        final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:net.mivorio.dev260045.app515452"));
                        Radio131387.this.startActivityForResult(intent, 50);
                        break;
                    }
                    case -2: {
                        Radio131387.this.pendingRequestCode = -1;
                        Radio131387.this.pendingRequestIndex = -1;
                        break;
                    }
                    default: {
                        Radio131387.this.pendingRequestCode = -1;
                        Radio131387.this.pendingRequestIndex = -1;
                        break;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(final DialogInterface dialogInterface) {
                Radio131387.this.pendingRequestCode = -1;
                Radio131387.this.pendingRequestIndex = -1;
            }
        });
    }

    /**
     * Null or empty text is ignored, so callers may pass an optional message.
     */
    private void showToast(final String text) {
        if (text != null && text.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(text);
                this.toast.show();
            }
        }
    }

    /**
     * Applies the mode to the local playlist and to the service's playlist, which may be a
     * different object. It then saves the mode under PLAYLIST_MODE, so getShuffleMode and later
     * playlists pick it up. commit writes the change synchronously.
     */
    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
        }
        Playlist playlist;
        if (this.audioService != null) {
            playlist = this.audioService.getPlaylist();
        }
        else {
            playlist = null;
        }
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        final SharedPreferences playerPrefs = this.getPlayerPrefs();
        if (playerPrefs != null) {
            final SharedPreferences.Editor edit = playerPrefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * Sets repeat through the service's setRepeatMode and directly on the local playlist, then
     * saves it under REPEAT_MODE for getRepeatMode. An optional toast confirms it.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        final SharedPreferences playerPrefs = this.getPlayerPrefs();
        if (playerPrefs != null) {
            final SharedPreferences.Editor edit = playerPrefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * A colour of -1 means derive one: the controls take the contrast colour of the toolbar theme
     * colour, and if that theme attribute is missing, the previous controlsColor stays. Any other
     * value is used as given.
     */
    private void setToolbarColor(final int color) {
        if (color == -1) {
            final int themeRef = ThemeUtil.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeRef != 0) {
                this.controlsColor = ThemeUtil.getContrastColor(ThemeUtil.getColor(this, themeRef));
            }
        }
        else {
            this.controlsColor = color;
        }
        // textColor starts as controlsColor and becomes a tint of it against the toolbar colour
        // when the theme attribute exists.
        this.textColor = this.controlsColor;
        final int themeRef = ThemeUtil.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeRef != 0) {
            this.textColor = ThemeUtil.getTintColor(ThemeUtil.getColor(this, themeRef), this.controlsColor);
        }
        // Each view is looked up fresh and skipped if the current layout lacks it, so this can run
        // before or after the controls are inflated.
        final ImageView playView = (ImageView)this.findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(this.controlsColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseView = (ImageView)this.findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.controlsColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView titleView = (TextView)this.findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(this.controlsColor);
        }
        final TextView timeView = (TextView)this.findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(this.controlsColor);
        }
        final ImageView stopView = (ImageView)this.findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(this.controlsColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * index is the playlist index, type the sound type (1 ringtone, 2 notification, 4 alarm). Each
     * refusal shows a toast and starts no service.
     */
    private void setAsSound(final int index, final int type) {
        // The checks run in order: external storage mounted, a playlist present, a valid index,
        // not a live stream, and, for ringtones only, a phone radio. The first failure shows its
        // toast and stops.
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem audioItem;
                if (this.playlist.isValidIndex(index)) {
                    audioItem = this.playlist.getItem(index);
                }
                else {
                    audioItem = null;
                }
                if (audioItem != null) {
                    if (audioItem.trackType.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, new Object[] { this.getSoundLabel(type) }), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Only ringtones need telephony; notification and alarm sounds go ahead
                    // without it.
                    if (!this.hasPhoneService() && type == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // SetRingtoneService does the work. It receives the item, the playlist folder
                    // and the type, and reports back through the RINGTONE_SET or ERROR broadcasts
                    // that SetRingtoneReceiver listens for.
                    final Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("net.mivorio.dev260045.app515452.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("net.mivorio.dev260045.app515452.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("net.mivorio.dev260045.app515452.SetRingtoneService.RINGTONE_TYPE", type);
                    this.startService(intent);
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
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, new Object[] { this.getSoundLabel(type) }), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The label is looked up once; when the layout has no time view, nothing happens.
     */
    private void setCurrentTime(final String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    /**
     * Marks the index as current, hands the whole playlist to the service, and starts the service
     * with a play intent carrying TRACK_INDEX. When the adapter has no item at that index, or no
     * service is set, nothing is started, although the local current index has already moved.
     */
    private void playTrack(final int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
        final PlaylistAdapter playlistAdapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        AudioItem audioItem = null;
        if (playlistAdapter != null) {
            audioItem = (AudioItem)playlistAdapter.getItem(index);
        }
        if (audioItem != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 3;
            this.audioService.setAutoResume(false);
            // The action and the class both come from the service instance, so the intent targets
            // that same service.
            final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("net.mivorio.dev260045.app515452.extra.TRACK_INDEX", index);
            this.startService(intent);
            // Clearing the cached title view makes refreshPlaybackUi fetch the now-playing text
            // again for the new track.
            this.titleText = null;
            // If the service is not bound (after onStop, for example), it is bound with the same
            // intent; flag 1 is BIND_AUTO_CREATE, and onServiceConnected then refreshes the
            // controls. Otherwise the controls are refreshed right away.
            if (!this.serviceBound) {
                this.serviceBinding = true;
                this.bindService(intent, this.serviceConnection, 1);
            }
            else {
                this.refreshPlaybackUi();
            }
        }
    }

    /**
     * The text goes into statusText even when no title view exists, so it still survives
     * recreation.
     */
    private void setTrackTitle(final String title) {
        this.statusText = title;
        if (this.titleText == null) {
            this.titleText = (TextView)this.findViewById(R.id.track_title);
        }
        if (this.titleText != null) {
            this.titleText.setText(title);
        }
    }

    /**
     * Maps sound type 1, 2 or 4 to its label; any other value throws. Callers must therefore pass
     * the sound type, not the menu group: group 3 (alarm) would throw.
     */
    private String getSoundLabel(final int type) {
        switch (type) {
            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
            case 1: {
                return this.getString(R.string.ringtone);
            }
            case 4: {
                return this.getString(R.string.alarm_sound);
            }
            case 2: {
                return this.getString(R.string.notification_sound);
            }
        }
    }

    /**
     * Returns "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    private void expandPlaylist() {
        // Rebuilds the playlist from the resource arrays through Radio131387_PlaylistManager. A
        // Playlist carrying this screen's id and modes is set as the manager's current playlist,
        // and the intent names the four arrays to expand and asks for a save afterwards. The
        // refresh indicator stays on until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
        final Intent intent = new Intent("net.mivorio.dev260045.app515452.Radio131387.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio131387_PlaylistManager.class);
        final Playlist.Builder playlistBuilder = new Playlist.Builder(this);
        playlistBuilder.id = "Radio131387/radio_playlist_515452_260045_131387";
        playlistBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistBuilder.shuffleMode = this.getShuffleMode();
        // Repeat starts OFF here; PlaylistManagerReceiver applies the stored repeat and shuffle
        // modes when the expanded playlist arrives.
        playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
        playlistBuilder.ownerClassName = this.getClass().getName();
        // The builder result is handed over before startService, so it is already in place when
        // the manager handles the intent.
        Radio131387_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
        intent.putExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.FILES_RES_ID", R.array.Radio131387_track_files);
        intent.putExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio131387_track_titles);
        intent.putExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio131387_track_descriptions);
        intent.putExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio131387_track_types);
        intent.putExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.FILENAME", "Radio131387_playlist.json");
        intent.putExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.showRefreshing();
    }

    /**
     * Puts the current playlist into the adapter, creating the adapter the first time, restores
     * the saved scroll position and starts a cache sync. Then, if a service is set, it runs any
     * waiting auto-play. A missing recyclerView makes it a no-op.
     */
    private void updateList() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            // The activity serves as both the item-click listener and the context-menu listener.
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio131387));
        }
        else {
            final PlaylistAdapter playlistAdapter = (PlaylistAdapter)this.recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(this.playlist);
            }
        }
        this.startCacheSync();
        final SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            // Restores the first fully visible row that saveListState stored, or row 0 when
            // nothing was saved.
            final int listIndex = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
        if (this.playlist != null && this.audioService != null) {
            // A pending auto-play starts only if the service is idle, or is paused on a
            // different playlist. It is cleared either way.
            if (this.autoPlayTrack >= 0) {
                final boolean isSameList = this.playlist.isSameAs(this.audioService.getPlaylist());
                if (!this.audioService.isActive() || (this.audioService.isPaused() && !isSameList)) {
                    this.playTrack(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            }
            else {
                if (!this.autoPlayFirst) {
                    return;
                }
                // The same rule applies to autoPlayFirst, which plays track 0.
                final boolean isSameList = this.playlist.isSameAs(this.audioService.getPlaylist());
                if (!this.audioService.isActive() || (this.audioService.isPaused() && !isSameList)) {
                    this.playTrack(0);
                }
            }
            this.autoPlayFirst = false;
        }
    }

    /**
     * Brings the cache records in line with the list, once both the list and the cache service are
     * there.
     */
    private void startCacheSync() {
        if (this.playlist != null && this.audioCacheService != null) {
            // A previous run is cancelled so that two tasks never update cache state together.
            // cancel(true) may interrupt it, and its loop stops at the next isCancelled check.
            if (this.cacheSyncTask != null) {
                this.cacheSyncTask.cancel(true);
            }
            this.cacheSyncTask = new CacheRefreshTask();
            // The task reads the activity's fields directly, so it must get the activity before
            // execute.
            this.cacheSyncTask.activity = this;
            this.cacheSyncTask.execute();
        }
    }

    /**
     * Preferences file named after AudioActivity. It holds the PLAYLIST_MODE and REPEAT_MODE
     * entries.
     */
    private SharedPreferences getPlayerPrefs() {
        return this.getSharedPreferences("net.mivorio.dev260045.app515452.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The mode that setShuffleMode saved under PLAYLIST_MODE; without one, the playlist's, then
     * the service's, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        final String savedMode = this.getPlayerPrefs().getString("PLAYLIST_MODE", null);
        // valueOf throws if the stored name is not a ShuffleMode constant, so only setShuffleMode
        // should write this key.
        Playlist.ShuffleMode shuffleMode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
        if (shuffleMode == null) {
            if (this.playlist != null) {
                return this.playlist.shuffleMode;
            }
            if (this.audioService != null) {
                return this.audioService.getShuffleMode();
            }
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /** The mode that setRepeatMode saved under REPEAT_MODE, or OFF. */
    private Playlist.RepeatMode getRepeatMode() {
        final String savedMode = this.getPlayerPrefs().getString("REPEAT_MODE", null);
        return savedMode != null ? Playlist.RepeatMode.valueOf(savedMode) : Playlist.RepeatMode.OFF;
    }

    /**
     * Stores the first fully visible row (0 when none is fully visible), plus the playlist's
     * player state and current index. It runs in onPause and before each refresh, and does nothing
     * before the layout manager exists.
     */
    private void saveListState() {
        if (this.layoutManager != null) {
            int index = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            final SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                final SharedPreferences.Editor edit = preferences.edit();
                if (edit != null) {
                    edit.putInt("listIndex", index);
                    if (this.playlist != null) {
                        edit.putString("playerState", this.playlist.playerState.name());
                        edit.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * True when the service's playlist isSameAs this screen's, whatever the playback state.
     * AudioServiceReceiver and the prev and next buttons use it, so that playback from another
     * screen does not drive these controls.
     */
    private boolean isCurrentPlaylistPlaying() {
        return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    /**
     * Before API 23 no runtime grant is needed to write settings; from API 23,
     * Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT < 23 || Settings.System.canWrite(this);
    }

    private boolean hasPhoneService() {
        final TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService("phone");
        // A phone type of 0 is PHONE_TYPE_NONE, a device without a phone radio. When no
        // TelephonyManager is returned, a phone is assumed.
        return telephonyManager == null || telephonyManager.getPhoneType() != 0;
    }

    /**
     * Expands the refresh item's action view, or, if the menu does not exist yet, sets
     * showRefreshProgress so that onCreateOptionsMenu does it later.
     */
    private void showRefreshing() {
        boolean showRefreshProgress;
        if (this.refreshItem != null) {
            MenuItemCompat.expandActionView(this.refreshItem);
            showRefreshProgress = false;
        }
        else {
            showRefreshProgress = true;
        }
        this.showRefreshProgress = showRefreshProgress;
    }

    /**
     * Collapses the refresh action view if there is one, and drops any deferred request.
     */
    private void hideRefreshing() {
        if (this.refreshItem != null) {
            MenuItemCompat.collapseActionView(this.refreshItem);
        }
        this.showRefreshProgress = false;
    }

    /**
     * Acts only when the service plays this screen's playlist. It sets the title (once per
     * titleText reset), the elapsed time and the play/pause buttons from the service, and starts
     * the one-second progress poll if the service is playing.
     */
    private void refreshPlaybackUi() {
        if (this.audioService != null && this.isCurrentPlaylistPlaying()) {
            if (this.audioService.isActive()) {
                if (this.titleText == null) {
                    this.setTrackTitle(this.audioService.getNowPlayingText());
                }
                final int position = this.audioService.getPosition();
                String text;
                // -1 means there is no position, shown as 0:00.
                if (position != -1) {
                    text = TimeFormatter.format(position);
                }
                else {
                    text = "0:00";
                }
                this.setCurrentTime(text);
                // The first poll is scheduled one second out, after the time set just above.
                if (this.audioService.isPlaying() && this.currentTimeView != null) {
                    this.currentTimeView.postDelayed(this.progressRunnable, 1000L);
                }
            }
            else {
                this.setCurrentTime("0:00");
            }
            this.setPlaybackButtons(this.audioService.isPlaying());
        }
    }

    /**
     * Makes the current playlist the manager's current playlist, then asks the manager to write
     * the JSON file. PLAYLIST_SAVED comes back when it is done.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("net.mivorio.dev260045.app515452.Radio131387.PlaylistManager.action.SAVE", null, this, Radio131387_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.FILENAME", "Radio131387_playlist.json");
        Radio131387_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    // Hands a freshly loaded playlist to the service, carrying over the current track and playback state.
    private void syncServicePlaylist(final Playlist newPlaylist) {
        // With no service or no new list, nothing happens. A service with no playlist simply
        // receives the new one.
        if (this.audioService != null && newPlaylist != null) {
            final Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                // When the service's list matches the old local playlist, only the playback state
                // is carried over. When it differs, it must at least be isSameAs the new list;
                // otherwise the service is left untouched.
                if (!servicePlaylist.matches(this.playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's current index is trusted only if the item at it is the
                    // service's current item. Otherwise the current item is looked up in the new
                    // list, first as an item and then by its URI. Example: service index 3, whose
                    // item is not the current one, and the current item at 5 in the new list give
                    // index 5.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        final AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOf(currentItem.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    // An index of -1, or one outside the new list, leaves the new list's current
                    // index as it was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The service's playback state is copied onto the list it is about to receive.
                newPlaylist.playerState = this.audioService.getState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 3;
        }
    }

    @Override
    public final void onItemClick(final int position) {
        // Negative positions carry no item and are ignored.
        if (position < 0) {
            return;
        }
        this.playTrack(position);
        getEventName();
        this.getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(final ContextMenu menu, final int position) {
        // The group id of each entry names its action for onContextItemSelected, and the item id
        // is the row position. This builder offers groups 1, 2, 3, 4 and 6, each only when its
        // flag allows it; the handler also understands groups 11 to 19.
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            final AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs a phone radio, the same check setAsSound makes.
            if (this.ringtoneAllowed && this.hasPhoneService()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Delegates to the shared ParentChecker with the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return Radio131387.appHelper.isReachable(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Radio131387_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        // Request 50 is the write-settings screen opened by setWriteSettingsPermission. If
        // settings can be written now, the waiting request continues through the
        // storage-permission step; if not, it is dropped. The superclass gets every result.
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingRequestCode != -1 && this.pendingRequestIndex != -1) {
                    this.setSoundWithPermission(this.pendingRequestCode, this.pendingRequestIndex);
                }
            }
            else {
                this.pendingRequestCode = -1;
                this.pendingRequestIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the control buttons and the indicator toggles. Play always hands the local playlist
     * to the service and starts at its current index (0 when there is no playlist). Prev and next
     * go to the service only while it plays this playlist; otherwise they just move the local
     * current index and redraw the list.
     */
    @Override
    public void onClick(final View view) {
        if (view != null) {
            final int id = view.getId();
            if (id == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 3;
                    final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    int currentIndex;
                    if (this.playlist != null) {
                        currentIndex = this.playlist.getCurrentIndex();
                    }
                    else {
                        currentIndex = 0;
                    }
                    intent.putExtra("net.mivorio.dev260045.app515452.extra.TRACK_INDEX", currentIndex);
                    intent.putExtra("net.mivorio.dev260045.app515452.extra.PLAYER_TYPE", 3);
                    this.startService(intent);
                    getEventName();
                    this.getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            }
            else if (id == R.id.stop) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            }
            else if (id == R.id.prev) {
                if (this.isCurrentPlaylistPlaying()) {
                    this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                }
                else if (this.playlist != null) {
                    this.playlist.previous();
                    final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                if (this.isCurrentPlaylistPlaying()) {
                    this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                }
                else if (this.playlist != null) {
                    this.playlist.next(Playlist.AdvanceReason.MANUAL);
                    final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // Any mode other than SEQUENTIAL counts as on, so the toggle turns it to
                // SEQUENTIAL.
                if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                }
                else {
                    this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // The cycle goes on from the saved repeat mode: one track, all tracks, off.
                switch (this.getRepeatMode()) {
                    default: {
                        break;
                    }
                    case OFF: {
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                    }
                }
            }
        }
    }

    /**
     * The group id picks the action, and the item id is the playlist position set by the menu
     * builder. An item id of -1 and unknown groups go to the superclass; every other path returns
     * true, even when the action found nothing to do.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        final int itemId = menuItem.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        final int groupId = menuItem.getGroupId();
        switch (groupId) {
            default: {
                return super.onContextItemSelected(menuItem);
            }
            // Group 19 deletes the cached file, through the cache service if one is set, or
            // otherwise with a DELETE intent to AudioCacheService.
            case 19: {
                if (this.playlist == null) {
                    break;
                }
                final AudioItem item = this.playlist.getItem(itemId);
                if (item == null) {
                    break;
                }
                if (this.audioCacheService != null) {
                    this.audioCacheService.deleteCachedFile(item.uri);
                    return true;
                }
                final Intent intent = new Intent("net.mivorio.dev260045.app515452.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                intent.putExtra("net.mivorio.dev260045.app515452.extra.FROM_URI", item.uri);
                this.startService(intent);
                return true;
            }
            // Group 18 resets the stored progress to 0. For the service's current track of this
            // playlist, the service position is reset too; for any other track, only a set cache
            // service can do it. The list redraws only when a reset happened.
            case 18: {
                if (this.audioService == null || this.playlist == null) {
                    break;
                }
                final boolean isCurrentTrack = this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId);
                boolean progressReset = false;
                if (isCurrentTrack) {
                    this.audioService.playerType = 3;
                    this.audioService.setAutoResume(false);
                    this.audioService.resetPosition();
                    if (this.audioCacheService != null) {
                        this.audioCacheService.setProgress2(this.playlist.getUri(itemId), 0);
                    }
                    progressReset = true;
                }
                else if (this.audioCacheService != null) {
                    this.audioCacheService.setProgress2(this.playlist.getUri(itemId), 0);
                    progressReset = true;
                }
                if (progressReset) {
                    final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                        return true;
                    }
                }
                break;
            }
            // Group 17 stops and group 16 pauses, but only for the service's current track of this
            // playlist. Auto-resume is switched off first.
            case 17: {
                if (this.audioService == null || this.playlist == null) {
                    break;
                }
                if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.playerType = 3;
                    this.audioService.setAutoResume(false);
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    return true;
                }
                break;
            }
            case 16: {
                if (this.audioService == null || this.playlist == null) {
                    break;
                }
                if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.playerType = 3;
                    this.audioService.setAutoResume(false);
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                    return true;
                }
                break;
            }
            // Groups 14 and 15 both play the chosen track.
            case 15:
            case 14: {
                this.playTrack(itemId);
                getEventName();
                this.getActivityTitleForAnalytics();
                return true;
            }
            // Group 13 cancels a running download and needs the cache service to be set.
            case 13: {
                if (this.playlist == null || this.audioCacheService == null) {
                    break;
                }
                final AudioItem item = this.playlist.getItem(itemId);
                if (item != null) {
                    this.audioCacheService.cancelDownload(item.uri);
                    return true;
                }
                break;
            }
            // Group 12 downloads without playing. Live streams and items that are not downloadable
            // are skipped.
            case 12: {
                if (this.playlist == null) {
                    break;
                }
                final AudioItem item = this.playlist.getItem(itemId);
                if (item == null || !item.isDownloadable() || item.trackType.isLiveStream()) {
                    break;
                }
                if (this.audioCacheService != null) {
                    this.audioCacheService.downloadFile(item.uri);
                    return true;
                }
                final Intent downloadIntent = new Intent("net.mivorio.dev260045.app515452.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                downloadIntent.putExtra("net.mivorio.dev260045.app515452.extra.FROM_URI", item.uri);
                downloadIntent.putExtra("net.mivorio.dev260045.app515452.extra.AUTOPLAY", false);
                this.startService(downloadIntent);
                return true;
            }
            // Group 11 downloads and then plays. A PendingIntent for the PLAY action carries the
            // index, player type, playlist id, manager prefix, title and a further PendingIntent
            // that loads the playlist JSON; it is passed to the cache service as the autoplay
            // intent. Each PendingIntent gets its own request code from IdGenerator, so it is not
            // matched with an earlier one.
            case 11: {
                if (this.playlist == null) {
                    break;
                }
                final AudioItem item = this.playlist.getItem(itemId);
                if (item == null || !item.isDownloadable() || item.trackType.isLiveStream()) {
                    break;
                }
                final int requestCode = IdGenerator.next();
                final Playlist playlist = this.playlist;
                final String title = item.title;
                final Intent playIntent = new Intent("net.mivorio.dev260045.app515452.audio.action.PLAY", null, this, AudioService.class);
                playIntent.putExtra("net.mivorio.dev260045.app515452.extra.TRACK_INDEX", itemId);
                playIntent.putExtra("net.mivorio.dev260045.app515452.extra.PLAYER_TYPE", 3);
                if (playlist != null) {
                    playIntent.putExtra("net.mivorio.dev260045.app515452.extra.PLAYLIST_ID", playlist.id);
                }
                playIntent.putExtra("net.mivorio.dev260045.app515452.extra.PLAYLIST_MANAGER_PREFIX", Radio131387_PlaylistManager.getActionPrefix());
                if (title != null && !title.isEmpty()) {
                    playIntent.putExtra("net.mivorio.dev260045.app515452.extra.TITLE", title);
                }
                final Intent loadIntent = Radio131387_PlaylistManager.createLoadIntent(this, "Radio131387_playlist.json");
                playIntent.putExtra("net.mivorio.dev260045.app515452.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                final PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                // If no PendingIntent was obtained, the error toast is shown instead of a
                // download.
                if (autoplayIntent != null) {
                    if (this.audioCacheService != null) {
                        this.audioCacheService.download(item.uri, false, true, autoplayIntent);
                    }
                    else {
                        final Intent downloadIntent = new Intent("net.mivorio.dev260045.app515452.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("net.mivorio.dev260045.app515452.extra.FROM_URI", item.uri);
                        downloadIntent.putExtra("net.mivorio.dev260045.app515452.extra.AUTOPLAY", true);
                        downloadIntent.putExtra("net.mivorio.dev260045.app515452.extra.AUTOPLAY_INTENT", autoplayIntent);
                        this.startService(downloadIntent);
                    }
                    getEventName();
                    this.getActivityTitleForAnalytics();
                    return true;
                }
                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                return true;
            }
            // Group 6 stores the item and opens progress dialog 3; onPrepareDialog then starts the
            // lookup for it.
            case 6: {
                if (this.playlist != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item != null) {
                        item.trackType.isLiveStream();
                        this.gettingTrackInfo = item;
                        this.showDialog(3);
                    }
                }
                break;
            }
            // Group 4 shares describeItem's text as plain text, falling back to the app name when
            // the text is empty.
            case 4: {
                if (!this.shareAllowed) {
                    break;
                }
                Intent shareIntent = null;
                if (this.playlist != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item != null) {
                        String text = this.describeItem(item);
                        if (text.length() == 0) {
                            text = this.getString(R.string.listening_to, new Object[] { AppInfo.getAppName(this, this.accentColor) });
                        }
                        shareIntent = new Intent("android.intent.action.SEND");
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra("android.intent.extra.TEXT", text);
                    }
                    else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if (shareIntent != null) {
                    this.startActivity(shareIntent);
                    return true;
                }
                break;
            }
            // Groups 3, 2 and 1 (alarm, notification, ringtone) first need write-settings access,
            // then storage permission, and only then reach setAsSound.
            case 3: {
                if (!this.alarmAllowed) {
                    break;
                }
                if (this.canWriteSettings()) {
                    this.setSoundWithPermission(3, itemId);
                    return true;
                }
                this.setWriteSettingsPermission(3, itemId);
                return true;
            }
            case 2: {
                if (!this.notificationAllowed) {
                    break;
                }
                if (this.canWriteSettings()) {
                    this.setSoundWithPermission(2, itemId);
                    return true;
                }
                this.setWriteSettingsPermission(2, itemId);
                return true;
            }
            case 1: {
                if (!this.ringtoneAllowed) {
                    break;
                }
                if (this.canWriteSettings()) {
                    this.setSoundWithPermission(1, itemId);
                    return true;
                }
                this.setWriteSettingsPermission(1, itemId);
                return true;
            }
        }
        return true;
    }

    /**
     * Inflates the radio controls into the music_controls stub, wires the buttons and the list,
     * and restores saved state. It then gets a playlist in one of three ways: a manager load or
     * expansion already running (only the refresh state is set up), a manager load of the saved
     * JSON for expandable playlists, or building it straight from resources.
     */
    @Override
    public void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Radio131387_activity_title);
        final ViewStub viewStub = (ViewStub)this.findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.radio_controls);
            // -1 is View.NO_ID, so the inflated layout keeps its own id.
            viewStub.setInflatedId(-1);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        if (this.stopButton == null) {
            this.stopButton = (ImageButton)this.findViewById(R.id.stop);
        }
        if (this.stopButton != null) {
            this.stopButton.setOnClickListener(this);
        }
        this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.accentColor == -1) {
            this.accentColor = AppInfo.getThemeColor(this);
        }
        boolean restoringTrackInfo;
        // Restores dialog and title state. A saved gettingTrackInfo counts as showing track info,
        // so the playlist load below uses a maximum age of 0.
        if (bundle != null) {
            restoringTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = restoringTrackInfo;
            this.lastBadHtml = bundle.getString("LastBad7Html");
            this.gettingTrackInfo = bundle.getParcelable("GettingTrackInfo");
            if (this.gettingTrackInfo != null) {
                restoringTrackInfo = true;
            }
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackAlbum = bundle.getString("TrackInfoAlbum");
            this.trackArtist = bundle.getString("TrackInfoArtist");
            this.trackYear = bundle.getString("TrackInfoYear");
            this.trackShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }
            this.showRefreshProgress = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        else {
            restoringTrackInfo = false;
        }
        final Intent intent = this.getIntent();
        // Auto-play is read only on a fresh launch, so recreating the activity does not start the
        // track again.
        if (intent != null && bundle == null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.autoPlayFirst = false;
        // While the manager is loading or expanding, its broadcast will deliver the playlist, so
        // only the refresh state is prepared here.
        if (!Radio131387_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio131387_track_types, R.array.Radio131387_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // The maximum age is 0 while track info is open or being restored, and one day
                // otherwise.
                this.loadPlaylist(!this.showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            }
            else {
                // Non-expandable playlists are built directly from the four arrays and shown
                // immediately.
                final Playlist.Builder playlistBuilder = new Playlist.Builder(this);
                playlistBuilder.id = "Radio131387/radio_playlist_515452_260045_131387";
                final Playlist.Builder withTracks = playlistBuilder.addTracks(this, R.array.Radio131387_track_files, R.array.Radio131387_track_titles, R.array.Radio131387_track_descriptions, R.array.Radio131387_track_types);
                withTracks.expandMode = Playlist.ExpandMode.AUTOMATIC;
                withTracks.shuffleMode = this.getShuffleMode();
                withTracks.repeatMode = Playlist.RepeatMode.OFF;
                withTracks.ownerClassName = this.getClass().getName();
                this.playlist = withTracks.build();
                this.updateList();
            }
        }
        else {
            if (bundle == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio131387_track_types, R.array.Radio131387_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }
            if (Radio131387_PlaylistManager.isExpanding(this)) {
                this.showRefreshing();
            }
        }
        // 3 is AudioManager.STREAM_MUSIC, so the volume keys control music volume on this screen.
        this.setVolumeControlStream(3);
        AdManager.loadContentAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
        final Display defaultDisplay = ((WindowManager)this.getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.lastRotation = defaultDisplay.getRotation();
        }
        // -1 derives the control colours from the theme until onToolbarSwatchReady supplies a
        // colour.
        this.setToolbarColor(-1);
    }

    /**
     * Dialog 2 is the track-info box and dialog 3 the progress shown while fetching it. Both ways
     * out of dialog 2 clear showingTrackInfo. Cancelling dialog 3 cancels the running lookup and
     * removes the dialog, so the next showDialog(3) builds a fresh one.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        switch (id) {
            default: {
                return super.onCreateDialog(id);
            }
            case 2: {
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                }).create();
            }
            case 3: {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        if (infoLoader != null) {
                            infoLoader.cancel(true);
                            infoLoader = null;
                            gettingTrackInfo = null;
                            Radio131387.this.removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }
        }
    }

    /**
     * Keeps or removes the share and refresh items by their flags. 2 is SHOW_AS_ACTION_ALWAYS.
     * refreshItem is captured only when a refresh action is wanted, and a progress request made
     * before the menu existed is applied now.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        if (this.shareVisible) {
            final MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(2);
                if (item != null) {
                    item.setShowAsAction(2);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        if (this.needRefreshAction) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.showRefreshProgress) {
                this.showRefreshing();
            }
        }
        else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        if (this.infoLoader != null) {
            this.infoLoader.cancel(true);
            this.infoLoader = null;
        }
        this.gettingTrackInfo = null;
        this.audioService = null;
        if (this.blinkTimer != null) {
            this.blinkTimer.stop();
        }
        super.onDestroy();
    }

    /**
     * Items not handled here, and the shuffle entries (which act but return false), fall through
     * to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        boolean handled;
        switch (menuItem.getItemId()) {
            case R.id.goto_current_track: {
                // This always answers with the no_current_track toast, whatever is playing.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.refresh: {
                // The scroll position is saved before the refresh, so updateList can restore it
                // when the expanded list arrives.
                this.saveListState();
                this.expandPlaylist();
                getEventName();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.repeat_mode_all: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_off: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            // The share text comes from the service when it is active: its now-playing text unless
            // that is the no_track string, plus the URI for remote items. Otherwise it comes from
            // describeItem on the local current track; if still empty, the app name is used.
            case R.id.share: {
                String text = "";
                if (this.audioService != null && this.audioService.isActive()) {
                    final String currentTitle = this.audioService.getNowPlayingText();
                    if (currentTitle != null && currentTitle.length() > 0 && !currentTitle.equals(this.getString(R.string.no_track))) {
                        text = this.getString(R.string.listening_to, new Object[] { currentTitle });
                    }
                    final AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text = text + currentItem.uri;
                    }
                }
                else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    text = this.describeItem(this.playlist.getCurrentItem());
                }
                String shareText;
                if (text.length() == 0) {
                    shareText = this.getString(R.string.listening_to, new Object[] { AppInfo.getAppName(this, this.accentColor) });
                }
                else {
                    shareText = text;
                }
                final Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                this.startActivity(intent);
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
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            }
            default: {
                handled = false;
                break;
            }
        }
        return handled || super.onOptionsItemSelected(menuItem);
    }

    @Override
    protected void onPause() {
        super.onPause();
        this.saveListState();
        this.configChanging = false;
    }

    /**
     * For dialog 2, copies the stored texts into the view, hiding each empty section. For dialog
     * 3, starts the right lookup for gettingTrackInfo (asset tags, file metadata or stream station
     * info), or posts an error when no item is set.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            default: {
                return;
            }
            case 2: {
                // There is nothing to fill unless the dialog is meant to show and its view exists.
                if (!this.showingTrackInfo || this.trackInfoView == null) {
                    return;
                }
                final TextView textView = (TextView)this.trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    String trackInfoTitle;
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        trackInfoTitle = this.trackInfoTitle;
                    }
                    else {
                        trackInfoTitle = this.getString(R.string.track_has_no_title);
                    }
                    textView.setText(trackInfoTitle);
                }
                final View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                final View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                final TextView artistText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackArtist != null && this.trackArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(this.trackArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                final View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                final View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                final TextView albumText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackAlbum != null && this.trackAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(this.trackAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                final View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                final View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                final TextView yearText = (TextView)this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackYear != null && this.trackYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(this.trackYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                final View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView shoutcastText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackShoutcast != null && this.trackShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                final View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                final View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackDescription != null && this.trackDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(this.trackDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so that it runs after layout has measured the
                            // new text. The saved offset is reapplied only when a description is
                            // shown.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Radio131387.this.trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                }
                else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
                return;
            }
            case 3: {
                final AudioItem gettingTrackInfo = this.gettingTrackInfo;
                if (gettingTrackInfo != null) {
                    // Items that are not streams get their tags read. Assets are opened from the
                    // app's assets, inside the playlist folder when one is set; other items are
                    // read by URI.
                    if (!gettingTrackInfo.trackType.isLiveStream()) {
                        this.gettingTrackInfo = gettingTrackInfo;
                        final TrackInfoListener trackInfoListener = new TrackInfoListener(this, gettingTrackInfo);
                        if (gettingTrackInfo.isAsset()) {
                            final AssetInfoTask assetTask = new AssetInfoTask(trackInfoListener);
                            this.infoLoader = assetTask;
                            try {
                                String path = gettingTrackInfo.uri;
                                // Example: folder "radio" and uri "a.mp3" open "radio/a.mp3".
                                if (this.playlist != null && this.playlist.folder != null && !"".equals(this.playlist.folder)) {
                                    path = this.playlist.folder + "/" + path;
                                }
                                assetTask.execute(new AssetFileDescriptor[] { this.getAssets().openFd(path) });
                                return;
                            }
                            catch (IOException ex) {
                                // The asset could not be opened, so the lookup state is cleared
                                // and TrackInfoResetRunnable is posted on the handler.
                                ex.printStackTrace();
                                this.infoLoader = null;
                                this.gettingTrackInfo = null;
                                if (this.handler != null) {
                                    this.handler.post(new TrackInfoResetRunnable(this, gettingTrackInfo));
                                }
                                return;
                            }
                        }
                        final MetadataTask metadataTask = new MetadataTask(trackInfoListener);
                        this.infoLoader = metadataTask;
                        metadataTask.execute(new String[] { gettingTrackInfo.uri });
                        return;
                    }
                    // Streams get station info unless their URI equals lastBadHtml; in that case
                    // the dialog opens at once with empty station info.
                    if (this.isNotLastBadHtml(gettingTrackInfo.uri)) {
                        this.gettingTrackInfo = gettingTrackInfo;
                        final Radio131387StreamInfoListener streamInfoListener = new Radio131387StreamInfoListener(this, gettingTrackInfo);
                        final StreamInfoTask streamInfoTask = new StreamInfoTask(streamInfoListener);
                        this.infoLoader = streamInfoTask;
                        streamInfoTask.execute(new String[] { gettingTrackInfo.uri });
                        return;
                    }
                    this.showTrackInfo(gettingTrackInfo, StationInfo.empty());
                    return;
                }
                // With no item to look up, the error runnable is posted.
                if (this.handler != null) {
                    this.handler.post(new Radio131387TrackInfoErrorRunnable(this));
                }
                return;
            }
        }
    }

    // Steps of the track-info flow that its helpers (TrackInfoListener, TrackInfoResetRunnable)
    // take under these names, as showTrackInfo does at the same points.

    /** The lookup is over: no task is running. */
    void clearTrackInfoTask() {
        this.infoLoader = null;
    }

    /** The info dialog opens at its top. */
    void resetTrackInfoScroll() {
        this.trackInfoScrollY = 0;
    }

    /** No item waits for its track info any more. */
    void clearPendingTrack() {
        this.gettingTrackInfo = null;
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1 to 3 are the context-menu groups from setSoundWithPermission, mapped to sound type
     * 1, 2 or 4. A grant is grantResults[0] == 0 (PERMISSION_GRANTED), and an empty result counts
     * as refused. The pending fields are cleared whatever the outcome.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setAsSound(this.pendingRequestIndex, 1);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setAsSound(this.pendingRequestIndex, 2);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setAsSound(this.pendingRequestIndex, 4);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        this.pendingRequestCode = -1;
        this.pendingRequestIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.onActivityRestart();
            final PlaylistStatus status = Radio131387_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(final Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (this.gettingTrackInfo != null) {
            bundle.putParcelable("GettingTrackInfo", this.gettingTrackInfo);
        }
        bundle.putString("LastBad7Html", this.lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            final View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackAlbum);
        bundle.putString("TrackInfoArtist", this.trackArtist);
        bundle.putString("TrackInfoYear", this.trackYear);
        bundle.putString("TrackInfoShoutcast", this.trackShoutcast);
        bundle.putString("TrackInfoDescription", this.trackDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.showRefreshProgress);
        bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        this.streamMode = PodcastPreferences.getPlayerMode(this);
        // serviceBinding covers the gap between bindService and onServiceConnected, so a quick
        // stop and start does not bind twice.
        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            final Intent intent = new Intent("net.mivorio.dev260045.app515452.audio.action.START", null, this, AudioService.class);
            intent.putExtra("net.mivorio.dev260045.app515452.extra.PLAYER_TYPE", 3);
            this.bindService(intent, this.serviceConnection, 1);
        }
        if (!this.cacheBound) {
            this.bindService(new Intent("net.mivorio.dev260045.app515452.AudioCache.action.START", null, this, AudioCacheService.class), this.cacheConnection, 1);
        }
        if (this.audioReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("net.mivorio.dev260045.app515452.broadcast.STATE_CHANGED");
            intentFilter.addAction("net.mivorio.dev260045.app515452.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("net.mivorio.dev260045.app515452.broadcast.POSITION_CHANGED");
            intentFilter.addAction("net.mivorio.dev260045.app515452.broadcast.TRACK_CHANGED");
            intentFilter.addAction("net.mivorio.dev260045.app515452.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioReceiver, intentFilter);
            }
        }
        if (this.ringtoneReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("net.mivorio.dev260045.app515452.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("net.mivorio.dev260045.app515452.SetRingtoneService.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, intentFilter);
            }
        }
        if (this.playlistReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("net.mivorio.dev260045.app515452.Radio131387.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("net.mivorio.dev260045.app515452.Radio131387.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("net.mivorio.dev260045.app515452.Radio131387.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("net.mivorio.dev260045.app515452.Radio131387.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("net.mivorio.dev260045.app515452.Radio131387.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, intentFilter);
            }
        }
        this.refreshPlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Radio131387_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        if (this.serviceBound) {
            this.unbindService(this.serviceConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }
        if (this.cacheBound) {
            this.unbindService(this.cacheConnection);
            this.cacheBound = false;
        }
        if (this.audioReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        // Clearing the cached title and seek bar makes them be looked up again after the next
        // start. The refresh indicator is collapsed as well.
        this.titleText = null;
        this.seekBar = null;
        this.hideRefreshing();
    }

    @Override
    protected void onToolbarSwatchReady(final int bgColor, final int translucentColor) {
        if (bgColor != -1) {
            this.toolbarColor = bgColor;
            final LinearLayout linearLayout = (LinearLayout)this.findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        this.setToolbarColor(translucentColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!"net.mivorio.dev260045.app515452.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "net.mivorio.dev260045.app515452.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles the manager's outcome. PLAYLIST_LOADED and PLAYLIST_EXPANDED replace the local
     * playlist, reapply the stored modes, pass it to the service and redraw. PLAYLIST_NOT_LOADED
     * falls back to expanding from resources. An ERROR whose status is ERROR_EXPANDING hides the
     * refresh indicator.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("net.mivorio.dev260045.app515452.Radio131387.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // This is decided before the local playlist is replaced: the service follows when
                // it had no list or the old local one, and it then receives the new list even
                // where syncServicePlaylist returned early.
                boolean serviceFollows = false;
                if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist))) {
                    serviceFollows = true;
                }
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist loaded = Radio131387_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    // The loaded playlist replaces the local one. The stored shuffle and repeat
                    // modes are applied before it is handed on.
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    updateList();
                    savePlaylist();
                    if (serviceFollows) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    refreshPlaybackUi();
                    // This is the same paused check as in onServiceConnected: a paused service
                    // stops the blinking.
                    if (audioService != null && isCurrentPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.stop();
                        }
                    }
                }
                return;
            }
            if ("net.mivorio.dev260045.app515452.Radio131387.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }
            if ("net.mivorio.dev260045.app515452.Radio131387.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // The same follow rule applies after an expansion.
                boolean serviceFollows = false;
                if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist))) {
                    serviceFollows = true;
                }
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist expanded = Radio131387_PlaylistManager.getCurrentPlaylist();
                if (expanded != null) {
                    playlist = expanded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    updateList();
                    if (serviceFollows) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // Expansion ends the refresh indicator whether or not a playlist came back.
                hideRefreshing();
                return;
            }
            if (!"net.mivorio.dev260045.app515452.Radio131387.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "net.mivorio.dev260045.app515452.Radio131387.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra names a PlaylistStatus; valueOf throws on a name that is not
                // one.
                final String statusName = intent.getStringExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    switch (PlaylistStatus.valueOf(statusName)) {
                        case ERROR_SAVING:
                        case ERROR_LOADING: {
                            break;
                        }
                        case ERROR_EXPANDING: {
                            hideRefreshing();
                            return;
                        }
                        default: {
                            return;
                        }
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    /**
     * Updates the controls from AudioService broadcasts, but ignores every broadcast unless the
     * service plays this screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!isCurrentPlaylistPlaying()) {
                return;
            }
            if ("net.mivorio.dev260045.app515452.broadcast.STATE_CHANGED".equals(action)) {
                final String stateName = intent.getStringExtra("net.mivorio.dev260045.app515452.extra.STATE");
                intent.getIntExtra("net.mivorio.dev260045.app515452.extra.PLAYER_TYPE", 0);
                // valueOf needs the STATE extra to hold a known PlaybackState name.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    // Preparing shows the title and the pause button, starts the blinking and
                    // resets the time to 0:00.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        setPlaybackButtons(true);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.start();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    }
                    // Stopped resets the time, shows play and blinks the label. A real title is
                    // cleared; the no_track text is kept.
                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        setPlaybackButtons(false);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.start();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    // Playing goes through refreshPlaybackUi, which also restarts the one-second
                    // progress poll.
                    case Playing: {
                        refreshPlaybackUi();
                        setPlaybackButtons(true);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.start();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    }
                    // Paused shows play and stops the blinking.
                    case Paused: {
                        setPlaybackButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.stop();
                        }
                        break;
                    }
                    default: {
                        break;
                    }
                }
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("net.mivorio.dev260045.app515452.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position defaults to 0 when the extra is missing.
                    final int position = intent.getIntExtra("net.mivorio.dev260045.app515452.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                    return;
                }
                final int position = intent.getIntExtra("net.mivorio.dev260045.app515452.extra.SEEK_POSITION", 0);
                setCurrentTime(TimeFormatter.format(position));
                return;
            }
            if ("net.mivorio.dev260045.app515452.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty or missing text becomes no_track. When the service is stopped and the
                // title shows something other than no_track, incoming text is replaced by an empty
                // title.
                String text = intent.getStringExtra("net.mivorio.dev260045.app515452.extra.NOW_PLAYING_TEXT");
                if (text != null && text.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                else {
                    text = getString(R.string.no_track);
                }
                setTrackTitle(text);
                return;
            }
            // TRACK_CHANGED is ignored, and ERROR shows its message as the title.
            if (!"net.mivorio.dev260045.app515452.broadcast.TRACK_CHANGED".equals(action) && "net.mivorio.dev260045.app515452.broadcast.ERROR".equals(action)) {
                final String message = intent.getStringExtra("net.mivorio.dev260045.app515452.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Background pass over the playlist that brings each item's cache record in line with the
     * files on disk and with what the service is playing. It returns whether anything changed, so
     * onPostExecute redraws the list only then. It reads the activity's fields from the worker
     * thread.
     */
    final class CacheRefreshTask extends AsyncTask
    {
        /**
         * Set by startCacheSync before execute.
         */
        Radio131387 activity;

        @Override
        protected final Object doInBackground(final Object[] array) {
            final Playlist playlist = this.activity.playlist;
            boolean changed = false;
            if (playlist != null && this.activity.audioCacheService != null) {
                final boolean cacheAllowed = CachePolicy.isCacheEnabled();
                final boolean autoDownloadAllowed = CachePolicy.isQueueEnabled();
                // With a service, the pass also starts queued downloads when allowed and moves the
                // playing states onto the service's current item.
                if (this.activity.audioService != null) {
                    final boolean samePlaylist = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
                    // When the lists differ, isCurrent has no effect below, because every use of
                    // it is paired with samePlaylist.
                    final AudioItem current = samePlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int size = this.activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !this.isCancelled(); i++) {
                        final AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            final String url = item.uri;
                            final boolean isCurrent = item.isSameTrack(current);
                            if (this.activity.audioCacheService.hasItem(url)) {
                                final CacheItem cacheItem = this.activity.audioCacheService.getItem(url);
                                // A record marked downloaded is unmarked when caching is off or
                                // its file is gone. Example: downloaded true but the file is
                                // missing gives setDownloaded(false) and changed.
                                if (cacheItem.downloaded) {
                                    if (!(cacheAllowed && this.activity.hasCachedFile(cacheItem.fileName))) {
                                        this.activity.audioCacheService.setDownloaded(url, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheAllowed && this.activity.hasCachedFile(cacheItem.fileName)) {
                                        this.activity.audioCacheService.setDownloaded(url, true);
                                    }
                                    else {
                                        this.activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                final CacheItem.CacheState state = cacheItem.state;
                                // Queued items start downloading only when the queue policy allows
                                // it and the item is downloadable and not a live stream.
                                if (autoDownloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.trackType.isLiveStream()) {
                                        this.activity.audioCacheService.downloadFile(item.uri);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!samePlaylist || !isCurrent)) {
                                    this.activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's record follows the service: STREAMING or PLAYING
                            // while playing, PAUSED when paused. Any other service state leaves
                            // the record as it is.
                            if (samePlaylist && isCurrent) {
                                CacheItem.CacheState cacheState;
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        cacheState = CacheItem.CacheState.STREAMING;
                                    }
                                    else {
                                        cacheState = CacheItem.CacheState.PLAYING;
                                    }
                                }
                                else {
                                    if (!this.activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    cacheState = CacheItem.CacheState.PAUSED;
                                }
                                this.activity.audioCacheService.setStatus(url, cacheState);
                                changed = true;
                            }
                        }
                    }
                }
                else {
                    // Without a service, only the disk check runs, and continue skips items that
                    // need no change.
                    final int size = this.activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !this.isCancelled(); i++) {
                        final AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            final String url = item.uri;
                            if (this.activity.audioCacheService.hasItem(url)) {
                                final CacheItem cacheItem = this.activity.audioCacheService.getItem(url);
                                if (cacheItem.downloaded) {
                                    if (cacheAllowed && this.activity.hasCachedFile(cacheItem.fileName)) {
                                        continue;
                                    }
                                    this.activity.audioCacheService.setDownloaded(url, false);
                                }
                                else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheAllowed && this.activity.hasCachedFile(cacheItem.fileName)) {
                                        this.activity.audioCacheService.setDownloaded(url, true);
                                    }
                                    else {
                                        this.activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            else if (this.activity.playlist != null) {
                final AudioCacheService service = this.activity.audioCacheService;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(final Object o) {
            final Boolean changed = (Boolean)o;
            // Cancelled runs, and runs that changed nothing, do not redraw.
            if (!this.isCancelled() && changed && this.activity.recyclerView != null) {
                final RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
