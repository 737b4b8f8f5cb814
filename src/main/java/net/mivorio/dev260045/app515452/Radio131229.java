/*
 * Runs a radio playlist screen that drives a bound playback service and a bound audio cache
 * service, and mirrors their state in play, pause and stop buttons, a title line, a time display
 * and a track list. onStart binds both services and registers local receivers for playback,
 * ringtone and playlist-manager broadcasts. onStop saves, cancels the cache pass, unbinds and
 * unregisters, so the two calls must stay paired. The playlist is either built straight from
 * resource arrays or loaded and expanded by a manager service, whose broadcasts replace it and
 * push it into the playback service. Row menus route track info, sound setting through permission
 * round trips, sharing and cache work to dialogs and service intents.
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

/**
 * Implements the click listener for the transport buttons and indicators handled in onClick, plus
 * the adapter's row-tap and row context-menu callbacks. The playlist field used throughout is
 * inherited. Each place that replaces it also points the adapter or the list view at the new
 * object.
 */
public class Radio131229 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean firstRun = true;
    private LocalBroadcastManager broadcastManager;
    private AudioService audioService;
    /**
     * True only between a delivered onServiceConnected and onStop's unbind or a disconnect. It
     * decides whether onStop calls unbindService and whether playTrack must bind before the UI can
     * follow.
     */
    private boolean serviceBound = false;
    /**
     * Set when a bind is requested, so onStart does not issue a second bind while the first is
     * still pending. It is not cleared on connect, only in onStop together with serviceBound.
     */
    private boolean serviceBinding = false;
    /**
     * Plays the part of serviceBound for the cache connection: onStart binds again only when this
     * is false, and onStop unbinds only when it is true.
     */
    private boolean cacheBound;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private AudioCacheService audioCacheService;
    private AudioCacheApi cacheHandle;
    /**
     * At most one sync runs at a time: startCacheSync cancels the previous task before starting a
     * new one, and onStop cancels and drops it.
     */
    private CacheSyncTask cacheSyncTask;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * True when the track resource arrays describe a playlist the manager service must build. It
     * picks the load path in onCreate, lets onStop save and onRestart reload, and is carried
     * across recreation in the bundle.
     */
    private boolean playlistExpandable;
    private boolean retainingInstance;
    /**
     * Asks for track 0 to play once both a playlist and a connected service exist.
     * onServiceConnected and refreshPlaylistView each consume it, whichever sees both first, and
     * then clear it.
     */
    private boolean autoPlayFirst;
    /**
     * Keeps the refresh item in the options menu; onCreateOptionsMenu removes that item while this
     * is false.
     */
    private boolean needRefreshAction;
    /**
     * Row to start playing as soon as possible, read from the launching intent's extra on a fresh
     * start. -1 means none, and each consumer resets it to -1 so the request runs once.
     */
    private int autoPlayTrack = -1;

    /**
     * Last text handed to setTitleText, held even when the title view is missing. It is written to
     * the bundle and compared against the no-track string when playback stops.
     */
    private String statusText;
    private TextView titleText;
    private TextView currentTimeView;
    private SeekBar seekBar;

    /**
     * Remembers a spinner request made before the refresh menu item existed. onCreateOptionsMenu
     * replays it once the item is found, and stopRefreshProgress clears it.
     */
    private boolean showRefreshProgress;
    private MenuItem refreshItem;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Sound type (1 ringtone, 2 notification, 3 alarm) and row, held across the asynchronous
     * settings screen and permission prompt. -1 in both means nothing is pending, and each way out
     * of those flows resets both.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Bundle keys shared by onSaveInstanceState and onCreate; a value written under one key is
     * read back only under the same constant.
     */
    private static final String GETTING_TRACK_INFO_ID = "GettingTrackInfo";
    private static final String SHOWING_TRACK_INFO_ID = "ShowingTrackInfo";
    private static final String LAST_BAD_7DIGITAL_HTML_ID = "LastBad7Html";
    private static final String TRACK_INFO_TITLE_ID = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM_ID = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST_ID = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR_ID = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST_ID = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION_ID = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_ID = "TrackInfoScrollY";
    private static final String START_PROGRESS_WHEN_READY_ID = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION_ID = "NeedRefreshAction";
    private static final String PLAYLIST_EXPANDABLE_ID = "PlaylistIsExpandable";
    private static final String STATUS_TEXT_ID = "StatusText";
    private static final String AUTO_PLAY_TRACK_ID = "AutoPlayTrack";
    /**
     * Unlike the keys above, this one lives in the activity's private preferences, so the scroll
     * row outlives the process and not just a recreation.
     */
    private static final String LIST_INDEX_ID = "listIndex";

    /**
     * Ids for the managed dialogs. showDialog triggers onCreateDialog once and onPrepareDialog on
     * every show, and removeDialog forces a fresh build next time.
     */
    private static final int INFO_DIALOG_ID = 2;
    private static final int PROGRESS_DIALOG_ID = 3;
    /**
     * -1 means no accent has been chosen yet. onCreate replaces it with the theme color, and the
     * share fallbacks pass it when asking for the app name.
     */
    int accentColor = -1;
    private int toolbarColor;
    /**
     * Reread from the podcast preferences on every onStart.
     */
    private PlayerMode streamMode = PlayerMode.STREAM;
    /**
     * One Toast reused by showToast, so a new message replaces the text of the one on screen
     * instead of queueing behind it.
     */
    private Toast toast = null;

    /**
     * ARGB defaults. applyColors keeps controlColor at this value when no accent is given and the
     * theme has no toolbar theme attribute.
     */
    private int controlColor = 0xDFFFFFFF;
    private int textColor = 0xDFFFFFFF;

    private static MivorioActivity.ParentChecker appHelper = new MivorioActivity.ParentChecker();
    /**
     * Decide which context-menu entries onCreateItemContextMenu adds and whether
     * onContextItemSelected acts on them. Of ringtone, notification, share and alarm, only share
     * starts allowed.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareVisible = true;
    private boolean alarmAllowed = false;

    /**
     * Current phase of the paused-time blink; the timer's runnable flips it on every tick.
     */
    private boolean blinkVisible = false;

    /**
     * Built on the thread that creates the activity. Posts from loader callbacks and from
     * showTrackInfo therefore run their dialog work on that thread.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;
    /**
     * Connection to the playback service. On connect it adopts or hands over the playlist and runs
     * any pending autoplay request.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName name, final IBinder binder) {
            // Called when the connection with the service has been
            // established, giving us the service object we can use to
            // interact with the service.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            // Set before updatePlaybackUi runs; from now on playTrack sends its intents without
            // binding again.
            serviceBound = true;
            // On a first start, onStart's own updatePlaybackUi ran with audioService still null,
            // so the controls catch up here once the service reference exists.
            updatePlaybackUi();
            // A service already paused on this playlist gets the blinking time display at once, as
            // if a Paused broadcast had arrived.
            if (audioService != null && isPlayingCurrentPlaylist() &&
                        audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            // If we are supposed to start the playlist, then we either need to start
            // the service at the correct song, or start playing our song if the service
            // isn't already playing one.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no playlist, or an empty one, takes this screen's playlist as it
                // is.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // Service is brand new, so set it to our current playlist
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoResume(false);
                } else {
                    // When the service already holds the same playlist, this screen switches to
                    // the service's object, so the list shows the service's current track, and the
                    // adapter is pointed at it. A different playlist in the service is left alone.
                    if (playlist.isSameAs(servicePlaylist)) {
                        // Service playlist is our playlist, so set our playlist to the service playlist (which may have different current track)
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playlist);
                        }
                    }
                }

                // An explicit track from the launching intent wins over autoPlayFirst. Both are
                // cleared so that a later reconnect does not restart playback.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }
        }

        // Only serviceBound is reset here; audioService itself is cleared in onDestroy.
        @Override
        public void onServiceDisconnected(final ComponentName name) {
            // Called when the connection with the service has been
            // broken unexpectedly.
            serviceBound = false;
        }
    };
    /**
     * Connection to the cache service. On connect it selects the cache files and starts a sync
     * against the current list.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName name, final IBinder binder) {
            // Called when the connection with the service has been
            // established, giving us the service object we can use to
            // interact with the service.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            // The shared cache file is selected first and the per-screen file is merged into it,
            // before the sync reads any record.
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.mergeFile("Radio131229_cache.dat");
            // This does nothing until a playlist exists; refreshPlaylistView starts the sync again
            // once the playlist arrives.
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(final ComponentName name) {
            // Called when the connection with the service has been
            // broken unexpectedly.
            cacheBound = false;
            // With cacheBound false, the next onStart binds again.
            cacheHandle = null;
        }
    };
    // Toggles the time display on every tick while playback is paused.
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                // blinkVisible starts false, so the first tick hides the time and the next one
                // shows it. Callers that stop the timer set the view visible themselves.
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the playback position and reschedules itself. Each run updates the seek bar and time
     * text, or only the text, and posts itself again after 1000 ms only while the service reports
     * playing. A pause or stop therefore ends the loop, and updatePlaybackUi starts it again.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPos = audioService.getPosition();
                    // -1 means the service has no position: the text falls back to 0:00 and the
                    // seek bar receives the -1 as it is.
                    if (seekPos != -1) {
                        seekBar.setProgress(seekPos);
                        setTimeText(TimeFormatter.format(seekPos));
                    } else {
                        seekBar.setProgress(seekPos);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // The next tick is posted on whichever view exists, seek bar first. The
                        // else branch relies on setTimeText having looked up currentTimeView.
                        seekBar.postDelayed(this, 1000);
                    }
                } else {
                    int seekPos = audioService.getPosition();
                    if (seekPos != -1) {
                        setTimeText(TimeFormatter.format(seekPos));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    /**
     * Builds the share text for one item: title, then a bracket of album, artist and year, then
     * the uri for remote items, all wrapped in the listening_to string. Example: title Song, no
     * album, artist A, year 1999 gives Song (A, 1999); a remote item then gets a space and its
     * uri.
     */
    private String nowPlayingText(AudioItem song) {
        String text = "";
        if (song != null && song.title != null &&
                    song.title.length() > 0) {
            text = song.title;
            String album = song.album;
            String artist = song.artist;
            String year = song.year;
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasYear = year != null && year.length() > 0;
            // Empty parts are skipped and a comma is added only before a present part, so album
            // plus year gives (Album, 1999) with no blank artist slot.
            if (hasAlbum || hasArtist || hasYear) {
                text += " (";
                if (hasAlbum) {
                    text += album;
                    if (hasArtist) {
                        text += ", " + artist;
                    }
                    if (hasYear) {
                        text += ", " + year;
                    }
                } else if (hasArtist) {
                    text += artist;
                    if (hasYear) {
                        text += ", " + year;
                    }
                } else if (hasYear) {
                    text += year;
                }
                text += ")";
            }
            if (song.isRemote()) {
                if (text.length() > 0) {
                    text += " ";
                }
                text += song.uri;
            }
        } else if (song != null && song.uri != null &&
                           song.uri.length() > 0) {
            // Without a title, the uri alone is used. A null item, or one with neither title nor
            // uri, gives an empty argument to the format string.
            text = song.uri;
        }
        return getString(R.string.listening_to, text);
    }

    // whichSound is the request code: 1 = ringtone, 2 = notification sound, 3 = alarm sound.
    private void setSoundWithPermission(final int whichSound, final int whichItem) {
        // The pending pair is stored before the permission check, so the rationale dialog's OK
        // button and onRequestPermissionsResult can pick it up later.
        pendingRequestCode = whichSound;
        pendingTrackIndex = whichItem;
        // With storage permission already granted, the sound is set at once and the pending pair
        // is cleared. A whichSound outside 1 to 3 falls through the switch and does nothing.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            switch (whichSound) {
                case 1:
                    startSetRingtone(whichItem, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    startSetRingtone(whichItem, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    startSetRingtone(whichItem, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        } else {
            // Ask for permission.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                // The rationale dialog passes pendingRequestCode as the request code, so
                // onRequestPermissionsResult receives the same 1, 2 or 3. Cancel or the negative
                // button drops the request.
                showPermissionDialog(message,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio131229.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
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
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
            } else {
                // When no rationale is needed the prompt opens directly, and pendingTrackIndex
                // supplies the row when the result comes back.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, whichSound);
            }
        }
    }

    /**
     * Maps the request code back to the sound type and sets the sound only if the first result is
     * a grant. An empty result array, as for an interrupted prompt, sets nothing. Codes other than
     * 1 to 3 go to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending pair is cleared for every request code, granted or not, so a later result
        // cannot reuse a stale row.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * 50 is the request code showSettingsPermissionDialog uses for the system write-settings
     * screen. The result code is ignored and only canWriteSettings decides. With the pair still
     * pending, the flow continues with the storage permission step.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    setSoundWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Asks the manager service to load the saved playlist JSON, passing the maximum age in
     * milliseconds. Its answer comes back to PlaylistManagerReceiver, where PLAYLIST_NOT_LOADED
     * leads to expandPlaylist.
     */
    private void startPlaylistLoad(long maxAgeInMillis) {
        Intent initIntent = new Intent("net.mivorio.dev260045.app515452.Radio131229.PlaylistManager.action.LOAD", null, this, Radio131229_PlaylistManager.class);
        initIntent.putExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.FILENAME", "Radio131229_playlist.json");
        initIntent.putExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMillis);
        startService(initIntent);
    }

    /**
     * Both buttons share one click listener, which tells them apart by its which argument; back or
     * an outside tap goes to the cancel listener instead.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Track info state written by showTrackInfo and the lookup callbacks and read by
     * onPrepareDialog. These fields are package-private, so other classes of the package can reach
     * them.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * True while the info dialog is meant to be on screen. OK and cancel clear it, and
     * onSaveInstanceState captures the dialog's scroll only while it is true.
     */
    boolean showingTrackInfo;
    /**
     * Content view of the info dialog, inflated in onCreateDialog. onPrepareDialog and
     * onSaveInstanceState skip their work on it while it is null.
     */
    private View trackInfoView;
    /**
     * Item whose info is being fetched. It is non-null from the menu choice until the lookup
     * answers or is cancelled, and is saved in the bundle while set.
     */
    AudioItem gettingTrackInfo;
    /**
     * Uri of the last lookup that returned no info. isNotLastBad compares stream uris against it,
     * so the same failing stream shows basic info instead of making another request. volatile
     * makes a write from a callback thread visible to the main thread.
     */
    volatile String lastBadHtml;
    /**
     * The running lookup, kept so that the progress dialog's cancel and onDestroy can cancel it.
     */
    TrackInfoTask<?, ?> infoLoader;

    /** The info lookup has answered: there is no loader to cancel any more. */
    void clearInfoLoader() {
        infoLoader = null;
    }

    /** The track being looked up has its answer: a restored screen starts no lookup again. */
    void clearGettingTrackInfo() {
        gettingTrackInfo = null;
    }

    /** A newly filled info dialog opens at its top. */
    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    /**
     * Clears the lookup state on the calling thread, then posts the dialog work to the handler, so
     * it may be called from a loader callback. The info text comes from the item plus, for a
     * stream, the station statistics.
     */
    void showTrackInfo(final AudioItem song, final StationInfo stationInfo) {
        infoLoader = null;
        gettingTrackInfo = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(PROGRESS_DIALOG_ID);

                    // StationInfo.empty() is a marker compared by identity. With it, or with null,
                    // only the item's title is shown and the station section stays empty.
                    if (stationInfo != null && stationInfo != StationInfo.empty()) {
                        String newline = System.getProperty("line.separator");
                        // A non-empty station song title is appended after a blank line; otherwise
                        // the item title stands alone.
                        trackInfoTitle = stationInfo.getSongTitle().length() > 0
                                ? song.title + newline + newline + stationInfo.getSongTitle()
                                : song.title;
                        // A non-zero serverStatus counts as online. Each statistic then goes on
                        // its own line after the status line.
                        String status = getString(stationInfo.serverStatus != 0
                                                  ? R.string.metadata_status_online
                                                  : R.string.metadata_status_offline) +
                                   newline;
                        trackShoutcast = status + getString(R.string.metadata_current_listeners, stationInfo.currentListeners, stationInfo.uniqueListeners) +
                                   newline + getString(R.string.metadata_peak_listeners, stationInfo.peakListeners) +
                                   newline + getString(R.string.metadata_max_listeners, stationInfo.maxListeners) +
                                   newline + getString(R.string.metadata_bitrate, stationInfo.bitrate);
                    } else {
                        trackInfoTitle = song.title;
                        trackShoutcast = "";
                    }

                    // Artist, album and year are blanked here, so onPrepareDialog hides those
                    // three sections for this dialog.
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = song.description;
                    // The new dialog opens at its top, whatever scroll the previous one had.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(INFO_DIALOG_ID);
                    isNotLastBad(song.uri);
                }
            });
        }
    }

    /**
     * Applies the mode to this screen's playlist and to the service's playlist object, which may
     * be the same one. It then stores the enum name under PLAYLIST_MODE so currentShuffleMode can
     * read it back with valueOf. The toast shows only for a non-empty message.
     */
    private void setShuffleMode(final Playlist.ShuffleMode mode, final String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_PLAYLIST_MODE, mode.name());
                // commit writes synchronously, so the stored mode is in place when the call
                // returns.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Works like setShuffleMode, except that the service takes the mode through its own setter and
     * the name is stored under REPEAT_MODE for currentRepeatMode.
     */
    private void setRepeatMode(final Playlist.RepeatMode mode, final String message) {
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
                editor.putString(PREF_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The pause button replaces the play button only while playing and while the service holds
     * this screen's playlist. For example, with the service playing another screen's list, play
     * stays visible. Buttons are looked up lazily and a missing one is skipped.
     */
    private void updatePlayButtons(final boolean isPlaying) {
        final boolean showPauseButton = isPlaying && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPauseButton) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPauseButton) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * A null uri counts as bad. With no failure recorded yet, every non-null uri passes.
     */
    private boolean isNotLastBad(String newHtml) {
        return (newHtml != null) && !newHtml.equals(lastBadHtml);
    }

    /**
     * Stores the pending pair, then offers the system write-settings page for this package. The
     * return lands in onActivityResult under request code 50, which continues with the same pair.
     */
    private void showSettingsPermissionDialog(final int whichSound, final int whichItem) {
        pendingRequestCode = whichSound;
        pendingTrackIndex = whichItem;
        String message = getString(R.string.write_settings_permission_request);
        showPermissionDialog(message,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:net.mivorio.dev260045.app515452"));
                                startActivityForResult(intent, 50);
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
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    /**
     * A null or empty message shows nothing; otherwise the one shared Toast gets the new text.
     */
    private void showToast(final String message) {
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

    private void applyColors(int accentColor) {
        // -1 means "use the color from the toolbar theme". If the theme has no icon color, the
        // earlier controlColor value stays in place.
        if (accentColor == -1) {
            // Get the color from the theme.
            int toolbarThemeId = ThemeUtil.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                controlColor = ThemeUtil.getContrastColor(ThemeUtil.getColor(this, toolbarThemeId));
            }
        } else {
            controlColor = accentColor;
        }
        // textColor starts as the control color and, when a toolbar theme is present, becomes a
        // tint of the toolbar color toward it. The views below all take controlColor.
        textColor = controlColor;
        int toolbarThemeId = ThemeUtil.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            textColor = ThemeUtil.getTintColor(ThemeUtil.getColor(this, toolbarThemeId), controlColor);
        }
        // SRC_IN keeps each icon's shape and replaces its color, so play, pause and stop all
        // follow controlColor.
        ImageView icon = (ImageView) findViewById(R.id.play);
        if (icon != null) {
            icon.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        icon = (ImageView) findViewById(R.id.pause);
        if (icon != null) {
            icon.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(controlColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(controlColor);
        }
        icon = (ImageView) findViewById(R.id.stop);
        if (icon != null) {
            icon.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the current index before handing the playlist to the service, so the service receives
     * it already pointing at the chosen row. The index changes in any case, but nothing else
     * happens unless the adapter has an item at the position and the service reference exists.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if ((adapter != null ? (AudioItem) adapter.getItem(position) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoResume(false);
            // The play intent carries the index too. Starting the service keeps it running beyond
            // this screen's binding.
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("net.mivorio.dev260045.app515452.extra.TRACK_INDEX", position);
            startService(playIntent);
            // Dropping the cached title view makes the next updatePlaybackUi fetch the now-playing
            // text again, since that method sets the title only while titleText is null.
            titleText = null;
            // When not bound, the intent doubles as a bind request and the UI update is left to
            // onServiceConnected.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(playIntent, serviceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackUi();
        }
    }

    /**
     * Maps the three RingtoneManager types to their display names for error toasts; any other type
     * throws IllegalArgumentException.
     */
    private String ringtoneTypeName(int ringtoneType) {
        int nameId;
        if (ringtoneType != RingtoneManager.TYPE_ALARM) {
            switch (ringtoneType) {
                case RingtoneManager.TYPE_RINGTONE:
                    nameId = R.string.ringtone;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    nameId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        } else {
            nameId = R.string.alarm_sound;
        }
        return getString(nameId);
    }

    private static String analyticsEventName() {
        // Yields radio_event.
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Asks the manager service to rebuild the playlist from the four track resource arrays and to
     * save it afterwards. The template playlist is handed to the manager before the service is
     * started. The refresh spinner runs until a PLAYLIST_EXPANDED or ERROR_EXPANDING broadcast
     * stops it.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("net.mivorio.dev260045.app515452.Radio131229.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio131229_PlaylistManager.class);
        Playlist.Builder builder = new Playlist.Builder(this);
        // Same id as the playlist built directly in onCreate.
        builder.id = "Radio131229/radio_playlist_515452_260045_131229";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        // Shuffle comes from the stored choice. Repeat starts as OFF, and PlaylistManagerReceiver
        // replaces it with the stored repeat mode when the expanded list arrives.
        builder.shuffleMode = currentShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();
        Radio131229_PlaylistManager.setCurrentPlaylist(builder.build());
        expandIntent.putExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio131229_track_files);
        expandIntent.putExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio131229_track_titles);
        expandIntent.putExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio131229_track_descriptions);
        expandIntent.putExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio131229_track_types);
        expandIntent.putExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.FILENAME", "Radio131229_playlist.json");
        expandIntent.putExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        startRefreshProgress();
    }

    /**
     * Binds the playlist to the list, starts a cache sync, restores the saved scroll row and then
     * runs any pending autoplay. The adapter is created once; later calls only swap its playlist.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio131229));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        startCacheSync();
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // Row 0 is used when nothing was saved; the value comes from savePlaylistPosition.
            int listIndex = prefs.getInt(LIST_INDEX_ID, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                // && binds tighter than ||, so autoplay runs when the service is stopped, or when
                // it is paused on some other playlist. A service paused on this playlist is left
                // to resume. Example: a service paused on another screen's list gives true, and
                // playback moves here.
                if (audioService.isStopped() || audioService.isPaused() && !isCurrentPlaylist) {
                    playTrack(autoPlayTrack);
                }
                // The requested track is dropped even when the service state blocked it, so the
                // request never runs twice.
                autoPlayTrack = -1;
            } else {
                // Without either request nothing more is done.
                if (!autoPlayFirst) {
                    return;
                }
                boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isCurrentPlaylist) {
                    playTrack(0);
                }
            }
            autoPlayFirst = false;
        }
    }

    /**
     * Hands the playlist to the manager before starting the save action, using the same file name
     * as loading.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("net.mivorio.dev260045.app515452.Radio131229.PlaylistManager.action.SAVE", null,
                this, Radio131229_PlaylistManager.class);
        saveIntent.putExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.FILENAME", "Radio131229_playlist.json");
        Radio131229_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    @Override
    public void onItemClick(final int position) {
        // Negative positions are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        String playPackageName = analyticsEventName();
        String playScreenName = getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateItemContextMenu(final ContextMenu menu, final int position) {
        // Each entry uses its action as group id and the row as item id, so onContextItemSelected
        // can recover both. The ringtone entry also needs a device with a phone.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem songItem = playlist.getItem(position);
            if (songItem != null) {
                menu.setHeaderTitle(songItem.title);
                menu.add(MENU_ID_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && hasPhoneService()) {
                menu.add(MENU_ID_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(MENU_ID_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(MENU_ID_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(MENU_ID_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        // The item id is the playlist row set in onCreateItemContextMenu; -1 means no row and goes
        // to the base class.
        int id = item.getItemId();
        boolean retVal = true;
        if (id != -1) {
            int groupId = item.getGroupId();
            switch (groupId) {
                case MENU_ID_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem infoSong = playlist.getItem(id);
                        if (infoSong != null) {
                            boolean isStream = infoSong.trackType.isLiveStream();
                            // gettingTrackInfo must be set before showDialog, because
                            // onPrepareDialog for the progress dialog reads it to start the
                            // lookup.
                            gettingTrackInfo = infoSong;
                            showDialog(PROGRESS_DIALOG_ID);
                        }
                    }
                    break;
                case MENU_ID_RINGTONE:
                    if (ringtoneAllowed) {
                        // Two gates apply in order: first the write-settings permission, through
                        // the settings page when it is missing, then the storage permission inside
                        // setSoundWithPermission.
                        if (canWriteSettings()) {
                            setSoundWithPermission(1, id);
                        } else {
                            showSettingsPermissionDialog(1, id);
                        }
                    }
                    break;
                case MENU_ID_NOTIFICATION_SOUND:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(2, id);
                        } else {
                            showSettingsPermissionDialog(2, id);
                        }
                    }
                    break;
                case MENU_ID_ALARM_SOUND:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(3, id);
                        } else {
                            showSettingsPermissionDialog(3, id);
                        }
                    }
                    break;
                case MENU_ID_SHARE:
                    if (shareAllowed) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem shareSong = playlist.getItem(id);
                            if (shareSong != null) {
                                String shareText = nowPlayingText(shareSong);
                                // When nothing was built, the share text falls back to the app
                                // name.
                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                case MENU_ID_CACHE_DELETE:
                    if (playlist != null) {
                        AudioItem cacheSong = playlist.getItem(id);
                        if (cacheSong != null) {
                            // With the cache service bound, the call goes straight to it;
                            // otherwise an intent starts the service with the same request.
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(cacheSong.uri);
                            } else {
                                Intent i = new Intent("net.mivorio.dev260045.app515452.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                i.putExtra("net.mivorio.dev260045.app515452.extra.FROM_URI", cacheSong.uri);
                                startService(i);
                            }
                        }
                    }
                    break;
                case MENU_ID_CACHE_ADD:
                    if (playlist != null) {
                        AudioItem cacheSong = playlist.getItem(id);
                        // Only downloadable items that are not live streams can be queued.
                        if (cacheSong != null && cacheSong.isDownloadable() && !cacheSong.trackType.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadFile(cacheSong.uri);
                            } else {
                                Intent i = new Intent("net.mivorio.dev260045.app515452.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                i.putExtra("net.mivorio.dev260045.app515452.extra.FROM_URI", cacheSong.uri);
                                i.putExtra("net.mivorio.dev260045.app515452.extra.AUTOPLAY", false);
                                startService(i);
                            }
                        }
                    }
                    break;
                case MENU_ID_CACHE_CANCEL:
                    // Cancelling needs the bound service; without it this choice does nothing.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem cacheSong = playlist.getItem(id);
                        if (cacheSong != null) {
                            audioCacheService.cancelDownload(cacheSong.uri);
                        }
                    }
                    break;
                case MENU_ID_CACHE_DOWNLOAD_AND_PLAY:
                    if (playlist != null) {
                        AudioItem cacheSong = playlist.getItem(id);
                        if (cacheSong != null && cacheSong.isDownloadable() && !cacheSong.trackType.isLiveStream()) {
                            if (downloadAndPlay(cacheSong, id)) {
                                String playPackageName = analyticsEventName();
                                String playScreenName = getActivityTitleForAnalytics();
                            }
                        }
                    }
                    break;
                case MENU_ID_PAUSE:
                    // Pause and stop act only on the row that is the current track of this
                    // screen's playlist inside the service.
                    boolean isCurrentPlaylist = audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
                    boolean requestStop = isCurrentPlaylist && playlist.isCurrentIndex(id);
                    if (requestStop) {
                        audioService.playerType = 3;
                        audioService.setAutoResume(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                    break;
                case MENU_ID_STOP:
                    isCurrentPlaylist = audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
                    requestStop = isCurrentPlaylist && playlist.isCurrentIndex(id);
                    if (requestStop) {
                        audioService.playerType = 3;
                        audioService.setAutoResume(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                    break;
                // Both entries just play the row through playTrack.
                case MENU_ID_STREAM_DOWNLOAD_AND_PLAY:
                case MENU_ID_PLAY:
                    playTrack(id);
                    String playPackageName = analyticsEventName();
                    String playScreenName = getActivityTitleForAnalytics();
                    break;
                // Restart rewinds the row. For the current track of the playing list, the service
                // position resets as well. For any row, the cache progress goes to 0 when the
                // cache service is bound, and the list is redrawn when something changed.
                case MENU_ID_RESTART:
                    boolean changed = false;
                    if (audioService != null && playlist != null) {
                        isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                        if (isCurrentPlaylist && playlist.isCurrentIndex(id)) {
                            // This track is already set up for playing... just need to restart the tracker and tell the service to resume
                            changed = true;
                            audioService.playerType = 3;
                            audioService.setAutoResume(false);
                            audioService.resetPosition();
                            if (audioCacheService != null) {
                                audioCacheService.setProgress2(playlist.getUri(id), 0);
                            }
                        } else {
                            // This is a different playlist. Just need to update the cache progress
                            if (audioCacheService != null) {
                                audioCacheService.setProgress2(playlist.getUri(id), 0);
                                changed = true;
                            }
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                default:
                    retVal = super.onContextItemSelected(item);
                    break;
            }
        } else {
            retVal = super.onContextItemSelected(item);
        }
        return retVal;
    }

    // Returns true when the download with autoplay was started.
    private boolean downloadAndPlay(AudioItem cacheSong, int position) {
        // Builds a play intent for the service to fire once the download finishes. It also carries
        // a load intent so the playlist can be reloaded from its file. Returns false only when no
        // PendingIntent could be made.
        int requestCode = IdGenerator.next();
        Playlist currentPlaylist = playlist;
        String title = cacheSong.title;
        Intent playIntent = new Intent("net.mivorio.dev260045.app515452.audio.action.PLAY", null, this, AudioService.class);
        playIntent.putExtra("net.mivorio.dev260045.app515452.extra.TRACK_INDEX", position);
        playIntent.putExtra("net.mivorio.dev260045.app515452.extra.PLAYER_TYPE", 3);
        if (currentPlaylist != null) {
            playIntent.putExtra("net.mivorio.dev260045.app515452.extra.PLAYLIST_ID", currentPlaylist.id);
        }
        playIntent.putExtra("net.mivorio.dev260045.app515452.extra.PLAYLIST_MANAGER_PREFIX", Radio131229_PlaylistManager.getActionPrefix());
        if (title != null && !title.isEmpty()) {
            playIntent.putExtra("net.mivorio.dev260045.app515452.extra.TITLE", title);
        }
        // PendingIntents whose intents differ only in extras are told apart by request code, so
        // each one here gets its own from IdGenerator.
        Intent initIntent = Radio131229_PlaylistManager.createLoadIntent(this, "Radio131229_playlist.json");
        PendingIntent loadIntent = PendingIntent.getService(this, IdGenerator.next(), initIntent, 0);
        playIntent.putExtra("net.mivorio.dev260045.app515452.extra.PLAYLIST_LOAD_INTENT", loadIntent);
        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
        if (autoplayIntent != null) {
            if (audioCacheService != null) {
                // The bound service takes the autoplay intent directly; otherwise the same request
                // is sent as an intent.
                audioCacheService.download(cacheSong.uri, false, true, autoplayIntent);
            } else {
                Intent i = new Intent("net.mivorio.dev260045.app515452.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                i.putExtra("net.mivorio.dev260045.app515452.extra.FROM_URI", cacheSong.uri);
                i.putExtra("net.mivorio.dev260045.app515452.extra.AUTOPLAY", true);
                i.putExtra("net.mivorio.dev260045.app515452.extra.AUTOPLAY_INTENT", autoplayIntent);
                startService(i);
            }
            return true;
        }
        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
        return false;
    }

    /**
     * Builds the views, restores bundled state, picks how the playlist is obtained and applies the
     * theme colors. super.onCreate runs before any view lookup.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio131229_activity_title);

        ViewStub playerStub = (ViewStub) findViewById(R.id.music_controls);
        if (playerStub != null) {
            // The controls layout goes into the stub before the play, pause and stop buttons are
            // looked up below.
            playerStub.setLayoutResource(R.layout.radio_controls);
            // -1 leaves the inflated root with the id from its own layout instead of the stub's.
            playerStub.setInflatedId(-1);
            View player = playerStub.inflate();
            if (player == null) {
                playerStub.setVisibility(View.GONE);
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


        // Not null-checked, so the layout must contain the recycler view.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Filled once here; onToolbarSwatchReady passes its color to applyColors without changing
        // this field.
        if (accentColor == -1) {
            accentColor = AppInfo.getThemeColor(this);
        }
        boolean needUpdateTrackInfo = false;
        // Bundle state is read before the playlist decision below, which depends on
        // showingTrackInfo and on a pending lookup.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_ID);
            lastBadHtml = savedInstanceState.getString(LAST_BAD_7DIGITAL_HTML_ID);
            gettingTrackInfo =
                    savedInstanceState.getParcelable(GETTING_TRACK_INFO_ID);
            if (gettingTrackInfo != null) {
                needUpdateTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_ID);
            trackAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_ID);
            trackArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_ID);
            trackYear = savedInstanceState.getString(TRACK_INFO_YEAR_ID);
            trackShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_ID);
            trackDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_ID);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_ID, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT_ID);
            if (statusText != null) {
                setTitleText(statusText);
            }
            showRefreshProgress = savedInstanceState.getBoolean(START_PROGRESS_WHEN_READY_ID);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION_ID);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_EXPANDABLE_ID);
        }

        Intent dataIntent = getIntent();
        // Intent extras are read only on a fresh start, so a recreation does not replay the
        // autoplay request.
        if (dataIntent != null && savedInstanceState == null) {
            autoPlayTrack = dataIntent.getIntExtra(AUTO_PLAY_TRACK_ID, -1);
            dataIntent.getBooleanExtra("fromNotification", false);
        }
        autoPlayFirst = false;

        // When the manager is idle, this screen starts the work itself. When it is busy, the
        // result arrives through PlaylistManagerReceiver and only the flags and the spinner are
        // set here.
        if (!Radio131229_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio131229_track_types, R.array.Radio131229_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // A maximum age of 0 forces a reload while track info is open or pending.
                // Otherwise a saved list up to 86400000 ms, that is 24 hours, old is accepted.
                startPlaylistLoad(showingTrackInfo || needUpdateTrackInfo ? 0L : 86400000L);
            } else {
                // A playlist that is not expandable is built straight from the resource arrays and
                // shown without the manager.
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.id = "Radio131229/radio_playlist_515452_260045_131229";
                Playlist.Builder tracksBuilder = builder.addTracks(this,
                        R.array.Radio131229_track_files,
                        R.array.Radio131229_track_titles,
                        R.array.Radio131229_track_descriptions,
                        R.array.Radio131229_track_types);
                tracksBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                tracksBuilder.shuffleMode = currentShuffleMode();
                tracksBuilder.repeatMode = Playlist.RepeatMode.OFF;
                tracksBuilder.ownerClassName = getClass().getName();
                playlist = tracksBuilder.build();


                refreshPlaylistView();
            }
        } else {
            if (savedInstanceState == null) {
                // After a recreation the flags came from the bundle, so they are recomputed only
                // on a fresh start.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio131229_track_types, R.array.Radio131229_track_files);
            }
            if (Radio131229_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }

        // The volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 takes the control color from the toolbar theme; onToolbarSwatchReady may apply
        // another color later.
        applyColors(-1);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareVisible) {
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
        // The refresh entry stays only while needRefreshAction is set. Otherwise refreshItem is
        // nulled, so startRefreshProgress falls back to the flag.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            // Replays a startRefreshProgress call that ran before this item existed.
            if (showRefreshProgress) {
                startRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Items that set handled return retVal directly. The rest, the shuffle items included, fall
     * through to the base class, whose answer becomes the return value.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retVal = true;
        boolean handled = false;
        Playlist.RepeatMode repeatMode;
        Playlist.ShuffleMode shuffleMode;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.share:
                String shareText = "";
                // An active service supplies the text: its now-playing text unless that equals the
                // no-track string, plus the uri of a remote item. Without an active service the
                // local current item is used, and the app name is the last fallback.
                if (audioService != null && audioService.isActive()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem nowPlayingItem = audioService.getCurrentItem();
                    if (nowPlayingItem != null) {
                        if (nowPlayingItem.isRemote()) {
                            if (shareText.length() > 0) {
                                shareText += " ";
                            }
                            shareText += nowPlayingItem.uri;
                        }
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = nowPlayingText(playlist.getCurrentItem());
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                // This value is overwritten below, because handled stays false for the shuffle
                // items.
                retVal = false;
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                break;
            case R.id.shuffle_mode_on:
                retVal = false;
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.refresh:
                // The scroll row is saved before the list is rebuilt, so refreshPlaylistView can
                // restore it.
                savePlaylistPosition();
                expandPlaylist();
                String playPackageName = analyticsEventName();
                String playScreenName = getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.stop:
                // Stop is sent only when a service reference exists, but the item counts as
                // handled either way.
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
        }
        if (!handled) {
            retVal = super.onOptionsItemSelected(item);
        }
        return retVal;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio131229_activity_title);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Saving here keeps the scroll row and player state in preferences while the screen is in
        // the background.
        savePlaylistPosition();

        // Cleared on every pause and set again by onRetainCustomNonConfigurationInstance.
        retainingInstance = false;
    }

    /**
     * Looks the time view up once and caches it; nothing is shown while the layout lacks it.
     */
    protected void setTimeText(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    /**
     * For the info dialog, fills each section from the track fields and hides any section whose
     * text is empty. For the progress dialog, starts the lookup for gettingTrackInfo.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == INFO_DIALOG_ID) {
            // trackInfoView is set because onCreateDialog runs before the first prepare.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    String titleString = (trackInfoTitle != null && trackInfoTitle.length() > 0)
                            ? trackInfoTitle
                            : getString(R.string.track_has_no_title);
                    titleText.setText(titleString);
                }
                View labelHeader = trackInfoView.findViewById(R.id.artist_heading);
                View labelLine = trackInfoView.findViewById(R.id.artist_line);
                TextView labelText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each section has a heading, a divider line and a text view, shown or hidden
                // together. The same pattern repeats for album, year, station statistics and
                // description.
                if (trackArtist != null && trackArtist.length() > 0) {
                    if (labelHeader != null) {
                        labelHeader.setVisibility(View.VISIBLE);
                    }
                    if (labelLine != null) {
                        labelLine.setVisibility(View.VISIBLE);
                    }
                    if (labelText != null) {
                        labelText.setText(trackArtist);
                        labelText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (labelHeader != null) {
                        labelHeader.setVisibility(View.GONE);
                    }
                    if (labelLine != null) {
                        labelLine.setVisibility(View.GONE);
                    }
                    if (labelText != null) {
                        labelText.setVisibility(View.GONE);
                    }
                }
                labelHeader = trackInfoView.findViewById(R.id.album_heading);
                labelLine = trackInfoView.findViewById(R.id.album_line);
                labelText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackAlbum != null && trackAlbum.length() > 0) {
                    if (labelHeader != null) {
                        labelHeader.setVisibility(View.VISIBLE);
                    }
                    if (labelLine != null) {
                        labelLine.setVisibility(View.VISIBLE);
                    }
                    if (labelText != null) {
                        labelText.setText(trackAlbum);
                        labelText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (labelHeader != null) {
                        labelHeader.setVisibility(View.GONE);
                    }
                    if (labelLine != null) {
                        labelLine.setVisibility(View.GONE);
                    }
                    if (labelText != null) {
                        labelText.setVisibility(View.GONE);
                    }
                }
                labelHeader = trackInfoView.findViewById(R.id.year_heading);
                labelLine = trackInfoView.findViewById(R.id.year_line);
                labelText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackYear != null && trackYear.length() > 0) {
                    if (labelHeader != null) {
                        labelHeader.setVisibility(View.VISIBLE);
                    }
                    if (labelLine != null) {
                        labelLine.setVisibility(View.VISIBLE);
                    }
                    if (labelText != null) {
                        labelText.setText(trackYear);
                        labelText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (labelHeader != null) {
                        labelHeader.setVisibility(View.GONE);
                    }
                    if (labelLine != null) {
                        labelLine.setVisibility(View.GONE);
                    }
                    if (labelText != null) {
                        labelText.setVisibility(View.GONE);
                    }
                }
                labelHeader = trackInfoView.findViewById(R.id.shoutcast_heading);
                labelLine = trackInfoView.findViewById(R.id.shoutcast_line);
                labelText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackShoutcast != null && trackShoutcast.length() > 0) {
                    if (labelHeader != null) {
                        labelHeader.setVisibility(View.VISIBLE);
                    }
                    if (labelLine != null) {
                        labelLine.setVisibility(View.VISIBLE);
                    }
                    if (labelText != null) {
                        labelText.setText(trackShoutcast);
                        labelText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (labelHeader != null) {
                        labelHeader.setVisibility(View.GONE);
                    }
                    if (labelLine != null) {
                        labelLine.setVisibility(View.GONE);
                    }
                    if (labelText != null) {
                        labelText.setVisibility(View.GONE);
                    }
                }
                labelHeader = trackInfoView.findViewById(R.id.description_heading);
                labelLine = trackInfoView.findViewById(R.id.description_line);
                labelText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackDescription != null && trackDescription.length() > 0) {
                    if (labelHeader != null) {
                        labelHeader.setVisibility(View.VISIBLE);
                    }
                    if (labelLine != null) {
                        labelLine.setVisibility(View.VISIBLE);
                    }
                    if (labelText != null) {
                        labelText.setText(trackDescription);
                        labelText.setVisibility(View.VISIBLE);
                        // The saved scroll is restored only when a description is present. It is
                        // posted so that it runs after the dialog has laid out its content.
                        final View scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                public void run() {
                                    ((ScrollView) scrollView).scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (labelHeader != null) {
                        labelHeader.setVisibility(View.GONE);
                    }
                    if (labelLine != null) {
                        labelLine.setVisibility(View.GONE);
                    }
                    if (labelText != null) {
                        labelText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == PROGRESS_DIALOG_ID) {
            // The item is copied into a final local, so the callbacks keep it after
            // gettingTrackInfo is cleared.
            final AudioItem song = gettingTrackInfo;
            if (song != null) {
                boolean isStream = song.trackType.isLiveStream();
                if (isStream) {
                    String urlString = song.uri;
                    // A stream whose uri failed last time skips the network lookup and shows basic
                    // info at once.
                    if (isNotLastBad(urlString)) {
                        // The screen's own listener stays; Radio131229StreamInfoListener, which
                        // also marks a failed stream, is used.
                        StreamInfoTaskReceiver streamInfoListener = new StreamInfoTaskReceiver() {
                            @Override
                            public void onComplete(StreamInfoTask task, StationInfo streamInfo) {
                                showTrackInfo(song, streamInfo);
                            }

                            @Override
                            public void onError(StreamInfoTask task) {
                            }
                        };
                        StreamInfoTask streamInfoTask = new StreamInfoTask(new Radio131229StreamInfoListener(this, song));
                        // The task is recorded before it starts, so an immediate cancel still
                        // reaches it.
                        infoLoader = streamInfoTask;
                        streamInfoTask.execute(urlString);
                    }
                    // Show basic info
                    else {
                        showTrackInfo(song, StationInfo.empty());
                    }
                } else {
                    // The screen's own listener stays; Radio131229TrackInfoLoadedCallback, which
                    // also fills the track's fields, is used.
                    MetadataReceiver inlineTrackInfoListener = new MetadataReceiver() {
                        @Override
                        public void onComplete(TrackInfoTask<?, ?> task, AudioInfo songInfo) {
                            lastBadHtml = songInfo != null ? null : song.uri;
                            infoLoader = null;
                            gettingTrackInfo = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(PROGRESS_DIALOG_ID);
                                        showDialog(INFO_DIALOG_ID);
                                    }
                                });
                            }
                        }

                        @Override
                        public void onError(TrackInfoTask<?, ?> task) {
                            onComplete(task, null);
                        }
                    };
                    MetadataReceiver trackInfoListener = new Radio131229TrackInfoLoadedCallback(this, song);
                    // Assets are opened as file descriptors, prefixed with the playlist folder
                    // when one is set. For example, folder radio and uri a.mp3 open radio/a.mp3.
                    if (song.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(trackInfoListener);
                        infoLoader = assetInfoTask;
                        try {
                            String assetName = song.uri;
                            String folderName = playlist != null ? playlist.folder : null;
                            if (folderName != null && !"".equals(folderName)) {
                                assetName = folderName + "/" + assetName;
                            }
                            assetInfoTask.execute(getAssets().openFd(assetName));
                        } catch (IOException e) {
                            // An asset that cannot be opened clears the lookup state before the
                            // fallback display is posted.
                            e.printStackTrace();
                            infoLoader = null;
                            gettingTrackInfo = null;
                            if (handler != null) {
                                // The screen's own step stays; Radio131229DefaultTrackInfoRunnable,
                                // which shows the track's own info, is used.
                                Runnable basicTrackInfo = new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(PROGRESS_DIALOG_ID);
                                        showTrackInfo(song, StationInfo.empty());
                                    }
                                };
                                handler.post(new Radio131229DefaultTrackInfoRunnable(this, song));
                            }
                        }
                    } else {
                        // Any other item is looked up by its uri.
                        MetadataTask metadataTask = new MetadataTask(trackInfoListener);
                        infoLoader = metadataTask;
                        metadataTask.execute(song.uri);
                    }
                }
            } else {
                // With no item to look up, only the error runnable is posted.
                if (handler != null) {
                    // The screen's own step stays; Radio131229TrackInfoErrorRunnable, which also
                    // says why, is used.
                    Runnable closeProgress = new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(PROGRESS_DIALOG_ID);
                        }
                    };
                    handler.post(new Radio131229TrackInfoErrorRunnable(this));
                }
            }
        }
    }

    /**
     * The info dialog keeps its inflated view in trackInfoView, and OK and cancel both clear
     * showingTrackInfo. The progress dialog's cancel stops a running lookup and removes the
     * dialog, so the next request builds a fresh one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case INFO_DIALOG_ID:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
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
                break;
            case PROGRESS_DIALOG_ID:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // With no loader left, cancel only closes the dialog and the managed
                        // instance stays for reuse.
                        if (infoLoader != null) {
                            infoLoader.cancel(true);
                            infoLoader = null;
                            gettingTrackInfo = null;
                            removeDialog(PROGRESS_DIALOG_ID);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * A background of -1 keeps the player bar's color. The text color is passed as the accent to
     * applyColors, where -1 means the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout playerLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (playerLayout != null) {
                playerLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyColors(textColor);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Cancels the lookup and stops the blink before the base class tears down, and drops the
     * service reference.
     */
    @Override
    protected void onDestroy() {
        if (infoLoader != null) {
            infoLoader.cancel(true);
            infoLoader = null;
        }
        gettingTrackInfo = null;
        audioService = null;
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        super.onDestroy();
    }

    /**
     * Below API 23 there is no separate write-settings permission, so it counts as granted.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * The dialog scroll is read live from the view only while the info dialog is showing. All
     * track fields are saved, so a recreated info dialog shows the same text.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (gettingTrackInfo != null) {
            savedInstanceState.putParcelable(GETTING_TRACK_INFO_ID, gettingTrackInfo);
        }
        savedInstanceState.putString(LAST_BAD_7DIGITAL_HTML_ID, lastBadHtml);
        savedInstanceState.putBoolean(SHOWING_TRACK_INFO_ID, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt(TRACK_INFO_SCROLL_ID, trackInfoScrollY);
            }
        }
        savedInstanceState.putString(TRACK_INFO_TITLE_ID, trackInfoTitle);
        savedInstanceState.putString(TRACK_INFO_ALBUM_ID, trackAlbum);
        savedInstanceState.putString(TRACK_INFO_ARTIST_ID, trackArtist);
        savedInstanceState.putString(TRACK_INFO_YEAR_ID, trackYear);
        savedInstanceState.putString(TRACK_INFO_SHOUTCAST_ID, trackShoutcast);
        savedInstanceState.putString(TRACK_INFO_DESCRIPTION_ID, trackDescription);
        savedInstanceState.putBoolean(START_PROGRESS_WHEN_READY_ID, showRefreshProgress);
        savedInstanceState.putBoolean(NEED_REFRESH_ACTION_ID, needRefreshAction);
        savedInstanceState.putBoolean(PLAYLIST_EXPANDABLE_ID, playlistExpandable);
        savedInstanceState.putString(STATUS_TEXT_ID, statusText);
    }

    /**
     * On return from the background, an expandable list is refreshed according to the manager's
     * saved status. EXPANDED rebuilds it, SAVED reloads the file if it is under 24 hours old, and
     * any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.onActivityRestart();
            PlaylistStatus status = Radio131229_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks the instance as kept across a configuration change; onPause resets the mark.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Uses the shared static helper with the material intent type.
        return appHelper.isReachable(this, INTENT_MATERIAL);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Dispatches the transport buttons and indicators by view id. Play sends the current index, or
     * 0 without a playlist. Previous and next go through the service only when it holds this
     * playlist; otherwise they just move the local cursor and redraw.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    // Play hands the service this screen's playlist every time, taking over from
                    // any other list.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    startIntent.putExtra("net.mivorio.dev260045.app515452.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    startIntent.putExtra("net.mivorio.dev260045.app515452.extra.PLAYER_TYPE", 3);
                    startService(startIntent);
                    String cPackageName = analyticsEventName();
                    String cScreenName = getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (viewId == R.id.prev) {
                if (isPlayingCurrentPlaylist()) {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(prevIntent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // Shuffle toggles on the effective mode from currentShuffleMode: SEQUENTIAL
                // becomes SHUFFLE, and anything else becomes SEQUENTIAL.
                Playlist.ShuffleMode newShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    newShuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    setShuffleMode(newShuffleMode, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(newShuffleMode, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                Playlist.RepeatMode newRepeatMode = currentRepeatMode();
                // The cycle goes on from the saved repeat mode: one track, all tracks, off.
                switch (newRepeatMode) {
                    case OFF:
                        newRepeatMode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(newRepeatMode, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        newRepeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(newRepeatMode, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        newRepeatMode = Playlist.RepeatMode.OFF;
                        setRepeatMode(newRepeatMode, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * Background pass that checks the cache record of each item against the files on disk and the
     * service's playback state. It reports whether the list needs redrawing. owner must be set
     * before execute, as startCacheSync does.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        Radio131229 owner;

        @Override
        protected final Boolean doInBackground(Void... params) {
            boolean needViewUpdate = false;
            // Without a playlist or a bound cache service nothing is checked and false is
            // returned.
            if (owner.playlist != null && owner.audioCacheService != null) {
                // With file checks off, no cached file counts as present below, so every
                // downloaded record is reset.
                boolean checkFiles = CachePolicy.isCacheEnabled();
                boolean prefetch = CachePolicy.isQueueEnabled();
                if (owner.audioService != null) {
                    boolean currentList = owner.playlist.isSameAs(owner.audioService.getPlaylist());
                    // For another playlist the empty item is used, so no row matches as selected.
                    AudioItem nowPlayingSong = currentList ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    int count = owner.playlist.size();
                    // isCancelled is checked on every item, so a cancel from startCacheSync or
                    // onStop ends the loop early.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem song = owner.playlist.getItem(i);
                        if (song != null) {
                            String uri = song.uri;
                            boolean selected = song.isSameTrack(nowPlayingSong);
                            if (owner.audioCacheService.hasItem(uri)) {
                                CacheItem stats = owner.audioCacheService.getItem(uri);
                                // A record marked downloaded whose file is gone loses that mark.
                                if (stats.downloaded) {
                                    boolean downloaded = checkFiles && owner.audioCacheService != null &&
                                                                 stats.fileName != null && stats.fileName.length() > 0 &&
                                                                 new File(owner.audioCacheService.getCachePath(stats.fileName)).exists();
                                    if (!downloaded) {
                                        owner.audioCacheService.setDownloaded(uri, false);
                                        needViewUpdate = true;
                                    }
                                } else if (stats.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A record in state DOWNLOADED without the downloaded mark is
                                    // fixed either way: it is marked downloaded when its file
                                    // exists and set back to NONE when not.
                                    boolean downloaded = checkFiles && owner.audioCacheService != null &&
                                                                 stats.fileName != null && stats.fileName.length() > 0 &&
                                                                 new File(owner.audioCacheService.getCachePath(stats.fileName)).exists();
                                    if (downloaded) {
                                        owner.audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        owner.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    needViewUpdate = true;
                                }
                                CacheItem.CacheState status = stats.state;
                                // With prefetch on, queued items that are downloadable and not
                                // streams start downloading. A PLAYING or STREAMING record that is
                                // not the selected row of the current list is marked STOPPED.
                                if (prefetch && status == CacheItem.CacheState.QUEUED) {
                                    if (song.isDownloadable() && !song.trackType.isLiveStream()) {
                                        owner.audioCacheService.downloadFile(song.uri);
                                    }
                                } else if (status == CacheItem.CacheState.PLAYING ||
                                                   status == CacheItem.CacheState.STREAMING) {
                                    if (!currentList || !selected) {
                                        owner.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        needViewUpdate = true;
                                    }
                                }
                            }
                            // The selected row of the current list then takes the service's state:
                            // STREAMING or PLAYING while playing, PAUSED while paused, and
                            // unchanged when stopped.
                            if (currentList && selected) {
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        owner.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        owner.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    needViewUpdate = true;
                                } else if (owner.audioService.isPaused()) {
                                    owner.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    needViewUpdate = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a playback service only the file checks run, and no play state is
                    // touched.
                    int count = owner.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem song = owner.playlist.getItem(i);
                        if (song != null) {
                            String uri = song.uri;
                            if (owner.audioCacheService.hasItem(uri)) {
                                CacheItem stats = owner.audioCacheService.getItem(uri);
                                if (stats.downloaded) {
                                    boolean downloaded = checkFiles && owner.audioCacheService != null &&
                                                                 stats.fileName != null && stats.fileName.length() > 0 &&
                                                                 new File(owner.audioCacheService.getCachePath(stats.fileName)).exists();
                                    if (!downloaded) {
                                        owner.audioCacheService.setDownloaded(uri, false);
                                        needViewUpdate = true;
                                    }
                                } else if (stats.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean downloaded = checkFiles && owner.audioCacheService != null &&
                                                                 stats.fileName != null && stats.fileName.length() > 0 &&
                                                                 new File(owner.audioCacheService.getCachePath(stats.fileName)).exists();
                                    if (downloaded) {
                                        owner.audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        owner.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    needViewUpdate = true;
                                }
                            }
                        }
                    }
                }
            } else if (owner.playlist != null) {
            }
            return new Boolean(needViewUpdate);
        }

        @Override
        protected final void onPostExecute(Boolean needRefreshView) {
            // Runs on the main thread; a cancelled task leaves the view alone.
            if (!isCancelled() && needRefreshView.booleanValue() && owner.recyclerView != null) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Stores the first fully visible row, or 0 when none is, in the activity's private
     * preferences, plus the playlist's player state name and current index.
     */
    private void savePlaylistPosition() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(LIST_INDEX_ID, position);
                    if (playlist != null) {
                        editor.putString(KEY_PLAYER_STATE, playlist.playerState.name());
                        editor.putInt(KEY_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Receives the playback service's local broadcasts; each one is ignored unless the service
     * holds this screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("net.mivorio.dev260045.app515452.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("net.mivorio.dev260045.app515452.extra.STATE");
                intent.getIntExtra("net.mivorio.dev260045.app515452.extra.PLAYER_TYPE", 0);
                // valueOf throws on a missing or unknown state name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state) {
                    // Preparing resets the time to 0:00, shows the pause button and ends any blink
                    // with the time visible.
                    case Preparing:
                        if (audioService != null) {
                            setTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    case Playing:
                        // Playing restarts the position poll through updatePlaybackUi.
                        updatePlaybackUi();
                        updatePlayButtons(true);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Paused:
                        updatePlayButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    // Stopped resets the time and seek bar, and clears the title unless it already
                    // shows the no-track string.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayButtons(false);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTitleText("");
                        }
                        break;
                }
                // The list is redrawn after every state change so that rows can show the new
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("net.mivorio.dev260045.app515452.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing position extra counts as 0.
                    int position = intent.getIntExtra("net.mivorio.dev260045.app515452.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("net.mivorio.dev260045.app515452.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            } else if ("net.mivorio.dev260045.app515452.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("net.mivorio.dev260045.app515452.extra.NOW_PLAYING_TEXT");
                // An empty text becomes the no-track string. While stopped, a title holding real
                // text is blanked instead of replaced.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                setTitleText(nowPlayingText);
            } else if ("net.mivorio.dev260045.app515452.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("net.mivorio.dev260045.app515452.broadcast.ERROR".equals(action)) {
                // An error message replaces the title; a missing message changes nothing.
                String errorMessage = intent.getStringExtra("net.mivorio.dev260045.app515452.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTitleText(errorMessage);
                }
            }
        }
    }

    /**
     * Expands the refresh item's action view when the menu exists; otherwise it remembers the
     * request for onCreateOptionsMenu. Example: called from onCreate before the menu is built, it
     * sets the flag, and the spinner starts once the menu is created.
     */
    private void startRefreshProgress() {
        boolean needSet = true;
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            needSet = false;
        }
        showRefreshProgress = needSet;
    }

    /**
     * Collapses the spinner if one is shown and clears any remembered request.
     */
    private void stopRefreshProgress() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        showRefreshProgress = false;
    }

    private void setTitleText(String titleStringText) {
        // Stored even when the view is missing, so the text survives until the view is found or
        // the bundle is saved.
        statusText = titleStringText;
        if (titleText == null) {
            titleText = (TextView) findViewById(R.id.track_title);
        }
        if (titleText != null) {
            titleText.setText(titleStringText);
        }
    }

    /**
     * True whenever the service holds a playlist that isSameAs this one, whether it is playing,
     * paused or stopped.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Applies the manager service's results. A loaded or expanded list replaces this screen's
     * playlist, and also the service's when the service held none or the same one.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.mivorio.dev260045.app515452.Radio131229.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before playlist is replaced, so the comparison uses the list shown until
                // now.
                boolean setPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                // The stored modes override whatever the loaded list carried.
                Playlist.RepeatMode repeatMode = currentRepeatMode();
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                Playlist currentPlaylist = Radio131229_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    setCurrentTrackFromService(playlist);
                    refreshPlaylistView();
                    // The loaded list is saved again right away. The expanded path has no such
                    // call, because its expand request carries SAVE_AFTER_EXPANDING.
                    savePlaylist();
                    if (setPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();
                    if (audioService != null && isPlayingCurrentPlaylist() &&
                                audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if ("net.mivorio.dev260045.app515452.Radio131229.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved list exists, so it is rebuilt from the resource arrays.
                expandPlaylist();
            } else if ("net.mivorio.dev260045.app515452.Radio131229.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean setPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = currentRepeatMode();
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                Playlist currentPlaylist = Radio131229_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    setCurrentTrackFromService(playlist);
                    refreshPlaylistView();
                    if (setPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshProgress();
            } else if ("net.mivorio.dev260045.app515452.Radio131229.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("net.mivorio.dev260045.app515452.Radio131229.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws on an unknown status. Only ERROR_EXPANDING has a visible
                    // effect: it stops the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                    }
                }
            }
        }

        /**
         * Carries the service's current track into the new list and hands that list to the
         * service. When the service's list matches, only the player state is copied. When the
         * service holds a different playlist, the method returns without touching the service.
         */
        private void setCurrentTrackFromService(Playlist currentPlaylist) {
            if (audioService != null && currentPlaylist != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null) {
                    Playlist.ensureInitialized();
                    if (!servicePlaylist.matches(playlist)) {
                        // Only a reloaded copy of the playlist that is currently playing takes over its current track.
                        if (!servicePlaylist.isSameAs(currentPlaylist)) {
                            return;
                        }
                        int currentTrack = servicePlaylist.getCurrentIndex();
                        // The service's own index is trusted only if its item is the one the
                        // service reports playing. Otherwise the playing item is searched first by
                        // identity, then by uri, and the result is -1 if nothing plays.
                        if (currentTrack == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentTrack), audioService.getCurrentItem())) {
                            // Look up the playing item, first by identity and then by uri.
                            AudioItem nowPlaying = audioService.getCurrentItem();
                            if (nowPlaying != null) {
                                currentTrack = currentPlaylist.indexOf(nowPlaying);
                                if (currentTrack == -1) {
                                    currentTrack = currentPlaylist.indexOf(nowPlaying.uri);
                                }
                            } else {
                                currentTrack = -1;
                            }
                        }
                        // An index that was not found is not applied, leaving the list's own
                        // current track.
                        if (currentPlaylist.isValidIndex(currentTrack)) {
                            currentPlaylist.setCurrentIndex(currentTrack);
                        }
                    }
                    currentPlaylist.playerState = audioService.getState();
                }
                // Except for that early return, the service always ends up holding
                // currentPlaylist, even when it held none before.
                audioService.setPlaylist(currentPlaylist);
                audioService.playerType = 3;
            }
        }
    }

    /**
     * Checks external storage, the row, that the item is not a live stream, and for ringtones that
     * the device has a phone. It then hands the item, folder and type to SetRingtoneService; each
     * failed check shows a toast instead.
     */
    private void startSetRingtone(final int position, final int ringtoneType) {
        Intent intent;
        //If the external storage is mounted:
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem song = null;
                if (playlist.isValidIndex(position)) {
                    song = playlist.getItem(position);
                }
                if (song != null) {
                    if (song.trackType.isLiveStream()) {
                        // Can't set streams as ringtone, notification or alarm
                        String typeName = ringtoneTypeName(ringtoneType);
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeName), Toast.LENGTH_LONG).show();
                    } else if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        // Can't set ringtone on wifi-only device
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        //Start service without synchronous UI updates.
                        //1. Instantiate the Intent
                        intent = new Intent(this, SetRingtoneService.class);
                        //2. Attach the Item to the Intent
                        intent.putExtra("net.mivorio.dev260045.app515452.SetRingtoneService.AUDIO_ITEM", song);
                        intent.putExtra("net.mivorio.dev260045.app515452.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        //2.a Attach the RingtoneType to the Intent
                        intent.putExtra("net.mivorio.dev260045.app515452.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        //3. Start the Service
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            //Show error
            String typeName = ringtoneTypeName(ringtoneType);
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeName), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Re-read on each start, so a changed preference takes effect.
        streamMode = PodcastPreferences.getPlayerMode(this);

        if (!serviceBound && !serviceBinding) {
            // Bind to the audio service
            serviceBinding = true;
            // Player type 3 is the value this screen passes on every intent and sets on the
            // service.
            Intent audioIntent = new Intent("net.mivorio.dev260045.app515452.audio.action.START", null, this, AudioService.class);
            audioIntent.putExtra("net.mivorio.dev260045.app515452.extra.PLAYER_TYPE", 3);
            bindService(audioIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // Unlike the audio service, there is no pending flag here, so this relies on
            // cacheBound alone.
            bindService(new Intent("net.mivorio.dev260045.app515452.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Create and register the audio service listeners.
        if (audioReceiver == null) {
            // The filters list exactly the actions that the receivers branch on.
            IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app515452.broadcast.STATE_CHANGED");
            filter.addAction("net.mivorio.dev260045.app515452.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("net.mivorio.dev260045.app515452.broadcast.POSITION_CHANGED");
            filter.addAction("net.mivorio.dev260045.app515452.broadcast.TRACK_CHANGED");
            filter.addAction("net.mivorio.dev260045.app515452.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app515452.SetRingtoneService.RINGTONE_SET");
            filter.addAction("net.mivorio.dev260045.app515452.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app515452.Radio131229.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.mivorio.dev260045.app515452.Radio131229.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.mivorio.dev260045.app515452.Radio131229.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.mivorio.dev260045.app515452.Radio131229.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.mivorio.dev260045.app515452.Radio131229.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        // Shows the current state; while audioService is null this does nothing, and
        // onServiceConnected calls it again.
        updatePlaybackUi();
    }

    /**
     * Refreshes the title, time and buttons, but only when the service holds this screen's
     * playlist. The title is fetched only while titleText is null, and a position poll starts
     * while playing.
     */
    private void updatePlaybackUi() {
        if (audioService != null && isPlayingCurrentPlaylist()) {
            if (audioService.isActive()) {
                if (titleText == null) {
                    setTitleText(audioService.getNowPlayingText());
                }
                // -1 means no position and shows 0:00.
                int seekPos = audioService.getPosition();
                if (seekPos != -1) {
                    setTimeText(TimeFormatter.format(seekPos));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying() && currentTimeView != null) {
                    // Start thread to re-tally the time
                    currentTimeView.postDelayed(progressRunnable, 1000);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayButtons(audioService.isPlaying());
        }
    }

    private SharedPreferences getAudioPreferences() {
        // A file shared by name, so any screen using the same name sees the same stored modes.
        return getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    }

    private Playlist.ShuffleMode currentShuffleMode() {
        // The mode that setShuffleMode saved under PLAYLIST_MODE; without one, the playlist's,
        // then the service's, then SEQUENTIAL.
        String savedMode = getAudioPreferences().getString(PREF_PLAYLIST_MODE, null);
        // valueOf throws if the stored name is not a ShuffleMode.
        Playlist.ShuffleMode shuffleMode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /** The mode that setRepeatMode saved under REPEAT_MODE, or OFF. */
    private Playlist.RepeatMode currentRepeatMode() {
        String savedMode = getAudioPreferences().getString(PREF_REPEAT_MODE, null);
        // As with the shuffle read, an unknown stored name throws.
        return savedMode != null ? Playlist.RepeatMode.valueOf(savedMode) : Playlist.RepeatMode.OFF;
    }

    /**
     * Brings the cache records in line with the list, once both the list and the cache service are
     * there.
     */
    private void startCacheSync() {
        if (playlist != null && audioCacheService != null) {
            // Cancelling the previous task keeps two passes from writing records at the same time.
            if (cacheSyncTask != null) {
                cacheSyncTask.cancel(true);
            }
            cacheSyncTask = new CacheSyncTask();
            // owner is set before execute, because doInBackground reads the playlist and the
            // services through it.
            cacheSyncTask.owner = this;
            cacheSyncTask.execute();
        }
    }

    /**
     * Saves the expandable list while the manager is idle, cancels the cache pass, unbinds both
     * services and unregisters the receivers. Each reference is nulled so that onStart redoes the
     * work.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Radio131229_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // The cache pass is cancelled before the unbind, so its loop ends at the next isCancelled
        // check.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Cached view references are dropped, so the next start looks them up again and
        // updatePlaybackUi refetches the title.
        titleText = null;
        seekBar = null;

        // This also clears showRefreshProgress, so a spinner request does not carry into the next
        // start.
        stopRefreshProgress();
    }

    /**
     * Without a telephony manager, the device is assumed to have a phone; otherwise
     * PHONE_TYPE_NONE means it has none.
     */
    private boolean hasPhoneService() {
        TelephonyManager teleManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        boolean retVal = true;
        if (teleManager != null) {
            retVal = teleManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return retVal;
    }

    private static final String INTENT_MATERIAL = "material";
    /**
     * Mode names go into the PREFS_NAME file; the player state and current track go into the
     * activity's own preferences.
     */
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREFS_NAME = "net.mivorio.dev260045.app515452.AudioActivity";
    private static final String KEY_PLAYER_STATE = "playerState";
    private static final String KEY_CURRENT_TRACK = "currentTrack";
    /**
     * Context-menu group ids; onContextItemSelected dispatches on them, so each must differ from
     * the others.
     */
    private static final int MENU_ID_TRACK_INFO = 6;
    private static final int MENU_ID_CACHE_CANCEL = 13;
    private static final int MENU_ID_CACHE_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_ID_CACHE_ADD = 12;
    private static final int MENU_ID_CACHE_DELETE = 19;
    private static final int MENU_ID_PAUSE = 16;
    private static final int MENU_ID_RESTART = 18;
    private static final int MENU_ID_RINGTONE = 1;
    private static final int MENU_ID_NOTIFICATION_SOUND = 2;
    private static final int MENU_ID_ALARM_SOUND = 3;
    private static final int MENU_ID_SHARE = 4;
    private static final int MENU_ID_STREAM_DOWNLOAD_AND_PLAY = 14;
    private static final int MENU_ID_PLAY = 15;
    private static final int MENU_ID_STOP = 17;
}
