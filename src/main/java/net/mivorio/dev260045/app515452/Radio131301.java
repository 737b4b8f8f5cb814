/*
 * Shows a list of radio stations or tracks and runs playback of that list through the bound
 * AudioService, keeping the control bar (play, pause and stop buttons, title, elapsed time) in
 * step with the service's local broadcasts. The list is built straight from resource arrays, or,
 * when those arrays call for expansion, it is loaded, expanded and saved by
 * Radio131301_PlaylistManager, whose answers arrive as broadcasts handled by
 * PlaylistManagerReceiver. onStart binds the player and cache services and registers three
 * receivers; onStop saves, cancels the cache task, unbinds and unregisters, so service references
 * are only fresh between those two calls. A long press on a row opens a menu for track info
 * (progress dialog 3, then info dialog 2), setting a ringtone, notification or alarm sound after
 * permission checks, sharing, and cache or playback actions. CacheSyncTask brings cache records in
 * line with files on disk and the player's state whenever both the list and the cache service are
 * present.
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

public class Radio131301 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean initialized = true;
    /**
     * One checker shared by every instance of this screen; isParentReachable asks it with the
     * "material" key.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    private int toolbarColor;
    /**
     * Last text given to setTrackTitle; it is saved under "StatusText" and compared with the
     * no_track string when the player stops.
     */
    private String statusText;

    /**
     * Set when playerConnection connects and cleared in onDestroy; it stays set after onStop
     * unbinds, so callers check for null and most also check isPlayingThisPlaylist before acting.
     */
    private AudioService audioService;

    private AudioServiceReceiver audioReceiver;

    /**
     * True from the cache connection's callback until onStop unbinds; onStart binds again only
     * while it is false.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;

    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    private LocalBroadcastManager localBroadcastManager;

    /**
     * At most one sync task is kept: startCacheSync cancels the previous one before starting
     * another, and onStop cancels it.
     */
    private CacheSyncTask syncTask;

    /**
     * Inflated once in onCreateDialog for dialog 2, filled by onPrepareDialog on each show, and
     * read by onSaveInstanceState for the scroll offset.
     */
    private View trackInfoView;

    /**
     * Scroll offset and texts of the track info dialog; each is written to the instance state and
     * read back in onCreate so a recreated screen can show the same dialog again.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched while progress dialog 3 is up; it is saved as
     * "GettingTrackInfo" so the fetch restarts after recreation.
     */
    AudioItem pendingItem;
    /**
     * The fetch that is running; the progress dialog's cancel listener and onDestroy cancel it,
     * and showTrackInfo clears it when the result is shown.
     */
    TrackInfoTask pendingTask;
    /**
     * Compared by hasNewHtml with a live stream's uri; volatile makes a write from any thread
     * visible to the UI thread that reads it.
     */
    volatile String lastBadHtml;

    /**
     * True when the resource arrays need expansion by the playlist manager; it picks loading over
     * building in onCreate and enables the saving in onStop and the reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When set and no explicit autoPlayTrack is waiting, track 0 is played once both the list and
     * the service are ready; onCreate clears it on every creation.
     */
    private boolean autoPlayPending;
    /**
     * Set by onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean retainingConfig;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Refresh menu item whose action view is expanded to show work in progress; progressWhenReady
     * records a request made before the menu existed so onCreateOptionsMenu can replay it, and
     * refreshNeeded decides whether the item stays in the menu at all.
     */
    private MenuItem refreshItem;
    private boolean progressWhenReady;
    private boolean refreshNeeded;

    /**
     * -1 means not read yet; onCreate fills it from the app theme and it is passed to
     * AppInfo.getAppName for the share fallback text.
     */
    int accentColor = -1;

    /**
     * True while the info dialog is meant to be visible; both dialog buttons and cancel clear it,
     * and it is saved so the dialog can be shown again.
     */
    boolean showingTrackInfo;

    private AudioCacheApi cacheHolder;

    /**
     * Request type waiting on a permission (1 ringtone, 2 notification, 3 alarm) and the list
     * position it applies to; -1 in either means nothing is waiting.
     */
    private int pendingPermissionRequest = -1 /* PERMISSION_NONE */;
    private int pendingPermissionPosition = -1;
    /**
     * Read from PodcastPreferences each time the screen starts.
     */
    private PlayerMode playerMode = PlayerMode.STREAM;
    private Toast toast = null;
    private SeekBar seekBar;

    /**
     * Colours for the control bar icons and text; applyToolbarColors replaces both before they are
     * used.
     */
    private int toolbarThemeColor = -536870913;
    private int toolbarAccentColor = -536870913;

    /**
     * serviceBound follows the player connection; bindPending is set as soon as bindService is
     * called so onStart does not bind twice before the callback, and both are cleared on unbind.
     */
    private boolean serviceBound = false;
    private boolean bindPending = false;
    /**
     * Gates for the ringtone, notification, alarm and share entries of the row menu and for their
     * handlers in onContextItemSelected; shareMenuEnabled gates the share action in the options
     * menu.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Visibility that the next blink tick applies to the time view; each tick flips it.
     */
    private boolean blinkVisible = false;

    /**
     * Bound to the thread that creates the activity, so work posted from task callbacks runs where
     * the dialogs live.
     */
    private final Handler handler = new Handler();

    private int displayRotation = -1;
    /**
     * Row index from the launch intent's "AutoPlayTrack" extra, -1 for none; whichever of
     * onServiceConnected or refreshTrackList first has both list and service plays it and resets
     * it.
     */
    private int autoPlayTrack = -1;

    private ServiceConnection playerConnection = new ServiceConnection() {
        // Runs when the player service binds: stores the service, refreshes the control bar, and
        // reconciles this screen's list with the one the service holds.
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The service is read through the binder's serviceRef; a null result leaves
            // audioService null and every guarded step below is skipped.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            isTimeDisplayEnabled();
            syncPlaybackUi();

            // A paused player on this list makes the time blink, the same cue the Paused broadcast
            // gives.
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            // If we already have a playlist, just make sure the service is set up
            if (playlist != null && audioService != null) {
                // Get the playlist from the service
                Playlist servicePlaylist = audioService.getPlaylist();
                // Three cases: the service has no tracks, so it takes this list; it holds the same
                // list, so this screen adopts the service's object so both share one current index
                // and player state, and the adapter is pointed at it; it holds another list, which
                // is left alone.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // The service's playlist is null or empty
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoResume(isCacheEnabled());
                } else if (playlist.isSameAs(servicePlaylist)) {
                    // Same playlist, use the service's copy
                    playlist = servicePlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoResume(isCacheEnabled());
                    isCacheEnabled();
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                isCacheEnabled();

                // An index from the launch intent wins over autoPlayPending; both are reset so
                // playback starts once. With no list yet, refreshTrackList does this step later
                // instead.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        // Runs when the cache service binds: stores it, points it at its files and starts a cache
        // sync if the list is already there.
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            // switchFile is called before mergeFile on every connect; keep that order when
            // changing either file name.
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.mergeFile("Radio131301_cache.dat");
            isCacheEnabled();
            // If the list is still missing, refreshTrackList starts the sync once it arrives.
            startCacheSync();
        }

        public void onServiceDisconnected(ComponentName className) {
            // Only the flag and holder are reset; audioCacheService keeps the old reference.
            cacheBound = false;
            cacheHolder = null;
            isCacheEnabled();
        }
    };

    /**
     * Builds the share text for one item. Example: title "Song", artist "A", no album, year "1999"
     * gives "Song (A, 1999)"; album "B" alone gives "Song (B)". An item with no title falls back
     * to its uri, or to an empty description when the uri is also empty.
     */
    private String describeItem(AudioItem item) {
        String itemDesc = "";
        if (item != null) {
            String title = item.title;
            if ((title != null) && (title.length() > 0)) {
                // If artist, album or year present, include in description
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);

                // The parenthesis is added only when at least one of artist, album or year has
                // text, so a bare title stays unchanged.
                if (hasArtist || hasAlbum || hasYear) {
                    // Build a title including artist, album and/or year
                    String titleAlbum = title + " (";
                    if (hasArtist) {
                        titleAlbum += artist;
                        if (hasAlbum) {
                            titleAlbum += ", " + album;
                        }
                        if (hasYear) {
                            titleAlbum += ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        titleAlbum += album;
                        if (hasYear) {
                            titleAlbum += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        titleAlbum += year;
                    }
                    titleAlbum += ")";
                    title = titleAlbum;
                }

                itemDesc = title;
                // The URI is appended after a space only for items that ask for it. A title-only
                // item that is not remote shares just the title.
                if (item.isRemote()) {
                    if (itemDesc.length() > 0) {
                        itemDesc += " ";
                    }
                    itemDesc += item.uri;
                }
            } else {
                String url = item.uri;
                if ((url != null) && (url.length() > 0)) {
                    itemDesc = item.uri;
                }
            }
        }

        // The description, empty or not, is the argument of the listening_to format string.
        return getString(R.string.listening_to, itemDesc);
    }

    /**
     * Records the request, then takes one of three paths: permission missing with a rationale due,
     * so a confirm dialog asks first; permission missing without one, so the system is asked
     * straight away; permission held, so the sound is set at once. Type 1, 2 or 3 doubles as the
     * permission request code so onRequestPermissionsResult can map the answer back.
     */
    private void setAudioAs(int type, int position) {
        // Stored before any dialog or request so the asynchronous answers know which type and row
        // to act on.
        pendingPermissionRequest = type;
        pendingPermissionPosition = position;
        int permissionResult = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionResult != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String promptMessage = getString(R.string.file_save_permission_request);
                showConfirmDialog(promptMessage, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // OK pressed, try the permission again
                                String[] permissions = new String[1];
                                permissions[0] = Manifest.permission.WRITE_EXTERNAL_STORAGE;
                                // pendingPermissionRequest holds the same type as the type
                                // argument, so the request code is again 1, 2 or 3.
                                ActivityCompat.requestPermissions(Radio131301.this, permissions, pendingPermissionRequest);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Cancel pressed
                                pendingPermissionRequest = -1 /* PERMISSION_NONE */;
                                pendingPermissionPosition = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Dialog cancelled, treat as a Cancel button
                        pendingPermissionRequest = -1 /* PERMISSION_NONE */;
                        pendingPermissionPosition = -1;
                    }
                });
                // The pending fields stay set here; the dialog or the permission result clears
                // them.
                return;
            } else {
                String[] permissions = new String[1];
                permissions[0] = Manifest.permission.WRITE_EXTERNAL_STORAGE;
                // Request code equals type; onRequestPermissionsResult starts the sound setting
                // for codes 1 to 3 and clears the pending fields.
                ActivityCompat.requestPermissions(this, permissions, type);
                return;
            }
        }

        // Maps the request type to a RingtoneManager type; a type outside 1 to 3 sets nothing but
        // still clears the pending fields below.
        switch (type) {
            case 1:
                startSetRingtone(position, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                startSetRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                startSetRingtone(position, RingtoneManager.TYPE_ALARM);
                break;
        }

        pendingPermissionRequest = -1;
        pendingPermissionPosition = -1;
    }

    /**
     * Asks the playlist manager to load the saved list file, passing the oldest age it may accept
     * in milliseconds; the answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED to
     * PlaylistManagerReceiver. Callers pass one day (86400000 ms) or 0.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("net.mivorio.dev260045.app515452.Radio131301.PlaylistManager.action.LOAD",
                null, this, Radio131301_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.FILENAME", "Radio131301_playlist.json");
        intent.putExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * The same click listener serves both buttons, so it must switch on the button id; back or a
     * touch outside goes to cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Shows fetched info for an item. The pending fields are cleared first so a state save no
     * longer records a fetch in progress; the dialog work is posted to the handler: drop the
     * progress dialog, copy the info into fields, reset the scroll, then show dialog 2, whose
     * onPrepareDialog reads those fields.
     */
    void showTrackInfo(final AudioItem item, final StationInfo info) {
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    setTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    hasNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Fills the info dialog fields from station data. With info, a song title is appended after a
     * blank line, e.g. item "Station" and song "Live Set" give "Station", blank line, "Live Set";
     * the stats text stacks status, current and unique listeners, peak, max and bitrate on
     * separate lines. Artist, album and year are emptied so their rows are hidden.
     */
    private void setTrackInfo(AudioItem item, StationInfo info) {
        String infoShoutcast;
        // StationInfo.empty() is compared by reference, so only that exact object counts as no
        // station data.
        if ((info != null) && (info != StationInfo.empty())) {
            String lineEnd = System.getProperty("line.separator");
            trackInfoTitle = (info.getSongTitle().length() > 0) ? item.title + lineEnd + lineEnd + info.getSongTitle() : item.title;
            // Any nonzero serverStatus reads as online; 0 reads as offline.
            String infoStreamStatus = getString((info.serverStatus != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline);
            String infoCurrentListeners = getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
            String infoPeakListeners = getString(R.string.metadata_peak_listeners, info.peakListeners);
            String infoMaxListeners = getString(R.string.metadata_max_listeners, info.maxListeners);
            String infoBitrate = getString(R.string.metadata_bitrate, info.bitrate);

            infoShoutcast = infoStreamStatus + lineEnd + infoCurrentListeners + lineEnd +
                    infoPeakListeners + lineEnd + infoMaxListeners + lineEnd + infoBitrate;
        } else {
            trackInfoTitle = item.title;
            infoShoutcast = "";
        }

        trackInfoShoutcast = infoShoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * True when the uri is non-null and differs from lastBadHtml; with lastBadHtml null, any
     * non-null uri passes.
     */
    private boolean hasNewHtml(String html) {
        return (html != null) && (!html.equals(lastBadHtml));
    }

    /**
     * Stores the pending request, then asks the user before opening the system screen for changing
     * system settings for this package with request code 50; onActivityResult checks code 50,
     * tests the permission again and resumes through setAudioAs.
     */
    private void requestWriteSettings(int type, int position) {
        pendingPermissionRequest = type;
        pendingPermissionPosition = position;

        String promptMessage = getString(R.string.write_settings_permission_request);
        showConfirmDialog(promptMessage, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // OK pressed, request permission
                        Intent writeSettings = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        writeSettings.setData(Uri.parse("package:net.mivorio.dev260045.app515452"));
                        startActivityForResult(writeSettings, 50);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        // Cancel pressed
                        pendingPermissionRequest = -1 /* PERMISSION_NONE */;
                        pendingPermissionPosition = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // Dialog cancelled, treat as a Cancel button
                pendingPermissionRequest = -1 /* PERMISSION_NONE */;
                pendingPermissionPosition = -1;
            }
        });
    }

    /**
     * Empty or null messages are dropped; one Toast is reused, so a new message replaces the text
     * of the same toast rather than stacking a new one.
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
     * Works out the control bar colours and tints its icons and text. Passing -1 derives the
     * colour as the contrast of the toolbar theme colour; when the theme attribute is missing, the
     * previous toolbarThemeColor is kept. Any other value is used as is. onCreate passes -1 and
     * onToolbarSwatchReady passes the swatch's text colour.
     */
    private void applyToolbarColors(int themeColor) {
        if (themeColor == -1) {
            int attr = ThemeUtil.getAttrResourceId(this, R.attr.toolbar_theme);
            if (attr != 0) {
                themeColor = ThemeUtil.getColor(this, attr);
                themeColor = ThemeUtil.getContrastColor(themeColor);
                toolbarThemeColor = themeColor;
            }
        } else {
            toolbarThemeColor = themeColor;
        }

        // The accent starts equal to the main colour and becomes the theme colour tinted by it
        // when the theme attribute exists.
        toolbarAccentColor = toolbarThemeColor;
        int attr = ThemeUtil.getAttrResourceId(this, R.attr.toolbar_theme);
        if (attr != 0) {
            int color = ThemeUtil.getColor(this, attr);
            toolbarAccentColor = ThemeUtil.getTintColor(color, toolbarThemeColor);
        }

        ImageView play = (ImageView)findViewById(R.id.play);
        if (play != null) {
            // SRC_IN keeps each icon's shape and alpha but replaces its colour with the given one.
            play.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pause = (ImageView)findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView)findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(toolbarThemeColor);
        }

        TextView currentTime = (TextView)findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(toolbarThemeColor);
        }

        ImageView stop = (ImageView)findViewById(R.id.stop);
        if (stop != null) {
            stop.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks in order that external storage is mounted, a list exists, the index is valid, the
     * item is not a live stream, and, for ringtones only, the device has a phone; each failure
     * shows a long toast and stops. Otherwise SetRingtoneService is started with the item, the
     * list's folder and the type, and its outcome is broadcast to SetRingtoneReceiver.
     */
    private void startSetRingtone(int trackIndex, int type) {
        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {
            // An invalid index yields null and ends in the could-not-get-item toast.
            AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
            if (item != null) {
                if (item.trackType.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    return;
                }

                // Ringtones can only be set on devices with a phone
                boolean isVoice = hasTelephony();
                if (!isVoice && (type == RingtoneManager.TYPE_RINGTONE)) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }

                // Start the service that sets the ringtone
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("net.mivorio.dev260045.app515452.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("net.mivorio.dev260045.app515452.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("net.mivorio.dev260045.app515452.SetRingtoneService.RINGTONE_TYPE", type);
                startService(intent);
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Turns a RingtoneManager type into the user-facing name used in the error toasts; any other
     * type throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        switch (type)  {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);

            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);

            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * Updates seek bar and elapsed time from the service and re-posts itself one second later only
     * while the service is playing, so once playback stops the loop ends and syncPlaybackUi must
     * post it again. A position of -1 shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(formatTime(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    isTimeDisplayEnabled();
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        setCurrentTime(formatTime(currentPosition));
                    } else {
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
     * Looks the time view up on first use and keeps it; a layout without that view leaves the call
     * without effect.
     */
    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Each tick shows or hides the elapsed time, so a paused player blinks its time; ticks do
     * nothing until setCurrentTime has found the view.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Plays one row. The list's current index is moved first, the item is read from the adapter,
     * and nothing more happens without an item or a service. The service gets this list and a play
     * intent with the index; when unbound it is bound again with that intent and
     * onServiceConnected refreshes the bar, otherwise syncPlaybackUi does it at once.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem trackItem = (adapter != null) ? (AudioItem)adapter.getItem(trackIndex) : null;
        if (trackItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                // Auto-resume is switched off for playback started from the list.
                audioService.setAutoResume(false);
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("net.mivorio.dev260045.app515452.extra.TRACK_INDEX", trackIndex);
                startService(playIntent);
                // Clearing the cached title view makes syncPlaybackUi fetch the new now-playing
                // text, since it only sets the title when that view is null.
                trackTitleView = null;
                if (!serviceBound) {
                    bindPending = true;
                    bindService(playIntent, playerConnection, BIND_AUTO_CREATE);
                } else {
                    syncPlaybackUi();
                }
            }
        }
    }

    /**
     * Stores the text in statusText so it survives recreation, then writes it to the title view,
     * looked up on first use.
     */
    private void setTrackTitle(String titleText) {
        statusText = titleText;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(titleText);
        }
    }

    // Play the track of a clicked row
    @Override
    public final void onItemClick(int trackIndex) {
        // A negative index stands for no row and is ignored.
        if (trackIndex < 0) {
            return;
        }
        playTrack(trackIndex);
        analyticsEventName();
        getActivityTitleForAnalytics();
    }

    private static String analyticsEventName() {
        // Always "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Starts a refresh of the list from resources. An empty list with the screen's id, automatic
     * expansion, the current shuffle mode, repeat off and this class as owner is published to the
     * manager first; the EXPAND intent then carries the resource arrays and file name with saving
     * after expansion. The id matches the one onCreate uses for the list built from resources.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("net.mivorio.dev260045.app515452.Radio131301.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio131301_PlaylistManager.class);

        Playlist.Builder builder = new Playlist.Builder(this);
        builder.id = "Radio131301/radio_playlist_515452_260045_131301";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = currentPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();
        Playlist playlist = builder.build();
        Radio131301_PlaylistManager.setCurrentPlaylist(playlist);

        intent.putExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.FILES_RES_ID", R.array.Radio131301_track_files);
        intent.putExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio131301_track_titles);
        intent.putExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio131301_track_descriptions);
        intent.putExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio131301_track_types);
        intent.putExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.FILENAME", "Radio131301_playlist.json");
        intent.putExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        // Shows the refresh progress until PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops
        // it.
        updateRefreshAction();
    }

    /**
     * Puts the current list on screen and runs the pending autoplay. The first call attaches a new
     * adapter and later calls swap its list; a cache sync starts, and the scroll position saved by
     * saveListPosition is restored.
     */
    private void refreshTrackList() {
        if (recyclerView == null) {
            return;
        }

        // Attach or update the adapter, then restore the list position
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_radio131301));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        startCacheSync();

        SharedPreferences playbackPrefs = getPreferences(0);
        if (playbackPrefs != null) {
            int listIndex = playbackPrefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Autoplay runs only when the service is stopped, or paused on another list, so a list
        // already playing is not interrupted. autoPlayTrack is consumed even when it does not
        // play; with list or service missing, both flags wait for onServiceConnected.
        if (playlist != null && audioService != null) {
           if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            } else {
                return;
            }

            autoPlayPending = false;
        }
    }

    /**
     * Brings the cache records in line with the list, once both the list and the cache service are
     * there.
     */
    private void startCacheSync() {
        if (playlist != null && audioCacheService != null) {
            // The older task is cancelled so only the newest one's result reaches onPostExecute,
            // which checks isCancelled.
            if (syncTask != null) {
                syncTask.cancel(true);
            }
            syncTask = new CacheSyncTask();
            syncTask.activity = this;
            syncTask.execute();
        }
    }

    /**
     * Named preferences holding PLAYLIST_MODE and REPEAT_MODE, kept apart from getPreferences(0),
     * which holds the list position and player state.
     */
    private SharedPreferences getPlaybackPrefs() {
        return getSharedPreferences("net.mivorio.dev260045.app515452.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Applies the mode to this list and to the service's list, which may or may not be the same
     * object, persists its name with a synchronous commit, and shows the message if one is given;
     * the options menu passes null for no toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }
        SharedPreferences preferences = getPlaybackPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Same pattern as setShuffleMode, but the service is told through setRepeatMode rather than by
     * writing to its list.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences preferences = getPlaybackPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Shows exactly one of play and pause; pause appears only when playing is true and the service
     * is on this list, so another list's playback leaves play visible.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            pauseButton.setVisibility(View.GONE);
        }
    }

    private static boolean isSeekBarEnabled() {
        return false;
    }

    /**
     * True only when the cache service is bound, the name is non-empty, and the path the service
     * resolves for it names an existing file.
     */
    private boolean cachedFileExists(String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getCachePath(path)).exists();
    }

    private static String formatTime(int position) {
        return TimeFormatter.format(position);
    }

    // Moves the current position of the new playlist to the track the service is playing
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                // Runs only when the service's list does not match the current one. If the
                // service's list is not the same as the new one, the service keeps its own list.
                // Otherwise the index of the service's current item is carried over, e.g. the item
                // at index 4 of the old list that now sits at 5 is found at 5 by indexOf.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's own index is trusted only when its item there is the one
                    // playing; otherwise the new list is searched by item, then by uri, and -1
                    // means not found.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOf(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index not valid in the new list leaves its current index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes the player's state; with no service list at all, the new list
                // is handed over without these steps.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    private static boolean isTimeDisplayEnabled() {
        return true;
    }

    private static boolean isNowPlayingTextEnabled() {
        return true;
    }

    private static boolean isCacheEnabled() {
        return false;
    }

    /** The mode that setRepeatMode saved under REPEAT_MODE, or OFF. */
    private Playlist.RepeatMode getDefaultRepeatMode() {
        String savedMode = getPlaybackPrefs().getString("REPEAT_MODE", null);
        // A stored name must be a RepeatMode constant, since valueOf throws for any other string.
        return savedMode != null ? Playlist.RepeatMode.valueOf(savedMode) : Playlist.RepeatMode.OFF;
    }

    /**
     * The mode that setShuffleMode saved under PLAYLIST_MODE; without one, the playlist's, then
     * the service's, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode currentPlaylistMode() {
        // A stored name wins; without one, the list's mode, then the service's, then SEQUENTIAL. A
        // stored name outside the enum makes valueOf throw.
        String savedMode = getPlaybackPrefs().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode shuffleMode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
        if (shuffleMode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Saves the first fully visible row (0 when none is fully visible), plus the list's player
     * state and current index, with a synchronous commit; refreshTrackList scrolls back to that
     * row.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisiblePosition == -1) {
                firstVisiblePosition = 0;
            }
            SharedPreferences preferences = getPreferences(0);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisiblePosition);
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
     * False when either side is missing; otherwise Playlist.isSameAs decides.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    private void stopBlinking() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * From API 23 the app needs the system's write-settings grant; older versions need none here.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing TelephonyManager counts as a phone; only PHONE_TYPE_NONE counts as no phone, which
     * blocks ringtones.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Expands the refresh action view as a progress cue; if the menu does not exist yet,
     * progressWhenReady makes onCreateOptionsMenu do it later.
     */
    private void updateRefreshAction() {
        boolean pending;
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            pending = false;
        } else {
            pending = true;
        }
        progressWhenReady = pending;
    }

    /**
     * Zeroes the seek bar, looked up on first use, and shows "0:00".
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
     * Collapses the refresh action view and drops any deferred request so a later menu creation
     * does not show progress again.
     */
    private void stopRefreshProgress() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        progressWhenReady = false;
    }

    /**
     * Refreshes the control bar only while the service is on this list. An active player sets the
     * title (only when the cached title view was cleared), the time, and restarts progressUpdater
     * if playing; an inactive one shows "0:00". Buttons follow isPlaying.
     */
    private void syncPlaybackUi() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.isActive()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                setCurrentTime(position != -1 ? TimeFormatter.format(position) : "0:00");
                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            } else {
                setCurrentTime("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Publishes the current list to the manager, then sends SAVE with the file name, the same
     * publish-then-send order expandPlaylist uses.
     */
    private void savePlaylist() {
        Intent intent = new Intent("net.mivorio.dev260045.app515452.Radio131301.PlaylistManager.action.SAVE", null,
                this, Radio131301_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.FILENAME", "Radio131301_playlist.json");
        Radio131301_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Builds a row's long-press menu. The group id carries the action (6 info, 1 ringtone, 2
     * notification, 3 alarm, 4 share) and the item id carries the row position, which
     * onContextItemSelected reads back. Invalid positions get an empty menu; the ringtone entry
     * also needs a phone.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony()) {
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
        return getString(R.string.Radio131301_activity_title);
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
     * Class names read from the activity_000_classes array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Uses the MivorioActivity parent check with the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Handles the return from the write-settings screen (request code 50). With the grant and both
     * pending fields set, setAudioAs resumes, which may still ask for storage permission; without
     * the grant the pending request is dropped. Other codes go only to the superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingPermissionPosition != -1) {
                    setAudioAs(pendingPermissionRequest, pendingPermissionPosition);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingPermissionPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Routes control bar clicks. Play hands the service this list and its current index (0 with no
     * list); pause and stop go to the service. Previous and next go to the service when it plays
     * this list, otherwise they only move this list's current row and redraw, or toast without a
     * list. Shuffle toggles between SEQUENTIAL and SHUFFLE.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                // With no service, play, pause and stop fall through and do nothing.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // The index is read here, at click time, so a row moved by previous or next
                    // while the service was on another list is the one played.
                    intent.putExtra("net.mivorio.dev260045.app515452.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("net.mivorio.dev260045.app515452.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    analyticsEventName();
                    getActivityTitleForAnalytics();
                    return;
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    return;
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    return;
                }
            } else {
                if (id == R.id.prev) {
                    if (isPlayingThisPlaylist()) {
                        startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                        return;
                    }
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                        return;
                    }
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }
                if (id == R.id.next) {
                    if (isPlayingThisPlaylist()) {
                        startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                        return;
                    }
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                        return;
                    }
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }
                if (id == R.id.indicator_shuffle) {
                    if (currentPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                        return;
                    }
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    return;
                }
                // The cycle goes on from the saved repeat mode: one track, all tracks, off.
                if (id == R.id.indicator_repeat) {
                    // Example: nothing saved reads as OFF and becomes ONE_TRACK; a saved
                    // ALL_TRACKS becomes OFF.
                    Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
                    switch (repeatMode) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            return;
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    /**
     * Acts on a row menu choice; the item id is the row and the group id the action. Group 6
     * fetches track info; 1 to 3 set a sound, via the write-settings screen if needed; 4 shares;
     * 11 to 19 are download, play, pause, stop, position and cache actions; other groups go to the
     * superclass. An item id of -1 goes straight to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId != -1) {
            int groupId = item.getGroupId();
            if (groupId != 6) {
                Intent intent = null;
                int handled = 0;
                groups: switch (groupId) {
                    case 1:
                        if (ringtoneEnabled) {
                            // Without the system settings grant, requestWriteSettings asks first
                            // and onActivityResult continues with the same type and row.
                            if (canWriteSettings()) {
                                setAudioAs(1, itemId);
                                return true;
                            }
                            requestWriteSettings(1, itemId);
                            return true;
                        }
                        break;
                    case 2:
                        if (notificationEnabled) {
                            if (canWriteSettings()) {
                                setAudioAs(2, itemId);
                                return true;
                            }
                            requestWriteSettings(2, itemId);
                            return true;
                        }
                        break;
                    case 3:
                        if (alarmEnabled) {
                            if (canWriteSettings()) {
                                setAudioAs(3, itemId);
                                return true;
                            }
                            requestWriteSettings(3, itemId);
                            return true;
                        }
                        break;
                    case 4:
                        if (shareEnabled) {
                            int messageRes;
                            if (playlist != null) {
                                AudioItem selectedItem = playlist.getItem(itemId);
                                if (selectedItem != null) {
                                    String description = describeItem(selectedItem);
                                    // The app-name fallback applies only when describeItem returns
                                    // empty text.
                                    String shareText = description.length() == 0
                                            ? getString(R.string.listening_to, AppInfo.getAppName(this, accentColor))
                                            : description;
                                    intent = new Intent("android.intent.action.SEND");
                                    intent.setType("text/plain");
                                    intent.putExtra("android.intent.extra.TEXT", shareText);
                                } else {
                                    messageRes = R.string.error_could_not_get_selected_item;
                                    Toast.makeText(this, messageRes, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                messageRes = R.string.error_no_playlist;
                                Toast.makeText(this, messageRes, Toast.LENGTH_LONG).show();
                            }
                            if (intent != null) {
                                startActivity(intent);
                                return true;
                            }
                        }
                        break;
                    default:
                        {
                            Intent downloadIntent;
                            switch (groupId) {
                                case 11:
                                    if (playlist != null) {
                                        AudioItem selectedItem = playlist.getItem(itemId);
                                        if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.trackType.isLiveStream()) {
                                            // A fresh request code per PendingIntent keeps them
                                            // distinct, because intents differing only in extras
                                            // otherwise match the same pending intent.
                                            int requestCode = IdGenerator.next();
                                            Playlist currentPlaylist = playlist;
                                            String title = selectedItem.title;
                                            Intent playIntent = new Intent("net.mivorio.dev260045.app515452.audio.action.PLAY",
                                                    null, this, AudioService.class);
                                            playIntent.putExtra("net.mivorio.dev260045.app515452.extra.TRACK_INDEX", itemId);
                                            playIntent.putExtra("net.mivorio.dev260045.app515452.extra.PLAYER_TYPE", 3);
                                            if (currentPlaylist != null) {
                                                playIntent.putExtra("net.mivorio.dev260045.app515452.extra.PLAYLIST_ID",
                                                        currentPlaylist.id);
                                            }
                                            playIntent.putExtra("net.mivorio.dev260045.app515452.extra.PLAYLIST_MANAGER_PREFIX",
                                                    Radio131301_PlaylistManager.getActionPrefix());
                                            if (title != null && !title.isEmpty()) {
                                                playIntent.putExtra("net.mivorio.dev260045.app515452.extra.TITLE", title);
                                            }
                                            // A pending intent that reloads the saved list file
                                            // travels with the play intent, alongside the list id
                                            // and manager prefix.
                                            Intent loadIntent = Radio131301_PlaylistManager.createLoadIntent(this,
                                                    "Radio131301_playlist.json");
                                            playIntent.putExtra("net.mivorio.dev260045.app515452.extra.PLAYLIST_LOAD_INTENT",
                                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                                            PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
                                            if (service != null) {
                                                if (audioCacheService != null) {
                                                    // With the cache service bound, the download is
                                                    // started directly and the break leads to the
                                                    // analytics calls; otherwise a DOWNLOAD intent with
                                                    // autoplay on carries the same pending play intent.
                                                    audioCacheService.download(selectedItem.uri, false, true, service);
                                                    break;
                                                }
                                                Intent cacheIntent = new Intent("net.mivorio.dev260045.app515452.AudioCache.action.DOWNLOAD",
                                                        null, getApplicationContext(), AudioCacheService.class);
                                                cacheIntent.putExtra("net.mivorio.dev260045.app515452.extra.FROM_URI",
                                                        selectedItem.uri);
                                                cacheIntent.putExtra("net.mivorio.dev260045.app515452.extra.AUTOPLAY", true);
                                                cacheIntent.putExtra("net.mivorio.dev260045.app515452.extra.AUTOPLAY_INTENT",
                                                        service);
                                                startService(cacheIntent);
                                                break;
                                            }
                                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                                    Toast.LENGTH_LONG).show();
                                            return true;
                                        }
                                    }
                                    // break groups leaves the outer switch, skipping the analytics
                                    // calls, and the method then returns true.
                                    break groups;
                                case 12:
                                    if (playlist != null) {
                                        AudioItem selectedItem = playlist.getItem(itemId);
                                        // Only downloadable items that are not live streams are
                                        // fetched; others fall out and the method returns true
                                        // without acting.
                                        if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.trackType.isLiveStream()) {
                                            if (audioCacheService != null) {
                                                audioCacheService.downloadFile(selectedItem.uri);
                                                return true;
                                            }
                                            downloadIntent = new Intent("net.mivorio.dev260045.app515452.AudioCache.action.DOWNLOAD",
                                                    null, getApplicationContext(), AudioCacheService.class);
                                            downloadIntent.putExtra("net.mivorio.dev260045.app515452.extra.FROM_URI",
                                                    selectedItem.uri);
                                            downloadIntent.putExtra("net.mivorio.dev260045.app515452.extra.AUTOPLAY", false);
                                            startService(downloadIntent);
                                            return true;
                                        }
                                    }
                                    break groups;
                                case 13:
                                    if (playlist != null && audioCacheService != null) {
                                        AudioItem selectedItem = playlist.getItem(itemId);
                                        if (selectedItem != null) {
                                            audioCacheService.cancelDownload(selectedItem.uri);
                                            return true;
                                        }
                                    }
                                    break groups;
                                case 14:
                                case 15:
                                    playTrack(itemId);
                                    break;
                                case 16:
                                    // Pause and stop act only when the row is the current track of
                                    // the list the service is playing.
                                    if (audioService != null && playlist != null
                                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                                        audioService.playerType = 3;
                                        audioService.setAutoResume(false);
                                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                                        return true;
                                    }
                                    break groups;
                                case 17:
                                    if (audioService != null && playlist != null
                                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                                        audioService.playerType = 3;
                                        audioService.setAutoResume(false);
                                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                                        return true;
                                    }
                                    break groups;
                                case 18:
                                    // Resets a row's saved position: for the service's current row
                                    // the player position and the cache progress go to 0, for any
                                    // other row only the cache progress, which needs the cache
                                    // service.
                                    if (audioService != null && playlist != null) {
                                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                                            audioService.playerType = 3;
                                            audioService.setAutoResume(false);
                                            audioService.resetPosition();
                                            if (audioCacheService != null) {
                                                audioCacheService.setProgress2(playlist.getUri(itemId), 0);
                                            }
                                            handled = 1;
                                        } else if (audioCacheService != null) {
                                            audioCacheService.setProgress2(playlist.getUri(itemId), 0);
                                            handled = 1;
                                        }
                                        // The rows are redrawn only when something was reset and
                                        // the adapter exists.
                                        if (handled != 0) {
                                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                            if (adapter != null) {
                                                adapter.notifyDataSetChanged();
                                                return true;
                                            }
                                        }
                                    }
                                    break groups;
                                case 19:
                                    if (playlist != null) {
                                        AudioItem selectedItem = playlist.getItem(itemId);
                                        if (selectedItem != null) {
                                            if (audioCacheService != null) {
                                                audioCacheService.deleteCachedFile(selectedItem.uri);
                                                return true;
                                            }
                                            downloadIntent = new Intent("net.mivorio.dev260045.app515452.AudioCache.action.DELETE",
                                                    null, getApplicationContext(), AudioCacheService.class);
                                            downloadIntent.putExtra("net.mivorio.dev260045.app515452.extra.FROM_URI",
                                                    selectedItem.uri);
                                            startService(downloadIntent);
                                            return true;
                                        }
                                    }
                                    break groups;
                                default:
                                    return super.onContextItemSelected(item);
                            }
                            analyticsEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        }
                }
            } else if (playlist != null) {
                AudioItem selectedItem = playlist.getItem(itemId);
                if (selectedItem != null) {
                    // A chosen item is stored and dialog 3 is shown; onPrepareDialog for dialog 3
                    // reads pendingItem and starts the fetch.
                    selectedItem.trackType.isLiveStream();
                    pendingItem = selectedItem;
                    showDialog(3);
                }
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Sets up the screen: inflates the control bar into its stub, wires the buttons, creates the
     * list view, restores saved dialog and refresh state, reads the autoplay index on a fresh
     * launch, then either asks the manager for the list or builds it from resource arrays. When
     * the manager is already loading, it only records whether the list is expandable and shows
     * progress if the manager is busy.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio131301_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // -1 is View.NO_ID, so the inflated bar keeps the id from its own layout.
            stub.setInflatedId(-1);
            if (stub.inflate() == null) {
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
        boolean trackInfoActive;
        if (savedInstanceState != null) {
            trackInfoActive = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoActive;
            // The keys read here must match those written in onSaveInstanceState, including the
            // spelling "LastBad7Html".
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch that was running at save time also counts as track info in progress, which
            // makes the load below accept any age of saved file.
            if (pendingItem != null) {
                trackInfoActive = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoActive = false;
        }
        Intent intent = getIntent();
        if (intent != null && savedInstanceState == null) {
            // Read only on a fresh launch, so recreating the screen does not replay the autoplay.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        if (!Radio131301_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio131301_track_types,
                    R.array.Radio131301_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // Example: with no info dialog involved the saved list may be at most one day
                // (86400000 ms) old; otherwise 0 is passed.
                loadPlaylist(!showingTrackInfo && !trackInfoActive ? 86400000L : 0L);
            } else {
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.id = "Radio131301/radio_playlist_515452_260045_131301";
                Playlist.Builder trackBuilder = builder.addTracks(this, R.array.Radio131301_track_files,
                        R.array.Radio131301_track_titles,
                        R.array.Radio131301_track_descriptions,
                        R.array.Radio131301_track_types);
                trackBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                trackBuilder.shuffleMode = currentPlaylistMode();
                trackBuilder.repeatMode = Playlist.RepeatMode.OFF;
                trackBuilder.ownerClassName = getClass().getName();
                // The list is built synchronously here, so refreshTrackList can show it at once
                // without waiting for a broadcast.
                playlist = trackBuilder.build();
                refreshTrackList();
            }
        } else {
            if (savedInstanceState == null) {
                // On a fresh launch during a running load the flag is computed here; after
                // recreation it was restored from the saved state instead.
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Radio131301_track_types,
                        R.array.Radio131301_track_files);
            }
            if (Radio131301_PlaylistManager.isBusy(this)) {
                updateRefreshAction();
            }
        }
        // Volume keys on this screen change the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            displayRotation = defaultDisplay.getRotation();
        }
        applyToolbarColors(-1);
    }

    /**
     * Creates dialog 2 (track info, filled later by onPrepareDialog) and dialog 3 (indeterminate
     * progress during a fetch); both are cached by the activity until removeDialog, and other ids
     * go to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
            case 3:
                {
                    ProgressDialog dialog = new ProgressDialog(this);
                    dialog.setMessage(getString(R.string.getting_track_info));
                    dialog.setIndeterminate(true);
                    dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialogInterface) {
                            // Cancelling the progress cancels the fetch and removes the dialog, so
                            // the next request builds a fresh one.
                            if (pendingTask != null) {
                                pendingTask.cancel(true);
                                pendingTask = null;
                                pendingItem = null;
                                removeDialog(3);
                            }
                        }
                    });
                    return dialog;
                }
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Inflates the options menu, pins share to the action bar with its icon or removes it, and
     * keeps refresh only when refreshNeeded; a progress request made before the menu existed is
     * replayed here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // refreshItem is kept only while refresh stays in the menu, so updateRefreshAction defers
        // instead of touching a removed item.
        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                updateRefreshAction();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a running fetch and stops blinking; the service reference is dropped so late
     * callbacks find no service.
     */
    @Override
    protected void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        super.onDestroy();
    }

    /**
     * Handles options items; a handled value of 0 passes the item on to the superclass. Repeat
     * items need a list. Shuffle items change the mode but still report 0, so the superclass sees
     * them too. Stop sends the service's stop action when a service exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int handled;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = 1;
                break;
            case R.id.refresh:
                {
                    saveListPosition();
                    expandPlaylist();
                    analyticsEventName();
                    getActivityTitleForAnalytics();
                    handled = 1;
                    break;
                }
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = 1;
                    break;
                }
                handled = 0;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = 1;
                    break;
                }
                handled = 0;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = 1;
                    break;
                }
                handled = 0;
                break;
            case R.id.share:
                {
                    String text = "";
                    // Share text prefers the active service: "listening to" plus its now-playing
                    // text unless that text is no_track, then the uri for a remote item. Without
                    // an active service, the current row's description is used; empty text falls
                    // back to the app name.
                    if (audioService != null && audioService.isActive()) {
                        String nowPlaying = audioService.getNowPlayingText();
                        if (nowPlaying != null && nowPlaying.length() > 0
                                && !nowPlaying.equals(getString(R.string.no_track))) {
                            text = getString(R.string.listening_to, nowPlaying);
                        }
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null && currentItem.isRemote()) {
                            if (text.length() > 0) {
                                text = text + " ";
                            }
                            text = text + currentItem.uri;
                        }
                    } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                        text = describeItem(playlist.getCurrentItem());
                    }
                    String shareText = text.length() == 0
                            ? getString(R.string.listening_to, AppInfo.getAppName(this, accentColor)) : text;
                    Intent intent = new Intent("android.intent.action.SEND");
                    intent.setType("text/plain");
                    intent.putExtra("android.intent.extra.TEXT", shareText);
                    startActivity(intent);
                    handled = 1;
                    break;
                }
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = 0;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = 0;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = 1;
                break;
            default:
                handled = 0;
                break;
        }
        if (handled == 0) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * The list position is saved on every pause so refreshTrackList can restore it.
     */
    @Override
    protected void onPause() {
        super.onPause();
        saveListPosition();
        retainingConfig = false;
    }

    /**
     * Fills a dialog before each showing. Dialog 2 shows title, artist, album, year, station stats
     * and description, hiding heading, divider and text of any empty part. Dialog 3 starts the
     * fetch for pendingItem: station stats for a live stream, tags from an asset file descriptor,
     * or tags from the remote uri.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (this.showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // A missing or empty title shows the track_has_no_title text.
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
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
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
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
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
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
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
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
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll runs after layout, when the content height is
                            // known; the saved offset is restored only when a description is
                            // shown.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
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
            final AudioItem item = this.pendingItem;
            if (item != null) {
                // A live stream whose uri equals lastBadHtml skips the network step and shows the
                // dialog with no station data.
                if (item.trackType.isLiveStream()) {
                    if (hasNewHtml(item.uri)) {
                        this.pendingItem = item;
                        // The screen's own listener stays; Radio131301StreamInfoListener, which
                        // also marks a failed stream, is used.
                        StreamInfoTaskReceiver inlineStationCallback = new StreamInfoTaskReceiver() {
                            @Override
                            public void onComplete(StreamInfoTask task, StationInfo info) {
                                showTrackInfo(item, info);
                            }

                            @Override
                            public void onError(StreamInfoTask task) {
                            }
                        };
                        StreamInfoTaskReceiver stationCallback = new Radio131301StreamInfoListener(this, item);
                        StreamInfoTask shoutcastTask = new StreamInfoTask(stationCallback);
                        pendingTask = shoutcastTask;
                        // Remembered as pendingTask so cancelling the progress dialog or
                        // destroying the screen cancels it.
                        shoutcastTask.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, StationInfo.empty());
                    return;
                }
                this.pendingItem = item;
                // The screen's own listener stays; Radio131301TrackInfoLoadedCallback, which also
                // handles unreadable tags, is used.
                MetadataReceiver inlineTrackCallback = new MetadataReceiver() {
                    @Override
                    public void onError(TrackInfoTask<?, ?> task) {
                        onComplete(task, AudioInfo.empty());
                    }

                    @Override
                    public void onComplete(TrackInfoTask<?, ?> task, AudioInfo info) {
                        String title = info.getTitle();
                        pendingTask = null;
                        pendingItem = null;
                        removeDialog(3);
                        trackInfoTitle = (title != null && title.length() > 0) ? title : item.title;
                        trackInfoArtist = info.getArtist();
                        trackInfoAlbum = info.getAlbum();
                        trackInfoYear = info.getYear();
                        trackInfoShoutcast = "";
                        trackInfoDescription = item.description;
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(2);
                    }
                };
                MetadataReceiver trackCallback = new Radio131301TrackInfoLoadedCallback(this, item);
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(trackCallback);
                    pendingTask = assetTask;
                    try {
                        String fileName = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // Example: folder "radio" and uri "a.mp3" give "radio/a.mp3"; a null or
                        // empty folder uses the uri alone.
                        String assetPath = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        pendingTask = null;
                        this.pendingItem = null;
                        if (handler != null) {
                            // The screen's own runnable stays; Radio131301DefaultTrackInfoRunnable,
                            // the same step, is posted.
                            Runnable inlineShowItemInfo = new Runnable() {
                                @Override
                                public void run() {
                                    showTrackInfo(item, StationInfo.empty());
                                }
                            };
                            handler.post(new Radio131301DefaultTrackInfoRunnable(this, item));
                        }
                        return;
                    }
                }
                MetadataTask remoteTask = new MetadataTask(trackCallback);
                pendingTask = remoteTask;
                remoteTask.execute(new String[]{item.uri});
                return;
            }
            // With no pending item, such as dialog 3 restored without one, an error runnable is
            // posted instead of a fetch.
            if (handler != null) {
                // The screen's own runnable stays; Radio131301TrackInfoErrorRunnable, which also
                // tells the user, is posted.
                Runnable inlineRemoveProgress = new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(3);
                    }
                };
                handler.post(new Radio131301TrackInfoErrorRunnable(this));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Answers the storage permission request sent by setAudioAs, whose codes 1 to 3 are the sound
     * types. A grant starts setting the sound for the stored row; a denial, or an empty result
     * from an interrupted request, does nothing. The pending fields are cleared for every code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(this.pendingPermissionPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(this.pendingPermissionPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(this.pendingPermissionPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionRequest = -1;
        this.pendingPermissionPosition = -1;
    }

    /**
     * For an expandable list, reacts to the manager's saved status: EXPANDED starts a new
     * expansion, SAVED reloads a file up to one day old, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.onActivityRestart();
            PlaylistStatus status = Radio131301_PlaylistManager.readStatus(this);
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
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Records that the activity is being kept across a configuration change; onPause clears the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the dialog, title and refresh state that onCreate reads back. The scroll offset is
     * read live from the info dialog while it shows; otherwise no offset is written and onCreate
     * falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the player and cache services and registers the three local receivers, each guarded so
     * repeated starts do not double up, then refreshes the control bar from whatever service is
     * already known.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerMode = PodcastPreferences.getPlayerMode(this);
        if (!serviceBound && !bindPending) {
            bindPending = true;
            // The START action with player type 3 is used for binding, the same player type the
            // screen sets on the service elsewhere.
            Intent intent = new Intent("net.mivorio.dev260045.app515452.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("net.mivorio.dev260045.app515452.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent("net.mivorio.dev260045.app515452.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app515452.broadcast.STATE_CHANGED");
            filter.addAction("net.mivorio.dev260045.app515452.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("net.mivorio.dev260045.app515452.broadcast.POSITION_CHANGED");
            filter.addAction("net.mivorio.dev260045.app515452.broadcast.TRACK_CHANGED");
            filter.addAction("net.mivorio.dev260045.app515452.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app515452.SetRingtoneService.RINGTONE_SET");
            filter.addAction("net.mivorio.dev260045.app515452.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app515452.Radio131301.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.mivorio.dev260045.app515452.Radio131301.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.mivorio.dev260045.app515452.Radio131301.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.mivorio.dev260045.app515452.Radio131301.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.mivorio.dev260045.app515452.Radio131301.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        syncPlaybackUi();
    }

    /**
     * Undoes onStart: saves an expandable list unless the manager is busy, cancels the sync task,
     * unbinds, unregisters, and stops refresh progress.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Radio131301_PlaylistManager.isBusy(this)) {
            savePlaylist();
        }
        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            bindPending = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Dropping the cached views makes the next syncPlaybackUi look up the title again and read
        // it from the service.
        trackTitleView = null;
        seekBar = null;
        stopRefreshProgress();
    }

    /**
     * A swatch of -1 leaves the control bar background unchanged; the text colour always goes to
     * applyToolbarColors, where -1 means derive it from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {}

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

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
     * Applies the manager's broadcasts to the screen. A loaded or expanded list replaces this one,
     * takes the saved repeat and shuffle modes, is reconciled with and possibly handed to the
     * service, and is redrawn. A list that could not be loaded is expanded from resources instead,
     * and an expansion error stops the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean loaded = "net.mivorio.dev260045.app515452.Radio131301.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action);
            int useForService = 0;
            // Whether to hand the list to the service is decided before playlist is replaced,
            // comparing with the old list: the service either has no list or has this same one.
            if (loaded) {
                if (audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist))) {
                    useForService = 1;
                }
                Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
                Playlist.ShuffleMode shuffleMode = currentPlaylistMode();
                Playlist loadedPlaylist = Radio131301_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshTrackList();
                    // A loaded list is saved again at once; an expanded one is not, since the
                    // EXPAND intent already asked the manager to save after expanding.
                    savePlaylist();
                    if (useForService != 0) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    isSeekBarEnabled();
                    isTimeDisplayEnabled();
                    syncPlaybackUi();
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                    isCacheEnabled();
                }
                return;
            }
            if ("net.mivorio.dev260045.app515452.Radio131301.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                expandPlaylist();
                return;
            }
            if ("net.mivorio.dev260045.app515452.Radio131301.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist))) {
                    useForService = 1;
                }
                Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
                Playlist.ShuffleMode shuffleMode = currentPlaylistMode();
                Playlist expandedPlaylist = Radio131301_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshTrackList();
                    if (useForService != 0) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    isCacheEnabled();
                }
                stopRefreshProgress();
                return;
            }
            if (!"net.mivorio.dev260045.app515452.Radio131301.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "net.mivorio.dev260045.app515452.Radio131301.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusExtra = intent.getStringExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.STATUS");
                if (statusExtra != null) {
                    // The STATUS extra must be a PlaylistStatus name, since valueOf throws for any
                    // other string.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusExtra);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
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
            isCacheEnabled();
        }
    }

    /**
     * Turns player broadcasts into control bar changes, ignoring all of them while the service is
     * on another list. State changes set buttons, blinking and title; position changes move seek
     * bar and time; now-playing text updates the title; errors show the message as the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("net.mivorio.dev260045.app515452.broadcast.STATE_CHANGED".equals(action)) {
                String stateExtra = intent.getStringExtra("net.mivorio.dev260045.app515452.extra.STATE");
                intent.getIntExtra("net.mivorio.dev260045.app515452.extra.PLAYER_TYPE", 0);
                // The STATE extra must hold a PlaybackState name; valueOf throws on null or any
                // other string.
                switch (AudioService.PlaybackState.valueOf(stateExtra)) {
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
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // The title is cleared on stop unless it already reads no_track.
                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        {
                            isSeekBarEnabled();
                            isTimeDisplayEnabled();
                            // syncPlaybackUi restarts progressUpdater, which stops re-posting
                            // itself whenever playback is not running.
                            syncPlaybackUi();
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            break;
                        }
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after every state change so the playing row can change its
                // look.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("net.mivorio.dev260045.app515452.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("net.mivorio.dev260045.app515452.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(formatTime(seekPosition));
                    return;
                }
                isTimeDisplayEnabled();
                int seekPosition = intent.getIntExtra("net.mivorio.dev260045.app515452.extra.SEEK_POSITION", 0);
                setCurrentTime(formatTime(seekPosition));
                return;
            }
            if ("net.mivorio.dev260045.app515452.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                isNowPlayingTextEnabled();
                String nowPlayingText = intent.getStringExtra("net.mivorio.dev260045.app515452.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track; non-empty text is replaced by an empty title while
                // the player is stopped and the title is not already no_track.
                if (nowPlayingText != null && nowPlayingText.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                } else {
                    nowPlayingText = getString(R.string.no_track);
                }
                setTrackTitle(nowPlayingText);
                return;
            }
            if (!"net.mivorio.dev260045.app515452.broadcast.TRACK_CHANGED".equals(action)
                    && "net.mivorio.dev260045.app515452.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("net.mivorio.dev260045.app515452.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    // Brings the cache states of the playlist's tracks in line with the files and the player
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by startCacheSync before execute; doInBackground reads the activity's list and
         * services directly from the background thread.
         */
        Radio131301 activity;

        /**
         * Walks every row, checking isCancelled before each one. With a player: a row marked
         * downloaded whose file is gone, or whose storage is off, is unmarked; a DOWNLOADED state
         * is confirmed or reset to NONE; queued rows start downloading; PLAYING or STREAMING rows
         * that are not the player's current track become STOPPED; the current track gets
         * STREAMING, PLAYING or PAUSED. Without a player only the file checks run. Returns whether
         * anything changed.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                boolean storageAvailable = CachePolicy.isCacheEnabled();
                boolean networkAvailable = CachePolicy.isQueueEnabled();
                if (activity.audioService != null) {
                    boolean samePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service holds another list, the comparison item is
                    // AudioItem.empty() rather than the service's current item.
                    AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem trackItem = activity.playlist.getItem(i);
                        if (trackItem != null) {
                            String uri = trackItem.uri;
                            boolean isCurrent = trackItem.isSameTrack(currentItem);
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    if (!(storageAvailable && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                if (networkAvailable && state == CacheItem.CacheState.QUEUED) {
                                    if (trackItem.isDownloadable() && !trackItem.trackType.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(trackItem.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!samePlaylist || !isCurrent)) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            if (samePlaylist && isCurrent) {
                                AudioCacheService cacheService;
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        cacheService = activity.audioCacheService;
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        cacheService = activity.audioCacheService;
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    // A current track that is neither playing nor paused keeps its
                                    // cache state.
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    cacheService = activity.audioCacheService;
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                cacheService.setStatus(uri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem trackItem = activity.playlist.getItem(i);
                        if (trackItem != null) {
                            String uri = trackItem.uri;
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    if (storageAvailable && activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setDownloaded(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && activity.cachedFileExists(cacheItem.fileName)) {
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
                AudioCacheService cacheService = activity.audioCacheService;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {}

        /**
         * Redraws the rows only when the task was not cancelled and it changed a cache record.
         */
        @Override
        protected final void onPostExecute(Object result) {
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
