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

public class Radio131320 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
    PlaylistAdapter.ContextMenuListener {

  /**
   * Bundle keys used by onSaveInstanceState to store the track-info dialog contents, the pending
   * lookup item, the refresh flags and the status text, and by onCreate to read them back after
   * the activity is recreated.
   */
  private static final String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
  private static final String STATE_LAST_BAD_HTML = "LastBad7Html";
  private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
  private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
  private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
  private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
  private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
  private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
  private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
  private static final String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
  private static final String STATE_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
  private static final String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
  private static final String STATE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
  private static final String STATE_STATUS_TEXT = "StatusText";

  private static boolean enabled = true;

  /**
   * Context menu group ids. onCreateItemContextMenu adds each entry with one of these as its group
   * and the playlist position as its item id, and onContextItemSelected switches on the group.
   * CONTEXT_RINGTONE, CONTEXT_NOTIFICATION_SOUND and CONTEXT_ALARM double as runtime permission
   * request codes, which onRequestPermissionsResult matches to pick the ringtone type.
   */
  private final static int CONTEXT_RINGTONE = 1;
  private final static int CONTEXT_NOTIFICATION_SOUND = 2;
  private final static int CONTEXT_ALARM = 3;
  private final static int CONTEXT_SHARE_PLAYLIST = 4;
  private final static int CONTEXT_TRACK_INFO = 6;
  private final static int CONTEXT_DOWNLOAD_AND_PLAY = 11;
  private final static int CONTEXT_DOWNLOAD = 12;
  private final static int CONTEXT_CANCEL_DOWNLOAD = 13;
  private final static int CONTEXT_POSITION = 14;
  private final static int CONTEXT_PLAY = 15;
  private final static int CONTEXT_PAUSE = 16;
  private final static int CONTEXT_STOP = 17;
  private final static int CONTEXT_CLEAR_PROGRESS = 18;
  private final static int CONTEXT_DELETE = 19;

  /**
   * Shared by all instances; isParentReachable asks it whether the parent screen can be reached.
   */
  private static MivorioActivity.ParentChecker appHelper = new MivorioActivity.ParentChecker();

  private int toolbarColor;
  /**
   * -1 means not yet resolved; onCreate fills it from AppInfo.getThemeColor, and the share paths
   * pass it to AppInfo.getAppName.
   */
  int accentColor = -1;
  /**
   * Starting tint for the control bar; applyToolbarColor overwrites it from the theme or from the
   * swatch color.
   */
  private int controlColor = 0xDFFFFFFF;
  private int textColor = 0xDFFFFFFF;

  // Tracks currently playing track title and status messages
  private String statusText;

  // Pending request for permission when more time required to get permission
  private int pendingRequestCode = -1;
  /**
   * Both fields are -1 when no ringtone request is waiting. setRingtoneOrRequest and
   * requestWriteSettings set them together before any prompt, and every decline, cancel or
   * finished result resets them together, so a result arriving later still knows which track and
   * which ringtone type were asked for.
   */
  private int pendingRequestPosition = -1;

  /**
   * Null until serviceConnection reports the binding, and set back to null in onDestroy; every use
   * checks it first.
   */
  private AudioService audioService;
  private AudioServiceReceiver audioReceiver;
  /**
   * True between the cache service connecting and onStop unbinding it; onStart binds again only
   * while it is false.
   */
  private boolean cacheBound;
  private AudioCacheService audioCacheService;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  /**
   * Refreshed in onStart from PodcastPreferences.getPlayerMode.
   */
  private PlayerMode streamMode = PlayerMode.STREAM;

  /**
   * A single Toast is reused by showToast, so a new message replaces the one on screen instead of
   * queueing behind it.
   */
  private Toast toast = null;

  /**
   * At most one sync runs at a time: startCacheSync cancels the previous task before starting
   * another, and onStop cancels and drops it.
   */
  private CacheSyncTask cacheSyncTask;

  /**
   * Inflated in onCreateDialog for the track-info dialog; onPrepareDialog fills it and
   * onSaveInstanceState reads its scroll view's offset.
   */
  private View trackInfoView;
  /**
   * Vertical scroll of the track-info dialog, saved with the instance state and restored by a post
   * in onPrepareDialog; showTrackInfo resets it to 0 for a fresh dialog.
   */
  int trackInfoScrollY;

  private LocalBroadcastManager broadcastManager;

  /**
   * Contents of the track-info dialog. onPrepareDialog shows each of album, artist, year,
   * trackShoutcast and description only when non-empty, and all are saved and restored with the
   * instance state.
   */
  String trackInfoTitle;
  String trackAlbum;
  String trackArtist;
  String trackYear;
  String trackShoutcast;
  String trackDescription;
  /**
   * Item whose details are being fetched; non-null from a track-info menu choice until the result
   * is shown or the lookup is cancelled. If saved while non-null, onCreate treats the dialog as
   * pending and loads the playlist with a max age of 0.
   */
  AudioItem gettingTrackInfo;
  /**
   * Running lookup task; the progress dialog's cancel listener and onDestroy cancel it and clear
   * the field.
   */
  TrackInfoTask infoLoader;

  /**
   * Compared in isNewHtml: a live stream whose uri equals this value is not queried again and gets
   * StationInfo.empty() instead. It is volatile, so a value written on another thread is seen by
   * the UI thread; it is saved and restored with the instance state.
   */
  volatile String lastBadHtml;

  /**
   * Set in onCreate from Playlist.isExpandable or restored from the bundle. When true, onStop
   * saves the playlist file, onRestart reloads or re-expands it, and onCreate loads it through the
   * playlist manager instead of building it.
   */
  private boolean playlistExpandable;
  /**
   * When true, track 0 is played once both the list and the service are present; onCreate sets it
   * false, and each auto-play path clears it after use.
   */
  private boolean autoPlayFirst;
  /**
   * True from onRetainCustomNonConfigurationInstance until the next onPause clears it.
   */
  private boolean retainingInstance;

  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;

  /**
   * Refresh menu item while the menu holds one, else null; startRefreshProgress falls back to the
   * showRefreshProgress flag when it is null.
   */
  private MenuItem refreshItem;
  /**
   * Remembers that the refresh spinner should run once the menu exists; onCreateOptionsMenu acts
   * on it and it is saved across recreation.
   */
  private boolean showRefreshProgress;
  /**
   * Keeps the refresh item in the options menu; set when the playlist is expandable.
   */
  private boolean needRefreshAction;

  /**
   * True while the track-info dialog should be on screen; cleared by the dialog's OK button or
   * cancel, and used to decide whether to refill the dialog and save its scroll offset.
   */
  boolean showingTrackInfo;
  private AudioCacheApi cacheHandle;

  /**
   * View references are found lazily by findViewById. onStop sets titleText and seekBar to null so
   * they are looked up again, and playTrack clears titleText so updateNowPlaying reloads the
   * title.
   */
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView titleText;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private ImageButton stopButton;

  /**
   * serviceBinding is set when bindService is called and serviceBound when the connection arrives;
   * onStart binds only when both are false, so a bind in progress is not repeated, and onStop
   * clears both after unbinding.
   */
  private boolean serviceBound = false;
  private boolean serviceBinding = false;

  /**
   * Gate the context menu entries; onCreateItemContextMenu adds an entry only for a true flag, and
   * onContextItemSelected checks the same flag again before acting.
   */
  private boolean ringtoneAllowed = false;
  private boolean notificationAllowed = false;
  private boolean alarmAllowed = false;
  private boolean shareAllowed = true;

  /**
   * shareVisible decides in onCreateOptionsMenu whether the share action stays; blinkVisible is
   * the next visibility the blink timer applies to the time text.
   */
  private boolean shareVisible = true;
  private boolean blinkVisible = false;

  /**
   * Created with the activity, so posted work runs on the thread the activity was built on; lookup
   * callbacks post through it to reach the dialogs.
   */
  private final Handler handler = new Handler();
  /**
   * Display rotation recorded at the end of onCreate.
   */
  private int lastRotation = -1;
  /**
   * Track index from the launching intent's AutoPlayTrack extra, -1 for none. Whichever of
   * onServiceConnected and refreshList first finds both the list and the service plays it and
   * resets it to -1.
   */
  private int autoPlayTrack = -1;


  /**
   * Builds the share text for one item: the title followed by whichever of album, artist and year
   * are non-empty in parentheses, then the uri for remote items, all passed through
   * R.string.listening_to. Example: title Song, album A, no artist, year 1999 gives Song (A,
   * 1999); an item without a title contributes its uri instead.
   */
  private String getListeningText(AudioItem item) {

    // Stays empty for a null item or one with neither title nor uri; the format string is applied
    // in every case.
    String listening = "";
    if (item != null) {
      String itemText = item.title;
      if (itemText != null && itemText.length() > 0) {
        String itemAlbum = item.album;
        String itemArtist = item.artist;
        String itemDate = item.year;
        boolean hasAlbum = itemAlbum != null && itemAlbum.length() > 0;
        boolean hasArtist = itemArtist != null && itemArtist.length() > 0;
        boolean hasDate = itemDate != null && itemDate.length() > 0;
        boolean hasExtra = hasAlbum || hasArtist || hasDate;
        // Only non-empty parts are joined, with ", " between them and no trailing comma: album B
        // plus artist C gives " (B, C)", artist C alone gives " (C)".
        if (hasExtra) {
          itemText += " (";
          if (hasAlbum) {
            itemText += itemAlbum;
            if (hasArtist) {
              itemText += ", " + itemArtist;
            }
            if (hasDate) {
              itemText += ", " + itemDate;
            }
          } else if (hasArtist) {
            itemText += itemArtist;
            if (hasDate) {
              itemText += ", " + itemDate;
            }
          } else if (hasDate) {
            itemText += itemDate;
          }

          itemText += ")";
        }

        // Remote items get their uri appended after a space so the shared text carries the stream
        // or file address.
        if (item.isRemote()) {
          if (itemText.length() > 0) {
            itemText += " ";
          }
          itemText += item.uri;
        }

        listening = itemText;
      } else {
        // Without a title, the uri alone is used, and an empty uri leaves the text empty.
        String uri = item.uri;
        if (uri != null && uri.length() > 0) {
          listening = item.uri;
        }
      }
    }
    return getString(R.string.listening_to, listening);
  }



  /**
   * Records the pending request first, because the permission result and the rationale dialog both
   * arrive later and read the type and position back from these fields. Without
   * WRITE_EXTERNAL_STORAGE it asks for it, after a rationale dialog when the platform says one
   * should be shown; with it, it maps the type to a RingtoneManager type, calls setRingtone and
   * clears the pending request.
   */
  private void setRingtoneOrRequest(int type, final int position) {
    pendingRequestCode = type;
    pendingRequestPosition = position;

    if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
        != PackageManager.PERMISSION_GRANTED) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
          android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        // Show an explanation to the user asynchronously -- don't block the thread!
        String message = getString(R.string.file_save_permission_request);

        showPermissionDialog(message, new DialogInterface.OnClickListener() {

          @Override
          public void onClick(DialogInterface dialog, int which) {
            switch (which) {
              case DialogInterface.BUTTON_POSITIVE:
                // The request code is the context type kept in pendingRequestCode, so
                // onRequestPermissionsResult can map it back to a ringtone type.
                ActivityCompat.requestPermissions(Radio131320.this,
                    new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
                    pendingRequestCode);
                break;

              case DialogInterface.BUTTON_NEGATIVE:
              default:
                // A declined rationale drops the pending request; no permission request is made.
                pendingRequestCode = -1;
                pendingRequestPosition = -1;
                break;
            }
          }
        }, new DialogInterface.OnCancelListener() {

          @Override
          public void onCancel(DialogInterface dialog) {
            pendingRequestCode = -1;
            pendingRequestPosition = -1;
          }
        });
      } else {
        // Request code equals the context type; the pending fields stay set until
        // onRequestPermissionsResult reads the position and clears them.
        ActivityCompat.requestPermissions(this,
            new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
      }
    } else {
      // Any type other than the three ringtone kinds does nothing here, and the pending request is
      // still cleared.
      switch (type) {
        case CONTEXT_RINGTONE:
          setRingtone(position, RingtoneManager.TYPE_RINGTONE);
          break;

        case CONTEXT_NOTIFICATION_SOUND:
          setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
          break;

        case CONTEXT_ALARM:
          setRingtone(position, RingtoneManager.TYPE_ALARM);
          break;
      }
      pendingRequestCode = -1;
      pendingRequestPosition = -1;
    }
  }


  /**
   * The assets file name is sent as the FILENAME extra for loading, expanding and saving;
   * PLAYLIST_PATH becomes the playlist id; the four resource ids name parallel arrays of track
   * files, titles, descriptions and types.
   */
  private static final String PLAYLIST_ASSETS_FILENAME = "Radio131320_playlist.json";
  private static final String PLAYLIST_PATH = "Radio131320/radio_playlist_515452_260045_131320";
  private static final int PLAYLIST_TRACK_FILES_RES_ID = R.array.Radio131320_track_files;
  private static final int PLAYLIST_TRACK_TITLES_RES_ID = R.array.Radio131320_track_titles;
  private static final int PLAYLIST_TRACK_DESCRIPTIONS_RES_ID = R.array.Radio131320_track_descriptions;
  private static final int PLAYLIST_TRACK_TYPES_RES_ID = R.array.Radio131320_track_types;


  /**
   * Asks the playlist manager service to load the playlist, passing the file name and the max age
   * as extras; the outcome returns as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
   * PlaylistManagerReceiver. onCreate passes one day (24 * 60 * 60 * 1000 = 86,400,000 ms) or 0
   * when the track-info dialog must be reshown.
   */
  private void loadPlaylistWithMaxAge(long maxAgeMillis) {
    Intent intent = new Intent("net.mivorio.dev260045.app515452.Radio131320.PlaylistManager.action.LOAD", null,
        this, Radio131320_PlaylistManager.class);
    intent.putExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.FILENAME", PLAYLIST_ASSETS_FILENAME);
    intent.putExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    startService(intent);
  }


  /**
   * Both buttons share one click listener, which tells them apart by the which argument;
   * dismissing with back goes to the cancel listener instead, so callers must reset pending state
   * in both.
   */
  private void showPermissionDialog(String message,
                                    DialogInterface.OnClickListener onClickListener,
                                    DialogInterface.OnCancelListener onCancelListener) {
    new AlertDialog.Builder(this)
      .setMessage(message)
      .setPositiveButton(android.R.string.ok, onClickListener)
      .setNegativeButton(android.R.string.cancel, onClickListener)
      .setOnCancelListener(onCancelListener)
      .create()
      .show();
  }


  /**
   * Lower-cases the literal and appends the suffix, giving "radio_event".
   */
  private static String getEventName() {
    return "Radio".toLowerCase() + "_event";
  }


  /**
   * Called from lookup callbacks that may run off the UI thread, so it clears the loader and
   * pending item at once and posts the dialog work to the handler. With station info, the title
   * becomes the item title, two line separators and the song title, and trackShoutcast gets five
   * lines of status, listeners, peak, maximum and bitrate; without it, only the item title and
   * description are shown.
   */
  void showTrackInfo(final AudioItem item, final StationInfo info) {
    infoLoader = null;
    gettingTrackInfo = null;
    if (handler != null) {
      handler.post(new Runnable() {

        @Override
        public void run() {
          // removeDialog discards the managed progress dialog, so the next
          // showDialog(DIALOG_GETTING_INFO) builds a fresh one through onCreateDialog.
          removeDialog(DIALOG_GETTING_INFO);
          String infoString = "";
          String title = item.title;
          // A null info, or the StationInfo.empty() object itself, skips the status lines and
          // leaves trackShoutcast empty, which hides that section.
          if (info != null && info != StationInfo.empty()) {
            String separator = System.getProperty("line.separator");
            String name = info.getSongTitle();
            // An empty song title keeps just the item title, without trailing separators.
            if (name.length() > 0) {
              title = item.title + separator + separator + name;
            } else {
              title = item.title;
            }

            // Any non-zero serverStatus counts as online; 0 counts as offline.
            String statusText = getString(info.serverStatus != 0 ? R.string.metadata_status_online
                                                               : R.string.metadata_status_offline);
            String currentListenersText =
                getString(R.string.metadata_current_listeners, info.currentListeners,
                    info.uniqueListeners);
            String peakListenersText =
                getString(R.string.metadata_peak_listeners, info.peakListeners);
            String maxListenersText =
                getString(R.string.metadata_max_listeners, info.maxListeners);
            String bitrateText = getString(R.string.metadata_bitrate, info.bitrate);

            // Example with line separator "\n": online status, listeners, peak, max and bitrate
            // texts joined give five lines in that fixed order.
            infoString = statusText + separator + currentListenersText + separator + peakListenersText
                         + separator + maxListenersText + separator + bitrateText;
          } else {
            title = item.title;
          }

          // Artist, album and year are blanked because station info carries none, so
          // onPrepareDialog hides those three rows.
          trackInfoTitle = title;
          trackArtist = "";
          trackAlbum = "";
          trackYear = "";
          trackShoutcast = infoString;
          trackDescription = item.description;
          trackInfoScrollY = 0;

          // Must be set before showDialog, because onPrepareDialog fills the view only while this
          // flag is true.
          showingTrackInfo = true;

          showDialog(DIALOG_TRACK_INFO);

          isNewHtml(item.uri);
        }
      });
    }
  }


  // The steps of a finished tag lookup, as the helpers take them: the loader and the pending
  // item are cleared, and the dialog opens at its top, as showTrackInfo does.
  void clearInfoLoader() {
    infoLoader = null;
  }


  void clearGettingTrackInfo() {
    gettingTrackInfo = null;
  }


  void resetTrackInfoScroll() {
    trackInfoScrollY = 0;
  }


  /**
   * False for a null uri or one equal to lastBadHtml; with lastBadHtml still null, any non-null
   * uri counts as new.
   */
  private boolean isNewHtml(String html) {
    return html != null && !html.equals(lastBadHtml);
  }


  /**
   * The play button shows unless the service is playing this screen's playlist, and the pause
   * button shows in exactly the opposite case. Example: the service playing another screen's
   * playlist still shows play here, since isPlayingThisPlaylist is false.
   */
  private void updatePlayButtons(boolean isPlaying) {
    boolean showPlay = !isPlaying || !isPlayingThisPlaylist();
    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      if (!showPlay) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (!showPlay) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }


  /**
   * Before Android M the permission is granted with the app, so this is always true there; from M
   * on Settings.System.canWrite decides.
   */
  private boolean canWriteSettings() {
    boolean canWrite = true;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      canWrite = Settings.System.canWrite(this);
    }
    return canWrite;
  }


  /**
   * Stores the pending request and asks the user to open the system screen that grants
   * WRITE_SETTINGS to this package. The answer returns through onActivityResult with
   * INTENT_REQUEST_ANDROID_WRITE_SYSTEM_PERMISSIONS, which re-checks canWriteSettings and then
   * continues with setRingtoneOrRequest.
   */
  private void requestWriteSettings(int type, final int position) {
    pendingRequestCode = type;
    pendingRequestPosition = position;

    String message = getString(R.string.write_settings_permission_request);

    showPermissionDialog(message, new DialogInterface.OnClickListener() {

      @Override
      public void onClick(DialogInterface dialog, int which) {
        switch (which) {
          case DialogInterface.BUTTON_POSITIVE:
            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            // The package uri makes the settings screen open on this app's own toggle.
            intent.setData(Uri.parse("package:net.mivorio.dev260045.app515452"));
            startActivityForResult(intent, INTENT_REQUEST_ANDROID_WRITE_SYSTEM_PERMISSIONS);
            break;

          case DialogInterface.BUTTON_NEGATIVE:
          default:
            pendingRequestCode = -1;
            pendingRequestPosition = -1;
            break;
        }
      }
    }, new DialogInterface.OnCancelListener() {

      @Override
      public void onCancel(DialogInterface dialog) {
        pendingRequestCode = -1;
        pendingRequestPosition = -1;
      }
    });
  }


  /**
   * Null or empty text shows nothing; otherwise the shared Toast's text is replaced and shown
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
   * Applies the mode to the screen's playlist and to the service's playlist, which may be the same
   * object, then stores its name under PLAYLIST_MODE so currentShuffleMode and later playlist
   * loads pick it up. The toast appears only for a non-empty message, so the menu paths pass null.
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
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", shuffleMode.name());
        // commit writes synchronously, so a currentShuffleMode call right after this reads the new
        // value.
        editor.commit();
      }
    }
    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }


  /**
   * Sets the repeat mode through the service's setter and on the screen's playlist, stores it
   * under REPEAT_MODE for getRepeatMode and playlist loads, and toasts a non-empty message.
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
    if (audioService != null) {
      audioService.setRepeatMode(repeatMode);
    }
    if (playlist != null) {
      playlist.repeatMode = repeatMode;
    }
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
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
   * Chooses the tint for the play, pause and stop buttons and the title and time texts. A color of
   * -1 takes the contrast color of the toolbar theme color, and if the theme attribute is missing
   * the previous controlColor is kept. textColor is then derived as the theme's tint of
   * controlColor, and only controlColor is applied to the views.
   */
  private void applyToolbarColor(int color) {
    if (color == -1) {
      // Use default accent color
      int themeId = ThemeUtil.getAttrResourceId(this, R.attr.toolbar_theme);
      if (themeId != 0) {
        int themeColor = ThemeUtil.getColor(this, themeId);
        color = controlColor = ThemeUtil.getContrastColor(themeColor);
      }
    } else {
      // An explicit color, such as a swatch text color, is used as is.
      controlColor = color;
    }

    textColor = controlColor;

    int themeId = ThemeUtil.getAttrResourceId(this, R.attr.toolbar_theme);
    if (themeId != 0) {
      int themeColor = ThemeUtil.getColor(this, themeId);
      textColor = ThemeUtil.getTintColor(themeColor, controlColor);
    }

    ImageView iv = (ImageView) findViewById(R.id.play);
    if (iv != null) {
      iv.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
    }

    iv = (ImageView) findViewById(R.id.pause);
    if (iv != null) {
      iv.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
    }

    TextView tv = (TextView) findViewById(R.id.track_title);
    if (tv != null) {
      tv.setTextColor(controlColor);
    }

    tv = (TextView) findViewById(R.id.time_current);
    if (tv != null) {
      tv.setTextColor(controlColor);
    }

    ImageView btn = (ImageView) findViewById(R.id.stop);
    if (btn != null) {
      btn.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
    }
  }


  /**
   * Reacts to player broadcasts only while the service is playing this screen's playlist; for any
   * other playlist it returns at once, so this screen's controls do not follow another screen's
   * playback.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if (!isPlayingThisPlaylist()) {
        return;
      }

      if ("net.mivorio.dev260045.app515452.broadcast.STATE_CHANGED".equals(action)) {
        String stateName = intent.getStringExtra("net.mivorio.dev260045.app515452.extra.STATE");
        intent.getIntExtra("net.mivorio.dev260045.app515452.extra.PLAYER_TYPE", 0);

        // The extra must be the name of a PlaybackState constant; valueOf throws for a null or
        // unknown name.
        AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
        switch (state) {
          default:
            break;

          // Stopped resets the seek bar and time to 0:00, shows play and starts the time blinking;
          // the title is cleared unless it already shows the no-track text.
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
              blinkTimer.start();
              currentTimeView.setVisibility(View.VISIBLE);
            }

            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
              setTitleText("");
            }
            break;

          // Paused shows play and stops the blink timer, so the time text keeps its last
          // visibility.
          case Paused:

            updatePlayButtons(false);

            if (blinkTimer != null) {
              blinkTimer.stop();
            }
            break;

          // Preparing shows the service's now-playing text and the pause button and resets
          // position to 0:00 while the time blinks.
          case Preparing:
            if (audioService != null) {
              setTitleText(audioService.getNowPlayingText());
            }

            updatePlayButtons(true);

            if (blinkTimer != null && currentTimeView != null) {
              blinkTimer.start();
              currentTimeView.setVisibility(View.VISIBLE);
            }

            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setTimeText("0:00");
            break;

          // Playing refreshes title and time through updateNowPlaying, which also schedules the
          // once-a-second progress update.
          case Playing:
            updateNowPlaying();

            updatePlayButtons(true);

            if (blinkTimer != null && currentTimeView != null) {
              blinkTimer.start();
              currentTimeView.setVisibility(View.VISIBLE);
            }
            break;
        }

        // Every state change redraws the rows so the adapter can show the new state on the
        // affected track.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else if ("net.mivorio.dev260045.app515452.broadcast.POSITION_CHANGED".equals(action)) {
        if (seekBar != null) {
          int position = intent.getIntExtra("net.mivorio.dev260045.app515452.extra.SEEK_POSITION", 0);
          seekBar.setProgress(position);
          setTimeText(TimeFormatter.format(position));
        } else {
          int position = intent.getIntExtra("net.mivorio.dev260045.app515452.extra.SEEK_POSITION", 0);
          setTimeText(TimeFormatter.format(position));
        }
      } else if ("net.mivorio.dev260045.app515452.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String text = intent.getStringExtra("net.mivorio.dev260045.app515452.extra.NOW_PLAYING_TEXT");
        // An empty text becomes the no-track string. A non-empty text is blanked while the service
        // is stopped, unless the title already shows the no-track string; for example, stopped
        // with title Song and new text Song gives "".
        if (text == null || text.length() == 0) {
          text = getString(R.string.no_track);
        } else {
          // Suppress showing current track text if state is stopped
          if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
              text = "";
            }
          }
        }
        setTitleText(text);
      } else if ("net.mivorio.dev260045.app515452.broadcast.TRACK_CHANGED".equals(action)) {
      } else if ("net.mivorio.dev260045.app515452.broadcast.ERROR".equals(action)) {
        // A null error message leaves the title unchanged.
        String message = intent.getStringExtra("net.mivorio.dev260045.app515452.extra.ERROR_MESSAGE");
        if (message != null) {
          setTitleText(message);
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
   * On connection it fetches the service through the binder, refreshes the now-playing views and,
   * if paused on this playlist, stops the blink. It then reconciles playlists: a service with no
   * list or an empty one gets this screen's list; a service holding the same list is kept and its
   * object adopted here and in the adapter; a different list on the service is left alone. Finally
   * any pending auto-play runs.
   */
  private ServiceConnection serviceConnection = new ServiceConnection() {

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
      ServiceBinder binder = (ServiceBinder) service;
      audioService = (AudioService) binder.serviceRef.get();
      serviceBound = true;

      updateNowPlaying();

      if (audioService != null && isPlayingThisPlaylist()) {
        if (audioService.getState() == AudioService.PlaybackState.Paused) {
          if (blinkTimer != null) {
            blinkTimer.stop();
          }
        }
      }

      if (playlist != null && audioService != null) {
        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist == null || servicePlaylist.size() == 0) {
          // There is a playlist but service does not have it
          audioService.setPlaylist(playlist);
          audioService.playerType = 3;
          audioService.setAutoResume(false);
        } else if (playlist.isSameAs(servicePlaylist)) {
          // Adopting the service's object lets the screen and the player share one current index
          // and state instead of two copies.
          playlist = servicePlaylist;
          audioService.playerType = 3;
          audioService.setAutoResume(false);
          PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
          if (adapter != null) {
            adapter.setPlaylist(servicePlaylist);
          }
        }

        // A requested index wins over auto-play-first; both flags are cleared after use, so
        // reconnecting does not replay.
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


    // Only the flag is cleared; the audioService reference stays until onDestroy.
    @Override
    public void onServiceDisconnected(ComponentName name) {
      serviceBound = false;
    }
  };


  /**
   * Looks the time view up only once it is null and writes the text when the view exists.
   */
  private void setTimeText(String text) {
    if (currentTimeView == null) {
      currentTimeView = (TextView) findViewById(R.id.time_current);
    }

    if (currentTimeView != null) {
      currentTimeView.setText(text);
    }
  }


  /**
   * On connection it keeps the service, calls switchFile and mergeFile with the two cache file
   * names, and only then starts the sync, so the sync runs after both calls.
   */
  private ServiceConnection cacheConnection = new ServiceConnection() {

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
      ServiceBinder binder = (ServiceBinder) service;
      audioCacheService = (AudioCacheService) binder.serviceRef.get();

      cacheBound = true;

      audioCacheService.switchFile("audio_cache.dat");
      audioCacheService.mergeFile("Radio131320_cache.dat");
      startCacheSync();
    }


    @Override
    public void onServiceDisconnected(ComponentName name) {
      // The audioCacheService reference is kept; only the flag and cacheHandle are cleared.
      cacheBound = false;
      cacheHandle = null;
    }
  };


  /**
   * Sets the current index on the screen's playlist, reads the item back from the adapter, and
   * only when both the item and the service exist hands the playlist to the service and starts its
   * play action with TRACK_INDEX. An index the adapter does not resolve to an item does nothing
   * beyond setting the index.
   */
  private void playTrack(int index) {
    if (playlist != null) {
      playlist.setCurrentIndex(index);
    }
    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    AudioItem item = null;
    if (adapter != null) {
      item = (AudioItem) adapter.getItem(index);
    }
    if (item != null && audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.playerType = 3;
      audioService.setAutoResume(false);
      Intent intent = new Intent(audioService.getPlayAction(), null,
          this, audioService.getClass());
      intent.putExtra("net.mivorio.dev260045.app515452.extra.TRACK_INDEX", index);
      startService(intent);

      // Clearing titleText makes the next updateNowPlaying look up the title view and set the
      // service's now-playing text.
      titleText = null;
      // Binds again when not bound, for example after the service disconnected; otherwise
      // refreshes the views at once.
      if (!serviceBound) {
        serviceBinding = true;
        bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
      } else {
        updateNowPlaying();
      }
    }
  }


  /**
   * Created in an instance initializer; each tick shows or hides the time text in turn, making it
   * flash while stopped, preparing or playing until stop is called.
   */
  private BlinkTimer blinkTimer;

  {
    blinkTimer = new BlinkTimer(new Runnable() {

      @Override
      public void run() {
        if (currentTimeView != null) {
          currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
          blinkVisible = !blinkVisible;
        }
      }
    });
  }


  /**
   * statusText is stored even when the view is missing, so onSaveInstanceState keeps the last
   * title across recreation.
   */
  private void setTitleText(String text) {
    statusText = text;
    if (titleText == null) {
      titleText = (TextView) findViewById(R.id.track_title);
    }

    if (titleText != null) {
      titleText.setText(text);
    }
  }


  /**
   * Sets the track as ringtone, notification sound or alarm sound, or shows why this is not possible.
   * A ringtone can't be set on a device without telephony.
   * 
   * @param position Playlist position to get track
   * @param type Ringtone type constant: RingtoneManager.TYPE_NOTIFICATION,
   *        RingtoneManager.TYPE_RINGTONE etc.
   */
  private void setRingtone(int position, int type) {
    // Needs mounted external storage; otherwise a toast names the ringtone type that could not be
    // set.
    if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
      Playlist songList = this.playlist;
      AudioItem item = null;
      if (songList != null) {
        if (songList.isValidIndex(position)) {
          item = songList.getItem(position);
        }
        if (item != null) {
          // Live streams can't become ringtones, notification sounds or alarms.
          if (!item.trackType.isLiveStream()) {
            // A device without telephony can still set notification and alarm sounds; only
            // TYPE_RINGTONE is refused there.
            if (hasTelephony() || type != RingtoneManager.TYPE_RINGTONE) {
              // The item, the playlist folder and the type go to SetRingtoneService, whose result
              // is broadcast to SetRingtoneReceiver.
              Intent intent = new Intent(this, SetRingtoneService.class);
              intent.putExtra("net.mivorio.dev260045.app515452.SetRingtoneService.AUDIO_ITEM", item);
              intent.putExtra("net.mivorio.dev260045.app515452.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
              intent.putExtra("net.mivorio.dev260045.app515452.SetRingtoneService.RINGTONE_TYPE", type);
              startService(intent);
            } else {
              Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                  Toast.LENGTH_LONG).show();
            }
          } else {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
          }
        } else {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
          getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
    }
  }


  /**
   * Maps the three RingtoneManager types to their display names; any other type throws
   * IllegalArgumentException. setRingtone receives only these three from its callers.
   */
  private String getRingtoneTypeName(int type) {
    int nameId;
    switch (type) {
      case RingtoneManager.TYPE_RINGTONE:
        nameId = R.string.ringtone;
        break;

      case RingtoneManager.TYPE_NOTIFICATION:
        nameId = R.string.notification_sound;
        break;

      case RingtoneManager.TYPE_ALARM:
        nameId = R.string.alarm_sound;
        break;

      default:
        throw new IllegalArgumentException("Invalid type: " + type);
    }
    return getString(nameId);
  }


  /**
   * Registered in onStart for the RINGTONE_SET and ERROR actions of SetRingtoneService and
   * unregistered in onStop.
   */
  public class SetRingtoneReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("net.mivorio.dev260045.app515452.SetRingtoneService.RINGTONE_SET".equals(action)) {
      } else if ("net.mivorio.dev260045.app515452.SetRingtoneService.ERROR".equals(action)) {
      }
    }
  }


  /**
   * Receives the playlist manager's results. LOADED and EXPANDED take the manager's current
   * playlist, apply the saved repeat and shuffle modes, hand it to the service and redraw the
   * list; LOADED also saves the file and refreshes playback views. NOT_LOADED starts an expansion
   * instead, and EXPANDED or an expansion error stops the refresh spinner.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if ("net.mivorio.dev260045.app515452.Radio131320.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        Playlist loadedPlaylist;
        {
          // Computed before the playlist field is replaced, so it compares the service's list with
          // the old list; a service with no list counts as the same, and no service counts as
          // different.
          boolean playerIsSamePlaylist = audioService != null && (audioService.getPlaylist() == null
                                         || audioService.getPlaylist().isSameAs(playlist));

          // Loaded playlists take the saved repeat and shuffle modes, not the file's.
          Playlist.RepeatMode loadedPlaylistRepeatMode = getRepeatMode();
          Playlist.ShuffleMode loadedPlaylistShuffleMode = currentShuffleMode();

          // The manager passes the loaded list through its static current playlist; a null leaves
          // the screen's list unchanged.
          loadedPlaylist = Radio131320_PlaylistManager.getCurrentPlaylist();
          if (loadedPlaylist != null) {
            playlist = loadedPlaylist;

            playlist.repeatMode = loadedPlaylistRepeatMode;
            playlist.shuffleMode = loadedPlaylistShuffleMode;

            applyPlaylistToService(playlist);
            refreshList();

            // Writes the list back through the manager, which sets the manager's current playlist
            // to it first.
            savePlaylistFile();

            if (playerIsSamePlaylist) {
              audioService.setPlaylist(playlist);
              audioService.playerType = 3;
            }

            updateNowPlaying();

            if (audioService != null && isPlayingThisPlaylist()) {
              if (audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                  blinkTimer.stop();
                }
              }
            }
          }
        }
      } else if ("net.mivorio.dev260045.app515452.Radio131320.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
          .equals(action)) {
        // No stored list could be used, so the list is rebuilt from the resource arrays through an
        // expansion.
        expandPlaylist();
      } else if ("net.mivorio.dev260045.app515452.Radio131320.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
          .equals(action)) {
        boolean playerIsSamePlaylist = audioService != null && (audioService.getPlaylist() == null
                                       || audioService.getPlaylist().isSameAs(playlist));
        Playlist.RepeatMode loadedPlaylistRepeatMode = getRepeatMode();
        Playlist.ShuffleMode loadedPlaylistShuffleMode = currentShuffleMode();

        // Retrieve the track list
        Playlist loadedPlaylist = Radio131320_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null) {
          playlist = loadedPlaylist;

          playlist.repeatMode = loadedPlaylistRepeatMode;
          playlist.shuffleMode = loadedPlaylistShuffleMode;

          applyPlaylistToService(playlist);
          refreshList();

          if (playerIsSamePlaylist) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }
        }
        // Stops the spinner even when no list came back.
        stopRefreshProgress();
      } else if ("net.mivorio.dev260045.app515452.Radio131320.PlaylistManager.broadcast.PLAYLIST_SAVED"
          .equals(action)) {
        // Do nothing
      } else if ("net.mivorio.dev260045.app515452.Radio131320.PlaylistManager.broadcast.ERROR".equals(action)) {
        String stateName = intent.getStringExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.STATUS");
        if (stateName != null) {
          // The STATUS extra must name a PlaylistStatus constant; only ERROR_EXPANDING changes the
          // screen, by stopping the spinner.
          PlaylistStatus status = PlaylistStatus.valueOf(stateName);
          switch (status) {
            default:
              break;

            case ERROR_SAVING:
              break;

            case ERROR_LOADING:
              break;

            case ERROR_EXPANDING:
              stopRefreshProgress();
              break;
          }
        }
      }
    }
  }


  /**
   * Seeds the manager with an empty playlist that carries this screen's id, saved shuffle mode and
   * owner class, then sends the four resource ids and the file name with SAVE_AFTER_EXPANDING so
   * the manager fills and stores it. The answer returns as PLAYLIST_EXPANDED or ERROR, which stop
   * the spinner started at the end.
   */
  private void expandPlaylist() {
    Intent intent = new Intent("net.mivorio.dev260045.app515452.Radio131320.PlaylistManager.action.EXPAND", null,
        getApplicationContext(), Radio131320_PlaylistManager.class);

    Playlist.Builder builder = new Playlist.Builder(Radio131320.this);
    builder.id = PLAYLIST_PATH;
    builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
    builder.shuffleMode = currentShuffleMode();
    // Repeat mode starts OFF here; the receiver replaces it with the saved mode once the expanded
    // list arrives.
    builder.repeatMode = Playlist.RepeatMode.OFF;
    builder.ownerClassName = Radio131320.this.getClass().getName();

    Radio131320_PlaylistManager.setCurrentPlaylist(builder.build());

    intent.putExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.FILES_RES_ID",
        PLAYLIST_TRACK_FILES_RES_ID);
    intent.putExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.TITLES_RES_ID",
        PLAYLIST_TRACK_TITLES_RES_ID);
    intent.putExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
        PLAYLIST_TRACK_DESCRIPTIONS_RES_ID);
    intent.putExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.TRACK_TYPES_RES_ID",
        PLAYLIST_TRACK_TYPES_RES_ID);
    intent.putExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.FILENAME", PLAYLIST_ASSETS_FILENAME);
    intent.putExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);

    startRefreshProgress();
  }


  /**
   * Hands a newly loaded playlist to the audio service, keeping the service's current track and
   * playback state when it is playing the same playlist.
   */
  private void applyPlaylistToService(Playlist newPlaylist) {
    // A service with no list just receives the new one. When the service's list matches the
    // screen's list, only the player state is copied over; a service list unrelated to the new one
    // makes the method return without handing anything over.
    if (audioService != null && newPlaylist != null) {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null) {
        // Called before matches and isSameAs compare the playlists.
        Playlist.ensureInitialized();
        if (!servicePlaylist.matches(playlist)) {
          if (!servicePlaylist.isSameAs(newPlaylist)) {
            return;
          }
          // Keeps the service's current index when the item there is still the item the service is
          // playing; otherwise the playing item is looked up in the new list, first as an item and
          // then by its uri, and -1 when nothing is playing.
          int index = servicePlaylist.getCurrentIndex();
          if (index == -1
              || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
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
          // Example: the service was at index 4 but its playing track is at index 2 of the new
          // list, so the new list's current index becomes 2; an index not found stays unset.
          if (newPlaylist.isValidIndex(index)) {
            newPlaylist.setCurrentIndex(index);
          }
        }
        // The new list records the service's state so its rows and saveListState reflect playback.
        newPlaylist.playerState = audioService.getState();
      }
      audioService.setPlaylist(newPlaylist);
      audioService.playerType = 3;
    }
  }


  private void refreshList() {
    // Returns while onCreate has not set up the list view yet; the playlist stays in the field and
    // is shown on a later call.
    if (recyclerView == null) {
      return;
    }

    // The adapter is created once with this screen as its listeners and later only given the new
    // playlist, which keeps its row views.
    if (recyclerView.getAdapter() == null) {
      PlaylistAdapter adapter = new PlaylistAdapter(this,
          this, this, playlist, R.layout.audio_list_row_radio131320);
      recyclerView.setAdapter(adapter);
    } else {
      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }
    // The list changed, so cache records are re-checked against it.
    startCacheSync();

    SharedPreferences prefs = getPreferences(0);
    if (prefs != null) {
      // Restore scroll position
      int position = 0;
      // Restores the scroll position that saveListState stored under listIndex, defaulting to the
      // top.
      position = prefs.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(position);
      }
    }

    // Play a pending auto-play track
    if (playlist != null && audioService != null) {
      // Auto-play starts only when the service is stopped, or paused on a different playlist, so
      // it never interrupts playback of this list; the pending flags are cleared either way.
      if (autoPlayTrack >= 0) {
        boolean playingNewPlaylist = !playlist.isSameAs(audioService.getPlaylist());
        if (audioService.isStopped() || (audioService.isPaused() && playingNewPlaylist)) {
          playTrack(autoPlayTrack);
        }
        autoPlayTrack = -1;
        autoPlayFirst = false;
      } else if (autoPlayFirst) {
        boolean playingNewPlaylist = !playlist.isSameAs(audioService.getPlaylist());
        if (audioService.isStopped() || (audioService.isPaused() && playingNewPlaylist)) {
          playTrack(0);
        }
        autoPlayFirst = false;
      }
    }
  }


  /**
   * Brings the cache records in line with the list, once both the list and the cache service are
   * there.
   */
  private void startCacheSync() {
    if (playlist != null && audioCacheService != null) {
      // Cancelling the older task stops its loop at the next isCancelled check so only the newest
      // one finishes.
      if (cacheSyncTask != null) {
        cacheSyncTask.cancel(true);
      }
      cacheSyncTask = new CacheSyncTask();
      // The task reads the activity's playlist and both services, so the activity must be set
      // before execute.
      cacheSyncTask.activity = this;
      cacheSyncTask.execute();
    }
  }


  /**
   * Shared preferences file, in private mode 0, holding the shuffle and repeat modes; the list
   * position is kept in the activity's own getPreferences file instead.
   */
  private SharedPreferences getPrefs() {
    return getSharedPreferences("net.mivorio.dev260045.app515452.AudioActivity", 0);
  }


  /**
   * The mode that setShuffleMode saved under PLAYLIST_MODE; without one, the playlist's, then the
   * service's, then SEQUENTIAL.
   */
  private Playlist.ShuffleMode currentShuffleMode() {
    String savedMode = getPrefs().getString("PLAYLIST_MODE", null);
    // A stored name must be a ShuffleMode constant, since valueOf throws otherwise.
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
  private Playlist.RepeatMode getRepeatMode() {
    String savedMode = getPrefs().getString("REPEAT_MODE", null);
    // A stored name must be a RepeatMode constant; no stored value gives OFF.
    return savedMode != null ? Playlist.RepeatMode.valueOf(savedMode) : Playlist.RepeatMode.OFF;
  }


  /**
   * Stores the first fully visible row under listIndex, or 0 when no row is fully visible, plus
   * the playlist's player state and current track, all in the activity's own preferences. Called
   * from onPause and before a manual refresh.
   */
  private void saveListState() {
    if (layoutManager != null) {
      int position = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (position == -1) {
        position = 0;
      }

      SharedPreferences prefs = getPreferences(0);
      if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
          // Save scroll position
          editor.putInt("listIndex", position);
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
   * True only when both the service and a playlist exist and the service's playlist is the same as
   * this screen's, as decided by isSameAs.
   */
  private boolean isPlayingThisPlaylist() {
    return audioService != null && playlist != null
           && playlist.isSameAs(audioService.getPlaylist());
  }


  private void savePlaylistFile() {
    // Save the playlist in json form in the app's private files
    Intent intent = new Intent("net.mivorio.dev260045.app515452.Radio131320.PlaylistManager.action.SAVE", null, this,
        Radio131320_PlaylistManager.class);
    // The list itself travels through the manager's static current playlist, set before the SAVE
    // intent is sent.
    intent.putExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.FILENAME", PLAYLIST_ASSETS_FILENAME);
    Radio131320_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }


  /**
   * A missing TelephonyManager counts as telephony present; only a reported PHONE_TYPE_NONE, as on
   * a device with no phone radio, gives false.
   */
  private boolean hasTelephony() {
    TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }


  /**
   * With a refresh item present its action view is expanded to show progress; without one the
   * request is remembered and onCreateOptionsMenu starts it once the item exists.
   */
  private void startRefreshProgress() {
    if (refreshItem != null) {
      MenuItemCompat.expandActionView(refreshItem);
      showRefreshProgress = false;
    } else {
      showRefreshProgress = true;
    }
  }


  /**
   * Clears the remembered request in every case, so a spinner never starts later for a finished
   * refresh.
   */
  private void stopRefreshProgress() {
    if (refreshItem != null) {
      MenuItemCompat.collapseActionView(refreshItem);
    }
    showRefreshProgress = false;
  }


  /**
   * Inflates the control bar, wires the buttons and list, restores saved state, then gets the
   * playlist in one of three ways: reconnecting to a load or expansion already running, asking the
   * manager to load an expandable list, or building a plain list from the resource arrays. Finally
   * it fixes the volume stream, loads the content ad, records the rotation and applies the default
   * control tint.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    broadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Radio131320_activity_title);

    ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
    if (stub != null) {
      stub.setLayoutResource(R.layout.radio_controls);
      // With View.NO_ID the inflated layout keeps its own root id instead of taking the stub's.
      stub.setInflatedId(View.NO_ID);
      View inflated = stub.inflate();
      if (inflated == null) {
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

    // True when the saved state shows the track-info dialog open or a lookup pending; it forces a
    // fresh playlist load below.
    boolean trackInfoPending = false;
    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
      trackInfoPending = showingTrackInfo;
      lastBadHtml = savedInstanceState.getString(STATE_LAST_BAD_HTML);
      gettingTrackInfo = (AudioItem) savedInstanceState.getParcelable(STATE_GETTING_TRACK_INFO);
      if (gettingTrackInfo != null) {
        trackInfoPending = true;
      }
      trackInfoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
      trackAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
      trackArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
      trackYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
      trackShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
      trackDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
      trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);
      statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
      if (statusText != null) {
        // The restored text goes straight to the title view so it shows before the service
        // reconnects.
        setTitleText(statusText);
      }
      showRefreshProgress =
          savedInstanceState.getBoolean(STATE_START_PROGRESS_WHEN_ACTION_READY);

      needRefreshAction = savedInstanceState.getBoolean(STATE_NEED_REFRESH_ACTION);
      playlistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_IS_EXPANDABLE);
    }

    Intent intent = getIntent();
    // The intent's auto-play index is honored only on a fresh start, so recreation after rotation
    // does not start the track again.
    if (intent != null && savedInstanceState == null) {
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }

    autoPlayFirst = false;

    // A load or expansion is already running, so no new one is started; its broadcast reaches the
    // receiver registered in onStart.
    if (Radio131320_PlaylistManager.isLoadingOrExpanding(this)) {
      // Activity was probably rotated, reconnect to PlaylistManager and get track list
      if (savedInstanceState == null) {
        playlistExpandable =
            Playlist.isExpandable(this, PLAYLIST_TRACK_TYPES_RES_ID, PLAYLIST_TRACK_FILES_RES_ID);
        needRefreshAction = playlistExpandable;
      }
      if (Radio131320_PlaylistManager.isExpanding(this)) {
        startRefreshProgress();
      }
    } else {
      playlistExpandable =
          Playlist.isExpandable(this, PLAYLIST_TRACK_TYPES_RES_ID, PLAYLIST_TRACK_FILES_RES_ID);
      if (playlistExpandable) {
        needRefreshAction = true;
        // 24 * 60 * 60 * 1000 = 86,400,000 ms, well within int range before widening to long.
        long maxAge = 24 * 60 * 60 * 1000;
        // A max age of 0 is passed when the track-info dialog is shown or pending.
        if (showingTrackInfo || trackInfoPending) {
          maxAge = 0;
        }
        loadPlaylistWithMaxAge(maxAge);
      } else {
        // A list that is not expandable is built at once from the four parallel arrays and shown,
        // with no manager involved.
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.id = PLAYLIST_PATH;
        builder = builder.addTracks(this, PLAYLIST_TRACK_FILES_RES_ID,
            PLAYLIST_TRACK_TITLES_RES_ID, PLAYLIST_TRACK_DESCRIPTIONS_RES_ID,
            PLAYLIST_TRACK_TYPES_RES_ID);
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = currentShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = Radio131320.this.getClass().getName();

        playlist = builder.build();

        refreshList();
      }
    }

    // The hardware volume keys control the music stream while this screen is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    AdManager.loadContentAd(this,
        (LinearLayout) findViewById(R.id.contentAdLayout));

    WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
    Display display = wm.getDefaultDisplay();
    if (display != null) {
      lastRotation = display.getRotation();
    }

    // -1 selects the theme-based default tint until onToolbarSwatchReady supplies a swatch color.
    applyToolbarColor(-1);
  }


  /**
   * Runs the cache reconciliation off the UI thread and reports whether any record changed. With
   * the audio service present it also restarts queued downloads, stops stale playing states and
   * mirrors the player state of the current track; without it, only downloaded and pinned records
   * are checked. onPostExecute redraws the rows when something changed.
   */
  final class CacheSyncTask extends AsyncTask {

    Radio131320 activity;

    @Override
    protected void onCancelled() {
    }


    @Override
    protected Object doInBackground(Object[] params) {
      Playlist syncPlaylist = activity.playlist;
      boolean changed = false;
      if (syncPlaylist != null && activity.audioCacheService != null) {
        boolean allowCache = CachePolicy.isCacheEnabled();
        boolean allowDownload = CachePolicy.isQueueEnabled();
        if (activity.audioService != null) {
          boolean playerIsSamePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
          // When another playlist is playing, an empty item is compared instead, so no row here
          // counts as current.
          AudioItem currentItem =
              playerIsSamePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
          int n = activity.playlist.size();
          for (int i = 0; i < n && !isCancelled(); ++i) {
            AudioItem item = activity.playlist.getItem(i);
            if (item != null) {
              String uri = item.uri;

              boolean isCurrentItem = item.isSameTrack(currentItem);

              if (activity.audioCacheService.hasItem(uri)) {
                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                // A pinned record stays pinned only if caching is allowed and its cached file
                // exists; for example, with caching turned off every pinned record is unpinned.
                if (cacheItem.downloaded) {
                  boolean keepExtraPinCopy = allowCache && activity.audioCacheService != null
                                             && cacheItem.fileName != null
                                             && cacheItem.fileName.length() > 0
                                             && new File(
                      activity.audioCacheService.getCachePath(cacheItem.fileName))
                        .exists();
                  if (!keepExtraPinCopy) {
                    // Cached file is gone or caching is not allowed: unpin
                    activity.audioCacheService.setDownloaded(uri, false);
                    changed = true;
                  }
                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  boolean keepCopy = allowCache && activity.audioCacheService != null
                                     && cacheItem.fileName != null
                                     && cacheItem.fileName.length() > 0
                                     && new File(
                      activity.audioCacheService.getCachePath(cacheItem.fileName))
                        .exists();
                  if (keepCopy) {
                    activity.audioCacheService.setDownloaded(uri, true);
                  } else {
                    activity.audioCacheService.setStatus(uri,
                        CacheItem.CacheState.NONE);
                  }
                  changed = true;
                }

                // Restart queued downloads, stop stale playing states
                CacheItem.CacheState state = cacheItem.state;
                // Queued records resume downloading only when downloads are allowed and the track
                // is downloadable and not a live stream.
                if (allowDownload && state == CacheItem.CacheState.QUEUED) {
                  if (item.isDownloadable() && !item.trackType.isLiveStream()) {
                    activity.audioCacheService.downloadFile(item.uri);
                  }
                } else if (state == CacheItem.CacheState.PLAYING
                           || state == CacheItem.CacheState.STREAMING) {
                  if (!playerIsSamePlaylist || !isCurrentItem) {
                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                    changed = true;
                  }
                }
              }

              // Mirror the service's state for the current track
              if (playerIsSamePlaylist && isCurrentItem) {
                // A playing current track is marked STREAMING or PLAYING by isStreaming, a paused
                // one PAUSED; a stopped one is left as it is.
                if (activity.audioService.isPlaying()) {
                  activity.audioCacheService.setStatus(uri, activity.audioService.isStreaming()
                          ? CacheItem.CacheState.STREAMING
                          : CacheItem.CacheState.PLAYING);
                  changed = true;
                } else if (activity.audioService.isPaused()) {
                  activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                  changed = true;
                }
              }
            }
          }
        } else {
          int n = activity.playlist.size();
          for (int i = 0; i < n && !isCancelled(); ++i) {
            AudioItem item = activity.playlist.getItem(i);
            if (item != null) {
              String uri = item.uri;
              if (activity.audioCacheService.hasItem(uri)) {
                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                if (cacheItem.downloaded) {
                  boolean keepExtraPinCopy = allowCache && activity.audioCacheService != null
                                             && cacheItem.fileName != null
                                             && cacheItem.fileName.length() > 0
                                             && new File(
                      activity.audioCacheService.getCachePath(cacheItem.fileName))
                        .exists();
                  if (!keepExtraPinCopy) {
                    // Cached file is gone or caching is not allowed: unpin
                    activity.audioCacheService.setDownloaded(uri, false);
                    changed = true;
                  }
                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  boolean keepCopy = allowCache && activity.audioCacheService != null
                                     && cacheItem.fileName != null
                                     && cacheItem.fileName.length() > 0
                                     && new File(
                      activity.audioCacheService.getCachePath(cacheItem.fileName))
                        .exists();
                  if (keepCopy) {
                    activity.audioCacheService.setDownloaded(uri, true);
                  } else {
                    activity.audioCacheService.setStatus(uri,
                        CacheItem.CacheState.NONE);
                  }
                  changed = true;
                }
              }
            }
          }
        }
      } else if (activity.playlist != null) {
        AudioCacheService service = activity.audioCacheService;
      }
      // Boxed because the raw AsyncTask result type is Object.
      return new Boolean(changed);
    }


    @Override
    protected void onPostExecute(Object result) {
      Boolean changed = (Boolean) result;

      if (isCancelled()) {
        return;
      }

      // Only a change redraws the rows, so an unchanged cache costs no list refresh.
      if (changed && activity.recyclerView != null) {
        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }


  /**
   * Reads the player mode, binds the audio service with a START intent and PLAYER_TYPE 3 and the
   * cache service, registers the three receivers with the local broadcast manager, then refreshes
   * the playback views. Every step is guarded, so calling it again before onStop binds or
   * registers nothing twice.
   */
  @Override
  protected void onStart() {
    super.onStart();

    streamMode = PodcastPreferences.getPlayerMode(this);

    // Binding both guards against a second bind while the first connection has not yet arrived.
    if (!serviceBound && !serviceBinding) {
      serviceBinding = true;
      Intent intent = new Intent("net.mivorio.dev260045.app515452.audio.action.START", null,
          this, AudioService.class);
      intent.putExtra("net.mivorio.dev260045.app515452.extra.PLAYER_TYPE", 3);
      bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }
    if (!cacheBound) {
      bindService(new Intent("net.mivorio.dev260045.app515452.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
    }

    // Receivers are registered locally, so only broadcasts sent through LocalBroadcastManager in
    // this process reach them; onStop unregisters them and sets them to null.
    if (audioReceiver == null) {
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
      IntentFilter filter = new IntentFilter(
          "net.mivorio.dev260045.app515452.Radio131320.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("net.mivorio.dev260045.app515452.Radio131320.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("net.mivorio.dev260045.app515452.Radio131320.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("net.mivorio.dev260045.app515452.Radio131320.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("net.mivorio.dev260045.app515452.Radio131320.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null) {
        broadcastManager.registerReceiver(playlistReceiver, filter);
      }
    }

    updateNowPlaying();
  }


  @Override
  protected void onResume() {
    super.onResume();
  }


  /**
   * Refreshes only for the service playing this screen's playlist. An active service sets the
   * title when no title view is cached yet and the time from its position, 0:00 for -1, and a
   * playing one schedules progressRunnable one second later; an inactive one shows 0:00. The
   * buttons are updated last.
   */
  private void updateNowPlaying() {
    if (audioService != null && isPlayingThisPlaylist()) {
      if (audioService.isActive()) {
        if (titleText == null) {
          setTitleText(audioService.getNowPlayingText());
        }

        int position = audioService.getPosition();
        String text;
        if (position != -1) {
          text = TimeFormatter.format(position);
        } else {
          text = "0:00";
        }
        setTimeText(text);
        if (audioService.isPlaying()) {
          if (currentTimeView != null) {
            currentTimeView.postDelayed(progressRunnable, 1000);
          }
        }
      } else {
        setTimeText("0:00");
      }

      updatePlayButtons(audioService.isPlaying());
    }
  }


  /**
   * Polls the service once a second while it plays, putting the position on the seek bar when
   * found and on the time text; a position of -1 shows 0:00. It reposts itself only while playing,
   * so it stops on its own after pause or stop.
   */
  private Runnable progressRunnable = new Runnable() {

    @Override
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
            seekBar.postDelayed(progressRunnable, 1000);
          }
        } else {
          int position = audioService.getPosition();
          if (position != -1) {
            setTimeText(TimeFormatter.format(position));
          } else {
            setTimeText("0:00");
          }
          if (audioService.isPlaying()) {
            currentTimeView.postDelayed(progressRunnable, 1000);
          }
        }
      }
    }
  };


  @Override
  protected void onPause() {
    super.onPause();

    // Scroll position and current track are saved on each pause so refreshList can restore them.
    saveListState();
    retainingInstance = false;
  }


  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    // Marks that the activity is being recreated for a configuration change; onPause clears it
    // again.
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }


  @Override
  protected void onStop() {
    super.onStop();

    // An expandable list is written back unless the manager is already saving or expanding it.
    if (playlistExpandable && !Radio131320_PlaylistManager.isSavingOrExpanding(this)) {
      savePlaylistFile();
    }

    // The sync task holds the activity, so it is cancelled before the services it reads are
    // unbound.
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

    // Cached views are dropped so the next start looks them up again, and any refresh spinner is
    // stopped.
    titleText = null;
    seekBar = null;
    stopRefreshProgress();
  }


  @Override
  protected void onDestroy() {
    // A running lookup is cancelled so its callback does not open dialogs for a destroyed screen.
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


  @Override
  public void onSaveInstanceState(Bundle state) {
    super.onSaveInstanceState(state);

    if (gettingTrackInfo != null) {
      state.putParcelable(STATE_GETTING_TRACK_INFO, gettingTrackInfo);
    }
    state.putString(STATE_LAST_BAD_HTML, lastBadHtml);
    state.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);

    // The scroll offset is read from the live dialog view only while the dialog shows; otherwise
    // no offset is stored and onCreate gets 0.
    if (showingTrackInfo && trackInfoView != null) {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null) {
        trackInfoScrollY = scrollView.getScrollY();
        state.putInt(STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
      }
    }

    state.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
    state.putString(STATE_TRACK_INFO_ALBUM, trackAlbum);
    state.putString(STATE_TRACK_INFO_ARTIST, trackArtist);
    state.putString(STATE_TRACK_INFO_YEAR, trackYear);
    state.putString(STATE_TRACK_INFO_SHOUTCAST, trackShoutcast);
    state.putString(STATE_TRACK_INFO_DESCRIPTION, trackDescription);

    state.putBoolean(STATE_START_PROGRESS_WHEN_ACTION_READY, showRefreshProgress);
    state.putBoolean(STATE_NEED_REFRESH_ACTION, needRefreshAction);
    state.putBoolean(STATE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
    state.putString(STATE_STATUS_TEXT, statusText);
  }


  @Override
  protected void onRestoreInstanceState(Bundle state) {
    super.onRestoreInstanceState(state);
  }


  @Override
  protected void onRestart() {
    super.onRestart();

    // For an expandable list the ad manager is told of the restart, then an EXPANDED status leads
    // to expanding again and a SAVED status to reloading with a one-day max age.
    if (playlistExpandable) {
      AdManager.onActivityRestart();

      PlaylistStatus status = Radio131320_PlaylistManager.getStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if (status == PlaylistStatus.SAVED) {
        loadPlaylistWithMaxAge(24 * 60 * 60 * 1000L);
      }
    }
  }


  /**
   * Managed dialog ids for showDialog and removeDialog, and the request code for the
   * write-settings screen.
   */
  private static final int DIALOG_GETTING_INFO = 3;
  private static final int DIALOG_TRACK_INFO = 2;

  private static final int INTENT_REQUEST_ANDROID_WRITE_SYSTEM_PERMISSIONS = 50;


  /**
   * Creates the managed dialogs. The track-info dialog inflates its view once per creation and
   * keeps it in trackInfoView for onPrepareDialog; OK or cancel clear showingTrackInfo. The
   * indeterminate progress dialog's cancel stops a running lookup and removes itself so it is
   * rebuilt next time.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    switch (id) {
      default:
        return super.onCreateDialog(id);

      case DIALOG_TRACK_INFO:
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

      case DIALOG_GETTING_INFO:
        ProgressDialog dialog = new ProgressDialog(this);
        dialog.setMessage(getString(R.string.getting_track_info));
        dialog.setIndeterminate(true);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

          @Override
          public void onCancel(DialogInterface dialog) {
            // Cancelling with no lookup running leaves the dialog in place and the pending item as
            // it is.
            if (infoLoader != null) {
              infoLoader.cancel(true);
              infoLoader = null;
              gettingTrackInfo = null;
              removeDialog(DIALOG_GETTING_INFO);
            }
          }
        });
        return dialog;
    }
  }


  /**
   * Fills the managed dialogs each time they are shown. The track-info dialog shows the title,
   * with a fallback, and reveals each optional section only when its text is non-empty. The
   * progress dialog starts the lookup for gettingTrackInfo: station info for new live streams,
   * tags for assets or remote files, and an error runnable when no item is pending.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);

    switch (id) {
      default:
        break;

      case DIALOG_TRACK_INFO: {
        if (showingTrackInfo && trackInfoView != null) {
          TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
          if (tv != null) {
            // A null or empty title shows R.string.track_has_no_title.
            tv.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                                                                             :
                       getString(R.string.track_has_no_title));
          }

          View heading = trackInfoView.findViewById(R.id.artist_heading);
          View line = trackInfoView.findViewById(R.id.artist_line);
          tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
          // The artist, album, year, trackShoutcast and description sections each hide their
          // heading, divider and text together when the value is empty.
          if (trackArtist != null && trackArtist.length() > 0) {
            if (heading != null) {
              heading.setVisibility(View.VISIBLE);
            }
            if (line != null) {
              line.setVisibility(View.VISIBLE);
            }
            if (tv != null) {
              tv.setText(trackArtist);
              tv.setVisibility(View.VISIBLE);
            }
          } else {
            if (heading != null) {
              heading.setVisibility(View.GONE);
            }
            if (line != null) {
              line.setVisibility(View.GONE);
            }
            if (tv != null) {
              tv.setVisibility(View.GONE);
            }
          }

          heading = trackInfoView.findViewById(R.id.album_heading);
          line = trackInfoView.findViewById(R.id.album_line);
          tv = (TextView) trackInfoView.findViewById(R.id.album_text);
          if (trackAlbum != null && trackAlbum.length() > 0) {
            if (heading != null) {
              heading.setVisibility(View.VISIBLE);
            }
            if (line != null) {
              line.setVisibility(View.VISIBLE);
            }
            if (tv != null) {
              tv.setText(trackAlbum);
              tv.setVisibility(View.VISIBLE);
            }
          } else {
            if (heading != null) {
              heading.setVisibility(View.GONE);
            }
            if (line != null) {
              line.setVisibility(View.GONE);
            }
            if (tv != null) {
              tv.setVisibility(View.GONE);
            }
          }

          heading = trackInfoView.findViewById(R.id.year_heading);
          line = trackInfoView.findViewById(R.id.year_line);
          tv = (TextView) trackInfoView.findViewById(R.id.year_text);
          if (trackYear != null && trackYear.length() > 0) {
            if (heading != null) {
              heading.setVisibility(View.VISIBLE);
            }
            if (line != null) {
              line.setVisibility(View.VISIBLE);
            }
            if (tv != null) {
              tv.setText(trackYear);
              tv.setVisibility(View.VISIBLE);
            }
          } else {
            if (heading != null) {
              heading.setVisibility(View.GONE);
            }
            if (line != null) {
              line.setVisibility(View.GONE);
            }
            if (tv != null) {
              tv.setVisibility(View.GONE);
            }
          }

          heading = trackInfoView.findViewById(R.id.shoutcast_heading);
          line = trackInfoView.findViewById(R.id.shoutcast_line);
          tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
          if (trackShoutcast != null && trackShoutcast.length() > 0) {
            if (heading != null) {
              heading.setVisibility(View.VISIBLE);
            }
            if (line != null) {
              line.setVisibility(View.VISIBLE);
            }
            if (tv != null) {
              tv.setText(trackShoutcast);
              tv.setVisibility(View.VISIBLE);
            }
          } else {
            if (heading != null) {
              heading.setVisibility(View.GONE);
            }
            if (line != null) {
              line.setVisibility(View.GONE);
            }
            if (tv != null) {
              tv.setVisibility(View.GONE);
            }
          }

          heading = trackInfoView.findViewById(R.id.description_heading);
          line = trackInfoView.findViewById(R.id.description_line);
          tv = (TextView) trackInfoView.findViewById(R.id.description_text);
          if (trackDescription != null && trackDescription.length() > 0) {
            if (heading != null) {
              heading.setVisibility(View.VISIBLE);
            }
            if (line != null) {
              line.setVisibility(View.VISIBLE);
            }
            if (tv != null) {
              tv.setText(trackDescription);
              tv.setVisibility(View.VISIBLE);

              final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
              if (scrollView != null) {
                // Posting the scroll lets the text lay out first; the saved offset is applied only
                // when a description is shown.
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
            if (tv != null) {
              tv.setVisibility(View.GONE);
            }
          }
        }
        break;
      }

      case DIALOG_GETTING_INFO: {
        final AudioItem item = gettingTrackInfo;
        if (item != null) {
          // Live streams are queried for station info unless their uri equals lastBadHtml, in
          // which case the dialog shows at once with empty info.
          if (item.trackType.isLiveStream()) {
            String url = item.uri;
            if (isNewHtml(url)) {
              gettingTrackInfo = item;
              StreamInfoTaskReceiver listener = new StreamInfoTaskReceiver() {

                @Override
                public void onError(StreamInfoTask task) {
                }

                @Override
                public void onComplete(StreamInfoTask task, final StationInfo info) {
                  if (handler != null) {
                    handler.post(new Runnable() {

                      @Override
                      public void run() {
                        showTrackInfo(item, info);
                      }
                    });
                  }
                }
              };

              // The screen's own listener stays; Radio131320StreamInfoListener, which also marks a
              // failed stream, is used.
              StreamInfoTask streamInfoLoader = new StreamInfoTask(new Radio131320StreamInfoListener(this, item));
              infoLoader = streamInfoLoader;
              streamInfoLoader.execute(url);
            } else {
              showTrackInfo(item, StationInfo.empty());
            }
          } else {
            gettingTrackInfo = item;
            StreamInfoTaskReceiver infoListener = new StreamInfoTaskReceiver() {

              @Override
              public void onError(StreamInfoTask task) {
              }

              @Override
              public void onComplete(StreamInfoTask task, final StationInfo info) {
                showTrackInfo(item, info);
              }
            };
            // The screen's own listener stays; Radio131320TrackInfoLoadedCallback, which reads the
            // tags and handles a failure, is used.
            MetadataReceiver receiver = new Radio131320TrackInfoLoadedCallback(this, item);

            // Asset tracks are read through a file descriptor from the app's assets; any other
            // track is read from its uri by a MetadataTask.
            if (item.isAsset()) {
              AssetInfoTask assetTask = new AssetInfoTask(receiver);
              infoLoader = assetTask;

              try {
                String uri = item.uri;
                String folder = playlist != null ? playlist.folder : null;
                String assetPath;

                // Example: folder music and uri a.mp3 give music/a.mp3; a null or empty folder
                // uses the uri alone.
                if (folder != null && !"".equals(folder)) {
                  assetPath = folder + "/" + uri;
                } else {
                  assetPath = uri;
                }

                // openFd throws IOException when the asset can't be opened, which falls through to
                // the default info below.
                assetTask.execute(getAssets().openFd(assetPath));
              } catch (IOException e) {
                e.printStackTrace();

                // The loader and pending item are cleared before posting, so the next menu choice
                // starts fresh.
                infoLoader = null;
                gettingTrackInfo = null;
                if (handler != null) {
                  // The screen's own fallback stays; Radio131320DefaultTrackInfoRunnable, which
                  // also closes dialog 3, is used.
                  Runnable fallback = new Runnable() {

                    @Override
                    public void run() {
                      String url = item.uri;
                      if (handler != null) {
                        showingTrackInfo = true;
                        trackInfoTitle = url;
                        trackAlbum = "";
                        trackArtist = "";
                        trackYear = "";
                        trackShoutcast = "";
                        trackDescription = "";
                        showDialog(DIALOG_TRACK_INFO);
                      }
                    }
                  };
                  handler.post(new Radio131320DefaultTrackInfoRunnable(this, item));
                }
              }
            } else {
              String url = item.uri;
              MetadataTask streamInfoLoader = new MetadataTask(receiver);
              infoLoader = streamInfoLoader;
              streamInfoLoader.execute(url);
            }
          }
        } else {
          if (handler != null) {
            // The screen's own runnable stays; Radio131320TrackInfoErrorRunnable, which also closes
            // dialog 3, is used.
            Runnable hideProgress = new Runnable() {

              @Override
              public void run() {
                setProgressBarIndeterminateVisibility(false);
              }
            };
            handler.post(new Radio131320TrackInfoErrorRunnable(this));
          }
        }
        break;
      }
    }
  }


  /**
   * Coming back from the write-settings screen, a grant resumes the pending ringtone request
   * through setRingtoneOrRequest, which still checks storage permission; a refusal drops it. super
   * is called after the switch in every case.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    switch (requestCode) {
      default:
        break;

      case (INTENT_REQUEST_ANDROID_WRITE_SYSTEM_PERMISSIONS):
        if (canWriteSettings()) {
          // Permission was granted
          if (pendingRequestCode != -1 && pendingRequestPosition != -1) {
            setRingtoneOrRequest(pendingRequestCode, pendingRequestPosition);
          }
        } else {
          pendingRequestCode = -1;
          pendingRequestPosition = -1;
        }
        break;
    }

    super.onActivityResult(requestCode, resultCode, data);
  }


  /**
   * The request code is the context type from setRingtoneOrRequest; a grant calls setRingtone for
   * the saved position with the matching ringtone type. The pending request is cleared afterwards
   * in every branch, including codes handled by the superclass.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    switch (requestCode) {
      case CONTEXT_RINGTONE: {
        // If request is cancelled, the result arrays are empty.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtone(pendingRequestPosition, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      }

      case CONTEXT_NOTIFICATION_SOUND: {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtone(pendingRequestPosition, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      }

      case CONTEXT_ALARM: {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtone(pendingRequestPosition, RingtoneManager.TYPE_ALARM);
        }
        break;
      }

      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }
    pendingRequestCode = -1;
    pendingRequestPosition = -1;
  }


  @Override
  public final void onItemClick(int position) {
    // Negative positions are ignored.
    if (position < 0) {
      return;
    }

    playTrack(position);

    // Both return values are discarded at the analytics call sites.
    getEventName();
    getActivityTitleForAnalytics();
  }


  /**
   * Each entry's group is its action and its item id the playlist position, which is how
   * onContextItemSelected recovers the position. Track info appears only for an existing item; the
   * ringtone entry also needs telephony, and each other entry its allowed flag.
   */
  @Override
  public final void onCreateItemContextMenu(ContextMenu menu, int position) {
    if (playlist != null && playlist.isValidIndex(position)) {
      AudioItem item = playlist.getItem(position);
      if (item != null) {
        menu.setHeaderTitle(item.title);
        menu.add(CONTEXT_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }

      if (ringtoneAllowed && hasTelephony()) {
        menu.add(CONTEXT_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
      }

      if (notificationAllowed) {
        menu.add(CONTEXT_NOTIFICATION_SOUND, position, 0,
            R.string.audio_context_menu_notification_sound);
      }

      if (alarmAllowed) {
        menu.add(CONTEXT_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
      }

      if (shareAllowed) {
        menu.add(CONTEXT_SHARE_PLAYLIST, position, 0, R.string.audio_context_menu_share);
      }
    }
  }


  @Override
  public boolean onContextItemSelected(MenuItem item) {
    AudioItem selectedItem;
    // The item id is the playlist position; -1 passes the choice to the superclass.
    int position = item.getItemId();
    if (position != -1) {
      Intent intent;
      int groupId = item.getGroupId();
      // Track info is handled in the else branch below; every other group goes through this
      // switch, and an unknown group goes to the superclass.
      if (groupId != CONTEXT_TRACK_INFO) {
        switch (groupId) {
          case CONTEXT_RINGTONE: {
            if (ringtoneAllowed) {
              // Without the write-settings grant, that is asked for first; its result continues in
              // onActivityResult.
              if (canWriteSettings()) {
                setRingtoneOrRequest(CONTEXT_RINGTONE, position);
              } else {
                requestWriteSettings(CONTEXT_RINGTONE, position);
              }
              return true;
            }
            break;
          }

          case CONTEXT_NOTIFICATION_SOUND: {
            if (notificationAllowed) {
              if (canWriteSettings()) {
                setRingtoneOrRequest(CONTEXT_NOTIFICATION_SOUND, position);
              } else {
                requestWriteSettings(CONTEXT_NOTIFICATION_SOUND, position);
              }
              return true;
            }
            break;
          }

          case CONTEXT_ALARM: {
            if (alarmAllowed) {
              if (canWriteSettings()) {
                setRingtoneOrRequest(CONTEXT_ALARM, position);
              } else {
                requestWriteSettings(CONTEXT_ALARM, position);
              }
              return true;
            }
            break;
          }

          case CONTEXT_SHARE_PLAYLIST: {
            if (shareAllowed) {
              Intent shareIntent = null;
              if (playlist != null) {
                selectedItem = playlist.getItem(position);
                if (selectedItem != null) {
                  String listeningText = getListeningText(selectedItem);
                  // Falls back to a text naming the app when the item gives no text.
                  if (listeningText.length() == 0) {
                    listeningText =
                        getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
                  }
                  shareIntent = new Intent(Intent.ACTION_SEND);
                  shareIntent.setType("text/plain");
                  shareIntent.putExtra(Intent.EXTRA_TEXT, listeningText);
                } else {
                  Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                       .show();
                }
              } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
              }
              if (shareIntent != null) {
                startActivity(shareIntent);
                return true;
              }
            }
            break;
          }

          // For a downloadable, non-live track it builds a PLAY intent carrying the index,
          // PLAYER_TYPE 3, playlist id, manager prefix, title and a pending intent to reload the
          // playlist, wraps it as a PendingIntent and hands it to the cache service to fire after
          // the download. Each PendingIntent gets a fresh IdGenerator code, so two requests do not
          // replace each other.
          case CONTEXT_DOWNLOAD_AND_PLAY: {
            if (playlist != null) {
              AudioItem downloadItem = playlist.getItem(position);
              if (downloadItem != null && downloadItem.isDownloadable() && !downloadItem.trackType.isLiveStream()) {
                // Download the track, then play it
                int updateRequestCode = IdGenerator.next();
                Playlist downloadPlaylist = playlist;
                String title = downloadItem.title;

                intent = new Intent("net.mivorio.dev260045.app515452.audio.action.PLAY", null,
                    Radio131320.this, AudioService.class);
                intent.putExtra("net.mivorio.dev260045.app515452.extra.TRACK_INDEX", position);
                intent.putExtra("net.mivorio.dev260045.app515452.extra.PLAYER_TYPE", 3);

                if (downloadPlaylist != null) {
                  intent.putExtra("net.mivorio.dev260045.app515452.extra.PLAYLIST_ID",
                      downloadPlaylist.id);
                }

                intent.putExtra("net.mivorio.dev260045.app515452.extra.PLAYLIST_MANAGER_PREFIX",
                    Radio131320_PlaylistManager.getActionPrefix());

                if (title != null && !title.isEmpty()) {
                  intent.putExtra("net.mivorio.dev260045.app515452.extra.TITLE", title);
                }

                Intent loadIntent = Radio131320_PlaylistManager.createLoadIntent(Radio131320.this,
                    PLAYLIST_ASSETS_FILENAME);

                intent.putExtra("net.mivorio.dev260045.app515452.extra.PLAYLIST_LOAD_INTENT",
                    PendingIntent.getService(Radio131320.this, IdGenerator.next(), loadIntent, 0));

                PendingIntent autoplayIntent =
                    PendingIntent.getService(Radio131320.this, updateRequestCode, intent, 0);
                if (autoplayIntent == null) {
                  Toast.makeText(Radio131320.this,
                      R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG)
                       .show();
                  return true;
                }

                // A bound cache service takes the download directly; otherwise a DOWNLOAD intent
                // with the uri, AUTOPLAY and the pending intent starts the service.
                if (audioCacheService != null) {
                  audioCacheService.download(downloadItem.uri, false, true, autoplayIntent);
                } else {
                  Intent downloadIntent = new Intent(
                      "net.mivorio.dev260045.app515452.AudioCache.action.DOWNLOAD", null,
                      getApplicationContext(), AudioCacheService.class);
                  downloadIntent.putExtra("net.mivorio.dev260045.app515452.extra.FROM_URI",
                      downloadItem.uri);
                  downloadIntent.putExtra("net.mivorio.dev260045.app515452.extra.AUTOPLAY", true);
                  downloadIntent.putExtra("net.mivorio.dev260045.app515452.extra.AUTOPLAY_INTENT",
                      autoplayIntent);
                  startService(downloadIntent);
                }

                getEventName();
                getActivityTitleForAnalytics();
              }
            }
            break;
          }

          case CONTEXT_DOWNLOAD: {
            if (playlist != null) {
              AudioItem downloadItem = playlist.getItem(position);
              if (downloadItem != null && downloadItem.isDownloadable() && !downloadItem.trackType.isLiveStream()) {
                // Bound cache service downloads directly; otherwise the DOWNLOAD action is sent
                // with AUTOPLAY false.
                if (audioCacheService != null) {
                  audioCacheService.downloadFile(downloadItem.uri);
                  return true;
                }
                intent = new Intent("net.mivorio.dev260045.app515452.AudioCache.action.DOWNLOAD", null,
                    getApplicationContext(), AudioCacheService.class);
                intent.putExtra("net.mivorio.dev260045.app515452.extra.FROM_URI", downloadItem.uri);
                intent.putExtra("net.mivorio.dev260045.app515452.extra.AUTOPLAY", false);
                startService(intent);
                return true;
              }
            }
            break;
          }

          case CONTEXT_CANCEL_DOWNLOAD: {
            if (playlist != null && audioCacheService != null) {
              AudioItem itemToCancel = playlist.getItem(position);
              if (itemToCancel != null) {
                audioCacheService.cancelDownload(itemToCancel.uri);
                return true;
              }
            }
            break;
          }

          case CONTEXT_POSITION:
          case CONTEXT_PLAY: {
            playTrack(position);
            getEventName();
            getActivityTitleForAnalytics();
            break;
          }

          case CONTEXT_PAUSE: {
            // Pause and stop act only when the chosen row is the current track of the list the
            // service is playing.
            if (audioService != null && playlist != null
                && playlist.isSameAs(audioService.getPlaylist())
                && playlist.isCurrentIndex(position)) {
              audioService.playerType = 3;
              audioService.setAutoResume(false);
              intent = new Intent(audioService.getPauseAction(), null,
                  this, audioService.getClass());
              startService(intent);
              return true;
            }
            break;
          }

          case CONTEXT_STOP: {
            if (audioService != null && playlist != null
                && playlist.isSameAs(audioService.getPlaylist())
                && playlist.isCurrentIndex(position)) {
              audioService.playerType = 3;
              audioService.setAutoResume(false);
              intent = new Intent(audioService.getStopAction(), null,
                  this, audioService.getClass());
              startService(intent);
              return true;
            }
            break;
          }

          case CONTEXT_CLEAR_PROGRESS: {
            // For the current track on this list the service's position is reset as well as the
            // cached progress; for any other row only the cached progress is set to 0, which needs
            // the cache service. The rows are redrawn when anything changed.
            if (audioService != null && playlist != null) {
              boolean update = false;
              if (playlist.isSameAs(audioService.getPlaylist())
                  && playlist.isCurrentIndex(position)) {
                audioService.playerType = 3;
                audioService.setAutoResume(false);
                audioService.resetPosition();

                if (audioCacheService != null) {
                  audioCacheService.setProgress2(playlist.getUri(position), 0);
                }
                update = true;
              } else if (audioCacheService != null) {
                audioCacheService.setProgress2(playlist.getUri(position), 0);
                update = true;
              }

              if (update) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                  adapter.notifyDataSetChanged();
                  return true;
                }
              }
            }
            break;
          }

          // Deletes the cached file through the bound service, or by a DELETE intent when it is
          // not bound.
          case CONTEXT_DELETE: {
            if (playlist != null) {
              selectedItem = playlist.getItem(position);
              if (selectedItem != null) {
                if (audioCacheService != null) {
                  audioCacheService.deleteCachedFile(selectedItem.uri);
                  return true;
                }
                intent = new Intent("net.mivorio.dev260045.app515452.AudioCache.action.DELETE", null,
                    getApplicationContext(), AudioCacheService.class);
                intent.putExtra("net.mivorio.dev260045.app515452.extra.FROM_URI", selectedItem.uri);
                startService(intent);
                return true;
              }
            }
            break;
          }

          default:
            return super.onContextItemSelected(item);
        }
      } else {
        // A track-info choice stores the item and shows the progress dialog; its onPrepareDialog
        // starts the lookup.
        if (playlist != null) {
          selectedItem = playlist.getItem(position);
          if (selectedItem != null) {
            selectedItem.trackType.isLiveStream();
            gettingTrackInfo = selectedItem;
            showDialog(DIALOG_GETTING_INFO);
          }
        }
      }
      // Groups that break out of the switch still count as handled.
      return true;
    }
    return super.onContextItemSelected(item);
  }


  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Radio131320_activity_title);
  }


  @Override
  protected String getActivityTypeForAnalytics() {
    return "Radio";
  }


  @Override
  public String[] getParentClassNamesArray() {
    // Class names of possible parent screens, read from a string array resource.
    return getResources().getStringArray(R.array.activity_000_classes);
  }


  @Override
  protected boolean isParentReachable() {
    // Delegates to the shared helper with the "material" argument.
    return appHelper.isReachable(this, "material");
  }


  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }


  /**
   * Handles the control bar buttons. Play hands this screen's playlist to the service and plays
   * its current index, or 0 without a playlist; pause and stop send the service's actions.
   * Previous and next go to the service only while it plays this list, and otherwise move the
   * list's own current index and redraw the rows. Shuffle and repeat cycle the saved modes.
   */
  @Override
  public void onClick(View v) {
    int id;
    if (v != null) {
      id = v.getId();
      if (id == R.id.play) {
        if (audioService != null) {
          // Play current track in current playlist
          audioService.setPlaylist(playlist);
          audioService.playerType = 3;
          Intent intent = new Intent(audioService.getPlayAction(), null,
              this, audioService.getClass());
          intent.putExtra("net.mivorio.dev260045.app515452.extra.TRACK_INDEX",
              playlist != null ? playlist.getCurrentIndex() : 0);
          intent.putExtra("net.mivorio.dev260045.app515452.extra.PLAYER_TYPE", 3);
          startService(intent);

          getEventName();
          getActivityTitleForAnalytics();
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
          Toast.makeText(this, R.string.error_no_playlist,
              Toast.LENGTH_LONG).show();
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
          Toast.makeText(this, R.string.error_no_playlist,
              Toast.LENGTH_LONG).show();
        }
      } else if (id == R.id.indicator_shuffle) {
        // The toggle reads the saved mode, so it follows the last choice even before a playlist
        // exists.
        if (currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
          setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        } else {
          setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
      } else if (id == R.id.indicator_repeat) {
        // The cycle goes on from the saved repeat mode: one track, all tracks, off.
        Playlist.RepeatMode nextMode = getRepeatMode();

        // Example: a saved OFF becomes ONE_TRACK with its toast; ALL_TRACKS wraps back to OFF.
        switch (nextMode) {
          default:
            break;

          case OFF:
            setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                getString(R.string.repeating_current_song));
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
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }


  /**
   * Refresh saves the scroll position and re-expands the list; share sends a plain-text intent.
   * The shuffle items apply the mode but still report unhandled so the superclass sees them too,
   * and the repeat items need a playlist. A handled item returns true; otherwise the superclass's
   * answer is returned.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = true;

    int itemId = item.getItemId();
    if (itemId == R.id.refresh) {
      saveListState();
      expandPlaylist();

      getEventName();
      getActivityTitleForAnalytics();
    } else if (itemId == R.id.share) {
      String listeningText = "";
      // With an active service the text is its now-playing title, unless that is the no-track
      // text, plus the uri of a remote current item; otherwise it comes from the list's current
      // item, and an empty result falls back to the app name.
      if (audioService != null && audioService.isActive()) {
        String title = audioService.getNowPlayingText();
        if (title != null && title.length() > 0
            && !title.equals(getString(R.string.no_track))) {
          listeningText = getString(R.string.listening_to, title);
        }

        AudioItem currentItem = audioService.getCurrentItem();
        if (currentItem != null && currentItem.isRemote()) {
          if (listeningText.length() > 0) {
            listeningText += " ";
          }
          listeningText += currentItem.uri;
        }
      } else {
        if (playlist != null && playlist.getCurrentIndex() != -1) {
          AudioItem currentItem = playlist.getCurrentItem();
          listeningText = getListeningText(currentItem);
        }
      }

      if (listeningText.length() == 0) {
        listeningText =
            getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
      }
      Intent sendIntent = new Intent();
      sendIntent.setAction(Intent.ACTION_SEND);
      sendIntent.setType("text/plain");
      sendIntent.putExtra(Intent.EXTRA_TEXT, listeningText);
      startActivity(sendIntent);
    } else if (itemId == R.id.goto_current_track) {
      Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
    } else if (itemId == R.id.shuffle_mode_on) {
      handled = false;
      setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
    } else if (itemId == R.id.shuffle_mode_off) {
      handled = false;
      setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
    } else if (itemId == R.id.repeat_mode_all) {
      if (playlist != null) {
        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
      } else {
        handled = false;
      }
    } else if (itemId == R.id.repeat_mode_off) {
      if (playlist != null) {
        setRepeatMode(Playlist.RepeatMode.OFF, null);
      } else {
        handled = false;
      }
    } else if (itemId == R.id.repeat_mode_single) {
      if (playlist != null) {
        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
      } else {
        handled = false;
      }
    } else if (itemId == R.id.stop) {
      if (audioService != null) {
        Intent intent = new Intent(audioService.getStopAction(), null,
            this, audioService.getClass());
        startService(intent);
      }
    } else {
      handled = false;
    }

    if (!handled) {
      if (super.onOptionsItemSelected(item)) {
        return true;
      }
    } else {
      return true;
    }

    return false;
  }


  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }


  /**
   * A swatchColor of -1 leaves the control bar background as it is. The swatchTextColor is
   * applied to the controls either way.
   */
  @Override
  protected void onToolbarSwatchReady(int swatchColor, int swatchTextColor) {
    // Only a real swatch color repaints the control bar background.
    if (swatchColor != -1) {
      toolbarColor = swatchColor;
      LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
      if (controls != null) {
        controls.setBackgroundColor(toolbarColor);
      }
    }
    applyToolbarColor(swatchTextColor);
  }


  @Override
  protected boolean isDetailActivity() {
    return false;
  }


  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }


  @Override
  protected void onUserLeaveHint() {
  }


  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    return super.onPrepareOptionsMenu(menu);
  }


  /**
   * Keeps the share action always shown when shareVisible, else removes it; keeps the refresh item
   * only when needRefreshAction, starting its spinner if a refresh was requested before the menu
   * existed.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.radio_list_options_menu, menu);

    if (shareVisible) {
      MenuItem share = menu.findItem(R.id.share);
      if (share != null) {
        share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (share != null) {
          share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          share.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    } else {
      menu.removeItem(R.id.share);
    }

    if (needRefreshAction) {
      refreshItem = menu.findItem(R.id.refresh);
      if (showRefreshProgress) {
        startRefreshProgress();
      }
    } else {
      refreshItem = null;
      menu.removeItem(R.id.refresh);
    }

    // Passes false as the third argument of the superclass's three-argument menu setup.
    return super.onCreateOptionsMenu(inflater, menu, false);
  }


  @Override
  public void onDelayedAdLoad() {
    // The content ad slot is filled again once the delayed ad load is signalled.
    super.onDelayedAdLoad();

    AdManager.loadContentAd(this,
        (LinearLayout) findViewById(R.id.contentAdLayout));
  }
}
