/*
 * An Android activity for a radio playlist. It binds to the playback service and the cache
 * service, builds or loads the playlist, shows it in a RecyclerView and drives the playback
 * controls, the track info dialogs, sharing, and setting a track as a ringtone, notification or
 * alarm sound. The playlist either comes straight from resource arrays in onCreate or arrives
 * through a local broadcast from Radio131154_PlaylistManager, caught by PlaylistManagerReceiver.
 * From there refreshAdapter pushes it into the list, starts CacheSyncTask and may auto-play a
 * track. Playback commands go to AudioService as startService intents, and state comes back
 * through AudioServiceReceiver, which drops anything unless the service is playing this screen's
 * playlist. Service bindings and receivers are created in onStart and released in onStop, so the
 * service references can be null at any point and are checked before use.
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
import android.media.AudioManager;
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
import android.text.format.DateUtils;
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

/**
 * Acts as the click listener for the play, pause and stop buttons and, through the two
 * PlaylistAdapter interfaces, as the handler for row taps and row context menus. The playlist
 * field it reads and replaces throughout is not declared here, so it comes from MivorioActivity.
 */
public class Radio131154 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean flagEnabled = true;
    /**
     * A single ParentChecker shared by every instance; isParentReachable asks it with the key
     * "material".
     */
    private static MivorioActivity.ParentChecker helper = new MivorioActivity.ParentChecker();

    /**
     * Set when the playback binding connects and cleared in onDestroy. Every command path checks
     * it for null, because it stays null until the binding's callback arrives.
     */
    private AudioService audioService;
    /**
     * Set when the cache binding connects. CacheSyncTask reads it from its background thread, and
     * several context-menu actions fall back to sending intents when it is null.
     */
    private AudioCacheService audioCacheService;
    /**
     * Obtained in onCreate. onStart registers the three receivers on it and onStop unregisters
     * them.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Each of these receiver fields is non-null exactly while the receiver is registered: onStart
     * creates and registers a receiver only when its field is null, and onStop unregisters it and
     * nulls the field.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * At most one sync runs at a time, because startCacheSync cancels the previous task before
     * starting a new one. onStop cancels it too.
     */
    private CacheSyncTask cacheTask;
    private AudioCacheApi pendingCallback;

    /**
     * True from onServiceConnected until onStop unbinds or the service disconnects.
     */
    private boolean serviceBound = false;
    /**
     * Set once a bind has been asked for, so onStart does not bind a second time while the first
     * connection is still pending. It is reset only after onStop unbinds.
     */
    private boolean bindRequested = false;
    private boolean cacheBound;

    private TextView currentTimeView;
    private SeekBar seekBar;
    /**
     * Flipped on each blinker tick. The view is shown when this is true and hidden when it is
     * false, so the time text alternates while playback is paused.
     */
    private boolean blinkOn = false;
    /**
     * Created with the activity, so posted work runs on the main thread. showTrackInfo and
     * onPrepareDialog post dialog changes through it.
     */
    private final Handler handler = new Handler();
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private TextView titleControlsText;
    /**
     * One Toast is reused, so a new message replaces the text of the toast already shown instead
     * of queueing another one.
     */
    private Toast toast = null;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh menu item. It is null before the options menu is built and when the menu drops
     * the refresh entry.
     */
    private MenuItem refreshItem;
    /**
     * Records that a refresh animation was asked for before refreshItem existed;
     * onCreateOptionsMenu replays it. It is saved as StartProgressWhenActionReady.
     */
    private boolean progressPending;
    /**
     * Decides whether the options menu keeps the refresh entry. It is set when the playlist can be
     * expanded.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog (id 2) is up. The OK button or a cancel clears it, and it
     * is saved across recreation so the dialog content is restored.
     */
    boolean showingTrackInfo;
    /**
     * Result of Playlist.isExpandable for this screen's resource arrays. It decides whether onStop
     * saves the playlist and whether onRestart reloads or re-expands it.
     */
    private boolean playlistExpandable;
    /**
     * When true, the first track is played once both the playlist and the playback service are
     * present, by whichever of onServiceConnected or refreshAdapter sees both first.
     */
    private boolean autoPlayPending;
    /**
     * Set true when a non-configuration instance is retained and false again in onPause.
     */
    private boolean configChanging;

    /**
     * Toolbar swatch colour received in onToolbarSwatchReady and used as the background of the
     * controls bar.
     */
    private int toolbarSwatchColor;
    /**
     * The last text passed to setTrackTitle, kept even when the title view is missing. It is saved
     * as StatusText and compared against the no_track string when playback stops.
     */
    private String statusText;
    /**
     * Content view of the track info dialog, inflated in onCreateDialog. onPrepareDialog fills it,
     * and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the dialog's scroll view. It is reset to 0 for each newly shown item, and
     * onPrepareDialog restores it after layout.
     */
    int trackInfoScrollY;
    /**
     * The track info texts, from trackTitle through trackDescription, are filled by
     * fillStationInfo or restored from saved state. onPrepareDialog hides the section of any field
     * that is null or empty.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * The item whose info is being fetched. The context menu sets it before showing dialog 3, and
     * it is saved as GettingTrackInfo so the fetch starts again after recreation. showTrackInfo
     * clears it once results arrive.
     */
    AudioItem pendingItem;
    /**
     * The running info fetch. The progress dialog's cancel and onDestroy cancel it.
     */
    TrackInfoTask infoTask;
    /**
     * Volatile so that writes from another thread are seen by the main thread. hasNewHtml compares
     * a stream URI with it, and a match skips the stream info fetch. It is restored from the saved
     * key LastBad7Html.
     */
    volatile String lastBadHtml;

    /**
     * Filled once in onCreate from AppInfo.getThemeColor while it is still -1, then passed to
     * AppInfo.getAppName when the share text falls back to the app name.
     */
    int iconResId = -1;
    /**
     * These two fields remember which sound request (1 ringtone, 2 notification, 3 alarm) and
     * which row are waiting behind a permission dialog or the system settings screen. -1 means
     * nothing is waiting, and each exit path resets both to -1.
     */
    private int pendingPermission = -1;
    private int pendingTrackIndex = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerMode playerType = PlayerMode.STREAM;
    /**
     * Starting colours for the controls, replaced by applyThemeColor in onCreate and again when
     * the toolbar swatch arrives.
     */
    private int controlsColor = -536870913;
    private int controlsSecondaryColor = -536870913;
    /**
     * These flags decide which context-menu entries onCreateItemContextMenu offers and which of
     * them onContextItemSelected acts on. shareMenuEnabled controls the share action in the
     * options menu.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Display rotation captured at the end of onCreate.
     */
    private int startRotation = -1;
    /**
     * Row index taken from the AutoPlayTrack launch extra, and only on a fresh start with no saved
     * state. -1 means none. It is consumed once, by onServiceConnected or refreshAdapter, and wins
     * over autoPlayPending.
     */
    private int autoPlayTrack = -1;

    // Handle audio service state messages from audio service
    private ServiceConnection playerConnection = new ServiceConnection() {

        // Stores the service object, refreshes the controls and resumes blinking if our playlist
        // is paused, then reconciles playlists. A service with no playlist receives ours. A
        // service whose playlist isSameAs ours is kept, and the activity adopts the service's
        // instance so both share one current index and state. A service playing some other
        // playlist is left alone. Auto-play runs last, and only when the activity already has a
        // playlist. Otherwise refreshAdapter does it when the playlist arrives.
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // Audio service object
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            updateNowPlayingUi();
            // The time text blinks only when the service is paused on this screen's playlist.
            if (audioService != null && isPlayingOurPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            if (Radio131154.this.playlist != null && Radio131154.this.audioService != null) {
                Playlist audioPlaylist = Radio131154.this.audioService.getPlaylist();
                // An empty or missing service playlist means nothing else is queued, so this
                // screen's playlist is handed over with auto-resume turned off.
                if (audioPlaylist == null || audioPlaylist.size() == 0) {
                    audioService.setPlaylist(Radio131154.this.playlist);
                    Radio131154.this.audioService.playerType = 3;
                    Radio131154.this.audioService.setAutoResume(false);
                }
                else {
                    // Swapping in the service's object means later index changes made by the
                    // service show up in this screen's list without copying.
                    if (Radio131154.this.playlist.isSameAs(audioPlaylist)) {
                        Radio131154.this.playlist = audioPlaylist;
                        Radio131154.this.audioService.playerType = 3;
                        Radio131154.this.audioService.setAutoResume(false);
                        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(audioPlaylist);
                        }
                    }
                }
                // A requested row takes precedence. Both auto-play markers are cleared so the play
                // happens once per launch.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        // Only the flag is cleared here. audioService keeps its last value until onDestroy.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    // Handle cache service state messages from cache service
    private ServiceConnection cacheConnection = new ServiceConnection() {

        // Stores the cache service and selects audio_cache.dat before merging
        // Radio131154_cache.dat. The sync starts only after both calls, and startCacheSync itself
        // does nothing until the playlist is present as well.
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // Cache service object
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.mergeFile("Radio131154_cache.dat");
            startCacheSync();
        }

        // Clears the flag so the next onStart binds again, and drops pendingCallback.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            pendingCallback = null;
        }
    };

    // Makes the current time text blink while playback is paused
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        // One tick: the view takes the visibility chosen by the current blinkOn, then the flag
        // flips. Starting from false, the ticks give invisible, visible, invisible and so on.
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Updates the seek bar and time text from the service position and reposts itself one second
     * later, but only while the service reports playing. The chain therefore ends on its own after
     * a pause or a stop. updateNowPlayingUi starts it.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seek = audioService.getPosition();
                    // A position of -1 means no position is known. The bar still receives -1, but
                    // the text shows 0:00 instead of a formatted value.
                    if (seek != -1) {
                        seekBar.setProgress(seek);
                        setCurrentTime(TimeFormatter.format(seek));
                    }
                    else {
                        seekBar.setProgress(seek);
                        setCurrentTime("0:00");
                    }
                    // When the seek bar is missing, the same cycle runs through the time view
                    // alone.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    int seek = audioService.getPosition();
                    if (seek != -1) {
                        setCurrentTime(TimeFormatter.format(seek));
                    }
                    else {
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Builds the share text for one item. A titled item gives "title (artist, album, year)" with
     * only the non-empty parts. A remote item then gets a space and its URI. An untitled item
     * falls back to its URI, and a null item to empty text. The result is always wrapped in the
     * listening_to string.
     */
    private String describeItem(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Trace: title Song, no artist, album Live, year 1999 takes the album branch and
                // gives "Song (Live, 1999)". Only a year gives "Song (1999)", and artist plus year
                // gives "Song (artist, 1999)".
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    else if (!hasAlbum) {
                        if (hasYear) {
                            details = details + year;
                        }
                    }
                    else {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }
                // A remote item with title T and URI U becomes "T U", so the shared text carries
                // the stream link.
                text = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            }
            else {
                // An untitled item with no URI leaves the text empty, and the returned string is
                // listening_to with an empty argument.
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Needs WRITE_EXTERNAL_STORAGE before a track is written out as a sound. Without it, a
     * rationale dialog or a direct system request is shown, using the request code 1, 2 or 3 that
     * onRequestPermissionsResult switches on. With it, the sound is set at once. The pending
     * fields carry the row across the asynchronous prompts.
     */
    private void startSetSound(int permission, int trackIndex) {
        pendingPermission = permission;
        pendingTrackIndex = trackIndex;
        // A value of 0 is PackageManager.PERMISSION_GRANTED, so any other result means the
        // permission is still missing.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dlg, int which) {
                                // Both dialog buttons share this listener, so which tells OK apart
                                // from Cancel. Only OK goes on to the system prompt.
                                if (which == DialogInterface.BUTTON_POSITIVE) {
                                    ActivityCompat.requestPermissions(Radio131154.this,
                                            new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingPermission);
                                }
                                else {
                                    pendingPermission = -1;
                                    pendingTrackIndex = -1;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dlg) {
                                pendingPermission = -1;
                                pendingTrackIndex = -1;
                            }
                        });
                return;
            }
            // The request code is the same 1 to 3 code, and onRequestPermissionsResult maps it to
            // a sound type in the same way.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, permission);
            return;
        }
        // Request code to sound type: 1 gives 1 (ringtone), 2 gives 2 (notification), 3 gives 4
        // (alarm), matching getSoundTypeName. Other codes do nothing.
        switch (permission) {
            case 1:
                setSound(trackIndex, 1);
                break;
            case 2:
                setSound(trackIndex, 2);
                break;
            case 3:
                setSound(trackIndex, 4);
                break;
            default:
                break;
        }
        // Cleared here because this path finished without a pending prompt.
        pendingPermission = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Asks the playlist manager service to load Radio131154_playlist.json with the given maximum
     * age. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
     * PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("net.mivorio.dev260045.app515452.Radio131154.PlaylistManager.action.LOAD", null,
                this, Radio131154_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.FILENAME", "Radio131154_playlist.json");
        // onCreate passes 0 while track info is shown or being fetched and 24 hours (86,400,000
        // ms) otherwise. onRestart passes 24 hours.
        intent.putExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * The positive and negative buttons share one listener, and the cancel listener covers back
     * and outside taps.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Called with fetched info for an item. infoTask and pendingItem are cleared at once, so a
     * state save from now on no longer restarts the fetch. The dialog work is posted to the
     * main-thread handler: the progress dialog 3 is removed, the fields are filled, the scroll is
     * reset and dialog 2 is shown.
     */
    void showTrackInfo(final AudioItem item, final StationInfo stationInfo) {
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    fillStationInfo(item, stationInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    hasNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Applies the shuffle mode to this screen's playlist and to the service's playlist, which may
     * be the same object or a different one. It then commits the mode name under PLAYLIST_MODE,
     * where getPlaylistMode reads it back, and toasts a non-empty message.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist servicePlaylist;
        // The service may hold another screen's playlist. That playlist's mode is changed here
        // too.
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }
        // commit writes synchronously, so a getPlaylistMode call right after this sees the new
        // value.
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Same pattern as setPlaylistMode, but the service is told through setRepeatMode. The mode
     * name is stored under REPEAT_MODE for getRepeatMode.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Fills the dialog fields for a stream. With real station info, the title gets the current
     * song two line separators below the station title, and the shoutcast text gets five lines:
     * online status, current and unique listeners, peak, maximum and bitrate. Artist, album and
     * year are blanked so earlier values cannot show.
     */
    private void fillStationInfo(AudioItem item, StationInfo stationInfo) {
        String shoutcast;
        // This is a reference comparison, so only the exact instance returned by
        // StationInfo.empty() counts as no info.
        if (stationInfo != null && stationInfo != StationInfo.empty()) {
            String newline = System.getProperty("line.separator");
            // With an empty song title, only the item title is shown.
            trackTitle = stationInfo.getSongTitle().length() > 0
                    ? item.title + newline + newline + stationInfo.getSongTitle() : item.title;
            // A serverStatus of 0 picks the offline text, and any other value picks online.
            shoutcast = getString(stationInfo.serverStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                    + newline
                    + getString(R.string.metadata_current_listeners,
                            Integer.valueOf(stationInfo.currentListeners), Integer.valueOf(stationInfo.uniqueListeners))
                    + newline
                    + getString(R.string.metadata_peak_listeners, Integer.valueOf(stationInfo.peakListeners))
                    + newline
                    + getString(R.string.metadata_max_listeners, Integer.valueOf(stationInfo.maxListeners))
                    + newline
                    + getString(R.string.metadata_bitrate, Integer.valueOf(stationInfo.bitrate));
        }
        else {
            trackTitle = item.title;
            shoutcast = "";
        }
        trackShoutcast = shoutcast;
        // Blanked so onPrepareDialog hides these sections, since stream info has none of them.
        trackArtist = "";
        trackAlbum = "";
        trackYear = "";
        trackDescription = item.description;
    }

    /**
     * Keeps exactly one of play and pause visible. Pause shows only when playing is true and the
     * service holds this screen's playlist. The views are looked up the first time they are
     * needed.
     */
    private void updatePlayPauseButtons(boolean playing) {
        // A service playing another screen's playlist therefore still shows play here.
        boolean showPause = playing && isPlayingOurPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True for any non-null URI that differs from lastBadHtml. A null URI gives false.
     */
    private boolean hasNewHtml(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Checks for the cached file on disk at the path the cache service builds from the file name.
     * No service, or a null or empty name, gives false. CacheSyncTask calls it from a background
     * thread.
     */
    private boolean isCachedFileAvailable(String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getCachePath(path)).exists();
    }

    /**
     * Used on Android 6 and later when the app cannot write system settings. OK opens the system
     * page for this package with request code 50, and onActivityResult checks again and resumes
     * with the stored codes. Cancel or back clears them.
     */
    private void requestWriteSettings(int permission, int trackIndex) {
        pendingPermission = permission;
        pendingTrackIndex = trackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dlg, int which) {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            // The package: URI limits the settings screen to this app's entry.
                            Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                            intent.setData(Uri.parse("package:net.mivorio.dev260045.app515452"));
                            startActivityForResult(intent, 50);
                        }
                        else {
                            pendingPermission = -1;
                            pendingTrackIndex = -1;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dlg) {
                        pendingPermission = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Ignores null or empty messages and reuses one Toast, so quick successive messages replace
     * each other.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Hands a newly loaded playlist to the service while keeping the service's place in it. If the
     * service holds a playlist that neither matches the current one nor isSameAs the new one, the
     * method returns and the service is left alone. A service with no playlist simply receives the
     * new one.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist audioServicePlaylist = audioService.getPlaylist();
            if (audioServicePlaylist != null) {
                Playlist.ensureInitialized();
                // When the service already holds a matching playlist, the index search below is
                // skipped and only the player state is copied.
                if (!audioServicePlaylist.matches(playlist)) {
                    if (!audioServicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's own index is trusted only if the item at that index is the
                    // item the service is actually playing.
                    int currentTrack = audioServicePlaylist.getCurrentIndex();
                    if (currentTrack == -1
                            || !AudioItem.areSame(audioServicePlaylist.getItem(currentTrack), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            // The playing item is looked up in the new list by item first and then
                            // by URI. For example, an item playing at index 2 in the old copy and
                            // found at index 3 in the new list leaves the new list's current index
                            // at 3.
                            currentTrack = newPlaylist.indexOf(currentItem);
                            if (currentTrack == -1) {
                                currentTrack = newPlaylist.indexOf(currentItem.uri);
                            }
                        }
                        else {
                            currentTrack = -1;
                        }
                    }
                    // An index not found (-1), or one out of range, leaves the new playlist's
                    // current index as it was.
                    if (newPlaylist.isValidIndex(currentTrack)) {
                        newPlaylist.setCurrentIndex(currentTrack);
                    }
                }
                // The new playlist takes the service's playback state so the rows draw the right
                // playing or paused marks.
                newPlaylist.playerState = audioService.getState();
            }
            // Reached when the service had no playlist or kept the same one, but not after the
            // early return.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * A colour of -1 means the colour is taken from the toolbar theme, as the contrast colour of
     * the theme colour. If the theme attribute is missing, the previous controlsColor stays. The
     * secondary colour is a tint of the theme colour by the controls colour, or the controls
     * colour itself. Play, pause, stop, title and time are then recoloured.
     */
    private void applyThemeColor(int color) {
        if (color == -1) {
            int themeResId = ThemeUtil.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                color = ThemeUtil.getContrastColor(ThemeUtil.getColor(this, themeResId));
                controlsColor = color;
            }
        }
        else {
            controlsColor = color;
        }
        // Starts as a copy, so the secondary colour still has a value when the theme attribute
        // cannot be resolved.
        controlsSecondaryColor = controlsColor;
        int themeResId = ThemeUtil.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            controlsSecondaryColor = ThemeUtil.getTintColor(ThemeUtil.getColor(this, themeResId), controlsColor);
        }
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(controlsColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(controlsColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(controlsColor);
        }
        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(controlsColor);
        }
        ImageView stopView = (ImageView) findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(controlsColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks in order: external storage mounted, a playlist, a valid row, not a live stream, and
     * phone service for ringtones (type 1). It then starts SetRingtoneService with the item, the
     * playlist folder and the type. Each failed check shows a long toast and stops. Results come
     * back as broadcasts to SetRingtoneReceiver.
     */
    private void setSound(int trackIndex, int type) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                else {
                    item = null;
                }
                if (item != null) {
                    // A live stream has no file to write, so every sound type is refused for it.
                    if (item.trackType.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Only ringtones need telephony. Notification and alarm sounds are allowed on
                    // devices without it.
                    if (!hasPhoneService() && type == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("net.mivorio.dev260045.app515452.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("net.mivorio.dev260045.app515452.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("net.mivorio.dev260045.app515452.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                Toast.LENGTH_LONG).show();
    }

    /**
     * Looks up the time view on first use, because onStop discards view references and the
     * controls come from a ViewStub.
     */
    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Plays a row. The current index is set on the activity's playlist first, so the playlist
     * handed to the service already points at the row. Nothing is sent if the adapter has no item
     * there or the service object is missing.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // A missing adapter or an empty row stops here, so a tap on an unloaded list does not
        // start the service.
        if ((adapter != null ? (AudioItem) adapter.getItem(index) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("net.mivorio.dev260045.app515452.extra.TRACK_INDEX", index);
            startService(intent);
            // Discarding the cached title view makes updateNowPlayingUi fetch the now-playing text
            // again, since it only sets the title when this reference is null.
            titleControlsText = null;
            // When not bound, the play intent is also used to bind. The connection callback then
            // refreshes the controls, so this call returns early.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updateNowPlayingUi();
        }
    }

    /**
     * Stores the text even when the view is missing, so onSaveInstanceState and the stop handling
     * still see the latest status.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (titleControlsText == null) {
            titleControlsText = (TextView) findViewById(R.id.track_title);
        }
        if (titleControlsText != null) {
            titleControlsText.setText(text);
        }
    }

    /**
     * Maps a sound type to its label: 1 ringtone, 2 notification sound, 4 alarm sound. Any other
     * value, including 3, throws IllegalArgumentException. startSetSound therefore converts
     * request code 3 to type 4 before it gets here.
     */
    private String getSoundTypeName(int type) {
        int resId;
        if (type != 4) {
            switch (type) {
                case 1:
                    resId = R.string.ringtone;
                    break;
                case 2:
                    resId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + type);
            }
        }
        else {
            resId = R.string.alarm_sound;
        }
        return getString(resId);
    }

    /**
     * Gives "radio_event".
     */
    private static String getAnalyticsEvent() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Re-expands the playlist from the resource arrays. An empty playlist with this screen's id,
     * modes and owner is handed to the manager as the current one, then the EXPAND request names
     * the four resource arrays and asks for a save afterwards. The refresh animation runs until
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void refreshPlaylist() {
        Intent intent = new Intent("net.mivorio.dev260045.app515452.Radio131154.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio131154_PlaylistManager.class);
        // The id must match the one used in onCreate, because the isSameAs checks against the
        // service's playlist appear to rely on it.
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.id = "Radio131154/radio_playlist_515452_260045_131154";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();
        // Repeat is fixed to OFF here, but PlaylistManagerReceiver applies the saved repeat and
        // shuffle modes to whatever playlist comes back.
        Radio131154_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.FILES_RES_ID", R.array.Radio131154_track_files);
        intent.putExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio131154_track_titles);
        intent.putExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio131154_track_descriptions);
        intent.putExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio131154_track_types);
        intent.putExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.FILENAME", "Radio131154_playlist.json");
        intent.putExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Puts the current playlist in the list. The first call creates the adapter and later calls
     * swap its playlist. It then starts a cache sync, scrolls to the row saved by
     * savePlaybackState, and handles any pending auto-play.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio131154));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        startCacheSync();
        // Mode 0 is the private mode, so this is the activity's own preferences file, the one
        // savePlaybackState writes listIndex into (default 0).
        SharedPreferences preferences = getPreferences(0);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        // With no playlist or no service yet, the auto-play markers stay set for
        // onServiceConnected.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean ours = playlist.isSameAs(audioService.getPlaylist());
                // && binds tighter than ||, so the track plays when the service is stopped, or
                // when it is paused on a different playlist. Active playback, and a paused session
                // of this screen, are never interrupted.
                if (audioService.isStopped() || audioService.isPaused() && !ours) {
                    playTrack(autoPlayTrack);
                }
                // The requested row is dropped even when it was not played, so a later refresh
                // cannot start it unexpectedly.
                autoPlayTrack = -1;
            }
            else {
                // With no request and no pending flag, the method ends here and autoPlayPending is
                // left false.
                if (!autoPlayPending) {
                    return;
                }
                boolean ours = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !ours) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Brings the cache records in line with the list, once both the list and the cache service are
     * there.
     */
    private void startCacheSync() {
        // An older sync may have been reading a replaced playlist, so it is cancelled before the
        // new one starts.
        if (playlist != null && audioCacheService != null) {
            if (cacheTask != null) {
                cacheTask.cancel(true);
            }
            // The task reaches the playlist, services and list through this activity reference.
            cacheTask = new CacheSyncTask();
            cacheTask.activity = this;
            cacheTask.execute();
        }
    }

    /**
     * The named preferences file that holds PLAYLIST_MODE and REPEAT_MODE.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("net.mivorio.dev260045.app515452.AudioActivity", 0);
    }

    /**
     * The mode that setPlaylistMode saved under PLAYLIST_MODE; without one, the playlist's, then
     * the service's, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        // The stored string comes from an enum name(), so valueOf round-trips it. A string that is
        // not a constant name would throw IllegalArgumentException.
        String savedMode = getAudioPreferences().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode mode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
        if (mode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /** The mode that setRepeatMode saved under REPEAT_MODE, or OFF. */
    private Playlist.RepeatMode getRepeatMode() {
        // Same round-trip as getPlaylistMode, with OFF when nothing is stored.
        String savedMode = getAudioPreferences().getString("REPEAT_MODE", null);
        return savedMode != null ? Playlist.RepeatMode.valueOf(savedMode) : Playlist.RepeatMode.OFF;
    }

    /**
     * Records the first fully visible row (0 when none is fully visible, since the layout manager
     * returns -1), plus the playlist's player state name and current index, in the activity's
     * private preferences. It is called in onPause and before a refresh, and does nothing before
     * the layout manager exists.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences preferences = getPreferences(0);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when both exist and the service's playlist isSameAs this screen's. Broadcast
     * handling and control updates are gated on it.
     */
    private boolean isPlayingOurPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * The view is forced visible after stopping, so a blink cannot leave the time hidden.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Before API 23 the permission is granted at install, so only newer versions need the runtime
     * check.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Phone type 0 is TelephonyManager.PHONE_TYPE_NONE. A missing manager is treated as having
     * phone service.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != 0;
    }

    /**
     * Expands the refresh action view if the menu exists. Otherwise it records the request so
     * onCreateOptionsMenu starts the animation later.
     */
    private void startRefreshAnimation() {
        boolean pending;
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            pending = false;
        }
        else {
            pending = true;
        }
        progressPending = pending;
    }

    /**
     * Used when playback stops, and looks the seek bar up again since onStop discards it.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Also clears the pending flag, so a menu built later does not start a stale animation.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        progressPending = false;
    }

    /**
     * Refreshes the controls from the service only when it holds this screen's playlist. An active
     * service gives position text and, while playing, starts the one-second progress loop. An
     * inactive one shows 0:00. The play/pause buttons follow isPlaying.
     */
    private void updateNowPlayingUi() {
        if (audioService != null && isPlayingOurPlaylist()) {
            if (audioService.isActive()) {
                // The title is fetched only when the cached title view is null, which is the state
                // after playTrack and onStop, so ordinary refreshes keep the title from
                // broadcasts.
                if (titleControlsText == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                setCurrentTime(position != -1 ? TimeFormatter.format(position) : "0:00");
                // A missing time view means no loop is started, even while playing.
                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            }
            else {
                setCurrentTime("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Hands the current playlist to the manager and asks it to write Radio131154_playlist.json.
     * The PLAYLIST_SAVED broadcast that follows is accepted without further work.
     */
    private void savePlaylist() {
        Intent intent = new Intent("net.mivorio.dev260045.app515452.Radio131154.PlaylistManager.action.SAVE", null,
                this, Radio131154_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.FILENAME", "Radio131154_playlist.json");
        Radio131154_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Negative positions, such as RecyclerView's -1 for no position, are ignored.
     */
    @Override
    public void onItemClick(int position) {
        if (position >= 0) {
            playTrack(position);
            String analyticsEvent = getAnalyticsEvent();
            String analyticsTitle = getActivityTitleForAnalytics();
        }
    }

    /**
     * Each entry encodes the action in its group id and the row in its item id, and
     * onContextItemSelected decodes both. The groups are 6 track info, 1 ringtone (only with phone
     * service), 2 notification, 3 alarm and 4 share. Nothing is added for an invalid row.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Track info is offered only when the row has an item. An empty row just gets the
                // generic header.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasPhoneService()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio131154_activity_title);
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
     * The parent activity class names come from the activity_000_classes string array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Asks the shared ParentChecker with the key "material".
     */
    @Override
    protected boolean isParentReachable() {
        return Radio131154.helper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 is the system write-settings screen opened by requestWriteSettings. If
     * writing is now allowed and a request is waiting, it resumes through startSetSound, which may
     * still ask for storage permission. Otherwise the waiting request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermission != -1 && pendingTrackIndex != -1) {
                    startSetSound(pendingPermission, pendingTrackIndex);
                }
            }
            else {
                pendingPermission = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the controls. Play, pause and stop go to the service as intents. Prev and next go
     * through the service only when it holds this screen's playlist. Otherwise they just move the
     * local current index and redraw the list without playing anything. Shuffle and repeat step
     * through the modes saved in preferences.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Without a playlist, index 0 is sent.
                    intent.putExtra("net.mivorio.dev260045.app515452.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("net.mivorio.dev260045.app515452.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    String analyticsEvent = getAnalyticsEvent();
                    String analyticsTitle = getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev) {
                // isPlayingOurPlaylist also ensures audioService is non-null before its action is
                // read.
                if (isPlayingOurPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    // Only the selection marker moves here. Playback starts later through play or
                    // a row tap.
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                if (isPlayingOurPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                // Toggles between SEQUENTIAL and SHUFFLE, from the saved mode.
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = getRepeatMode();
                // The cycle goes on from the saved repeat mode: one track, all tracks, off.
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * The item id carries the row and the group id carries the action. An item id of -1 is not a
     * row, so it goes to the superclass. Each handled group returns true even when its conditions
     * fail, so the superclass never sees those clicks.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // -1 is View.NO_ID, the id of a menu entry added without a row.
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        // Track info: the item is stored and progress dialog 3 is shown, and onPrepareDialog for
        // dialog 3 starts the actual fetch.
        if (groupId == 6) {
            if (playlist != null) {
                AudioItem selected = playlist.getItem(itemId);
                if (selected != null) {
                    selected.trackType.isLiveStream();
                    pendingItem = selected;
                    showDialog(3);
                }
            }
            return true;
        }
        // Groups 1 to 3 check their feature flag again, then either go straight to the
        // storage-permission step or first send the user to the write-settings screen.
        switch (groupId) {
            case 1: {
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        startSetSound(1, itemId);
                    }
                    else {
                        requestWriteSettings(1, itemId);
                    }
                }
                return true;
            }
            case 2: {
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        startSetSound(2, itemId);
                    }
                    else {
                        requestWriteSettings(2, itemId);
                    }
                }
                return true;
            }
            case 3: {
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        startSetSound(3, itemId);
                    }
                    else {
                        requestWriteSettings(3, itemId);
                    }
                }
                return true;
            }
            // Share uses describeItem for the row. The app-name fallback applies only when that
            // text is empty.
            case 4: {
                if (shareEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem selected = playlist.getItem(itemId);
                        if (selected != null) {
                            String showingText = describeItem(selected);
                            String shareText = (showingText.length() == 0)
                                    ? getString(R.string.listening_to, AppInfo.getAppName(this, iconResId)) : showingText;
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                return true;
            }
            // Download then play: a PendingIntent for the play action, carrying the row, playlist
            // id, manager prefix, title and a PendingIntent to reload the playlist, is handed to
            // the cache service. If the cache service is not bound, it goes inside a DOWNLOAD
            // intent instead. Live streams and items that cannot be downloaded are skipped.
            case 11: {
                if (playlist != null) {
                    AudioItem selected = playlist.getItem(itemId);
                    if (selected != null && selected.isDownloadable() && !selected.trackType.isLiveStream()) {
                        // Each PendingIntent takes a fresh request code from IdGenerator, so the
                        // play and load intents, which target the same kind of service, are not
                        // merged into one PendingIntent.
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = selected.title;
                        Intent playIntent = new Intent("net.mivorio.dev260045.app515452.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("net.mivorio.dev260045.app515452.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("net.mivorio.dev260045.app515452.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("net.mivorio.dev260045.app515452.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("net.mivorio.dev260045.app515452.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio131154_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("net.mivorio.dev260045.app515452.extra.TITLE", title);
                        }
                        // The load intent travels with the play request, so the service can reload
                        // this playlist from its file when it needs it.
                        Intent loadIntent = Radio131154_PlaylistManager.buildLoadIntent(this, "Radio131154_playlist.json");
                        playIntent.putExtra("net.mivorio.dev260045.app515452.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (service == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // Bound: the cache service is called directly. Unbound: the same request
                        // goes as an intent, with AUTOPLAY true and the play PendingIntent
                        // attached.
                        if (audioCacheService != null) {
                            audioCacheService.download(selected.uri, false, true, service);
                        }
                        else {
                            Intent downloadIntent = new Intent("net.mivorio.dev260045.app515452.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("net.mivorio.dev260045.app515452.extra.FROM_URI", selected.uri);
                            downloadIntent.putExtra("net.mivorio.dev260045.app515452.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("net.mivorio.dev260045.app515452.extra.AUTOPLAY_INTENT", service);
                            startService(downloadIntent);
                        }
                        String analyticsEvent = getAnalyticsEvent();
                        String analyticsTitle = getActivityTitleForAnalytics();
                    }
                }
                return true;
            }
            // Download only, with the same rules as above but no play request and AUTOPLAY false.
            case 12: {
                if (playlist != null) {
                    AudioItem selected = playlist.getItem(itemId);
                    if (selected != null && selected.isDownloadable() && !selected.trackType.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(selected.uri);
                            return true;
                        }
                        Intent downloadIntent = new Intent("net.mivorio.dev260045.app515452.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("net.mivorio.dev260045.app515452.extra.FROM_URI", selected.uri);
                        downloadIntent.putExtra("net.mivorio.dev260045.app515452.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                    }
                }
                return true;
            }
            // Cancelling needs the bound cache service. Without it, nothing happens.
            case 13: {
                if (playlist != null && audioCacheService != null) {
                    AudioItem selected = playlist.getItem(itemId);
                    if (selected != null) {
                        audioCacheService.cancelDownload(selected.uri);
                    }
                }
                return true;
            }
            // Groups 14 and 15 both play the row through playTrack.
            case 14:
            case 15: {
                playTrack(itemId);
                String analyticsEvent = getAnalyticsEvent();
                String analyticsTitle = getActivityTitleForAnalytics();
                return true;
            }
            // Pause and stop (17 below) act only when the row is the current one of this screen's
            // playlist inside the service, so another screen's playback cannot be paused from
            // here.
            case 16: {
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 3;
                    audioService.setAutoResume(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                return true;
            }
            case 17: {
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 3;
                    audioService.setAutoResume(false);
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                return true;
            }
            case 18: {
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    // Resetting the saved position to 0 also starts the track over if the row is
                    // currently playing. Otherwise only the cache position changes, and only when
                    // the cache is bound.
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.playerType = 3;
                        audioService.setAutoResume(false);
                        audioService.resetPosition();
                        if (audioCacheService != null) {
                            audioCacheService.setProgress2(playlist.getUri(itemId), 0);
                        }
                        changed = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.setProgress2(playlist.getUri(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            }
            // Deletes the row's cached file, directly through the bound service or through a
            // DELETE intent otherwise.
            case 19: {
                if (playlist != null) {
                    AudioItem selected = playlist.getItem(itemId);
                    if (selected != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(selected.uri);
                            return true;
                        }
                        Intent deleteIntent = new Intent("net.mivorio.dev260045.app515452.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("net.mivorio.dev260045.app515452.extra.FROM_URI", selected.uri);
                        startService(deleteIntent);
                    }
                }
                return true;
            }
            default:
                return super.onContextItemSelected(item);
        }
    }

    /**
     * Sets up the controls and the list, restores saved fields, reads the launch intent, then
     * obtains the playlist. If the manager is idle, an expandable playlist is loaded
     * asynchronously and a fixed one is built from the resource arrays at once. If the manager is
     * busy, the code waits for its broadcast. Playlist-driven UI therefore fills in later through
     * refreshAdapter.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Playlist.ShuffleMode mode;

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio131154_activity_title);

        // Playback controls
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // The stub holds the radio controls. setInflatedId(-1) (View.NO_ID) keeps the id that the
        // inflated layout declares for itself.
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(-1);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Only play, pause and stop get the listener here.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        if (stopButton == null) {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        // Fixed size lets RecyclerView skip re-measuring itself when the adapter content changes.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Retrieve saved states
        if (iconResId == -1) {
            // Filled only once per instance, while still -1.
            iconResId = AppInfo.getThemeColor(this);
        }
        boolean showOrGetTrackInfo = false;
        // Restores the fields that onSaveInstanceState wrote, under the same keys.
        if (savedInstanceState != null) {
            showOrGetTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showOrGetTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pending item counts like a shown dialog, so the playlist load below uses a
            // max age of 0.
            if (pendingItem != null) {
                showOrGetTrackInfo = true;
            }
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // The title is restored at once, and the broadcasts update it once the service
            // reports.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        // The launch extras are read only on a fresh start, so recreation cannot replay an
        // auto-play.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            boolean fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Reset on each creation.
        autoPlayPending = false;

        // A busy manager, for example after a rotation during a load, already has a request
        // running, and its broadcast will deliver the playlist.
        if (!Radio131154_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio131154_track_types, R.array.Radio131154_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // A max age of 0 is passed while track info is on screen or pending, and
                // 86,400,000 ms otherwise.
                long cutoff = (showingTrackInfo || showOrGetTrackInfo) ? 0 : 24L * DateUtils.HOUR_IN_MILLIS;
                loadPlaylist(cutoff);
            }
            else {
                // A fixed playlist is built synchronously from the four resource arrays, with the
                // saved shuffle mode and the same id used by refreshPlaylist.
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.id = "Radio131154/radio_playlist_515452_260045_131154";
                builder = builder.addTracks(this, R.array.Radio131154_track_files, R.array.Radio131154_track_titles,
                        R.array.Radio131154_track_descriptions, R.array.Radio131154_track_types);
                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                mode = getPlaylistMode();
                builder.shuffleMode = mode;
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.ownerClassName = getClass().getName();
                this.playlist = builder.build();
                // This call starts the cache sync and may auto-play once the service is bound.
                refreshAdapter();
            }
        }
        else {
            // After recreation the flags came from the saved state, so they are only computed on a
            // fresh start.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio131154_track_types, R.array.Radio131154_track_files);
                needRefreshAction = playlistExpandable;
            }
            // A running expansion gets the refresh animation, deferred until the menu exists if
            // necessary.
            if (Radio131154_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // Volume keys on this screen control the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, layout);
        // Recorded once per creation.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            startRotation = display.getRotation();
        }

        // -1 makes applyThemeColor derive the colours from the toolbar theme until a swatch
        // arrives.
        applyThemeColor(-1);
    }

    /**
     * Builds the dialogs on first showDialog: 2 is the track info view, and 3 is an indeterminate
     * progress dialog shown during a fetch. The framework reuses a built dialog and calls
     * onPrepareDialog before each showing, and that is where both dialogs get their content.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            // OK and cancel both clear showingTrackInfo so a later recreation does not show the
            // dialog again.
            case 2: {
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dlg, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dlg) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }
            // Cancelling the progress dialog stops the fetch and removes the dialog, so the next
            // showDialog(3) builds a fresh one and prepares it again.
            case 3: {
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progress;
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
            }
        }
        return dialog;
    }

    /**
     * The share action is shown as an always-visible action when enabled. The refresh item is kept
     * only when needRefreshAction is set, and an animation requested earlier is started now that
     * the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                int showAlways = MenuItem.SHOW_AS_ACTION_ALWAYS;
                item.setShowAsAction(showAlways);
                if (item != null) {
                    item.setShowAsAction(showAlways);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            // startRefreshAnimation now finds refreshItem, expands it and clears progressPending.
            if (progressPending) {
                startRefreshAnimation();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        // The superclass overload receives the inflater, the menu and a false flag.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Reloads the content ad into the same layout as onCreate.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any info fetch and stops the blinker before the activity goes away, so neither calls
     * back into a destroyed screen.
     */
    @Override
    protected void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        if (blinker != null) {
            blinker.stop();
        }
        super.onDestroy();
    }

    /**
     * Handles the options menu. Items not marked handled go to the superclass, and its result
     * decides the return value.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        int id = item.getItemId();

        if (id == R.id.goto_current_track) {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
        }
        else if (id == R.id.refresh) {
            // The scroll position is saved first, because refreshAdapter scrolls to it when the
            // expanded playlist arrives.
            savePlaybackState();
            refreshPlaylist();
            String analyticsEvent = getAnalyticsEvent();
            String analyticsTitle = getActivityTitleForAnalytics();
            handled = true;
        }
        else if (id == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
        }
        else if (id == R.id.repeat_mode_off) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
        }
        else if (id == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
        }
        else if (id == R.id.share) {
            // The share text comes from the service when it is active, or else from the current
            // row of this screen's playlist, and falls back to the app name when both are empty.
            String showingText = "";
            // The service's now-playing text is used unless it is empty or equals the no_track
            // text. A remote current item then gets a space and its URI appended.
            if (audioService != null && audioService.isActive()) {
                String playingText = audioService.getNowPlayingText();
                if (playingText != null && playingText.length() > 0) {
                    String notPlaying = getString(R.string.no_track);
                    if (!playingText.equals(notPlaying)) {
                        showingText = getString(R.string.listening_to, playingText);
                    }
                }
                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null && currentItem.isRemote()) {
                    if (showingText.length() > 0) {
                        showingText += " ";
                    }
                    showingText += currentItem.uri;
                }
            }
            else if (playlist != null) {
                // A current index of -1 means no row is selected, so the text stays empty and the
                // app-name fallback is used.
                if (playlist.getCurrentIndex() != -1) {
                    showingText = describeItem(playlist.getCurrentItem());
                }
            }

            String shareText = (showingText.length() != 0) ? showingText : getString(R.string.listening_to, AppInfo.getAppName(this, iconResId));
            Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
            startActivity(shareIntent);

            handled = true;
        }
        else if (id == R.id.shuffle_mode_off) {
            setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        }
        else if (id == R.id.shuffle_mode_on) {
            setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
        }
        else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            handled = true;
        }

        if (!handled) {
            boolean superHandled = super.onOptionsItemSelected(item);
            if (superHandled) {
                handled = true;
            }
        }

        return handled;
    }

    /**
     * Saves the list position and player state each time the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        configChanging = false;
    }

    /**
     * Gives the dialogs their content before each showing. Dialog 2 fills its title and shows or
     * hides each section with its heading, line and text together. Dialog 3 starts the right info
     * fetch for pendingItem, or posts its own removal when no item is waiting.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            // The sections are filled only while showingTrackInfo is set and the view has been
            // inflated.
            case 2: {
                if (showingTrackInfo) {
                    if (trackInfoView != null) {
                        TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                        String title = null;
                        if (titleView != null) {
                            // An empty title shows the track_has_no_title text instead of a blank
                            // line.
                            if (trackTitle != null && trackTitle.length() > 0) {
                                title = trackTitle;
                            }
                            else {
                                title = getString(R.string.track_has_no_title);
                            }
                            titleView.setText(title);
                        }
                        // Artist, album, year, shoutcast and description each follow the same
                        // rule: a non-empty value shows all three views, and otherwise all three
                        // are hidden.
                        View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                        View artistLine = trackInfoView.findViewById(R.id.artist_line);
                        TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                        if (trackArtist != null && trackArtist.length() > 0) {
                            if (artistHeading != null) {
                                artistHeading.setVisibility(View.VISIBLE);
                            }
                            if (artistLine != null) {
                                artistLine.setVisibility(View.VISIBLE);
                            }
                            if (artistText != null) {
                                artistText.setText(trackArtist);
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
                        View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                        View albumLine = trackInfoView.findViewById(R.id.album_line);
                        TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                        if (trackAlbum != null && trackAlbum.length() > 0) {
                            if (albumHeading != null) {
                                albumHeading.setVisibility(View.VISIBLE);
                            }
                            if (albumLine != null) {
                                albumLine.setVisibility(View.VISIBLE);
                            }
                            if (albumText != null) {
                                albumText.setText(trackAlbum);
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
                        View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                        View yearLine = trackInfoView.findViewById(R.id.year_line);
                        TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                        if (trackYear != null && trackYear.length() > 0) {
                            if (yearHeading != null) {
                                yearHeading.setVisibility(View.VISIBLE);
                            }
                            if (yearLine != null) {
                                yearLine.setVisibility(View.VISIBLE);
                            }
                            if (yearText != null) {
                                yearText.setText(trackYear);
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
                        View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                        View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                        TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                        if (trackShoutcast != null && trackShoutcast.length() > 0) {
                            if (shoutcastHeading != null) {
                                shoutcastHeading.setVisibility(View.VISIBLE);
                            }
                            if (shoutcastLine != null) {
                                shoutcastLine.setVisibility(View.VISIBLE);
                            }
                            if (shoutcastText != null) {
                                shoutcastText.setText(trackShoutcast);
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
                        View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                        View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                        TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                        if (trackDescription != null && trackDescription.length() > 0) {
                            if (descriptionHeading != null) {
                                descriptionHeading.setVisibility(View.VISIBLE);
                            }
                            if (descriptionLine != null) {
                                descriptionLine.setVisibility(View.VISIBLE);
                            }
                            if (descriptionText != null) {
                                descriptionText.setText(trackDescription);
                                descriptionText.setVisibility(View.VISIBLE);
                                // The saved scroll is applied in a posted runnable so it runs
                                // after the dialog has laid out its text.
                                final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                                if (scrollView != null) {
                                    scrollView.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }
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
                    }
                }
                break;
            }
            // A live stream whose URI differs from lastBadHtml starts a StreamInfoTask. One that
            // matches it skips the fetch and shows empty station info. Other items are read as
            // assets or as remote metadata.
            case 3: {
                if (pendingItem != null) {
                    final AudioItem item = pendingItem;
                    if (item.trackType.isLiveStream()) {
                        if (hasNewHtml(item.uri)) {
                            pendingItem = item;
                            StreamInfoTask stationInfoTask = new StreamInfoTask(new Radio131154StreamInfoListener(this, item));
                            infoTask = stationInfoTask;
                            stationInfoTask.execute(item.uri);
                        }
                        else {
                            // Shows the dialog at once with only the item title and description.
                            showTrackInfo(item, StationInfo.empty());
                        }
                    }
                    else {
                        pendingItem = item;
                        MetadataReceiver listener = new Radio131154TrackInfoLoadedCallback(this, item);
                        // Assets are opened through an AssetFileDescriptor. The path gets the
                        // playlist folder prefixed when the folder is non-empty, so folder audio
                        // with URI a.mp3 opens audio/a.mp3.
                        if (item.isAsset()) {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                            infoTask = assetInfoTask;
                            try {
                                String filepath = item.uri;
                                String folder = (playlist != null) ? playlist.folder : null;
                                filepath = (folder != null && !"".equals(folder)) ? folder + "/" + filepath : filepath;
                                AssetFileDescriptor afd = getAssets().openFd(filepath);
                                assetInfoTask.execute(afd);
                            }
                            catch (IOException e) {
                                // A missing asset clears the fetch state and posts the error
                                // runnable instead of leaving the progress dialog open.
                                e.printStackTrace();
                                infoTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Radio131154TrackInfoErrorRunnable(this));
                                }
                            }
                        }
                        else {
                            // Non-asset, non-live items are read by MetadataTask from their URI.
                            MetadataTask streamInfoTask = new MetadataTask(listener);
                            infoTask = streamInfoTask;
                            streamInfoTask.execute(item.uri);
                        }
                    }
                }
                else {
                    // With nothing waiting, for example when the fetch already finished, the
                    // dialog is removed in a posted runnable, after the framework has finished
                    // showing it.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                }
                break;
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 come from startSetSound and map to types 1, 2 and 4. A result of 0 is
     * PERMISSION_GRANTED, and an empty array means the request was interrupted, so nothing is set.
     * The pending fields are cleared for every code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setSound(pendingTrackIndex, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setSound(pendingTrackIndex, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setSound(pendingTrackIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermission = -1;
        pendingTrackIndex = -1;
    }

    /**
     * After a restart, an expandable playlist is refreshed according to the manager's stored
     * status: EXPANDED re-expands it and SAVED reloads it with a 24-hour maximum age. Other
     * statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.onActivityRestart();
            PlaylistStatus status = Radio131154_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                refreshPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24L * DateUtils.HOUR_IN_MILLIS);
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
     * Marks that a configuration change is in progress, and onPause clears it again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys onCreate reads back. The dialog's scroll offset is taken only while the
     * dialog is shown, and GettingTrackInfo only while a fetch is waiting.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the playback and cache services, with BIND_AUTO_CREATE creating them if needed, then
     * registers the three local receivers. The final UI refresh does nothing until the playback
     * connection arrives, and onServiceConnected repeats it.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // Re-read each time the screen becomes visible.
        playerType = PodcastPreferences.getPlayerMode(this);

        // Bound, or a bind already requested: no second bind is made.
        if (!serviceBound) {
            if (!bindRequested) {
                bindRequested = true;
                Intent intent = new Intent("net.mivorio.dev260045.app515452.audio.action.START", null, this, AudioService.class);
                intent.putExtra("net.mivorio.dev260045.app515452.extra.PLAYER_TYPE", 3);
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
        }
        // The cache binding is guarded only by cacheBound.
        if (!cacheBound) {
            bindService(new Intent("net.mivorio.dev260045.app515452.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Playback state, now-playing text, position, track change and error broadcasts all go to
        // one receiver.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app515452.broadcast.STATE_CHANGED");
            filter.addAction("net.mivorio.dev260045.app515452.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("net.mivorio.dev260045.app515452.broadcast.POSITION_CHANGED");
            filter.addAction("net.mivorio.dev260045.app515452.broadcast.TRACK_CHANGED");
            filter.addAction("net.mivorio.dev260045.app515452.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app515452.SetRingtoneService.RINGTONE_SET");
            filter.addAction("net.mivorio.dev260045.app515452.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app515452.Radio131154.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.mivorio.dev260045.app515452.Radio131154.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.mivorio.dev260045.app515452.Radio131154.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.mivorio.dev260045.app515452.Radio131154.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.mivorio.dev260045.app515452.Radio131154.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // Refreshes the controls if the service is already bound from before.
        updateNowPlayingUi();
    }

    /**
     * Releases everything onStart set up. An expandable playlist is saved unless the manager is
     * already saving or expanding. The cache sync is cancelled, both services are unbound, the
     * receivers are unregistered, the cached views are dropped and the refresh animation is
     * stopped.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Radio131154_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        // Cancelled before unbinding, because the task reads the services from its background
        // thread.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // bindRequested is reset with serviceBound so the next onStart binds again.
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Dropping these makes the next use look the views up again, and a null title view makes
        // updateNowPlayingUi fetch the now-playing text again.
        titleControlsText = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * A swatch colour of -1 means none, so the controls background keeps its current colour. The
     * text colour goes to applyThemeColor, where -1 also means the theme colour is used.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        if (swatchColor != -1) {
            toolbarSwatchColor = swatchColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarSwatchColor);
            }
        }
        // Applied even when the swatch was -1.
        applyThemeColor(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * All views looked up by this screen come from audio_main, plus the radio_controls layout
     * inflated from its stub.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Receives the results of SetRingtoneService. Both the RINGTONE_SET and ERROR actions are
     * accepted and return without further work.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.mivorio.dev260045.app515452.SetRingtoneService.RINGTONE_SET".equals(action)) {
                return;
            }
            if ("net.mivorio.dev260045.app515452.SetRingtoneService.ERROR".equals(action)) {
                return;
            }
        }
    }

    /**
     * Applies playlist manager results. LOADED installs the loaded playlist, syncs it with the
     * service, refreshes and saves. NOT_LOADED falls back to expanding from resources. EXPANDED
     * installs the result and stops the animation. SAVED is ignored, and ERROR stops the animation
     * only for ERROR_EXPANDING.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean ours;
            Playlist.RepeatMode repeatMode;
            Playlist.ShuffleMode shuffleMode;
            if ("net.mivorio.dev260045.app515452.Radio131154.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // ours is decided against the old playlist before it is replaced: the service has
                // no playlist or isSameAs the one this screen had. Only then is the service told
                // to switch to the new object.
                ours = false;
                if (audioService != null) {
                    Playlist audioServicePlaylist = audioService.getPlaylist();
                    if (audioServicePlaylist == null || audioServicePlaylist.isSameAs(playlist)) {
                        ours = true;
                    }
                }
                // Saved modes override those stored in the loaded playlist, so choices made on
                // this screen survive a reload.
                repeatMode = getRepeatMode();
                shuffleMode = getPlaylistMode();
                // The manager hands over its result through this static slot rather than through
                // the broadcast.
                Playlist tempPlaylist = Radio131154_PlaylistManager.getCurrentPlaylist();
                if (tempPlaylist != null) {
                    playlist = tempPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Keeps the service's current item and state aligned before the list redraws.
                    syncServicePlaylist(playlist);

                    refreshAdapter();
                    // Writes the loaded playlist back to the file.
                    savePlaylist();

                    // A service with no playlist receives the new one here, even though
                    // syncServicePlaylist may already have given it.
                    if (ours) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updateNowPlayingUi();
                    if (audioService != null && isPlayingOurPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            }
            else if ("net.mivorio.dev260045.app515452.Radio131154.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved file could be used, so the playlist is expanded from the resource
                // arrays. That request saves its own result.
                refreshPlaylist();
            }
            else if ("net.mivorio.dev260045.app515452.Radio131154.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as LOADED, except there is no save here, because the expand request
                // already asked the manager to save.
                ours = false;
                if (audioService != null) {
                    Playlist audioServicePlaylist = audioService.getPlaylist();
                    if (audioServicePlaylist == null || audioServicePlaylist.isSameAs(playlist)) {
                        ours = true;
                    }
                }
                repeatMode = getRepeatMode();
                shuffleMode = getPlaylistMode();
                Playlist tempPlaylist = Radio131154_PlaylistManager.getCurrentPlaylist();
                if (tempPlaylist != null) {
                    playlist = tempPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshAdapter();

                    if (ours) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // Stopped even when no playlist came back, so the animation cannot keep running.
                stopRefreshAnimation();
            }
            else if ("net.mivorio.dev260045.app515452.Radio131154.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                return;
            }
            else if ("net.mivorio.dev260045.app515452.Radio131154.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status is an enum name. valueOf throws on unknown names, and a missing
                // status skips the switch.
                String errorStatus = intent.getStringExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.STATUS");
                if (errorStatus != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(errorStatus);
                    switch (playlistStatus) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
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

    // Handle playback values from audio service
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Broadcasts are ignored unless the service holds this screen's playlist, so another
         * screen's playback does not change these controls. Each action updates part of the
         * controls and returns.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean isOurs = isPlayingOurPlaylist();
            if (!isOurs) {
                return;
            }
            // The extra holds an AudioService.PlaybackState name. Each state sets the buttons and
            // blinking, and the list is redrawn afterwards so the rows show the new state.
            if ("net.mivorio.dev260045.app515452.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("net.mivorio.dev260045.app515452.extra.STATE");
                int playerType = intent.getIntExtra("net.mivorio.dev260045.app515452.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    // On stop, a title other than the no_track text is blanked, so a finished
                    // track's name does not stay shown.
                    case Stopped: {
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                    }
                    break;
                    case Playing: {
                        updateNowPlayingUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                    }
                    break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                // Runs for every state, including those the switch ignores.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            // The position defaults to 0 when the extra is absent. Without a seek bar, only the
            // time text changes.
            if ("net.mivorio.dev260045.app515452.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("net.mivorio.dev260045.app515452.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
                else {
                    int seekPosition = intent.getIntExtra("net.mivorio.dev260045.app515452.extra.SEEK_POSITION", 0);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
                return;
            }
            // An absent or empty text shows the no_track string. A real text arriving while the
            // service is stopped is blanked unless the title already shows no_track.
            if ("net.mivorio.dev260045.app515452.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String trackTitle = intent.getStringExtra("net.mivorio.dev260045.app515452.extra.NOW_PLAYING_TEXT");
                if (trackTitle != null && trackTitle.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        trackTitle = "";
                    }
                }
                else {
                    trackTitle = getString(R.string.no_track);
                }
                setTrackTitle(trackTitle);
                return;
            }
            if ("net.mivorio.dev260045.app515452.broadcast.TRACK_CHANGED".equals(action)) {
                return;
            }
            // A service error message replaces the title. A missing message leaves the title
            // unchanged.
            if ("net.mivorio.dev260045.app515452.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("net.mivorio.dev260045.app515452.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
                return;
            }
        }
    }

    // Brings the cache state of each playlist item in line with the files and the player
    final class CacheSyncTask extends AsyncTask {

        /**
         * Set by startCacheSync before execute. doInBackground reads the playlist and services
         * through it from the worker thread.
         */
        Radio131154 activity;

        /**
         * Brings each row's cache record in line with the files on disk and, if bound, with the
         * player. It stops early when cancelled, checked before each row. The result is true when
         * any record changed, and onPostExecute uses it to decide whether to redraw.
         */
        @Override
        protected Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean updated = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                // When caching is disabled, every file counts as unavailable, so downloaded
                // records are cleared.
                boolean storageAvailable = CachePolicy.isCacheEnabled();
                boolean autoDownload = CachePolicy.isQueueEnabled();
                // With the playback service, the stale play states are corrected and the current
                // row's state is set from the player. Without it, only the downloaded flags are
                // reconciled.
                if (activity.audioService != null) {
                    boolean currentlyPlaying = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another playlist, the empty item is compared instead,
                    // and itemIsPlaying is only used together with currentlyPlaying below.
                    AudioItem currentItem = currentlyPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int cacheCount = activity.playlist.size();
                    for (int itemIndex = 0; itemIndex < cacheCount && !isCancelled(); ++itemIndex) {
                        AudioItem audioItem = activity.playlist.getItem(itemIndex);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean itemIsPlaying = audioItem.isSameTrack(currentItem);
                            // Rows without a cache record skip the reconciliation but can still
                            // receive the player state below.
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem item = activity.audioCacheService.getItem(uri);
                                // The downloaded flag stays only while caching is enabled and the
                                // file exists. A record already in the DOWNLOADED state has its
                                // flag set when the file is present, and drops back to NONE when
                                // it is not.
                                if (item.downloaded) {
                                    if (!(storageAvailable && activity.isCachedFileAvailable(item.fileName))) {
                                        activity.audioCacheService.setDownloaded(uri, false);
                                        updated = true;
                                    }
                                }
                                else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && activity.isCachedFileAvailable(item.fileName)) {
                                        activity.audioCacheService.setDownloaded(uri, true);
                                    }
                                    else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }
                                CacheItem.CacheState status = item.state;
                                // With queue downloads enabled, a QUEUED row that can be
                                // downloaded and is not live starts its download. This does not
                                // count as an update.
                                if (autoDownload && status == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(audioItem.uri);
                                    }
                                }
                                else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                                        && (!currentlyPlaying || !itemIsPlaying)) {
                                    // A row still marked as playing or streaming is reset to
                                    // STOPPED unless it is the current item of this screen's
                                    // playlist in the service.
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    updated = true;
                                }
                            }
                            // The current row gets STREAMING or PLAYING while playing, or PAUSED
                            // while paused. Any other player state leaves its record untouched.
                            if (currentlyPlaying && itemIsPlaying) {
                                CacheItem.CacheState playerStatus = null;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        playerStatus = CacheItem.CacheState.STREAMING;
                                    }
                                    else {
                                        playerStatus = CacheItem.CacheState.PLAYING;
                                    }
                                }
                                else if (activity.audioService.isPaused()) {
                                    playerStatus = CacheItem.CacheState.PAUSED;
                                }
                                if (playerStatus != null) {
                                    activity.audioCacheService.setStatus(uri, playerStatus);
                                    updated = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without the service, the same downloaded-flag reconciliation runs, and rows
                    // that need no change go to the next row.
                    int cacheCount = activity.playlist.size();
                    for (int itemIndex = 0; itemIndex < cacheCount && !isCancelled(); ++itemIndex) {
                        AudioItem audioItem = activity.playlist.getItem(itemIndex);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem item = activity.audioCacheService.getItem(uri);
                                if (item.downloaded) {
                                    if (storageAvailable && activity.isCachedFileAvailable(item.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setDownloaded(uri, false);
                                }
                                else {
                                    // Only records in the DOWNLOADED state without the flag are
                                    // corrected. Rows in every other state are skipped.
                                    if (item.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && activity.isCachedFileAvailable(item.fileName)) {
                                        activity.audioCacheService.setDownloaded(uri, true);
                                    }
                                    else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                updated = true;
                            }
                        }
                    }
                }
            }
            // Wrapped for the untyped AsyncTask result and unwrapped in onPostExecute.
            Boolean result = new Boolean(updated);
            return result;
        }

        @Override
        protected void onCancelled() {
        }

        /**
         * Runs on the main thread. The list is redrawn only when the task was not cancelled,
         * something changed and the list still exists.
         */
        @Override
        protected void onPostExecute(Object result) {
            Boolean updated = (Boolean) result;
            if (!isCancelled() && updated && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

}
