/*
 * Shows a fixed radio playlist in a RecyclerView and drives two bound services: AudioService plays
 * the list and AudioCacheService keeps cached copies and their download states. The list is built
 * directly from resource arrays, or, when it is expandable, it is loaded from or expanded into a
 * JSON file by Radio131334_PlaylistManager, which reports back through local broadcasts that
 * PlaylistManagerReceiver handles. onStart binds both services and registers three receivers;
 * onStop saves, unbinds and unregisters them. Because of this, every service field may be null
 * between those calls. Playback commands go to the service as started-service intents, and the
 * title, time and play/pause buttons follow the service's broadcasts. Row context menus set a
 * ringtone after permission steps, share text, manage cache entries, or open a track-info dialog
 * that background tasks fill.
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
import android.content.res.AssetManager;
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
 * Listens for clicks on the transport buttons (play, pause, stop, prev, next, shuffle, repeat) and
 * for adapter row clicks and context-menu requests. Row clicks reach playTrack and context menus
 * reach setupContextMenuForItem.
 */
public class Radio131334 extends MivorioActivity implements View.OnClickListener,
                 PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
  /**
   * A single helper shared by every instance; isParentReachable asks it about this screen with the
   * key "material".
   */
  private static MivorioActivity.ParentChecker activityHelper = new MivorioActivity.ParentChecker();
  /**
   * Returns "radio_event": the lowercased word with a fixed suffix added.
   */
  private static String getEventName() {
    return "Radio".toLowerCase() + "_event";
  }
  /**
   * The track whose info is being fetched for dialog 3. onSaveInstanceState saves it under
   * "GettingTrackInfo" and onCreate restores it. showTrackInfo, cancelling the progress dialog, an
   * asset open failure and onDestroy each clear it.
   */
  AudioItem pendingTrackItem;
  /**
   * The running lookup task. It is kept so that cancelling dialog 3 or destroying the screen can
   * cancel it.
   */
  TrackInfoTask pendingTask;
  private static boolean enabled = true;
  /**
   * -1 means not read yet. onCreate fills it from AppInfo.getThemeColor, and the share fallbacks
   * pass it to AppInfo.getAppName.
   */
  int accentColor = -1;
  /**
   * Together with pendingTrackIndex, carries one sound request (group 1, 2 or 3, plus a row
   * position) across the permission dialogs and the system settings screen. -1 means there is no
   * request. Every exit path, whether granted, denied or cancelled, sets both back to -1.
   */
  private int pendingRequestCode = -1;
  private int pendingTrackIndex = -1;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  private PlaylistManagerReceiver playlistManagerReceiver;
  private AudioServiceReceiver audioServiceReceiver;
  private LocalBroadcastManager localBroadcastManager;
  private String statusText;
  /**
   * Saved scroll offset of the info dialog's scroll view, restored by a posted scrollTo in
   * onPrepareDialog.
   */
  int trackInfoScrollY;
  /**
   * These fields hold the info dialog's content. showTrackInfo writes them, onPrepareDialog reads
   * them, and they survive recreation through the instance-state bundle.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * True while dialog 2 is meant to be on screen. Its OK button and cancel set it to false. On
   * restore, it makes onCreate pass a zero age limit to loadPlaylist.
   */
  boolean showingTrackInfo;
  private boolean retainingInstance;
  /**
   * Refreshed from PodcastPreferences in every onStart.
   */
  private PlayerMode playerType = PlayerMode.STREAM;

  /**
   * One Toast is reused, so a new message replaces the text of the one on screen rather than
   * queueing behind it.
   */
  private Toast toast = null;
  /**
   * The uri that hasNewHtml compares against, saved under "LastBad7Html". It is volatile, so a
   * write from another thread is visible to the UI thread.
   */
  volatile String lastBadHtml;
  /**
   * View references are looked up lazily with findViewById. onStop nulls trackTitleView and
   * seekBar. playTrack also nulls trackTitleView, so that refreshPlaybackUi writes the service's
   * title again.
   */
  private TextView trackTitleView;
  private SeekBar seekBar;
  private TextView currentTimeView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private ImageButton stopButton;
  /**
   * The tint for the buttons and text. applyToolbarColors replaces it and derives secondaryColor
   * from it.
   */
  private int primaryColor = -536870913;
  private int secondaryColor = -536870913;
  private int toolbarColor;
  /**
   * True when the list goes through the playlist manager (load, expand, save) instead of being
   * built in place. It decides whether onStop saves the list and whether onRestart reloads it.
   */
  private boolean playlistExpandable;
  /**
   * When set, the first row starts once the list and the service are both ready. onCreate sets it
   * to false, and both auto-play paths clear it after use.
   */
  private boolean autoPlayFirst;
  /**
   * True from onServiceConnected until onServiceDisconnected or the unbind in onStop.
   */
  private boolean audioBound = false;
  private AudioService audioService;
  private AudioCacheService audioCacheService;
  /**
   * At most one sync task is kept; startCacheSync cancels the old one before starting a new one.
   */
  private CacheSyncTask cacheSyncTask;
  private ServiceConnection audioServiceConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder service)
    {
      // The binder carries a reference to the service rather than the service itself. get() can
      // yield null, so the later steps check audioService again.
      audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
      audioBound = true;
      // Refreshing at once lets the controls show a service that is already playing this list when
      // the screen comes back.
      refreshPlaybackUi();
      if (audioService != null && isPlaylistPlaying()) {
        // A paused service stops the time display from blinking. The Paused broadcast does the
        // same, but it may have arrived before this screen was bound.
        if (audioService.getState() == AudioService.PlaybackState.Paused) {
          if (progressBlinker != null) {
            progressBlinker.stop();
          }
        }
      }
      // Reconciles the two lists. If the service has none, it gets ours. If it holds an equivalent
      // list, the screen adopts the service's instance, so index and state changes show in both. A
      // list belonging to some other screen is left untouched.
      if (playlist != null && audioService != null) {
        Playlist serviceList = audioService.getPlaylist();
        if (serviceList == null || serviceList.size() == 0) {
          audioService.setPlaylist(playlist);
          audioService.playerType = 3;
          audioService.setAutoResume(false);
        }
        else if (playlist.isSameAs(serviceList)) {
          // From here on the activity and the service share one Playlist object.
          playlist = serviceList;
          audioService.playerType = 3;
          audioService.setAutoResume(false);
          // Point the adapter at the service's playlist.
          PlaylistAdapter adapterNow = (PlaylistAdapter)recyclerView.getAdapter();
          if (adapterNow != null) {
            adapterNow.setPlaylist(serviceList);
          }
        }

        // An auto-play that was waiting for the service runs here once. autoPlayTrack wins over
        // autoPlayFirst, and both are reset so refreshList will not start the track a second time.
        if (autoPlayTrack >= 0) {
          playTrack(autoPlayTrack);
          autoPlayTrack = -1;
          autoPlayFirst = false;
        }
        else if (autoPlayFirst) {
          playTrack(0);
          autoPlayFirst = false;
        }
      }
    }

    @Override
    public final void onServiceDisconnected(ComponentName name)
    {
      // Only the flag is cleared; audioService keeps its last reference until onDestroy.
      audioBound = false;
    }
  };

  private AudioCacheApi boundCacheHolder;
  private boolean cacheBound;
  private ServiceConnection cacheServiceConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder service) {
      // Same binder pattern as the audio connection.
      audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
      cacheBound = true;

      // The cache service only becomes usable here. Its file is selected and the screen's own
      // cache file merged in before startCacheSync, which needs audioCacheService to be non-null
      // to run at all.
      audioCacheService.switchFile( "audio_cache.dat" );
      audioCacheService.mergeFile( "Radio131334_cache.dat" );
      startCacheSync();
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
      cacheBound = false;
      boundCacheHolder = null;
    }
  };
  /**
   * Writes the mode on the screen's list and on the service's list, because they can be separate
   * objects. It then persists the mode under PLAYLIST_MODE with a blocking commit and shows the
   * message if one is given. A null or empty message shows no toast.
   */
  private void setPlaylistMode( Playlist.ShuffleMode mode, String toastMessage ) {
    if (playlist != null) {
      playlist.shuffleMode = mode;
    }
    Playlist shuffleList = audioService != null ? audioService.getPlaylist() : null;
    if (shuffleList != null) {
      shuffleList.shuffleMode = mode;
    }
    SharedPreferences pref = getPlayerPrefs();
    if (pref != null) {
      SharedPreferences.Editor editor = pref.edit();
      if (editor != null) {
        editor.putString( "PLAYLIST_MODE", mode.name() );
        editor.commit();
      }
    }
    if (toastMessage != null && toastMessage.length() > 0) {
      showToast( toastMessage );
    }
  }

  /**
   * The mode that setPlaylistMode saved under PLAYLIST_MODE; without one, the playlist's, then the
   * service's, then SEQUENTIAL.
   */
  private Playlist.ShuffleMode getPlaylistMode() {
    String savedMode = getPlayerPrefs().getString( "PLAYLIST_MODE", null );
    // valueOf throws IllegalArgumentException for a stored string that does not name a ShuffleMode
    // constant.
    Playlist.ShuffleMode shuffleMode = savedMode != null ? Playlist.ShuffleMode.valueOf( savedMode ) : null;
    // Reached only when nothing is saved. For example, with no pref, a null playlist and a bound
    // service whose mode is SHUFFLE, the result is SHUFFLE.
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
   * The file name is a fixed string, not this class's name, so any code that opens the same name
   * reads the same shuffle and repeat modes.
   */
  private SharedPreferences getPlayerPrefs() {
    return getSharedPreferences( "net.mivorio.dev260045.app515452.AudioActivity", Context.MODE_PRIVATE);
  }

  /**
   * Applies the mode to the service first, then to the screen's list, then saves it under
   * REPEAT_MODE. getRepeatModeOff reads that saved value when cycling the repeat button.
   */
  private void setRepeatMode( Playlist.RepeatMode mode, String toastMessage ) {
    if (audioService != null) {
      audioService.setRepeatMode( mode );
    }
    if (playlist != null) {
      playlist.repeatMode = mode;
    }
    SharedPreferences pref = getPlayerPrefs();
    if (pref != null) {
      SharedPreferences.Editor editor = pref.edit();
      if (editor != null) {
        editor.putString( "REPEAT_MODE", mode.name() );
        editor.commit();
      }
    }
    if (toastMessage != null && toastMessage.length() > 0) {
      showToast( toastMessage );
    }
  }

  /**
   * True for a non-null uri that differs from lastBadHtml. For example, with lastBadHtml null and
   * uri "a" the result is true. With lastBadHtml "a" it is false, and dialog 3 then shows empty
   * station info without running a lookup.
   */
  private boolean hasNewHtml(String pageUrl) {
    return pageUrl != null && !pageUrl.equals( lastBadHtml );
  }

  /**
   * The Toast is created once with empty text, and later calls only swap the text and show it
   * again.
   */
  private void showToast( String message ) {
    if (message != null && message.length() > 0) {
      if (toast == null) {
        toast = Toast.makeText( this, "", Toast.LENGTH_SHORT );
      }
      if (toast != null) {
        toast.setText( message );
        toast.show();
      }
    }

  }

  /**
   * True when the service holds a list equivalent to ours. This says nothing about whether audio
   * is actually playing.
   */
  private boolean isPlaylistPlaying() {
    return audioService != null && playlist != null && playlist.isSameAs( audioService.getPlaylist() );
  }

  /**
   * statusText is kept even when the view is missing, so onSaveInstanceState still saves the last
   * title.
   */
  private void setTrackTitle(String title) {
    statusText = title;
    if (trackTitleView == null) {
      trackTitleView = (TextView) findViewById(R.id.track_title);
    }
    if (trackTitleView != null) {
      trackTitleView.setText( title );
    }
  }

  private void setCurrentTimeText( String time ) {
    if (currentTimeView == null) {
      currentTimeView = (TextView) findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText( time );
    }
  }

  /**
   * Does nothing unless the service holds this list. When the service is active, the title is
   * rewritten only if trackTitleView was nulled, a position of -1 shows "0:00", and playback
   * schedules progressUpdater one second later. When the service is not active, the time reads
   * "0:00". The buttons follow isPlaying in both cases.
   */
  private void refreshPlaybackUi() {
    if (audioService != null && isPlaylistPlaying()) {

      if (audioService.isActive()) {
        if (trackTitleView == null) {
          setTrackTitle(audioService.getNowPlayingText());
        }
        int position = audioService.getPosition();
        if (position != -1) {
          setCurrentTimeText(TimeFormatter.format(position));
        }
        else {
          setCurrentTimeText("0:00");
        }
        if (audioService.isPlaying() && currentTimeView != null) {
          currentTimeView.postDelayed(progressUpdater, 1000);
        }
      }
      else {
        setCurrentTimeText("0:00");
      }
      updatePlayPauseButtons(audioService.isPlaying());
    }
  }

  private int autoPlayTrack = -1;

  /**
   * Shows pause only when audio plays from this list. For example, if the service is playing
   * another screen's list, play stays visible and pause stays hidden here.
   */
  private void updatePlayPauseButtons( boolean playing ) {
    boolean showPause = playing && isPlaylistPlaying();
    if (playButton == null) {
      playButton = (ImageButton) findViewById( R.id.play );
    }
    if (playButton != null) {
      playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById( R.id.pause );
    }
    if (pauseButton != null) {
      pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
    }
  }

  /**
   * Moves the list's index first, then takes the row from the adapter. If the adapter has no item
   * there or the service is null, nothing is sent, even though the index has already moved.
   * Otherwise the service gets this list and a play intent with TRACK_INDEX, and the screen binds
   * if needed or refreshes if already bound.
   */
  private void playTrack( int index ) {
    if (playlist != null) {
      playlist.setCurrentIndex(index);
    }
    PlaylistAdapter adapterNow = (PlaylistAdapter)recyclerView.getAdapter();
    AudioItem item = adapterNow != null ? (AudioItem)adapterNow.getItem( index ) : null;
    if (item != null && audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.playerType = 3;
      audioService.setAutoResume(false);

      // The action and class both come from the running service, so the intent targets whatever
      // AudioService instance is bound.
      Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      intent.putExtra("net.mivorio.dev260045.app515452.extra.TRACK_INDEX", index);
      startService(intent );

      trackTitleView = null; // This is how we test below if we've got the latest refs
      // Binding uses the same play intent. bindRequested keeps onStart from issuing a second bind
      // before the connection arrives.
      if (!audioBound) {
        bindRequested = true;
        bindService( intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
      }
      else {
        refreshPlaybackUi();
      }
    }
  }

  /**
   * Maps a RingtoneManager type to its label string; any other type throws
   * IllegalArgumentException. The initial value is overwritten on every path that reaches
   * getString.
   */
  private String getSoundTypeName( int type ) {
    int nameResId = RingtoneManager.TYPE_RINGTONE;
    switch( type ) {
      case RingtoneManager.TYPE_RINGTONE:
        nameResId = R.string.ringtone;
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        nameResId = R.string.notification_sound;
        break;
      case RingtoneManager.TYPE_ALARM:
        nameResId = R.string.alarm_sound;
        break;
      default:
        throw new IllegalArgumentException("Invalid type: " + type );
    }
    return getString( nameResId );
  }

  /**
   * Checks, in order, for mounted external storage, a list, a valid index, an item, a track that
   * is not a live stream, and telephony when the type is a ringtone. Each failed check shows a
   * long toast and stops. Otherwise the item, the list folder and the type go to
   * SetRingtoneService.
   */
  private void setRingtone( int index, int ringtoneType ) {
    if (Environment.MEDIA_MOUNTED.equals( Environment.getExternalStorageState() )) {
      AudioItem audioItem = null;
      if (playlist != null) {
        if (playlist.isValidIndex( index )) {
          audioItem = playlist.getItem(index);
        }

        if (audioItem != null) {
          if (audioItem.trackType.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)),
                           Toast.LENGTH_LONG).show();
            return;
          }

          // Only the ringtone type needs a phone radio; notification and alarm sounds go ahead on
          // such devices.
          if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG ).show();
            return;
          }

          Intent intent = new Intent(this, SetRingtoneService.class);
          intent.putExtra("net.mivorio.dev260045.app515452.SetRingtoneService.AUDIO_ITEM", audioItem);
          intent.putExtra("net.mivorio.dev260045.app515452.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
          intent.putExtra("net.mivorio.dev260045.app515452.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
          startService(intent);
        }
        else {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
      }
      else {
        Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
      }
    }
    else {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Context menu groups 1 to 3 are added only when the matching flag is set, and
   * onContextItemSelected checks the flag again. Share is the only one enabled here.
   */
  private boolean ringtoneAllowed = false;
  private boolean notificationAllowed = false;
  private boolean alarmAllowed = false;
  private boolean shareAllowed = true;

  /**
   * Request codes 1, 2 and 3 stand for ringtone, notification and alarm. The pending pair is
   * stored first because the permission paths finish in callbacks. If storage permission is
   * missing, a rationale dialog or a direct request follows, and onRequestPermissionsResult
   * completes the job. With permission already granted, the sound is set at once and the pair
   * cleared.
   */
  private void setAsSoundType( int request, int index ) {
    pendingRequestCode = request;
    pendingTrackIndex = index;
    int permissionCheck = ContextCompat.checkSelfPermission( this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
          @Override
          public void onClick( DialogInterface dialog, int which ) {
            switch( which ) {
              case DialogInterface.BUTTON_NEGATIVE:
                // Cancel button
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
                break;
              case DialogInterface.BUTTON_POSITIVE:
                // The stored request code doubles as the permission request code, so
                // onRequestPermissionsResult receives 1, 2 or 3 and can tell the types apart.
                ActivityCompat.requestPermissions( Radio131334.this,
                                                   new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                   pendingRequestCode
                );
                break;
              default:
                // Cancel
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
                break;
            }
          }
        };
        DialogInterface.OnCancelListener canceller = new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel( DialogInterface dialog ) {
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
          }
        };
        showPermissionDialog( getString(R.string.file_save_permission_request),
                              listener,
                              canceller
        );
      }
      else {
        ActivityCompat.requestPermissions( this,
                                           new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                           request
        );
      }
    }
    else {
      // Permission has already been granted
      switch( request ) {
        case 1:
        case 2:
        case 3:
          // For example, request 2 becomes TYPE_NOTIFICATION, and request 1 keeps the
          // TYPE_RINGTONE default.
          int ringtoneType = RingtoneManager.TYPE_RINGTONE;
          switch( request ) {
            case 2:
              ringtoneType = RingtoneManager.TYPE_NOTIFICATION;
              break;
            case 3:
              ringtoneType = RingtoneManager.TYPE_ALARM;
              break;
          }
          setRingtone( index, ringtoneType );
          break;
        default:
          break;
      }
      pendingRequestCode = -1;
      pendingTrackIndex = -1;
    }
  }

  @Override
  protected void onActivityResult( int requestCode, int resultCode, Intent data ) {
    // 50 is the code that requestWriteSettingsPermission passes to the system settings screen. The
    // result code is not used; canWriteSettings is read again. When allowed, the saved request
    // goes on to the storage permission step; otherwise the pair is dropped.
    if (requestCode == 50) {
      if (canWriteSettings()) {
        if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
          setAsSoundType( pendingRequestCode, pendingTrackIndex );
        }
      }
      else {
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
      }
    }
    super.onActivityResult( requestCode, resultCode, data );
  }

  /**
   * Codes 1 to 3 come from setAsSoundType. An empty grantResults, as for an interrupted request,
   * counts as a denial. The pending pair is cleared for every code, including those passed to
   * super.
   */
  @Override
  public void onRequestPermissionsResult( int requestCode,
                                          String permissions[],
                                          int[] grantResults )
  {
    switch( requestCode ) {
      case 1:
      case 2:
      case 3:
        // setRingtone receives pendingTrackIndex here because the callback carries only the
        // request code, not the row.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          int ringtoneType = RingtoneManager.TYPE_RINGTONE;
          switch( requestCode ) {
            case 2:
              ringtoneType = RingtoneManager.TYPE_NOTIFICATION;
              break;
            case 3:
              ringtoneType = RingtoneManager.TYPE_ALARM;
              break;
          }
          // Permission was granted.
          setRingtone( pendingTrackIndex, ringtoneType );
        }
        break;
      default:
        super.onRequestPermissionsResult( requestCode, permissions, grantResults );
        break;
    }
    pendingRequestCode = -1;
    pendingTrackIndex = -1;
  }

  /**
   * -1 means no palette color is available, so the contrast color of the toolbar theme is used. If
   * that theme attribute is missing, primaryColor keeps its previous value. The result tints the
   * play, pause and stop icons and colors the title and time text.
   */
  private void applyToolbarColors( int artColor ) {
    if (artColor == -1) {
      int themeId = ThemeUtil.getAttrResourceId(this, R.attr.toolbar_theme);
      if (themeId != 0) {
        artColor = ThemeUtil.getContrastColor(ThemeUtil.getColor(this, themeId));
        primaryColor = artColor;
      }
    }
    else {
      primaryColor = artColor;
    }
    // secondaryColor starts as primaryColor and is replaced by a tint against the theme color when
    // the theme exists.
    secondaryColor = primaryColor;
    int themeId = ThemeUtil.getAttrResourceId(this, R.attr.toolbar_theme);
    if (themeId != 0) {
      secondaryColor = ThemeUtil.getTintColor(ThemeUtil.getColor(this, themeId), primaryColor);
    }
    ImageView icon = (ImageView) findViewById(R.id.play);
    if (icon != null) {
      icon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }
    icon = (ImageView) findViewById(R.id.pause);
    if (icon != null) {
      icon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }

    TextView title = (TextView) findViewById(R.id.track_title);
    if (title != null) {
      title.setTextColor(primaryColor);
    }
    title = (TextView) findViewById( R.id.time_current );
    if (title != null) {
      title.setTextColor(primaryColor);
    }
    icon = (ImageView) findViewById(R.id.stop);
    if (icon != null) {
      icon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Radio131334_activity_title);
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
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  /**
   * Delegates to the shared helper with this screen and the key "material".
   */
  @Override
  protected boolean isParentReachable() {
    return activityHelper.isReachable(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  /**
   * The group id encodes the action and the item id encodes the row position;
   * onContextItemSelected reads both back. The track-info entry is added only when the row has an
   * item, and the ringtone entry also needs telephony. Invalid positions produce an empty menu.
   */
  private void setupContextMenuForItem( ContextMenu menu, int position ) {
    if (playlist != null && playlist.isValidIndex( position )) {
      AudioItem item = playlist.getItem( position );
      if (item != null) {
        menu.setHeaderTitle(item.title);
        menu.add(CONTEXT_MENU_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
      }
      else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      if (ringtoneAllowed && hasTelephony()) {
        menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
      }
      if (notificationAllowed) {
        menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
      }
      if (alarmAllowed) {
        menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (shareAllowed) {
        menu.add(4, position, 0, R.string.audio_context_menu_share);
      }
    }
  }

  @Override
  public final void onItemClick( int position ) {
    // Negative positions, such as an adapter's -1 for no position, are ignored.
    if (position < 0) return;
    playTrack( position );

    getEventName();
    getActivityTitleForAnalytics();
  }

  @Override
  public final void onCreateItemContextMenu( ContextMenu menu, int position ) {
    setupContextMenuForItem(menu, position);
  }

  /**
   * These values act as menu group ids in onContextItemSelected, alongside 1 to 4 for ringtone,
   * notification, alarm and share. setupContextMenuForItem adds only groups 1 to 4 and
   * CONTEXT_MENU_TRACK_INFO.
   */
  private static final int CONTEXT_MENU_CACHE 		  = 11;
  private static final int CONTEXT_MENU_DOWNLOAD 		= 12;
  private static final int CONTEXT_MENU_CANCEL 		  = 13;
  private static final int CONTEXT_MENU_PLAY 		    = 14;
  private static final int CONTEXT_MENU_PLAY_SINGLE = 15;
  private static final int CONTEXT_MENU_PAUSE       = 16;
  private static final int CONTEXT_MENU_STOP        = 17;
  private static final int CONTEXT_MENU_RESET       = 18;
  private static final int CONTEXT_MENU_UNCACHE     = 19;
  private static final int CONTEXT_MENU_TRACK_INFO  = 6;

  /**
   * Builds the text to share for an item. For example, title "Song", artist "A", no album, year
   * "1999" gives "Song (A, 1999)". A remote item gets a space and its uri appended. An item
   * without a title uses its uri alone. A null item yields an empty string. The result is always
   * passed through the listening_to format.
   */
  private String getListeningText(AudioItem item) {
    String listeningTo = "";
    if (item != null) {
      String title = item.title;
      if (title != null && title.length() > 0) {
        String artist = item.artist;
        String album = item.album;
        String year = item.year;
        boolean hasArtist = artist != null && artist.length() > 0;
        boolean hasAlbum = album != null && album.length() > 0;
        boolean hasYear = year != null && year.length() > 0;
        listeningTo = title;
        if (hasArtist || hasAlbum || hasYear) {
          listeningTo = title + " (";
          if (hasArtist) {
            listeningTo += artist;
            if (hasAlbum) {
              listeningTo += ", " + album;
            }
            if (hasYear) {
              listeningTo += ", " + year;
            }
          }
          else if (hasAlbum) {
            listeningTo += album;
            if (hasYear) {
              listeningTo += ", " + year;
            }
          }
          else if (hasYear) {
            listeningTo += year;
          }
          listeningTo += ")";
        }
        if (item.isRemote()) {
          if (listeningTo.length() > 0) {
            listeningTo += " ";
          }
          listeningTo += item.uri;
        }
      }
      else {
        String uri = item.uri;
        if (uri != null && uri.length() > 0) {
          listeningTo = item.uri;
        }
      }
    }
    return getString( R.string.listening_to, listeningTo );
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    // The item id carries the row position; an id of -1 is passed straight to super.
    int id = item.getItemId();
    if (id != -1) {
      int position = id;
      int groupId = item.getGroupId();
      switch( groupId ) {
        case 1:
        case 2:
        case 3:
          // Acts only when the flag for that group is on. Writing settings is checked first (it is
          // always allowed below API 23), and then setAsSoundType handles the storage permission.
          if ((groupId == 1 && ringtoneAllowed) || (groupId == 2 && notificationAllowed) || (groupId == 3 && alarmAllowed)) {
            if (canWriteSettings()) {
              setAsSoundType(groupId, position);
            }
            else {
              requestWriteSettingsPermission(groupId, position);
            }
          }
          break;
        case 4:
          if (shareAllowed) {
            Intent intent = null;
            if (playlist != null) {
              AudioItem audioItem = playlist.getItem( position );
              if (audioItem != null) {
                String shareText = getListeningText( audioItem );
                if (shareText.length() == 0) {
                  // Falls back to the app name when the format produced an empty string.
                  shareText = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
                }
                intent = new Intent( Intent.ACTION_SEND );
                intent.setType( "text/plain" );
                intent.putExtra( Intent.EXTRA_TEXT, shareText );
              }
              else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
              }
            }
            else {
              Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            if (intent != null) {
              startActivity( intent );
            }
          }
          break;
        case CONTEXT_MENU_CACHE:
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem( position );
            if (audioItem != null) {
              if (audioItem.isDownloadable()) {
                if (!audioItem.trackType.isLiveStream()) {
                  PendingIntent pendingIntent;
                  Intent completionIntent;
                  // A fresh request code from IdGenerator keeps each PendingIntent distinct,
                  // because PendingIntents built from equal intents with the same code would be
                  // shared.
                  int reqCode = IdGenerator.next();
                  String title = audioItem.title;
                  // This intent is fired when the download completes. It asks AudioService to play
                  // this row and carries the player type, the list id, the manager's action
                  // prefix, the title if non-empty, and a PendingIntent that loads
                  // "Radio131334_playlist.json" through the manager.
                  completionIntent = new Intent("net.mivorio.dev260045.app515452.audio.action.PLAY", null, this, AudioService.class);
                  completionIntent.putExtra("net.mivorio.dev260045.app515452.extra.TRACK_INDEX", position);
                  completionIntent.putExtra("net.mivorio.dev260045.app515452.extra.PLAYER_TYPE", 3);
                  if (playlist != null) {
                    completionIntent.putExtra("net.mivorio.dev260045.app515452.extra.PLAYLIST_ID", playlist.id);
                  }
                  completionIntent.putExtra("net.mivorio.dev260045.app515452.extra.PLAYLIST_MANAGER_PREFIX", Radio131334_PlaylistManager.getActionPrefix());
                  if (title != null && !title.isEmpty()) {
                    completionIntent.putExtra("net.mivorio.dev260045.app515452.extra.TITLE", title);
                  }
                  Intent loadIntent = Radio131334_PlaylistManager.createLoadIntent( this, "Radio131334_playlist.json");
                  PendingIntent loadRequest = PendingIntent.getService( this, IdGenerator.next(), loadIntent, 0);
                  completionIntent.putExtra("net.mivorio.dev260045.app515452.extra.PLAYLIST_LOAD_INTENT", loadRequest);
                  pendingIntent = PendingIntent.getService(this, reqCode, completionIntent, 0);
                  if (pendingIntent != null) {
                    // When the cache service is bound it is called directly. Otherwise it is
                    // started with a DOWNLOAD intent that carries AUTOPLAY true and the completion
                    // intent.
                    if (audioCacheService != null) {
                      audioCacheService.download(audioItem.uri, false, true, pendingIntent);
                    }
                    else {
                      Intent intent = new Intent("net.mivorio.dev260045.app515452.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                      intent.putExtra("net.mivorio.dev260045.app515452.extra.FROM_URI", audioItem.uri);
                      intent.putExtra( "net.mivorio.dev260045.app515452.extra.AUTOPLAY", true );
                      intent.putExtra("net.mivorio.dev260045.app515452.extra.AUTOPLAY_INTENT", pendingIntent);
                      startService(intent);
                    }
                    getEventName();
                    getActivityTitleForAnalytics();
                  }
                  else {
                    Toast.makeText( this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG ).show();
                    return true;
                  }
                }
              }
            }
          }
          break;
        // Same download path as above, but with no completion intent and AUTOPLAY false.
        case CONTEXT_MENU_DOWNLOAD:
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem( position );
            if (audioItem != null) {
              if (audioItem.isDownloadable()) {
                if (!audioItem.trackType.isLiveStream()) {
                  if (audioCacheService != null) {
                    audioCacheService.downloadFile(audioItem.uri);
                  }
                  else {
                    // Tell auto-caching service to kick off downloads
                    Intent intent = new Intent("net.mivorio.dev260045.app515452.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("net.mivorio.dev260045.app515452.extra.FROM_URI", audioItem.uri);
                    intent.putExtra( "net.mivorio.dev260045.app515452.extra.AUTOPLAY", false );
                    startService(intent);
                  }
                }
              }
            }
          }
          break;
        // Cancelling needs a bound cache service; there is no intent fallback here.
        case CONTEXT_MENU_CANCEL:
          if (playlist != null) {
            if (audioCacheService != null) {
              AudioItem audioItem = playlist.getItem( position );
              if (audioItem != null) {
                audioCacheService.cancelDownload(audioItem.uri);
              }
            }
          }
          break;
        case CONTEXT_MENU_PLAY:
        case CONTEXT_MENU_PLAY_SINGLE:
          playTrack( position );
          getEventName();
          getActivityTitleForAnalytics();
          break;
        // Pause and stop act only when the service is playing this playlist and the position is
        // its current track, so another screen's playback is left alone.
        case CONTEXT_MENU_PAUSE:
          if (audioService != null && playlist != null && (playlist.isSameAs( audioService.getPlaylist())) && playlist.isCurrentIndex( position )) {
            audioService.playerType = 3;
            audioService.setAutoResume( false );
            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass() );
            startService( intent );
          }
          break;
        case CONTEXT_MENU_STOP:
          if (audioService != null && playlist != null && (playlist.isSameAs( audioService.getPlaylist())) && playlist.isCurrentIndex( position )) {
            audioService.playerType = 3;
            audioService.setAutoResume( false );
            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass() );
            startService( intent );
          }
          break;
        // If the service holds this list at this row, the player position and the cached progress
        // both go back to 0. Otherwise only the cached progress is reset, and only when the cache
        // service is bound. The rows are redrawn only when something was reset.
        case CONTEXT_MENU_RESET:
          boolean refreshAdapter = false;
          if (audioService != null && playlist != null) {
            boolean isPlaylistAndPlayable = (playlist.isSameAs( audioService.getPlaylist())) && playlist.isCurrentIndex( position );
            if (isPlaylistAndPlayable) {
              audioService.playerType = 3;
              audioService.setAutoResume( false );
              audioService.resetPosition();

              if (audioCacheService != null) {
                audioCacheService.setProgress2( playlist.getUri( position ), 0 );
              }
              refreshAdapter = true;
            }
            else {
              if (audioCacheService != null) {
                audioCacheService.setProgress2( playlist.getUri( position ), 0 );
                refreshAdapter = true;
              }
            }
          }
          if (refreshAdapter) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
          break;
        // Deletes the cached copy, directly when the cache service is bound, otherwise through a
        // DELETE intent.
        case CONTEXT_MENU_UNCACHE:
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem( position );
            if (audioItem != null) {
              if (audioCacheService != null) {
                audioCacheService.deleteCachedFile(audioItem.uri);
              }
              else {
                Intent intent = new Intent("net.mivorio.dev260045.app515452.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("net.mivorio.dev260045.app515452.extra.FROM_URI", audioItem.uri);
                startService(intent);
              }
            }
          }
          break;
        // Stores the item and opens dialog 3; onPrepareDialog then starts the lookup.
        case CONTEXT_MENU_TRACK_INFO:
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
              audioItem.trackType.isLiveStream();
              pendingTrackItem = audioItem;
              showDialog(3);
            }
          }
          break;
        default:
          return super.onContextItemSelected( item );
      }
      // Every known group, handled or skipped by its checks, consumes the selection.
      return true;
    }
    return super.onContextItemSelected( item );
  }

  /**
   * Stores the request before asking. OK opens the system screen for changing this package's
   * write-settings permission, with request code 50, and the answer arrives in onActivityResult.
   * Cancel, dismissal and other buttons drop the pair.
   */
  private void requestWriteSettingsPermission( final int request, final int index ) {
    this.pendingRequestCode = request;
    this.pendingTrackIndex = index;
    showPermissionDialog( getString( R.string.write_settings_permission_request ),
                          new DialogInterface.OnClickListener() {
      @Override
      public void onClick( DialogInterface dialog, int which ) {
        switch( which ) {
          case DialogInterface.BUTTON_NEGATIVE:
            // Cancel button
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
            break;
          case DialogInterface.BUTTON_POSITIVE:
            Intent intent = new Intent( android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS );
            intent.setData( Uri.parse( "package:net.mivorio.dev260045.app515452" ) );
            startActivityForResult( intent, 50 );
            break;
          default:
            // Cancel
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
            break;
        }
      }
    },
                          new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel( DialogInterface dialog ) {
                              pendingRequestCode = -1;
                              pendingTrackIndex = -1;
                            }
                          }
    );
  }

  /**
   * Below API 23 (M) there is no per-app setting to check, so the result is true.
   */
  private boolean canWriteSettings() {
    boolean result = true;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      result = android.provider.Settings.System.canWrite( this );
    }
    return result;
  }

  /**
   * One listener serves both buttons and tells them apart by the which argument. The cancel
   * listener covers back-press and outside-touch dismissal.
   */
  private void showPermissionDialog( String message,
                                     DialogInterface.OnClickListener listener,
                                     DialogInterface.OnCancelListener canceller) {
    AlertDialog result =
        new AlertDialog.Builder(this).setMessage(message)
                                     .setPositiveButton(android.R.string.ok, listener)
                                     .setNegativeButton(android.R.string.cancel, listener)
                                     .setOnCancelListener( canceller )
                                     .create();
    result.show();
  }

  /**
   * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE counts as having
   * none.
   */
  private boolean hasTelephony() {
    TelephonyManager telephony = (TelephonyManager)getSystemService( Context.TELEPHONY_SERVICE );
    return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

  /**
   * Each tick flips the time text between visible and invisible. The state broadcasts start it for
   * Stopped, Preparing and Playing and stop it for Paused. onDestroy also stops it.
   */
  private BlinkTimer progressBlinker = new BlinkTimer(new Runnable() {
    @Override
    public final void run() {
      if (currentTimeView != null) {
        currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
        blinkOn = !blinkOn;
      }
    }
  });
  private boolean blinkOn = false;
  /**
   * The no-argument Handler attaches to the looper of the thread that builds the activity, so
   * runnables posted from lookup callbacks run on the UI thread.
   */
  private final Handler handler = new Handler();

  /**
   * Reads the service position and shows it on the seek bar and time text; -1 shows "0:00". It
   * reposts itself one second later only while the service is playing, so the chain ends on pause
   * or stop.
   */
  private Runnable progressUpdater = new Runnable() {
    @Override
    public final void run() {
      if (audioService != null) {
        if (seekBar != null) {
          int position = audioService.getPosition();
          if (position != -1) {
            seekBar.setProgress(position);
            setCurrentTimeText( TimeFormatter.format( position ) );
          }
          else {
            seekBar.setProgress(position);
            setCurrentTimeText( "0:00" );
          }
          if (audioService.isPlaying()) {
            seekBar.postDelayed( progressUpdater, 1000 );
          }
        }
        else {
          int position = audioService.getPosition();
          if (position != -1) {
            setCurrentTimeText( TimeFormatter.format( position ) );
          }
          else {
            setCurrentTimeText( "0:00" );
          }
          if (audioService.isPlaying()) {
            currentTimeView.postDelayed( progressUpdater, 1000 );
          }
        }
      }
    }
  };

  /**
   * Saves the first fully visible row (-1, when none is, becomes 0), the player state name and the
   * current index in this activity's own preferences file. refreshList reads listIndex back to
   * scroll the list.
   */
  private void savePlaybackState() {
    if (layoutManager == null) return;
    int index = layoutManager.findFirstCompletelyVisibleItemPosition();
    if (index == -1) index = 0;
    SharedPreferences prefs = getPreferences( Context.MODE_PRIVATE );
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putInt("listIndex", index);
        if (playlist != null) {
          editor.putString("playerState", playlist.playerState.name());
          editor.putInt("currentTrack", playlist.getCurrentIndex());
        }
        editor.commit();
      }
    }
  }

  /**
   * Called when the activity is first created.
   */
  @Override
  public void onCreate( Bundle savedInstanceState ) {
    super.onCreate(savedInstanceState);
    localBroadcastManager = LocalBroadcastManager.getInstance( this);

    setToolbarTitle(R.string.Radio131334_activity_title);
    // Swaps the stub for the radio controls. NO_ID lets the inflated root keep the id given in its
    // own layout.
    ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
    if (stub != null) {
      stub.setLayoutResource(R.layout.radio_controls);
      stub.setInflatedId(View.NO_ID);
      View inflated = stub.inflate();
      if (inflated == null) {
        stub.setVisibility(View.GONE);
      }
    }

    if (playButton == null) {
      playButton = (ImageButton) findViewById( R.id.play );
    }
    if (playButton != null) {
      playButton.setOnClickListener( this );
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById( R.id.pause );
    }
    if (pauseButton != null) {
      pauseButton.setOnClickListener( this );
    }
    if (stopButton == null) {
      stopButton = (ImageButton) findViewById( R.id.stop );
    }
    if (stopButton != null) {
      stopButton.setOnClickListener( this );
    }

    // The layout must contain R.id.recycler, because it is used without a null check.
    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    //Our recyclerview won't change size. This setting in some cases
    //might improve performance.
    recyclerView.setHasFixedSize(true);

    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    if (accentColor == -1) {
      accentColor = AppInfo.getThemeColor( this );
    }

    boolean showingInfo = false;

    // Reads back every key that onSaveInstanceState writes, including the spinner, refresh and
    // expandable flags, so that menu state survives rotation.
    if (savedInstanceState != null) {
      showingInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      showingTrackInfo = showingInfo;
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      pendingTrackItem = savedInstanceState.getParcelable( "GettingTrackInfo" );
      // A saved pending item means a lookup was under way, which counts as showing info for the
      // load age below.
      if (pendingTrackItem != null) {
        showingInfo = true;
      }
      trackInfoTitle = savedInstanceState.getString( "TrackInfoTitle" );
      trackInfoAlbum = savedInstanceState.getString( "TrackInfoAlbum" );
      trackInfoArtist = savedInstanceState.getString( "TrackInfoArtist" );
      trackInfoYear = savedInstanceState.getString( "TrackInfoYear" );
      trackInfoShoutcast = savedInstanceState.getString( "TrackInfoShoutcast" );
      trackInfoDescription = savedInstanceState.getString( "TrackInfoDescription" );
      trackInfoScrollY = savedInstanceState.getInt( "TrackInfoScrollY", 0 );
      statusText = savedInstanceState.getString( "StatusText" );
      if (statusText != null) {
        setTrackTitle(statusText);
      }
      progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }

    Intent intent = getIntent();
    // Only a fresh start reads AutoPlayTrack, so recreation does not start the track again.
    if (intent != null && savedInstanceState == null) {
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }

    autoPlayFirst = false;

    // While the manager is already loading or expanding, no new job is started; the broadcast from
    // that job fills the list. The spinner appears only for an expand.
    boolean loadingOrExpanding = Radio131334_PlaylistManager.isLoadingOrExpanding( this );
    if (loadingOrExpanding) {
      if (savedInstanceState == null) {
        playlistExpandable = Playlist.isExpandable(this, R.array.Radio131334_track_types, R.array.Radio131334_track_files);
        refreshNeeded = playlistExpandable;
      }
      if (Radio131334_PlaylistManager.isExpanding( this )) {
        startRefreshSpinner();
      }
    }
    else {
      playlistExpandable = Playlist.isExpandable(this, R.array.Radio131334_track_types, R.array.Radio131334_track_files);
      if (playlistExpandable) {
        refreshNeeded = true;
        // 24 * 60 * 60 * 1000 = 86,400,000 ms, one day, when no info dialog is involved. While one
        // is shown or being fetched, 0 is passed instead.
        long timeoutMillis = !showingTrackInfo && !showingInfo ? 24L * 60 * 60 * 1000 : 0L;
        loadPlaylist(timeoutMillis);
      }
      else {
        // A list that is not expandable is built in place from the four resource arrays, with the
        // saved shuffle mode and repeat OFF. Its title and id (the class name) match the ones
        // expandPlaylist uses.
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.title = "Radio131334/radio_playlist_515452_260045_131334";
        Playlist.Builder tracksBuilder =
            builder.addTracks(this, R.array.Radio131334_track_files,
                               R.array.Radio131334_track_titles,
                               R.array.Radio131334_track_descriptions,
                               R.array.Radio131334_track_types
            );
        tracksBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        tracksBuilder.shuffleMode = getPlaylistMode();
        tracksBuilder.repeatMode = Playlist.RepeatMode.OFF;
        tracksBuilder.id = getClass().getName();
        playlist = tracksBuilder.build();

        refreshList();
      }
    }

    // Volume keys adjust the music stream while this screen has focus.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    AdManager.loadContentAd( this, (LinearLayout) findViewById(R.id.contentAdLayout) );

    Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null) {
      lastRotation = display.getRotation();
    }

    // -1 selects the theme contrast color until onToolbarSwatchReady supplies a palette color.
    applyToolbarColors( -1 );
  }

  private int lastRotation = -1;

  @Override
  protected void onToolbarSwatchReady(int toolbarColor, int paletteColor) {
    // A toolbar color of -1 leaves the controls' background unchanged, while a palette color of -1
    // makes applyToolbarColors fall back to the theme.
    if (toolbarColor != -1) {
      this.toolbarColor = toolbarColor;
      LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
      if (controlsLayout != null) {
        controlsLayout.setBackgroundColor(this.toolbarColor);
      }
    }
    applyToolbarColors( paletteColor );
  }

  @Override
  protected void onUserLeaveHint() {
  }

  /**
   * Cancels any lookup and drops the pending item and the service reference before super, so
   * posted work finds nothing to resume.
   */
  @Override
  protected void onDestroy() {
    if (pendingTask != null) {
      pendingTask.cancel( true );
      pendingTask = null;
    }
    pendingTrackItem = null;
    audioService = null;
    if (progressBlinker != null) {
      progressBlinker.stop();
    }
    super.onDestroy();
  }

  @Override
  protected void onPause() {
    super.onPause();
    // Scroll position and player state are saved on every pause, not only when leaving.
    savePlaybackState();
    retainingInstance = false;
  }

  @Override
  protected void onStop() {
    super.onStop();

    // The list is saved only when it is expandable and the manager is neither saving nor
    // expanding, which avoids racing a running job.
    if (playlistExpandable && !Radio131334_PlaylistManager.isSavingOrExpanding(this)) {
      savePlaylist();
    }
    if (cacheSyncTask != null) {
      cacheSyncTask.cancel( true );
      cacheSyncTask = null;
    }
    // bindRequested is reset with the unbind, so the next onStart binds again.
    if (audioBound) {
      unbindService( audioServiceConnection );
      audioBound = false;
      bindRequested = false;
    }
    if (cacheBound) {
      unbindService( cacheServiceConnection );
      cacheBound = false;
    }
    // The receivers are nulled after unregistering, because onStart registers only those that are
    // null.
    if (audioServiceReceiver != null) {
      localBroadcastManager.unregisterReceiver( audioServiceReceiver );
      audioServiceReceiver = null;
    }
    if (setRingtoneReceiver != null) {
      localBroadcastManager.unregisterReceiver( setRingtoneReceiver );
      setRingtoneReceiver = null;
    }
    if (playlistManagerReceiver != null) {
      localBroadcastManager.unregisterReceiver( playlistManagerReceiver );
      playlistManagerReceiver = null;
    }
    trackTitleView = null;
    seekBar = null;
    stopRefreshSpinner();
  }

  /**
   * If the menu is not built yet, the request is remembered in progressWhenReady and
   * onCreateOptionsMenu starts the spinner.
   */
  private void startRefreshSpinner() {
    if (refreshMenuItem != null) {
      MenuItemCompat.expandActionView( refreshMenuItem );
      progressWhenReady = false;
    }
    else {
      progressWhenReady = true;
    }
  }

  private void stopRefreshSpinner() {
    if (refreshMenuItem != null) {
      MenuItemCompat.collapseActionView(refreshMenuItem);
    }
    progressWhenReady = false;
  }

  @Override
  protected void onStart() {
    super.onStart();
    // The player mode is read on each start, so a change made on another screen is picked up.
    playerType = PodcastPreferences.getPlayerMode(this);

    // The bind intent carries the START action and player type 3. onServiceConnected does the rest
    // once the connection arrives.
    if (!audioBound && !bindRequested) {
      bindRequested = true;
      Intent intent = new Intent("net.mivorio.dev260045.app515452.audio.action.START", null, this, AudioService.class );
      intent.putExtra("net.mivorio.dev260045.app515452.extra.PLAYER_TYPE", 3);
      bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
    }
    if (!cacheBound) {
      bindService(new Intent("net.mivorio.dev260045.app515452.AudioCache.action.START", null, this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
    }
    if (audioServiceReceiver == null) {
      // Audio state, text, position, track and error broadcasts all go to AudioServiceReceiver,
      // which ignores them unless the service holds this list.
      IntentFilter intentFilter = new IntentFilter("net.mivorio.dev260045.app515452.broadcast.STATE_CHANGED");
      intentFilter.addAction("net.mivorio.dev260045.app515452.broadcast.NOW_PLAYING_TEXT_CHANGED");
      intentFilter.addAction("net.mivorio.dev260045.app515452.broadcast.POSITION_CHANGED");
      intentFilter.addAction("net.mivorio.dev260045.app515452.broadcast.TRACK_CHANGED");
      intentFilter.addAction( "net.mivorio.dev260045.app515452.broadcast.ERROR" );
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
      }
    }
    if (setRingtoneReceiver == null) {
      IntentFilter intentFilter = new IntentFilter("net.mivorio.dev260045.app515452.SetRingtoneService.RINGTONE_SET");
      intentFilter.addAction( "net.mivorio.dev260045.app515452.SetRingtoneService.ERROR" );
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

      setRingtoneReceiver = new SetRingtoneReceiver();
      if (setRingtoneReceiver != null) {
        localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
      }
    }
    if (playlistManagerReceiver == null) {
      IntentFilter intentFilter = new IntentFilter("net.mivorio.dev260045.app515452.Radio131334.PlaylistManager.broadcast.PLAYLIST_LOADED");
      intentFilter.addAction( "net.mivorio.dev260045.app515452.Radio131334.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
      intentFilter.addAction( "net.mivorio.dev260045.app515452.Radio131334.PlaylistManager.broadcast.PLAYLIST_SAVED" );
      intentFilter.addAction( "net.mivorio.dev260045.app515452.Radio131334.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
      intentFilter.addAction( "net.mivorio.dev260045.app515452.Radio131334.PlaylistManager.broadcast.ERROR" );
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null) {
        localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
      }
    }

    // Shows the state of a service that is already bound; before binding, audioService is null and
    // nothing changes.
    refreshPlaybackUi();
  }

  /**
   * Set when a bind call is issued and cleared in onStop, so a second bind is not issued before
   * the first connects.
   */
  private boolean bindRequested;
  private MenuItem refreshMenuItem;
  /**
   * Remembers a spinner request made before the menu existed; it is saved across recreation.
   */
  private boolean progressWhenReady;
  /**
   * Decides whether the refresh menu item is kept; it is true when the list is expandable.
   */
  private boolean refreshNeeded;

  @Override
  protected void onRestart() {
    super.onRestart();
    // Only expandable lists react to the manager's status on restart. EXPANDED expands again, and
    // SAVED reloads the file with a one-day age limit.
    if (playlistExpandable) {
      AdManager.onActivityRestart();
      PlaylistStatus status = Radio131334_PlaylistManager.getStatus( this );
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      }
      else if (status == PlaylistStatus.SAVED) {
        loadPlaylist(24L * 60 * 60 * 1000);
      }
    }
  }

  @Override
  protected void onRestoreInstanceState( Bundle savedInstanceState ) {
    super.onRestoreInstanceState( savedInstanceState );
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  @Override
  public void onSaveInstanceState( Bundle outState ) {
    super.onSaveInstanceState( outState );
    if (pendingTrackItem != null) {
      outState.putParcelable( "GettingTrackInfo", pendingTrackItem );
    }
    outState.putString( "LastBad7Html", lastBadHtml );
    outState.putBoolean( "ShowingTrackInfo", showingTrackInfo );
    // The scroll offset is read from the live dialog only while it is shown; otherwise the last
    // stored value is saved.
    if (showingTrackInfo && trackInfoView != null) {
      View scroll = trackInfoView.findViewById( R.id.scrollview );
      if (scroll != null) {
        trackInfoScrollY = scroll.getScrollY();
        outState.putInt( "TrackInfoScrollY", trackInfoScrollY );
      }
    }
    outState.putString( "TrackInfoTitle", trackInfoTitle );
    outState.putString( "TrackInfoAlbum", trackInfoAlbum );
    outState.putString( "TrackInfoArtist", trackInfoArtist );
    outState.putString( "TrackInfoYear", trackInfoYear );
    outState.putString( "TrackInfoShoutcast", trackInfoShoutcast );
    outState.putString( "TrackInfoDescription", trackInfoDescription );
    outState.putBoolean( "StartProgressWhenActionReady", progressWhenReady );
    outState.putBoolean( "NeedRefreshAction", refreshNeeded );
    outState.putBoolean( "PlaylistIsExpandable", playlistExpandable );
    outState.putString( "StatusText", statusText );
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main );
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  public void onClick( View v ) {
    if (v != null) {
      int id = v.getId();
      // Play hands this list to the service and plays the list's current index, or 0 without a
      // list. Pause and stop go to the service whichever list it holds.
      if (id == R.id.play) {
        if (audioService != null) {
          audioService.setPlaylist( playlist );
          audioService.playerType = 3;
          Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
          intent.putExtra("net.mivorio.dev260045.app515452.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
          intent.putExtra("net.mivorio.dev260045.app515452.extra.PLAYER_TYPE", 3);
          startService(intent );
          getEventName();
          getActivityTitleForAnalytics();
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
        // Prev and next go to the service only when it holds this list. Otherwise the local index
        // moves and the rows are redrawn, without starting playback.
        if (isPlaylistPlaying()) {
          Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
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
      }
      else if (id == R.id.next) {
        if (isPlaylistPlaying()) {
          Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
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
        // Toggles between two modes: SEQUENTIAL becomes SHUFFLE, and any other mode becomes
        // SEQUENTIAL.
        Playlist.ShuffleMode shuffleMode = getPlaylistMode();
        if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
          setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        } else {
          setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
      } else if (id == R.id.indicator_repeat) {
        // The cycle goes on from the saved repeat mode: one track, all tracks, off.
        Playlist.RepeatMode repeat = getRepeatModeOff();
        switch( repeat ) {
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

  /** The mode that setRepeatMode saved under REPEAT_MODE, or OFF without one. */
  private Playlist.RepeatMode getRepeatModeOff() {
    String savedMode = getPlayerPrefs().getString( "REPEAT_MODE", null );
    // valueOf throws IllegalArgumentException for a stored name that is not a RepeatMode constant.
    return savedMode != null ? Playlist.RepeatMode.valueOf( savedMode ) : Playlist.RepeatMode.OFF;
  }

  @Override
  public boolean onPrepareOptionsMenu( Menu menu ) {
    return super.onPrepareOptionsMenu( menu );
  }

  @Override
  public boolean onCreateOptionsMenu( Menu menu ) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate( R.menu.radio_list_options_menu, menu);

    if (shareVisible) {
      MenuItem share = menu.findItem( R.id.share );
      if (share != null) {
        share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (share != null) {
          share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          share.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else {
      menu.removeItem( R.id.share );
    }

    // The refresh item is kept only when refreshNeeded is set, and its reference is stored for the
    // spinner. A spinner requested earlier starts now that the item exists.
    if (refreshNeeded) {
      refreshMenuItem = menu.findItem( R.id.refresh);
      if (progressWhenReady) {
        startRefreshSpinner();
      }
    }
    else {
      refreshMenuItem = null;
      menu.removeItem( R.id.refresh );
    }

    return super.onCreateOptionsMenu(inflater, menu, false);
  }
  private boolean shareVisible = true;

  private SetRingtoneReceiver setRingtoneReceiver;
  /**
   * Runs off the UI thread and checks each cache record of the list's uris against the cache files
   * on disk and against what the service is playing. It returns whether any record changed, and
   * onPostExecute redraws the rows when one did.
   */
  final class CacheSyncTask extends AsyncTask {
    /**
     * Set by startCacheSync before execute; the task reads the activity's list and services
     * through it.
     */
    Radio131334 activity;
    @Override
    protected final void onCancelled() {
    }

    @Override
    protected final Object doInBackground( Object[] params ) {
      boolean modified = false;
      if (activity.playlist != null && activity.audioCacheService != null) {
        // With caching disabled, no file counts as present, so each record marked downloaded is
        // unmarked.
        boolean isCacheAllowed = CachePolicy.isCacheEnabled();
        boolean isDownloadAllowed = CachePolicy.isQueueEnabled();

        if (activity.audioService != null) {
          boolean isPlaylistPlaying = activity.playlist.isSameAs(activity.audioService.getPlaylist());
          // AudioItem.empty() stands in when the service holds another list. isNowPlaying is then
          // never used alone, because each test that uses it also requires isPlaylistPlaying.
          AudioItem currentItem = isPlaylistPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
          int count = activity.playlist.size();
          // The loop checks isCancelled on each row, so a cancelled sync stops early.
          for (int i = 0; i < count && !isCancelled(); i++) {
            AudioItem audioItem = activity.playlist.getItem(i);
            if (audioItem != null) {
              String key = audioItem.uri;
              boolean isNowPlaying = audioItem.isSameTrack( currentItem );
              if (activity.audioCacheService.hasItem(key)) {
                CacheItem cacheItem = activity.audioCacheService.getItem(key);
                // Marked downloaded but the file is missing, or caching is off: the mark is
                // cleared.
                if (cacheItem.downloaded) {
                  // Ensure that the cache file actually exists.
                  boolean isFileExists = false;
                  if (isCacheAllowed) {
                    if (activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                      String filename = activity.audioCacheService.getCachePath(cacheItem.fileName);
                      File cacheFile = new File(filename);
                      isFileExists = cacheFile.exists();
                    }
                  }
                  if (!isFileExists) {
                    activity.audioCacheService.setDownloaded(key, false);
                    modified = true;
                  }
                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  boolean fileExists = false;
                  if (isCacheAllowed) {
                    if (activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                      String filename = activity.audioCacheService.getCachePath(cacheItem.fileName);
                      File cacheFile = new File(filename);
                      fileExists = cacheFile.exists();
                    }
                  }
                  if (fileExists) {
                    activity.audioCacheService.setDownloaded(key, true);
                  } else {
                    activity.audioCacheService.setStatus(key, CacheItem.CacheState.NONE);
                  }
                  modified = true;
                }
                CacheItem.CacheState state = cacheItem.state;
                // A queued record is downloaded again only when queueing is allowed and the track
                // is downloadable and not a live stream.
                if (isDownloadAllowed && state == CacheItem.CacheState.QUEUED) {
                  // Restart queued downloads when downloading is allowed.
                  if (audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
                    activity.audioCacheService.downloadFile(audioItem.uri);
                  }
                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                  if (!isPlaylistPlaying || !isNowPlaying) {
                    activity.audioCacheService.setStatus(key, CacheItem.CacheState.STOPPED);
                    modified = true;
                  }
                }
              }
              // The current row gets STREAMING, PLAYING or PAUSED from the service. This runs
              // whether or not the cache held a record for the key.
              if (isPlaylistPlaying && isNowPlaying) {
                if (activity.audioService.isPlaying()) {
                  if (activity.audioService.isStreaming()) {
                    activity.audioCacheService.setStatus(key, CacheItem.CacheState.STREAMING);
                  } else {
                    activity.audioCacheService.setStatus(key, CacheItem.CacheState.PLAYING);
                  }
                  modified = true;
                } else if (activity.audioService.isPaused()) {
                  activity.audioCacheService.setStatus(key, CacheItem.CacheState.PAUSED);
                  modified = true;
                }
              }
            }
          }
        }
        else {
          // Without a service only the file checks run, and no playback states change.
          int count = activity.playlist.size();
          for (int i = 0; i < count && !isCancelled(); i++) {
            AudioItem audioItem = activity.playlist.getItem(i);
            if (audioItem != null) {
              String key = audioItem.uri;
              if (activity.audioCacheService.hasItem(key)) {
                CacheItem cacheItem = activity.audioCacheService.getItem(key);
                if (cacheItem.downloaded) {
                  // Ensure that the cache file actually exists.
                  boolean isFileExists = false;
                  if (isCacheAllowed) {
                    if (activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                      String filename = activity.audioCacheService.getCachePath(cacheItem.fileName);
                      File cacheFile = new File(filename);
                      isFileExists = cacheFile.exists();
                    }
                  }
                  if (!isFileExists) {
                    activity.audioCacheService.setDownloaded(key, false);
                    modified = true;
                  }
                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  boolean fileExists = false;
                  if (isCacheAllowed) {
                    if (activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                      String filename = activity.audioCacheService.getCachePath(cacheItem.fileName);
                      File cacheFile = new File(filename);
                      fileExists = cacheFile.exists();
                    }
                  }
                  if (fileExists) {
                    activity.audioCacheService.setDownloaded(key, true);
                  } else {
                    activity.audioCacheService.setStatus(key, CacheItem.CacheState.NONE);
                  }
                  modified = true;
                }
              }
            }
          }
        }
      }
      else if (activity.playlist != null) {
        AudioCacheService cacheService = activity.audioCacheService;
      }
      return new Boolean(modified);
    }
    @Override
    protected final void onPostExecute( Object param ) {
      Boolean modified = (Boolean)param;
      // Rows are redrawn only for a task that was not cancelled and changed something.
      if (!isCancelled() && modified) {
        if (activity.recyclerView != null) {
          RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
      }
    }
  }
  /**
   * Updates the controls from AudioService broadcasts. Every broadcast is ignored unless the
   * service holds this list.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive( Context context, Intent intent) {
      String action = intent.getAction();
      if (!isPlaylistPlaying()) {
        return;
      }
      if ("net.mivorio.dev260045.app515452.broadcast.STATE_CHANGED".equals( action )) {
        String state = intent.getStringExtra( "net.mivorio.dev260045.app515452.extra.STATE" );
        intent.getIntExtra( "net.mivorio.dev260045.app515452.extra.PLAYER_TYPE", 0 );

        // The STATE extra must name a PlaybackState constant; valueOf throws for null or unknown
        // names.
        switch( AudioService.PlaybackState.valueOf( state ) ) {
          // Stopped resets the seek bar and time, shows play and starts the blink. It clears the
          // title unless the title already shows the no_track text.
          case Stopped:
            if (seekBar == null) {
              seekBar = (SeekBar) findViewById( R.id.seekbar );
            }
            if (seekBar != null) {
              seekBar.setProgress( 0 );
            }
            setCurrentTimeText( "0:00" );
            updatePlayPauseButtons( false );
            if (progressBlinker != null && currentTimeView != null) {
              progressBlinker.start();
              currentTimeView.setVisibility(View.VISIBLE);
            }
            if (statusText != null && !statusText.equals( getString( R.string.no_track ) )) {
              setTrackTitle("");
            }
            break;
          // Preparing takes the title from the service and shows pause before any audio plays.
          case Preparing:
            if (audioService != null) {
              setTrackTitle(audioService.getNowPlayingText());
            }
            updatePlayPauseButtons( true );
            if (progressBlinker != null && currentTimeView != null) {
              progressBlinker.start();
              currentTimeView.setVisibility(View.VISIBLE);
            }
            if (seekBar != null) {
              seekBar.setProgress( 0 );
            }
            setCurrentTimeText( "0:00" );
            break;
          case Playing:
            refreshPlaybackUi();
            updatePlayPauseButtons( true );
            if (progressBlinker != null && currentTimeView != null) {
              progressBlinker.start();
              currentTimeView.setVisibility(View.VISIBLE);
            }
            break;
          case Paused:
            updatePlayPauseButtons( false );
            if (progressBlinker != null) {
              progressBlinker.stop();
            }
            break;
          default:
            break;
        }
        // Rows are redrawn after each state change, so row indicators follow playback.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
      else if ("net.mivorio.dev260045.app515452.broadcast.POSITION_CHANGED".equals( action )) {
        // The time text is updated even when the screen has no seek bar.
        if (seekBar != null) {
          int seekPosition = intent.getIntExtra( "net.mivorio.dev260045.app515452.extra.SEEK_POSITION", 0 );
          seekBar.setProgress(seekPosition);
          setCurrentTimeText( TimeFormatter.format( seekPosition ) );
        }
        else {
          int seekPosition = intent.getIntExtra( "net.mivorio.dev260045.app515452.extra.SEEK_POSITION", 0 );
          setCurrentTimeText( TimeFormatter.format( seekPosition ) );
        }
      }
      else if ("net.mivorio.dev260045.app515452.broadcast.NOW_PLAYING_TEXT_CHANGED".equals( action )) {
        // Empty text becomes the no_track string. Non-empty text that arrives while stopped is
        // cleared, unless the status already shows no_track. For example, stopped with status
        // "Song" and new text "Song" shows "".
        String nowPlayingText = intent.getStringExtra("net.mivorio.dev260045.app515452.extra.NOW_PLAYING_TEXT");
        if (nowPlayingText == null || nowPlayingText.length() == 0) {
          nowPlayingText = getString( R.string.no_track );
        }
        else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
          if (statusText != null && !statusText.equals( getString(R.string.no_track) )) {
            nowPlayingText = "";
          }
        }
        setTrackTitle(nowPlayingText);
      }
      else if ("net.mivorio.dev260045.app515452.broadcast.TRACK_CHANGED".equals( action )) {
      }
      else if ("net.mivorio.dev260045.app515452.broadcast.ERROR".equals( action )) {
        // A playback error replaces the title text; a null message leaves the title unchanged.
        String errorMessage = intent.getStringExtra( "net.mivorio.dev260045.app515452.extra.ERROR_MESSAGE" );
        if (errorMessage != null) {
          setTrackTitle(errorMessage);
        }
      }
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive( Context context, Intent intent) {
    }
  }

  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive( Context context, Intent intent) {
      String action = intent.getAction();
      if (!"net.mivorio.dev260045.app515452.SetRingtoneService.RINGTONE_SET".equals(action)) {
        "net.mivorio.dev260045.app515452.SetRingtoneService.ERROR".equals( action );
      }
    }
  }

  /**
   * Hands newPlaylist to the service. When the service's list does not match the screen's current
   * list but is equivalent to the new one, the service's current track is first mapped into the
   * new list. The service's player state is copied over whenever it holds a list. A service list
   * equivalent to neither is left alone.
   */
  private void syncServicePlaylist( Playlist newPlaylist ) {
    if (audioService != null && newPlaylist != null) {
      Playlist serviceList = audioService.getPlaylist();
      if (serviceList != null) {
        Playlist.ensureInitialized();
        if (!serviceList.matches( playlist )) {
          if (!serviceList.isSameAs( newPlaylist )) {
            return;
          }
          // Map the service's current track into the new playlist.
          int index = serviceList.getCurrentIndex();
          // The old index is kept when it still points at the service's current item. Otherwise
          // the item is searched by identity, then by uri. For example, a track no longer found
          // gives -1, isValidIndex fails and the new list's index is left unchanged.
          if (index == -1 || !AudioItem.areSame(serviceList.getItem(index), audioService.getCurrentItem())) {
            AudioItem audioItem = audioService.getCurrentItem();
            if (audioItem != null) {
              index = newPlaylist.indexOf( audioItem );
              if (index == -1) {
                index = newPlaylist.indexOf( audioItem.uri );
              }
            }
            else {
              index = -1;
            }
          }
          if (newPlaylist.isValidIndex( index )) {
            newPlaylist.setCurrentIndex(index);
          }
        }
        newPlaylist.playerState = audioService.getState();
      }
      audioService.setPlaylist(newPlaylist);
      audioService.playerType = 3;
    }
  }

  /**
   * Handles the playlist manager's broadcasts. Loaded and expanded lists replace the screen's
   * list; a list that is not loaded triggers an expand; errors can stop the spinner.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive( Context context, Intent intent) {
      String action = intent.getAction();
      if ("net.mivorio.dev260045.app515452.Radio131334.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        boolean onAudioService;
        if (audioService != null) {
          Playlist serviceList = audioService.getPlaylist();
          // Computed before the list is replaced. It is true when the service has no list or holds
          // the old one, so the service follows the new list.
          onAudioService = serviceList == null || serviceList.isSameAs( playlist );
        }
        else {
          onAudioService = false;
        }
        // Repeat and shuffle are the saved modes.
        Playlist.RepeatMode oldRepeat = getRepeatModeOff();
        Playlist.ShuffleMode oldShuffle = getPlaylistMode();

        Playlist newPlaylist = Radio131334_PlaylistManager.getCurrentPlaylist();
        if (newPlaylist != null) {
          // The saved repeat and shuffle modes override whatever the loaded file carried.
          playlist = newPlaylist;
          playlist.repeatMode = oldRepeat;
          playlist.shuffleMode = oldShuffle;
          syncServicePlaylist( playlist );
          refreshList();
          // The loaded list is written back through the manager right away.
          savePlaylist();

          if (onAudioService) {
            audioService.setPlaylist( playlist );
            audioService.playerType = 3;
          }
          refreshPlaybackUi();
          if (audioService != null && isPlaylistPlaying()) {
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
              if (progressBlinker != null) {
                progressBlinker.stop();
              }
            }
          }
        }
      }
      else if ("net.mivorio.dev260045.app515452.Radio131334.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // No usable saved file, so the list is rebuilt from the resource arrays.
        expandPlaylist();
      }
      else if ("net.mivorio.dev260045.app515452.Radio131334.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        boolean onAudioService;
        if (audioService != null) {
          Playlist serviceList = audioService.getPlaylist();
          onAudioService = serviceList == null || serviceList.isSameAs( playlist );
        }
        else {
          onAudioService = false;
        }
        Playlist.RepeatMode oldRepeat = getRepeatModeOff();
        Playlist.ShuffleMode oldShuffle = getPlaylistMode();

        Playlist newPlaylist = Radio131334_PlaylistManager.getCurrentPlaylist();
        if (newPlaylist != null) {
          playlist = newPlaylist;
          playlist.repeatMode = oldRepeat;
          playlist.shuffleMode = oldShuffle;
          syncServicePlaylist( playlist );
          refreshList();

          if (onAudioService) {
            audioService.setPlaylist( playlist );
            audioService.playerType = 3;
          }
        }
        // The spinner stops even when the manager returned no list.
        stopRefreshSpinner();
      }
      else if ("net.mivorio.dev260045.app515452.Radio131334.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
      }
      else if ("net.mivorio.dev260045.app515452.Radio131334.PlaylistManager.broadcast.ERROR".equals( action )) {
        String status = intent.getStringExtra( "net.mivorio.dev260045.app515452.PlaylistManager.extra.STATUS" );
        if (status != null) {
          // valueOf throws for an unknown status name. Only ERROR_EXPANDING stops the spinner.
          PlaylistStatus playlistStatus = PlaylistStatus.valueOf( status );
          switch( playlistStatus ) {
            case ERROR_EXPANDING:
              stopRefreshSpinner();
              break;
            case ERROR_SAVING:
              break;
            case ERROR_LOADING:
              break;
          }
        }
      }
    }
  }

  /**
   * Gives the manager an empty list with the screen's title, id and modes as its current playlist.
   * It then sends the resource array ids and file name, asking for a save after expanding. The
   * result arrives as PLAYLIST_EXPANDED.
   */
  private void expandPlaylist() {
    Intent intent = new Intent("net.mivorio.dev260045.app515452.Radio131334.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio131334_PlaylistManager.class);

    Playlist.Builder builder = new Playlist.Builder(this);
    builder.title = "Radio131334/radio_playlist_515452_260045_131334";
    builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
    builder.shuffleMode = getPlaylistMode();
    builder.repeatMode = Playlist.RepeatMode.OFF;
    builder.id = getClass().getName();
    Radio131334_PlaylistManager.setCurrentPlaylist(builder.build());

    intent.putExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.FILES_RES_ID", R.array.Radio131334_track_files);
    intent.putExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio131334_track_titles);
    intent.putExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio131334_track_descriptions);
    intent.putExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio131334_track_types);
    intent.putExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.FILENAME", "Radio131334_playlist.json");
    intent.putExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);

    startRefreshSpinner();
  }
  /**
   * The first call creates the adapter and later calls swap its list. It then starts a cache sync
   * and scrolls to the saved listIndex. Any pending auto-play is consumed here whether or not it
   * starts.
   */
  private void refreshList() {
    if (recyclerView == null) return;
    if (recyclerView.getAdapter() == null) {
      recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                                                  R.layout.audio_list_row_radio131334));
    } else {
      PlaylistAdapter adapterNow = (PlaylistAdapter)recyclerView.getAdapter();
      if (adapterNow != null) {
        adapterNow.setPlaylist(playlist);
      }
    }
    startCacheSync();

    SharedPreferences prefs = getPreferences( Context.MODE_PRIVATE );
    if (prefs != null) {
      int listIndex = prefs.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition( listIndex );
      }
    }
    if (playlist != null && audioService != null) {
      boolean isSamePlaylist;
      if (autoPlayTrack >= 0) {
        isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
        // Auto-play starts only when the service is stopped, or paused on a different playlist.
        if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
          playTrack( autoPlayTrack );
        }
        autoPlayTrack = -1;
        autoPlayFirst = false;
      }
      else if (autoPlayFirst) {
        // Same rule as above: the first row starts only when the service is stopped, or paused on
        // another list.
        isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
        if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
          playTrack( 0 );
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
      // Cancelling with interruption means only the newest task redraws, because onPostExecute
      // skips cancelled tasks.
      if (cacheSyncTask != null) {
        cacheSyncTask.cancel( true );
      }
      cacheSyncTask = new CacheSyncTask();
      cacheSyncTask.activity = this;
      cacheSyncTask.execute();
    }
  }

  private void savePlaylist() {
    // The list reaches the manager through setCurrentPlaylist; the intent carries only the file
    // name.
    Intent intent = new Intent("net.mivorio.dev260045.app515452.Radio131334.PlaylistManager.action.SAVE", null, this, Radio131334_PlaylistManager.class);
    intent.putExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.FILENAME", "Radio131334_playlist.json");
    Radio131334_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  private void loadPlaylist( long maxAge ) {
    // maxAge goes to the manager as MAX_AGE_MILLISECS. The outcome arrives as PLAYLIST_LOADED or
    // PLAYLIST_NOT_LOADED.
    Intent intent = new Intent("net.mivorio.dev260045.app515452.Radio131334.PlaylistManager.action.LOAD", null, this, Radio131334_PlaylistManager.class);
    intent.putExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.FILENAME", "Radio131334_playlist.json");
    intent.putExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
    startService(intent);
  }

  @Override
  public boolean onOptionsItemSelected( MenuItem item ) {
    boolean result = false;
    switch( item.getItemId() ) {
      // Shuffle items leave result false, so super also receives them. The repeat items count as
      // handled only when a list exists.
      case R.id.shuffle_mode_off:
        setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        break;
      case R.id.shuffle_mode_on:
        setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
        break;
      case R.id.repeat_mode_off:
        if (playlist != null) {
          setRepeatMode( Playlist.RepeatMode.OFF, null);
          result = true;
        }
        break;
      case R.id.repeat_mode_all:
        if (playlist != null) {
          setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, null);
          result = true;
        }
        break;
      case R.id.repeat_mode_single:
        if (playlist != null) {
          setRepeatMode( Playlist.RepeatMode.ONE_TRACK, null);
          result = true;
        }
        break;
      case R.id.goto_current_track:
        Toast.makeText( this, R.string.no_current_track, Toast.LENGTH_LONG ).show();
        result = true;
        break;
      // With an active service, the share text is the listening_to format of the now-playing text
      // (skipped when it is no_track), plus the uri of a remote current item. Otherwise the list's
      // current item is used. When both are empty, the app name is used.
      case R.id.share:
        String shareText = "";
        if (audioService != null && audioService.isActive()) {
          String nowPlayingText = audioService.getNowPlayingText();
          if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals( getString(R.string.no_track) )) {
            shareText = getString(R.string.listening_to, nowPlayingText);
          }
          AudioItem sharedItem = audioService.getCurrentItem();
          if (sharedItem != null && sharedItem.isRemote()) {
            if (shareText.length() > 0) {
              shareText += " ";
            }
            shareText += sharedItem.uri;
          }
        }
        else if (playlist != null && playlist.getCurrentIndex() != -1) {
          shareText = getListeningText(playlist.getCurrentItem());
        }
        if (shareText.length() == 0) {
          shareText = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
        }
        Intent intent = new Intent( Intent.ACTION_SEND );
        intent.setType( "text/plain" );
        intent.putExtra( Intent.EXTRA_TEXT, shareText );
        startActivity( intent );
        result = true;
        break;
      case R.id.stop:
        if (audioService != null) {
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
        result = true;
        break;
      case R.id.refresh:
        // Save playback state
        savePlaybackState();
        expandPlaylist();

        getEventName();
        getActivityTitleForAnalytics();
        result = true;
        break;
    }
    // Unhandled items go to super.
    return result ? result : super.onOptionsItemSelected( item );
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    switch( id ) {
      // Fills the info dialog. Each section whose field is empty hides its heading, divider and
      // text; the title falls back to track_has_no_title.
      case 2:
        if (showingTrackInfo && trackInfoView != null) {
          TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
          if (titleView != null) {
            titleView.setText( trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title) );
          }
          View headingView = trackInfoView.findViewById( R.id.artist_heading );
          View divView = trackInfoView.findViewById( R.id.artist_line );
          titleView = (TextView) trackInfoView.findViewById(R.id.artist_text);
          if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
            if (headingView != null) headingView.setVisibility( View.VISIBLE );
            if (divView != null) divView.setVisibility( View.VISIBLE );
            if (titleView != null) {
              titleView.setText( trackInfoArtist );
              titleView.setVisibility( View.VISIBLE );
            }
          }
          else {
            if (headingView != null) headingView.setVisibility( View.GONE );
            if (divView != null) divView.setVisibility( View.GONE );
            if (titleView != null) {
              titleView.setVisibility( View.GONE );
            }
          }
          headingView = trackInfoView.findViewById( R.id.album_heading );
          divView = trackInfoView.findViewById( R.id.album_line );
          titleView = (TextView) trackInfoView.findViewById(R.id.album_text);
          if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
            if (headingView != null) headingView.setVisibility( View.VISIBLE );
            if (divView != null) divView.setVisibility( View.VISIBLE );
            if (titleView != null) {
              titleView.setText( trackInfoAlbum );
              titleView.setVisibility( View.VISIBLE );
            }
          }
          else {
            if (headingView != null) headingView.setVisibility( View.GONE );
            if (divView != null) divView.setVisibility( View.GONE );
            if (titleView != null) {
              titleView.setVisibility( View.GONE );
            }
          }
          headingView = trackInfoView.findViewById( R.id.year_heading );
          divView = trackInfoView.findViewById( R.id.year_line );
          titleView = (TextView) trackInfoView.findViewById(R.id.year_text);
          if (trackInfoYear != null && trackInfoYear.length() > 0) {
            if (headingView != null) headingView.setVisibility( View.VISIBLE );
            if (divView != null) divView.setVisibility( View.VISIBLE );
            if (titleView != null) {
              titleView.setText( trackInfoYear );
              titleView.setVisibility( View.VISIBLE );
            }
          }
          else {
            if (headingView != null) headingView.setVisibility( View.GONE );
            if (divView != null) divView.setVisibility( View.GONE );
            if (titleView != null) {
              titleView.setVisibility( View.GONE );
            }
          }
          headingView = trackInfoView.findViewById( R.id.shoutcast_heading );
          divView = trackInfoView.findViewById( R.id.shoutcast_line );
          titleView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
          if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
            if (headingView != null) headingView.setVisibility( View.VISIBLE );
            if (divView != null) divView.setVisibility( View.VISIBLE );
            if (titleView != null) {
              titleView.setText( trackInfoShoutcast );
              titleView.setVisibility( View.VISIBLE );
            }
          }
          else {
            if (headingView != null) headingView.setVisibility( View.GONE );
            if (divView != null) divView.setVisibility( View.GONE );
            if (titleView != null) {
              titleView.setVisibility( View.GONE );
            }
          }
          headingView = trackInfoView.findViewById( R.id.description_heading );
          divView = trackInfoView.findViewById( R.id.description_line );
          titleView = (TextView) trackInfoView.findViewById(R.id.description_text);
          if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
            if (headingView != null) headingView.setVisibility( View.VISIBLE );
            if (divView != null) divView.setVisibility( View.VISIBLE );
            if (titleView != null) {
              titleView.setText( trackInfoDescription );
              titleView.setVisibility( View.VISIBLE );
              final ScrollView scroll = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
              if (scroll != null) {
                // Posting runs the scroll after the text is laid out, so the restored offset can
                // be reached.
                scroll.post(new Runnable()
                            { @Override
                              public final void run()
                              { scroll.scrollTo(0, trackInfoScrollY); }
                            }
                );
              }
            }
          }
          else {
            if (headingView != null) headingView.setVisibility( View.GONE );
            if (divView != null) divView.setVisibility( View.GONE );
            if (titleView != null) {
              titleView.setVisibility( View.GONE );
            }
          }
        }
        break;
      // A live stream starts a station lookup, unless its uri equals lastBadHtml, in which case
      // empty station info shows at once. Other tracks read their tags from the asset file or from
      // the uri. A missing pending item posts the error runnable.
      case 3:
        if (pendingTrackItem != null) {
          final AudioItem audioItem = pendingTrackItem;
          if (audioItem.trackType.isLiveStream()) {
            if (hasNewHtml( audioItem.uri )) {
              pendingTrackItem = audioItem;
              // The screen's own listener stays; Radio131334StreamInfoListener, which also marks a
              // failed lookup, is used.
              StreamInfoTaskReceiver inlineListener = new StreamInfoTaskReceiver() {
                @Override
                public void onComplete(StreamInfoTask task, StationInfo result) {
                  showTrackInfo( audioItem, result );
                }
                @Override
                public void onError(StreamInfoTask task) {
                  onComplete( task, null );
                }
              };
              StreamInfoTask streamTask = new StreamInfoTask( new Radio131334StreamInfoListener( this, audioItem ) );
              // Stored so that cancelling dialog 3 or destroying the screen can cancel the lookup.
              pendingTask = streamTask;
              streamTask.execute( new String[]{ audioItem.uri } );
            }
            else {
              showTrackInfo( audioItem, StationInfo.empty() );
              break;
            }
          }
          else {
            pendingTrackItem = audioItem;
            // The screen's own listener stays; Radio131334TrackInfoLoadedCallback, which also shows
            // the tags, is used.
            MetadataReceiver inlineHandlers = new MetadataReceiver() {
              @Override
              public void onComplete( TrackInfoTask<?, ?> task, AudioInfo result ) {
                showTrackInfo( audioItem, null );
              }
              @Override
              public void onError( TrackInfoTask<?, ?> task ) {
                onComplete( task, null );
              }
            };
            MetadataReceiver handlers = new Radio131334TrackInfoLoadedCallback( this, audioItem );
            if (audioItem.isAsset()) {
              AssetInfoTask assetTask = new AssetInfoTask( handlers );
              pendingTask = assetTask;
              try {
                AssetManager assets = getAssets();
                // The asset path adds the list's folder; an IOException from openFd goes to the
                // catch below.
                AssetFileDescriptor desc = assets.openFd( getAssetPath( audioItem ) );
                assetTask.execute( new AssetFileDescriptor[]{ desc } );
              }
              catch( IOException e ) {
                e.printStackTrace();
                // Both pending fields are cleared before the error runnable is posted, so a later
                // cancel finds nothing to stop.
                pendingTask = null;
                pendingTrackItem = null;
                if (handler != null) {
                  // The screen's own runnable stays; Radio131334TrackInfoErrorRunnable, which also
                  // shows its toast, is posted.
                  Runnable inlineFailure =
                      new Runnable() {
                        @Override
                        public void run() {
                          removeDialog( 3 );
                          showingTrackInfo = false;
                          Toast.makeText( Radio131334.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG );
                        }
                      };
                  handler.post( new Radio131334TrackInfoErrorRunnable( this ) );
                }
              }
            }
            else {
              MetadataTask streamTask = new MetadataTask( handlers );
              pendingTask = streamTask;
              streamTask.execute( new String[]{ audioItem.uri } );
            }
          }
        }
        else {
          if (handler != null) {
            // The screen's own runnable stays; Radio131334TrackInfoErrorRunnable, which also shows
            // its toast, is posted.
            Runnable inlineFailure =
                new Runnable() {
                  @Override
                  public void run() {
                    removeDialog( 3 );
                    showingTrackInfo = false;
                    Toast.makeText( Radio131334.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG );
                  }
                };
            handler.post( new Radio131334TrackInfoErrorRunnable( this ) );
          }
        }
        break;
    }
  }

  /**
   * For example, folder "radio" and uri "a.mp3" give "radio/a.mp3". A null or empty folder leaves
   * the uri unchanged.
   */
  private String getAssetPath( AudioItem audioItem ) {
    String path = audioItem.uri;
    String folder = this.playlist != null ? this.playlist.folder : null;
    if (folder != null && !"".equals( folder )) {
      path = folder + "/" + path;
    }
    return path;
  }

  /**
   * Clears the pending lookup and posts the rest to the UI thread. The progress dialog closes, the
   * title and station fields are filled, artist, album and year are blanked, the description comes
   * from the item, the scroll is reset, and dialog 2 opens.
   */
  void showTrackInfo( final AudioItem audioItem, final StationInfo result ) {
    pendingTask = null;
    pendingTrackItem = null;
    if (handler != null) {
      handler.post(
        new Runnable() {
          @Override
          public final void run() {
            removeDialog( 3 );
            // empty() is compared by reference, so only that exact instance counts as no station
            // data.
            if (result != null && result != StationInfo.empty()) {
              String br = System.getProperty("line.separator");
              // A non-empty song title is added below the item title after two line separators.
              trackInfoTitle = result.getSongTitle().length() > 0 ?
                  (audioItem.title + br + br + result.getSongTitle()) : audioItem.title;
              trackInfoShoutcast = (result.serverStatus != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + br +
                                   getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + br +
                                   getString(R.string.metadata_peak_listeners, result.peakListeners) + br +
                                   getString(R.string.metadata_max_listeners, result.maxListeners) + br +
                                   getString(R.string.metadata_bitrate, result.bitrate);
            }
            else {
              trackInfoTitle = audioItem.title;
              trackInfoShoutcast = "";
            }
            trackInfoArtist = "";
            trackInfoAlbum = "";
            trackInfoYear = "";
            trackInfoDescription = audioItem.description;
            trackInfoScrollY = 0;
            showingTrackInfo = true;
            showDialog( 2 );
            hasNewHtml( audioItem.uri );
          }
        });
    }
  }

  // Steps of the track-info flow that its helpers (Radio131334TrackInfoLoadedCallback,
  // Radio131334DefaultTrackInfoRunnable) take, as showTrackInfo does.
  void clearPendingTask() {
    pendingTask = null;
  }

  void clearPendingTrackItem() {
    pendingTrackItem = null;
  }

  void resetTrackInfoScroll() {
    trackInfoScrollY = 0;
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    // Marks the instance as retained for a configuration change; onPause sets the flag to false
    // again.
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog;
    switch( id ) {
      // The inflated view is kept in trackInfoView for onPrepareDialog and onSaveInstanceState.
      // Both OK and cancel mark the dialog as no longer shown.
      case 2:
        LayoutInflater inflater = LayoutInflater.from(this);
        trackInfoView = inflater.inflate(R.layout.audio_track_info, null );
        AlertDialog dialogNow =
            new AlertDialog.Builder(this)
                                       .setTitle(R.string.track_info_dialog_title)
                                       .setView(trackInfoView)
                                       .setPositiveButton(android.R.string.ok,
                                           new DialogInterface.OnClickListener() {
                                             @Override
                                             public void onClick( DialogInterface dialog, int which ) {
                                               showingTrackInfo = false;
                                             }
                                           }
                                       )
                                       .setOnCancelListener(
                                           new DialogInterface.OnCancelListener() {
                                             @Override
                                             public void onCancel(DialogInterface dialog) {
                                               showingTrackInfo = false;
                                             }
                                           }
                                       )
                                       .create();
        dialog = dialogNow;
        break;
      // Cancelling the progress dialog cancels a running lookup and removes the dialog, so the
      // next showDialog(3) builds a new one.
      case 3:
        ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage( getString( R.string.getting_track_info ) );
        progressDialog.setIndeterminate( true );
        progressDialog.setOnCancelListener(
            new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel( DialogInterface dialog ) {
                if (pendingTask != null) {
                  pendingTask.cancel( true );
                  pendingTask = null;
                  pendingTrackItem = null;
                  removeDialog(3);
                }
              }
            });
        return progressDialog;
      default:
        dialog = super.onCreateDialog( id );
        break;
    }
    return dialog;
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    // Loads the content ad again into the same layout that onCreate used.
    AdManager.loadContentAd( this, (LinearLayout) findViewById(R.id.contentAdLayout) );
  }
  /**
   * The content view of dialog 2. It is null until onCreateDialog builds it, and the code that
   * reads it checks for null.
   */
  private View trackInfoView;
}
