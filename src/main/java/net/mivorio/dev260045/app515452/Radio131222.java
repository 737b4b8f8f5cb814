/*
 * Runs one radio playlist screen. It builds the playlist or loads it, shows it in a RecyclerView,
 * and turns the control buttons and the per-row menu into start intents for a bound AudioService.
 * Loading and expansion run in Radio131222_PlaylistManager, which returns its result through a
 * static current-playlist slot plus local broadcasts; PlaylistManagerReceiver turns those into
 * view refreshes and service syncs. onStart binds the audio and cache services and registers three
 * local receivers, and onStop undoes all of it, so broadcasts reach this screen only between those
 * two calls. Track info is looked up in the background behind a progress dialog and shown in a
 * managed dialog whose fields survive recreation through the saved instance state.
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

/**
 * Listens for the control-bar clicks, the adapter's row clicks and the adapter's row context-menu
 * requests. The playlist field that most methods read and replace is inherited, not declared here.
 */
public class Radio131222 extends MivorioActivity
    implements View.OnClickListener,
    PlaylistAdapter.ItemClickListener,
    PlaylistAdapter.ContextMenuListener {
    /**
     * Managed-dialog ids passed to showDialog and removeDialog. onCreateDialog and onPrepareDialog
     * branch on them, so both must stay distinct from any ids the superclass handles.
     */
    private static final int DIALOG_ID_TRACK_INFO = 2;
    private static final int DIALOG_ID_GETTING_TRACK_INFO = 3;
    /**
     * Request code for the system write-settings screen. onActivityResult matches on it and then
     * reads the permission back directly.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;
    /**
     * Runtime-permission request codes. Each one is also stored as pendingRequestType, and it
     * picks the RingtoneManager type that setAsRingtone receives, both in
     * applyWithStoragePermission and in onRequestPermissionsResult.
     */
    private static final int PERMISSIONS_REQUEST_SET_RINGTONE = 1;
    private static final int PERMISSIONS_REQUEST_SET_NOTIFICATION_SOUND = 2;
    private static final int PERMISSIONS_REQUEST_SET_ALARM_SOUND = 3;

    private static boolean enabled = true;
    /**
     * Static, so one checker serves every instance of this screen; isParentReachable passes it the
     * key "material" as it stands.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Found in onCreate. Its adapter is created only once a playlist exists, by
     * refreshPlaylistView, and other methods check getAdapter() for null before using it.
     */
    protected RecyclerView playlistView;
    /**
     * Kept as a field so that refreshPlaylistView can scroll back to the saved row and
     * savePlaylistState can read the first fully visible row.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * Inflated by onCreateDialog when the track-info dialog is first built. onPrepareDialog fills
     * it, and onSaveInstanceState reads the scroll offset of its scroll view.
     */
    private View trackInfoView;

    // These should be saved in onSaveInstanceState() and restored in onCreate().
    String trackInfoTitle; // Persisted
    String trackInfoAlbum; // Persisted
    String trackInfoArtist; // Persisted
    String trackInfoYear; // Persisted
    String trackInfoShoutcast; // Persisted
    String trackInfoDescription; // Persisted
    int trackInfoScrollY; // Persisted
    AudioItem trackInfoItem; // Persisted
    /**
     * Set just before a lookup executes in onPrepareDialog, and cleared by showTrackInfo or by a
     * cancel. Cancelling the progress dialog acts only while this is non-null.
     */
    TrackInfoTask infoTask; // Canceled on destroy.
    /**
     * At most one sync runs at a time, because startCacheSync cancels the previous task before it
     * creates the next.
     */
    private Radio131222.CacheSyncTask cacheTask; // Canceled on stop.
    /**
     * Saved and restored under the key "LastBad7Html". isNewBadHtml compares a stream URL against
     * it to decide whether the station is queried for its numbers.
     */
    volatile String lastBadHtml;
    private boolean playlistExpandable; // Persisted
    /**
     * When set, refreshPlaylistView or the service connection plays track 0 and clears the flag.
     * onCreate always starts it false.
     */
    private boolean autoPlayPending;
    boolean showingTrackInfo; // Persisted. If true, dialog is showing.
    private boolean retainingInstance; // Cleared on pause
    private String statusText; // Persisted
    private boolean needRefresh; // Persisted, whether Refresh item is shown.
    private boolean refreshSpinning; // Persisted, whether to start the Refresh spinner once the item exists.
    /**
     * Together these two hold the ringtone-style request that waits on a permission answer, and -1
     * in both means none. Each path that ends the request, whether granted, refused or cancelled,
     * puts both back to -1.
     */
    private int pendingRequestType = -1;
    private int pendingRequestIndex = -1;
    /**
     * Null until onCreateOptionsMenu runs, and also null when that method removes the Refresh
     * item. While it is null, showRefreshSpinner records the request in refreshSpinning.
     */
    private MenuItem refreshMenuItem;

    private AudioCacheApi cacheBinding;
    private PlayerMode playerMode = PlayerMode.STREAM;
    private SeekBar progressBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * One Toast is made on first use and reused afterwards, so each message goes through the same
     * instance instead of a new one.
     */
    private Toast toast = null;
    /**
     * Both start as the same constant. applyControlColors replaces themeColor from the theme or
     * from a swatch, and toolbarColor from a blend of the two.
     */
    private int themeColor = 0xDFFFFFFF;
    private int toolbarColor = 0xDFFFFFFF;
    private int toolbarTextColor;
    /**
     * serviceBindRequested stops onStart from binding a second time while an earlier bind has not
     * yet connected. serviceBound turns true only in onServiceConnected, and onStop clears both
     * flags after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * These flags decide which entries onCreateItemContextMenu adds and whether
     * onContextItemSelected acts on them. As set here, only Share is offered, and the ringtone
     * entry would also need a phone radio.
     */
    private boolean showRingtoneOption = false;
    private boolean showNotificationOption = false;
    private boolean showAlarmOption = false;
    private boolean showShareOption = true;
    private boolean showShareAction = true;
    /**
     * The phase of the blinking time label. The blink runnable flips it on each run.
     */
    private boolean timeVisible = false;
    /**
     * Created with the activity on the main thread, so the runnables posted to it run on that
     * thread and can touch views.
     */
    private final Handler handler = new Handler();

    /**
     * Both are taken from the binders in the two service connections. They stay null until those
     * connect, and the code checks them before use.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioReceiver;
    private Radio131222.PlaylistManagerReceiver playlistReceiver;
    private Radio131222.SetRingtoneReceiver ringtoneReceiver;
    private boolean cacheBound;
    /**
     * The index from the launching intent's "AutoPlayTrack" extra, or -1 when there is none.
     * refreshPlaylistView plays it only when the service is idle or paused on another list, while
     * onServiceConnected plays it at once; either one resets it to -1.
     */
    private int autoPlayTrack = -1;
    private int lastRotation = -1;
    /**
     * -1 means not yet resolved. onCreate fills it from the theme, and both share paths pass it to
     * AppInfo.getAppName for the fallback text.
     */
    int accentColor = -1;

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

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio131222_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The names of the possible parent activities come from a string-array resource, not from
        // code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Builds the share text for one track. It uses the title with any album, artist and year in
     * brackets, then adds the URI for a remote track, or uses the URI alone when the title is
     * empty.
     */
    private String describeTrack(AudioItem track) {
        // Return a description of the track, which may be blank.
        String trackDescription = "";
        if (track != null) {
            String name = track.title;
            if (name != null && name.length() > 0) {
                String album = track.album;
                String artist = track.artist;
                String year = track.year;
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                // Example: title "Song", album "Best", no artist, year "2001" gives "Song (Best,
                // 2001)". Artist "Band" alone gives "Song (Band)", and with none of the three the
                // title stays bare.
                if (hasAlbum || hasArtist || hasYear) {
                    name += " (";
                    if (hasAlbum) {
                        name += album;
                        if (hasArtist) {
                            name += ", " + artist;
                            if (hasYear) name += ", " + year;
                        } else if (hasYear) name += ", " + year;
                    } else if (hasArtist) {
                        name += artist;
                        if (hasYear) name += ", " + year;
                    } else if (hasYear) {
                        name += year;
                    }
                    name += ")";
                }

                // For a remote track the URI follows after one space, so "Song (Band)" from a
                // remote URI u becomes "Song (Band) u".
                if (track.isRemote()) {
                    if (name.length() > 0) name += " ";
                    name += track.uri;
                }

                trackDescription = name;
            } else {
                // Without a title the URI stands alone, and a track that has neither leaves the
                // description empty.
                String url = track.uri;
                if (url != null && url.length() > 0) {
                    trackDescription = track.uri;
                }
            }
        }
        // The text always goes through the listening_to format, so even a null track yields that
        // format with an empty argument.
        return getString(R.string.listening_to, trackDescription);
    }

    /**
     * Yields "radio_event", the lowercased screen type followed by the suffix.
     */
    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    private void expandPlaylist() {
        // Ask the playlist manager to expand the playlist and show the refresh spinner
        // until the result is broadcast.
        Intent i = new Intent("net.mivorio.dev260045.app515452.Radio131222.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio131222_PlaylistManager.class);

        // The new playlist, carrying the saved play order, is placed in the manager's static slot
        // before startService is called, so it is in place when the EXPAND intent is handled.
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.id = "Radio131222/radio_playlist_515452_260045_131222";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getPlayOrder();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();
        Radio131222_PlaylistManager.setCurrentPlaylist(builder.build());

        // Only the ids of the four track resource arrays travel in the intent, along with the JSON
        // file name that loadPlaylist and savePlaylist also use.
        i.putExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio131222_track_files);
        i.putExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio131222_track_titles);
        i.putExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio131222_track_descriptions);
        i.putExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio131222_track_types);
        i.putExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.FILENAME", "Radio131222_playlist.json");
        i.putExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(i);
        // The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status reaches
        // PlaylistManagerReceiver, or until onStop hides it.
        showRefreshSpinner();
    }

    /**
     * Asks the manager to read the saved JSON playlist with the given MAX_AGE_MILLISECS. The
     * answer comes back as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which makes the receiver
     * call expandPlaylist instead.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent i = new Intent("net.mivorio.dev260045.app515452.Radio131222.PlaylistManager.action.LOAD", null,
                this, Radio131222_PlaylistManager.class);
        i.putExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.FILENAME", "Radio131222_playlist.json");
        i.putExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(i);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        boolean doHandle = false; // Set to true to handle custom window color at the activity level.
        return doHandle;
    }

    // The steps of a finished lookup, as the helpers take them.
    void clearInfoTask() {
        infoTask = null;
    }

    void clearTrackInfoItem() {
        trackInfoItem = null;
    }

    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    /**
     * Receives a finished lookup. The fields are cleared at once, so a later cancel of the
     * progress dialog finds no task, and the dialog steps are posted to handler so they run on the
     * main thread.
     */
    void showTrackInfo(final AudioItem track, final StationInfo stationInfo) {
        infoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // removeDialog, rather than dismiss, drops the managed progress dialog, so
                    // onCreateDialog builds a fresh one for the next lookup.
                    removeDialog(DIALOG_ID_GETTING_TRACK_INFO);
                    setTrackInfo(track, stationInfo);
                    // The scroll is reset so that a newly shown result opens at the top, not at
                    // the previous track's offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_ID_TRACK_INFO);
                    isNewBadHtml(track.uri);
                }
            });
        }
    }

    private void setTrackInfo(AudioItem track, StationInfo stationInfo) {
        String shoutcast;
        // The check uses !=, so only the very object that StationInfo.empty() returns counts as
        // having no station data.
        if (stationInfo != null && stationInfo != StationInfo.empty()) {
            String nl = System.getProperty("line.separator");
            // Example: track "Jazz FM" with song "Tune" gives "Jazz FM", two line separators, then
            // "Tune". An empty song title leaves just the track title.
            trackInfoTitle = stationInfo.getSongTitle().length() > 0
                    ? track.title + nl + nl + stationInfo.getSongTitle() : track.title;
            // A non-zero serverStatus reads as online and zero reads as offline.
            String status = getString((stationInfo.serverStatus != 0) ?
                    R.string.metadata_status_online :
                    R.string.metadata_status_offline);
            String currentListeners = getString(R.string.metadata_current_listeners,
                    stationInfo.currentListeners, stationInfo.uniqueListeners);
            String peak = getString(R.string.metadata_peak_listeners, stationInfo.peakListeners);
            String max = getString(R.string.metadata_max_listeners, stationInfo.maxListeners);
            String bitrate = getString(R.string.metadata_bitrate, stationInfo.bitrate);
            // The station block is five lines: status, current and unique listeners, peak, max and
            // bitrate, joined by the platform line separator.
            shoutcast = status + nl + currentListeners + nl + peak + nl + max + nl + bitrate;
        } else {
            trackInfoTitle = track.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        // Artist, album and year are blanked on every call, so onPrepareDialog hides those three
        // rows for each lookup that ends here.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = track.description;
    }

    /**
     * Both buttons share one listener, which tells them apart by its which argument. A cancel by
     * back or by an outside touch goes to cancelListener instead.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message)
            .setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener).create().show();
    }

    //----------------------------------------
    // Utilities
    //----------------------------------------

    private boolean isNewBadHtml(String url) {
        // True for any non-null URL other than lastBadHtml. A null URL counts as not new.
        return (url != null && !url.equals(lastBadHtml));
    }

    /**
     * False without the cache service or without a name. Otherwise it checks the file at the path
     * the service gives for that name.
     */
    private boolean cachedFileExists(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getCachePath(fileName)).exists();
    }

    //----------------------------------------
    // UI
    //----------------------------------------

    private void updatePlayPauseButtons(boolean playing) {
        // Pause shows only while playing and while the service is on this screen's playlist;
        // otherwise Play shows. Each button is looked up on first use and skipped if the layout
        // lacks it.
        boolean show = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (show) {
                playButton.setVisibility(View.GONE);
            }
            else playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (show) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Null or empty text shows nothing. Otherwise the shared toast gets the new text and is shown
     * again.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Writes the mode to three places: the local playlist, the service's current playlist
     * (whichever screen set it), and the PLAYLIST_MODE preference that getPlayOrder reads first.
     */
    private void setPlayOrder(Playlist.ShuffleMode mode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so the next getPlayOrder already sees the new
                // value.
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    private Playlist.ShuffleMode getPlayOrder() {
        // The mode that setPlayOrder saved under PLAYLIST_MODE; without one, the playlist's, then
        // the service's, then SEQUENTIAL.
        String savedMode = getPrefs().getString("PLAYLIST_MODE", null);
        // valueOf throws IllegalArgumentException for a stored name that matches no ShuffleMode
        // constant.
        Playlist.ShuffleMode order = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
        if (order == null) {
            if (playlist != null) order = playlist.shuffleMode;
            else if (audioService != null) order = audioService.getShuffleMode();
            else order = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return order;
    }

    /** The mode that setRepeatMode saved under REPEAT_MODE, or OFF. */
    private Playlist.RepeatMode getRepeatMode() {
        String savedMode = getPrefs().getString("REPEAT_MODE", null);
        return savedMode != null ? Playlist.RepeatMode.valueOf(savedMode) : Playlist.RepeatMode.OFF;
    }

    /**
     * Unlike setPlayOrder, this tells the service through its own setRepeatMode instead of editing
     * its playlist. The choice is saved under REPEAT_MODE, which getRepeatMode reads.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * statusText keeps the title even when the view is missing. onSaveInstanceState stores it, and
     * the Stopped case and the NOW_PLAYING_TEXT_CHANGED case compare against it.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Does nothing until setCurrentTime has looked up currentTimeView. The label is forced visible
     * so that each blink run starts from a shown label.
     */
    private void startTimeBlink() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.start();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Stopping leaves the label in whatever visibility the last blink run set.
     */
    private void stopTimeBlink() {
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
    }

    private void resetProgress() {
        if (progressBar == null) {
            progressBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (progressBar != null) progressBar.setProgress(0);
        setCurrentTime("0:00");
    }

    //----------------------------------------
    // Miscellaneous functionality
    //----------------------------------------

    private void playTrack(int index) {
        // The local cursor moves first, so the playlist handed to the service already points at
        // the same index that TRACK_INDEX carries.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        // The adapter lookup only confirms that the row exists. With no adapter, no item or no
        // service, nothing is sent.
        PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
        AudioItem track = (adapter != null) ? (AudioItem)adapter.getItem(index) : null;
        if (track != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoResume(false);
            Intent startIntent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            startIntent.putExtra("net.mivorio.dev260045.app515452.extra.TRACK_INDEX", index);
            startService(startIntent);
            // Dropping the cached view makes the next refreshPlaybackUi write the now-playing
            // text, because it sets the title only when trackTitleView is null.
            trackTitleView = null;
            // If the service is not bound yet, binding with the same start intent leads to
            // onServiceConnected, which refreshes the UI. Otherwise the UI is refreshed now.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(startIntent, serviceConnection, BIND_AUTO_CREATE);
            }
            else refreshPlaybackUi();
        }
    }

    private void syncServicePlaylist(Playlist newPlaylist) {
        // Carry the service's current track and state over to the new playlist.
        if (audioService != null && newPlaylist != null) {
            Playlist currentServicePlaylist = audioService.getPlaylist();
            if (currentServicePlaylist != null) {
                Playlist.ensureInitialized();
                // If the service already holds a list that matches the screen's current one, its
                // index is kept. Otherwise the service's list must be the same as newPlaylist, or
                // the service is left untouched.
                if (!currentServicePlaylist.matches(playlist)) {
                    if (!currentServicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's index is trusted only when it points at the item the service
                    // is playing. Otherwise that item is searched for in the new list, first as an
                    // item and then by its URI, and the result is -1 if it is absent.
                    int index = currentServicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(
                            currentServicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        // Try to find the service's current track in the new playlist.
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOf(current.uri);
                            }
                        }
                        else index = -1;
                    }
                    // -1 or an index out of range leaves newPlaylist's own cursor as it was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The service's playback state is copied, so that savePlaylistState records the
                // real state under "playerState".
                newPlaylist.playerState = audioService.getState();
            }
            // This is also reached when the service has no playlist at all, and in that case it
            // simply takes newPlaylist.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Handles the manager's local broadcasts. It is registered in onStart and unregistered in
     * onStop, so results sent while the screen is stopped are not seen here.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.mivorio.dev260045.app515452.Radio131222.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // playlistsMatch is judged against the old playlist before it is replaced, and it
                // is true when the service holds none. Without a service it stays false, which
                // keeps the audioService calls below from running.
                boolean playlistsMatch = false;
                if (audioService != null) {
                    Playlist audioServicePlaylist = audioService.getPlaylist();
                    playlistsMatch = audioServicePlaylist == null
                            || audioServicePlaylist.isSameAs(playlist);
                }
                // The saved modes override whatever the loaded playlist carried.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlayOrder();
                // The list itself comes from the manager's static slot, not from the intent.
                Playlist p = Radio131222_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    savePlaylist(); // Save expanded list so we don't have to expand next time
                    if (playlistsMatch) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    refreshPlaybackUi();
                    // refreshPlaybackUi does not touch the blink, so a paused service gets a
                    // steady time label here.
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        stopTimeBlink();
                    }
                }
            }
            else if ("net.mivorio.dev260045.app515452.Radio131222.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // Nothing usable was loaded, so the list is built by expanding instead, and the
                // spinner runs until PLAYLIST_EXPANDED.
                expandPlaylist();
            }
            else if ("net.mivorio.dev260045.app515452.Radio131222.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Same steps as the loaded case, but without savePlaylist, since expandPlaylist
                // already asked the manager to save. It also ends the refresh spinner, even when
                // no list came back.
                boolean playlistsMatch = false;
                if (audioService != null) {
                    Playlist audioServicePlaylist = audioService.getPlaylist();
                    playlistsMatch = audioServicePlaylist == null
                            || audioServicePlaylist.isSameAs(playlist);
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlayOrder();
                Playlist p = Radio131222_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    if (playlistsMatch) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshSpinner();
            }
            else if ("net.mivorio.dev260045.app515452.Radio131222.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
                // No action needed
            }
            else if ("net.mivorio.dev260045.app515452.Radio131222.PlaylistManager.broadcast.ERROR".equals(action)) {
                String playlistStatusString = intent.getStringExtra(
                        "net.mivorio.dev260045.app515452.PlaylistManager.extra.STATUS");
                if (playlistStatusString != null) {
                    // valueOf throws for a status name that is not a PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(playlistStatusString);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            // Only a failed expansion needs UI work here: it ends the spinner that
                            // expandPlaylist started.
                            hideRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Registered in onStart and unregistered in onStop for the two SetRingtoneService result
     * actions.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.mivorio.dev260045.app515452.SetRingtoneService.RINGTONE_SET".equals(action)) {

            }
            else if ("net.mivorio.dev260045.app515452.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    /**
     * Puts the screen's playlist in the manager's static slot, then asks the manager to write the
     * JSON file that loadPlaylist later reads.
     */
    private void savePlaylist() {
        Intent i = new Intent("net.mivorio.dev260045.app515452.Radio131222.PlaylistManager.action.SAVE", null,
                this, Radio131222_PlaylistManager.class);
        i.putExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.FILENAME", "Radio131222_playlist.json");
        Radio131222_PlaylistManager.setCurrentPlaylist(playlist);
        startService(i);
    }

    private void refreshPlaylistView() {
        // Called when a new Playlist has been created, either in onCreate or in
        // PlaylistManagerReceiver's onReceive.
        if (playlistView == null) return;
        // The adapter is created once, and each later playlist is handed to it, so the
        // RecyclerView keeps the same adapter.
        if (playlistView.getAdapter() == null) {
            playlistView.setAdapter(new PlaylistAdapter(this, this, this,
                playlist, R.layout.audio_list_row_radio131222));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // Each new playlist starts a cache sync, which runs only once the cache service is bound
        // as well.
        startCacheSync();

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // listIndex is the row that savePlaylistState stored at the last pause, or 0 for the
            // top when none was stored.
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        if (playlist != null) {
            if (audioService != null) {
                // The auto-play request runs here only when the service is stopped, or paused on
                // another playlist, so a track of this list that is already playing is not
                // restarted. The request is used up either way.
                if (autoPlayTrack >= 0) {
                    boolean playlistsMatch = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() ||
                            (audioService.isPaused() && !playlistsMatch)) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    // The same rule as above, applied to the pending request for track 0.
                    boolean playlistsMatch = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() ||
                            (audioService.isPaused() && !playlistsMatch)) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }
    }

    /**
     * Brings the cache records in line with the list, once both the list and the cache service are
     * there.
     */
    private void startCacheSync() {
        if (playlist != null && cacheService != null) {
            // A sync that is still running is cancelled, so two tasks never update the same cache
            // records at once.
            if (cacheTask != null) {
                cacheTask.cancel(true);
            }
            cacheTask = new CacheSyncTask();
            // The task reads the playlist, the services and the files through this reference, so
            // it must be set before execute.
            cacheTask.activity = this;
            cacheTask.execute();
        }
    }

    /**
     * A named file, unlike getPreferences, which refreshPlaylistView and savePlaylistState use and
     * which is kept per activity class. The play and repeat modes stored here are shared with any
     * code that opens the same name.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("net.mivorio.dev260045.app515452.AudioActivity", Context.MODE_PRIVATE);
    }

    //----------------------------------------
    // Cache management
    //----------------------------------------
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by startCacheSync before execute. The background loop reaches the playlist, both
         * services and cachedFileExists through it.
         */
        Radio131222 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            // Bring the cache states of the playlist's items in line with the files on the
            // device and with what the audio service is playing.
            boolean changed = false;

            Playlist playlist = activity.playlist;
            AudioCacheService cacheService = activity.cacheService;

            if (playlist != null && cacheService != null) {
                // With caching on the device switched off, no cached file counts as available, so
                // pinned entries lose their pin and DOWNLOADED entries go back to NONE.
                boolean cacheOnDevice = CachePolicy.isCacheEnabled();
                boolean downloadWhenQueued = CachePolicy.isQueueEnabled();
                if (activity.audioService != null) {
                    AudioService audioService = activity.audioService;
                    // When the service is on another playlist, current is AudioItem.empty() rather
                    // than that playlist's track, and the check further down skips the playback
                    // states.
                    boolean playlistsMatch = activity.playlist.isSameAs(audioService.getPlaylist());
                    AudioItem current = playlistsMatch ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    // isCancelled is checked on every pass, so onStop or a newer sync stops the
                    // loop between items.
                    for (int i = 0; i < count && ! isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track == null) continue;
                        String uri = track.uri;
                        boolean isCurrent = track.isSameTrack(current);
                        if (cacheService.hasItem(uri)) {
                            // We have a cached item
                            CacheItem cacheItem = cacheService.getItem(uri);
                            if (cacheItem.downloaded) {
                                // Pinned
                                boolean available = cacheOnDevice &&
                                        activity.cachedFileExists(cacheItem.fileName);
                                if (! available) {
                                    // A pinned entry whose file is gone loses its pin.
                                    cacheService.setDownloaded(uri, false);
                                    changed = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean available = cacheOnDevice &&
                                        activity.cachedFileExists(cacheItem.fileName);
                                if (available) cacheService.setDownloaded(uri, true);
                                else cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                changed = true;
                            }

                            CacheItem.CacheState state = cacheItem.state;
                            // With queued downloading on, a QUEUED entry that is downloadable and
                            // not a live stream is started now. This does not count as a change.
                            if (downloadWhenQueued && (state == CacheItem.CacheState.QUEUED)) {
                                if (track.isDownloadable() && ! track.trackType.isLiveStream()) {
                                    cacheService.downloadFile(track.uri);
                                }
                            }
                            else if (state == CacheItem.CacheState.PLAYING ||
                                    state == CacheItem.CacheState.STREAMING) {
                                // If we think a file is playing or streaming, but we
                                // aren't playing, correct this.
                                if (!playlistsMatch || !isCurrent) {
                                    cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                        }
                        // Applied to the current track whether or not it has a cache entry. A
                        // stopped service leaves the entry's state as it is.
                        if (playlistsMatch && isCurrent) {
                            // If we are playing or paused and this is the current track,
                            // set the correct state.
                            if (audioService.isPlaying()) {
                                if (audioService.isStreaming()) {
                                    cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                }
                                else cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                changed = true;
                            }
                            else if (audioService.isPaused()) {
                                cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }

                }
                else {
                    // Without the audio service, only the on-disk checks run, and playback states
                    // are left unchanged.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && ! isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track == null) continue;
                        String uri = track.uri;
                        if (cacheService.hasItem(uri)) {
                            // We have a cached item
                            CacheItem cacheItem = cacheService.getItem(uri);
                            if (cacheItem.downloaded) {
                                // Pinned
                                boolean available = cacheOnDevice &&
                                        activity.cachedFileExists(cacheItem.fileName);
                                if (! available) {
                                    cacheService.setDownloaded(uri, false);
                                    changed = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean available = cacheOnDevice &&
                                        activity.cachedFileExists(cacheItem.fileName);
                                if (available) {
                                    cacheService.setDownloaded(uri, true);
                                }
                                else {
                                    cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                        }
                    }

                }
            }
            else if (activity.playlist != null) {
            }

            // The flag tells onPostExecute whether the rows need redrawing.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object o) {
            final Boolean result = (Boolean)o;
            // onPostExecute runs on the main thread, and a cancelled task redraws nothing.
            if (!isCancelled()) {
                if (result) {
                    if (activity.playlistView != null) {
                        RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * False when either side is missing. Otherwise isSameAs decides whether the service is playing
     * this screen's list.
     */
    private boolean isPlayingThisPlaylist() {
        if (audioService == null || playlist == null) return false;
        return playlist.isSameAs(audioService.getPlaylist());
    }

    //----------------------------------------
    // Events from audio service
    //----------------------------------------
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every broadcast is dropped unless the service is on this screen's playlist, so
            // another screen's playback does not move these controls.
            if (!isPlayingThisPlaylist()) return;

            if ("net.mivorio.dev260045.app515452.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("net.mivorio.dev260045.app515452.extra.STATE");
                intent.getIntExtra("net.mivorio.dev260045.app515452.extra.PLAYER_TYPE", 0);
                // A missing STATE extra makes valueOf throw, as does a name that matches no
                // PlaybackState constant.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // The title is taken straight from the service, and the time is reset before
                    // any position arrives.
                    case Preparing:
                        if (audioService != null) setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        startTimeBlink();
                        if (progressBar != null) progressBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        startTimeBlink();
                        // The title is cleared unless it already reads no_track.
                        if (statusText != null && !statusText.equals(
                                getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // refreshPlaybackUi also starts the one-second progress updater while playing.
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        startTimeBlink();
                        break;
                    // Stopping the blink freezes the time label in its current visibility.
                    case Paused:
                        updatePlayPauseButtons(false);
                        stopTimeBlink();
                        break;
                    default:
                        break;
                }
                // The rows are redrawn after every state change, whatever the state.
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
            else if ("net.mivorio.dev260045.app515452.broadcast.POSITION_CHANGED".equals(action)) {
                // The position comes from SEEK_POSITION, or 0 when it is absent. The bar is
                // updated only if it was already looked up, and the label always is.
                if (progressBar != null) {
                    int position = intent.getIntExtra("net.mivorio.dev260045.app515452.extra.SEEK_POSITION", 0);
                    progressBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
                else {
                    int position = intent.getIntExtra("net.mivorio.dev260045.app515452.extra.SEEK_POSITION", 0);
                    setCurrentTime(TimeFormatter.format(position));
                }
            }
            else if ("net.mivorio.dev260045.app515452.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra(
                        "net.mivorio.dev260045.app515452.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track. Non-empty text is blanked while the service is
                // stopped and the title is not already no_track, which agrees with the Stopped
                // case.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                }
                else if (audioService != null &&
                        audioService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null &&
                        !statusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            }
            else if ("net.mivorio.dev260045.app515452.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("net.mivorio.dev260045.app515452.broadcast.ERROR".equals(action)) {
                // An error message replaces the title, and a missing message leaves the title
                // unchanged.
                String errorMessage = intent.getStringExtra("net.mivorio.dev260045.app515452.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    // Updates the timer display every second while the service is playing.
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // Each run reposts itself one second later only while the service is playing, so the
            // loop ends by itself on pause or stop, and at once with no service.
            if (audioService != null) {
                if (progressBar != null) {
                    int position = audioService.getPosition();
                    // -1 means there is no position. The bar is given -1 as it is, and the label
                    // shows 0:00.
                    if (position != -1) {
                        progressBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else {
                        progressBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Repeat again in one second, if we are still playing.
                        progressBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    // Without the bar, the label is updated and the next run is posted on
                    // currentTimeView instead.
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else {
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Repeat again in one second, if we are still playing.
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Redraws the control bar from the service, but only for this playlist. An inactive service
     * just resets the time. An active one sets the title if the view is unset, shows the position,
     * and starts the updater while playing.
     */
    private void refreshPlaybackUi() {
        if (audioService == null || ! isPlayingThisPlaylist()) return;

        if (! audioService.isActive()) {
            setCurrentTime("0:00");
        }
        else {
            if (trackTitleView == null) {
                setTrackTitle(audioService.getNowPlayingText());
            }

            int current = audioService.getPosition();
            if (current != -1) {
                setCurrentTime(TimeFormatter.format(current));
            }
            else setCurrentTime("0:00");
            if (audioService.isPlaying()) {
                if (currentTimeView != null) currentTimeView.postDelayed(progressUpdater, 1000);
            }
        }
        // The buttons follow isPlaying whether or not the service is active.
        updatePlayPauseButtons(audioService.isPlaying());
    }

    /**
     * Checks run in order: external storage mounted, a playlist, a valid index, not a live stream,
     * and a phone radio for ringtones. The first check that fails shows a long toast and ends the
     * call.
     */
    private void setAsRingtone(int index, int ringtoneType) {
        String externalStorageState = Environment.getExternalStorageState();
        if (! Environment.MEDIA_MOUNTED.equals(externalStorageState)) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {
            AudioItem track = (playlist.isValidIndex(index)) ? playlist.getItem(index) : null;
            if (track != null) {
                if (track.trackType.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                            getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    return;
                }
                if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                    return;
                }
                // The track, the playlist's folder and the RingtoneManager type travel as extras,
                // and SetRingtoneService does the work.
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("net.mivorio.dev260045.app515452.SetRingtoneService.AUDIO_ITEM", track);
                intent.putExtra("net.mivorio.dev260045.app515452.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("net.mivorio.dev260045.app515452.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                startService(intent);
            }
            else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
            }
        }
        else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    }

    /**
     * Maps the three RingtoneManager types this screen uses; any other value throws. The shown
     * callers pass only these three.
     */
    private String getSoundTypeName(int type) {
        int id;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(id);
    }

    /**
     * Settings.System.canWrite exists only from API 23, so earlier releases count as allowed.
     */
    private boolean canWriteSettings() {
        return (Build.VERSION.SDK_INT >= 23) ? Settings.System.canWrite(this) : true;
    }

    /**
     * A missing TelephonyManager counts as having a phone, and only PHONE_TYPE_NONE counts as
     * none.
     */
    private boolean hasPhoneService() {
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void applyWithStoragePermission(int requestType, int index) {
        // Stored first, so that a later permission result or the return from settings can finish
        // this same request.
        pendingRequestType = requestType;
        pendingRequestIndex = index;

        // If we need permission, then request it, or explain to the user why
        // we need it. If we have permission, then do the operation with the
        // specified index.
        if (ContextCompat
                .checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            // After an earlier refusal, the reason is shown first. OK asks again with the request
            // type as the request code, which tells onRequestPermissionsResult which sound to set.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener listener =
                        new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Request permission again.
                                ActivityCompat.requestPermissions(
                                        Radio131222.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestType = -1;
                                pendingRequestIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener =
                        new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingRequestIndex = -1;
                    }
                };
                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        listener, cancelListener);
            }
            else {
                // On a first ask the system dialog opens directly, and the answer arrives in
                // onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestType);
            }
        }
        else {
            // We have permission, so do the operation right here.
            switch (requestType) {
                case PERMISSIONS_REQUEST_SET_RINGTONE: {
                    // pendingRequestIndex was set from index at the top, so here it equals the
                    // argument.
                    setAsRingtone(pendingRequestIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case PERMISSIONS_REQUEST_SET_NOTIFICATION_SOUND: {
                    setAsRingtone(pendingRequestIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case PERMISSIONS_REQUEST_SET_ALARM_SOUND: {
                    setAsRingtone(pendingRequestIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
                default:
                    break;
            }
            // The request has finished, so nothing stays pending.
            pendingRequestType = -1;
            pendingRequestIndex = -1;
        }
    }

    private void requestWriteSettingsPermission(final int requestType, final int index) {
        pendingRequestType = requestType;
        pendingRequestIndex = index;

        // Write Settings is a special permission, granted from a system settings screen.
        // The result is checked in onActivityResult().
        DialogInterface.OnClickListener listener =
                new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent =
                                new Intent(android.provider.Settings
                                .ACTION_MANAGE_WRITE_SETTINGS);
                        // The package data URI makes the settings screen open on this app's entry.
                        intent.setData(Uri.parse("package:net.mivorio.dev260045.app515452"));
                        // Whatever the user chooses there, control returns to onActivityResult
                        // with REQUEST_CODE_WRITE_SETTINGS.
                        startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestType = -1;
                        pendingRequestIndex = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener =
                new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestType = -1;
                pendingRequestIndex = -1;
            }
        };

        showPermissionDialog(
            getString(R.string.write_settings_permission_request),
                    listener, cancelListener);
    }

    /**
     * The result code is ignored; the permission is read back with canWriteSettings. If it is
     * granted, the request goes on to the storage-permission step with the stored type and index.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                // If user granted the permission, then perform that operation.
                if (pendingRequestType != -1 && pendingRequestIndex != -1) {
                    applyWithStoragePermission(pendingRequestType, pendingRequestIndex);
                }
            }
            else {
                pendingRequestType = -1;
                pendingRequestIndex = -1;
            }
        }
        // The superclass sees every result, including this screen's own.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The request code is one of the three PERMISSIONS_REQUEST constants. An empty grantResults
     * counts as refused.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSIONS_REQUEST_SET_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingRequestIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case PERMISSIONS_REQUEST_SET_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingRequestIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case PERMISSIONS_REQUEST_SET_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingRequestIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared for every code, including those passed to the superclass.
        pendingRequestType = -1;
        pendingRequestIndex = -1;
    }

    /**
     * With the menu item ready, its action view is expanded now. Otherwise refreshSpinning records
     * the request for onCreateOptionsMenu, and onSaveInstanceState carries it across recreation.
     */
    private void showRefreshSpinner() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshSpinning = false;
        } else refreshSpinning = true;
    }

    /**
     * Also clears refreshSpinning, so a spin requested before the menu existed does not start
     * later.
     */
    private void hideRefreshSpinner() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshSpinning = false;
    }

    /**
     * Each run shows the label if timeVisible is set and hides it otherwise, then flips the flag,
     * so successive runs alternate.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Toggle the current time between VISIBLE and INVISIBLE.
            if (currentTimeView != null) {
                int visibility = (timeVisible) ? View.VISIBLE : View.INVISIBLE;
                currentTimeView.setVisibility(visibility);
                timeVisible = ! timeVisible;
            }
        }
    });

    private ServiceConnection cacheConnection = new ServiceConnection(){
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The service object is taken from the binder's serviceRef after a cast to
            // ServiceBinder, which works only while the service runs in this process.
            cacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
            cacheBound = true;

            // switchFile is called before mergeFile, and the sync starts only after both.
            cacheService.switchFile("audio_cache.dat");
            cacheService.mergeFile("Radio131222_cache.dat");
            // Covers the case where the cache service connects after the playlist is ready;
            // refreshPlaylistView covers the other order.
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheBinding = null;
        }
    };

    private ServiceConnection serviceConnection = new ServiceConnection(){
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
            serviceBound = true;

            // The controls first show whatever the service is already doing.
            refreshPlaybackUi();
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                stopTimeBlink();
            }

            if (playlist != null && audioService != null) {
                Playlist currentServicePlaylist = audioService.getPlaylist();
                // If the service holds a non-empty list that isSameAs this one, the screen takes
                // over the service's object, so both share one cursor and state. A different
                // non-empty list in the service is left alone.
                if (currentServicePlaylist != null &&
                    currentServicePlaylist.size() != 0) {
                    if (playlist.isSameAs(currentServicePlaylist)) {
                        playlist = currentServicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(currentServicePlaylist);
                        }
                    }
                }
                else {
                    // A missing or empty service list is replaced by this screen's list.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoResume(false);
                }
                // Unlike refreshPlaylistView, auto-play here does not check whether the service is
                // busy.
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

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio131222_activity_title);

        // The control bar is a ViewStub filled with radio_controls.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // NO_ID leaves the inflated root with its own id from the layout, instead of taking
            // the stub's id.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Play, pause and stop report to this activity's onClick.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null) {
            stopButton = (ImageButton)findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        // Set up the RecyclerView with an adapter and a LayoutManager.
        playlistView = (RecyclerView)findViewById(R.id.recycler);
        playlistView.setHasFixedSize(true); // Improves performance
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        // The accent colour is resolved once and reused by both share paths.
        if (accentColor == -1) accentColor = AppInfo.getThemeColor(this);

        boolean gettingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The keys must match those written in onSaveInstanceState exactly.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            // A lookup counts as in progress if the info dialog was showing or a track was still
            // waiting for its info. That makes the load below use a max age of 0.
            gettingTrackInfo = showingTrackInfo || (trackInfoItem != null);
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // setTrackTitle also writes statusText back, and it fills the title view if it is
            // present.
            if (statusText != null) setTrackTitle(statusText);

            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // The auto-play index is read only on a fresh start, not on recreation, so a rotation does
        // not start the track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // If the manager is still busy loading or expanding, this pass neither loads nor builds a
        // list; it only restores the expandable flags and the spinner.
        boolean restartRequired = Radio131222_PlaylistManager.isLoadingOrExpanding(this);

        if (! restartRequired) {
            // Expandable lists come from the saved file or from an expansion. Others are built
            // directly from the four resource arrays.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio131222_track_types, R.array.Radio131222_track_files);
            if (playlistExpandable) {
                needRefresh = true; // So the refresh button is visible.

                // 1000L * 60 * 60 * 24 = 86,400,000 milliseconds, one day. 0 is used while a
                // track-info lookup is being restored.
                loadPlaylist(gettingTrackInfo ? 0L : 1000L * 60 * 60 * 24);
            }
            else {
                Playlist.Builder playlistBuilder =
                        new Playlist.Builder(this);
                playlistBuilder.id = "Radio131222/radio_playlist_515452_260045_131222";
                Playlist.Builder tracksBuilder = playlistBuilder.addTracks(this,
                        R.array.Radio131222_track_files,
                        R.array.Radio131222_track_titles,
                        R.array.Radio131222_track_descriptions,
                        R.array.Radio131222_track_types);

                tracksBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                tracksBuilder.shuffleMode = getPlayOrder();
                tracksBuilder.repeatMode = Playlist.RepeatMode.OFF;
                tracksBuilder.ownerClassName = getClass().getName();
                playlist = tracksBuilder.build();

                refreshPlaylistView();
            }
        }
        else {
            // On recreation the saved flags already hold these values, so they are computed only
            // on a fresh start.
            if (savedInstanceState == null) {
                needRefresh = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio131222_track_types, R.array.Radio131222_track_files);
            }
            // A still-running expansion keeps its spinner across recreation.
            if (Radio131222_PlaylistManager.isExpanding(this)) {
                showRefreshSpinner();
            }
        }

        // Have the 'hw' volume controls be changing the stream volume for audio
        // in this activity.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, layout);

        // Remember the current display rotation.
        Display display = ((WindowManager)this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // The rotation at creation is recorded in lastRotation.
        if (display != null) lastRotation = display.getRotation();

        applyControlColors(-1); // -1 selects the theme's default color
    }

    /**
     * Provides audio_main, which must contain the stub, the buttons and the recycler that onCreate
     * looks up after super.onCreate.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Loads the content ad again into the same container that onCreate used.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, layout);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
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
    protected void onDestroy() {
        // Cancelling the lookup keeps showTrackInfo from posting a dialog for an activity that is
        // going away.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        trackInfoItem = null;
        // The binding already ended in onStop, so only the reference is dropped here.
        audioService = null;
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        super.onDestroy();
    }

    /**
     * Only expandable lists are refreshed on return. An EXPANDED status expands again, and a SAVED
     * status loads the file with the same one-day max age as onCreate.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.onActivityRestart();

            // When we switch to another app and back, we may need to re-expand or reload.
            PlaylistStatus status = Radio131222_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                // 1000 * 60 * 60 * 24 = 86,400,000, well within int range, and it is widened to
                // long for the call.
                long maxAgeMilliseconds = 1000 * 60 * 60 * 24;
                loadPlaylist(maxAgeMilliseconds);
            }
        }
    }

    /**
     * Each pause records the first visible row, the player state and the current index through
     * savePlaylistState.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaylistState();
        retainingInstance = false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onStop() {
        super.onStop();

        // The save is skipped while the manager is saving or expanding.
        if (playlistExpandable &&
            ! Radio131222_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // A sync still running is cancelled, so it does not continue after the services are
        // unbound below.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // The flags are reset so that the next onStart binds again.
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // Each receiver is unregistered and nulled, which is the signal for onStart to create and
        // register it again.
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
        // The cached views are dropped and looked up again on next use, and the spinner is
        // collapsed.
        trackTitleView = null;
        progressBar = null;
        hideRefreshSpinner();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The player mode is read again from PodcastPreferences on every start.
        playerMode = PodcastPreferences.getPlayerMode(this);
        // serviceBindRequested prevents a second bind before the first has connected. The intent
        // carries PLAYER_TYPE 3, the same value this screen writes into audioService.playerType.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent intent = new Intent("net.mivorio.dev260045.app515452.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("net.mivorio.dev260045.app515452.extra.PLAYER_TYPE", 3);
            bindService(intent, serviceConnection, BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent("net.mivorio.dev260045.app515452.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }
        // Receivers are created only when onStop has cleared them, so repeated starts do not
        // register twice.
        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("net.mivorio.dev260045.app515452.broadcast.STATE_CHANGED");
            intentFilter.addAction("net.mivorio.dev260045.app515452.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("net.mivorio.dev260045.app515452.broadcast.POSITION_CHANGED");
            intentFilter.addAction("net.mivorio.dev260045.app515452.broadcast.TRACK_CHANGED");
            intentFilter.addAction("net.mivorio.dev260045.app515452.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            // Listen for results from SetRingtoneService.
            IntentFilter intentFilter =
                    new IntentFilter("net.mivorio.dev260045.app515452.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("net.mivorio.dev260045.app515452.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("net.mivorio.dev260045.app515452.Radio131222.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("net.mivorio.dev260045.app515452.Radio131222.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("net.mivorio.dev260045.app515452.Radio131222.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("net.mivorio.dev260045.app515452.Radio131222.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("net.mivorio.dev260045.app515452.Radio131222.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // Shows the current playback state at once; this does nothing until the service is bound.
        refreshPlaybackUi();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // The track waiting for info is saved only when set, and onCreate treats its presence as a
        // lookup to redo.
        if (trackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog. When the dialog is not showing, no
        // offset is saved, and onCreate then restores 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        // refreshSpinning and needRefresh let onCreateOptionsMenu rebuild the Refresh item and its
        // spinner after recreation.
        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);

        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored; otherwise the tapped row
     * plays.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) return;
        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each item's id is the row index and its group is the action, which onContextItemSelected
     * decodes. Track info is added only for a non-null track.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem track = playlist.getItem(index);
            if (track != null) {
                menu.setHeaderTitle(track.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            }
            else menu.setHeaderTitle(R.string.audio_context_menu_title);

            if (showRingtoneOption && hasPhoneService()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (showNotificationOption) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (showAlarmOption) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (showShareOption) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Context items carry the track index as their item id, and the action as their group: 6
        // track info, 1 to 4 from onCreateItemContextMenu, 11 to 19 handled here.
        int index = item.getItemId();
        // An id of -1 carries no row index, so the item goes to the superclass.
        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        int group = item.getGroupId();
        switch (group) {
            // This only records the track and shows the progress dialog; onPrepareDialog for that
            // dialog starts the lookup.
            case 6: // Track info
                if (playlist != null) {
                    AudioItem track = playlist.getItem(index);
                    if (track != null) {
                        track.trackType.isLiveStream();
                        trackInfoItem = track;
                        showDialog(DIALOG_ID_GETTING_TRACK_INFO);
                    }
                }
                break;
            // WRITE_SETTINGS is checked first, then storage permission, then setAsRingtone. Each
            // step can wait on a dialog or a system screen and resume from pendingRequestType and
            // pendingRequestIndex.
            case 1: // Ringtone
                if (showRingtoneOption) {
                    if (canWriteSettings()) {
                        applyWithStoragePermission(PERMISSIONS_REQUEST_SET_RINGTONE, index);
                    }
                    else requestWriteSettingsPermission(PERMISSIONS_REQUEST_SET_RINGTONE, index);
                }
                break;
            case 2: // Notification sound
                if (showNotificationOption) {
                    if (canWriteSettings()) {
                        applyWithStoragePermission(PERMISSIONS_REQUEST_SET_NOTIFICATION_SOUND, index);
                    }
                    else requestWriteSettingsPermission(PERMISSIONS_REQUEST_SET_NOTIFICATION_SOUND, index);
                }
                break;
            case 3: // Alarm sound
                if (showAlarmOption) {
                    if (canWriteSettings()) {
                        applyWithStoragePermission(PERMISSIONS_REQUEST_SET_ALARM_SOUND, index);
                    }
                    else requestWriteSettingsPermission(PERMISSIONS_REQUEST_SET_ALARM_SOUND, index);
                }
                break;
            case 4: // Share
                if (showShareOption) {
                    Intent sendIntent = null;
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(index);
                        if (track != null) {
                            String trackDescription = describeTrack(track);
                            // The fallback names the app when the description comes back empty.
                            if (trackDescription.length() == 0) trackDescription =
                                    getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, trackDescription);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    }
                }
                break;
            case 11: // Download, then play
                if (playlist != null) {
                    AudioItem track = playlist.getItem(index);
                    if (track != null && track.isDownloadable() && !track.trackType.isLiveStream()) {
                        // The two PendingIntents get separate fresh request codes, because
                        // PendingIntents whose intents differ only in extras would otherwise count
                        // as the same one.
                        int requestCode = IdGenerator.next();
                        Playlist activePlaylist = playlist;
                        String trackTitle = track.title;

                        Intent intent = new Intent(
                                "net.mivorio.dev260045.app515452.audio.action.PLAY",
                                null, this, AudioService.class);
                        intent.putExtra("net.mivorio.dev260045.app515452.extra.TRACK_INDEX", index);
                        intent.putExtra("net.mivorio.dev260045.app515452.extra.PLAYER_TYPE", 3);
                        if (activePlaylist != null) {
                            intent.putExtra("net.mivorio.dev260045.app515452.extra.PLAYLIST_ID",
                                    activePlaylist.id);
                        }
                        intent.putExtra("net.mivorio.dev260045.app515452.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio131222_PlaylistManager.getActionPrefix());
                        if (trackTitle != null && ! trackTitle.isEmpty()) {
                            intent.putExtra("net.mivorio.dev260045.app515452.extra.TITLE", trackTitle);
                        }
                        Intent loadIntent = Radio131222_PlaylistManager.createLoadIntent(
                                this, "Radio131222_playlist.json");
                        intent.putExtra("net.mivorio.dev260045.app515452.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                        PendingIntent autoplayIntent = PendingIntent.getService(
                                this, requestCode, intent, 0);

                        if (autoplayIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            break;
                        }
                        // With the cache service bound, the download is started directly.
                        // Otherwise a DOWNLOAD intent starts the service with the same URI and
                        // autoplay intent.
                        if (cacheService != null) {
                            cacheService.download(track.uri, false, true, autoplayIntent);
                        }
                        else {
                            Intent downloadIntent = new Intent(
                                    "net.mivorio.dev260045.app515452.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(),
                                    AudioCacheService.class);
                            downloadIntent.putExtra("net.mivorio.dev260045.app515452.extra.FROM_URI", track.uri);
                            downloadIntent.putExtra("net.mivorio.dev260045.app515452.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("net.mivorio.dev260045.app515452.extra.AUTOPLAY_INTENT",
                                    autoplayIntent);
                            startService(downloadIntent);
                        }
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;
            case 12: // Download
                if (playlist != null) {
                    AudioItem track = playlist.getItem(index);
                    if (track != null && track.isDownloadable() && !track.trackType.isLiveStream()) {
                        // Same as case 11, without the autoplay intent, and only for tracks that
                        // are downloadable and not live streams.
                        if (cacheService != null) {
                            cacheService.downloadFile(track.uri);
                        }
                        else {
                            Intent intent = new Intent(
                                    "net.mivorio.dev260045.app515452.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("net.mivorio.dev260045.app515452.extra.FROM_URI", track.uri);
                            intent.putExtra("net.mivorio.dev260045.app515452.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            case 13: // Cancel download
                // Cancelling needs a bound cache service; there is no intent path for it.
                if (playlist != null && cacheService != null) {
                    AudioItem track = playlist.getItem(index);
                    if (track != null) cacheService.cancelDownload(track.uri);
                }
                break;
            // Groups 14 and 15 both just play the row.
            case 14:
            case 15: // Play
                playTrack(index);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            case 16: // Pause
                // Pause and Stop act only on the row that is the service's current track in this
                // playlist; other rows do nothing.
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist())
                        && playlist.isCurrentIndex(index)) {
                    audioService.playerType = 3;
                    audioService.setAutoResume(false);
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(pauseIntent);
                }
                break;
            case 17: // Stop
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist())
                        && playlist.isCurrentIndex(index)) {
                    audioService.playerType = 3;
                    audioService.setAutoResume(false);
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(stopIntent);
                }
                break;
            case 18: // Release the player and reset the download progress
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    // For the current track the player position is reset as well. For any other
                    // row only the cached progress is zeroed, and nothing happens without the
                    // cache service.
                    if (playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(index)) {
                        audioService.playerType = 3;
                        audioService.setAutoResume(false);
                        audioService.resetPosition();
                        if (cacheService != null) {
                            cacheService.setProgress2(playlist.getUri(index), 0);
                        }
                        changed = true;
                    }
                    else if (cacheService != null) {
                        cacheService.setProgress2(playlist.getUri(index), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19: // Delete cached file
                if (playlist != null) {
                    AudioItem track = playlist.getItem(index);
                    if (track != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(track.uri);
                        }
                        else {
                            Intent intent = new Intent(
                                    "net.mivorio.dev260045.app515452.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("net.mivorio.dev260045.app515452.extra.FROM_URI", track.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        // Every known group reports handled, even when its conditions stopped it from acting.
        return true;
    }

    /**
     * A swatch colour of -1 leaves the control bar's background alone. The light colour always
     * goes to applyControlColors, where -1 falls back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarSwatchColor, int toolbarSwatchHslLightColor) {
        int bgColor = toolbarSwatchHslLightColor;
        if (toolbarSwatchColor != -1) {
            toolbarTextColor = toolbarSwatchColor;
            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarTextColor);
            }
        }
        applyControlColors(bgColor);
    }

    /**
     * With bgColor -1 and a toolbar_theme attribute, themeColor becomes the contrast colour of the
     * theme's toolbar colour; without that attribute it keeps its previous value. Any other
     * bgColor is used as given.
     */
    private void applyControlColors(int bgColor) {
        if (bgColor == -1) {
            // Use the color derived from the theme's toolbar.
            int themeAttr = ThemeUtil.getAttrResourceId(this,
                    R.attr.toolbar_theme);
            if (themeAttr != 0) {
                themeColor = ThemeUtil.getContrastColor(ThemeUtil.getColor(this, themeAttr));
            }
        }
        else {
            themeColor = bgColor;
        }

        // Set toolbarColor to the color computed from themeColor blended with the current
        // theme's toolbar color.
        toolbarColor = themeColor;
        int themeAttr = ThemeUtil.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeAttr != 0) {
            toolbarColor = ThemeUtil.getTintColor(ThemeUtil.getColor(this, themeAttr), themeColor);
        }

        // The views are found afresh rather than through the cached fields, and SRC_IN keeps each
        // icon's shape while replacing its colour with themeColor.
        ImageView playButton = (ImageView)findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView)findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(themeColor);
        }

        TextView timeView = (TextView)findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(themeColor);
        }
        ImageView stopButton = (ImageView)findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            // The service gets this screen's playlist and starts at its current index, or at 0
            // without a playlist.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    intent.putExtra("net.mivorio.dev260045.app515452.extra.TRACK_INDEX",
                            (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("net.mivorio.dev260045.app515452.extra.PLAYER_TYPE", 3);
                    startService(intent);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                // Pause and Stop go to the service whatever playlist it is playing.
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(pauseIntent);
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(stopIntent);
                }
            }
            else if (id == R.id.prev) {
                // When the service plays this list, it moves the track itself. Otherwise only the
                // local cursor moves and the rows are redrawn.
                if (isPlayingThisPlaylist()) {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this,
                            audioService.getClass());
                    startService(prevIntent);
                }
                else {
                    // Move back manually (but don't play yet)
                    if (playlist != null) {
                        playlist.previous();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        return;
                    }
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                }
            }
            else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this,
                            audioService.getClass());
                    startService(nextIntent);
                }
                else {
                    // Advance manually (but don't play yet)
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        return;
                    }
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // Any mode other than SEQUENTIAL counts as on, so the toggle lands only on SHUFFLE
                // or SEQUENTIAL.
                Playlist.ShuffleMode shuffleMode = getPlayOrder();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    setPlayOrder(shuffleMode, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    setPlayOrder(shuffleMode, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // Each click advances to the next repeat mode.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // The cycle is OFF, ONE_TRACK, ALL_TRACKS, then back to OFF, with a toast for each
                // step.
                switch (repeatMode) {
                    case OFF:
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        repeatMode = Playlist.RepeatMode.OFF;
                        setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Managed dialogs are built once per id until removeDialog. The progress dialog is removed
     * after each lookup and rebuilt, while the info dialog is kept and refilled by
     * onPrepareDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        if (id == DIALOG_ID_TRACK_INFO) {
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            builder.setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            // OK and cancel both clear the flag, so onSaveInstanceState records
                            // the dialog as closed.
                            showingTrackInfo = false;
                        }
                    })

                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    });

            dialog = builder.create();
        }
        else if (id == DIALOG_ID_GETTING_TRACK_INFO) {
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            // Cancelling stops the lookup and forgets the track. With no task running, the cancel
            // only dismisses the dialog.
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    if (infoTask != null) {
                        infoTask.cancel(true);
                        infoTask = null;
                        trackInfoItem = null;
                        removeDialog(DIALOG_ID_GETTING_TRACK_INFO);
                    }
                }
            });
            dialog = progressDialog;
        }
        else dialog = super.onCreateDialog(id);

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        // When Share is kept, it is always shown as an action with its own icon.
        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        // needRefresh keeps or removes Refresh, and a spin requested before the menu existed
        // starts now.
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                showRefreshSpinner();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Runs before every showDialog. The info dialog is refilled from the fields each time, and
     * preparing the progress dialog is what starts a lookup.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_ID_TRACK_INFO && showingTrackInfo &&
            trackInfoView != null) {
            TextView title = (TextView)trackInfoView.findViewById(R.id.title_text);
            if (title != null) {
                title.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ?
                        trackInfoTitle : getString(R.string.track_has_no_title));
            }
            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            TextView artist = (TextView)trackInfoView.findViewById(R.id.artist_text);
            // Each section (artist, album, year, station numbers and description) shows its
            // heading, divider and text only when its value is non-empty, and hides all three
            // otherwise.
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                if (artist != null) {
                    artist.setText(trackInfoArtist);
                    artist.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                if (artistLine != null) artistLine.setVisibility(View.GONE);
                if (artist != null) artist.setVisibility(View.GONE);
            }

            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            View albumLine = trackInfoView.findViewById(R.id.album_line);
            TextView album = (TextView)trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                if (album != null) {
                    album.setText(trackInfoAlbum);
                    album.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                if (albumLine != null) albumLine.setVisibility(View.GONE);
                if (album != null) album.setVisibility(View.GONE);
            }

            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            View yearLine = trackInfoView.findViewById(R.id.year_line);
            TextView year = (TextView)trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                if (year != null) {
                    year.setText(trackInfoYear);
                    year.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                if (yearLine != null) yearLine.setVisibility(View.GONE);
                if (year != null) year.setVisibility(View.GONE);
            }

            View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcast = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                if (shoutcast != null) {
                    shoutcast.setText(trackInfoShoutcast);
                    shoutcast.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                if (shoutcast != null) shoutcast.setVisibility(View.GONE);
            }

            View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            TextView description = (TextView)trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                if (description != null) {
                    description.setText(trackInfoDescription);
                    description.setVisibility(View.VISIBLE);

                    // Posted, so the saved offset is applied after the dialog lays out its
                    // content. This happens only when there is a description.
                    ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            }
            else {
                if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                if (description != null) description.setVisibility(View.GONE);
            }
        }
        else if (id == DIALOG_ID_GETTING_TRACK_INFO) {
            if (trackInfoItem != null) {
                final AudioItem track = trackInfoItem;
                // A live stream queries the station only for a URL other than lastBadHtml. For
                // that URL the info shows at once without station numbers.
                if (track.trackType.isLiveStream()) {
                    if (isNewBadHtml(track.uri)) {
                        trackInfoItem = track;
                        // The screen's own listener stays; Radio131222FileListener, which also handles a
                        // failure, is used.
                        StreamInfoTaskReceiver inlineListener = new StreamInfoTaskReceiver() {
                            @Override
                            public final void onComplete(StreamInfoTask task, StationInfo stationInfo) {
                                showTrackInfo(track, stationInfo);
                            }

                            @Override
                            public final void onError(StreamInfoTask task) {
                            }
                        };
                        StreamInfoTaskReceiver listener = new Radio131222FileListener(this, track);
                        StreamInfoTask task = new StreamInfoTask(listener);
                        // infoTask is set before execute, so a cancel of the progress dialog can
                        // reach the task.
                        infoTask = task;
                        task.execute(new String[]{track.uri});
                    }
                    else {
                        // Show the track info without the station's numbers.
                        showTrackInfo(track, StationInfo.empty());
                    }
                    return;
                }
                trackInfoItem = track;
                // The screen's own listener stays; Radio131222TrackInfoCallback, which reads the tags
                // and also handles a failure, is used.
                MetadataReceiver inlineListener = new MetadataReceiver() {
                    @Override
                    public final void onComplete(TrackInfoTask<?, ?> task, AudioInfo info) {
                        showTrackInfo(track, null);
                    }

                    @Override
                    public final void onError(TrackInfoTask<?, ?> task) {
                    }
                };
                MetadataReceiver listener = new Radio131222TrackInfoCallback(this, track);
                if (track.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(listener);
                    infoTask = task;
                    try {
                        String assetsFile = track.uri;
                        // Example: folder "radio" and URI "a.mp3" give "radio/a.mp3". With no
                        // playlist, or a null or empty folder, the URI is used alone.
                        String dataFolder = playlist != null ? playlist.folder : null;
                        String fileName = (dataFolder != null && !"".equals(dataFolder))
                                ? dataFolder + "/" + assetsFile : assetsFile;
                        // openFd throws an IOException for a missing asset, and also for one
                        // stored compressed.
                        AssetFileDescriptor afd = getAssets().openFd(fileName);
                        task.execute(new AssetFileDescriptor[]{afd});
                    }
                    catch (IOException e) {
                        e.printStackTrace();

                        // On failure the lookup is dropped, and the info dialog is shown with the
                        // playlist's own fields only.
                        infoTask = null;
                        trackInfoItem = null;
                        if (handler != null) {
                            // The screen's own step stays; Radio131222DefaultTrackInfoRunnable, the
                            // same step, is used.
                            Runnable inlineDefaultInfo = new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(DIALOG_ID_GETTING_TRACK_INFO);
                                    setTrackInfo(track, null);
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(DIALOG_ID_TRACK_INFO);
                                }
                            };
                            handler.post(new Radio131222DefaultTrackInfoRunnable(this, track));
                        }
                    }
                    return;
                }
                // Any other track is read by MetadataTask from its URI.
                MetadataTask task = new MetadataTask(listener);
                infoTask = task;
                task.execute(new String[]{track.uri});
            }
            else if (handler != null) {
                // The screen's own step stays; Radio131222ErrorRunnable, which also tells the user,
                // is used.
                Runnable inlineRemoveDialog = new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(DIALOG_ID_GETTING_TRACK_INFO);
                    }
                };
                handler.post(new Radio131222ErrorRunnable(this));
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // The shuffle items leave handled false, so the superclass still sees them after the
            // mode is saved.
            case R.id.shuffle_mode_on:
                setPlayOrder(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setPlayOrder(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            // Always answers with the no_current_track toast.
            case R.id.goto_current_track:
                handled = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.stop:
                handled = true;
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(stopIntent);
                }
                break;
            case R.id.refresh: {
                // The scroll row is saved before re-expanding, so refreshPlaylistView can return
                // to it.
                savePlaylistState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.share: {
                // While the service is active, the text comes from its now-playing line, plus the
                // URI for a remote track, whatever list the service is on. Otherwise it comes from
                // this list's current track through describeTrack.
                String trackDescription = "";
                if (audioService != null && audioService.isActive()) {
                    String name = audioService.getNowPlayingText();
                    if (name != null && name.length() > 0 &&
                            !name.equals(getString(R.string.no_track))) {
                        trackDescription = getString(R.string.listening_to, name);
                    }
                    AudioItem track = audioService.getCurrentItem();
                    if (track != null) {
                        if (track.isRemote()) {
                            trackDescription += (trackDescription.length() > 0) ?
                                    " " : "";
                            trackDescription += track.uri;
                        }
                    }
                }
                else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        trackDescription = describeTrack(playlist.getCurrentItem());
                    }
                }

                if (trackDescription.length() == 0) trackDescription =
                        getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, trackDescription);
                startActivity(sendIntent);
                handled = true;
                break;
            }
        }
        // Unhandled items go to the superclass, and true is returned only if it handled them.
        if (!handled) {
            boolean superHandled = super.onOptionsItemSelected(item);
            if (superHandled) return true;
        }
        return handled;
    }

    /**
     * Records the first fully visible row (0 when none is visible), the player state's name and
     * the current index in this activity's private preferences. Nothing is written before the
     * layout manager exists.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) listIndex = 0;

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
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
}
