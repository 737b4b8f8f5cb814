/*
 * Runs a radio screen that lists a playlist in a RecyclerView and controls playback through a
 * bound AudioService, while a bound AudioCacheService keeps records of downloaded copies of
 * tracks. onStart binds both services and registers three local broadcast receivers; onStop saves
 * an expandable playlist, cancels the cache sync task, unbinds and unregisters them. The playlist
 * is either built straight from resource arrays or loaded and expanded by
 * Radio131140_PlaylistManager, whose broadcasts PlaylistManagerReceiver turns into the activity's
 * playlist and hands to the service. Playback broadcasts reach AudioServiceReceiver, which updates
 * the title, time, seek bar and play/pause buttons. Context menu choices start playback,
 * downloads, ringtone changes behind permission prompts, or an async track info lookup that ends
 * in dialog 2.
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

public class Radio131140 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean enabled = true;
    /**
     * One static checker is shared by every instance of this screen; isParentReachable passes it
     * this activity and the "material" key.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * Holds the last swatch colour other than -1 from onToolbarSwatchReady, which also paints it
     * behind the music controls.
     */
    private int toolbarColor;
    /**
     * Mirrors the text last passed to setTrackTitle, even when the title view is missing, so
     * onSaveInstanceState can store it as StatusText and onCreate can put it back;
     * AudioServiceReceiver compares it with the no_track string when the player stops or the
     * now-playing text changes.
     */
    private String statusText;
    /**
     * Filled in by serviceConnection and set to null only in onDestroy, so onStop's unbinding does
     * not clear it.
     */
    private AudioService audioService;
    /**
     * Non-null exactly while registered with broadcastManager: onStart creates and registers it
     * only when null, and onStop unregisters and clears it, so a second onStart never registers a
     * duplicate.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * True from the cache connection callback until onStop unbinds or the connection drops;
     * onStart binds the cache service only while this is false.
     */
    private boolean cacheBound;
    /**
     * Set when the cache connection comes up. The cache sync task, isCachedFileAvailable and
     * several context menu actions call it directly, and the download and delete actions fall back
     * to explicit AudioCacheService intents when it is null.
     */
    private AudioCacheService audioCacheService;
    /**
     * Same lifecycle as audioServiceReceiver, for the ringtone service's broadcasts.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Same lifecycle as audioServiceReceiver, for the playlist manager's broadcasts.
     */
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Obtained in onCreate; onStart and onStop register and unregister the three receivers through
     * it, so they only see broadcasts sent inside this app through LocalBroadcastManager.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * The running cache sync, if any. startCacheSync cancels it before starting a replacement, and
     * onStop cancels and clears it, so at most one sync started here is left uncancelled.
     */
    private PlaylistCacheTask activeTask;
    /**
     * Inflated in onCreateDialog for dialog 2 and reused: onPrepareDialog fills its sections and
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the info dialog. Each new result resets it to 0,
     * onSaveInstanceState refreshes it from the live ScrollView, and onPrepareDialog scrolls back
     * to it after the description is set.
     */
    int trackInfoScrollY;
    /**
     * The six trackInfo strings are what dialog 2 shows; each is saved and restored through the
     * instance bundle, and onPrepareDialog hides a section whose string is null or empty, except
     * the title, which falls back to track_has_no_title.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info lookup is in flight. Choosing context group 6 sets it and shows dialog
     * 3, whose preparation starts the lookup; onCreate restores it from GettingTrackInfo, where
     * its presence also makes the playlist load with a max age of 0.
     */
    AudioItem pendingTrack;
    /**
     * The running lookup task; cancelling the progress dialog and onDestroy cancel it with
     * interruption allowed.
     */
    TrackInfoTask loadTask;
    /**
     * isNewHtml compares a stream URI with this value, and onPrepareDialog shows empty station
     * info instead of starting a StreamInfoTask when they are equal; it is saved under
     * LastBad7Html. Being volatile, a write from a background thread is seen by the main thread.
     */
    volatile String lastBadHtml;
    /**
     * True when the playlist is loaded and expanded through Radio131140_PlaylistManager instead of
     * being built from resource arrays; it also gates the save in onStop and the reload in
     * onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When true, the first track starts once both the playlist and the service exist. It is
     * ignored while autoPlayTrackIndex is set, and cleared after either is used.
     */
    private boolean autoPlayPending;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and back to false in onPause.
     */
    private boolean retainingConfig;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Kept only when the options menu keeps the refresh item; expanding its action view is how
     * refresh progress is shown, and null means a progress request must wait for the menu.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a progress request made before refreshMenuItem existed; onCreateOptionsMenu replays
     * it, and it is saved across rotation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item; set for expandable playlists and saved
     * across rotation.
     */
    private boolean needRefreshAction;
    /**
     * True from showing dialog 2 until its OK button or cancel; onSaveInstanceState stores it and
     * onCreate uses it to pick a zero max age when reloading the playlist.
     */
    boolean showingTrackInfo;
    private AudioCacheApi cacheConnectionBinder;
    /**
     * The control views are looked up lazily by the methods that use them and cached here; onStop
     * nulls trackTitleView and seekBar so they are fetched afresh after a restart.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * -1 until onCreate asks AppInfo for the theme colour; the share fallbacks pass it to
     * AppInfo.getAppName.
     */
    int themeResId = -1;
    /**
     * Menu group and playlist index of a ringtone request waiting for a permission answer; -1 in
     * both means none. Every exit of the permission flow resets the pair together, and
     * onRequestPermissionsResult reads the index back.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestMode = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerMode streamMode = PlayerMode.STREAM;
    /**
     * A single Toast reused by showToast.
     */
    private Toast toast = null;
    /**
     * Both colours are replaced by applyControlColors, which runs at the end of onCreate and again
     * on each toolbar swatch.
     */
    private int accentColor = -536870913;
    private int textColor = -536870913;
    /**
     * serviceBound is true between onServiceConnected and either onServiceDisconnected or onStop's
     * unbind; serviceBinding marks a bind call whose callback has not arrived, so onStart does not
     * bind twice.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * These flags gate both the context menu entries for groups 1 to 4 and the handling of those
     * groups in onContextItemSelected.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    /**
     * Decides whether onCreateOptionsMenu keeps the share action.
     */
    private boolean shareVisible = true;
    /**
     * Phase of the pause blink: the blink timer shows the time view when this is true, hides it
     * when false, then flips it.
     */
    private boolean blinkVisible = false;
    /**
     * Created on the thread that constructs the activity, the main thread, so lookups finishing on
     * other threads post their dialog changes through it.
     */
    private final Handler handler = new Handler();
    /**
     * Rotation of the default display, read once in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 when absent; it wins over
     * autoPlayPending and is reset to -1 once used.
     */
    private int autoPlayTrackIndex = -1;
    /**
     * Owns the player binding: on connect it reconciles the activity's playlist with the
     * service's, then runs any pending auto-play.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is cast to ServiceBinder and the service object taken from its
            // serviceRef; serviceBound goes true before the UI sync below, which reads
            // audioService.
            Radio131140.this.audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            Radio131140.this.serviceBound = true;
            Radio131140.showsElapsedTime();
            // syncPlaybackUi does nothing unless the service is on this playlist; a paused session
            // additionally starts the blinking of the time view.
            Radio131140.this.syncPlaybackUi();
            if (Radio131140.this.audioService != null && Radio131140.this.isPlayingThisPlaylist()
                    && Radio131140.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                Radio131140.this.startBlinking();
            }
            // When the service holds a non-empty list that isSameAs this one, the service's object
            // is adopted so its current index and state carry over, and the adapter is pointed at
            // it; when the service holds none or an empty list, this list is handed over. A
            // different non-empty list in the service is left alone.
            if (Radio131140.this.playlist != null && Radio131140.this.audioService != null) {
                Playlist servicePlaylist = Radio131140.this.audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (Radio131140.this.playlist.isSameAs(servicePlaylist)) {
                        Radio131140.this.playlist = servicePlaylist;
                        Radio131140.this.audioService.playerType = 3;
                        Radio131140.this.audioService.setAutoResume(Radio131140.isCachingEnabled());
                        Radio131140.isCachingEnabled();
                        PlaylistAdapter adapter = (PlaylistAdapter) Radio131140.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    Radio131140.this.audioService.setPlaylist(Radio131140.this.playlist);
                    Radio131140.this.audioService.playerType = 3;
                    Radio131140.this.audioService.setAutoResume(Radio131140.isCachingEnabled());
                }
                Radio131140.isCachingEnabled();
                // A requested index wins over autoPlayPending. For example AutoPlayTrack=2 plays
                // index 2 and clears both flags, so the first track is not also started.
                if (Radio131140.this.autoPlayTrackIndex >= 0) {
                    Radio131140.this.playTrack(Radio131140.this.autoPlayTrackIndex);
                    Radio131140.this.autoPlayTrackIndex = -1;
                    Radio131140.this.autoPlayPending = false;
                    return;
                }
                if (Radio131140.this.autoPlayPending) {
                    Radio131140.this.playTrack(0);
                    Radio131140.this.autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last value.
            Radio131140.this.serviceBound = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The cache service is switched to audio_cache.dat and this screen's
            // Radio131140_cache.dat merged into it before startCacheSync reads any records; the
            // sync runs only once both the playlist and the cache service exist, so this callback
            // starts it when the playlist arrived first.
            Radio131140.this.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            Radio131140.this.cacheBound = true;
            Radio131140.this.audioCacheService.switchFile("audio_cache.dat");
            Radio131140.this.audioCacheService.mergeFile("Radio131140_cache.dat");
            Radio131140.this.startCacheSync();
            Radio131140.isCachingEnabled();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Radio131140.this.cacheBound = false;
            Radio131140.this.cacheConnectionBinder = null;
            Radio131140.isCachingEnabled();
        }
    };
    /**
     * Each tick toggles the current time view between VISIBLE (0) and INVISIBLE (4): with
     * blinkVisible false the view hides and the flag flips, and the next tick shows it again.
     * INVISIBLE keeps its space, so the controls do not shift.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (Radio131140.this.currentTimeView != null) {
                TextView view = Radio131140.this.currentTimeView;
                int visibility = Radio131140.this.blinkVisible ? 0 : 4;
                view.setVisibility(visibility);
                Radio131140.this.blinkVisible = !Radio131140.this.blinkVisible;
            }
        }
    });
    /**
     * Polls the service position once a second; it reposts itself only while the service reports
     * playing, so a pause or stop ends the loop until syncPlaybackUi posts it again.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (Radio131140.this.audioService != null) {
                if (Radio131140.this.seekBar != null) {
                    int position = Radio131140.this.audioService.getPosition();
                    // -1 means the service has no position; the text then reads 0:00.
                    if (position != -1) {
                        Radio131140.this.seekBar.setProgress(position);
                        Radio131140.this.setCurrentTime(Radio131140.formatTime(position));
                    } else {
                        Radio131140.this.seekBar.setProgress(position);
                        Radio131140.this.setCurrentTime("0:00");
                    }
                    if (Radio131140.this.audioService.isPlaying()) {
                        Radio131140.this.seekBar.postDelayed(Radio131140.this.progressRunnable, 1000L);
                    }
                    return;
                }
                // Without a seek bar only the time text is updated, and the repost goes through
                // the time view.
                Radio131140.showsElapsedTime();
                int position = Radio131140.this.audioService.getPosition();
                if (position != -1) {
                    Radio131140.this.setCurrentTime(Radio131140.formatTime(position));
                } else {
                    Radio131140.this.setCurrentTime("0:00");
                }
                if (Radio131140.this.audioService.isPlaying()) {
                    Radio131140.this.currentTimeView.postDelayed(Radio131140.this.progressRunnable, 1000L);
                }
            }
        }
    };

    /**
     * Builds the share text for one item. With title Song, no album, artist Band and year 1999 it
     * yields Song (Band, 1999); a remote item also gets a space and its URI, and an item with no
     * title uses the URI alone. The result is always wrapped in the listening_to string, even for
     * a null item.
     */
    private String formatNowPlaying(AudioItem audioItem) {
        String text = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                text = title;
                // The parenthesis appears only if at least one detail exists; the first present
                // detail is written without a leading comma and later ones with one.
                if (hasAlbum || hasArtist || hasYear) {
                    String details = text + " (";
                    if (hasAlbum) {
                        details = details + album;
                        if (hasArtist) {
                            details = details + ", " + artist;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasArtist) {
                        details = details + artist;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasYear) {
                        details = details + year;
                    }
                    text = details + ")";
                }
                if (audioItem.isRemote()) {
                    if (text.length() > 0) {
                        text = text + " ";
                    }
                    text = text + audioItem.uri;
                }
            } else {
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    text = audioItem.uri;
                }
            }
        }
        return getString(net.mivorio.dev260045.app515452.R.string.listening_to, text);
    }

    /**
     * menuGroup is the context-menu group (1 ringtone, 2 notification, 3 alarm) and index is the
     * playlist index. Both are stored so the permission callbacks can resume the request.
     */
    private void setRingtoneWithPermission(int menuGroup, int index) {
        int ringtoneType;
        // The pair is stored first, because the rationale dialog and the system permission prompt
        // both answer later through callbacks that read it.
        this.pendingRequestCode = menuGroup;
        this.pendingRequestMode = index;
        // 0 is PackageManager.PERMISSION_GRANTED, so this branch runs while WRITE_EXTERNAL_STORAGE
        // is still missing.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            // When Android asks for a rationale, a confirm dialog explains first; OK (-1) requests
            // the permission with the stored menu group as the request code, while Cancel (-2),
            // any other button or dismissal forgets the request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            case -2:
                                Radio131140.this.pendingRequestCode = -1;
                                Radio131140.this.pendingRequestMode = -1;
                                return;
                            case -1:
                                ActivityCompat.requestPermissions(Radio131140.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Radio131140.this.pendingRequestCode);
                                return;
                            default:
                                Radio131140.this.pendingRequestCode = -1;
                                Radio131140.this.pendingRequestMode = -1;
                                return;
                        }
                    }
                };
                DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Radio131140.this.pendingRequestCode = -1;
                        Radio131140.this.pendingRequestMode = -1;
                    }
                };
                showConfirmDialog(getString(net.mivorio.dev260045.app515452.R.string.file_save_permission_request), onClickListener, onCancelListener);
                return;
            }
            // The request code is the menu group, so onRequestPermissionsResult can map it back to
            // a ringtone type.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, menuGroup);
            return;
        }
        // With storage granted, the menu group becomes a RingtoneManager type: 1 ringtone, 2
        // notification, and alarm group 3 becomes 4; an unknown group maps to -1 and nothing is
        // set.
        switch (menuGroup) {
            case 1:
                ringtoneType = 1;
                break;
            case 2:
                ringtoneType = 2;
                break;
            case 3:
                ringtoneType = 4;
                break;
            default:
                ringtoneType = -1;
                break;
        }
        if (ringtoneType != -1) {
            setRingtone(index, ringtoneType);
        }
        // The request is complete, so neither a settings result nor a later permission answer can
        // replay it.
        this.pendingRequestCode = -1;
        this.pendingRequestMode = -1;
    }

    /**
     * maxAgeMillis is the largest age in milliseconds that the stored playlist file may have.
     * 86400000 is one day, and 0 is passed when track info is being restored.
     */
    private void loadPlaylist(long maxAgeMillis) {
        // The file name and age limit go to Radio131140_PlaylistManager as extras; its answer
        // arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and
        // PlaylistManagerReceiver expands the resource playlist on the latter.
        Intent intent = new Intent("net.mivorio.dev260045.app515452.Radio131140.PlaylistManager.action.LOAD", null, this, Radio131140_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.FILENAME", "Radio131140_playlist.json");
        intent.putExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Both buttons share one click listener, which tells them apart by its which argument (-1 OK,
     * -2 Cancel); backing out of the dialog goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Finishes a station lookup. The task and pending track are dropped at once, and the dialog
     * work is posted to the handler so it runs on the main thread: progress dialog 3 is removed,
     * the fields are filled and dialog 2 opens at its top.
     */
    void showTrackInfo(final AudioItem item, final StationInfo station) {
        this.loadTask = null;
        this.pendingTrack = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Radio131140.this.removeDialog(3);
                    Radio131140.this.applyStationInfo(item, station);
                    Radio131140.this.trackInfoScrollY = 0;
                    Radio131140.this.showingTrackInfo = true;
                    Radio131140.this.showDialog(2);
                    Radio131140.this.isNewHtml(item.uri);
                }
            });
        }
    }

    /** A finished lookup drops its task, as the inline results do first. */
    void clearTrackInfoTask() {
        this.loadTask = null;
    }

    /** A finished lookup leaves no track waiting for its info. */
    void clearPendingTrack() {
        this.pendingTrack = null;
    }

    /** The info dialog opens at its top, as after each inline result. */
    void resetTrackInfoScroll() {
        this.trackInfoScrollY = 0;
    }

    /**
     * Writes the shuffle mode to this playlist and to the service's playlist, which may be the
     * same object, and persists it under PLAYLIST_MODE with a synchronous commit; the options menu
     * passes a null message, so no toast appears.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
        }
        Playlist servicePlaylist = this.audioService != null ? this.audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Same pattern for repeat mode, except the service gets it through setRepeatMode instead of a
     * field write; saved under REPEAT_MODE, which getRepeatMode reads for the repeat button cycle.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    // Fills the track info fields from the item and, when available, the station metadata.
    private void applyStationInfo(AudioItem item, StationInfo station) {
        String shoutcast;
        // StationInfo.empty() is compared by identity, so that shared empty value is treated like
        // a missing station and only the item title is used.
        if (station != null && station != StationInfo.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            // A non-empty song title goes under the item title after two line separators; item
            // Jazz and song Tune give Jazz, a blank line, then Tune.
            this.trackInfoTitle = station.getSongTitle().length() > 0
                    ? item.title + lineSeparator + lineSeparator + station.getSongTitle() : item.title;
            // Five lines: online or offline depending on a non-zero serverStatus, current and
            // unique listeners, peak, maximum and bitrate, each formatted through a string
            // resource.
            shoutcast = new StringBuilder()
                    .append(getString(station.serverStatus != 0 ? net.mivorio.dev260045.app515452.R.string.metadata_status_online
                    : net.mivorio.dev260045.app515452.R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(net.mivorio.dev260045.app515452.R.string.metadata_current_listeners,
                    Integer.valueOf(station.currentListeners), Integer.valueOf(station.uniqueListeners))).append(lineSeparator)
                    .append(getString(net.mivorio.dev260045.app515452.R.string.metadata_peak_listeners,
                    Integer.valueOf(station.peakListeners))).append(lineSeparator)
                    .append(getString(net.mivorio.dev260045.app515452.R.string.metadata_max_listeners,
                    Integer.valueOf(station.maxListeners))).append(lineSeparator)
                    .append(getString(net.mivorio.dev260045.app515452.R.string.metadata_bitrate,
                    Integer.valueOf(station.bitrate))).toString();
        } else {
            this.trackInfoTitle = item.title;
            shoutcast = "";
        }
        this.trackInfoShoutcast = shoutcast;
        // Artist, album and year are cleared so values from an earlier file tag lookup do not show
        // in a stream's dialog.
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = item.description;
    }

    /**
     * Pause is shown only while playing on this screen's playlist, otherwise play; exactly one of
     * the two is visible when both views exist.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlayingThisPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(net.mivorio.dev260045.app515452.R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(net.mivorio.dev260045.app515452.R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            this.pauseButton.setVisibility(View.GONE);
        }
    }

    private static boolean isLoggingEnabled() {
        return false;
    }

    /**
     * A null URI counts as not new, as does the one stored in lastBadHtml; onPrepareDialog then
     * skips the network lookup.
     */
    private boolean isNewHtml(String uri) {
        return uri != null && !uri.equals(this.lastBadHtml);
    }

    /**
     * True only with a cache service, a non-empty name and an existing file at the path the
     * service derives from that name; the sync task treats false as a lost download.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return this.audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(this.audioCacheService.getCachePath(fileName)).exists();
    }

    /**
     * Formats a service position for the time view, delegating to TimeFormatter.
     */
    private static String formatTime(int millis) {
        return TimeFormatter.format(millis);
    }

    /**
     * Stores the request as setRingtoneWithPermission does, then asks for confirmation. OK opens
     * the system screen for this package's write-settings grant with request code 50, which
     * onActivityResult watches; Cancel, other buttons and dismissal forget the request.
     */
    private void requestWriteSettingsPermission(int menuGroup, int index) {
        this.pendingRequestCode = menuGroup;
        this.pendingRequestMode = index;
        showConfirmDialog(getString(net.mivorio.dev260045.app515452.R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    case -2:
                        Radio131140.this.pendingRequestCode = -1;
                        Radio131140.this.pendingRequestMode = -1;
                        return;
                    case -1:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:net.mivorio.dev260045.app515452"));
                        Radio131140.this.startActivityForResult(intent, 50);
                        return;
                    default:
                        Radio131140.this.pendingRequestCode = -1;
                        Radio131140.this.pendingRequestMode = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                Radio131140.this.pendingRequestCode = -1;
                Radio131140.this.pendingRequestMode = -1;
            }
        });
    }

    /**
     * Empty or null messages are ignored. The one Toast is created lazily and reused, so a new
     * message replaces the text of the one already shown rather than queueing another.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    // Hands the freshly loaded playlist to the service, keeping the current track and player state.
    private void syncServicePlaylist(Playlist loaded) {
        // Nothing happens without a service or a loaded list.
        if (this.audioService != null && loaded != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                // When the service's list does not match the activity's, the loaded list is handed
                // over only if it isSameAs the service's; otherwise the method returns and the
                // service keeps what it has.
                if (!servicePlaylist.matches(this.playlist)) {
                    if (!servicePlaylist.isSameAs(loaded)) {
                        return;
                    }
                    // The current index carries over: the service's own index is kept when its
                    // item there is the one playing; otherwise the playing item is searched in the
                    // loaded list, first as an item, then by URI. With the service at -1 and the
                    // playing item at index 5 of the loaded list, index 5 is set only if
                    // isValidIndex accepts it.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem current = this.audioService.getCurrentItem();
                        if (current != null) {
                            index = loaded.indexOf(current);
                            if (index == -1) {
                                index = loaded.indexOf(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (loaded.isValidIndex(index)) {
                        loaded.setCurrentIndex(index);
                    }
                }
                // The player state is copied whenever the service had a list, including the
                // matching case that skipped the index search.
                loaded.playerState = this.audioService.getState();
            }
            // Reached with no service list, a matching list, or a loaded list that isSameAs the
            // service's.
            this.audioService.setPlaylist(loaded);
            this.audioService.playerType = 3;
        }
    }

    private static boolean showsElapsedTime() {
        return true;
    }

    /**
     * color == -1 means "take the colour from the toolbar theme". If that theme attribute is
     * missing, accentColor keeps its previous value.
     */
    private void applyControlColors(int color) {
        if (color == -1) {
            // With -1 the accent is the contrast colour of the toolbar theme's colour.
            int toolbarTheme = ThemeUtil.getAttrResourceId(this, net.mivorio.dev260045.app515452.R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                color = ThemeUtil.getContrastColor(ThemeUtil.getColor(this, toolbarTheme));
                this.accentColor = color;
            }
        } else {
            this.accentColor = color;
        }
        // textColor starts as the accent and becomes a tint of the toolbar colour against the
        // accent when the theme attribute exists; the views below take accentColor.
        this.textColor = this.accentColor;
        int toolbarTheme = ThemeUtil.getAttrResourceId(this, net.mivorio.dev260045.app515452.R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            this.textColor = ThemeUtil.getTintColor(ThemeUtil.getColor(this, toolbarTheme), this.accentColor);
        }
        // SRC_IN paints the accent only where the icon itself is drawn, keeping its shape.
        ImageView playView = (ImageView) findViewById(net.mivorio.dev260045.app515452.R.id.play);
        if (playView != null) {
            playView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(net.mivorio.dev260045.app515452.R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(net.mivorio.dev260045.app515452.R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(this.accentColor);
        }
        TextView timeView = (TextView) findViewById(net.mivorio.dev260045.app515452.R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(this.accentColor);
        }
        ImageView stopView = (ImageView) findViewById(net.mivorio.dev260045.app515452.R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks run in order: external storage mounted, a playlist, a valid index, not a live stream,
     * and a phone radio for ringtones. Each failure shows a long toast; a pass starts
     * SetRingtoneService with the item, folder and type, whose RINGTONE_SET or ERROR broadcast
     * goes to SetRingtoneReceiver.
     */
    private void setRingtone(int index, int ringtoneType) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem audioItem;
                if (this.playlist.isValidIndex(index)) {
                    audioItem = this.playlist.getItem(index);
                } else {
                    audioItem = null;
                }
                if (audioItem != null) {
                    if (audioItem.trackType.isLiveStream()) {
                        Toast.makeText(this, getString(net.mivorio.dev260045.app515452.R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Only type 1 needs a phone radio; hasCellularNetwork also reports true when
                    // no TelephonyManager is available.
                    if (!hasCellularNetwork() && ringtoneType == 1) {
                        Toast.makeText(this, net.mivorio.dev260045.app515452.R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("net.mivorio.dev260045.app515452.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("net.mivorio.dev260045.app515452.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("net.mivorio.dev260045.app515452.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, net.mivorio.dev260045.app515452.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, net.mivorio.dev260045.app515452.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(net.mivorio.dev260045.app515452.R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    /**
     * Lazily finds the time view; if the layout has none the text is dropped.
     */
    private void setCurrentTime(String time) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) findViewById(net.mivorio.dev260045.app515452.R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(time);
        }
    }

    private static boolean showsNowPlayingText() {
        return true;
    }

    /**
     * index is a playlist index. Playback starts only if the adapter has an item there and the
     * service is connected; otherwise only the playlist's current index changes.
     */
    private void playTrack(int index) {
        if (this.playlist != null) {
            // The index is stored even when playback cannot start.
            this.playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        // Playback needs both an adapter item at that index and a connected service.
        if ((adapter != null ? (AudioItem) adapter.getItem(index) : null) != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 3;
            // Auto resume is switched off for an explicit play request.
            this.audioService.setAutoResume(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("net.mivorio.dev260045.app515452.extra.TRACK_INDEX", index);
            startService(intent);
            // Dropping the cached title view makes syncPlaybackUi, which sets the title only when
            // that view is null, fetch the service's now-playing text again.
            this.trackTitleView = null;
            // If the service object is known but unbound, as after onStop, it is bound again with
            // the same intent and onServiceConnected does the UI sync; otherwise the sync runs
            // now.
            if (!this.serviceBound) {
                this.serviceBinding = true;
                bindService(intent, this.serviceConnection, 1);
                return;
            }
            syncPlaybackUi();
        }
    }

    private void setTrackTitle(String title) {
        // statusText is updated first, so it is saved even if the title view cannot be found.
        this.statusText = title;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) findViewById(net.mivorio.dev260045.app515452.R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }
    }

    /**
     * Always returns false; the service's auto-resume flag is set from it.
     */
    private static boolean isCachingEnabled() {
        return false;
    }

    /**
     * ringtoneType is a ringtone type (1, 2 or 4), not a menu group. Any other value throws.
     */
    private String ringtoneTypeName(int ringtoneType) {
        String name;
        switch (ringtoneType) {
            case 1:
                name = getString(net.mivorio.dev260045.app515452.R.string.ringtone);
                break;
            case 2:
                name = getString(net.mivorio.dev260045.app515452.R.string.notification_sound);
                break;
            case 4:
                name = getString(net.mivorio.dev260045.app515452.R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return name;
    }

    /** The mode that setRepeatMode saved under REPEAT_MODE, or OFF. */
    private Playlist.RepeatMode getRepeatMode() {
        String savedMode = getPrefs().getString("REPEAT_MODE", null);
        // Enum.valueOf throws IllegalArgumentException if the stored name matches no constant.
        return savedMode != null ? Playlist.RepeatMode.valueOf(savedMode) : Playlist.RepeatMode.OFF;
    }

    /**
     * Yields radio_event: the literal is lower-cased and _event appended.
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Starts a rebuild of the playlist from the resource arrays. A fresh descriptor with the fixed
     * id, the saved shuffle mode, repeat off and this class as owner is stored with
     * setCurrentPlaylist before the EXPAND intent is sent; the intent names the four arrays and
     * the file. The answer arrives as PLAYLIST_EXPANDED, and refresh progress is shown meanwhile.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("net.mivorio.dev260045.app515452.Radio131140.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio131140_PlaylistManager.class);
        Playlist.Builder playlistBuilder = new Playlist.Builder(this);
        playlistBuilder.id = "Radio131140/radio_playlist_515452_260045_131140";
        playlistBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistBuilder.shuffleMode = getPlaylistMode();
        playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
        playlistBuilder.ownerClassName = getClass().getName();
        Radio131140_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
        intent.putExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.FILES_RES_ID", net.mivorio.dev260045.app515452.R.array.Radio131140_track_files);
        intent.putExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.TITLES_RES_ID", net.mivorio.dev260045.app515452.R.array.Radio131140_track_titles);
        intent.putExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.DESCRIPTIONS_RES_ID", net.mivorio.dev260045.app515452.R.array.Radio131140_track_descriptions);
        intent.putExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.TRACK_TYPES_RES_ID", net.mivorio.dev260045.app515452.R.array.Radio131140_track_types);
        intent.putExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.FILENAME", "Radio131140_playlist.json");
        // SAVE_AFTER_EXPANDING asks for the result to be written to the same JSON file
        // loadPlaylist reads.
        intent.putExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        updateRefreshAction();
    }

    /**
     * Rebinds the list after the playlist changes and then settles any pending auto-play.
     */
    private void refreshPlaylistAdapter() {
        if (this.recyclerView == null) {
            return;
        }
        // The adapter is created once, with this activity as context, click listener and context
        // menu listener; later calls just swap in the new playlist.
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, net.mivorio.dev260045.app515452.R.layout.audio_list_row_radio131140));
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(this.playlist);
            }
        }
        // A new list means the cache records must be checked again; startCacheSync does nothing
        // until the cache service is bound.
        startCacheSync();
        // Restores the scroll position savePlaylistPosition stored under listIndex in this
        // activity's private preferences, defaulting to the top.
        SharedPreferences preferences = getPreferences(0);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
        // Auto-play only starts when the service is stopped, or paused on another list, so a
        // paused session of this same list is not restarted. Paused with isSameAs true skips
        // playTrack, yet both flags are still cleared.
        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrackIndex >= 0) {
                boolean same = this.playlist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !same)) {
                    playTrack(this.autoPlayTrackIndex);
                }
                this.autoPlayTrackIndex = -1;
            } else {
                if (!this.autoPlayPending) {
                    return;
                }
                boolean same = this.playlist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !same)) {
                    playTrack(0);
                }
            }
            this.autoPlayPending = false;
        }
    }

    /**
     * Brings the cache records in line with the list, once both the list and the cache service are
     * there.
     */
    private void startCacheSync() {
        if (this.playlist != null && this.audioCacheService != null) {
            if (this.activeTask != null) {
                // cancel(true) lets the old task be interrupted; its loops also check isCancelled
                // before each item.
                this.activeTask.cancel(true);
            }
            this.activeTask = new PlaylistCacheTask();
            // The task reads everything through its activity field, so it is set before execute.
            this.activeTask.activity = this;
            this.activeTask.execute();
        }
    }

    /**
     * Named preferences file that holds PLAYLIST_MODE and REPEAT_MODE; the list position and
     * player state go to getPreferences(0) instead, which is private to this activity class.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("net.mivorio.dev260045.app515452.AudioActivity", 0);
    }

    /**
     * The mode that setPlaylistMode saved under PLAYLIST_MODE; without one, the playlist's, then
     * the service's, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        String savedMode = getPrefs().getString("PLAYLIST_MODE", null);
        // An unknown stored name makes valueOf throw; no stored name falls through to the chain
        // below.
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

    /**
     * Stores the first fully visible row under listIndex, or 0 when none is fully visible (-1),
     * plus the player state name and current index when a playlist exists; commit writes
     * synchronously.
     */
    private void savePlaylistPosition() {
        if (this.layoutManager != null) {
            int firstVisible = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences preferences = getPreferences(0);
            if (preferences != null) {
                SharedPreferences.Editor edit = preferences.edit();
                if (edit != null) {
                    edit.putInt("listIndex", firstVisible);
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
     * The gate used by the receivers, the previous and next buttons, the play/pause buttons and
     * syncPlaybackUi: true only when both the service and this playlist exist and the service's
     * list isSameAs this one.
     */
    private boolean isPlayingThisPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    /**
     * Stops the timer and forces the time view visible, since a blink can stop in its hidden
     * phase.
     */
    private void stopBlinking() {
        if (this.blinkTimer != null && this.currentTimeView != null) {
            this.blinkTimer.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * From API 23 writing system settings needs the separate grant that
     * requestWriteSettingsPermission asks for; earlier versions report true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Phone type 0 is TelephonyManager.PHONE_TYPE_NONE; a missing manager counts as having a phone
     * radio.
     */
    private boolean hasCellularNetwork() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != 0;
    }

    /**
     * Shows refresh progress by expanding the menu item's action view; before the menu exists the
     * request is remembered in startProgressWhenReady.
     */
    private void updateRefreshAction() {
        boolean needStart;
        if (this.refreshMenuItem != null) {
            MenuItemCompat.expandActionView(this.refreshMenuItem);
            needStart = false;
        } else {
            needStart = true;
        }
        this.startProgressWhenReady = needStart;
    }

    private void resetProgress() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) findViewById(net.mivorio.dev260045.app515452.R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Collapses the progress view and drops any deferred request, so a later menu build does not
     * show it again.
     */
    private void hideRefreshProgress() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.startProgressWhenReady = false;
    }

    /**
     * Repaints the controls from the service, only when the service is on this playlist. The title
     * is set only when the cached title view is null, a -1 position shows 0:00, and while playing
     * the one-second progress loop is started.
     */
    private void syncPlaybackUi() {
        if (this.audioService != null && isPlayingThisPlaylist()) {
            if (this.audioService.isActive()) {
                if (this.trackTitleView == null) {
                    setTrackTitle(this.audioService.getNowPlayingText());
                }
                int position = this.audioService.getPosition();
                setCurrentTime(position != -1 ? TimeFormatter.format(position) : "0:00");
                if (this.audioService.isPlaying() && this.currentTimeView != null) {
                    this.currentTimeView.postDelayed(this.progressRunnable, 1000L);
                }
            } else {
                setCurrentTime("0:00");
            }
            updatePlayPauseButtons(this.audioService.isPlaying());
        }
    }

    /**
     * The playlist is handed over through the static setCurrentPlaylist rather than the intent, so
     * it is set before the SAVE intent is sent.
     */
    private void savePlaylist() {
        Intent intent = new Intent("net.mivorio.dev260045.app515452.Radio131140.PlaylistManager.action.SAVE", null, this, Radio131140_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.FILENAME", "Radio131140_playlist.json");
        Radio131140_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    private void startBlinking() {
        if (this.blinkTimer != null) {
            this.blinkTimer.start();
        }
    }

    /**
     * Negative positions are ignored; any other position starts that track.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry carries the playlist position as its item id and the action as its group id,
     * which onContextItemSelected reads back. Group 6 opens track info and appears only for a real
     * item; the ringtone entry also needs a phone radio.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu contextMenu, int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(6, position, 0, net.mivorio.dev260045.app515452.R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(net.mivorio.dev260045.app515452.R.string.audio_context_menu_title);
            }
            if (this.ringtoneAllowed && hasCellularNetwork()) {
                contextMenu.add(1, position, 0, net.mivorio.dev260045.app515452.R.string.audio_context_menu_ringtone);
            }
            if (this.notificationAllowed) {
                contextMenu.add(2, position, 0, net.mivorio.dev260045.app515452.R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmAllowed) {
                contextMenu.add(3, position, 0, net.mivorio.dev260045.app515452.R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareAllowed) {
                contextMenu.add(4, position, 0, net.mivorio.dev260045.app515452.R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(net.mivorio.dev260045.app515452.R.string.Radio131140_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Parent activity class names come from the activity_000_classes string array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(net.mivorio.dev260045.app515452.R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 is the write-settings screen opened by requestWriteSettingsPermission. If
     * the grant is now present and a request is pending, setRingtoneWithPermission runs again and
     * goes on to the storage permission; otherwise the pending pair is dropped. Every result still
     * reaches super.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (this.pendingRequestCode != -1 && this.pendingRequestMode != -1) {
                    setRingtoneWithPermission(this.pendingRequestCode, this.pendingRequestMode);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingRequestMode = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play, pause and stop are sent as service intents, so they act only once the service is
     * connected; previous and next move the service when it plays this list and otherwise only
     * move the list's own index.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            switch (view.getId()) {
                case net.mivorio.dev260045.app515452.R.id.play:
                    if (this.audioService != null) {
                        // Play hands over this list and starts at its current index, or 0 without
                        // a list.
                        this.audioService.setPlaylist(this.playlist);
                        this.audioService.playerType = 3;
                        Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                        intent.putExtra("net.mivorio.dev260045.app515452.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                        intent.putExtra("net.mivorio.dev260045.app515452.extra.PLAYER_TYPE", 3);
                        startService(intent);
                        getEventName();
                        getActivityTitleForAnalytics();
                        return;
                    }
                    return;
                case net.mivorio.dev260045.app515452.R.id.pause:
                    if (this.audioService != null) {
                        startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                        return;
                    }
                    return;
                case net.mivorio.dev260045.app515452.R.id.stop:
                    if (this.audioService != null) {
                        startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                        return;
                    }
                    return;
                case net.mivorio.dev260045.app515452.R.id.prev:
                    if (isPlayingThisPlaylist()) {
                        startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                        return;
                    } else if (this.playlist != null) {
                        this.playlist.previous();
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return;
                        }
                        return;
                    } else {
                        Toast.makeText(this, net.mivorio.dev260045.app515452.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        return;
                    }
                case net.mivorio.dev260045.app515452.R.id.next:
                    if (isPlayingThisPlaylist()) {
                        startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                        return;
                    } else if (this.playlist != null) {
                        this.playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return;
                        }
                        return;
                    } else {
                        Toast.makeText(this, net.mivorio.dev260045.app515452.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        return;
                    }
                // Shuffle toggles between the two modes, based on the saved mode, with a toast for
                // the new state.
                case net.mivorio.dev260045.app515452.R.id.indicator_shuffle:
                    if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(net.mivorio.dev260045.app515452.R.string.audio_shuffle_is_on));
                        return;
                    } else {
                        setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(net.mivorio.dev260045.app515452.R.string.audio_shuffle_is_off));
                        return;
                    }
                case net.mivorio.dev260045.app515452.R.id.indicator_repeat:
                    // The cycle goes on from the saved repeat mode: one track, all tracks, off.
                    switch (getRepeatMode()) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(net.mivorio.dev260045.app515452.R.string.repeating_current_song));
                            return;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(net.mivorio.dev260045.app515452.R.string.repeating_all_songs));
                            return;
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(net.mivorio.dev260045.app515452.R.string.repeat_is_off));
                            return;
                        default:
                            return;
                    }
                default:
                    return;
            }
        }
    }

    /**
     * The item id is the playlist index and the group id the action. Item id -1 and unknown groups
     * go to super; every other path returns true, whether or not an action ran.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        if (itemId != -1) {
            int groupId = menuItem.getGroupId();
            if (groupId != 6) {
                Intent intent = null;
                // A plain break inside the inner switch ends only that switch and reaches the
                // return true under it; break groups leaves both switches and reaches the return
                // true after the if, as do the plain breaks of groups 1 to 4.
                groups:
                switch (groupId) {
                    case 1:
                        // Ringtone groups check in order: the screen flag, the write-settings
                        // grant, then inside setRingtoneWithPermission the storage permission.
                        if (this.ringtoneAllowed) {
                            if (canWriteSettings()) {
                                setRingtoneWithPermission(1, itemId);
                                return true;
                            }
                            requestWriteSettingsPermission(1, itemId);
                            return true;
                        }
                        break;
                    case 2:
                        if (this.notificationAllowed) {
                            if (canWriteSettings()) {
                                setRingtoneWithPermission(2, itemId);
                                return true;
                            }
                            requestWriteSettingsPermission(2, itemId);
                            return true;
                        }
                        break;
                    case 3:
                        if (this.alarmAllowed) {
                            if (canWriteSettings()) {
                                setRingtoneWithPermission(3, itemId);
                                return true;
                            }
                            requestWriteSettingsPermission(3, itemId);
                            return true;
                        }
                        break;
                    case 4:
                        if (this.shareAllowed) {
                            if (this.playlist != null) {
                                AudioItem selected = this.playlist.getItem(itemId);
                                if (selected != null) {
                                    String shareText = formatNowPlaying(selected);
                                    // When the formatted text is empty the app name is shared
                                    // instead.
                                    if (shareText.length() == 0) {
                                        shareText = getString(net.mivorio.dev260045.app515452.R.string.listening_to, AppInfo.getAppName(this, this.themeResId));
                                    }
                                    intent = new Intent("android.intent.action.SEND");
                                    intent.setType("text/plain");
                                    intent.putExtra("android.intent.extra.TEXT", shareText);
                                } else {
                                    Toast.makeText(this, net.mivorio.dev260045.app515452.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this, net.mivorio.dev260045.app515452.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }
                            if (intent != null) {
                                startActivity(intent);
                                return true;
                            }
                        }
                        break;
                    default:
                        switch (groupId) {
                            // Groups 11 to 19 act on the cache and player for the chosen item.
                            case 11:
                                if (this.playlist != null) {
                                    AudioItem selected = this.playlist.getItem(itemId);
                                    // Download-and-play applies only to downloadable items that
                                    // are not live streams.
                                    if (selected != null && selected.isDownloadable() && !selected.trackType.isLiveStream()) {
                                        // Each PendingIntent gets a fresh request code from
                                        // IdGenerator: play intents for different tracks differ
                                        // only in extras, which PendingIntent matching ignores, so
                                        // equal codes with flags 0 would return the earlier
                                        // PendingIntent with its old extras.
                                        int requestCode = IdGenerator.next();
                                        Playlist currentPlaylist = this.playlist;
                                        String title = selected.title;
                                        Intent playIntent = new Intent("net.mivorio.dev260045.app515452.audio.action.PLAY", null, this, AudioService.class);
                                        playIntent.putExtra("net.mivorio.dev260045.app515452.extra.TRACK_INDEX", itemId);
                                        playIntent.putExtra("net.mivorio.dev260045.app515452.extra.PLAYER_TYPE", 3);
                                        if (currentPlaylist != null) {
                                            playIntent.putExtra("net.mivorio.dev260045.app515452.extra.PLAYLIST_ID", currentPlaylist.id);
                                        }
                                        playIntent.putExtra("net.mivorio.dev260045.app515452.extra.PLAYLIST_MANAGER_PREFIX", Radio131140_PlaylistManager.getActionPrefix());
                                        if (title != null && !title.isEmpty()) {
                                            playIntent.putExtra("net.mivorio.dev260045.app515452.extra.TITLE", title);
                                        }
                                        // The play intent also carries a PendingIntent that loads
                                        // this screen's playlist file.
                                        Intent loadIntent = Radio131140_PlaylistManager.createLoadIntent(this, "Radio131140_playlist.json");
                                        playIntent.putExtra("net.mivorio.dev260045.app515452.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                                        if (playPendingIntent != null) {
                                            // With the cache service bound the download is
                                            // requested directly; otherwise a DOWNLOAD intent with
                                            // AUTOPLAY true and the play intent starts the
                                            // service.
                                            if (this.audioCacheService != null) {
                                                this.audioCacheService.download(selected.uri, false, true, playPendingIntent);
                                                break;
                                            }
                                            Intent downloadIntent = new Intent("net.mivorio.dev260045.app515452.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                            downloadIntent.putExtra("net.mivorio.dev260045.app515452.extra.FROM_URI", selected.uri);
                                            downloadIntent.putExtra("net.mivorio.dev260045.app515452.extra.AUTOPLAY", true);
                                            downloadIntent.putExtra("net.mivorio.dev260045.app515452.extra.AUTOPLAY_INTENT", playPendingIntent);
                                            startService(downloadIntent);
                                            break;
                                        }
                                        // Reached only when the play PendingIntent is null.
                                        Toast.makeText(this, net.mivorio.dev260045.app515452.R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                        return true;
                                    }
                                }
                                break groups;
                            // Group 12 downloads without playing, through the bound service or a
                            // DOWNLOAD intent with AUTOPLAY false.
                            case 12:
                                if (this.playlist != null) {
                                    AudioItem selected = this.playlist.getItem(itemId);
                                    if (selected != null && selected.isDownloadable() && !selected.trackType.isLiveStream()) {
                                        if (this.audioCacheService != null) {
                                            this.audioCacheService.downloadFile(selected.uri);
                                            return true;
                                        }
                                        Intent downloadIntent = new Intent("net.mivorio.dev260045.app515452.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("net.mivorio.dev260045.app515452.extra.FROM_URI", selected.uri);
                                        downloadIntent.putExtra("net.mivorio.dev260045.app515452.extra.AUTOPLAY", false);
                                        startService(downloadIntent);
                                        return true;
                                    }
                                }
                                break groups;
                            // Group 13 cancels a download and needs the bound cache service;
                            // without it the choice just returns true.
                            case 13:
                                if (this.playlist != null && this.audioCacheService != null) {
                                    AudioItem selected = this.playlist.getItem(itemId);
                                    if (selected != null) {
                                        this.audioCacheService.cancelDownload(selected.uri);
                                        return true;
                                    }
                                }
                                break groups;
                            // Groups 14 and 15 both play the item.
                            case 14:
                            case 15:
                                playTrack(itemId);
                                break;
                            // Pause (16) and stop (17) act only when the item is the current one
                            // in the list the service plays.
                            case 16:
                                if (this.audioService != null && this.playlist != null
                                        && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                                    this.audioService.playerType = 3;
                                    this.audioService.setAutoResume(false);
                                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                                    return true;
                                }
                                break groups;
                            case 17:
                                if (this.audioService != null && this.playlist != null
                                        && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                                    this.audioService.playerType = 3;
                                    this.audioService.setAutoResume(false);
                                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                                    return true;
                                }
                                break groups;
                            // Group 18 rewinds: for the current item the service position is reset
                            // and the cached progress set to 0; for any other item only the cached
                            // progress is reset, which needs the cache service. The list is
                            // redrawn when something changed.
                            case 18:
                                if (this.audioService != null && this.playlist != null) {
                                    boolean changed = false;
                                    if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                                        this.audioService.playerType = 3;
                                        this.audioService.setAutoResume(false);
                                        this.audioService.resetPosition();
                                        if (this.audioCacheService != null) {
                                            this.audioCacheService.setProgress2(this.playlist.getUri(itemId), 0);
                                        }
                                        changed = true;
                                    } else if (this.audioCacheService != null) {
                                        this.audioCacheService.setProgress2(this.playlist.getUri(itemId), 0);
                                        changed = true;
                                    }
                                    if (changed) {
                                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                                        if (adapter != null) {
                                            adapter.notifyDataSetChanged();
                                            return true;
                                        }
                                    }
                                }
                                break groups;
                            // Group 19 deletes the cached copy, directly or through a DELETE
                            // intent.
                            case 19:
                                if (this.playlist != null) {
                                    AudioItem selected = this.playlist.getItem(itemId);
                                    if (selected != null) {
                                        if (this.audioCacheService != null) {
                                            this.audioCacheService.deleteCachedFile(selected.uri);
                                            return true;
                                        }
                                        Intent deleteIntent = new Intent("net.mivorio.dev260045.app515452.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                        deleteIntent.putExtra("net.mivorio.dev260045.app515452.extra.FROM_URI", selected.uri);
                                        startService(deleteIntent);
                                        return true;
                                    }
                                }
                                break groups;
                            default:
                                return super.onContextItemSelected(menuItem);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                        return true;
                }
            } else if (this.playlist != null) {
                AudioItem selected = this.playlist.getItem(itemId);
                if (selected != null) {
                    selected.trackType.isLiveStream();
                    this.pendingTrack = selected;
                    showDialog(3);
                }
            }
            return true;
        }
        return super.onContextItemSelected(menuItem);
    }

    @Override
    public void onCreate(Bundle bundle) {
        boolean showingInfo;
        // Builds the screen, restores saved state, and obtains the playlist either from resources
        // or through the manager.
        super.onCreate(bundle);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(net.mivorio.dev260045.app515452.R.string.Radio131140_activity_title);
        // The stub is replaced by radio_controls; with inflated id -1 (View.NO_ID) the inflated
        // view keeps its own id.
        ViewStub viewStub = (ViewStub) findViewById(net.mivorio.dev260045.app515452.R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(net.mivorio.dev260045.app515452.R.layout.radio_controls);
            viewStub.setInflatedId(-1);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        // Play, pause and stop all route to onClick.
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(net.mivorio.dev260045.app515452.R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(net.mivorio.dev260045.app515452.R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        if (this.stopButton == null) {
            this.stopButton = (ImageButton) findViewById(net.mivorio.dev260045.app515452.R.id.stop);
        }
        if (this.stopButton != null) {
            this.stopButton.setOnClickListener(this);
        }
        this.recyclerView = (RecyclerView) findViewById(net.mivorio.dev260045.app515452.R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.themeResId == -1) {
            this.themeResId = AppInfo.getThemeColor(this);
        }
        // When restoring, showingInfo also turns true while a lookup was pending, which later
        // selects a zero max age for the playlist load.
        if (bundle != null) {
            showingInfo = bundle.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingInfo;
            this.lastBadHtml = bundle.getString("LastBad7Html");
            this.pendingTrack = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            if (this.pendingTrack != null) {
                showingInfo = true;
            }
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            // A restored title is shown at once.
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }
            this.startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            showingInfo = false;
        }
        Intent intent = getIntent();
        // Intent extras are read only on a fresh start, so a rotation does not auto-play again.
        if (intent != null && bundle == null) {
            this.autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.autoPlayPending = false;
        // If the manager is not already loading or expanding, an expandable list is loaded from
        // its saved file, with the longer age limit unless the info dialog is open or pending; a
        // non-expandable list is built directly from the four resource arrays and shown.
        if (!Radio131140_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, net.mivorio.dev260045.app515452.R.array.Radio131140_track_types, net.mivorio.dev260045.app515452.R.array.Radio131140_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                loadPlaylist(!this.showingTrackInfo && !showingInfo ? 86400000L : 0L);
            } else {
                Playlist.Builder playlistBuilder = new Playlist.Builder(this);
                playlistBuilder.id = "Radio131140/radio_playlist_515452_260045_131140";
                Playlist.Builder resourceBuilder = playlistBuilder.addTracks(this, net.mivorio.dev260045.app515452.R.array.Radio131140_track_files,
                        net.mivorio.dev260045.app515452.R.array.Radio131140_track_titles,
                        net.mivorio.dev260045.app515452.R.array.Radio131140_track_descriptions,
                        net.mivorio.dev260045.app515452.R.array.Radio131140_track_types);
                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getPlaylistMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.ownerClassName = getClass().getName();
                this.playlist = resourceBuilder.build();
                refreshPlaylistAdapter();
            }
        } else {
            // While the manager is busy, a fresh start recomputes both flags from the arrays, a
            // restored start keeps the restored ones, and refresh progress is shown if an
            // expansion is running.
            if (bundle == null) {
                this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this, net.mivorio.dev260045.app515452.R.array.Radio131140_track_types, net.mivorio.dev260045.app515452.R.array.Radio131140_track_files);
            }
            if (Radio131140_PlaylistManager.isExpanding(this)) {
                updateRefreshAction();
            }
        }
        // Stream 3 is AudioManager.STREAM_MUSIC, so the volume keys adjust media volume on this
        // screen.
        setVolumeControlStream(3);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(net.mivorio.dev260045.app515452.R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.displayRotation = defaultDisplay.getRotation();
        }
        // -1 takes the control colours from the toolbar theme until a swatch arrives.
        applyControlColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 2 shows track info and dialog 3 the indeterminate lookup progress; both are
        // managed dialogs, so onPrepareDialog runs before each showing.
        switch (id) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(net.mivorio.dev260045.app515452.R.layout.audio_track_info, null);
                // OK and cancel both clear showingTrackInfo, so onSaveInstanceState stops
                // recording the dialog as open.
                return new AlertDialog.Builder(this)
                        .setTitle(net.mivorio.dev260045.app515452.R.string.track_info_dialog_title).setView(this.trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        Radio131140.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Radio131140.this.showingTrackInfo = false;
                    }
                }).create();
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(net.mivorio.dev260045.app515452.R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Cancelling the progress stops the lookup, forgets the item and removes
                        // dialog 3 so a fresh instance is built next time; with no task running
                        // the dialog just closes.
                        if (Radio131140.this.loadTask != null) {
                            Radio131140.this.loadTask.cancel(true);
                            Radio131140.this.loadTask = null;
                            Radio131140.this.pendingTrack = null;
                            Radio131140.this.removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(net.mivorio.dev260045.app515452.R.menu.radio_list_options_menu, menu);
        // setShowAsAction(2) is MenuItem.SHOW_AS_ACTION_ALWAYS, so share sits in the toolbar with
        // its icon; when shareVisible is false the item is removed.
        if (this.shareVisible) {
            MenuItem shareItem = menu.findItem(net.mivorio.dev260045.app515452.R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(2);
                if (shareItem != null) {
                    shareItem.setShowAsAction(2);
                    shareItem.setIcon(net.mivorio.dev260045.app515452.R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(net.mivorio.dev260045.app515452.R.id.share);
        }
        // The refresh item is kept only when needRefreshAction holds, and a progress request
        // deferred earlier is replayed now that the item exists.
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(net.mivorio.dev260045.app515452.R.id.refresh);
            if (this.startProgressWhenReady) {
                updateRefreshAction();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(net.mivorio.dev260045.app515452.R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(net.mivorio.dev260045.app515452.R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // Stops the lookup and, below, the blink timer, so neither touches views after
        // destruction.
        if (this.loadTask != null) {
            this.loadTask.cancel(true);
            this.loadTask = null;
        }
        this.pendingTrack = null;
        this.audioService = null;
        if (this.blinkTimer != null) {
            this.blinkTimer.stop();
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled;
        // Handled items return true; the rest, including the shuffle items, fall through to super.
        switch (menuItem.getItemId()) {
            case net.mivorio.dev260045.app515452.R.id.goto_current_track:
                // Goto current track always answers with the no_current_track toast.
                Toast.makeText(this, net.mivorio.dev260045.app515452.R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case net.mivorio.dev260045.app515452.R.id.refresh:
                // The scroll position is saved before the rebuild so refreshPlaylistAdapter can
                // restore it.
                savePlaylistPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case net.mivorio.dev260045.app515452.R.id.repeat_mode_all:
                // Repeat choices report unhandled when there is no playlist, letting super see
                // them.
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case net.mivorio.dev260045.app515452.R.id.repeat_mode_off:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case net.mivorio.dev260045.app515452.R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case net.mivorio.dev260045.app515452.R.id.share:
                // Share prefers the service's now-playing text while it is active, ignoring it
                // when it equals no_track, and appends the URI of a remote item; otherwise the
                // list's current item is formatted. Empty text falls back to the app name.
                String nowPlayingText = "";
                if (this.audioService != null && this.audioService.isActive()) {
                    String nowPlaying = this.audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(net.mivorio.dev260045.app515452.R.string.no_track))) {
                        nowPlayingText = getString(net.mivorio.dev260045.app515452.R.string.listening_to, nowPlaying);
                    }
                    AudioItem current = this.audioService.getCurrentItem();
                    if (current != null && current.isRemote()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText = nowPlayingText + " ";
                        }
                        nowPlayingText = nowPlayingText + current.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    nowPlayingText = formatNowPlaying(this.playlist.getCurrentItem());
                }
                String shareText = nowPlayingText.length() == 0
                        ? getString(net.mivorio.dev260045.app515452.R.string.listening_to, AppInfo.getAppName(this, this.themeResId)) : nowPlayingText;
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                startActivity(intent);
                handled = true;
                break;
            case net.mivorio.dev260045.app515452.R.id.shuffle_mode_off:
                // The shuffle choices are applied but reported unhandled, so super also receives
                // them.
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case net.mivorio.dev260045.app515452.R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case net.mivorio.dev260045.app515452.R.id.stop:
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        if (handled) {
            return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves the list position and player state each time the screen leaves the foreground.
        savePlaylistPosition();
        this.retainingConfig = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Fills dialog 2 from the trackInfo fields, or starts the lookup for dialog 3.
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Each section (artist, album, year, shoutcast, description) shows its heading, rule
            // and text when its value is non-empty and hides all three otherwise.
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleView = (TextView) this.trackInfoView.findViewById(net.mivorio.dev260045.app515452.R.id.title_text);
                if (titleView != null) {
                    titleView.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle
                            : getString(net.mivorio.dev260045.app515452.R.string.track_has_no_title));
                }
                View artistHeading = this.trackInfoView.findViewById(net.mivorio.dev260045.app515452.R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(net.mivorio.dev260045.app515452.R.id.artist_line);
                TextView artistText = (TextView) this.trackInfoView.findViewById(net.mivorio.dev260045.app515452.R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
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
                View albumHeading = this.trackInfoView.findViewById(net.mivorio.dev260045.app515452.R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(net.mivorio.dev260045.app515452.R.id.album_line);
                TextView albumText = (TextView) this.trackInfoView.findViewById(net.mivorio.dev260045.app515452.R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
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
                View yearHeading = this.trackInfoView.findViewById(net.mivorio.dev260045.app515452.R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(net.mivorio.dev260045.app515452.R.id.year_line);
                TextView yearText = (TextView) this.trackInfoView.findViewById(net.mivorio.dev260045.app515452.R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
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
                View shoutcastHeading = this.trackInfoView.findViewById(net.mivorio.dev260045.app515452.R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(net.mivorio.dev260045.app515452.R.id.shoutcast_line);
                TextView shoutcastText = (TextView) this.trackInfoView.findViewById(net.mivorio.dev260045.app515452.R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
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
                View descriptionHeading = this.trackInfoView.findViewById(net.mivorio.dev260045.app515452.R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(net.mivorio.dev260045.app515452.R.id.description_line);
                TextView descriptionText = (TextView) this.trackInfoView.findViewById(net.mivorio.dev260045.app515452.R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The saved scroll offset is applied in a posted runnable, after the
                        // ScrollView has laid out its new text; only this description branch
                        // restores it.
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(net.mivorio.dev260045.app515452.R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Radio131140.this.trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                } else {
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
        } else if (id == 3) {
            // Dialog 3 starts the lookup for pendingTrack; with no item the dialog is removed
            // through a posted runnable.
            final AudioItem item = this.pendingTrack;
            if (item != null) {
                // Live streams ask the station for data unless their URI is the stored
                // lastBadHtml, in which case the dialog shows with empty station info.
                if (item.trackType.isLiveStream()) {
                    if (isNewHtml(item.uri)) {
                        this.pendingTrack = item;
                        // The screen's own listener stays; Radio131140StreamInfoListener, which
                        // also handles a failure, is used.
                        StreamInfoTaskReceiver inlineStationListener = new StreamInfoTaskReceiver() {
                            @Override
                            public void onComplete(StreamInfoTask task, StationInfo stationInfo) {
                                Radio131140.this.showTrackInfo(item, stationInfo);
                            }

                            @Override
                            public void onError(StreamInfoTask task) {
                            }
                        };
                        // The listener gets this activity and the item; loadTask is set so
                        // cancelling the progress dialog can stop the task.
                        StreamInfoTaskReceiver stationListener = new Radio131140StreamInfoListener(this, item);
                        StreamInfoTask stationTask = new StreamInfoTask(stationListener);
                        this.loadTask = stationTask;
                        stationTask.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, StationInfo.empty());
                    return;
                }
                this.pendingTrack = item;
                // The screen's own listener stays; Radio131140TrackInfoLoadedCallback, which also
                // handles a failure, is used.
                MetadataReceiver inlineTagListener = new MetadataReceiver() {
                    @Override
                    public void onComplete(TrackInfoTask task, final AudioInfo info) {
                        final String title = info.getTitle();
                        Radio131140.this.loadTask = null;
                        Radio131140.this.pendingTrack = null;
                        if (Radio131140.this.handler != null) {
                            Radio131140.this.handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Radio131140.this.removeDialog(3);
                                    Radio131140.this.trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
                                    Radio131140.this.trackInfoArtist = info.getArtist();
                                    Radio131140.this.trackInfoAlbum = info.getAlbum();
                                    Radio131140.this.trackInfoYear = info.getYear();
                                    Radio131140.this.trackInfoShoutcast = "";
                                    Radio131140.this.trackInfoDescription = item.description;
                                    Radio131140.this.trackInfoScrollY = 0;
                                    Radio131140.this.showingTrackInfo = true;
                                    Radio131140.this.showDialog(2);
                                }
                            });
                        }
                    }

                    @Override
                    public void onError(TrackInfoTask task) {
                    }
                };
                MetadataReceiver tagListener = new Radio131140TrackInfoLoadedCallback(this, item);
                // Asset items are read from the app's assets: with folder radio and URI a.mp3 the
                // path is radio/a.mp3, and an empty or null folder uses the URI alone.
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(tagListener);
                    this.loadTask = assetTask;
                    try {
                        String uri = item.uri;
                        String folder = this.playlist != null ? this.playlist.folder : null;
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        // If the asset cannot be opened, the task and pending track are dropped
                        // and Radio131140DefaultTrackInfoRunnable is posted with the item.
                        e.printStackTrace();
                        this.loadTask = null;
                        this.pendingTrack = null;
                        if (this.handler != null) {
                            // The screen's own step stays; Radio131140DefaultTrackInfoRunnable, the
                            // same step, is used.
                            Runnable inlineFallback = new Runnable() {
                                @Override
                                public final void run() {
                                    Radio131140.this.removeDialog(3);
                                    Radio131140.this.applyStationInfo(item, null);
                                    Radio131140.this.trackInfoScrollY = 0;
                                    Radio131140.this.showingTrackInfo = true;
                                    Radio131140.this.showDialog(2);
                                }
                            };
                            this.handler.post(new Radio131140DefaultTrackInfoRunnable(this, item));
                        }
                        return;
                    }
                }
                // Other items have their tags read from the URI by MetadataTask.
                MetadataTask urlTask = new MetadataTask(tagListener);
                this.loadTask = urlTask;
                urlTask.execute(new String[]{item.uri});
                return;
            }
            if (this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Radio131140.this.removeDialog(3);
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code is the menu group from setRingtoneWithPermission; a grant (0,
        // PERMISSION_GRANTED) sets the matching type, 1, 2 or 4, for the stored index. A denial
        // does nothing, and the pending pair is cleared in every case, other codes included.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setRingtone(this.pendingRequestMode, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setRingtone(this.pendingRequestMode, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setRingtone(this.pendingRequestMode, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.pendingRequestCode = -1;
        this.pendingRequestMode = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable lists react: an EXPANDED status in the manager triggers another
        // expansion, SAVED a reload of the file with the same age limit onCreate uses, and any
        // other status nothing.
        if (this.playlistExpandable) {
            AdManager.onActivityRestart();
            PlaylistStatus status = Radio131140_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is retaining state; onPause clears the mark.
        this.retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // The scroll offset is read from the live ScrollView only while dialog 2 is showing;
        // otherwise the key is absent and onCreate falls back to 0.
        if (this.pendingTrack != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingTrack);
        }
        bundle.putString("LastBad7Html", this.lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(net.mivorio.dev260045.app515452.R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    @Override
    protected void onStart() {
        // Binds both services and registers the receivers; onStop undoes each step.
        super.onStart();
        this.streamMode = PodcastPreferences.getPlayerMode(this);
        // serviceBinding blocks a second bind while the first callback is outstanding; flag 1 is
        // Context.BIND_AUTO_CREATE, so the service is created if it is not running.
        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            Intent intent = new Intent("net.mivorio.dev260045.app515452.audio.action.START", null, this, AudioService.class);
            intent.putExtra("net.mivorio.dev260045.app515452.extra.PLAYER_TYPE", 3);
            bindService(intent, this.serviceConnection, 1);
        }
        if (!this.cacheBound) {
            bindService(new Intent("net.mivorio.dev260045.app515452.AudioCache.action.START", null, this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Playback events: state, now-playing text, position, track change and error.
        if (this.audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("net.mivorio.dev260045.app515452.broadcast.STATE_CHANGED");
            intentFilter.addAction("net.mivorio.dev260045.app515452.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("net.mivorio.dev260045.app515452.broadcast.POSITION_CHANGED");
            intentFilter.addAction("net.mivorio.dev260045.app515452.broadcast.TRACK_CHANGED");
            intentFilter.addAction("net.mivorio.dev260045.app515452.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }
        if (this.ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("net.mivorio.dev260045.app515452.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("net.mivorio.dev260045.app515452.SetRingtoneService.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, intentFilter);
            }
        }
        if (this.playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("net.mivorio.dev260045.app515452.Radio131140.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("net.mivorio.dev260045.app515452.Radio131140.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("net.mivorio.dev260045.app515452.Radio131140.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("net.mivorio.dev260045.app515452.Radio131140.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("net.mivorio.dev260045.app515452.Radio131140.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, intentFilter);
            }
        }
        // Repaints at once in case audioService is still set from an earlier binding; a fresh
        // binding repaints again in onServiceConnected.
        syncPlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Saves an expandable list unless the manager is already saving or expanding.
        if (this.playlistExpandable && !Radio131140_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (this.activeTask != null) {
            this.activeTask.cancel(true);
            this.activeTask = null;
        }
        if (this.serviceBound) {
            // serviceBinding is reset only along with a completed binding.
            unbindService(this.serviceConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }
        if (this.cacheBound) {
            unbindService(this.cacheConnection);
            this.cacheBound = false;
        }
        if (this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        // Forgetting these views makes the next use look them up again.
        this.trackTitleView = null;
        this.seekBar = null;
        hideRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        // -1 means the swatch has no background colour; the controls are still recoloured from
        // textColor.
        if (color != -1) {
            this.toolbarColor = color;
            LinearLayout layout = (LinearLayout) findViewById(net.mivorio.dev260045.app515452.R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(this.toolbarColor);
            }
        }
        applyControlColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(net.mivorio.dev260045.app515452.R.layout.audio_main);
    }

    /**
     * Registered in onStart for SetRingtoneService's RINGTONE_SET and ERROR broadcasts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"net.mivorio.dev260045.app515452.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "net.mivorio.dev260045.app515452.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Turns the manager's broadcasts into playlist changes on this screen.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean syncPlaylist = false;
            if ("net.mivorio.dev260045.app515452.Radio131140.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist field is replaced: the service takes the loaded list
                // later only when it had none or held a list that isSameAs the old one.
                if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist))) {
                    syncPlaylist = true;
                }
                // The saved repeat and shuffle modes override whatever the loaded file carried.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist loaded = Radio131140_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    Radio131140.this.playlist = loaded;
                    Radio131140.this.playlist.repeatMode = repeatMode;
                    Radio131140.this.playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(Radio131140.this.playlist);
                    refreshPlaylistAdapter();
                    // A loaded list is saved back at once, which the expanded branch skips because
                    // the expand request already asked for a save.
                    savePlaylist();
                    if (syncPlaylist) {
                        audioService.setPlaylist(Radio131140.this.playlist);
                        audioService.playerType = 3;
                    }
                    isLoggingEnabled();
                    showsElapsedTime();
                    syncPlaybackUi();
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                    isCachingEnabled();
                }
                return;
            }
            // A failed load falls back to rebuilding from the resource arrays.
            if ("net.mivorio.dev260045.app515452.Radio131140.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }
            if ("net.mivorio.dev260045.app515452.Radio131140.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist))) {
                    syncPlaylist = true;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist loaded = Radio131140_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    Radio131140.this.playlist = loaded;
                    Radio131140.this.playlist.repeatMode = repeatMode;
                    Radio131140.this.playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(Radio131140.this.playlist);
                    refreshPlaylistAdapter();
                    if (syncPlaylist) {
                        audioService.setPlaylist(Radio131140.this.playlist);
                        audioService.playerType = 3;
                    }
                    isCachingEnabled();
                }
                // Expansion ends refresh progress whether or not a list came back.
                hideRefreshProgress();
                return;
            }
            // For ERROR the STATUS extra names a PlaylistStatus; only ERROR_EXPANDING has an
            // effect, hiding progress, and an unknown name makes valueOf throw.
            if (!"net.mivorio.dev260045.app515452.Radio131140.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "net.mivorio.dev260045.app515452.Radio131140.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    switch (PlaylistStatus.valueOf(statusName)) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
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
            isCachingEnabled();
        }
    }

    /**
     * Reflects the service's broadcasts in the controls, ignoring all of them while the service
     * plays another list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!Radio131140.this.isPlayingThisPlaylist()) {
                return;
            }
            if ("net.mivorio.dev260045.app515452.broadcast.STATE_CHANGED".equals(action)) {
                // A missing STATE extra makes valueOf throw a NullPointerException.
                String state = intent.getStringExtra("net.mivorio.dev260045.app515452.extra.STATE");
                intent.getIntExtra("net.mivorio.dev260045.app515452.extra.PLAYER_TYPE", 0);
                // Preparing shows the new title and the pause button and resets the time; Stopped
                // resets progress, shows play and clears the title unless it already reads
                // no_track; Playing repaints and restarts the progress loop; Paused shows play and
                // starts blinking.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing:
                        if (Radio131140.this.audioService != null) {
                            Radio131140.this.setTrackTitle(Radio131140.this.audioService.getNowPlayingText());
                        }
                        Radio131140.this.updatePlayPauseButtons(true);
                        Radio131140.this.stopBlinking();
                        if (Radio131140.this.seekBar != null) {
                            Radio131140.this.seekBar.setProgress(0);
                        }
                        Radio131140.this.setCurrentTime("0:00");
                        break;
                    case Stopped:
                        Radio131140.this.resetProgress();
                        Radio131140.this.updatePlayPauseButtons(false);
                        Radio131140.this.stopBlinking();
                        if (Radio131140.this.statusText != null
                                && !Radio131140.this.statusText.equals(Radio131140.this.getString(net.mivorio.dev260045.app515452.R.string.no_track))) {
                            Radio131140.this.setTrackTitle("");
                        }
                        break;
                    case Playing:
                        Radio131140.isLoggingEnabled();
                        Radio131140.showsElapsedTime();
                        Radio131140.this.syncPlaybackUi();
                        Radio131140.this.updatePlayPauseButtons(true);
                        Radio131140.this.stopBlinking();
                        break;
                    case Paused:
                        Radio131140.this.updatePlayPauseButtons(false);
                        Radio131140.this.startBlinking();
                        break;
                    default:
                        break;
                }
                // The list is redrawn after any state change so its rows reflect it.
                RecyclerView.Adapter adapter = Radio131140.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            // Position updates carry SEEK_POSITION, 0 when absent, and move the seek bar when it
            // exists, otherwise only the time text.
            if ("net.mivorio.dev260045.app515452.broadcast.POSITION_CHANGED".equals(action)) {
                if (Radio131140.this.seekBar != null) {
                    int position = intent.getIntExtra("net.mivorio.dev260045.app515452.extra.SEEK_POSITION", 0);
                    Radio131140.this.seekBar.setProgress(position);
                    Radio131140.this.setCurrentTime(Radio131140.formatTime(position));
                    return;
                }
                Radio131140.showsElapsedTime();
                int position = intent.getIntExtra("net.mivorio.dev260045.app515452.extra.SEEK_POSITION", 0);
                Radio131140.this.setCurrentTime(Radio131140.formatTime(position));
                return;
            }
            // Empty text becomes no_track. Non-empty text is blanked while the service is stopped
            // and the title does not read no_track; after Stopped cleared the title to empty, a
            // new text still shows as empty.
            if ("net.mivorio.dev260045.app515452.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                Radio131140.showsNowPlayingText();
                String nowPlayingText = intent.getStringExtra("net.mivorio.dev260045.app515452.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText != null && nowPlayingText.length() != 0) {
                    if (Radio131140.this.audioService != null && Radio131140.this.audioService.getState() == AudioService.PlaybackState.Stopped
                            && Radio131140.this.statusText != null
                            && !Radio131140.this.statusText.equals(Radio131140.this.getString(net.mivorio.dev260045.app515452.R.string.no_track))) {
                        nowPlayingText = "";
                    }
                } else {
                    nowPlayingText = Radio131140.this.getString(net.mivorio.dev260045.app515452.R.string.no_track);
                }
                Radio131140.this.setTrackTitle(nowPlayingText);
                return;
            }
            // ERROR puts its message in the title; TRACK_CHANGED changes nothing here.
            if (!"net.mivorio.dev260045.app515452.broadcast.TRACK_CHANGED".equals(action)
                    && "net.mivorio.dev260045.app515452.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("net.mivorio.dev260045.app515452.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Radio131140.this.setTrackTitle(errorMessage);
                }
            }
        }
    }

    // Brings the cache state of every playlist item in line with the stored files and the player.
    final class PlaylistCacheTask extends AsyncTask {
        /**
         * Set by startCacheSync before execute; every field the task reads goes through it.
         */
        Radio131140 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            // Runs off the main thread and reports whether any record changed.
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                // Two policy switches: whether cached files count as usable, and whether queued
                // items are downloaded now.
                boolean storageAvailable = CachePolicy.isCacheEnabled();
                boolean autoDownload = CachePolicy.isQueueEnabled();
                if (activity.audioService != null) {
                    boolean isCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another list, AudioItem.empty() is compared instead,
                    // so no row counts as current.
                    AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    changed = false;
                    // The loop stops early once the task is cancelled.
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentItem = item.isSameTrack(currentItem);
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // A record marked downloaded whose file is gone, or whose files
                                // are not usable, loses the mark; a DOWNLOADED state without the
                                // mark gains it when the file exists and otherwise drops to NONE.
                                if (cacheItem.downloaded) {
                                    if (!(storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.audioCacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState status = cacheItem.state;
                                // Queued items start downloading when the policy allows and the
                                // item is a downloadable file; a PLAYING or STREAMING record for
                                // an item that is not the service's current one becomes STOPPED.
                                if (autoDownload && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.trackType.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(item.uri);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) && (!isCurrentPlaylist || !isCurrentItem)) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current item takes its state from the player: STREAMING or
                            // PLAYING while playing, PAUSED while paused, and is left unchanged
                            // otherwise.
                            if (isCurrentPlaylist && isCurrentItem) {
                                AudioCacheService service;
                                CacheItem.CacheState newStatus;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        service = activity.audioCacheService;
                                        newStatus = CacheItem.CacheState.STREAMING;
                                    } else {
                                        service = activity.audioCacheService;
                                        newStatus = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    service = activity.audioCacheService;
                                    newStatus = CacheItem.CacheState.PAUSED;
                                }
                                service.setStatus(uri, newStatus);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the download marks are reconciled, by the same rules.
                    int size = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setDownloaded(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Back on the main thread, the list is redrawn only for an uncancelled run that
            // changed something.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
