/*
 * Shows a radio station list and controls playback through a bound AudioService, with a second
 * bound AudioCacheService holding per-track download and play records. onCreate chooses how to get
 * the list. It either builds it straight from resource arrays, or asks Radio131215_PlaylistManager
 * to load a saved JSON copy and to expand a fresh one when nothing is loaded. The manager's
 * results arrive as local broadcasts in PlaylistManagerReceiver, which installs the list, aligns
 * it with the playlist the service holds and refreshes the rows. AudioService broadcasts then
 * drive the play/pause buttons, seek bar, time text and title, while row context menus dispatch by
 * group id to sound setting, sharing, station info lookup, downloads and transport commands.
 * Service bindings and receivers exist only between onStart and onStop, so service-backed actions
 * work only in that window.
 */
package net.mivorio.dev260045.app515452;

import android.Manifest;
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
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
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

/**
 * Passed as its own click, item-click and context-menu listener to the PlaylistAdapter built in
 * updateTrackList, so row taps and row menus come back to the overrides below.
 */
public class Radio131215 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Ids for the managed dialogs created in onCreateDialog and filled in onPrepareDialog: 2 is
     * the track info dialog and 3 is the indeterminate progress shown while info is fetched.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * These three codes go to ActivityCompat.requestPermissions as request codes, so
     * onRequestPermissionsResult can tell from the code alone which sound type to set. They share
     * values with the dialog ids, but the two sets are never compared with each other.
     */
    private static final int SET_RINGTONE = 1;
    private static final int SET_NOTIFICATION_SOUND = 2;
    private static final int SET_ALARM_SOUND = 3;
    /**
     * Request code for the system write-settings screen, matched in onActivityResult to continue a
     * pending sound-setting request.
     */
    private static final int WRITE_SETTINGS_PERMISSION_REQUEST = 50;
    /**
     * Written into AudioService.playerType and into play intents each time this screen hands its
     * playlist to the service.
     */
    private static final int PLAYER_TYPE_RADIO = 3;
    /**
     * Delay in milliseconds between progressUpdater ticks while a track plays.
     */
    private static final long PROGRESS_UPDATE_INTERVAL = 1000L;
    /**
     * 86,400,000 ms, which is 24 hours; the normal age limit sent with a playlist load request
     * from onCreate and onRestart.
     */
    private static final long PLAYLIST_MAX_AGE_MILLISECS = 86400000L;

    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcasts;
    private static boolean defaultEnabled = true;
    /**
     * One checker shared by every instance, used only by isParentReachable.
     */
    private static ParentChecker parentChecker = new ParentChecker();
    private int toolbarColor;
    private String statusText;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * At most one cache sync runs: startCacheSync cancels the previous task before starting a new
     * one, and onStop cancels it.
     */
    private CacheSyncTask loadTask;
    private View trackInfoView;
    /**
     * The track info fields below hold the dialog's content between showTrackInfo and
     * onPrepareDialog, and are saved and restored so an open dialog survives recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info lookup is in progress and the task doing it; cleared when results arrive,
     * when the progress dialog is cancelled and in onDestroy.
     */
    AudioItem pendingItem;
    TrackInfoTask pendingTask;
    /**
     * Compared with stream URIs in differsFromLastBad; a URI equal to it skips the network lookup.
     * Declared volatile so a write made on another thread is seen on the UI thread. Saved under
     * "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * True when the resource arrays describe an expandable list; this decides between loading
     * through the manager and building directly, and enables the save in onStop and the reload in
     * onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When set, whichever of onServiceConnected or updateTrackList first finds both a list and a
     * service starts track 0 and clears it.
     */
    private boolean startPlaybackPending;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean configRetained;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * A spinner request made before the refresh menu item exists; onCreateOptionsMenu honours it
     * once the item is found.
     */
    private boolean showRefreshProgress;
    /**
     * Whether the refresh action stays in the options menu; set when the list is expandable.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is open; its OK button and cancel listener clear it.
     */
    boolean showingTrackInfo;
    private AudioCacheApi cacheNotifier;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * -1 means not yet known; onCreate replaces it with the theme color.
     */
    int accentColor = -1;

    /**
     * Request code and row of a sound-setting request carried across permission dialogs and the
     * settings screen; -1 in either means nothing is pending, and every exit path resets both.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    private PlayerMode playerType = PlayerMode.STREAM;

    private Toast toast = null;
    /**
     * Default tint until applyThemeColors computes one from the theme or the toolbar swatch.
     */
    private int primaryColor = 0xDFFFFFFF;
    private int secondaryColor = 0xDFFFFFFF;

    /**
     * serviceBound is set by the connection callback; serviceBinding marks a bind call in flight
     * so onStart does not bind twice. onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * These flags both decide whether the context menu offers each sound entry and whether
     * onContextItemSelected acts on it.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    /**
     * Decides in onCreateOptionsMenu whether the share action is pinned to the toolbar or removed.
     */
    private boolean shareMenuEnabled = true;
    /**
     * Flipped on every blink so the elapsed time alternates between visible and invisible.
     */
    private boolean progressToggle = false;
    /**
     * Created with the activity, so it posts to the main thread; background lookup callbacks use
     * it to reach the dialogs.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation read in onCreate; -1 until then.
     */
    private int rotation = -1;
    /**
     * Row index from the "AutoPlayTrack" extra of a fresh launch; -1 means none. It is used once,
     * then reset to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Completes the bind started in onStart or playTrack, then reconciles this screen's list with
     * the one the service already has.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Bound to AudioService; get its instance from the binder
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            refreshPlaybackUi();
            // When the service is already paused on this list, the blinker restarts so the paused
            // time flashes just as it did before the screen was recreated.
            if ((audioService != null) && isPlayingThisPlaylist() &&
                    (audioService.getState() == AudioService.PlaybackState.Paused)) {
                if (progressBlinker != null) {
                    progressBlinker.start();
                }
            }
            // Three outcomes: if the service holds no list, it takes ours; if it holds the same
            // list, we adopt its instance so index and state match what is playing and point the
            // adapter at it; if it holds a different list, it is left alone.
            if ((playlist != null) && (audioService != null)) {
                Playlist temp = audioService.getPlaylist();
                if (temp == null || temp.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = PLAYER_TYPE_RADIO;
                    audioService.setAutoResume(false);
                } else if (playlist.isSameAs(temp)) {
                    playlist = temp;
                    audioService.playerType = PLAYER_TYPE_RADIO;
                    audioService.setAutoResume(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(temp);
                    }
                }
                // A launch-requested row takes priority over the plain start request. Both are
                // one-shot, so a later reconnect does not start playback again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    startPlaybackPending = false;
                } else if (startPlaybackPending) {
                    playTrack(0);
                    startPlaybackPending = false;
                }
            }
        }

        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    /**
     * Once the cache service is bound, it gets switchFile with the shared record file name before
     * mergeFile with this screen's file, in that order. A sync then runs so the rows reflect the
     * cache.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Bound to AudioCacheService; get its instance from the binder
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.mergeFile("Radio131215_cache.dat");
            startCacheSync();
        }

        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            // Drops the notifier with the connection so nothing keeps talking to a dead service.
            cacheNotifier = null;
        }
    };

    /**
     * Each tick toggles the elapsed-time view, giving a flashing display while paused. It starts
     * on Paused and stops on Playing, Stopped, Preparing and in onDestroy.
     */
    private BlinkTimer progressBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(progressToggle ? View.VISIBLE : View.INVISIBLE);
                progressToggle = !progressToggle;
            }
        }
    });

    /**
     * Builds share text for an item. Example: title "Morning", artist "Ann", no album, year "1999"
     * gives "Morning (Ann, 1999)"; a remote item then gets a space and its URI appended. With no
     * title the URI alone is used. The result is always wrapped in the listening_to format, even
     * when the item is null.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlaying = "";
        if (item != null) {
            String title = item.title;
            if ((title != null) && (title.length() > 0)) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);
                // Only the parts present go inside the parentheses, always in the order artist,
                // album, year, separated by commas.
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                // Remote items carry their URI so the person receiving the text can reach the
                // stream.
                if (!item.isRemote()) {
                    nowPlaying = title;
                } else {
                    if (title.length() > 0) {
                        nowPlaying = title + " " + item.uri;
                    } else {
                        nowPlaying = item.uri;
                    }
                }
            } else {
                // With no title, the URI stands in, and stays empty when the URI is also empty.
                String uri = item.uri;
                if ((uri != null) && (uri.length() > 0)) {
                    nowPlaying = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, nowPlaying);
    }

    @Override
    public void onClick(View view) {
        // Handles the bottom-bar controls by view id; onCreate wires only play, pause and stop
        // here.
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play always hands this list to the service first, so pressing play switches
                    // the service away from any other list. It plays at the list's current index,
                    // or 0 when there is no list.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = PLAYER_TYPE_RADIO;
                    Intent intent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    intent.putExtra("net.mivorio.dev260045.app515452.extra.TRACK_INDEX",
                            ((playlist != null) ? playlist.getCurrentIndex() : 0));
                    intent.putExtra("net.mivorio.dev260045.app515452.extra.PLAYER_TYPE", PLAYER_TYPE_RADIO);
                    startService(intent);
                    String eventName = getEventName();
                    String eventLabel = getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // Previous and next go to the service only while it holds this list; otherwise
                // they just move the local cursor and redraw the rows so the highlight follows.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // The toggle reads the saved preference rather than the playlist field, so it
                // flips whatever mode was last stored.
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a
                // toast naming each new mode.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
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

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1) for a row being removed, are
        // ignored.
        if (position < 0)
            return;

        playTrack(position);

        String eventName = getEventName();
        String eventLabel = getActivityTitleForAnalytics();
    }

    /**
     * The group id encodes the action (1 ringtone, 2 notification, 3 alarm, 4 share, 6 info) and
     * the item id carries the row position. onContextItemSelected decodes both. Nothing is added
     * for an invalid position.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if ((playlist != null) && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, Menu.NONE,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // A ringtone entry also needs telephony; notification and alarm entries do not.
            if (ringtoneAllowed && hasPhoneService()) {
                menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Records the request first, so the asynchronous paths (rationale dialog, system prompt) can
     * resume it. If storage write is already granted, it sets the sound at once and clears the
     * record. Otherwise it shows a rationale dialog when the platform asks for one, or requests
     * the permission directly.
     */
    private void requestStoragePermissionThenSet(final int requestCode, final int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        int permissionStatus = android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionStatus == PackageManager.PERMISSION_GRANTED) {
            switch (requestCode) {
                case SET_RINGTONE:
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case SET_NOTIFICATION_SOUND:
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case SET_ALARM_SOUND:
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        } else {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Only the positive button continues. Neutral, negative and any
                                // other value drop the pending request; the dialog has no neutral
                                // button anyway.
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio131215.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEUTRAL:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
                // result will come back to onRequestPermissionsResult, where the
                // operation will get resumed
            }
        }
    }

    /**
     * Records the request, then offers to open the system write-settings screen for this package.
     * The result arrives in onActivityResult under WRITE_SETTINGS_PERMISSION_REQUEST, which moves
     * on to the storage permission step.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Same action as Settings.ACTION_MANAGE_WRITE_SETTINGS, given as
                                // its literal string.
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:net.mivorio.dev260045.app515452"));
                                startActivityForResult(intent, WRITE_SETTINGS_PERMISSION_REQUEST);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * OK and Cancel share one listener that tells them apart by the which argument. The cancel
     * listener covers back-press and outside taps, which fire no button callback.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * One Toast is reused, so quick repeated taps replace the text instead of queueing more
     * toasts. Null or empty messages are ignored.
     */
    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case SET_RINGTONE:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case SET_NOTIFICATION_SOUND:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case SET_ALARM_SOUND:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio131215_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Asks the playlist manager to load the saved JSON list, subject to the given maximum age. The
     * answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED to PlaylistManagerReceiver.
     */
    private void startPlaylistLoad(long maxAgeMillis) {
        Intent intent = new Intent("net.mivorio.dev260045.app515452.Radio131215.PlaylistManager.action.LOAD",
                null, this, Radio131215_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.FILENAME", "Radio131215_playlist.json");
        intent.putExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Requests a freshly expanded list. An empty template carrying the id, modes and owner class
     * is passed through the manager's static slot, together with the resource array ids for files,
     * titles, descriptions and types. It also asks for the result to be saved to the JSON file and
     * starts the refresh spinner. PLAYLIST_EXPANDED or an expanding error stops the spinner.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("net.mivorio.dev260045.app515452.Radio131215.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio131215_PlaylistManager.class);
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.id = "Radio131215/radio_playlist_515452_260045_131215";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();
        // The template must be in the static slot before startService, since the manager reads it
        // from there rather than from the intent.
        Radio131215_PlaylistManager.setCurrentPlaylist(builder.build());
        /* Resource IDs to allow AudioItems to be created from parsed XML data */
        intent.putExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio131215_track_files);
        intent.putExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio131215_track_titles);
        intent.putExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio131215_track_descriptions);
        intent.putExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio131215_track_types);

        /* The JSON file which contains the playlist */
        intent.putExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.FILENAME", "Radio131215_playlist.json");
        intent.putExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshProgress();
    }

    /**
     * Hands the current list through the manager's static slot, then asks for it to be written to
     * the same JSON file that loads read.
     */
    private void savePlaylist() {
        Intent intent = new Intent("net.mivorio.dev260045.app515452.Radio131215.PlaylistManager.action.SAVE",
                null, this, Radio131215_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.FILENAME", "Radio131215_playlist.json");
        Radio131215_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Shows the current list: it builds the adapter on first use or swaps the list into the
     * existing one, refreshes cache state and scrolls back to the row saved by saveListState. Any
     * pending auto-play then runs only if the service is stopped, or paused on a different list. A
     * session that is playing, or paused on this list, is left untouched.
     */
    private void updateTrackList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            RecyclerView.Adapter adapter = new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_radio131215);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        startCacheSync();

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if ((playlist != null) && (audioService != null)) {
            boolean startPlayback = false;
            // Example: launched with AutoPlayTrack 3 while the service is paused on another list,
            // row 3 starts. If the service is paused on this list, nothing starts, but
            // autoPlayTrack is still reset so it cannot fire later.
            if (autoPlayTrack >= 0) {
                boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    startPlayback = true;
                }
                if (startPlayback) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (startPlaybackPending) {
                boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    startPlayback = true;
                }
                if (startPlayback) {
                    playTrack(0);
                }
            } else {
                // Returns early so startPlaybackPending is only cleared when a request was
                // actually handled.
                return;
            }
            startPlaybackPending = false;
        }
    }

    private static String getEventName() {
        // Always yields "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Called with lookup results, possibly off the main thread. It clears the pending lookup at
     * once, then posts the dialog work to the handler so views and dialogs are only touched on the
     * main thread.
     */
    void showTrackInfo(final AudioItem item, final StationInfo info) {
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed, not just dismissed, so the next lookup gets
                    // a fresh one built by onCreateDialog.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String shoutcast = "";
                    // The empty StationInfo is compared by reference, so only real station data
                    // fills the server details.
                    if ((info != null) && (info != StationInfo.empty())) {
                        final String NEWLINE = System.getProperty("line.separator");
                        // When the server reports a song, the title becomes the station title, a
                        // blank line, then the song title.
                        trackInfoTitle = (info.getSongTitle().length() > 0) ?
                                item.title + NEWLINE + NEWLINE + info.getSongTitle() : item.title;
                        // A non-zero serverStatus is shown as online.
                        shoutcast = getString(info.serverStatus != 0 ? R.string.metadata_status_online :
                                R.string.metadata_status_offline) + NEWLINE;
                        shoutcast += getString(R.string.metadata_current_listeners,
                                info.currentListeners, info.uniqueListeners) + NEWLINE;
                        shoutcast += getString(R.string.metadata_peak_listeners,
                                info.peakListeners) + NEWLINE;
                        shoutcast += getString(R.string.metadata_max_listeners,
                                info.maxListeners) + NEWLINE;
                        shoutcast += getString(R.string.metadata_bitrate,
                                info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = shoutcast;
                    // Stations bring no artist, album or year, so these are cleared and their
                    // sections hide. The scroll resets to the top for new content.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    differsFromLastBad(item.uri);
                }
            });
        }
    }

    /**
     * Item ids carry the track position and group ids select the action, as added in
     * onCreateItemContextMenu. An id of -1 is not a track row, so it goes to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int trackIndex = item.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        switch (groupId) {
            // For the three sound cases, API 23 and later first need permission to write system
            // settings (via the settings screen), then storage permission, and only then
            // setAsSound. Older platforms skip the settings step, since canWriteSettings returns
            // true there.
            case 1:
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermissionThenSet(SET_RINGTONE, trackIndex);
                    } else {
                        requestWriteSettingsPermission(SET_RINGTONE, trackIndex);
                    }
                }
                return true;
            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermissionThenSet(SET_NOTIFICATION_SOUND, trackIndex);
                    } else {
                        requestWriteSettingsPermission(SET_NOTIFICATION_SOUND, trackIndex);
                    }
                }
                return true;
            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermissionThenSet(SET_ALARM_SOUND, trackIndex);
                    } else {
                        requestWriteSettingsPermission(SET_ALARM_SOUND, trackIndex);
                    }
                }
                return true;
            case 4:
                // Sharing a row uses buildNowPlayingText, with an app-name fallback when the text
                // is empty. Missing list or item gives an error toast instead of an intent.
                if (shareAllowed) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(trackIndex);
                        if (selectedItem != null) {
                            String nowPlaying = buildNowPlayingText(selectedItem);
                            if (nowPlaying.length() == 0) {
                                CharSequence appTitle = AppInfo.getAppName(this, accentColor);
                                nowPlaying = getString(R.string.listening_to, appTitle);
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                return true;
            // Stores the row as the pending item and shows the progress dialog; the lookup itself
            // starts in onPrepareDialog.
            case 6:
                // Track info
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(trackIndex);
                    if (selectedItem != null) {
                        boolean isRemote = selectedItem.trackType.isLiveStream();
                        pendingItem = selectedItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                return true;
            // Download then play: the play intent that the cache service fires when the download
            // ends carries the row, player type, playlist id, manager action prefix, title, and a
            // PendingIntent wrapping the manager's load intent for the playlist file. Live streams
            // and rows that are not downloadable are skipped.
            case 11:
                // Download the track and play it when done
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(trackIndex);
                    if (selectedItem != null && selectedItem.isDownloadable()
                            && !selectedItem.trackType.isLiveStream()) {
                        // Each PendingIntent gets its own request code from IdGenerator, so the
                        // system does not treat it as equal to an earlier one and reuse that.
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = selectedItem.title;
                        Intent playIntent = new Intent("net.mivorio.dev260045.app515452.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("net.mivorio.dev260045.app515452.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("net.mivorio.dev260045.app515452.extra.PLAYER_TYPE", PLAYER_TYPE_RADIO);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("net.mivorio.dev260045.app515452.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                        }
                        playIntent.putExtra("net.mivorio.dev260045.app515452.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio131215_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("net.mivorio.dev260045.app515452.extra.TITLE", title);
                        }
                        Intent loadIntent = Radio131215_PlaylistManager.createLoadIntent(this,
                                "Radio131215_playlist.json");
                        playIntent.putExtra("net.mivorio.dev260045.app515452.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoplayIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // With the cache service bound, the download is requested directly.
                        // Otherwise a DOWNLOAD intent with the autoplay flag and intent starts the
                        // service.
                        if (audioCacheService != null) {
                            audioCacheService.download(selectedItem.uri, false, true, autoplayIntent);
                        } else {
                            Intent downloadIntent = new Intent("net.mivorio.dev260045.app515452.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("net.mivorio.dev260045.app515452.extra.FROM_URI", selectedItem.uri);
                            downloadIntent.putExtra("net.mivorio.dev260045.app515452.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("net.mivorio.dev260045.app515452.extra.AUTOPLAY_INTENT",
                                    autoplayIntent);
                            startService(downloadIntent);
                        }
                        String eventName = getEventName();
                        String eventLabel = getActivityTitleForAnalytics();
                    }
                }
                return true;
            // Plain download without autoplay, by the same direct or intent route.
            case 12:
                // Download the track
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(trackIndex);
                    if (selectedItem != null && selectedItem.isDownloadable()
                            && !selectedItem.trackType.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(selectedItem.uri);
                            return true;
                        }
                        Intent downloadIntent = new Intent("net.mivorio.dev260045.app515452.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("net.mivorio.dev260045.app515452.extra.FROM_URI", selectedItem.uri);
                        downloadIntent.putExtra("net.mivorio.dev260045.app515452.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                    }
                }
                return true;
            // Cancelling needs the bound cache service; otherwise the selection is swallowed.
            case 13:
                // Cancel the download
                if (playlist != null && audioCacheService != null) {
                    AudioItem selectedItem = playlist.getItem(trackIndex);
                    if (selectedItem != null) {
                        audioCacheService.cancelDownload(selectedItem.uri);
                    }
                }
                return true;
            case 14:
            case 15:
                playTrack(trackIndex);
                String eventName = getEventName();
                String eventLabel = getActivityTitleForAnalytics();
                return true;
            // Pause and stop act only when the row is the current track of the list the service
            // holds, so they cannot stop a different list's playback.
            case 16:
                // Pause the current track
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                    audioService.playerType = PLAYER_TYPE_RADIO;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                return true;
            case 17:
                // Stop the current track
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                    audioService.playerType = PLAYER_TYPE_RADIO;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                return true;
            // Resetting the current track rewinds the service and zeroes the stored progress. For
            // any other row only the stored progress is zeroed, which needs the cache service.
            // Rows redraw only if something changed.
            case 18:
                // Reset the playback position
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.playerType = PLAYER_TYPE_RADIO;
                        audioService.setAutoResume(false);
                        audioService.resetPosition();
                        if (audioCacheService != null) {
                            audioCacheService.setProgress2(playlist.getUri(trackIndex), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress2(playlist.getUri(trackIndex), 0);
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
            // Deletes the cached file directly when bound, otherwise through a DELETE intent to
            // the cache service.
            case 19:
                // Delete the downloaded file
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(trackIndex);
                    if (selectedItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(selectedItem.uri);
                            return true;
                        }
                        Intent deleteIntent = new Intent("net.mivorio.dev260045.app515452.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("net.mivorio.dev260045.app515452.extra.FROM_URI", selectedItem.uri);
                        startService(deleteIntent);
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    /**
     * Checks in order: external storage mounted, list present, valid row, not a live stream, and
     * telephony for ringtones. It then sends the item, the playlist folder and the sound type to
     * SetRingtoneService. Each failed check shows its own toast.
     */
    private void setAsSound(int trackIndex, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
                if (item != null) {
                    if (!item.trackType.isLiveStream()) {
                        // A device without telephony can still set notification and alarm sounds,
                        // just not a ringtone.
                        if (hasPhoneService() || (type != RingtoneManager.TYPE_RINGTONE)) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("net.mivorio.dev260045.app515452.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("net.mivorio.dev260045.app515452.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            intent.putExtra("net.mivorio.dev260045.app515452.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getSoundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its display name for toasts; any other type throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        int resId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    /**
     * Managed dialogs are built once per id and reused; onPrepareDialog refills them each time
     * they are shown.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                // Kept so onPrepareDialog can fill the sections and onSaveInstanceState can read
                // the scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this)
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
                        });
                dialog = builder.create();
                break;

            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog pd = new ProgressDialog(this);
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                // Cancelling stops the running lookup and removes the dialog. Without a running
                // task, the cancel only hides it, and the dialog is kept for reuse.
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                dialog = pd;
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && (trackInfoView != null)) {
                TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (title != null) {
                    // An empty or missing title shows the track_has_no_title placeholder rather
                    // than a blank line.
                    title.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ?
                            trackInfoTitle :
                            getString(R.string.track_has_no_title));
                }
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView artist = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (artist != null) {
                        artist.setText(trackInfoArtist);
                        artist.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (artist != null) {
                        artist.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                TextView album = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (album != null) {
                        album.setText(trackInfoAlbum);
                        album.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (album != null) {
                        album.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                TextView year = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (year != null) {
                        year.setText(trackInfoYear);
                        year.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (year != null) {
                        year.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcast = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (shoutcast != null) {
                        shoutcast.setText(trackInfoShoutcast);
                        shoutcast.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (shoutcast != null) {
                        shoutcast.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                TextView description = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (description != null) {
                        description.setText(trackInfoDescription);
                        description.setVisibility(View.VISIBLE);
                        // Restoring the scroll is posted so it runs after the new text is laid
                        // out; scrolling earlier could be limited by the old content height.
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
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (description != null) {
                        description.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            if (pendingItem != null) {
                final AudioItem item = pendingItem;
                // Live streams query the station server unless the URI matches lastBadHtml; in
                // that case the dialog opens at once with empty station info.
                boolean remote = item.trackType.isLiveStream();
                if (remote) {
                    if (differsFromLastBad(item.uri)) {
                        pendingItem = item;
                        StreamInfoTaskReceiver callback = new Radio131215StreamInfoListener(this, item);
                        StreamInfoTask task = new StreamInfoTask(callback);
                        pendingTask = task;
                        task.execute(item.uri);
                    } else {
                        showTrackInfo(item, StationInfo.empty());
                    }
                } else {
                    pendingItem = item;
                    MetadataReceiver callback = new Radio131215TrackInfoLoadedCallback(this, item);
                    // Assets are opened relative to the playlist folder. Example: folder "radio"
                    // and URI "a.mp3" open "radio/a.mp3", while an empty folder opens "a.mp3". If
                    // opening fails, the pending lookup is cleared, a default-info runnable is
                    // posted and the task never runs.
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(callback);
                        pendingTask = task;
                        AssetFileDescriptor afd = null;
                        try {
                            String assetFile = item.uri;
                            String audioFolder = playlist != null ? playlist.folder : null;
                            String fileName = (audioFolder == null || "".equals(audioFolder)) ? assetFile : audioFolder + "/" + assetFile;
                            afd = getAssets().openFd(fileName);
                        } catch (IOException e) {
                            e.printStackTrace();
                            pendingTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Radio131215DefaultTrackInfoRunnable(this, item));
                            }
                        }
                        if (afd != null) {
                            task.execute(afd);
                        }
                    } else {
                        // Any other item is read by MetadataTask straight from its URI.
                        MetadataTask task = new MetadataTask(callback);
                        pendingTask = task;
                        task.execute(item.uri);
                    }
                }
            } else {
                // The progress dialog was shown with no item to look up.
                // Radio131215TrackInfoErrorRunnable reports it.
                if (handler != null) {
                    handler.post(new Radio131215TrackInfoErrorRunnable(this));
                }
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        // Saving the pending item lets onCreate and onPrepareDialog restart an unfinished lookup
        // after recreation.
        if (pendingItem != null) {
            state.putParcelable("GettingTrackInfo", pendingItem);
        }
        state.putString("LastBad7Html", lastBadHtml);
        state.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll position is read from the live view only while the dialog is open; otherwise
        // the last stored value is not written.
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                state.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        state.putString("TrackInfoTitle", trackInfoTitle);
        state.putString("TrackInfoAlbum", trackInfoAlbum);
        state.putString("TrackInfoArtist", trackInfoArtist);
        state.putString("TrackInfoYear", trackInfoYear);
        state.putString("TrackInfoShoutcast", trackInfoShoutcast);
        state.putString("TrackInfoDescription", trackInfoDescription);

        // The spinner and refresh flags are saved, so a recreated menu can show progress for a
        // manager job still running.
        state.putBoolean("StartProgressWhenActionReady", showRefreshProgress);
        state.putBoolean("NeedRefreshAction", needRefreshAction);
        state.putBoolean("PlaylistIsExpandable", playlistExpandable);
        state.putString("StatusText", statusText);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves the visible row so updateTrackList can scroll back to it.
        saveListState();
        configRetained = false;
    }

    /**
     * Stores the first fully visible row, or 0 when none is
     * (findFirstCompletelyVisibleItemPosition gives -1), together with the player state name and
     * current index. commit writes synchronously before the activity moves on.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
            int listIndex = (pos != -1) ? pos : 0;
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }


    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerMode(this);
        // Bind to AudioService
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("net.mivorio.dev260045.app515452.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("net.mivorio.dev260045.app515452.extra.PLAYER_TYPE", PLAYER_TYPE_RADIO);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent("net.mivorio.dev260045.app515452.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is created and registered only when absent, so repeated onStart calls
        // never register one twice. LocalBroadcastManager delivers only broadcasts sent within
        // this process, and localBroadcasts must already be set by onCreate.
        if (audioServiceReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("net.mivorio.dev260045.app515452.broadcast.STATE_CHANGED");
            audioFilter.addAction("net.mivorio.dev260045.app515452.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("net.mivorio.dev260045.app515452.broadcast.POSITION_CHANGED");
            audioFilter.addAction("net.mivorio.dev260045.app515452.broadcast.TRACK_CHANGED");
            audioFilter.addAction("net.mivorio.dev260045.app515452.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcasts.registerReceiver(audioServiceReceiver, audioFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("net.mivorio.dev260045.app515452.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("net.mivorio.dev260045.app515452.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcasts.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("net.mivorio.dev260045.app515452.Radio131215.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("net.mivorio.dev260045.app515452.Radio131215.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("net.mivorio.dev260045.app515452.Radio131215.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("net.mivorio.dev260045.app515452.Radio131215.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("net.mivorio.dev260045.app515452.Radio131215.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcasts.registerReceiver(playlistReceiver, playlistFilter);
            }
        }
        refreshPlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Radio131215_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcasts.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcasts.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcasts.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        stopRefreshProgress();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change; onPause clears
        // it.
        configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onDestroy() {
        // The lookup is cancelled and the service reference dropped before super.onDestroy, so
        // late callbacks find nothing to update. The blinker stops so it no longer toggles a dead
        // view.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        if (progressBlinker != null) {
            progressBlinker.stop();
        }
        super.onDestroy();
    }

    /** The mode that setShuffleMode saved under PLAYLIST_MODE, or SEQUENTIAL. */
    private Playlist.ShuffleMode getPlaylistMode() {
        // An absent preference yields SEQUENTIAL. A stored name that matches no constant makes
        // valueOf throw IllegalArgumentException.
        Playlist.ShuffleMode mode = Playlist.ShuffleMode.valueOf(getAudioPreferences().getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            }
        }
        return mode;
    }

    /** The mode that setRepeatMode saved under REPEAT_MODE, or OFF. */
    private Playlist.RepeatMode getRepeatMode() {
        // Absent preference yields OFF; an unknown stored name makes valueOf throw.
        return Playlist.RepeatMode.valueOf(getAudioPreferences().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    }

    /**
     * Brings the cache records in line with the list, once both the list and the cache service are
     * there.
     */
    private void startCacheSync() {
        // Needs both the list and the bound cache service. It is called from the cache connection
        // and from updateTrackList, so whichever becomes ready second actually runs the sync.
        if (playlist != null && audioCacheService != null) {
            if (loadTask != null) {
                loadTask.cancel(true);
            }
            loadTask = new CacheSyncTask();
            loadTask.activity = this;
            loadTask.execute();
        }
    }

    /**
     * The mode is applied to both this screen's list and the service's list, which may be the same
     * object. It is persisted under PLAYLIST_MODE, then a toast is shown only when a message is
     * given.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMsg) {
        Playlist temp = null;
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        if (audioService != null) {
            temp = audioService.getPlaylist();
        }
        if (temp != null) {
            temp.shuffleMode = mode;
        }
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if ((toastMsg != null) && (toastMsg.length() > 0)) {
            showToast(toastMsg);
        }
    }

    /**
     * Goes through the service's setter, then sets the local list and persists under REPEAT_MODE,
     * mirroring setShuffleMode.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMsg) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if ((toastMsg != null) && (toastMsg.length() > 0)) {
            showToast(toastMsg);
        }
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when the caller reports playing
     * and the service holds this list. The buttons are looked up lazily because onStop does not
     * keep them.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean showAsPlaying = isPlaying && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (!showAsPlaying) {
                playButton.setVisibility(View.VISIBLE);
            } else {
                playButton.setVisibility(View.GONE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showAsPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * A null URI returns false, so it takes the same shortcut as a known-bad URI and gets empty
     * station info.
     */
    private boolean differsFromLastBad(String url) {
        return (url != null) && !url.equals(lastBadHtml);
    }

    // Make the given playlist follow the state of the playlist held by the audio service
    private void syncWithServicePlaylist(Playlist target) {
        if ((audioService != null) && (target != null)) {
            Playlist temp = audioService.getPlaylist();
            if (temp != null) {
                Playlist.ensureInitialized();
                if (!temp.matches(playlist)) {
                    if (!temp.isSameAs(target)) {
                        return;
                    }
                    // Same playlist with different content: select the track the service is on
                    int serviceTrackIndex = temp.getCurrentIndex();
                    if ((serviceTrackIndex == -1) || !AudioItem.areSame(temp.getItem(serviceTrackIndex),
                            audioService.getCurrentItem())) {
                        AudioItem servicePlayingItem = audioService.getCurrentItem();
                        serviceTrackIndex = -1;
                        if (servicePlayingItem != null) {
                            serviceTrackIndex = target.indexOf(servicePlayingItem);
                            if (serviceTrackIndex == -1) {
                                serviceTrackIndex = target.indexOf(servicePlayingItem.uri);
                            }
                        }
                    }
                    // Example: the service plays item X at index 4 of its copy, but X sits at
                    // index 2 in the target; the URI search finds 2 and the target selects it. If
                    // X is absent, the target's index stays as it was.
                    if (target.isValidIndex(serviceTrackIndex)) {
                        target.setCurrentIndex(serviceTrackIndex);
                    }
                }
                // Copy the player state
                target.playerState = audioService.getState();
            }
            // When the service holds no list at all, the target is still handed over without an
            // index or state copy.
            audioService.setPlaylist(target);
            audioService.playerType = PLAYER_TYPE_RADIO;
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Ignores every broadcast unless the service holds this screen's list, so another screen's
     * playback cannot change these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingThisPlaylist()) {
                if ("net.mivorio.dev260045.app515452.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("net.mivorio.dev260045.app515452.extra.STATE");
                    int playerType = intent.getIntExtra("net.mivorio.dev260045.app515452.extra.PLAYER_TYPE", 0);
                    switch (AudioService.PlaybackState.valueOf(state)) {
                        // Playing refreshes the controls and schedules progress ticks through
                        // refreshPlaybackUi, stops the blink and forces the time visible in case a
                        // blink left it hidden.
                        case Playing:
                            refreshPlaybackUi();
                            updatePlayPauseButtons(true);
                            if ((progressBlinker != null) && (timeCurrentView != null)) {
                                progressBlinker.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                            break;
                        case Paused:
                            // Show the play button
                            updatePlayPauseButtons(false);
                            if (progressBlinker != null) {
                                progressBlinker.start();
                            }
                            break;
                        // Stopped resets the seek bar and time to zero and shows play. The title
                        // is cleared unless it already reads no_track, so that placeholder stays.
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setTimeText("0:00");
                            updatePlayPauseButtons(false);
                            if ((progressBlinker != null) && (timeCurrentView != null)) {
                                progressBlinker.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                            if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        // Preparing shows the upcoming track's title and the pause button even
                        // before sound starts, with the position reset to zero.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            if ((progressBlinker != null) && (timeCurrentView != null)) {
                                progressBlinker.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setTimeText("0:00");
                            break;
                    }
                    // Rows redraw after any state change, since row rendering can depend on the
                    // playback state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("net.mivorio.dev260045.app515452.broadcast.POSITION_CHANGED".equals(action)) {
                    // The position extra is formatted by TimeFormatter, the same way
                    // progressUpdater formats getPosition. It defaults to 0 when absent.
                    int newPosition;
                    if (seekBar != null) {
                        newPosition = intent.getIntExtra("net.mivorio.dev260045.app515452.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(newPosition);
                        setTimeText(TimeFormatter.format(newPosition));
                    } else {
                        newPosition = intent.getIntExtra("net.mivorio.dev260045.app515452.extra.SEEK_POSITION", 0);
                        setTimeText(TimeFormatter.format(newPosition));
                    }
                } else if ("net.mivorio.dev260045.app515452.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlaying = intent.getStringExtra("net.mivorio.dev260045.app515452.extra.NOW_PLAYING_TEXT");
                    // An empty text becomes the no_track placeholder. While stopped, a
                    // non-placeholder status blanks the title rather than showing a stale name.
                    if ((nowPlaying == null) || (nowPlaying.length() == 0)) {
                        nowPlaying = getString(R.string.no_track);
                    } else if (audioService != null) {
                        if ((audioService.getState() == AudioService.PlaybackState.Stopped) &&
                                (statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            nowPlaying = "";
                        }
                    }
                    setTrackTitle(nowPlaying);
                } else if ("net.mivorio.dev260045.app515452.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("net.mivorio.dev260045.app515452.broadcast.ERROR".equals(action)) {
                    // Error messages replace the title; a missing message leaves it as is.
                    String msg = intent.getStringExtra("net.mivorio.dev260045.app515452.extra.ERROR_MESSAGE");
                    if (msg != null) {
                        setTrackTitle(msg);
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.mivorio.dev260045.app515452.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("net.mivorio.dev260045.app515452.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Handles the manager's replies. A load installs the list and saves it back, a missing
         * load triggers expansion, an expansion installs the list and stops the spinner, and only
         * an expanding error stops the spinner.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.mivorio.dev260045.app515452.Radio131215.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Whether to push the new list to the service is decided against the old list,
                // before it is replaced. It is also true when the service holds nothing, and false
                // when unbound, so the later audioService use is never null.
                boolean isSamePlaylist = false;
                if (audioService != null) {
                    Playlist temp = audioService.getPlaylist();
                    isSamePlaylist = (temp == null) || temp.isSameAs(playlist);
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                // Get the Playlist loaded from disk
                Playlist temp = Radio131215_PlaylistManager.getCurrentPlaylist();
                if (temp != null) {
                    playlist = temp;
                    // Repeat and shuffle take the modes that getRepeatMode and getPlaylistMode read
                    // back from the saved preferences.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Order matters: sync first so the list carries the service's track and state,
                    // then update the rows, which may auto-play, then save the list with the
                    // preference modes applied.
                    syncWithServicePlaylist(playlist);
                    updateTrackList();
                    savePlaylist();

                    if (isSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE_RADIO;
                    }
                    refreshPlaybackUi();
                    if ((audioService != null) && isPlayingThisPlaylist() &&
                            (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        if (progressBlinker != null) {
                            progressBlinker.start();
                        }
                    }
                }
            } else if ("net.mivorio.dev260045.app515452.Radio131215.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("net.mivorio.dev260045.app515452.Radio131215.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isSamePlaylist = false;
                if (audioService != null) {
                    Playlist temp = audioService.getPlaylist();
                    isSamePlaylist = (temp == null) || temp.isSameAs(playlist);
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist temp = Radio131215_PlaylistManager.getCurrentPlaylist();
                if (temp != null) {
                    playlist = temp;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);
                    updateTrackList();
                    if (isSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE_RADIO;
                    }
                }
                stopRefreshProgress();
            } else if ("net.mivorio.dev260045.app515452.Radio131215.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else {
                if ("net.mivorio.dev260045.app515452.Radio131215.PlaylistManager.broadcast.ERROR".equals(action)) {
                    String statusName = intent.getStringExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.STATUS");
                    if (statusName != null) {
                        // A status name that matches no constant makes valueOf throw.
                        PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                        switch (status) {
                            case ERROR_LOADING:
                                break;
                            case ERROR_EXPANDING:
                                stopRefreshProgress();
                                break;
                            case ERROR_SAVING:
                                break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Reconciles cache records with files on disk and with current playback, one row at a time. It
     * reads the activity's fields from a background thread. The result is a Boolean telling
     * whether any record changed, and onPostExecute redraws the rows only then.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
        Radio131215 activity;

        @Override
        protected Object doInBackground(Object... params) {
            boolean result = false;
            if (activity.playlist != null) {
                if (activity.audioCacheService != null) {
                    boolean cacheable = CachePolicy.isCacheEnabled();
                    boolean downloadAllowed = CachePolicy.isQueueEnabled();
                    // With the service bound, play states are reconciled too; without it, only
                    // file presence is checked.
                    if (activity.audioService != null) {
                        boolean playlistManaged = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                        // The service's current item counts only when the service holds this list;
                        // otherwise the empty item stands in.
                        AudioItem playingItem = playlistManaged ? activity.audioService.getCurrentItem() : AudioItem.empty();
                        int n = activity.playlist.size();
                        // The loop checks for cancellation on each row, so a newer sync or onStop
                        // stops it early.
                        for (int i = 0; (i < n) && !isCancelled(); i++) {
                            AudioItem item = activity.playlist.getItem(i);
                            if (item != null) {
                                String uri = item.uri;
                                boolean isActiveItem = item.isSameTrack(playingItem);
                                if (activity.audioCacheService.hasItem(uri)) {
                                    CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                    // A record marked downloaded whose file is gone is reset to
                                    // not downloaded. A missing name or disabled caching counts as
                                    // gone too, since no file gets checked.
                                    if (cacheItem.downloaded) {
                                        File targetFile = null;
                                        if (cacheable &&
                                                (activity.audioCacheService != null) &&
                                                (cacheItem.fileName != null) &&
                                                (cacheItem.fileName.length() > 0)) {
                                            String targetPath = activity.audioCacheService.getCachePath(cacheItem.fileName);
                                            targetFile = new File(targetPath);
                                        }
                                        if (targetFile == null || !targetFile.exists()) {
                                            activity.audioCacheService.setDownloaded(uri, false);
                                            result = true;
                                        }
                                    } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        File targetFile = null;
                                        if (cacheable &&
                                                (activity.audioCacheService != null) &&
                                                (cacheItem.fileName != null) &&
                                                (cacheItem.fileName.length() > 0)) {
                                            String targetPath = activity.audioCacheService.getCachePath(cacheItem.fileName);
                                            targetFile = new File(targetPath);
                                        }
                                        if (targetFile != null && targetFile.exists()) {
                                            activity.audioCacheService.setDownloaded(uri, true);
                                        } else {
                                            activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                        }
                                        result = true;
                                    }
                                    CacheItem.CacheState state = cacheItem.state;
                                    // Queued rows start downloading when the queue policy allows
                                    // it, skipping live streams and rows that are not
                                    // downloadable.
                                    if (downloadAllowed && (state == CacheItem.CacheState.QUEUED)) {
                                        // If item is queued and downloads are permitted, begin the download
                                        if (item.isDownloadable()) {
                                            boolean isRemote = item.trackType.isLiveStream();
                                            if (!isRemote) {
                                                activity.audioCacheService.downloadFile(item.uri);
                                            }
                                        }
                                    } else if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) {
                                        if (!playlistManaged || !isActiveItem) {
                                            activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                            result = true;
                                        }
                                    }
                                }
                                // The active row takes STREAMING or PLAYING from the service, or
                                // PAUSED. A stopped service leaves it alone. Each such write
                                // counts as a change, so an active row triggers a redraw on every
                                // pass.
                                if (playlistManaged && isActiveItem) {
                                    if (activity.audioService.isPlaying()) {
                                        CacheItem.CacheState cacheState;
                                        if (activity.audioService.isStreaming()) {
                                            cacheState = CacheItem.CacheState.STREAMING;
                                        } else {
                                            cacheState = CacheItem.CacheState.PLAYING;
                                        }
                                        activity.audioCacheService.setStatus(uri, cacheState);
                                        result = true;
                                    } else if (activity.audioService.isPaused()) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                        result = true;
                                    }
                                }
                            }
                        }
                    } else {
                        int n = activity.playlist.size();
                        for (int i = 0; (i < n) && !isCancelled(); i++) {
                            AudioItem item = activity.playlist.getItem(i);
                            if (item != null) {
                                String uri = item.uri;
                                if (activity.audioCacheService.hasItem(uri)) {
                                    CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                    if (cacheItem.downloaded) {
                                        File targetFile = null;
                                        if (cacheable &&
                                                (activity.audioCacheService != null) &&
                                                (cacheItem.fileName != null) &&
                                                (cacheItem.fileName.length() > 0)) {
                                            String targetPath = activity.audioCacheService.getCachePath(cacheItem.fileName);
                                            targetFile = new File(targetPath);
                                        }
                                        if (targetFile == null || !targetFile.exists()) {
                                            activity.audioCacheService.setDownloaded(uri, false);
                                            result = true;
                                        }
                                    } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        File targetFile = null;
                                        if (cacheable &&
                                                (activity.audioCacheService != null) &&
                                                (cacheItem.fileName != null) &&
                                                (cacheItem.fileName.length() > 0)) {
                                            String targetPath = activity.audioCacheService.getCachePath(cacheItem.fileName);
                                            targetFile = new File(targetPath);
                                        }
                                        if (targetFile != null && targetFile.exists()) {
                                            activity.audioCacheService.setDownloaded(uri, true);
                                        } else {
                                            activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                        }
                                        result = true;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    AudioCacheService cache = activity.audioCacheService;
                }
            }
            return new Boolean(result);
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // Redraws nothing after cancellation, since the activity may be stopping.
            if (!isCancelled() && changed) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (showRefreshProgress) {
                startRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        boolean consumed = true;

        switch (item.getItemId()) {
            case R.id.share:
                String nowPlaying = "";
                if ((audioService != null) && audioService.isActive()) {
                    String title = audioService.getNowPlayingText();
                    if ((title != null) && (title.length() > 0)) {
                        if (!title.equals(Radio131215.this.getString(R.string.no_track))) {
                            nowPlaying = getString(R.string.listening_to, title);
                        }
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (currentItem.isRemote()) {
                            if (nowPlaying.length() > 0) {
                                nowPlaying += " ";
                            }
                            nowPlaying += currentItem.uri;
                        }
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (nowPlaying.length() == 0) {
                    CharSequence appTitle = AppInfo.getAppName(this, accentColor);
                    nowPlaying = getString(R.string.listening_to, appTitle);
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(intent);
                break;
            case R.id.refresh:
                // Saves the scroll row first so the rebuilt list returns to it, then requests a
                // fresh expansion.
                saveListState();
                expandPlaylist();
                String refreshEventName = getEventName();
                String refreshEventLabel = getActivityTitleForAnalytics();
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                consumed = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                consumed = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    consumed = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    consumed = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    consumed = false;
                }
                break;
            default:
                consumed = false;
                break;
        }
        return consumed ? true : super.onOptionsItemSelected(item);
    }

    /**
     * Compares list identity only: true even while the service is paused or stopped on this list.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null) && (playlist != null) &&
                playlist.isSameAs(audioService.getPlaylist());
    }

    // Helper for Marshmallow or later devices to see if settings can be modified
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Will require permission on Marshmallow or later
            return Settings.System.canWrite(this);
        } else {
            // No permission required
            return true;
        }
    }

    /**
     * A missing TelephonyManager is treated as a phone. PHONE_TYPE_NONE means no telephony, which
     * rules out setting a ringtone.
     */
    private boolean hasPhoneService() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Shows the spinner on the refresh item when it exists; otherwise the request is remembered
     * for onCreateOptionsMenu.
     */
    private void startRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            showRefreshProgress = false;
        } else {
            showRefreshProgress = true;
        }
    }

    /**
     * The flag is cleared even when no item exists, so a later menu build does not revive the
     * spinner.
     */
    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        showRefreshProgress = false;
    }

    private void setTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * Updates controls only when the service holds this list. A position of -1 shows 0:00. The
     * title is written only while no title view is cached, which is why playTrack and onStop drop
     * that cache.
     */
    private void refreshPlaybackUi() {
        if ((audioService != null) && isPlayingThisPlaylist()) {
            if (audioService.isActive()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int pos = audioService.getPosition();
                setTimeText((pos != -1) ?
                        TimeFormatter.format(pos) : "0:00");
                // Starts the self-rescheduling progress ticks while playing.
                if (audioService.isPlaying() && (timeCurrentView != null)) {
                    timeCurrentView.postDelayed(progressUpdater, PROGRESS_UPDATE_INTERVAL);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Selects the row, takes the item from the adapter and hands this list to the service with the
     * play intent for that row. If the service is not yet bound, it binds with the same intent,
     * and onServiceConnected refreshes the controls. Otherwise the controls refresh at once.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(trackIndex) : null;
        if ((item != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.playerType = PLAYER_TYPE_RADIO;
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            intent.putExtra("net.mivorio.dev260045.app515452.extra.TRACK_INDEX", trackIndex);
            startService(intent);

            // Dropping the cached view makes refreshPlaybackUi rewrite the title for the new
            // track.
            trackTitleView = null;

            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    private void setTrackTitle(String title) {
        // Kept as statusText for saving across recreation and for the no_track comparisons in
        // AudioServiceReceiver.
        this.statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Updates the seek bar and time once per interval and reschedules itself only while the
     * service reports playing, so the ticks end by themselves on pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, PROGRESS_UPDATE_INTERVAL);
                    }
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressUpdater, PROGRESS_UPDATE_INTERVAL);
                    }
                }
            }
        }
    };

    /**
     * Private preferences file holding the PLAYLIST_MODE and REPEAT_MODE values.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("net.mivorio.dev260045.app515452.AudioActivity", Context.MODE_PRIVATE);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Indicates whether an ancestor (Up) activity can be reached.
     *
     * @return <code>true</code> if Up navigation is permitted.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Gets class names of activities that can serve as ancestor (Up).
     *
     * @return Array of String containing class names.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Back from the settings screen: with permission now granted and a request pending, it
        // continues with the storage step; otherwise the pending request is dropped.
        if (requestCode == WRITE_SETTINGS_PERMISSION_REQUEST) {
            // Coming back from settings
            if (canWriteSettings()) {
                // Now have permission, so see if external storage permission is allowed
                if ((pendingRequestCode != -1) && (pendingTrackIndex != -1)) {
                    requestStoragePermissionThenSet(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Load banner view
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int accentColor) {
        // A swatch of -1 means none was found, so the bottom bar keeps its color; the theme colors
        // are still applied.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;

            LinearLayout bottomBar = (LinearLayout) findViewById(R.id.music_controls);
            if (bottomBar != null) {
                bottomBar.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(accentColor);
    }

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);

        localBroadcasts = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio131215_activity_title);

        // The controls stub is inflated with the radio layout. NO_ID lets the inflated root keep
        // the id given in that layout. If inflation yields no root, the stub is hidden.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(ViewStub.NO_ID);
            View root = stub.inflate();
            if (root == null) {
                stub.setVisibility(View.GONE);
            }
        }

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

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1) {
            accentColor = AppInfo.getThemeColor(this);
        }
        boolean restoringTrackInfo;
        // A pending lookup also counts as restoring track info, even if the info dialog itself was
        // closed.
        if (state != null) {
            showingTrackInfo = state.getBoolean("ShowingTrackInfo");
            restoringTrackInfo = showingTrackInfo;
            lastBadHtml = state.getString("LastBad7Html");
            pendingItem = (AudioItem) state.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = state.getString("TrackInfoTitle");
            trackInfoAlbum = state.getString("TrackInfoAlbum");
            trackInfoArtist = state.getString("TrackInfoArtist");
            trackInfoYear = state.getString("TrackInfoYear");
            trackInfoShoutcast = state.getString("TrackInfoShoutcast");
            trackInfoDescription = state.getString("TrackInfoDescription");
            trackInfoScrollY = state.getInt("TrackInfoScrollY", 0);
            statusText = state.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            showRefreshProgress = state.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = state.getBoolean("NeedRefreshAction");
            playlistExpandable = state.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        Intent intent = getIntent();
        // The auto-play row is read only on a fresh launch, so recreation after rotation does not
        // start playback again.
        if (intent != null && state == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        startPlaybackPending = false;
        // When the manager is idle, an expandable list is loaded through it; otherwise the list is
        // built from the resource arrays and shown at once. When the manager is busy, its
        // broadcasts will deliver the list.
        if (!Radio131215_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio131215_track_types, R.array.Radio131215_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Example: a normal fresh start asks for a copy no older than 24 hours, while
                // restoring track info asks with age 0.
                startPlaylistLoad(!showingTrackInfo && !restoringTrackInfo ?
                        PLAYLIST_MAX_AGE_MILLISECS : 0L);
            } else {
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.id = "Radio131215/radio_playlist_515452_260045_131215";
                /* Resource IDs to allow AudioItems to be created from parsed XML data */
                Playlist.Builder loaded = builder.addTracks(this,
                        R.array.Radio131215_track_files,
                        R.array.Radio131215_track_titles,
                        R.array.Radio131215_track_descriptions,
                        R.array.Radio131215_track_types);
                loaded.expandMode = Playlist.ExpandMode.AUTOMATIC;
                loaded.shuffleMode = getPlaylistMode();
                loaded.repeatMode = Playlist.RepeatMode.OFF;
                loaded.ownerClassName = getClass().getName();
                playlist = loaded.build();
                updateTrackList();
            }
        } else {
            // With the manager busy on a fresh launch, expandability is recomputed, since no saved
            // state carries it. A running expansion shows the spinner.
            if (state == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio131215_track_types, R.array.Radio131215_track_files);

                needRefreshAction = playlistExpandable;
            }
            if (Radio131215_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }
        // This sets hardware buttons to control music volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load banner view
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // Display rotation recorded once at creation.
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
        applyThemeColors(-1);
    }

    /**
     * Given -1, the tint becomes the contrast color of the toolbar theme color; otherwise it is
     * the given accent. The tint is applied to play, pause, stop, the title and the elapsed time.
     */
    private void applyThemeColors(int accentColor) {
        if (accentColor == -1) {
            int paletteId = ThemeUtil.getAttrResourceId(this, R.attr.toolbar_theme);
            if (paletteId != 0) {
                int themeColor = ThemeUtil.getColor(this, paletteId);
                primaryColor = ThemeUtil.getContrastColor(themeColor);
            }
        } else {
            primaryColor = accentColor;
        }
        secondaryColor = primaryColor;
        int paletteId = ThemeUtil.getAttrResourceId(this, R.attr.toolbar_theme);
        if (paletteId != 0) {
            int themeColor = ThemeUtil.getColor(this, paletteId);
            secondaryColor = ThemeUtil.getTintColor(themeColor, primaryColor);
        }

        ImageView button = (ImageView) findViewById(R.id.play);
        if (button != null) {
            button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView) findViewById(R.id.pause);
        if (button != null) {
            button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView text = (TextView) findViewById(R.id.track_title);
        if (text != null) {
            text.setTextColor(primaryColor);
        }
        text = (TextView) findViewById(R.id.time_current);
        if (text != null) {
            text.setTextColor(primaryColor);
        }
        button = (ImageView) findViewById(R.id.stop);
        if (button != null) {
            button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.onActivityRestart();
            PlaylistStatus status = Radio131215_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(PLAYLIST_MAX_AGE_MILLISECS);
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }
}
