/*
 * Runs a radio playlist screen that binds to AudioService for playback and AudioCacheService for
 * cached downloads, and drives both from list taps, the control bar, a per-track context menu and
 * the options menu. The playlist is either built straight from resource arrays in onCreate or
 * loaded or expanded by Radio131265_PlaylistManager, which passes it back through its static
 * shared-playlist slot plus a local broadcast handled by PlaylistManagerReceiver. Playback changes
 * come back as local broadcasts to AudioServiceReceiver, which updates the title, time and buttons
 * only while the service is playing this playlist. onStart binds the services and registers the
 * receivers, and onStop undoes both. Track-info dialog state is saved in onSaveInstanceState and
 * restored in onCreate. CacheSyncTask brings cache records in line with the list items in the
 * background.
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

public class Radio131265 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener 
{
 
  /**
   * Toolbar color from onToolbarSwatchReady, kept only when it is not -1, and used as the control
   * bar's background.
   */
  private int toolbarColor;
  /** @see #setTrackTitle(java.lang.String) */
  private String statusText;
  /**
   * Obtained in onCreate. onStart registers the three receivers with it and onStop unregisters
   * them, so onCreate must run before either.
   */
  private LocalBroadcastManager localBroadcastManager;
  /**
   * Filled from the binder's reference in onServiceConnected and cleared in onDestroy. Many paths
   * null-check it because that reference can yield null and the binding arrives asynchronously.
   */
  private AudioService audioService;
  /**
   * Non-null while registered. onStart registers a receiver only when its field is null, and
   * onStop nulls the field after unregistering, so each receiver is registered at most once per
   * start.
   */
  private AudioServiceReceiver audioServiceReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  /**
   * True between the cache connection and onStop or a disconnect. onStart binds the cache service
   * only while this is false.
   */
  private boolean cacheBound;
  private AudioCacheService audioCacheService;
  private SetRingtoneReceiver ringtoneReceiver;
  /**
   * The one running sync. startCacheSync cancels any previous task before starting a new one, and
   * onStop cancels it.
   */
  private CacheSyncTask cacheTask;
  
  /**
   * Vertical scroll of the track-info dialog's text. It is saved across recreation, applied in
   * onPrepareDialog, and reset to 0 for every new lookup so fresh info opens at the top.
   */
  int trackInfoScrollY;
  
  /**
   * True when the resource arrays need the playlist manager to expand them. It decides whether
   * onCreate loads through the manager, whether onStop saves, and whether onRestart reloads.
   */
  private boolean playlistExpandable;
  /**
   * When true, the first track starts once both the service and the playlist are ready.
   * onServiceConnected and refreshPlaylistView reset it after acting.
   */
  private boolean needsAutoStart;
  /**
   * True from onRetainCustomNonConfigurationInstance until the next onPause.
   */
  private boolean retainingInstance;

  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
 
  /**
   * Set when a progress indicator was asked for before the options menu existed.
   * onCreateOptionsMenu then shows it. It is saved across recreation.
   */
  private boolean showRefreshProgress;
  /**
   * Keeps the refresh item in the options menu. onCreate sets it when the playlist is expandable.
   */
  private boolean needRefreshAction;
  private AudioCacheApi cacheHandle;
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView trackTitleView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private ImageButton stopButton;
  /**
   * Ringtone-type request waiting on a permission. -1 means none. Every grant, denial, cancel or
   * completed action resets both fields to -1.
   */
  private int pendingRequestCode = -1;
  private int pendingTrackIndex = -1;
  /**
   * Refreshed from PodcastPreferences in every onStart.
   */
  private PlayerMode sourceType = PlayerMode.STREAM;
  /**
   * One Toast reused by showToast, so a new message replaces the text of the one on screen instead
   * of queuing another.
   */
  private Toast toast = null;

  /**
   * Overwritten by applyThemeColors, which onCreate calls; the initial values apply only until
   * then.
   */
  private int toolbarIconColor = -536870913;
  private int toolbarAccentColor = -536870913;

  /**
   * serviceBound is true once the player connection is up. bindRequested stops a second bind while
   * one is pending. onStop clears both so the next onStart binds again.
   */
  private boolean serviceBound = false;
  private boolean bindRequested = false;
  /**
   * Visibility phase of the blinking time label, flipped on every progressBlinker tick.
   */
  private boolean labelBlinking = false;
  /**
   * Created with the thread that constructs the activity, so posted runnables run on that thread.
   * Lookup completions use it to show dialogs from there.
   */
  private final Handler handler = new Handler();
  /**
   * Track index from the launch intent's AutoPlayTrack extra, -1 when absent. It is consumed once
   * by onServiceConnected or refreshPlaylistView and then set back to -1.
   */
  private int autoPlayTrack = -1;
  private int displayRotation = -1;

  /**
   * The first three codes are passed to requestPermissions and come back in
   * onRequestPermissionsResult. REQUEST_WRITE_SETTINGS_PERMISSION is the startActivityForResult
   * code for the system write-settings screen.
   */
  private static final int REQUEST_SET_AS_RINGTONE = 1; 
  private static final int REQUEST_SET_AS_NOTIFICATION_SOUND = 2;
  private static final int REQUEST_SET_AS_ALARM_SOUND = 3;
  private static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;
  /**
   * Managed dialog ids. DIALOG_GET_TRACK_INFO is the progress dialog shown while a lookup runs,
   * and DIALOG_TRACK_INFO shows the result.
   */
  private static final int DIALOG_TRACK_INFO = 2;
  private static final int DIALOG_GET_TRACK_INFO = 3;
  private static final int MILLISECS_PER_SEC = 1000;
  /**
   * Context-menu group ids. onContextItemSelected switches on the group id and reads the item id
   * as the track position. Groups 1 to 4, used for the sound and share entries, are written as
   * literals and do not clash with these values.
   */
  private static final int CONTEXT_MENU_TRACK_INFO = 6;
  private static final int CONTEXT_MENU_CACHE_START = 11;
  private static final int CONTEXT_MENU_CACHE_DOWNLOAD = 12;
  private static final int CONTEXT_MENU_CACHE_STOP = 13;
  private static final int CONTEXT_MENU_CACHE_PLAY = 14;
  private static final int CONTEXT_MENU_PLAYBACK_PLAY = 15;
  private static final int CONTEXT_MENU_PLAYBACK_PAUSE = 16;
  private static final int CONTEXT_MENU_PLAYBACK_STOP = 17;
  private static final int CONTEXT_MENU_PLAYBACK_RESET = 18;
  private static final int CONTEXT_MENU_CACHE_DELETE = 19;
  /**
   * Joined with a slash to form the playlist id in expandPlaylist and onCreate.
   */
  private static final String AUDIO_FOLDER = "Radio131265";
  private static final String PLAYLIST_BASE_NAME = "radio_playlist_515452_260045_131265";
  /**
   * File name the playlist manager reads and writes for this screen, passed on every load, save
   * and expand intent.
   */
  private static final String PLAYLIST_FILENAME = "Radio131265_playlist.json";
  /**
   * Shuffle and repeat names live in the getSettings file. The last-track, player-state and
   * list-index keys go to the activity's own getPreferences file.
   */
  private static final String PLAYLIST_MODE_PREFERENCE = "PLAYLIST_MODE";
  private static final String REPEAT_MODE_PREFERENCE = "REPEAT_MODE";
  private static final String LAST_TRACK_PREFERENCE = "currentTrack";
  private static final String PLAYER_STATE_PREFERENCE = "playerState";
  private static final String LIST_INDEX_PREFERENCE = "listIndex";
  /**
   * Bundle keys that onSaveInstanceState writes and onCreate reads back.
   */
  private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
  private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
  private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
  private static final String TRACK_INFO_YEAR = "TrackInfoYear";
  private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
  private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
  private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
  private static final String LAST_BAD_HTML = "LastBad7Html";
  private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
  private static final String GETTING_TRACK_INFO ="GettingTrackInfo";
  private static final String STATUS_TEXT = "StatusText";
  private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
  private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
  private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
  /**
   * Text for the track-info dialog's sections, filled when a lookup finishes and painted by
   * onPrepareDialog. A null or empty value hides that section.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * -1 means not yet read. onCreate fills it from the app theme, and the share fallback passes it
   * to AppInfo.getAppName.
   */
  int accentColor = -1;
  /**
   * Content view of the track-info dialog, inflated by onCreateDialog. It stays null until that
   * dialog is first created, and onPrepareDialog skips painting while it is null.
   */
  private View trackInfoView;
  /**
   * Item whose info is being fetched. onSaveInstanceState stores it as a Parcelable so a recreated
   * screen can start the lookup again.
   */
  AudioItem pendingItem;
  /**
   * Running lookup. Cancelling the progress dialog, or onDestroy, calls cancel(true) on it.
   */
  TrackInfoTask pendingTask;
  /**
   * Each flag gates both its context-menu entry and its handler. As initialized, share is offered
   * and the ringtone, notification and alarm entries are not.
   */
  private boolean shareVisible = true;
  private boolean shareEnabled = true;
  private boolean ringtoneEnabled = false;
  private boolean notificationEnabled = false;
  private boolean alarmEnabled = false;
  /**
   * The options menu's refresh item, or null before the menu is built or when refresh was removed.
   * updateProgressFlag and hideProgress expand or collapse its action view.
   */
  private MenuItem refreshItem;
  /**
   * True while the track-info dialog is up. The dialog's OK button or cancel clears it.
   */
  boolean showingTrackInfo;
  /**
   * Uri of a stream whose info lookup was marked as failed. It is volatile because it may be
   * written off the main thread. It is saved across recreation and checked by
   * isDifferentFromLastBad before another stream lookup.
   */
  volatile String lastBadHtml;
  private static boolean defaultEnabled = true;
  /**
   * One checker shared by all instances, used by isParentReachable.
   */
  private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
  
  
  /**
   * Receives the audio service binding. On connect it reconciles the service's playlist with this
   * screen's and runs any pending auto-play.
   */
  private ServiceConnection playerConnection = new ServiceConnection(){   
    @Override
    public void onServiceConnected(ComponentName className, IBinder service){
      // The binder holds a reference whose get() can return null, which is why the checks below
      // test audioService again.
      audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
      serviceBound = true;
      // Update the display in case we were already playing
      refreshPlaybackUi();
      // When this playlist is paused, the blinking stops so the time label stays as it is.
      if(audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused){
        if(progressBlinker != null)
          progressBlinker.stop();
      }
      // Reconciles playlists. If the service has none, it gets ours. If its list has the same
      // files, we adopt the service's object so both share one current index and state. If it
      // holds a different list, neither side changes.
      if(playlist != null && audioService != null){
        Playlist svcPlaylist = audioService.getPlaylist();
        if(svcPlaylist == null || svcPlaylist.size() == 0){
          // If the service doesn't have a playlist, assign ours
          audioService.setPlaylist(playlist);
          // Every call site in this class sets this same player type value before handing the
          // service a playlist or command.
          audioService.playerType = 3;
          audioService.setAutoResume(false);
        } else{
          // If the service's playlist matches ours, use the service's copy
          if(playlist.isSameAs(svcPlaylist)){             
            playlist = svcPlaylist;  
            audioService.playerType = 3;
            audioService.setAutoResume(false);
            // Update the view so we can see the playback indicators
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter(); 
            if(adapter != null)
              adapter.setPlaylist(svcPlaylist);
          }
        }
        // A launch-requested track wins over the generic auto-start. The return skips the
        // needsAutoStart branch after clearing it.
        if(autoPlayTrack >= 0){
          playTrack(autoPlayTrack);
          autoPlayTrack = -1;
          needsAutoStart = false;
          return;
        }
        if(needsAutoStart){
          playTrack(0);
          needsAutoStart = false;
        }       
      }
    }

    @Override
    public void onServiceDisconnected(ComponentName className){
      serviceBound = false;      
    }
  };
  
  /**
   * Receives the cache service binding and starts a sync as soon as it arrives.
   */
  private ServiceConnection cacheConnection = new ServiceConnection(){   
    @Override
    public void onServiceConnected(ComponentName className, IBinder service){
      audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
      cacheBound = true;
      // The file switch and merge run before startCacheSync, so the sync works on the records as
      // they are after both.
      audioCacheService.switchFile("audio_cache.dat");
      audioCacheService.mergeFile("Radio131265_cache.dat");
      // A sync needs both the playlist and the cache service. This call and the one in
      // refreshPlaylistView cover whichever of the two arrives last.
      startCacheSync();
    }

    @Override
    public void onServiceDisconnected(ComponentName className){
      // cacheHandle is dropped with the connection so nothing keeps using a cache service that is
      // gone.
      cacheBound = false;
      cacheHandle = null;
    }
  };
  
  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }
  
  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }
   
  /**
   * Reports telephony unless a TelephonyManager exists and says PHONE_TYPE_NONE. A missing manager
   * counts as telephony.
   */
  private boolean hasTelephony(){
    TelephonyManager telMgr = null;
    telMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    if(telMgr != null)
      if(telMgr.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
        return false;
    return true;
  }

  @Override
  protected boolean isParentReachable(){
    // Delegates to the shared checker with the fixed key "material".
    return parentChecker.isReachable(this, "material");
  }
 
  /**
   * The intent carries only the file name, so the playlist goes through the manager's static slot,
   * which must be set before startService.
   */
  private void savePlaylist(){
    Intent playlistIntent = new Intent("net.mivorio.dev260045.app515452.Radio131265.PlaylistManager.action.SAVE", null, this, Radio131265_PlaylistManager.class);
    playlistIntent.putExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
    Radio131265_PlaylistManager.setSharedPlaylist(playlist);
    startService(playlistIntent);
  }
  
  /**
   * Asks the manager to load the saved playlist if it is younger than maxAgeMillis. onCreate
   * passes 86400000 (24 × 60 × 60 × 1000, one day) or 0. The answer comes back as PLAYLIST_LOADED
   * or PLAYLIST_NOT_LOADED.
   */
  private void loadPlaylist(long maxAgeMillis){
    Intent playlistIntent = new Intent("net.mivorio.dev260045.app515452.Radio131265.PlaylistManager.action.LOAD", null, this, Radio131265_PlaylistManager.class);
    playlistIntent.putExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
    playlistIntent.putExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    startService(playlistIntent);    
  }
  
  /**
   * Hands the manager a playlist shell with id and modes, plus the four resource arrays to fill it
   * from. The manager is told to save after expanding, and the result arrives as
   * PLAYLIST_EXPANDED. The refresh indicator starts at once.
   */
  private void expandPlaylist(){
      Intent playlistIntent = new Intent("net.mivorio.dev260045.app515452.Radio131265.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio131265_PlaylistManager.class);
      Playlist.Builder builder = new Playlist.Builder(this);
      builder.id = AUDIO_FOLDER + "/" + PLAYLIST_BASE_NAME;
      builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
      // The PLAYLIST_EXPANDED handler later overwrites both modes with the saved preferences, so
      // the OFF repeat here lasts only until then.
      builder.shuffleMode = getPlaylistMode();
      builder.repeatMode = Playlist.RepeatMode.OFF;
      builder.ownerClassName = getClass().getName();
      // Add the playlist to the playlist manager's list of playlists
      Radio131265_PlaylistManager.setSharedPlaylist(builder.build());
      playlistIntent.putExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.FILES_RES_ID", R.array.Radio131265_track_files);
      playlistIntent.putExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio131265_track_titles);
      playlistIntent.putExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio131265_track_descriptions);
      playlistIntent.putExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio131265_track_types);
      playlistIntent.putExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
      playlistIntent.putExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
      startService(playlistIntent);      
      updateProgressFlag();
  }

  /** @return true if the playlist isn't null and the service is playing it */
  private boolean isPlayingThisPlaylist(){
    // Uses isSameAs rather than identity, so a list with the same content counts even when the
    // service holds a different object.
    return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
  }
  
  /**
   * Repaints the title, time and buttons from the service, but only while the service plays this
   * playlist. A position of -1 means no position and shows 0:00. While playing, it schedules
   * progressUpdater one second later to keep the clock moving.
   */
  private void refreshPlaybackUi() {
    if(audioService != null && isPlayingThisPlaylist()){
      if(audioService.isActive()){
        // The title is reloaded only while trackTitleView is null, which playTrack and onStop
        // arrange. setTrackTitle then looks the view up again and caches it.
        if(trackTitleView == null)
          setTrackTitle(audioService.getNowPlayingText());
        int currentPosition = audioService.getPosition();
        if(currentPosition != -1)
          setTimeText(TimeFormatter.format(currentPosition));
        else
          setTimeText("0:00");
        if(audioService.isPlaying() && currentTimeView != null){
          currentTimeView.postDelayed(progressUpdater, MILLISECS_PER_SEC);
        }
      } else
        setTimeText("0:00");
      updatePlayPauseButtons(audioService.isPlaying());         
    }
  }
  
  @Override
  public void onSaveInstanceState(Bundle outState){
    super.onSaveInstanceState(outState);
    if(pendingItem != null)
      outState.putParcelable(GETTING_TRACK_INFO, pendingItem);
    outState.putString(LAST_BAD_HTML, lastBadHtml);
    outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
    // The scroll position is read live from the dialog only while it is shown. Otherwise the last
    // stored trackInfoScrollY is written.
    if(showingTrackInfo && trackInfoView != null){
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if(scrollView != null){
        trackInfoScrollY = scrollView.getScrollY();
        outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
      }
    }
    outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
    outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
    outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
    outState.putString(TRACK_INFO_YEAR, trackInfoYear);
    outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
    outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
    outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, showRefreshProgress);
    outState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
    outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
    outState.putString(STATUS_TEXT, statusText);
  }

  /**
   * Writes the first fully visible row (0 when none is), the player state name and the current
   * track index to the activity's private preferences. refreshPlaylistView scrolls back to that
   * row. Nothing is written before the layout manager exists.
   */
  private void savePlaybackState() {
    if(layoutManager != null){
      int currentIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (currentIndex == RecyclerView.NO_POSITION)
        currentIndex = 0;
      SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if(prefs != null){
        SharedPreferences.Editor editor = prefs.edit();
        if(editor != null){
          editor.putInt(LIST_INDEX_PREFERENCE, currentIndex);
          if(playlist != null){
            editor.putString(PLAYER_STATE_PREFERENCE, playlist.playerState.name());
            editor.putInt(LAST_TRACK_PREFERENCE, playlist.getCurrentIndex());
          }
          // commit() writes synchronously, so the values are on disk before the activity goes
          // further in pausing.
          editor.commit();
        }
      }
    }
  }
  
  /**
   * The mode that setPlaylistMode saved under PLAYLIST_MODE; without one, the playlist's, then
   * the service's, then SEQUENTIAL.
   */
  private Playlist.ShuffleMode getPlaylistMode(){
    String savedMode = getSettings().getString(PLAYLIST_MODE_PREFERENCE, null);
    // valueOf throws if the stored text is not a constant name. setPlaylistMode stores
    // newMode.name(), which keeps the round trip valid.
    Playlist.ShuffleMode playbackMode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
    if(playbackMode == null){
      if(playlist != null)
        return playlist.shuffleMode;
      if(audioService != null)
        return audioService.getShuffleMode();
      playbackMode = Playlist.ShuffleMode.SEQUENTIAL;
    }
    return playbackMode;    
  }

  /** The mode that setRepeatMode saved under REPEAT_MODE, or OFF. */
  private Playlist.RepeatMode getRepeatMode(){
    String savedMode = getSettings().getString(REPEAT_MODE_PREFERENCE, null);
    // Same round trip as the shuffle mode, through setRepeatMode.
    return savedMode != null ? Playlist.RepeatMode.valueOf(savedMode) : Playlist.RepeatMode.OFF;
  }

  private SharedPreferences getSettings(){
    // A fixed, named preferences file, separate from the getPreferences file that
    // savePlaybackState uses.
    return getSharedPreferences("net.mivorio.dev260045.app515452.AudioActivity", Context.MODE_PRIVATE);
  }

  /** @return true if the cache service has a file by this name on disk */
  private boolean cachedFileExists(String fileName){
    // A null or empty name counts as missing, and so does every name while the cache service is
    // unbound, since its path comes from the service.
    return audioCacheService != null && fileName != null && fileName.length() > 0
        && new File(audioCacheService.getCachePath(fileName)).exists();
  }

  /**
   * Brings the cache records in line with the list, once both the list and the cache service are
   * there.
   */
  private void startCacheSync(){
    // Does nothing until both the playlist and the cache service exist. Any earlier sync is
    // cancelled so at most one runs.
    if(playlist != null && audioCacheService != null){
      if(cacheTask != null)
        cacheTask.cancel(true);
      cacheTask = new CacheSyncTask();
      cacheTask.activity = this;
      cacheTask.execute();
    }
  }

  /** Copies the service playlist's state into the given playlist and hands it to the service */
  private void syncServicePlaylist(Playlist newPlaylist){
    // Before the service adopts newPlaylist, it carries the service's position and state over.
    // Example: the service's list has index 4, but its current item is now at 2 in newPlaylist, so
    // the lookup by item or by uri finds 2, and that becomes newPlaylist's current index.
    if(audioService != null && newPlaylist != null){
      Playlist svcPlaylist = audioService.getPlaylist();
      if(svcPlaylist != null){
        Playlist.ensureInitialized();
        // When the service's list matches ours, no index is copied and only the player state is
        // carried over.
        if(!svcPlaylist.matches(playlist)){
          // If our playlist and the service playlist have the same files, copy the
          // service playlist's current item index. 
          if(!svcPlaylist.isSameAs(newPlaylist))
            return;
          int index = svcPlaylist.getCurrentIndex();
          // The service's own index is trusted only if it points at the item the service reports
          // as current. Otherwise the current item is looked up in the new list.
          if(index == -1 || 
              !AudioItem.areSame(svcPlaylist.getItem(index), audioService.getCurrentItem())){
            AudioItem currentItem = audioService.getCurrentItem();
            if(currentItem != null){
              index = newPlaylist.indexOf(currentItem);
              // If we still didn't find the current item, look it up by its uri
              if(index == -1)
                index = newPlaylist.indexOf(currentItem.uri);
            } else
              index = -1;
          }
          // An invalid result, such as -1 when the item is not found, leaves newPlaylist's index
          // unchanged.
          if(newPlaylist.isValidIndex(index))
            newPlaylist.setCurrentIndex(index);  
        }
        newPlaylist.playerState = audioService.getState();
      }
      audioService.setPlaylist(newPlaylist);
      audioService.playerType = 3;
    }
  }

  
  /**
   * Runs on a background thread against the activity set in its activity field before execute().
   * It returns true when any cache record changed, and onPostExecute then redraws the list. With
   * an audio service it also marks the played item's playing state. Without one it only reconciles
   * download flags.
   */
  private final class CacheSyncTask extends AsyncTask<Void, Void, Boolean>{
    Radio131265 activity;
    
    @Override
    protected void onCancelled(){    
    }
    
    @Override
    protected Boolean doInBackground(Void... params){
      boolean modified = false;
      if(activity.playlist != null && activity.audioCacheService != null){
        // Both loops check isCancelled() on each pass, so a cancelled sync stops between items.
        boolean cachingEnabled = CachePolicy.isCacheEnabled();
        boolean autoDownload = CachePolicy.isQueueEnabled();
        if(activity.audioService != null){
          boolean isActive = activity.playlist.isSameAs(activity.audioService.getPlaylist());
          // When the service plays another list, the comparison below runs against the
          // AudioItem.empty() placeholder instead of the service's item.
          AudioItem currentItem = isActive ? activity.audioService.getCurrentItem() : AudioItem.empty();
          int count = activity.playlist.size();
          for(int i = 0;i < count && !isCancelled();i++){
            AudioItem item = activity.playlist.getItem(i);
            if(item != null){
              String url = item.uri;
              boolean isNow = item.isSameTrack(currentItem);
              if(activity.audioCacheService.hasItem(url)){
                CacheItem entry = activity.audioCacheService.getItem(url);
                // A record flagged as downloaded loses the flag if caching is off or its file is
                // gone. A record in state DOWNLOADED without the flag gets the flag if its file
                // exists, and otherwise drops to NONE.
                if(entry.downloaded){
                  // If the cached copy is no longer valid, don't use it
                  if(!(cachingEnabled && activity.cachedFileExists(entry.fileName))){
                    activity.audioCacheService.setDownloaded(url, false);
                    modified = true;
                  }
                } else if(entry.state == CacheItem.CacheState.DOWNLOADED){
                  // Check whether the downloaded file still exists
                  if(cachingEnabled && activity.cachedFileExists(entry.fileName))
                    activity.audioCacheService.setDownloaded(url, true);
                  else
                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                  modified = true;
                }
                CacheItem.CacheState cacheState = entry.state;
                // When auto-download is on, a queued item starts downloading if it is downloadable
                // and not a live stream.
                if(autoDownload && cacheState == CacheItem.CacheState.QUEUED){
                  // If it's a downloadable item and it is queued to download, start downloading
                  if(item.isDownloadable() && !item.trackType.isLiveStream())
                    activity.audioCacheService.downloadFile(item.uri);
                } else if((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                    && (!isActive || !isNow)){
                  // It's marked as playing, but it isn't the item being played
                  activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                  modified = true;
                }
              }
              // The item being played gets STREAMING or PLAYING, or PAUSED when paused. Any other
              // state leaves its record unchanged by this step.
              if(isActive && isNow){
                // Update the cache state according to our playback state  
                if(activity.audioService.isPlaying()) {
                  if(activity.audioService.isStreaming())
                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                  else
                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                  modified = true;
                } else if(activity.audioService.isPaused()){
                  activity.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);       
                  modified = true;
                }
              }
            }
          }
        } else{
          int count = activity.playlist.size();
          for(int i = 0;i < count && !isCancelled();i++){
            AudioItem item = activity.playlist.getItem(i);
            if(item != null){
              String url = item.uri;
              if(activity.audioCacheService.hasItem(url)){
                CacheItem entry = activity.audioCacheService.getItem(url);
                if(entry.downloaded){
                  // Records whose download still checks out are skipped without counting as a
                  // change.
                  if(cachingEnabled && activity.cachedFileExists(entry.fileName))
                    continue;
                  activity.audioCacheService.setDownloaded(url, false);
                } else{ 
                  // Records that are neither flagged nor DOWNLOADED are left alone.
                  if(entry.state != CacheItem.CacheState.DOWNLOADED)
                    continue;
                  // Check to see if the downloaded file still exists
                  if(cachingEnabled && activity.cachedFileExists(entry.fileName))
                    activity.audioCacheService.setDownloaded(url, true);
                  else
                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                }
                modified = true;
              }
            }
          }
        }
      }
      return new Boolean(modified);
    }
    
    @Override
    protected void onPostExecute(final Boolean modified){
      // A cancelled task or one with no changes skips the redraw.
      if(!isCancelled() && modified && activity.recyclerView != null){
        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        if(adapter != null)
          adapter.notifyDataSetChanged();
      }
    }
    
  }
  
  /**
   * Shows pause and hides play only when isPlaying is true and the service is on this playlist.
   * Every other case shows play and hides pause. Missing buttons are looked up on first use.
   */
  private void updatePlayPauseButtons(boolean isPlaying){
    boolean thisPlaylist = false;
    if(isPlaying && isPlayingThisPlaylist())
      thisPlaylist = true;
    if(playButton == null)
      playButton = (ImageButton)findViewById(R.id.play);
    if(playButton != null){
      if(thisPlaylist)
        playButton.setVisibility(View.GONE);
      else
        playButton.setVisibility(View.VISIBLE);
    }
    if(pauseButton == null)
      pauseButton = (ImageButton)findViewById(R.id.pause);
    if(pauseButton != null){
      if(thisPlaylist)
        pauseButton.setVisibility(View.VISIBLE);
      else
        pauseButton.setVisibility(View.GONE);
    }
  }

  /**
   * Sets the mode on our playlist and on the service's playlist, which may be a different object.
   * It stores the name so getPlaylistMode and later loads use it, and shows the message when one
   * is given.
   */
  private void setPlaylistMode(Playlist.ShuffleMode newMode, String successMessage){
    if(playlist != null)
      playlist.shuffleMode = newMode;
    Playlist svcPlaylist =  null;
    if(audioService != null)
      svcPlaylist = audioService.getPlaylist();
    if(svcPlaylist != null)
      svcPlaylist.shuffleMode = newMode;  
    SharedPreferences prefs = getSettings();
    if(prefs != null){
      SharedPreferences.Editor editor = prefs.edit();
      if(editor != null){
        editor.putString(PLAYLIST_MODE_PREFERENCE, newMode.name());
        editor.commit();
      }
    }
    if(successMessage != null && successMessage.length() > 0)
      showToast(successMessage);
  }

  /**
   * The service gets the new mode through its own setter before our playlist field changes. The
   * name is stored so getRepeatMode returns it.
   */
  private void setRepeatMode(Playlist.RepeatMode newRepeatMode, String successMessage) {
    if(audioService != null)
      audioService.setRepeatMode(newRepeatMode);
    if(playlist != null)
      playlist.repeatMode = newRepeatMode;
    SharedPreferences prefs = getSettings();
    if(prefs != null){
      SharedPreferences.Editor editor = prefs.edit();
      if(editor != null){
        editor.putString(REPEAT_MODE_PREFERENCE, newRepeatMode.name());
        editor.commit();
      }
    }
    if(successMessage != null && successMessage.length() > 0)
      showToast(successMessage);
  }

  /**
   * Null or empty messages show nothing.
   */
  private void showToast(String message) {
    if(message != null && message.length() > 0){
      if(toast == null)
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      if(toast != null){
        toast.setText(message);
        toast.show();
      }
    }
  }
  
  /**
   * Builds the share text. Example: title "Song", empty album, artist "A", year "1999" gives "Song
   * (A, 1999)". A remote item appends a space and its uri. With no title the uri alone is used.
   * With neither, an empty string is formatted into listening_to.
   */
  private String getPlayingString(AudioItem item){
    String title = "";
    if(item != null && item.title != null && item.title.length() > 0){
      String album = item.album;
      String artist = item.artist;
      String year = item.year;
      boolean showAlbum = album != null && album.length() > 0;
      boolean showArtist = artist != null && artist.length() > 0;
      boolean showYear = year != null && year.length() > 0;
      title = item.title;
      // The parentheses appear only when at least one of album, artist or year is present. The
      // parts are joined with ", " in that order.
      if(showAlbum || showArtist || showYear){
        title += " (";
        if(showAlbum){
          title += album;
          if(showArtist)
            title += ", " + artist;
          if(showYear)
            title += ", " + year;
        } else{
          if(showArtist){
            title += artist;
            if(showYear)
              title += ", " + year;
          } else
            if(showYear)
              title += year;
        }
        title += ")";
      }
      // Append the item's uri            
      if(item.isRemote()){
        if(title.length() > 0)
          title += " ";
        title += item.uri;
      }        
    } else if(item != null && item.uri != null && item.uri.length() > 0){
        title = item.uri;
    }
    return getString(R.string.listening_to, title);
  }
  
  /**
   * Shows progress in the refresh item's action view right away when the item exists. Otherwise it
   * sets showRefreshProgress so onCreateOptionsMenu shows it once the menu is built.
   */
  private void updateProgressFlag(){
    if(refreshItem != null){
      MenuItemCompat.expandActionView(refreshItem);
      showRefreshProgress = false;
    } else
      showRefreshProgress = true;
  }
  
  /**
   * Collapses the indicator if the item exists and drops any pending request to show it.
   */
  private void hideProgress(){
    if(refreshItem != null)
      MenuItemCompat.collapseActionView(refreshItem);
    showRefreshProgress = false;
  }

  /**
   * One listener serves both OK and Cancel, and tells them apart by the button value it receives.
   */
  private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
      DialogInterface.OnCancelListener cancelListener){
    new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
        .setNegativeButton(android.R.string.cancel, listener)
        .setOnCancelListener(cancelListener).create().show();
  }
  
  /**
   * Records the request, then sets the sound at once if storage writing is already allowed.
   * Otherwise it asks for WRITE_EXTERNAL_STORAGE, first through an explanation dialog when the
   * system suggests one. The grant path finishes in onRequestPermissionsResult with the same
   * request code.
   */
  private void requestSetTarget(int requestCode, int trackIndex){
    pendingRequestCode = requestCode;
    pendingTrackIndex = trackIndex;
    // Check for permission to use the external storage for saving and copying
    // to the ringtone directory 
    int permissionCheck = ContextCompat.checkSelfPermission(this,
        Manifest.permission.WRITE_EXTERNAL_STORAGE);
    if(permissionCheck != PackageManager.PERMISSION_GRANTED){
      // No permission
      if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)){
        // Ask the user to confirm
        String message = getString(R.string.file_save_permission_request);
        DialogInterface.OnClickListener confirm = new DialogInterface.OnClickListener(){
          @Override
          public void onClick(DialogInterface dialog, int which){          
            switch(which){
            case DialogInterface.BUTTON_POSITIVE:
              // Request permission (will result in a system dialog)
              ActivityCompat.requestPermissions(Radio131265.this,
                  new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                  pendingRequestCode);
              break;
            case DialogInterface.BUTTON_NEGATIVE:
            default:
              // They canceled, so clear the  requested action
              pendingRequestCode = -1;
              pendingTrackIndex = -1;
              break;              
            }
          }
        };
        DialogInterface.OnCancelListener cancel = new DialogInterface.OnCancelListener(){
          @Override
          public void onCancel(DialogInterface dialog){
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
          }
        };        
        showConfirmDialog(message, confirm, cancel);
      }
      else{
        // Request the permission (will result in a system dialog)
        ActivityCompat.requestPermissions(
            this,
            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
            requestCode);
      }
    } else {
      // Permission is granted
      switch(requestCode){
      // Each request code selects the matching RingtoneManager type. Any other code sets nothing
      // but still clears the pending request below.
      case REQUEST_SET_AS_RINGTONE:
        setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
        break;
      case REQUEST_SET_AS_NOTIFICATION_SOUND:
        setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
        break;
      case REQUEST_SET_AS_ALARM_SOUND:
        setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
        break;
      }
      pendingRequestCode = -1;
      pendingTrackIndex = -1;
    }    
  }

  /**
   * Keeps the request pending while the user visits the system write-settings screen for this
   * package. onActivityResult picks it up again under REQUEST_WRITE_SETTINGS_PERMISSION. Declining
   * or cancelling the prompt clears it.
   */
  private void requestWriteSettingsPermission(int requestCode, int trackIndex){
    pendingRequestCode = requestCode;
    pendingTrackIndex = trackIndex;
    // Ask the user to confirm
    String message = getString(R.string.write_settings_permission_request);
    DialogInterface.OnClickListener confirm = new DialogInterface.OnClickListener(){
      @Override
      public void onClick(DialogInterface dialog, int which){          
        switch(which){
        case DialogInterface.BUTTON_POSITIVE:{
          Intent i;
          i = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
          i.setData(Uri.parse("package:net.mivorio.dev260045.app515452"));
          startActivityForResult(i, REQUEST_WRITE_SETTINGS_PERMISSION);
          break;
        }
        case DialogInterface.BUTTON_NEGATIVE:
        default:
          // They canceled, so clear the  requested action
          pendingRequestCode = -1;
          pendingTrackIndex = -1;
          break;              
        }
      }
    };
    DialogInterface.OnCancelListener cancel = new DialogInterface.OnCancelListener(){
      @Override
      public void onCancel(DialogInterface dialog){
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
      }
    };        
    showConfirmDialog(message, confirm, cancel);
  }
  
  /**
   * Creates the adapter the first time or gives the existing one the current playlist, starts a
   * cache sync, and scrolls to the row saved by savePlaybackState. It then runs any pending
   * auto-play once the service is bound.
   */
  private void refreshPlaylistView(){
    if(recyclerView == null)
      return;
    if(recyclerView.getAdapter() == null)
      recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio131265));
    else{
      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter(); 
      if(adapter != null)
        adapter.setPlaylist(playlist);
    }
    startCacheSync();
    SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
    if(prefs != null){
      int definiteFirstVisible = prefs.getInt(LIST_INDEX_PREFERENCE, 0); 
      if(layoutManager != null)
        layoutManager.scrollToPosition(definiteFirstVisible);
    }
    if(playlist != null && audioService != null){
      // The requested track plays only if the service is stopped, or paused on a different list.
      // It is consumed either way, so it is never retried.
      if(autoPlayTrack >= 0){
        boolean isOurPlaylist = playlist.isSameAs(audioService.getPlaylist());
        if(audioService.isStopped() || (audioService.isPaused() && !isOurPlaylist))
          playTrack(autoPlayTrack);
        autoPlayTrack = -1; 
      } else{
        if(!needsAutoStart)
          return;
        boolean isOurPlaylist = playlist.isSameAs(audioService.getPlaylist());
        if(audioService.isStopped() || (audioService.isPaused() && !isOurPlaylist))
          playTrack(0);
      }
      needsAutoStart = false;
    }
  }

  /**
   * Selects the index, reads the item through the adapter (so recyclerView must already exist),
   * and hands this playlist to the service with a PLAY intent for that index. Nulling
   * trackTitleView makes refreshPlaybackUi reload the title. An unbound service is bound, and its
   * connection callback repaints.
   */
  private void playTrack(int index){
    if(playlist != null)
      playlist.setCurrentIndex(index);  
    AudioItem item = null;
    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    if(adapter != null)
      item = (AudioItem) adapter.getItem(index);  
    
    if(item != null && audioService != null){
      // Assign the playlist to the service
      audioService.setPlaylist(playlist);
      audioService.playerType = 3;
      audioService.setAutoResume(false);
      // Request starting playback at this index
      Intent playbackIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      playbackIntent.putExtra("net.mivorio.dev260045.app515452.extra.TRACK_INDEX", index);
      startService(playbackIntent);
      trackTitleView = null;
      if(serviceBound == false){
        bindRequested = true;
        bindService(playbackIntent, playerConnection, BIND_AUTO_CREATE);        
      } else
        refreshPlaybackUi();
    }
  }
  
  @Override
  public void onItemClick(int position){
    // Negative positions, such as a row that no longer has a position, are ignored.
    if(position < 0)
        return;
    playTrack(position);
    getEventName();
    getActivityTitleForAnalytics();
  }

  private static String getEventName(){
    // Evaluates to "radio_event".
    return "Radio".toLowerCase() + "_event";
  }
  
  @Override
  protected String getActivityTypeForAnalytics(){
    return "Radio";
  }
  
  @Override
  protected String getActivityTitleForAnalytics(){
    return getString(R.string.Radio131265_activity_title);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults){  
    switch(requestCode){
    case REQUEST_SET_AS_RINGTONE:{
      if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
      break;
    }
    case REQUEST_SET_AS_NOTIFICATION_SOUND:{
      if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
      break;
    }
    case REQUEST_SET_AS_ALARM_SOUND:{
      if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
      break;
    }
    default:
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      break;      
    }
    pendingRequestCode = -1;
    pendingTrackIndex = -1;
  }

  /**
   * Checks, in order, mounted external storage, a playlist, a valid index and item, that the item
   * is not a live stream, and telephony for the ringtone type. A failed check shows its own toast.
   * Once all pass, SetRingtoneService receives the item, the playlist folder and the type.
   */
  private void setAsRingtone(int position, int ringtoneType){
    String sdState = Environment.getExternalStorageState();
    if (!Environment.MEDIA_MOUNTED.equals(sdState))
      Toast.makeText(
          this,
          getString(R.string.unable_to_set_no_external_storage,
              ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    else{
      AudioItem item = null;
      if(playlist != null){
        if(playlist.isValidIndex(position))
          item = playlist.getItem(position);   
        if(item != null){
          if(item.trackType.isLiveStream())
            Toast.makeText(
                this,
                getString(R.string.unable_to_set_live_stream,
                    ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG)
                    .show();
          else{ 
            if(!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
              Toast.makeText(
                  this,R.string.unable_to_set_ringtone_on_wifi,
                      Toast.LENGTH_LONG).show();
            else{
              Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
              ringtoneIntent.putExtra("net.mivorio.dev260045.app515452.SetRingtoneService.AUDIO_ITEM", item);
              ringtoneIntent.putExtra("net.mivorio.dev260045.app515452.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
              ringtoneIntent.putExtra("net.mivorio.dev260045.app515452.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
              startService(ringtoneIntent);                                
            }
          }
        } else
          Toast.makeText(this, R.string.error_could_not_get_selected_item,
              Toast.LENGTH_LONG).show();
      } else
        Toast.makeText(this, R.string.error_no_playlist,
            Toast.LENGTH_LONG).show();
    }
  }
  
  /**
   * Maps the three RingtoneManager types to their display names. Any other value throws
   * IllegalArgumentException, so callers pass only those three.
   */
  private String ringtoneTypeName(int ringtoneType){
    int nameId = -1;
    switch(ringtoneType){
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
      throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    }
    return getString(nameId);
  }

  private boolean canWriteSettings(){
    // Below API 23 (M) there is no runtime check for writing system settings, so it counts as
    // granted.
    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
      return Settings.System.canWrite(this);
    return true;
  }

  /** Updates the big status display */
  private void setTrackTitle(String title){
    // The text is kept in statusText for saving across recreation and for the "no track"
    // comparisons in AudioServiceReceiver.
    statusText = title;
    if(trackTitleView == null)
      trackTitleView = (TextView) findViewById(R.id.track_title);
    if(trackTitleView != null)
      trackTitleView.setText(title);
  }

  /** Updates the big counter display */
  private void setTimeText(String text){
    // The view is looked up lazily and cached, so a missing view leaves the text unset without
    // error.
    if(currentTimeView == null)
      currentTimeView = (TextView)findViewById(R.id.time_current);
    if(currentTimeView != null)
      currentTimeView.setText(text);
  }

  /** Colors the playback controls; -1 picks the color from the toolbar theme */
  private void applyThemeColors(int iconColor) {
    // For -1, the icon color is the contrast color of the toolbar theme's color. If that theme
    // attribute resolves to 0, the previous toolbarIconColor stays.
    if(iconColor == -1) {
      int toolbarTheme = ThemeUtil.getAttrResourceId(this, R.attr.toolbar_theme);
      if(toolbarTheme != 0){  
        toolbarIconColor = ThemeUtil.getContrastColor(
            ThemeUtil.getColor(this, toolbarTheme));
      }
    }
    else {
      toolbarIconColor = iconColor;
    }
    // The accent starts equal to the icon color and becomes a tint of the toolbar color when the
    // theme attribute is present.
    toolbarAccentColor = toolbarIconColor;
    int toolbarTheme = ThemeUtil.getAttrResourceId(this, R.attr.toolbar_theme);
    if(toolbarTheme != 0){
      toolbarAccentColor = ThemeUtil.getTintColor(ThemeUtil.getColor(this, toolbarTheme), toolbarIconColor);
    }
    final ImageView play = (ImageView) findViewById(R.id.play);
    if(play != null)
      play.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
    final ImageView pause = (ImageView) findViewById(R.id.pause);
    if(pause != null)
      pause.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
    final TextView titleView = (TextView) findViewById(R.id.track_title);
    if(titleView != null)
      titleView.setTextColor(toolbarIconColor);
    // This local lookup shadows the field of the same name, so the field's cached view is left as
    // it was.
    final TextView currentTimeView = (TextView) findViewById(R.id.time_current);
    if(currentTimeView != null)
      currentTimeView.setTextColor(toolbarIconColor);
    final ImageView stop = (ImageView) findViewById(R.id.stop);
    if(stop != null)
      stop.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
  }
  
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data){
    if(requestCode == REQUEST_WRITE_SETTINGS_PERMISSION){
      // When we return from the ACTION_MANAGE_WRITE_SETTINGS system activity,
      // we need to see if the user granted or denied permission for the
      // WRITE_SETTINGS request.
      if(canWriteSettings()){
        // Settings write permission granted, and preference is still pending
        if(pendingRequestCode != -1 && pendingTrackIndex != -1)
          requestSetTarget(pendingRequestCode, pendingTrackIndex);
      } else{
        // Clear the pending request if we got back without the settings
        // write permission
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  protected void onDestroy(){
    if(pendingTask != null){
      pendingTask.cancel(true);
      pendingTask = null;
    }
    pendingItem = null;
    audioService = null;
    if(progressBlinker != null)
      progressBlinker.stop();
    super.onDestroy();
  }
  
  @Override
  protected void onStop(){
    super.onStop();
    if(playlistExpandable && !Radio131265_PlaylistManager.isSavingOrExpanding(this))
      savePlaylist();
    if(cacheTask != null){
      cacheTask.cancel(true);
      cacheTask = null;
    }
    if(serviceBound){
      unbindService(playerConnection);
      serviceBound = false;
      bindRequested = false;                   
    }
    if(cacheBound){
      unbindService(cacheConnection);
      cacheBound = false;
    }
    if(audioServiceReceiver != null){
      localBroadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }
    if(ringtoneReceiver != null){
      localBroadcastManager.unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }
    if(playlistReceiver != null){
      localBroadcastManager.unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }
    trackTitleView = null;
    seekBar = null;
    hideProgress();
  }

  /** Updates the smaller progress display */
  private Runnable progressUpdater = new Runnable(){
    @Override
    public void run(){
      if(audioService != null){
        if(seekBar != null){
          int currentPosition = audioService.getPosition();
          if(currentPosition != -1){
            seekBar.setProgress(currentPosition);
            setTimeText(TimeFormatter.format(currentPosition));
          } else{
            seekBar.setProgress(currentPosition);
            setTimeText("0:00");
          }
          if(audioService.isPlaying())  
            seekBar.postDelayed(progressUpdater, MILLISECS_PER_SEC);
        } else{
          int currentPosition = audioService.getPosition();
          if(currentPosition != -1)
            setTimeText(TimeFormatter.format(currentPosition));
          else
            setTimeText("0:00");
          if(audioService.isPlaying())  
            currentTimeView.postDelayed(progressUpdater, MILLISECS_PER_SEC);
        }
      }        
    }
  };
  
  /** Toggles the visibility of the time display */
  private BlinkTimer progressBlinker = new BlinkTimer(
  new Runnable(){
    @Override
    public void run(){
      if(currentTimeView != null){
        if(labelBlinking)
          currentTimeView.setVisibility(View.VISIBLE);
        else
          currentTimeView.setVisibility(View.INVISIBLE);
        labelBlinking = !labelBlinking;
      }
    }});
  
  // The steps of a finished lookup, as the helpers Radio131265TrackInfoLoadedCallback and
  // Radio131265DefaultTrackInfoRunnable take them.
  void clearPendingTask(){
    pendingTask = null;
  }

  /**
   * A null pendingItem is not written by onSaveInstanceState, so a recreated screen will not start
   * this lookup again.
   */
  void clearPendingItem(){
    pendingItem = null;
  }

  /**
   * Makes the next track-info dialog open at the top.
   */
  void resetTrackInfoScroll(){
    trackInfoScrollY = 0;
  }

  /** Fills in the track info and shows the track info dialog when a get
   * track info task finishes */
  void postTrackInfo(final AudioItem item, final StationInfo trackInfo){
    // We finished getting the track info  
    pendingTask = null;
    // Both lookup references are cleared before the post, so a save in between does not restart
    // the finished lookup.
    pendingItem = null;
    if(handler != null){
      handler.post(new Runnable(){
        @Override
        public void run(){
          removeDialog(DIALOG_GET_TRACK_INFO);
          // The empty-info check compares by identity with StationInfo.empty(). Example title:
          // item "Jazz" with song "Tune" gives "Jazz", two line separators, then "Tune".
          if(trackInfo != null && trackInfo != StationInfo.empty()){
            String separator = System.getProperty("line.separator");
            if(trackInfo.getSongTitle().length() > 0){
              trackInfoTitle = item.title + separator + separator +
              trackInfo.getSongTitle();                        
            } else 
              trackInfoTitle = item.title;
            // A nonzero server status reads as online. The five status lines are joined with the
            // platform line separator.
            String serverStatus = getString(trackInfo.serverStatus != 0 ?
                  R.string.metadata_status_online :
                    R.string.metadata_status_offline);
            String currentListeners = getString(R.string.metadata_current_listeners,
                      trackInfo.currentListeners, trackInfo.uniqueListeners);
            String peakListeners = getString(R.string.metadata_peak_listeners, trackInfo.peakListeners);
            String maxListeners = getString(R.string.metadata_max_listeners, trackInfo.maxListeners);
            String bitrate = getString(R.string.metadata_bitrate, trackInfo.bitrate);
            trackInfoShoutcast = serverStatus + separator + currentListeners + separator + peakListeners +
                separator + maxListeners + separator + bitrate;
          } else{
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
          }
          // Artist, album and year are blanked so those sections hide for a station.
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = item.description;
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(DIALOG_TRACK_INFO);
          isDifferentFromLastBad(item.uri);          
        }
      });
    }    
  }
  
  @Override
  public void onCreateItemContextMenu(ContextMenu menu, int position){
    if(playlist != null && playlist.isValidIndex(position)){
      AudioItem item = playlist.getItem(position);
      if(item != null){
        menu.setHeaderTitle(item.title);
        menu.add(CONTEXT_MENU_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
      } else
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      // We can't set ringtones on some devices
      if(ringtoneEnabled && hasTelephony())
        menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
      if(notificationEnabled) 
        menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
      if(alarmEnabled)
        menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
      if(shareEnabled)
        menu.add(4, position, 0, R.string.audio_context_menu_share);
    }
  }
  
  @Override
  public boolean onContextItemSelected(MenuItem item) {
    int selectedIndex = item.getItemId();
    Intent intent = null;
    if(selectedIndex == -1)
      return super.onContextItemSelected(item);
    AudioItem audioItem = null;
    switch(item.getGroupId()){
    case CONTEXT_MENU_TRACK_INFO:
      if(playlist != null){
        audioItem = playlist.getItem(selectedIndex);
        if(audioItem != null){
          audioItem.trackType.isLiveStream();
          // Save it in a member variable so the handler doesn't
          // have to pass it back
          pendingItem = audioItem;
          // Showing the progress dialog triggers onPrepareDialog, which starts the lookup from
          // pendingItem.
          showDialog(DIALOG_GET_TRACK_INFO);          
        }
      }
      return true;

    // Each sound entry first needs permission to write system settings, then storage permission
    // through requestSetTarget.
    case 1:
      if(ringtoneEnabled){
        if(canWriteSettings())
          requestSetTarget(REQUEST_SET_AS_RINGTONE, selectedIndex);
        else
          requestWriteSettingsPermission(REQUEST_SET_AS_RINGTONE, selectedIndex);
      }
      return true;
    case 2:
      if(notificationEnabled){
        if(canWriteSettings())
          requestSetTarget(REQUEST_SET_AS_NOTIFICATION_SOUND, selectedIndex);
        else
          requestWriteSettingsPermission(REQUEST_SET_AS_NOTIFICATION_SOUND, selectedIndex);
      }
      return true;
    case 3:
      if(alarmEnabled){
        if(canWriteSettings())
          requestSetTarget(REQUEST_SET_AS_ALARM_SOUND, selectedIndex);
        else
          requestWriteSettingsPermission(REQUEST_SET_AS_ALARM_SOUND, selectedIndex);
      }
      return true;
    case 4:
      if(shareEnabled){
        if(playlist != null){
          audioItem = playlist.getItem(selectedIndex);
          if(audioItem != null){
            // The share text comes from the tapped item. An empty result falls back to "listening
            // to" followed by the app name.
            String status = getPlayingString(audioItem);
            if(status.length() == 0)
              status =  getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
            intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, status);
          } else
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        } else
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        if(intent != null)
          startActivity(intent);
      }
      return true;
    // Builds a PLAY intent for this track with the player type, playlist id, manager prefix, title
    // and a pending load intent for the saved playlist, then queues the download with auto-play.
    // IdGenerator gives each PendingIntent its own request code so one does not replace another.
    case CONTEXT_MENU_CACHE_START:
      if(playlist != null){
        audioItem = playlist.getItem(selectedIndex);
        if(audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()){
          int requestCode = IdGenerator.next();
          String title = audioItem.title;
          // Intent that starts playback once the download is done
          Intent autoPlayIntent = new Intent("net.mivorio.dev260045.app515452.audio.action.PLAY", null, this, AudioService.class);
          autoPlayIntent.putExtra("net.mivorio.dev260045.app515452.extra.TRACK_INDEX", selectedIndex);
          autoPlayIntent.putExtra("net.mivorio.dev260045.app515452.extra.PLAYER_TYPE", 3);
          if(playlist != null)
            autoPlayIntent.putExtra("net.mivorio.dev260045.app515452.extra.PLAYLIST_ID", playlist.id);
          autoPlayIntent.putExtra("net.mivorio.dev260045.app515452.extra.PLAYLIST_MANAGER_PREFIX", Radio131265_PlaylistManager.getPrefix());
          if(title != null && !title.isEmpty())
            autoPlayIntent.putExtra("net.mivorio.dev260045.app515452.extra.TITLE", title);
          Intent loadIntent = Radio131265_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
          autoPlayIntent.putExtra("net.mivorio.dev260045.app515452.extra.PLAYLIST_LOAD_INTENT",
              PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
          PendingIntent pendingAutoPlayIntent = PendingIntent.getService(this, requestCode, autoPlayIntent, 0);
          if(pendingAutoPlayIntent != null){
            // The bound cache service is called directly. Without it, a DOWNLOAD intent carries
            // the uri and the auto-play intent to the service.
            if(audioCacheService != null) {// Queue and autostart the download
              audioCacheService.download(audioItem.uri, false, true, pendingAutoPlayIntent);
            }
            else { // Ask the cache service to download it
              Intent downloadIntent = new Intent("net.mivorio.dev260045.app515452.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
              downloadIntent.putExtra("net.mivorio.dev260045.app515452.extra.FROM_URI", audioItem.uri);
              downloadIntent.putExtra("net.mivorio.dev260045.app515452.extra.AUTOPLAY", true);
              downloadIntent.putExtra("net.mivorio.dev260045.app515452.extra.AUTOPLAY_INTENT", pendingAutoPlayIntent);
              startService(downloadIntent);
            }
            getEventName();
            getActivityTitleForAnalytics();
          } else
            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
        }
      }
      return true;
    // Same download path as above, but with no auto-play intent.
    case CONTEXT_MENU_CACHE_DOWNLOAD:
      if(playlist != null){
        audioItem = playlist.getItem(selectedIndex);
        if(audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()){
          if(audioCacheService != null)
            audioCacheService.downloadFile(audioItem.uri);
          else{
            intent = new Intent("net.mivorio.dev260045.app515452.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
            intent.putExtra("net.mivorio.dev260045.app515452.extra.FROM_URI", audioItem.uri);
            intent.putExtra("net.mivorio.dev260045.app515452.extra.AUTOPLAY", false);
            startService(intent);            
          }
        }
      }
      return true;
    // Stopping a download needs the bound cache service; there is no intent fallback.
    case CONTEXT_MENU_CACHE_STOP:
      if(playlist != null && audioCacheService != null){
        audioItem = playlist.getItem(selectedIndex);
        if(audioItem != null)
          audioCacheService.cancelDownload(audioItem.uri);
      }
      return true;
    case CONTEXT_MENU_CACHE_PLAY:
    case CONTEXT_MENU_PLAYBACK_PLAY:
      playTrack(selectedIndex);
      getEventName();
      getActivityTitleForAnalytics();
      return true;
    case CONTEXT_MENU_PLAYBACK_PAUSE:
      // Pause and stop apply only when the service plays this list and the tapped row is its
      // current track.
      if(audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(selectedIndex)){
        audioService.playerType = 3;
        audioService.setAutoResume(false);
        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
        startService(intent);
      }
      return true;
    case CONTEXT_MENU_PLAYBACK_STOP:
      if(audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(selectedIndex)){
        audioService.playerType = 3;
        audioService.setAutoResume(false);
        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
        startService(intent);
      }
      return true;
    // Resetting the current track rewinds the service and zeroes the cached progress. Any other
    // track only has its cached progress zeroed, which needs the cache service. The list is
    // redrawn only if something changed.
    case CONTEXT_MENU_PLAYBACK_RESET:
      if(audioService != null && playlist != null){
        boolean changed = false;
        if(playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(selectedIndex)){
          audioService.playerType = 3;
          audioService.setAutoResume(false);
          audioService.resetPosition();
          if(audioCacheService != null)
            audioCacheService.setProgress2(playlist.getUri(selectedIndex), 0);
          changed = true;
        } else if(audioCacheService != null){
          audioCacheService.setProgress2(playlist.getUri(selectedIndex), 0);
          changed = true;
        }
        if(changed){
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if(adapter != null)
            adapter.notifyDataSetChanged();
        }
      }
      return true;
    // Deletes through the bound service when there is one, and otherwise sends a DELETE intent
    // carrying the uri.
    case CONTEXT_MENU_CACHE_DELETE:
      if(playlist != null){
        audioItem = playlist.getItem(selectedIndex);
        if(audioItem != null){
          if(audioCacheService != null) 
            audioCacheService.deleteCachedFile(audioItem.uri);
          else{ 
            intent = new Intent("net.mivorio.dev260045.app515452.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
            intent.putExtra("net.mivorio.dev260045.app515452.extra.FROM_URI", audioItem.uri);
            startService(intent);
          }
        }
      }
      return true;
    }
    return super.onContextItemSelected(item);
  }
                                                                                                               
  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  public void onClick(View v){
    if(v != null){
      int viewId = v.getId();
      if(viewId == R.id.play){
        if(audioService != null){
          audioService.setPlaylist(playlist);
          audioService.playerType = 3;
          // Request starting playback at this index
          Intent playbackIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
          playbackIntent.putExtra("net.mivorio.dev260045.app515452.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
          playbackIntent.putExtra("net.mivorio.dev260045.app515452.extra.PLAYER_TYPE", 3);
          startService(playbackIntent);
          getEventName();
          getActivityTitleForAnalytics();
        }
      } else if(viewId == R.id.pause){
        if(audioService != null)
          startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
      } else if(viewId == R.id.stop){
        if(audioService != null)
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
      } else if(viewId == R.id.prev){
        if(isPlayingThisPlaylist())
          startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
        else{
          if(playlist != null){
            playlist.previous();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if(adapter != null)
              adapter.notifyDataSetChanged();
          } else
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                .show();            
        }
      } else if(viewId == R.id.next){
        if(isPlayingThisPlaylist())
          startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
        else{
          if(playlist != null){
            playlist.next(Playlist.AdvanceReason.MANUAL);
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if(adapter != null)
              adapter.notifyDataSetChanged();
          } else
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
            .show();            
        }
      } else if(viewId == R.id.indicator_shuffle){
        // Toggles between SEQUENTIAL and SHUFFLE based on the stored mode. The other shuffle modes
        // also switch to SEQUENTIAL.
        if(getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
          setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        else
          setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
      } else if(viewId == R.id.indicator_repeat){
        // A click moves on from the mode saved by setRepeatMode, or from OFF.
        Playlist.RepeatMode repeatMode = getRepeatMode();
        // The cycle is OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
        switch(repeatMode){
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
  protected void onRestart(){
    super.onRestart();
    if(playlistExpandable){
      AdManager.onActivityRestart();
      PlaylistStatus plStatus = Radio131265_PlaylistManager.readStatus(this);
      if(plStatus == PlaylistStatus.EXPANDED)
        expandPlaylist();
      else if(plStatus == PlaylistStatus.SAVED)
        loadPlaylist(86400000L);
    }    
  }

  private boolean isDifferentFromLastBad(String htmlSourceUrl){
    // A null uri counts as not different, so such a stream skips its lookup and shows empty info.
    return htmlSourceUrl != null && !htmlSourceUrl.equals(lastBadHtml);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu){
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.radio_list_options_menu, menu);
    if(shareVisible){
      MenuItem share = menu.findItem(R.id.share);
      if(share != null){
        share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if(share != null){
          share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          share.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    } else
      menu.removeItem(R.id.share);
    
    if(needRefreshAction){
      refreshItem = menu.findItem(R.id.refresh);
      if(showRefreshProgress)
        // Replace the refresh item with a progress indicator
        updateProgressFlag();
    } else{
      refreshItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item){
    boolean handled = false;
    switch(item.getItemId()){
    case R.id.goto_current_track:
      Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
          .show();
      handled = true;
      break;
    case R.id.share:
      // The share text prefers the service's now-playing text (skipping the no_track text) plus a
      // remote uri, then this list's current item, then the app name.
      String status = "";
      if(audioService != null && audioService.isActive()){
        String titleText = audioService.getNowPlayingText();
        if(titleText != null && titleText.length() > 0 && !titleText.equals(getString(R.string.no_track)))
          status = getString(R.string.listening_to, titleText);
        AudioItem currentItem = audioService.getCurrentItem();
        if(currentItem != null && currentItem.isRemote()){
          if(status.length() > 0)
            status += " ";
          status += currentItem.uri;            
        }
      }
      else if( playlist != null && playlist.getCurrentIndex() != -1){
        status = getPlayingString(playlist.getCurrentItem());             
      }
      if(status.length() == 0)
        status =  getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
      Intent intent = new Intent(Intent.ACTION_SEND);
      intent.setType("text/plain");
      intent.putExtra(Intent.EXTRA_TEXT, status);
      startActivity(intent);
      handled = true;
      break;
    case R.id.refresh:
      // Saves the scroll position and state before expanding, so refreshPlaylistView can restore
      // the row once PLAYLIST_EXPANDED arrives.
      savePlaybackState();
      expandPlaylist();
      getEventName();
      getActivityTitleForAnalytics();
      handled = true;
      break;      
    case R.id.shuffle_mode_on:
      setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
      break;
    case R.id.shuffle_mode_off:
      setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
      break;
    case R.id.repeat_mode_off:
      if(playlist != null){
        handled = true;
        setRepeatMode(Playlist.RepeatMode.OFF, null);
      }
      break;
    case R.id.repeat_mode_single:
      if(playlist != null){
        handled = true;
        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
      }
      break;
    case R.id.repeat_mode_all:
      if(playlist != null){
        handled = true;
        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        }
      break;
    case R.id.stop:
      handled = true;
      if(audioService != null)
        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
      break;
    }
    if(handled == false){
      if(super.onOptionsItemSelected(item))
        return true;
    }
    else
      return true;
    return false;
  }

  /** Fills in the track info dialog, or starts getting the track info */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    switch(id){
    case DIALOG_TRACK_INFO:
      // The dialog may be recreated with its default text, so we have to
      // repaint the text.
      if(showingTrackInfo && trackInfoView != null){
        TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
        if(titleView != null)
          titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : 
          getString(R.string.track_has_no_title));
        View heading = trackInfoView.findViewById(R.id.artist_heading);
        View line = trackInfoView.findViewById(R.id.artist_line);
        TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
        if(trackInfoArtist != null && trackInfoArtist.length() > 0) {
          if(heading != null)
            heading.setVisibility(View.VISIBLE);
          if(line != null)
            line.setVisibility(View.VISIBLE);
          if(textView != null){
            textView.setText(trackInfoArtist);
            textView.setVisibility(View.VISIBLE);
          }
        } else {
          if(heading != null)
            heading.setVisibility(View.GONE);
          if(line != null)
            line.setVisibility(View.GONE);
          if(textView != null)
            textView.setVisibility(View.GONE);
        }
        heading = trackInfoView.findViewById(R.id.album_heading);
        line = trackInfoView.findViewById(R.id.album_line);
        textView = (TextView) trackInfoView.findViewById(R.id.album_text);
        if(trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
          if(heading != null)
            heading.setVisibility(View.VISIBLE);
          if(line != null)
            line.setVisibility(View.VISIBLE); 
          if(textView != null){
            textView.setText(trackInfoAlbum);
            textView.setVisibility(View.VISIBLE);
          }
        } else{
          if(heading != null)
            heading.setVisibility(View.GONE);
          if(line != null)
            line.setVisibility(View.GONE);
          if(textView != null)
            textView.setVisibility(View.GONE);
        }
        
        heading = trackInfoView.findViewById(R.id.year_heading);
        line = trackInfoView.findViewById(R.id.year_line);
        textView = (TextView) trackInfoView.findViewById(R.id.year_text);
        if(trackInfoYear != null && trackInfoYear.length() > 0) {
          if(heading != null)
            heading.setVisibility(View.VISIBLE);
          if(line != null)
            line.setVisibility(View.VISIBLE);
          if(textView != null){
            textView.setText(trackInfoYear);
            textView.setVisibility(View.VISIBLE);
          }
        } else {
          if(heading != null)
            heading.setVisibility(View.GONE);
          if(line != null)
            line.setVisibility(View.GONE);
          if(textView != null)
            textView.setVisibility(View.GONE);
        }
        heading = trackInfoView.findViewById(R.id.shoutcast_heading);
        line = trackInfoView.findViewById(R.id.shoutcast_line);
        textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
        if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
          if(heading != null)
            heading.setVisibility(View.VISIBLE);
          if(line != null)
            line.setVisibility(View.VISIBLE);
          if(textView != null){
            textView.setText(trackInfoShoutcast);
            textView.setVisibility(View.VISIBLE);
          }
        } else {
          if(heading != null)
            heading.setVisibility(View.GONE);
          if(line != null)
            line.setVisibility(View.GONE);
          if(textView != null)
            textView.setVisibility(View.GONE);
        }
        heading = trackInfoView.findViewById(R.id.description_heading);
        line = trackInfoView.findViewById(R.id.description_line);
        textView = (TextView) trackInfoView.findViewById(R.id.description_text);
        if(trackInfoDescription != null && trackInfoDescription.length() > 0) {
          if(heading != null)
            heading.setVisibility(View.VISIBLE);
          if(line != null)
            line.setVisibility(View.VISIBLE);
          if(textView != null){
            textView.setText(trackInfoDescription);
            textView.setVisibility(View.VISIBLE);
            // The scroll is posted so it runs after the dialog lays out the new text, and restores
            // trackInfoScrollY.
            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
            if(scrollView != null)
              scrollView.post(new Runnable(){
                @Override
                public void run() {
                  scrollView.scrollTo(0, trackInfoScrollY);
               }
              });
          }
        } else {
          if(heading != null)
            heading.setVisibility(View.GONE);
          if(line != null)
            line.setVisibility(View.GONE);
          if(textView != null)
            textView.setVisibility(View.GONE);
        }
      }
      break;
    case DIALOG_GET_TRACK_INFO:
      final AudioItem item = pendingItem;
      if(item != null){
        // A live stream is looked up through StreamInfoTask unless its uri was the last one marked
        // as failed. In that case empty info is shown at once. return skips the file-lookup path
        // below.
        if(item.trackType.isLiveStream()){
          if(isDifferentFromLastBad(item.uri)){
            pendingItem = item;
            // The screen's own listener stays; Radio131265StreamInfoListener, which also marks a
            // failed stream, is used.
            StreamInfoTaskReceiver streamHandler = new StreamInfoTaskReceiver(){
              @Override
              public void onComplete(StreamInfoTask task, final StationInfo trackInfo){
                postTrackInfo(item, trackInfo);
              }

              @Override
              public void onError(StreamInfoTask task){
              }
            };
            StreamInfoTask streamTask = new StreamInfoTask(new Radio131265StreamInfoListener(this, item));
            // Stored so the progress dialog's cancel and onDestroy can stop it.
            pendingTask = streamTask;
            streamTask.execute(new String[]{item.uri});
          } else
            postTrackInfo(item, StationInfo.empty());
          return;
        }
        pendingItem = item;
        // The screen's own listener stays; Radio131265TrackInfoLoadedCallback, which also handles
        // unreadable tags, is used.
        MetadataReceiver infoHandler = new MetadataReceiver(){
          @Override
          public void onError(TrackInfoTask<?, ?> task){
          }

          @Override
          public void onComplete(TrackInfoTask<?, ?> task, final AudioInfo trackInfo){
            // We finished getting the track info  
            pendingTask = null;
            pendingItem = null;
            if(handler != null){
              handler.post(new Runnable(){
                @Override
                public void run(){
                  removeDialog(DIALOG_GET_TRACK_INFO);
                  if(trackInfo != null && trackInfo != AudioInfo.empty()){  
                    String separator = System.getProperty("line.separator");
                    if(trackInfo.getTitle().length() > 0){
                      trackInfoTitle = item.title + separator + separator +
                      trackInfo.getTitle();                        
                    } else 
                      trackInfoTitle = item.title;
                    trackInfoArtist = trackInfo.getArtist();
                    trackInfoAlbum = trackInfo.getAlbum();
                    trackInfoYear = trackInfo.getYear();
                  } else{
                    trackInfoTitle = item.title;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                  }
                  trackInfoShoutcast = "";
                  trackInfoDescription = item.description;
                  trackInfoScrollY = 0;
                  showingTrackInfo = true;
                  showDialog(DIALOG_TRACK_INFO);
                }
              });
            }    
          }
        };
        MetadataReceiver tagHandler = new Radio131265TrackInfoLoadedCallback(this, item);
        // Assets are opened from the app package. Example: folder "music" and uri "a.mp3" give
        // "music/a.mp3". If openFd fails, the lookup is cleared and a runnable shows the item's
        // own title and description.
        if(item.isAsset()){
          AssetInfoTask task = new AssetInfoTask(tagHandler);
          pendingTask = task;
          try{
            String filename = item.uri;
            String folder = playlist != null ? playlist.folder : null;
            // Assets are stored in the playlist's folder, if it has one
            String path = folder != null && !"".equals(folder) ? folder + "/" + filename : filename;
            task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
          } catch(IOException e){
            e.printStackTrace();
            pendingTask = null;
            pendingItem = null;
            if(handler != null){
              // The screen's own runnable stays; Radio131265DefaultTrackInfoRunnable, which also
              // clears the lookup, is used.
              Runnable showItemInfo = new Runnable(){
                @Override
                public void run() {
                  removeDialog(DIALOG_GET_TRACK_INFO);
                  trackInfoTitle = item.title;
                  trackInfoArtist = "";
                  trackInfoAlbum = "";
                  trackInfoYear = "";
                  trackInfoShoutcast = "";
                  trackInfoDescription = item.description;
                  trackInfoScrollY = 0;
                  showingTrackInfo = true;
                  showDialog(DIALOG_TRACK_INFO);
                }};
              handler.post(new Radio131265DefaultTrackInfoRunnable(this, item));
            }
          }
          return;
        }
        // Any other item has its tags read from its uri.
        MetadataTask metadataTask = new MetadataTask(tagHandler);
        pendingTask = metadataTask;
        metadataTask.execute(new String[]{item.uri});
      } else{
        // With no pending item, for example after recreation dropped it, only the progress dialog
        // is dealt with.
        if(handler != null){
          // The screen's own runnable stays; Radio131265TrackInfoErrorRunnable, which also says why
          // no info shows, is used.
          Runnable closeProgress = new Runnable(){
            @Override
            public void run() {
              removeDialog(DIALOG_GET_TRACK_INFO);
            }            
          };
          handler.post(new Radio131265TrackInfoErrorRunnable(this));
        }
      }
      break;
    }
  }

  /** Called when a dialog needs to be created */
  @Override
  protected Dialog onCreateDialog(int id){
    Dialog dialog = null;
    switch(id){
    case DIALOG_TRACK_INFO:{
      LayoutInflater inflater = LayoutInflater.from(this);
      trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
      DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          showingTrackInfo = false;
        }};
      DialogInterface.OnCancelListener dialogCancelListener = new DialogInterface.OnCancelListener(){
        @Override
        public void onCancel(DialogInterface dialog){
          showingTrackInfo = false;
        }};      
      AlertDialog.Builder builder = new AlertDialog.Builder(this);
      builder.setTitle(R.string.track_info_dialog_title);
      builder.setView(trackInfoView);
      builder.setPositiveButton(android.R.string.ok, dialogClickListener);
      builder.setOnCancelListener(dialogCancelListener);
      dialog = builder.create();
      break;
    }
    case DIALOG_GET_TRACK_INFO:
      ProgressDialog progressDialog = new ProgressDialog(this);
      progressDialog.setMessage(getString(R.string.getting_track_info));
      progressDialog.setIndeterminate(true);
      dialog = progressDialog;
      progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener(){
        @Override
        public void onCancel(DialogInterface dialog){
          if(pendingTask != null){
            pendingTask.cancel(true);
            pendingTask = null;
            pendingItem = null;
            removeDialog(DIALOG_GET_TRACK_INFO);
          }
        }
      });      
      break;
    default:
      return super.onCreateDialog(id); 
    }
    return dialog;
  }

  @Override
  protected void onPause(){
    super.onPause();
    savePlaybackState();
    retainingInstance = false;
  }

  @Override
  protected void onRestoreInstanceState(Bundle state){
    super.onRestoreInstanceState(state);    
  }

  @Override
  protected void onResume(){
    super.onResume(); 
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance(){
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }
  
  @Override
  protected void onStart(){
    super.onStart();
    sourceType = PodcastPreferences.getPlayerMode(this);
    if(!serviceBound && !bindRequested){
      bindRequested = true;
      Intent audioServiceIntent = new Intent("net.mivorio.dev260045.app515452.audio.action.START",
          null, this, AudioService.class);
      audioServiceIntent.putExtra("net.mivorio.dev260045.app515452.extra.PLAYER_TYPE", 3);
      bindService(audioServiceIntent, playerConnection, BIND_AUTO_CREATE);
    }
    if(!cacheBound)
      bindService(new Intent("net.mivorio.dev260045.app515452.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
    if(audioServiceReceiver == null){
      IntentFilter audioServiceFilter = new IntentFilter(
      "net.mivorio.dev260045.app515452.broadcast.STATE_CHANGED");
      audioServiceFilter.addAction("net.mivorio.dev260045.app515452.broadcast.NOW_PLAYING_TEXT_CHANGED");
      audioServiceFilter.addAction("net.mivorio.dev260045.app515452.broadcast.POSITION_CHANGED");
      audioServiceFilter.addAction("net.mivorio.dev260045.app515452.broadcast.TRACK_CHANGED");
      audioServiceFilter.addAction("net.mivorio.dev260045.app515452.broadcast.ERROR");
      audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();
      if(audioServiceReceiver != null)
        localBroadcastManager.registerReceiver(
            audioServiceReceiver,audioServiceFilter);
    }
    if(ringtoneReceiver == null){
      IntentFilter ringtoneFilter = new IntentFilter(
      "net.mivorio.dev260045.app515452.SetRingtoneService.RINGTONE_SET");
      ringtoneFilter.addAction("net.mivorio.dev260045.app515452.SetRingtoneService.ERROR");
      ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
      ringtoneReceiver = new SetRingtoneReceiver();
      if(ringtoneReceiver != null)
        localBroadcastManager.registerReceiver(
            ringtoneReceiver,ringtoneFilter);
    }
    if(playlistReceiver == null){
      IntentFilter playlistFilter = new IntentFilter(
          "net.mivorio.dev260045.app515452.Radio131265.PlaylistManager.broadcast.PLAYLIST_LOADED");
      playlistFilter.addAction("net.mivorio.dev260045.app515452.Radio131265.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      playlistFilter.addAction("net.mivorio.dev260045.app515452.Radio131265.PlaylistManager.broadcast.PLAYLIST_SAVED");
      playlistFilter.addAction("net.mivorio.dev260045.app515452.Radio131265.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      playlistFilter.addAction("net.mivorio.dev260045.app515452.Radio131265.PlaylistManager.broadcast.ERROR");
      playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistReceiver = new PlaylistManagerReceiver();
      if(playlistReceiver != null)
        localBroadcastManager.registerReceiver(
            playlistReceiver,playlistFilter);
    }
    refreshPlaybackUi();
  }

  @Override
  protected void onToolbarSwatchReady(int toolbarColor, int textColor){
    if(toolbarColor != -1){
      this.toolbarColor = toolbarColor;
      LinearLayout controlBar = (LinearLayout)findViewById(R.id.music_controls);
      if(controlBar != null){
        controlBar.setBackgroundColor(this.toolbarColor);
      }
    }   
    applyThemeColors(textColor);
  }

  @Override
  protected void onUserLeaveHint(){
  }

  @Override
  protected void setContentView(){
    setContentView(R.layout.audio_main);
  }

  @Override
  public void onCreate(Bundle state){
    super.onCreate(state);
    localBroadcastManager = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.Radio131265_activity_title);
    final ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
    if(musicControls != null){
      musicControls.setLayoutResource(R.layout.radio_controls);
      // With NO_ID, the inflated controls keep the id from their own layout. An inflate that
      // returns null hides the stub.
      musicControls.setInflatedId(View.NO_ID);
      if(musicControls.inflate() == null)
        musicControls.setVisibility(View.GONE);
    }
    if(playButton == null)
      playButton = (ImageButton)findViewById(R.id.play);
    if(playButton != null)
      playButton.setOnClickListener(this);
    if(pauseButton == null)
      pauseButton = (ImageButton)findViewById(R.id.pause);
    if(pauseButton != null)
      pauseButton.setOnClickListener(this);
    if(stopButton == null)
      stopButton = (ImageButton)findViewById(R.id.stop);
    if(stopButton != null)
      stopButton.setOnClickListener(this);
    // The list view is used without null checks here and in playTrack, so the layout must contain
    // it.
    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);
    if(accentColor == -1)
      accentColor = AppInfo.getThemeColor(this);    
    boolean trackInfoPending = false;
    if(state != null){
      showingTrackInfo = state.getBoolean(SHOWING_TRACK_INFO);
      trackInfoPending = showingTrackInfo;
      lastBadHtml = state.getString(LAST_BAD_HTML);
      pendingItem = state.getParcelable(GETTING_TRACK_INFO);
      if(pendingItem != null)
        trackInfoPending = true;
      trackInfoTitle = state.getString(TRACK_INFO_TITLE);
      trackInfoAlbum = state.getString(TRACK_INFO_ALBUM);
      trackInfoArtist = state.getString(TRACK_INFO_ARTIST);
      trackInfoYear = state.getString(TRACK_INFO_YEAR);
      trackInfoShoutcast = state.getString(TRACK_INFO_SHOUTCAST);
      trackInfoDescription = state.getString(TRACK_INFO_DESCRIPTION);
      trackInfoScrollY = state.getInt(TRACK_INFO_SCROLL_Y, 0);
      statusText = state.getString(STATUS_TEXT);
      if(statusText != null)
        setTrackTitle(statusText);
      showRefreshProgress = state.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
      needRefreshAction = state.getBoolean(NEED_REFRESH_ACTION);
      playlistExpandable = state.getBoolean(PLAYLIST_IS_EXPANDABLE);
    }    
    Intent intent = getIntent();
    // The auto-play extra is read only on first creation, so recreating the screen does not start
    // the track again.
    if(intent != null && state == null){
      // see if we were given a track index to automatically play
      autoPlayTrack  = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }
    needsAutoStart = false;

    // With the manager idle, an expandable list is loaded, with age 0 when track info is involved,
    // and a fixed list is built and shown at once. With the manager busy, the screen waits for its
    // broadcast and shows progress if it is expanding.
    if(!Radio131265_PlaylistManager.isLoadingOrExpanding(this)){
      // See if the tracks list can be expanded
      playlistExpandable = Playlist.isExpandable(this, R.array.Radio131265_track_types, R.array.Radio131265_track_files);
      if(playlistExpandable){
        needRefreshAction = true;
        // Reload right away when track info is being shown or fetched
        loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
      } else {
        Playlist.Builder builder  = new Playlist.Builder(this);
        builder.id = AUDIO_FOLDER + "/" + PLAYLIST_BASE_NAME;
        Playlist.Builder trackBuilder = builder.addTracks(this, R.array.Radio131265_track_files, R.array.Radio131265_track_titles,
            R.array.Radio131265_track_descriptions, R.array.Radio131265_track_types);
        trackBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        trackBuilder.shuffleMode = getPlaylistMode();
        trackBuilder.repeatMode = Playlist.RepeatMode.OFF;
        trackBuilder.ownerClassName = getClass().getName();
        playlist = trackBuilder.build();
        refreshPlaylistView();
      } 
    } else {
      if(state == null){
        playlistExpandable = Playlist.isExpandable(this, R.array.Radio131265_track_types, R.array.Radio131265_track_files);
        needRefreshAction = playlistExpandable;
      }
      if(Radio131265_PlaylistManager.isExpanding(this))
        updateProgressFlag();
    }
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if(display != null)
      displayRotation = display.getRotation(); 
    // -1 derives the control colors from the toolbar theme until onToolbarSwatchReady supplies a
    // color.
    applyThemeColors(-1);
  }
  
  @Override
  public void onDelayedAdLoad(){
    super.onDelayedAdLoad();
    AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
  }

    public class SetRingtoneReceiver extends BroadcastReceiver{
      @Override
      public void onReceive(Context context, Intent intent){
        String action = intent.getAction();
        if(!"net.mivorio.dev260045.app515452.SetRingtoneService.RINGTONE_SET".equals(action))
          "net.mivorio.dev260045.app515452.SetRingtoneService.ERROR".equals(action);
      }
    }

    /**
     * LOADED and EXPANDED adopt the manager's shared playlist, apply the stored modes, sync it
     * with the service and show it. LOADED also saves and repaints playback, and EXPANDED hides
     * the progress. NOT_LOADED falls back to expanding. Only the expanding error hides the
     * progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver{
      @Override
      public void onReceive(Context context, Intent intent){
        String action = intent.getAction();
        if("net.mivorio.dev260045.app515452.Radio131265.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)){
          // The playlist was successfully loaded
          boolean sameService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
          Playlist.RepeatMode defaultRepeatMode = getRepeatMode();
          Playlist.ShuffleMode defaultShuffleMode = getPlaylistMode();
          Playlist pl = Radio131265_PlaylistManager.getSharedPlaylist();
          if(pl != null){
            playlist = pl;
            playlist.repeatMode = defaultRepeatMode;
            playlist.shuffleMode = defaultShuffleMode; 
            syncServicePlaylist(playlist);
            refreshPlaylistView();
            savePlaylist();
            if(sameService){
              // Update the service with the new playlist
              audioService.setPlaylist(playlist);
              audioService.playerType = 3;
            }
            refreshPlaybackUi();
            if(audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused){
              if(progressBlinker != null)
                progressBlinker.stop();
            }
          }
        } else if("net.mivorio.dev260045.app515452.Radio131265.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)){
          expandPlaylist();
        } else if("net.mivorio.dev260045.app515452.Radio131265.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)){
          // The playlist was successfully expanded
          boolean sameService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
          Playlist.RepeatMode defaultRepeatMode = getRepeatMode();
          Playlist.ShuffleMode defaultShuffleMode = getPlaylistMode();
          Playlist pl = Radio131265_PlaylistManager.getSharedPlaylist();
          if(pl != null){
            playlist = pl;
            playlist.repeatMode = defaultRepeatMode;
            playlist.shuffleMode = defaultShuffleMode; 
            syncServicePlaylist(playlist);
            refreshPlaylistView();
            if(sameService){
              // Update the service with the new playlist
              audioService.setPlaylist(playlist);
              audioService.playerType = 3;
            }
          }
          hideProgress();
        } else if(!"net.mivorio.dev260045.app515452.Radio131265.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
            && "net.mivorio.dev260045.app515452.Radio131265.PlaylistManager.broadcast.ERROR".equals(action)){
          String errorStatus = intent.getStringExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.STATUS");
          if(errorStatus != null){
            PlaylistStatus status = PlaylistStatus.valueOf(errorStatus);
            switch(status){
            case ERROR_LOADING:
              break;
            case ERROR_SAVING:
              break;
            case ERROR_EXPANDING:
                hideProgress();
              break;
            }
          }
        }        
      }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver{
      @Override
      public void onReceive(Context context, Intent intent){
      }      
    }

    /**
     * Ignores every broadcast while the service plays another list. Otherwise it updates the
     * buttons, blinking, seek bar and time on state changes, the time on position changes, and the
     * title on now-playing text and on errors.
     */
    public class AudioServiceReceiver extends BroadcastReceiver{
      @Override
      public void onReceive(Context context, Intent intent){
        String action = intent.getAction();
        // Don't change the UI if we are not playing this playlist.
        if(!isPlayingThisPlaylist()){
          return;
        }
        if("net.mivorio.dev260045.app515452.broadcast.STATE_CHANGED".equals(action)){
          String stateText = intent
          .getStringExtra("net.mivorio.dev260045.app515452.extra.STATE");
          intent.getIntExtra("net.mivorio.dev260045.app515452.extra.PLAYER_TYPE", 0);
          AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateText); 
          switch(state){
          // Paused stops the blinking. Preparing, Playing and Stopped start it and make the label
          // visible.
          case Paused:
            updatePlayPauseButtons(false);
            if(progressBlinker != null){
              progressBlinker.stop();
            }             
            break;
          case Preparing:
            if(audioService != null)
              setTrackTitle(audioService.getNowPlayingText());
            updatePlayPauseButtons(true);
            if(progressBlinker != null && currentTimeView != null){
              progressBlinker.start();
              currentTimeView.setVisibility(View.VISIBLE);
            }
            if(seekBar != null)
              seekBar.setProgress(0);
            setTimeText("0:00");
            break;                         
          case Playing:
            refreshPlaybackUi();
            updatePlayPauseButtons(true);
            if(progressBlinker != null && currentTimeView != null){
              progressBlinker.start();
              currentTimeView.setVisibility(View.VISIBLE);
            }              
            break;
          case Stopped:
            if(seekBar == null)
              seekBar = (SeekBar)findViewById(R.id.seekbar);
            if(seekBar != null)
              seekBar.setProgress(0);
            setTimeText("0:00");
            updatePlayPauseButtons(false);
            if(progressBlinker != null && currentTimeView != null){
              progressBlinker.start();
              currentTimeView.setVisibility(View.VISIBLE);
            }
            // Stopping clears the title unless it is the no_track text.
            if(statusText != null && !statusText.equals(getString(R.string.no_track)))
              setTrackTitle("");
            break;              
          }
          // The list is redrawn after every state change so the playback indicators follow the
          // service.
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if(adapter != null)
            adapter.notifyDataSetChanged();
        } else if("net.mivorio.dev260045.app515452.broadcast.POSITION_CHANGED".equals(action)){
            if(seekBar != null){
              int position = intent.getIntExtra("net.mivorio.dev260045.app515452.extra.SEEK_POSITION", 0);
              seekBar.setProgress(position);
              setTimeText(TimeFormatter.format(position));
            } else {
              int position = intent.getIntExtra("net.mivorio.dev260045.app515452.extra.SEEK_POSITION", 0);
              setTimeText(TimeFormatter.format(position));
            }
        } else if("net.mivorio.dev260045.app515452.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)){
          String trackTitle = intent.getStringExtra("net.mivorio.dev260045.app515452.extra.NOW_PLAYING_TEXT");
          // Empty text shows the no_track string. While the service is stopped, other text is
          // blanked unless the current status is already the no_track text.
          if(trackTitle == null || trackTitle.length() == 0)
            trackTitle = getString(R.string.no_track);
          else if(audioService != null){
            AudioService.PlaybackState state = audioService.getState();
            // If we are stopped, clear the title unless it is the "no track" text  
            if(state == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track)))
              trackTitle = "";
          }
          setTrackTitle(trackTitle);
        } else if("net.mivorio.dev260045.app515452.broadcast.TRACK_CHANGED".equals(action)){
          // Do nothing because the info will be set by the now playing text broadcast.
        }
        else if("net.mivorio.dev260045.app515452.broadcast.ERROR".equals(action)){
          String statusMessage = intent.getStringExtra("net.mivorio.dev260045.app515452.extra.ERROR_MESSAGE");
          if(statusMessage != null)
            setTrackTitle(statusMessage);
        }
      }      
    }
}
