/*
 * Runs a radio-style playlist screen. It builds or loads a playlist, shows it in a RecyclerView,
 * and sends play, pause, stop and track choices to a bound AudioService; that service's local
 * broadcasts flow back into the buttons, title and elapsed time. Loading and expanding the list
 * happen in a separate playlist-manager service, whose results arrive as broadcasts handled by
 * PlaylistManagerReceiver. A bound AudioCacheService and CacheRefreshTask keep cache records in
 * step with the list. Services are bound and receivers registered in onStart and released in
 * onStop, so audioService and cacheService can be null and are checked where used. Context menus
 * set tracks as system sounds through a settings-then-storage permission chain, download or delete
 * cached files, and open a track-info dialog filled by a background lookup.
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

public class Radio131272 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
   /**
    * themeColor starts at -1 as a not-loaded marker, and onCreate fills it from AppInfo only then.
    * The trackInfo strings hold the last track-info dialog's fields. They are saved and restored
    * with the instance state so the dialog can be refilled after recreation. trackInfoScrollY is
    * the dialog's scroll offset.
    */
   int trackInfoScrollY, themeColor = -1;
   String trackInfoShoutcast, trackInfoTitle, trackInfoDescription, trackInfoAlbum, trackInfoArtist, trackInfoYear;
   /**
    * The running track-info lookup, if any. It is kept so that the progress dialog's cancel and
    * onDestroy can stop it, and it is cleared when a result or failure is handled.
    */
   TrackInfoTask infoTask;
   /**
    * Uri stored as a bad lookup. A live stream whose uri equals it skips the station lookup (see
    * isNewErrorHtml). volatile makes writes visible across threads without a lock.
    */
   volatile String lastBadHtml;

   /**
    * Last text passed to setTrackTitle. It is saved as StatusText so the title survives
    * recreation, and the state receiver compares it with the no-track string.
    */
   private String statusText;
   /**
    * pendingPermissionRequest holds the sound kind (1 ringtone, 2 notification, 3 alarm).
    * pendingTrackIndex holds the track position. Both go back to -1 whenever a
    * request ends or is declined.
    */
   private int pendingPermissionRequest = -1, pendingTrackIndex = -1, toolbarColor;
   private PlaylistManagerReceiver playlistReceiver;
   private SetRingtoneReceiver ringtoneReceiver;
   private AudioServiceReceiver audioReceiver;
   /**
    * playlistExpandable marks a list that the playlist manager must load or expand instead of one
    * built from resources. autoPlayPending asks the next service connection or list refresh to
    * start track 0. refreshPending remembers a show request made before the refresh menu item
    * existed, and needRefreshAction keeps that item in the menu. The three allowed flags gate the
    * sound entries of the context menu.
    */
   private boolean playlistExpandable, autoPlayPending, wasRetained, ringtoneAllowed, notificationAllowed, alarmAllowed, refreshPending, needRefreshAction;
   private boolean shareAllowed = true;
   /**
    * Stays -1 until onCreate reads the display's rotation.
    */
   private int rotation = -1;
   /**
    * Track index from the launching intent's AutoPlayTrack extra, or -1. It is started once both
    * the service and the list are ready, then reset to -1.
    */
   private int autoPlayTrack = -1;
   private TextView trackTitleView, currentTimeView;
   protected RecyclerView recyclerView;
   protected LinearLayoutManager layoutManager;
   private MenuItem refreshMenuItem;
   private ImageButton playButton, pauseButton, stopButton;
   private SeekBar seekBar;
   private CacheRefreshTask cacheTask;
   private AudioService audioService;
   private View trackInfoView;
   private AudioCacheApi connectionHolder;
   private AudioCacheService cacheService;
   /**
    * One Toast reused by showToast, so a new message replaces the shown one instead of queueing
    * another.
    */
   private Toast toast = null;
   /**
    * Foreground colors for the control bar; applyThemeColors replaces them from the toolbar theme.
    */
   private int toolbarThemeColor = 0xDFFFFFFF, accentColor = 0xDFFFFFFF;
   /**
    * serviceBinding is set while a bind of the player is in flight, so onStart does not bind twice
    * before onServiceConnected sets serviceBound. onStop clears both flags.
    */
   private boolean serviceBound = false, serviceBinding = false, cacheBound;
   /**
    * Overwritten in every onStart from PodcastPreferences.
    */
   private PlayerMode streamType = PlayerMode.STREAM;
   private static boolean initialized = true;
   /**
    * Static, so one checker is shared by every instance of this screen.
    */
   private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
   private boolean showShareAction = true, blinkVisible = false;
   /**
    * Created with no Looper argument, so it posts to the thread that constructs the activity,
    * which is the main thread. Lookup results go through it to touch dialogs and views.
    */
   private final Handler handler = new Handler();
   private LocalBroadcastManager broadcastManager;
   /**
    * Item whose track info is being fetched. The context menu sets it before showDialog(3), and it
    * is cleared when the lookup ends, fails or is cancelled. It is saved as GettingTrackInfo, and
    * a restored non-null value can make onCreate reload the list with max age 0.
    */
   AudioItem pendingAudioItem;
   /**
    * True while the track-info dialog (id 2) should be shown; its OK and cancel handlers clear it.
    */
   boolean showingTrackInfo;

   /**
    * Builds the now-playing text for one item: the title, then the non-empty artist, album and
    * year in parentheses, then the uri for remote items. For title Song, artist Band and year 1999
    * with no album, the inner text is Song (Band, 1999). Without a title, the uri alone is used,
    * or an empty string. The inner text always goes through the listening_to format string before
    * it is returned.
    */
   private String buildNowPlayingText(AudioItem item)
   {
      // A null item gives an empty title and goes to the else branch, which then also gives empty
      // inner text.
      String nowTitle = item != null ? item.title : "";

      if (item != null && nowTitle != null && nowTitle.length() > 0)
      {
         String artist = item.artist, album = item.album, year = item.year;
         boolean hasArtist = artist != null && artist.length() > 0;
         boolean hasAlbum = album != null && album.length() > 0;
         boolean hasYear = year != null && year.length() > 0;

         // Each present part after the first is preceded by a comma. So album and year alone give
         // (Album, 1999), and year alone gives (1999). With none present, no parentheses are
         // added.
         if (hasArtist || hasAlbum || hasYear)
         {
            nowTitle += " (";
            if (hasArtist)
            {
               nowTitle += artist;
               if (hasAlbum)
                  nowTitle += ", " + album;
               if (hasYear)
                  nowTitle += ", " + year;
            }
            else if (hasAlbum)
            {
               nowTitle += album;
               if (hasYear)
                  nowTitle += ", " + year;
            }
            else if (hasYear)
               nowTitle += year;

            nowTitle += ")";
         }

         // Remote items get their uri appended, separated by one space when some text is already
         // there.
         if (item.isRemote())
         {
            if (nowTitle.length() > 0)
               nowTitle += " ";
            nowTitle += item.uri;
         }
      }
      else
      {
         // Without a title the uri stands alone, and without a uri the inner text is empty.
         nowTitle = item != null && item.uri != null && item.uri.length() > 0 ? item.uri : "";
      }
      return getString(R.string.listening_to, nowTitle);
   }

   /**
    * A null or empty message shows nothing. The toast is made once with empty text and then reused
    * through setText, so rapid calls update one toast.
    */
   private void showToast(String message)
   {
      if (message != null && message.length() > 0)
      {
         if (toast == null)
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

         if (toast != null)
         {
            toast.setText(message);
            toast.show();
         }
      }
   }

   /**
    * Asks the playlist manager service to expand the list from the resource arrays and save the
    * result to Radio131272_playlist.json. The manager reports back with PLAYLIST_EXPANDED or
    * ERROR. The refresh action spins until PLAYLIST_EXPANDED, an ERROR_EXPANDING status or onStop
    * hides it.
    */
   private void expandPlaylist()
   {
      Intent intent = new Intent("net.mivorio.dev260045.app515452.Radio131272.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio131272_PlaylistManager.class);

      Playlist.Builder builder = new Playlist.Builder(this);
      builder.title = "Radio131272/radio_playlist_515452_260045_131272";
      builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
      builder.shuffleMode = getPlaylistModeOrDefault();
      builder.repeatMode = Playlist.RepeatMode.OFF;
      // The id is this class's full name, the same id that onCreate gives the list it builds from
      // resources.
      builder.id = this.getClass().getName();

      // The template goes to the manager through its static setLoadedPlaylist, not through the
      // intent, and is set before the service is started.
      Radio131272_PlaylistManager.setLoadedPlaylist(builder.build());

      intent.putExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.FILES_RES_ID", R.array.Radio131272_track_files);
      intent.putExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio131272_track_titles);
      intent.putExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio131272_track_descriptions);
      intent.putExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio131272_track_types);
      intent.putExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.FILENAME", "Radio131272_playlist.json");
      intent.putExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
      startService(intent);

      // Spins the refresh action now, or defers it through refreshPending if the options menu is
      // not built yet.
      showRefreshAction();
   }

   private boolean isNewErrorHtml(String html)
   {
      return html != null && !html.equals(lastBadHtml);
   }

   /**
    * Runs from onPause and before a refresh. It stores the first fully visible row, the player
    * state name and the current track in this activity's own preferences (getPreferences, not
    * getPrefs). commit writes synchronously, so the values are stored before the method returns.
    */
   private void savePlaybackState()
   {
      if (this.layoutManager != null)
      {
         int index = this.layoutManager.findFirstCompletelyVisibleItemPosition();
         // -1 means no row is fully visible, for example with an empty list. It is stored as 0 so
         // the scroll restore in refreshTrackList gets a usable row.
         if (index == -1)
            index = 0;
         SharedPreferences prefs = getPreferences(MODE_PRIVATE);
         if (prefs != null)
         {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
               editor.putInt("listIndex", index);
               if (playlist != null)
               {
                  editor.putString("playerState", playlist.playerState.name());
                  editor.putInt("currentTrack", playlist.getCurrentIndex());
               }
               editor.commit();
            }
         }
      }
   }

   /**
    * Asks the playlist manager to write the current list to the JSON file that loadPlaylist reads.
    * As in expandPlaylist, the list is passed through setLoadedPlaylist. onStop and the
    * PLAYLIST_LOADED handler call it.
    */
   private void savePlaylistFile()
   {
      Intent intent = new Intent("net.mivorio.dev260045.app515452.Radio131272.PlaylistManager.action.SAVE", null, this, Radio131272_PlaylistManager.class);
      intent.putExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.FILENAME", "Radio131272_playlist.json");
      Radio131272_PlaylistManager.setLoadedPlaylist(playlist);
      startService(intent);
   }

   /**
    * The mode that setPlaylistMode saved under PLAYLIST_MODE; without one, the playlist's, then
    * the service's, then SEQUENTIAL.
    */
   private Playlist.ShuffleMode getPlaylistModeOrDefault()
   {
      String savedMode = getPrefs().getString("PLAYLIST_MODE", null);
      // valueOf throws IllegalArgumentException for a stored name that matches no constant, so
      // names written by setPlaylistMode must stay in step with the enum.
      Playlist.ShuffleMode mode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
      if (mode == null)
      {
         // Order of fallbacks: the local list's mode wins over the service's, and SEQUENTIAL
         // applies only when neither exists.
         if (playlist != null)
            return playlist.shuffleMode;
         if (audioService != null)
            return audioService.getShuffleMode();
         mode = Playlist.ShuffleMode.SEQUENTIAL;
      }
      return mode;
   }

   /** The mode that setRepeatMode saved under REPEAT_MODE, or OFF. */
   private Playlist.RepeatMode getRepeatMode()
   {
      String savedMode = getPrefs().getString("REPEAT_MODE", null);
      // As in getPlaylistModeOrDefault, an unknown stored name makes valueOf throw.
      return savedMode != null ? Playlist.RepeatMode.valueOf(savedMode) : Playlist.RepeatMode.OFF;
   }

   // Hands a freshly loaded playlist to the service, carrying over the service's current track and state.
   private void syncServicePlaylist(Playlist newPlaylist)
   {
      // Without a bound service or a new list, nothing happens and the service keeps what it had.
      if (audioService != null && newPlaylist != null)
      {
         Playlist serviceList = audioService.getPlaylist();
         if (serviceList != null)
         {
            // Playlist.ensureInitialized() is called before the comparisons below, so they compare
            // initialized playlists.
            Playlist.ensureInitialized();
            // When the service holds the old local list, it is given the new one regardless.
            // Otherwise the new list replaces the service's list only if that list isSameAs the
            // new one. Any other list is left in the service untouched.
            if (!serviceList.matches(playlist))
            {
               if (!serviceList.isSameAs(newPlaylist))
                  return;

               // The service's own index is kept only when it points at the item the service
               // reports as current. Otherwise that item is looked up in the new list, first as an
               // AudioItem and then by uri. Example: the service's index is 4 but its current item
               // X sits at 6 in the new list, so the new list gets index 6.
               int serviceIndex = serviceList.getCurrentIndex();
               if (serviceIndex == -1 || !AudioItem.areSame(serviceList.getItem(serviceIndex), audioService.getCurrentItem()))
               {
                  AudioItem serviceItem = audioService.getCurrentItem();
                  if (serviceItem != null)
                  {
                     serviceIndex = newPlaylist.indexOf(serviceItem);
                     if (serviceIndex == -1)
                        serviceIndex = newPlaylist.indexOf(serviceItem.uri);
                  }
                  else
                     serviceIndex = -1;
               }
               // An index of -1, or one outside the new list, is ignored and leaves the new list's
               // own current index.
               if (newPlaylist.isValidIndex(serviceIndex))
                  newPlaylist.setCurrentIndex(serviceIndex);
            }
            // The service's player state is copied into the new list before the hand-over, so a
            // playing or paused state is not lost.
            newPlaylist.playerState = audioService.getState();
         }
         audioService.setPlaylist(newPlaylist);
         // playerType 3 is the value this screen gives the service on every hand-over and in its
         // start and play intents.
         audioService.playerType = 3;
      }
   }

   /**
    * Applies a shuffle mode to both the local list and the service's current list, which need not
    * be the same list, then persists it. The toast appears only for a non-empty message: the
    * options menu passes null, and the shuffle indicator passes a message.
    */
   private void setPlaylistMode(Playlist.ShuffleMode mode, String toastMessage)
   {
      Playlist serviceList = null;

      if (playlist != null)
         playlist.shuffleMode = mode;
      if (audioService != null)
         serviceList = audioService.getPlaylist();
      if (serviceList != null)
         serviceList.shuffleMode = mode;

      SharedPreferences prefs = getPrefs();
      if (prefs != null)
      {
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null)
         {
            // Saved under PLAYLIST_MODE, which getPlaylistModeOrDefault reads back.
            editor.putString("PLAYLIST_MODE", mode.name());
            editor.commit();
         }
      }

      if (toastMessage != null && toastMessage.length() > 0)
         showToast(toastMessage);
   }

   /**
    * Applies the repeat mode to the service and the local playlist and saves it under REPEAT_MODE,
    * which getRepeatMode reads back.
    */
   private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage)
   {
      // Unlike shuffle, the repeat mode reaches the service through its setter rather than being
      // written onto the service's list.
      if (audioService != null)
         audioService.setRepeatMode(mode);
      if (playlist != null)
         playlist.repeatMode = mode;

      SharedPreferences prefs = getPrefs();
      if (prefs != null)
      {
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null)
         {
            editor.putString("REPEAT_MODE", mode.name());
            editor.commit();
         }
      }

      if (toastMessage != null && toastMessage.length() > 0)
         showToast(toastMessage);
   }

   @Override
   public void onItemClick(int position)
   {
      // Negative positions are ignored, so -1 never reaches playTrack.
      if (position >= 0)
      {
         playTrack(position);

         getEventName();
         getActivityTitleForAnalytics();
      }
   }

   /**
    * Brings the cache records in line with the list, once both the list and the cache service are
    * there.
    */
   private void startCacheSync()
   {
      if (playlist != null && cacheService != null)
      {
         // Cancels any earlier run so only the newest task reports. cancel(true) also allows its
         // worker thread to be interrupted.
         if (cacheTask != null)
            cacheTask.cancel(true);
         cacheTask = new CacheRefreshTask();
         // host must be set before execute, because doInBackground dereferences it at once.
         cacheTask.host = this;
         cacheTask.execute();
      }
   }

   /**
    * Before Android 6.0 (M) there is no runtime write-settings grant, so true is returned there.
    */
   private boolean canWriteSettings()
   {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
         return Settings.System.canWrite(this);
      else
         return true;
   }

   /**
    * One listener serves both buttons and tells them apart by the which argument (-1 for the
    * positive button). A cancel, such as the back key, goes to cancelListener instead.
    */
   private void showConfirmDialog(String message, final DialogInterface.OnClickListener buttonClickListener, final DialogInterface.OnCancelListener cancelListener)
   {
      AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
      alertDialogBuilder.setMessage(message).setPositiveButton(android.R.string.ok, buttonClickListener).setNegativeButton(android.R.string.cancel, buttonClickListener).setOnCancelListener(cancelListener);
      AlertDialog alertDialog = alertDialogBuilder.create();
      alertDialog.show();
   }

   /**
    * First step when the system write-settings grant is missing. It remembers the sound kind and
    * the row, then offers the system settings screen. The result returns to onActivityResult with
    * request code 50, which resumes through setItemAsSoundWithPermission.
    */
   private void requestWriteSettingsPermission(final int soundType, final int position)
   {
      pendingPermissionRequest = soundType;
      pendingTrackIndex = position;

      String message = getString(R.string.write_settings_permission_request);

      DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener()
      {
         @Override
         public void onClick(DialogInterface dialog, int which)
         {
            switch (which)
            {
               // -1 is DialogInterface.BUTTON_POSITIVE. The package uri opens the write-settings
               // page for this app.
               case -1:
               {
                  Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                  intent.setData(Uri.parse("package:net.mivorio.dev260045.app515452"));
                  startActivityForResult(intent, 50);
                  break;
               }
               // Any other button drops the pending request, so a later activity result cannot act
               // on it.
               default:
                  pendingPermissionRequest = -1;
                  pendingTrackIndex = -1;
                  break;
            }
         }
      };

      // Cancelling the dialog clears the pending request in the same way.
      DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
      {
         @Override
         public void onCancel(DialogInterface dialog)
         {
            pendingPermissionRequest = -1;
            pendingTrackIndex = -1;
         }
      };

      showConfirmDialog(message, clickListener, cancelListener);
   }

   /**
    * Shows pause while this screen's list is playing and play otherwise, so exactly one of the two
    * is visible. A service playing another list counts as not playing here. The buttons are looked
    * up lazily and cached in the fields.
    */
   private void updatePlayPauseButtons(boolean isPlaying)
   {
      boolean playingThis = isPlaying && isPlayingThisPlaylist();

      if (playButton == null)
         playButton = (ImageButton)findViewById(R.id.play);
      if (playButton != null)
      {
         if (playingThis)
            playButton.setVisibility(View.GONE);
         else
            playButton.setVisibility(View.VISIBLE);
      }

      if (pauseButton == null)
         pauseButton = (ImageButton)findViewById(R.id.pause);
      if (pauseButton != null)
      {
         if (playingThis)
            pauseButton.setVisibility(View.VISIBLE);
         else
            pauseButton.setVisibility(View.GONE);
      }
   }

   /**
    * Caches the time view on first use; a layout without it makes this a no-op.
    */
   private void setTimeText(String text)
   {
      if (currentTimeView == null)
         currentTimeView = (TextView)findViewById(R.id.time_current);
      if (currentTimeView != null)
         currentTimeView.setText(text);
   }

   /**
    * Refreshes the title, time and buttons from the service, but only when the service holds this
    * screen's list. The title is read only while trackTitleView is null, which playTrack and
    * onStop arrange by clearing it. While playing, progressUpdater is posted one second later and
    * then reschedules itself.
    */
   private void updatePlaybackUi()
   {
      if (audioService != null && isPlayingThisPlaylist())
      {
         if (audioService.isActive())
         {
            if (trackTitleView == null)
               setTrackTitle(audioService.getNowPlayingText());
            int time = audioService.getPosition();
            // A position of -1 shows 0:00, the same as an inactive service.
            setTimeText(time != -1 ? TimeFormatter.format(time) : "0:00");
            if (audioService.isPlaying())
            {
               if (currentTimeView != null)
                  currentTimeView.postDelayed(progressUpdater, 1000L);
            }
         }
         else
         {
            setTimeText("0:00");
         }
         updatePlayPauseButtons(audioService.isPlaying());
      }
   }

   /**
    * False when the service or the local list is missing; otherwise isSameAs against the service's
    * list decides.
    */
   private boolean isPlayingThisPlaylist()
   {
      return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
   }

   @Override
   protected String getActivityTypeForAnalytics()
   {
      return "Radio";
   }

   /**
    * Lower-cases the activity type, giving radio_event.
    */
   private static String getEventName()
   {
      return "Radio".toLowerCase() + "_event";
   }

   /**
    * If the menu item does not exist yet, refreshPending is set and onCreateOptionsMenu expands
    * the item later. If it exists, the flag is cleared because the request is done.
    */
   private void showRefreshAction()
   {
      if (refreshMenuItem != null)
         MenuItemCompat.expandActionView(refreshMenuItem);
      refreshPending = refreshMenuItem == null;
   }

   /**
    * Collapses the spinner and drops any deferred show, so a later menu build does not start it
    * again.
    */
   private void hideRefreshAction()
   {
      if (refreshMenuItem != null)
         MenuItemCompat.collapseActionView(refreshMenuItem);
      refreshPending = false;
   }

   /**
    * A device counts as voice capable unless its TelephonyManager reports PHONE_TYPE_NONE. If no
    * TelephonyManager is returned, true is assumed. Only ringtones depend on this, in
    * setItemAsSound and in the context menu.
    */
   private boolean isVoiceCapable()
   {
      boolean result = true;
      TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
      if (tm != null)
         result = tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
      return result;
   }

   @Override
   protected boolean getHandleCustomWindowColor()
   {
      return false;
   }

   /**
    * statusText is kept even when the view is missing, so the title can still be saved and
    * restored.
    */
   private void setTrackTitle(String title)
   {
      statusText = title;
      if (trackTitleView == null)
         trackTitleView = (TextView)findViewById(R.id.track_title);
      if (trackTitleView != null)
         trackTitleView.setText(title);
   }

   /**
    * Makes position the list's current index, hands the whole list to the service and sends it a
    * play intent for that index. Nothing is sent when the adapter has no item there or
    * audioService is null, but the index still moves. If the connection is down while audioService
    * remains, the method rebinds with the play intent and onServiceConnected refreshes the UI;
    * otherwise the UI refreshes at once. Clearing trackTitleView makes updatePlaybackUi read the
    * new title.
    */
   private void playTrack(int position)
   {
      if (playlist != null)
         playlist.setCurrentIndex(position);
      PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
      AudioItem item = adapter != null ? (AudioItem)adapter.getItem(position) : null;

      if (item != null && audioService != null)
      {
         audioService.setPlaylist(playlist);
         audioService.playerType = 3;
         audioService.setAutoResume(false);
         Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
         playIntent.putExtra("net.mivorio.dev260045.app515452.extra.TRACK_INDEX", position);
         startService(playIntent);
         trackTitleView = null;
         if (!serviceBound)
         {
            serviceBinding = true;
            bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
         }
         else
            updatePlaybackUi();
      }
   }

   /**
    * A named preference file that every caller using this name shares. getPreferences, used by
    * savePlaybackState, is instead private to this activity class. The shuffle and repeat modes
    * are stored here.
    */
   private SharedPreferences getPrefs()
   {
      return getSharedPreferences("net.mivorio.dev260045.app515452.AudioActivity", MODE_PRIVATE);
   }

   /**
    * barBg is a foreground color, or -1 to derive one as the contrast color of the toolbar_theme
    * attribute's color; if that attribute is missing, the earlier toolbarThemeColor stays. The
    * accent starts equal to it and becomes a tint against the theme color when the attribute
    * exists. SRC_IN keeps each icon's shape and replaces its color.
    */
   private void applyThemeColors(int barBg)
   {
      if (barBg == -1)
      {
         int toolbarThemeAttr = ThemeUtil.getAttrResourceId(this, R.attr.toolbar_theme);
         if (toolbarThemeAttr != 0)
         {
            int value = ThemeUtil.getColor(this, toolbarThemeAttr);
            barBg = ThemeUtil.getContrastColor(value);
            toolbarThemeColor = barBg;
         }
      }
      else
         toolbarThemeColor = barBg;

      accentColor = toolbarThemeColor;

      int toolbarAccentAttr = ThemeUtil.getAttrResourceId(this, R.attr.toolbar_theme);
      if (toolbarAccentAttr != 0)
      {
         int accentValue = ThemeUtil.getColor(this, toolbarAccentAttr);
         accentColor = ThemeUtil.getTintColor(accentValue, toolbarThemeColor);
      }

      ImageView imageView = (ImageView)findViewById(R.id.play);
      if (imageView != null)
         imageView.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
      imageView = (ImageView)findViewById(R.id.pause);
      if (imageView != null)
         imageView.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);

      TextView text = (TextView)findViewById(R.id.track_title);
      if (text != null)
         text.setTextColor(toolbarThemeColor);
      text = (TextView)findViewById(R.id.time_current);
      if (text != null)
         text.setTextColor(toolbarThemeColor);
      imageView = (ImageView)findViewById(R.id.stop);
      if (imageView != null)
         imageView.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
   }

   /**
    * Receives the player service after bindService and refreshes the UI. An empty service takes
    * this screen's list. A service holding an equal list hands its own instance back, so both
    * sides share one object and the adapter is pointed at it. A different list stays in the
    * service. Pending autoplay starts here, and autoPlayTrack takes priority over track 0.
    */
   private ServiceConnection playerConnection = new ServiceConnection()
   {
      @Override
      public void onServiceConnected(ComponentName name, IBinder service)
      {
         ServiceBinder binder = (ServiceBinder)service;
         audioService = (AudioService)binder.serviceRef.get();
         serviceBound = true;
         updatePlaybackUi();

         // A paused service on this list stops the blinking time display.
         if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
         {
            if (refreshBlinker != null)
               refreshBlinker.stop();
         }

         if (playlist != null && audioService != null)
         {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList == null || serviceList.size() == 0)
            {
               audioService.setPlaylist(playlist);
               audioService.playerType = 3;
               audioService.setAutoResume(false);
            }
            else if (playlist.isSameAs(serviceList))
            {
               playlist = serviceList;
               audioService.playerType = 3;
               audioService.setAutoResume(false);
               PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
               if (adapter != null)
                  adapter.setPlaylist(serviceList);
            }

            // Autoplay runs here only when a local list exists; otherwise the request stays for
            // refreshTrackList.
            if (autoPlayTrack >= 0)
            {
               playTrack(autoPlayTrack);
               autoPlayTrack = -1;
               autoPlayPending = false;
            }
            else if (autoPlayPending)
            {
               playTrack(0);
               autoPlayPending = false;
            }
         }
      }
      // Only the flag changes here; audioService keeps the old reference until onDestroy clears
      // it.
      @Override
      public void onServiceDisconnected(ComponentName name)
      {
         serviceBound = false;
      }
   };

   /**
    * Binds the cache service so CacheRefreshTask can reconcile records once both the list and the
    * service are present.
    */
   private ServiceConnection cacheConnection = new ServiceConnection()
   {
      @Override
      public void onServiceConnected(ComponentName name, IBinder service)
      {
         ServiceBinder binder = (ServiceBinder)service;
         cacheService = (AudioCacheService)binder.serviceRef.get();
         cacheBound = true;
         // switchFile and mergeFile run with the shared and this screen's cache file names before
         // startCacheSync, so the sync starts only after both calls.
         cacheService.switchFile("audio_cache.dat");
         cacheService.mergeFile("Radio131272_cache.dat");
         startCacheSync();
      }
      @Override
      public void onServiceDisconnected(ComponentName name)
      {
         // connectionHolder is dropped together with the flag, while cacheService itself is kept.
         cacheBound = false;
         connectionHolder = null;
      }
   };

   /**
    * Hands one track to SetRingtoneService with its folder and a RingtoneManager type. The checks
    * run in order, and any failure shows a long toast instead: external storage mounted, a list
    * present, a valid position, a non-live track, and a voice-capable device for ringtones.
    * soundType must be a RingtoneManager type, because getSoundTypeName throws for anything else
    * when a message needs it.
    */
   private void setItemAsSound(int position, int soundType)
   {
      String folderState = Environment.getExternalStorageState();
      if (Environment.MEDIA_MOUNTED.equals(folderState))
      {
         if (this.playlist != null)
         {
            AudioItem item = this.playlist.isValidIndex(position) ? this.playlist.getItem(position) : null;
            if (item != null)
            {
               if (item.trackType.isLiveStream())
               {
                  Toast toast = Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG);
                  toast.show();
               }
               else
               {
                  boolean isVoice = isVoiceCapable();
                  if (!isVoice && soundType == RingtoneManager.TYPE_RINGTONE)
                  {
                     Toast toast = Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG);
                     toast.show();
                  }
                  else
                  {
                     Intent intent = new Intent(this, SetRingtoneService.class);
                     String folder = playlist.folder;
                     intent.putExtra("net.mivorio.dev260045.app515452.SetRingtoneService.AUDIO_ITEM", item);
                     intent.putExtra("net.mivorio.dev260045.app515452.SetRingtoneService.AUDIO_FOLDER", folder);
                     intent.putExtra("net.mivorio.dev260045.app515452.SetRingtoneService.RINGTONE_TYPE", soundType);
                     startService(intent);
                  }
               }
            }
            else
            {
               Toast toast = Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
               toast.show();
            }
         }
         else
         {
            Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
            toast.show();
         }
      }
      else
      {
         Toast toast = Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG);
         toast.show();
      }
   }

   /**
    * "soundType" is the sound kind (1 to 3), which is also used as the permission request
    * code. "position" is the track. Once permission is held, the kind maps to a RingtoneManager
    * type and the pending state is cleared.
    */
   private void setItemAsSoundWithPermission(int soundType, int position)
   {
      // Stored first so the dialog callback and onRequestPermissionsResult, which only get a
      // request code, can find the row.
      pendingPermissionRequest = soundType;
      pendingTrackIndex = position;

      // With the storage grant missing, a rationale dialog comes first when the system says one
      // should be shown. Either way, the answer arrives in onRequestPermissionsResult with the
      // sound kind as request code.
      if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
      {
         if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
         {
            String message = getString(R.string.file_save_permission_request);

            DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener()
            {
               @Override
               public void onClick(DialogInterface dialog, int which)
               {
                  switch (which)
                  {
                     case -1:
                        // Reads the field rather than the parameter because the listener runs
                        // later; the field still holds soundType unless something cleared it.
                        ActivityCompat.requestPermissions(Radio131272.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
                        break;
                     default:
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                        break;
                  }
               }
            };

            DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
            {
               @Override
               public void onCancel(DialogInterface dialog)
               {
                  pendingPermissionRequest = -1;
                  pendingTrackIndex = -1;
               }
            };

            showConfirmDialog(message, clickListener, cancelListener);
         }
         else
         {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, soundType);
         }
      }
      else
      {
         switch (soundType)
         {
            case 1:
               setItemAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
               break;
            case 2:
               setItemAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
               break;
            case 3:
               setItemAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
               break;
         }
         pendingPermissionRequest = -1;
         pendingTrackIndex = -1;
      }
   }

   /**
    * Maps RingtoneManager types to display names for the failure toasts; any other value throws
    * IllegalArgumentException. Callers pass RingtoneManager types, not the 1 to 3 sound kinds. For
    * example, kind 3 becomes TYPE_ALARM, which is 4, before it gets here.
    */
   private String getSoundTypeName(int soundType)
   {
      int resId;
      switch (soundType)
      {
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
            throw new IllegalArgumentException("Invalid type: " + soundType);
      }
      return getString(resId);
   }

   /**
    * Asks the playlist manager to read the saved JSON list. maxAge is in milliseconds: callers
    * pass 86400000, which is 24 hours, or 0. The answer comes back as PLAYLIST_LOADED, or as
    * PLAYLIST_NOT_LOADED, which makes the receiver call expandPlaylist.
    */
   private void loadPlaylist(long maxAge)
   {
      Intent intent = new Intent("net.mivorio.dev260045.app515452.Radio131272.PlaylistManager.action.LOAD", null, this, Radio131272_PlaylistManager.class);

      intent.putExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.FILENAME", "Radio131272_playlist.json");
      intent.putExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
      startService(intent);
   }

   /**
    * Pushes the current list into the adapter, creating the adapter on first use with this screen
    * as click and context-menu listener. It then starts a cache sync and scrolls to the saved row.
    * Last, it may autoplay, but only when the service is stopped or paused on another list, so a
    * playing service is not restarted. Without a RecyclerView nothing happens.
    */
   private void refreshTrackList()
   {
      if (recyclerView != null)
      {
         if (recyclerView.getAdapter() == null)
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio131272));
         else
         {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
               adapter.setPlaylist(playlist);
         }
         startCacheSync();

         SharedPreferences prefs = getPreferences(MODE_PRIVATE);
         if (prefs != null)
         {
            // listIndex comes from savePlaybackState and is 0 when never saved.
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
               layoutManager.scrollToPosition(index);
         }

         if (playlist != null && audioService != null)
         {
            // autoPlayTrack is reset to -1 whether or not it played, so each request is tried once
            // here.
            if (autoPlayTrack >= 0)
            {
               boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
               if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
                  playTrack(autoPlayTrack);
               autoPlayTrack = -1;
            }
            else if (autoPlayPending)
            {
               boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
               if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
                  playTrack(0);
            }
            else
               return;
            // Reached only after an autoplay attempt; with no request pending, the method has
            // already returned.
            autoPlayPending = false;
         }
      }
   }

   @Override
   public void onBackPressed()
   {
      super.onBackPressed();
   }

   @Override
   protected boolean isDetailActivity()
   {
      return false;
   }

   @Override
   protected boolean isToolbarEnabled()
   {
      return true;
   }

   @Override
   public void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);

      // Local broadcasts only reach receivers in this process. onStart registers the three
      // receivers with this manager.
      broadcastManager = LocalBroadcastManager.getInstance(this);

      setToolbarTitle(R.string.Radio131272_activity_title);

      boolean showingInfo = false;

      // The controls come from a stub. setInflatedId(NO_ID) keeps the inflated root's own id
      // instead of assigning one, and a failed inflate hides the stub.
      ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
      if (stub != null)
      {
         stub.setLayoutResource(R.layout.radio_controls);
         stub.setInflatedId(View.NO_ID);
         if (stub.inflate() == null)
            stub.setVisibility(View.GONE);
      }

      if (playButton == null)
         playButton = (ImageButton)findViewById(R.id.play);
      if (playButton != null)
         playButton.setOnClickListener(this);
      if (pauseButton == null)
         pauseButton = (ImageButton)findViewById(R.id.pause);
      if (pauseButton != null)
         pauseButton.setOnClickListener(this);
      if (stopButton == null)
         stopButton = (ImageButton)findViewById(R.id.stop);
      if (stopButton != null)
         stopButton.setOnClickListener(this);

      // The layout must contain R.id.recycler, because the next call dereferences it.
      recyclerView = (RecyclerView)findViewById(R.id.recycler);
      // Tells RecyclerView that adapter changes do not change its own size, so it can skip
      // relayout of itself.
      recyclerView.setHasFixedSize(true);
      layoutManager = new LinearLayoutManager(this);
      recyclerView.setLayoutManager(layoutManager);

      if (themeColor == -1)
         themeColor = AppInfo.getThemeColor(this);

      // Restores what onSaveInstanceState wrote, under the same keys. showingInfo notes a
      // track-info lookup that was running when the screen was recreated.
      if (savedInstanceState != null)
      {
         showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
         lastBadHtml = savedInstanceState.getString("LastBad7Html");
         pendingAudioItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
         if (pendingAudioItem != null)
            showingInfo = true;
         trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
         trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
         trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
         trackInfoYear = savedInstanceState.getString("TrackInfoYear");
         trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
         trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
         trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

         statusText = savedInstanceState.getString("StatusText");
         if (statusText != null)
            setTrackTitle(statusText);

         refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
         needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
         playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
      }

      Intent intent = getIntent();
      // The autoplay extra is honoured only on a fresh start, so recreation does not replay a
      // track.
      if (intent != null && savedInstanceState == null)
      {
         autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
         intent.getBooleanExtra("fromNotification", false);
      }

      autoPlayPending = false;

      // There are three ways to get a list. If the manager is already busy, its broadcast will
      // deliver one. If the resource arrays need expansion, the saved file is loaded. Otherwise
      // the list is built from the arrays here and shown at once.
      if (!Radio131272_PlaylistManager.isLoadingOrExpanding(this))
      {
         playlistExpandable = Playlist.isExpandable(this, R.array.Radio131272_track_types, R.array.Radio131272_track_files);
         if (playlistExpandable)
         {
            needRefreshAction = true;
            // 86400000 ms is 24 hours. 0 is passed while a track-info dialog or lookup is being
            // restored.
            loadPlaylist(!showingTrackInfo && !showingInfo ? 86400000L : 0L);
         }
         else
         {
            Playlist.Builder builder = new Playlist.Builder(this);
            builder.title = "Radio131272/radio_playlist_515452_260045_131272";
            Playlist.Builder tracksBuilder = builder.addTracks(this, R.array.Radio131272_track_files, R.array.Radio131272_track_titles, R.array.Radio131272_track_descriptions, R.array.Radio131272_track_types);
            tracksBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
            tracksBuilder.shuffleMode = getPlaylistModeOrDefault();
            tracksBuilder.repeatMode = Playlist.RepeatMode.OFF;
            tracksBuilder.id = this.getClass().getName();

            playlist = tracksBuilder.build();

            refreshTrackList();
         }
      }
      else
      {
         // On a fresh start the expandability flags are computed; after recreation, the restored
         // values stand.
         if (savedInstanceState == null)
         {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio131272_track_types, R.array.Radio131272_track_files);
            needRefreshAction = playlistExpandable;
         }
         // Shows the spinner again while an expansion is still running.
         if (Radio131272_PlaylistManager.isExpanding(this))
            showRefreshAction();
      }

      // Hardware volume keys adjust the music stream while this screen is in front.
      setVolumeControlStream(AudioManager.STREAM_MUSIC);

      LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
      // The content ad goes into contentAdLayout; onDelayedAdLoad repeats the request.
      AdManager.loadContentAd(this, adLayout);

      Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
      // rotation keeps -1 when no default display is returned.
      if (display != null)
         rotation = display.getRotation();

      // -1 makes applyThemeColors derive the color from the theme until onToolbarSwatchReady
      // supplies one.
      applyThemeColors(-1);
   }

   @Override
   public void onDelayedAdLoad()
   {
      super.onDelayedAdLoad();
      AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
   }

   /**
    * Saves the list position and playback state on every pause. wasRetained is cleared here and
    * set again only by onRetainCustomNonConfigurationInstance.
    */
   @Override
   protected void onPause()
   {
      super.onPause();
      savePlaybackState();
      wasRetained = false;
   }

   /**
    * Reverses onStart. It saves an expandable list unless the manager is already saving or
    * expanding it, cancels the cache task, unbinds both services and unregisters the three
    * receivers, so the next onStart can set them up again. Views cached in fields are dropped so
    * they are looked up afresh.
    */
   @Override
   protected void onStop()
   {
      super.onStop();

      if (playlistExpandable && !Radio131272_PlaylistManager.isSavingOrExpanding(this))
         savePlaylistFile();

      if (cacheTask != null)
      {
         cacheTask.cancel(true);
         cacheTask = null;
      }

      if (serviceBound)
      {
         unbindService(playerConnection);
         // serviceBinding is also cleared, so onStart can bind again.
         serviceBound = serviceBinding = false;
      }
      if (cacheBound)
      {
         unbindService(cacheConnection);
         cacheBound = false;
      }

      if (audioReceiver != null)
      {
         broadcastManager.unregisterReceiver(audioReceiver);
         audioReceiver = null;
      }

      if (ringtoneReceiver != null)
      {
         broadcastManager.unregisterReceiver(ringtoneReceiver);
         ringtoneReceiver = null;
      }

      if (playlistReceiver != null)
      {
         broadcastManager.unregisterReceiver(playlistReceiver);
         playlistReceiver = null;
      }

      trackTitleView = null;

      seekBar = null;
      hideRefreshAction();
   }

   /**
    * Cancels a running track-info lookup and stops the blinker before the superclass tears down.
    * audioService is set to null only here, not on unbind.
    */
   @Override
   protected void onDestroy()
   {
      if (infoTask != null)
      {
         infoTask.cancel(true);
         infoTask = null;
      }
      pendingAudioItem = null;

      audioService = null;
      if (refreshBlinker != null)
      {
         refreshBlinker.stop();
      }
      super.onDestroy();
   }

   /**
    * barBg colors the control bar and is kept in toolbarColor; -1 means no swatch and leaves the
    * background as it is. text, which may also be -1, becomes the control foreground through
    * applyThemeColors.
    */
   @Override
   protected void onToolbarSwatchReady(int barBg, int text)
   {
      if (barBg != -1)
      {
         toolbarColor = barBg;
         LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
         if (layout != null)
            layout.setBackgroundColor(barBg);
      }
      applyThemeColors(text);
   }

   /**
    * Request codes 1 to 3 are the sound kinds used by setItemAsSoundWithPermission. Each is mapped
    * to its RingtoneManager type only when the first result is a grant. The pending fields are
    * cleared after every code, including denials and codes passed to the superclass.
    */
   @Override
   public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
   {
      switch (requestCode)
      {
         case 1:
            // An empty result array, which the platform gives when a request is interrupted,
            // counts as a denial.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
               setItemAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            break;
         case 2:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
               setItemAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            break;
         case 3:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
               setItemAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
            break;
         default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
      }
      pendingPermissionRequest = -1;
      pendingTrackIndex = -1;
   }

   /**
    * Code 50 is the write-settings screen opened by requestWriteSettingsPermission. A grant
    * continues to the storage-permission step with the stored kind and row; otherwise the pending
    * request is dropped. The superclass sees the result for every code.
    */
   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data)
   {
      if (requestCode == 50)
      {
         if (canWriteSettings())
         {
            if (pendingPermissionRequest != -1 && pendingTrackIndex != -1)
               setItemAsSoundWithPermission(pendingPermissionRequest, pendingTrackIndex);
         }
         else
         {
            pendingPermissionRequest = -1;
            pendingTrackIndex = -1;
         }
      }
      super.onActivityResult(requestCode, resultCode, data);
   }

   @Override
   protected String getActivityTitleForAnalytics()
   {
      return getString(R.string.Radio131272_activity_title);
   }

   @Override
   public String[] getParentClassNamesArray()
   {
      return getResources().getStringArray(R.array.activity_000_classes);
   }

   @Override
   protected boolean isParentReachable()
   {
      return parentChecker.isReachable(this, "material");
   }

   @Override
   protected void setContentView()
   {
      setContentView(R.layout.audio_main);
   }

   @Override
   protected void onUserLeaveHint()
   {

   }

   /**
    * The menu item id is the list position set by onCreateItemContextMenu, and the group id picks
    * the action. An item id of -1 goes straight to the superclass. Handled groups return true even
    * when a guard skips the action, so only unknown groups reach the superclass.
    */
   @Override
   public boolean onContextItemSelected(MenuItem item)
   {
      int groupId = item.getGroupId();

      int index = item.getItemId();
      if (index != -1)
      {
         switch (groupId)
         {
            case 1:
            {
               // Sound entries check the system write-settings grant first. Without it, the
               // settings screen is offered and the flow resumes in onActivityResult. Kind 1 is
               // the ringtone.
               if (ringtoneAllowed)
               {
                  if (canWriteSettings())
                     setItemAsSoundWithPermission(1, index);
                  else
                     requestWriteSettingsPermission(1, index);
               }
               return true;
            }
            case 2:
            {
               // Same flow for kind 2, the notification sound.
               if (notificationAllowed)
               {
                  if (canWriteSettings())
                     setItemAsSoundWithPermission(2, index);
                  else
                     requestWriteSettingsPermission(2, index);
               }
               return true;
            }
            case 3:
            {
               // Same flow for kind 3, the alarm sound.
               if (alarmAllowed)
               {
                  if (canWriteSettings())
                     setItemAsSoundWithPermission(3, index);
                  else
                     requestWriteSettingsPermission(3, index);
               }
               return true;
            }
            case 4:
            {
               // Shares the row's now-playing text, or the app name when that text is empty, as
               // plain text through ACTION_SEND without a chooser.
               if (shareAllowed)
               {
                  Intent shareIntent = null;

                  if (playlist != null)
                  {
                     AudioItem audioItem = playlist.getItem(index);
                     if (audioItem != null)
                     {
                        String nowTitle = buildNowPlayingText(audioItem);
                        if (nowTitle.length() == 0)
                           nowTitle = getString(R.string.listening_to, AppInfo.getAppName(this, themeColor));

                        shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, nowTitle);
                     }
                     else
                     {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                     }
                  }
                  else
                  {
                     Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                  }

                  if (shareIntent != null)
                  {
                     startActivity(shareIntent);
                     return true;
                  }
               }
               return true;
            }
            case 6:
            {
               // Remembers the row and opens progress dialog 3; onPrepareDialog then starts the
               // lookup for pendingAudioItem.
               if (playlist != null)
               {
                  AudioItem audioItem = playlist.getItem(index);
                  if (audioItem != null)
                  {
                     audioItem.trackType.isLiveStream();

                     pendingAudioItem = audioItem;

                     showDialog(3);
                  }
               }
               return true;
            }
            // Downloads a downloadable, non-live track and asks for playback when the download is
            // done. The play intent names this list, its manager's action prefix and the title. It
            // also carries a PendingIntent that loads the list from the JSON file.
            case 11:
            {
               if (playlist != null)
               {
                  AudioItem audioItem = playlist.getItem(index);
                  if (audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isLiveStream())
                  {
                     // Fresh request codes from IdGenerator keep these PendingIntents apart. With
                     // equal codes and equal intents, the platform would return one shared
                     // PendingIntent.
                     int requestCode = IdGenerator.next();

                     Playlist localPlaylist = this.playlist;
                     String localTitle = audioItem.title;

                     Intent playIntent = new Intent("net.mivorio.dev260045.app515452.audio.action.PLAY", null, this, AudioService.class);
                     playIntent.putExtra("net.mivorio.dev260045.app515452.extra.TRACK_INDEX", index);
                     playIntent.putExtra("net.mivorio.dev260045.app515452.extra.PLAYER_TYPE", 3);
                     if (localPlaylist != null)
                        playIntent.putExtra("net.mivorio.dev260045.app515452.extra.PLAYLIST_ID", localPlaylist.id);
                     playIntent.putExtra("net.mivorio.dev260045.app515452.extra.PLAYLIST_MANAGER_PREFIX", Radio131272_PlaylistManager.getActionPrefix());
                     if (localTitle != null && !localTitle.isEmpty())
                        playIntent.putExtra("net.mivorio.dev260045.app515452.extra.TITLE", localTitle);

                     Intent loadIntent = Radio131272_PlaylistManager.createLoadIntent(this, "Radio131272_playlist.json");
                     int loadIntentRequestCode = IdGenerator.next();
                     PendingIntent loadPendingIntent = PendingIntent.getService(Radio131272.this, loadIntentRequestCode, loadIntent, 0);

                     playIntent.putExtra("net.mivorio.dev260045.app515452.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

                     PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                     if (autoPlayIntent != null)
                     {
                        // A bound cache service takes the request directly. Otherwise the same
                        // request goes out as a DOWNLOAD intent with AUTOPLAY set.
                        if (cacheService != null)
                           cacheService.download(audioItem.uri, false, true, autoPlayIntent);
                        else
                        {
                           Intent downloadIntent = new Intent("net.mivorio.dev260045.app515452.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                           downloadIntent.putExtra("net.mivorio.dev260045.app515452.extra.FROM_URI", audioItem.uri);
                           downloadIntent.putExtra("net.mivorio.dev260045.app515452.extra.AUTOPLAY", true);
                           downloadIntent.putExtra("net.mivorio.dev260045.app515452.extra.AUTOPLAY_INTENT", autoPlayIntent);
                           startService(downloadIntent);
                        }

                        getEventName();
                        getActivityTitleForAnalytics();
                     }
                     else
                     {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                     }
                  }
               }
               return true;
            }
            // Download without playback, through the bound cache service when there is one, or
            // else through a DOWNLOAD intent with AUTOPLAY false.
            case 12:
            {
               if (playlist != null)
               {
                  AudioItem audioItem = playlist.getItem(index);
                  if (audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isLiveStream())
                  {
                     if (cacheService != null)
                     {
                        cacheService.downloadFile(audioItem.uri);
                        return true;
                     }
                     else
                     {
                        Intent intent = new Intent("net.mivorio.dev260045.app515452.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("net.mivorio.dev260045.app515452.extra.FROM_URI", audioItem.uri);
                        intent.putExtra("net.mivorio.dev260045.app515452.extra.AUTOPLAY", false);
                        startService(intent);
                     }
                  }
               }
               return true;
            }
            // Cancelling needs the bound cache service; without it nothing is sent.
            case 13:
            {
               if (playlist != null && cacheService != null)
               {
                  AudioItem audioItem = playlist.getItem(index);
                  if (audioItem != null)
                  {
                     cacheService.cancelDownload(audioItem.uri);
                     return true;
                  }
               }
               return true;
            }
            // Groups 14 and 15 both play the row.
            case 14:
            case 15:
            {
               playTrack(index);

               getEventName();
               getActivityTitleForAnalytics();
               return true;
            }
            // Pause applies only when the service holds this list and the row is its current
            // track; otherwise the item is consumed with no effect.
            case 16:
            {
               if (audioService != null && playlist != null)
               {
                  boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                  if (samePlaylist && playlist.isCurrentIndex(index))
                  {
                     audioService.playerType = 3;
                     audioService.setAutoResume(false);
                     Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                     startService(pauseIntent);

                     return true;
                  }
               }
               return true;
            }
            case 17:
            {
               if (audioService != null && playlist != null)
               {
                  boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                  if (samePlaylist && playlist.isCurrentIndex(index))
                  {
                     audioService.playerType = 3;
                     audioService.setAutoResume(false);
                     Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                     startService(stopIntent);
                     return true;
                  }
               }
               return true;
            }
            // Resets the row's saved progress to 0. For the current track of this list, the player
            // position is reset as well; for any other row, only the cache record changes, and
            // only with a bound cache service. Rows are redrawn when anything changed.
            case 18:
            {
               boolean needUpdate = false;

               if (audioService != null && playlist != null)
               {
                  boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                  if (samePlaylist && playlist.isCurrentIndex(index))
                  {
                     audioService.playerType = 3;
                     audioService.setAutoResume(false);
                     audioService.resetPosition();
                     if (cacheService != null)
                        cacheService.setProgress2(playlist.getUri(index), 0);
                     needUpdate = true;
                  }
                  else if (cacheService != null)
                  {
                     cacheService.setProgress2(playlist.getUri(index), 0);
                     needUpdate = true;
                  }

                  if (needUpdate)
                  {
                     RecyclerView.Adapter adapter = recyclerView.getAdapter();
                     if (adapter != null)
                     {
                        adapter.notifyDataSetChanged();
                        return true;
                     }
                  }
               }
               return true;
            }
            // Deletes the cached file for the row's uri, either directly or through a DELETE
            // intent when the cache service is not bound.
            case 19:
            {
               if (playlist != null)
               {
                  AudioItem audioItem = playlist.getItem(index);
                  if (audioItem != null)
                  {
                     String filename = audioItem.uri;

                     if (cacheService != null)
                     {
                        cacheService.deleteCachedFile(filename);
                        return true;
                     }
                     else
                     {
                        Intent intent = new Intent("net.mivorio.dev260045.app515452.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("net.mivorio.dev260045.app515452.extra.FROM_URI", filename);
                        startService(intent);
                     }
                  }
               }
               return true;
            }
         }
      }
      else
      {
         return super.onContextItemSelected(item);
      }
      // Reached only for group ids not handled above.
      return super.onContextItemSelected(item);
   }

   /**
    * Builds the long-press menu for one row, using the row position as every entry's item id so
    * onContextItemSelected can find the track. Group ids: 6 track info, 1 ringtone, 2
    * notification, 3 alarm, 4 share. A missing list or an invalid position leaves the menu empty.
    */
   @Override
   public void onCreateItemContextMenu(ContextMenu contextMenu, int position)
   {
      if (playlist != null && playlist.isValidIndex(position))
      {
         AudioItem item = playlist.getItem(position);
         if (item != null)
         {
            contextMenu.setHeaderTitle(item.title);
            contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
         }
         else
            contextMenu.setHeaderTitle(R.string.audio_context_menu_title);

         // Ringtone also needs a voice-capable device, matching the check in setItemAsSound.
         if (ringtoneAllowed && isVoiceCapable())
            contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
         if (notificationAllowed)
            contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
         if (alarmAllowed)
            contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
         if (shareAllowed)
            contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
      }
   }

   /**
    * Inflates the options menu and pins share to the bar when showShareAction holds. The refresh
    * item is kept only when needRefreshAction is set. A refresh requested before the menu existed
    * is replayed here through refreshPending.
    */
   @Override
   public boolean onCreateOptionsMenu(Menu menu)
   {
      MenuInflater inflater = getMenuInflater();
      inflater.inflate(R.menu.radio_list_options_menu, menu);
      if (showShareAction)
      {
         MenuItem shareItem = menu.findItem(R.id.share);
         if (shareItem != null)
         {
            shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            shareItem.setIcon(R.drawable.ic_share_black_24dp);
         }
      }
      else
         menu.removeItem(R.id.share);

      if (needRefreshAction)
      {
         refreshMenuItem = menu.findItem(R.id.refresh);
         if (refreshPending)
            showRefreshAction();
      }
      else
      {
         refreshMenuItem = null;
         menu.removeItem(R.id.refresh);
      }

      return super.onCreateOptionsMenu(inflater, menu, false);
   }

   /**
    * Handles this screen's items and passes the rest to the superclass. Repeat items need a list.
    * The two shuffle items apply the mode but leave handled false, so the superclass also sees
    * them.
    */
   @Override
   public boolean onOptionsItemSelected(MenuItem item)
   {
      boolean handled = false;

      switch (item.getItemId())
      {
         case R.id.goto_current_track:
         {
            Toast.makeText(Radio131272.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;
         }
         case R.id.repeat_mode_off:
         {
            if (playlist != null)
            {
               setRepeatMode(Playlist.RepeatMode.OFF, null);
               handled = true;
            }
            break;
         }
         case R.id.repeat_mode_single:
         {
            if (playlist != null)
            {
               setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
               handled = true;
            }
            break;
         }
         case R.id.repeat_mode_all:
         {
            if (playlist != null)
            {
               setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
               handled = true;
            }
            break;
         }
         case R.id.shuffle_mode_off:
         {
            setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;
         }
         case R.id.shuffle_mode_on:
         {
            setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;
         }
         // Saves the scroll position and player state, then re-expands the list from the resource
         // arrays.
         case R.id.refresh:
         {
            savePlaybackState();
            expandPlaylist();

            getEventName();
            getActivityTitleForAnalytics();

            handled = true;
            break;
         }
         // Uses the service's now-playing text when the service is active, unless that text is
         // empty or the no_track placeholder; a remote current item adds its uri. With an inactive
         // service, the list's current item is described instead. An empty result falls back to
         // the app name.
         case R.id.share:
         {
            String nowTitle = "";

            if (audioService != null && audioService.isActive())
            {
               nowTitle = audioService.getNowPlayingText();
               if (nowTitle != null && nowTitle.length() > 0 && !nowTitle.equals(getString(R.string.no_track)))
                  nowTitle = getString(R.string.listening_to, nowTitle);
               else
                  nowTitle = "";

               AudioItem playingItem = audioService.getCurrentItem();
               if (playingItem != null && playingItem.isRemote())
               {
                  if (nowTitle.length() > 0)
                     nowTitle += " ";
                  nowTitle += playingItem.uri;
               }
            }
            else if (playlist != null && playlist.getCurrentIndex() != -1)
               nowTitle = buildNowPlayingText(playlist.getCurrentItem());

            if (nowTitle.length() == 0)
               nowTitle = getString(R.string.listening_to, AppInfo.getAppName(Radio131272.this, themeColor));

            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, nowTitle);
            startActivity(shareIntent);
            handled = true;
            break;
         }
         case R.id.stop:
         {
            if (audioService != null)
            {
               Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
               startService(stopIntent);
            }
            handled = true;
            break;
         }
      }
      if (handled)
         return true;

      // The superclass's answer is passed through unchanged.
      if (!super.onOptionsItemSelected(item))
         return false;

      return true;
   }

   @Override
   public boolean onPrepareOptionsMenu(Menu menu)
   {
      return super.onPrepareOptionsMenu(menu);
   }

   /**
    * On return from the background, an expandable list is refreshed according to its manager
    * status. EXPANDED starts another expansion, SAVED starts a reload with a 24-hour max age, and
    * other statuses do nothing.
    */
   @Override
   protected void onRestart()
   {
      super.onRestart();
      if (playlistExpandable)
      {
         AdManager.onActivityRestart();
         PlaylistStatus status = Radio131272_PlaylistManager.getStatus(this);
         if (status == PlaylistStatus.EXPANDED)
         {
            expandPlaylist();
         }
         else if (status == PlaylistStatus.SAVED)
         {
            loadPlaylist(86400000L);
         }
      }
   }

   @Override
   protected void onResume()
   {
      super.onResume();
   }

   /**
    * Set during a configuration change; the next onPause clears it.
    */
   @Override
   public Object onRetainCustomNonConfigurationInstance()
   {
      wasRetained = true;
      return super.onRetainCustomNonConfigurationInstance();
   }

   @Override
   protected void onRestoreInstanceState(Bundle savedInstanceState)
   {
      super.onRestoreInstanceState(savedInstanceState);
   }

   /**
    * Binds the player with a START intent and player type 3 unless a bind is done or in flight,
    * and binds the cache service. It then registers the three local receivers and refreshes the UI
    * from the service if one is already known. onStop reverses each step.
    */
   @Override
   protected void onStart()
   {
      super.onStart();

      streamType = PodcastPreferences.getPlayerMode(this);

      if (!serviceBound && !serviceBinding)
      {
         serviceBinding = true;
         Intent intent = new Intent("net.mivorio.dev260045.app515452.audio.action.START", null, this, AudioService.class);
         intent.putExtra("net.mivorio.dev260045.app515452.extra.PLAYER_TYPE", 3);
         bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
      }
      // The cache service is bound on every start where it is not yet connected.
      if (!cacheBound)
         bindService(new Intent("net.mivorio.dev260045.app515452.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

      if (audioReceiver == null)
      {
         IntentFilter audioFilter = new IntentFilter("net.mivorio.dev260045.app515452.broadcast.STATE_CHANGED");
         audioFilter.addAction("net.mivorio.dev260045.app515452.broadcast.NOW_PLAYING_TEXT_CHANGED");
         audioFilter.addAction("net.mivorio.dev260045.app515452.broadcast.POSITION_CHANGED");
         audioFilter.addAction("net.mivorio.dev260045.app515452.broadcast.TRACK_CHANGED");
         audioFilter.addAction("net.mivorio.dev260045.app515452.broadcast.ERROR");
         audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
         audioReceiver = new AudioServiceReceiver();
         if (audioReceiver != null)
            broadcastManager.registerReceiver(audioReceiver, audioFilter);
      }

      if (ringtoneReceiver == null)
      {
         IntentFilter ringtoneFilter = new IntentFilter("net.mivorio.dev260045.app515452.SetRingtoneService.RINGTONE_SET");
         ringtoneFilter.addAction("net.mivorio.dev260045.app515452.SetRingtoneService.ERROR");
         ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
         ringtoneReceiver = new SetRingtoneReceiver();
         if (ringtoneReceiver != null)
            broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
      }

      if (playlistReceiver == null)
      {
         IntentFilter playlistFilter = new IntentFilter("net.mivorio.dev260045.app515452.Radio131272.PlaylistManager.broadcast.PLAYLIST_LOADED");
         playlistFilter.addAction("net.mivorio.dev260045.app515452.Radio131272.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         playlistFilter.addAction("net.mivorio.dev260045.app515452.Radio131272.PlaylistManager.broadcast.PLAYLIST_SAVED");
         playlistFilter.addAction("net.mivorio.dev260045.app515452.Radio131272.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         playlistFilter.addAction("net.mivorio.dev260045.app515452.Radio131272.PlaylistManager.broadcast.ERROR");
         playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
         playlistReceiver = new PlaylistManagerReceiver();
         if (playlistReceiver != null)
            broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
      }
      updatePlaybackUi();
   }

   /**
    * Writes the state that onCreate restores, under the same keys. The dialog's scroll offset is
    * read and written only while the dialog is showing and its scroll view exists.
    */
   @Override
   public void onSaveInstanceState(Bundle outState)
   {
      super.onSaveInstanceState(outState);
      if (pendingAudioItem != null)
         outState.putParcelable("GettingTrackInfo", pendingAudioItem);
      outState.putString("LastBad7Html", lastBadHtml);
      outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
      if (showingTrackInfo && trackInfoView != null)
      {
         View scrollView = trackInfoView.findViewById(R.id.scrollview);
         if (scrollView != null)
         {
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
      outState.putBoolean("StartProgressWhenActionReady", refreshPending);
      outState.putBoolean("NeedRefreshAction", needRefreshAction);
      outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
      outState.putString("StatusText", statusText);
   }

   /**
    * Runs each time a managed dialog is shown. For id 2 it fills the track-info view, using a
    * no-title string when the title is empty. Artist, album, year, station details and description
    * each have a heading, a separator and a text, shown together when the value is non-empty and
    * hidden together otherwise. For id 3 it starts the lookup that later replaces the progress
    * dialog with dialog 2.
    */
   @Override
   protected void onPrepareDialog(int id, Dialog dialog)
   {
      super.onPrepareDialog(id, dialog);

      if (id == 2)
      {
         if (this.showingTrackInfo)
         {
            if (this.trackInfoView != null)
            {
               TextView textView = (TextView)this.trackInfoView.findViewById(R.id.title_text);
               if (textView != null)
               {
                  String value = trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title);
                  textView.setText(value);
               }

               View line = trackInfoView.findViewById(R.id.artist_line);
               View heading = trackInfoView.findViewById(R.id.artist_heading);
               textView = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
               if (trackInfoArtist != null && trackInfoArtist.length() > 0)
               {
                  if (heading != null)
                     heading.setVisibility(View.VISIBLE);
                  if (line != null)
                     line.setVisibility(View.VISIBLE);
                  if (textView != null)
                  {
                     textView.setText(trackInfoArtist);
                     textView.setVisibility(View.VISIBLE);
                  }
               }
               else
               {
                  if (heading != null)
                     heading.setVisibility(View.GONE);
                  if (line != null)
                     line.setVisibility(View.GONE);
                  if (textView != null)
                     textView.setVisibility(View.GONE);
               }

               line = trackInfoView.findViewById(R.id.album_line);
               heading = trackInfoView.findViewById(R.id.album_heading);
               textView = (TextView)this.trackInfoView.findViewById(R.id.album_text);
               if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
               {
                  if (heading != null)
                     heading.setVisibility(View.VISIBLE);
                  if (line != null)
                     line.setVisibility(View.VISIBLE);
                  if (textView != null)
                  {
                     textView.setText(trackInfoAlbum);
                     textView.setVisibility(View.VISIBLE);
                  }
               }
               else
               {
                  if (heading != null)
                     heading.setVisibility(View.GONE);
                  if (line != null)
                     line.setVisibility(View.GONE);
                  if (textView != null)
                     textView.setVisibility(View.GONE);
               }

               line = trackInfoView.findViewById(R.id.year_line);
               heading = trackInfoView.findViewById(R.id.year_heading);
               textView = (TextView)this.trackInfoView.findViewById(R.id.year_text);
               if (trackInfoYear != null && trackInfoYear.length() > 0)
               {
                  if (heading != null)
                     heading.setVisibility(View.VISIBLE);
                  if (line != null)
                     line.setVisibility(View.VISIBLE);
                  if (textView != null)
                  {
                     textView.setText(trackInfoYear);
                     textView.setVisibility(View.VISIBLE);
                  }
               }
               else
               {
                  if (heading != null)
                     heading.setVisibility(View.GONE);
                  if (line != null)
                     line.setVisibility(View.GONE);
                  if (textView != null)
                     textView.setVisibility(View.GONE);
               }

               line = trackInfoView.findViewById(R.id.shoutcast_line);
               heading = trackInfoView.findViewById(R.id.shoutcast_heading);
               textView = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
               if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
               {
                  if (heading != null)
                     heading.setVisibility(View.VISIBLE);
                  if (line != null)
                     line.setVisibility(View.VISIBLE);
                  if (textView != null)
                  {
                     textView.setText(trackInfoShoutcast);
                     textView.setVisibility(View.VISIBLE);
                  }
               }
               else
               {
                  if (heading != null)
                     heading.setVisibility(View.GONE);
                  if (line != null)
                     line.setVisibility(View.GONE);
                  if (textView != null)
                     textView.setVisibility(View.GONE);
               }

               line = trackInfoView.findViewById(R.id.description_line);
               heading = trackInfoView.findViewById(R.id.description_heading);
               textView = (TextView)this.trackInfoView.findViewById(R.id.description_text);
               if (trackInfoDescription != null && trackInfoDescription.length() > 0)
               {
                  if (heading != null)
                     heading.setVisibility(View.VISIBLE);
                  if (line != null)
                     line.setVisibility(View.VISIBLE);
                  if (textView != null)
                  {
                     textView.setText(trackInfoDescription);
                     textView.setVisibility(View.VISIBLE);
                  }
                  else
                     return;

                  // The scroll offset is applied in a posted runnable, so it runs after layout has
                  // given the text its height. This restore happens only when a description is
                  // shown.
                  final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                  if (scrollView != null)
                  {
                     scrollView.post(
                           new Runnable()
                           {
                              @Override
                              public void run()
                              {
                                 scrollView.scrollTo(0, trackInfoScrollY);
                              }
                           });
                  }
               }
               else
               {
                  if (heading != null)
                     heading.setVisibility(View.GONE);
                  if (line != null)
                     line.setVisibility(View.GONE);
                  if (textView != null)
                     textView.setVisibility(View.GONE);
               }
            }
         }
      }
      else if (id == 3)
      {
         // Needs the item chosen by the context menu; without one, the error runnable is posted
         // and no lookup starts.
         if (pendingAudioItem != null)
         {
            final AudioItem item = pendingAudioItem;
            // Files and assets go through a tag lookup; live streams go through a station lookup.
            if (!item.trackType.isLiveStream())
            {
               pendingAudioItem = item;
               // The screen's own listener stays; Radio131272TrackInfoLoadedCallback, which also
               // handles a failure, is used.
               MetadataReceiver inlineListener = new MetadataReceiver()
               {
                  public void onError(TrackInfoTask<?, ?> task)
                  {
                     onComplete(task, null);
                  }

                  public void onComplete(TrackInfoTask<?, ?> task, AudioInfo info)
                  {
                     // The asset and the file lookups both give an AudioInfo. No result is
                     // treated as a failed lookup and its url is stored.
                     AudioInfo mp3Info = info;
                     // An item's title and description are fixed, and the tags hold no comments:
                     // the tags' title is kept here, and the item's own description is shown.
                     final String tagTitle = mp3Info != null ? mp3Info.getTitle() : item.title;

                     if (mp3Info == null)
                     {
                        lastBadHtml = item.uri;
                     }
                     else
                     {
                        // The tag values are written onto the item itself, so later share text
                        // built from it includes them.
                        item.album = mp3Info.getAlbum();
                        item.artist = mp3Info.getArtist();
                        item.year = mp3Info.getYear();
                     }

                     infoTask = null;
                     pendingAudioItem = null;

                     if (handler != null)
                     {
                        // Dialog and field changes are posted to the handler, so they run on its
                        // thread.
                        handler.post(
                              new Runnable()
                              {
                                 @SuppressWarnings("deprecation")
                                 public void run()
                                 {
                                    removeDialog(3);

                                    trackInfoTitle = "";
                                    trackInfoAlbum = "";
                                    trackInfoArtist = "";
                                    trackInfoYear = "";
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = "";
                                    trackInfoScrollY = 0;

                                    if (tagTitle != null && tagTitle.length() > 0)
                                    {
                                       trackInfoTitle = tagTitle;
                                    }

                                    if (item.album != null && item.album.length() > 0)
                                    {
                                       trackInfoAlbum = item.album;
                                    }

                                    if (item.artist != null && item.artist.length() > 0)
                                    {
                                       trackInfoArtist = item.artist;
                                    }

                                    if (item.year != null && item.year.length() > 0)
                                    {
                                       trackInfoYear = item.year;
                                    }

                                    if (item.description != null && item.description.length() > 0)
                                    {
                                       trackInfoDescription = item.description;
                                    }

                                    showingTrackInfo = true;
                                    showDialog(2);
                                 }
                              });
                     }
                  }
               };
               MetadataReceiver listener = new Radio131272TrackInfoLoadedCallback(this, item);

               // Asset items are opened through the AssetManager, with the playlist folder as a
               // prefix when it is set. Example: folder radio and uri a.mp3 give radio/a.mp3; a
               // null or empty folder leaves a.mp3.
               if (item.isAsset())
               {
                  AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                  infoTask = assetInfoTask;
                  try
                  {
                     String assetFilename = item.uri;
                     String folder = playlist != null ? playlist.folder : null;
                     assetFilename = folder == null || "".equals(folder) ? assetFilename : folder + "/" + assetFilename;
                     // openFd throws an IOException for a missing asset, and also for one stored
                     // compressed in the package.
                     assetInfoTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(assetFilename)});
                  }
                  catch (IOException error)
                  {
                     error.printStackTrace();

                     // The lookup state is cleared before the error runnable runs, so a later menu
                     // choice starts fresh.
                     infoTask = null;
                     pendingAudioItem = null;

                     if (handler != null)
                     {
                        // The screen's own runnable stays; Radio131272TrackInfoErrorRunnable, which
                        // also tells the user, is posted.
                        Runnable inlineRemoveProgress =
                              new Runnable()
                              {
                                 @SuppressWarnings("deprecation")
                                 public void run()
                                 {
                                    removeDialog(3);
                                 }
                              };
                        handler.post(new Radio131272TrackInfoErrorRunnable(this));
                     }
                  }
               }
               else
               {
                  // Other non-live items are looked up by uri on a background task.
                  MetadataTask metadataTask = new MetadataTask(listener);
                  infoTask = metadataTask;
                  metadataTask.execute(new String[]{item.uri});
               }
            }
            else
            {
               // A stream whose uri equals lastBadHtml skips the lookup. Its dialog shows with
               // empty station info, so only the item's own title and description appear.
               if (isNewErrorHtml(item.uri))
               {
                  pendingAudioItem = item;
                  // The screen's own listener stays; Radio131272StreamInfoListener, which also
                  // handles a failure, is used.
                  StreamInfoTaskReceiver inlineStationListener = new StreamInfoTaskReceiver()
                  {
                     public void onComplete(StreamInfoTask task, StationInfo info)
                     {
                        showTrackInfo(item, info);
                     }

                     public void onError(StreamInfoTask task)
                     {
                     }
                  };
                  StreamInfoTaskReceiver stationListener = new Radio131272StreamInfoListener(this, item);
                  StreamInfoTask stationInfoTask = new StreamInfoTask(stationListener);
                  // Stored in infoTask so the progress dialog's cancel can stop it.
                  infoTask = stationInfoTask;
                  stationInfoTask.execute(new String[]{item.uri});
               }
               else
               {
                  showTrackInfo(item, StationInfo.empty());
               }
            }
         }
         else
         {
            if (this.handler != null)
            {
               // The screen's own runnable stays; Radio131272TrackInfoErrorRunnable, which also
               // tells the user, is posted.
               Runnable inlineRemoveProgress =
                  new Runnable()
                  {
                     @SuppressWarnings("deprecation")
                     public void run()
                     {
                        removeDialog(3);
                     }
                  };
               this.handler.post(new Radio131272TrackInfoErrorRunnable(this));
            }
         }
      }
   }

   // Steps of the track-info flow that its helpers (Radio131272TrackInfoLoadedCallback,
   // Radio131272DefaultTrackInfoRunnable) take, as the listener above does.
   void clearInfoTask()
   {
      infoTask = null;
   }

   void clearPendingAudioItem()
   {
      pendingAudioItem = null;
   }

   void resetTrackInfoScroll()
   {
      trackInfoScrollY = 0;
   }

   /**
    * Ends a station lookup. It clears the lookup state at once, then on the handler's thread
    * closes the progress dialog, resets every track-info field and rebuilds them from the item and
    * station data before showing dialog 2. Resetting first means values from an earlier track are
    * not carried over.
    */
   void showTrackInfo(final AudioItem item, final StationInfo info)
   {
      infoTask = null;
      pendingAudioItem = null;

      if (handler != null)
      {
         handler.post(
               new Runnable()
               {
                  @SuppressWarnings("deprecation")
                  public void run()
                  {
                     removeDialog(3);

                     trackInfoTitle = "";
                     trackInfoAlbum = "";
                     trackInfoArtist = "";
                     trackInfoYear = "";
                     trackInfoShoutcast = "";
                     trackInfoDescription = "";
                     trackInfoScrollY = 0;

                     // Station details are added only for real data; StationInfo.empty() is
                     // compared by identity. The song title goes two line separators below the
                     // item title. The status line reads online for any non-zero serverStatus,
                     // followed by lines for listeners, peak, maximum and bitrate built from
                     // format strings.
                     if (info != null && info != StationInfo.empty())
                     {
                        String newLine = System.getProperty("line.separator");
                        trackInfoTitle = item.title;
                        if (info.getSongTitle().length() > 0)
                           trackInfoTitle += newLine + newLine + info.getSongTitle();
                        String status = getString(info.serverStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        trackInfoShoutcast =  status + newLine +
                           getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newLine +
                           getString(R.string.metadata_peak_listeners, info.peakListeners) + newLine +
                           getString(R.string.metadata_max_listeners, info.maxListeners) + newLine +
                           getString(R.string.metadata_bitrate, info.bitrate);
                     }
                     else
                        trackInfoTitle = item.title;

                     // The description is always the item's own, even when null; onPrepareDialog
                     // hides the description rows for null or empty values.
                     trackInfoDescription = item.description;
                     showingTrackInfo = true;
                     showDialog(2);

                     isNewErrorHtml(item.uri);
                  }
               });
      }
   }

   /**
    * Creates managed dialogs, once per id until removeDialog drops them. Id 2 inflates the
    * track-info layout and keeps it in trackInfoView, where onPrepareDialog and
    * onSaveInstanceState find it; OK and cancel both clear showingTrackInfo. Id 3 is an
    * indeterminate progress dialog whose cancel stops the running lookup.
    */
   @Override
   protected Dialog onCreateDialog(int id)
   {
      Dialog dialog;
      switch (id)
      {
         case 2:
         {
            LayoutInflater inflater = LayoutInflater.from(this);
            trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.track_info_dialog_title);
            builder.setView(trackInfoView);
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                  {
                     public void onClick(DialogInterface dialog, int id)
                     {
                        showingTrackInfo = false;
                     }
                  });
            builder.setOnCancelListener(new DialogInterface.OnCancelListener()
                  {
                     public void onCancel(DialogInterface dialog)
                     {
                        showingTrackInfo = false;
                     }
                  });

            dialog = builder.create();
            break;
         }
         case 3:
         {
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(
                  new DialogInterface.OnCancelListener()
                  {
                     public void onCancel(DialogInterface dialog)
                     {
                        // Acts only while a lookup runs. removeDialog makes the next showDialog(3)
                        // build a fresh dialog.
                        if (infoTask != null)
                        {
                           infoTask.cancel(true);
                           infoTask = null;
                           pendingAudioItem = null;
                           removeDialog(3);
                        }
                     }
                  });
            dialog = progressDialog;
            break;
         }
         default:
            dialog = super.onCreateDialog(id);
      }

      return dialog;
   }

   @Override
   public void onClick(View view)
   {
      if (view != null)
      {
         int id = view.getId();
         if (id == R.id.play)
         {
            // Play hands this screen's list to the service and plays its current index, or index 0
            // when there is no list.
            if (audioService != null)
            {
               audioService.setPlaylist(playlist);
               audioService.playerType = 3;
               Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
               int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
               playIntent.putExtra("net.mivorio.dev260045.app515452.extra.TRACK_INDEX", trackIndex);
               playIntent.putExtra("net.mivorio.dev260045.app515452.extra.PLAYER_TYPE", 3);
               startService(playIntent);

               getEventName();
               getActivityTitleForAnalytics();
            }
         }
         else if (id == R.id.pause)
         {
            if (audioService != null)
            {
               Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
               startService(pauseIntent);
            }
         }
         else if (id == R.id.stop)
         {
            if (audioService != null)
            {
               Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
               startService(stopIntent);
            }
         }
         else if (id == R.id.prev)
         {
            // When the service holds this list, the service moves to the previous track itself.
            // Otherwise only the local list's cursor moves and the rows are redrawn, without
            // starting playback.
            if (isPlayingThisPlaylist())
            {
               Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
               startService(prevIntent);
            }
            else if (playlist != null)
            {
               playlist.previous();
               RecyclerView.Adapter adapter = recyclerView.getAdapter();
               if (adapter != null)
                  adapter.notifyDataSetChanged();
            }
            else
               Toast.makeText(Radio131272.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         }
         else if (id == R.id.next)
         {
            // Same as previous; the local move passes MANUAL as the reason.
            if (isPlayingThisPlaylist())
            {
               Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
               startService(nextIntent);
            }
            else if (playlist != null)
            {
               playlist.next(Playlist.AdvanceReason.MANUAL);
               RecyclerView.Adapter adapter = recyclerView.getAdapter();
               if (adapter != null)
                  adapter.notifyDataSetChanged();
            }
            else
               Toast.makeText(Radio131272.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         }
         else if (id == R.id.indicator_shuffle)
         {
            // Toggles between SEQUENTIAL and SHUFFLE based on the stored mode, or the list's mode
            // when none is stored. Any mode other than SEQUENTIAL switches shuffle off.
            Playlist.ShuffleMode shuffleMode;
            shuffleMode = getPlaylistModeOrDefault();

            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
            {
               setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else
               setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
         }
         else if (id == R.id.indicator_repeat)
         {
            // The cycle goes on from the saved repeat mode: one track, all tracks, off.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode)
            {
               case OFF:
                  setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                  break;
               case ONE_TRACK:
                  setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                  break;
               case ALL_TRACKS:
                  setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
            }
         }
      }
   }

   /**
    * Ticks once a second while the service plays. It reads the position and updates the time text,
    * plus the seek bar when one is cached, then reposts itself on the same view. It ends by not
    * reposting once playback stops, and a -1 position shows 0:00.
    */
   private Runnable progressUpdater = new Runnable()
   {
      @Override
      public void run()
      {
         if (audioService != null)
         {
            if (seekBar != null)
            {
               int time = audioService.getPosition();
               if (time != -1)
               {
                  seekBar.setProgress(time);
                  setTimeText(TimeFormatter.format(time));
               }
               else
               {
                  seekBar.setProgress(time);
                  setTimeText("0:00");
               }
               if (audioService.isPlaying())
                  seekBar.postDelayed(this, 1000L);
            }
            else
            {
               int time = audioService.getPosition();
               if (time != -1)
                  setTimeText(TimeFormatter.format(time));
               else
                  setTimeText("0:00");
               if (audioService.isPlaying())
                  currentTimeView.postDelayed(this, 1000L);
            }
         }
      }
   };

   /**
    * Each tick flips the time text between visible and invisible, with blinkVisible holding the
    * state to apply next. Stopping leaves whatever visibility the last tick set; the state
    * receiver sets the view visible right after each start.
    */
   private BlinkTimer refreshBlinker = new BlinkTimer(new Runnable()
   {
      public void run()
      {
         if (currentTimeView != null)
         {
            currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
            blinkVisible = !blinkVisible;
         }
      }
   });

   public class AudioCacheServiceReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context c, Intent i)
      {
      }
   }

   /**
    * Handles the playlist manager's results. Loaded and expanded playlists replace the local one,
    * with the saved shuffle and repeat modes. A load that finds nothing triggers expansion.
    */
   public class PlaylistManagerReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context c, Intent i)
      {
         String action = i.getAction();

         if ("net.mivorio.dev260045.app515452.Radio131272.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
         {
            // samePlaylist is taken before the local list is replaced. It asks whether the service
            // had no list or held the old local one, and only then is the service given the new
            // list below.
            boolean samePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
            Playlist.RepeatMode repeatMode = getRepeatMode();
            Playlist.ShuffleMode shuffleMode = getPlaylistModeOrDefault();
            Playlist loadedPlaylist = Radio131272_PlaylistManager.getLoadedPlaylist();
            if (loadedPlaylist != null)
            {
               playlist = loadedPlaylist;
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;

               // syncServicePlaylist can carry the service's current track into the new list
               // before the adapter shows it.
               syncServicePlaylist(playlist);

               refreshTrackList();

               // The loaded list, with the modes just applied, is written back to the file.
               savePlaylistFile();

               if (samePlaylist)
               {
                  audioService.setPlaylist(playlist);
                  audioService.playerType = 3;
               }

               updatePlaybackUi();

               if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
               {
                  if (refreshBlinker != null)
                     refreshBlinker.stop();
               }
            }
         }
         else if ("net.mivorio.dev260045.app515452.Radio131272.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
         {
            // No usable saved file, so the list is rebuilt from the resource arrays.
            expandPlaylist();
         }
         else if ("net.mivorio.dev260045.app515452.Radio131272.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
         {
            boolean samePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
            Playlist.RepeatMode repeatMode = getRepeatMode();
            Playlist.ShuffleMode shuffleMode = getPlaylistModeOrDefault();
            Playlist loadedPlaylist = Radio131272_PlaylistManager.getLoadedPlaylist();
            if (loadedPlaylist != null)
            {
               playlist = loadedPlaylist;
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;

               syncServicePlaylist(playlist);

               refreshTrackList();

               if (samePlaylist)
               {
                  audioService.setPlaylist(playlist);
                  audioService.playerType = 3;
               }
            }
            // The spinner stops even when no list arrived.
            hideRefreshAction();
         }
         else if ("net.mivorio.dev260045.app515452.Radio131272.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
         {
         }
         else if ("net.mivorio.dev260045.app515452.Radio131272.PlaylistManager.broadcast.ERROR".equals(action))
         {
            PlaylistStatus status = null;
            String statusName = i.getStringExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.STATUS");
            if (statusName != null)
            {
               // valueOf throws for an unknown status name. Loading and saving errors take no
               // action, and only an expansion error stops the spinner.
               status = PlaylistStatus.valueOf(statusName);
               switch (status)
               {
                  case ERROR_SAVING:
                  case ERROR_LOADING:
                     break;
                  case ERROR_EXPANDING:
                     hideRefreshAction();
                     break;
               }
            }
         }
      }
   }

   /**
    * Registered for the ringtone service's success and error broadcasts; both branches take no
    * action.
    */
   public class SetRingtoneReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context c, Intent i)
      {
         String action = i.getAction();
         if ("net.mivorio.dev260045.app515452.SetRingtoneService.RINGTONE_SET".equals(action))
         {
         }
         else if ("net.mivorio.dev260045.app515452.SetRingtoneService.ERROR".equals(action))
         {
         }
      }
   }

   /**
    * Mirrors the service's broadcasts into the control bar, but only while the service holds this
    * screen's list. Broadcasts arriving while it holds any other list are dropped at once.
    */
   public class AudioServiceReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context c, Intent i)
      {
         String action = i.getAction();
         if (!isPlayingThisPlaylist())
            return;

         if ("net.mivorio.dev260045.app515452.broadcast.STATE_CHANGED".equals(action))
         {
            String state = i.getStringExtra("net.mivorio.dev260045.app515452.extra.STATE");
            i.getIntExtra("net.mivorio.dev260045.app515452.extra.PLAYER_TYPE", 0);

            // Stopped resets the bar, time and buttons, and clears the title unless it shows
            // no-track. Preparing shows the new title and the pause button early. Playing
            // refreshes everything from the service. Paused shows play and stops the blinker,
            // which the other three states start.
            switch (AudioService.PlaybackState.valueOf(state))
            {
               case Stopped:
               {
                  if (seekBar == null)
                     seekBar = (SeekBar)findViewById(R.id.seekbar);
                  if (seekBar != null)
                     seekBar.setProgress(0);
                  setTimeText("0:00");
                  updatePlayPauseButtons(false);
                  if (refreshBlinker != null && currentTimeView != null)
                  {
                     refreshBlinker.start();
                     currentTimeView.setVisibility(View.VISIBLE);
                  }
                  if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                     setTrackTitle("");
                  break;
               }
               case Preparing:
               {
                  if (audioService != null)
                     setTrackTitle(audioService.getNowPlayingText());
                  updatePlayPauseButtons(true);
                  if (refreshBlinker != null && currentTimeView != null)
                  {
                     refreshBlinker.start();
                     currentTimeView.setVisibility(View.VISIBLE);
                  }
                  if (seekBar != null)
                     seekBar.setProgress(0);
                  setTimeText("0:00");
                  break;
               }
               case Playing:
               {
                  updatePlaybackUi();
                  updatePlayPauseButtons(true);
                  if (refreshBlinker != null && currentTimeView != null)
                  {
                     refreshBlinker.start();
                     currentTimeView.setVisibility(View.VISIBLE);
                  }
                  break;
               }
               case Paused:
               {
                  updatePlayPauseButtons(false);
                  if (refreshBlinker != null)
                     refreshBlinker.stop();
                  break;
               }
            }
            // Rows are redrawn after every state change so they reflect the new state.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
               adapter.notifyDataSetChanged();
         }
         else if ("net.mivorio.dev260045.app515452.broadcast.POSITION_CHANGED".equals(action))
         {
            // A missing extra reads as 0 and is shown formatted.
            int position = i.getIntExtra("net.mivorio.dev260045.app515452.extra.SEEK_POSITION", 0);
            if (seekBar != null)
            {
               seekBar.setProgress(position);
               setTimeText(TimeFormatter.format(position));
            }
            else
            {
               setTimeText(TimeFormatter.format(position));
            }
         }
         else if ("net.mivorio.dev260045.app515452.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
         {
            // Empty text becomes the no-track string. While the service is stopped, a real title
            // is replaced with empty text unless the current title already shows no-track.
            String text = i.getStringExtra("net.mivorio.dev260045.app515452.extra.NOW_PLAYING_TEXT");
            if (text == null || text.length() == 0)
               text = getString(R.string.no_track);
            else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track)))
               text = "";
            setTrackTitle(text);
         }
         else if ("net.mivorio.dev260045.app515452.broadcast.TRACK_CHANGED".equals(action))
         {
         }
         else if ("net.mivorio.dev260045.app515452.broadcast.ERROR".equals(action))
         {
            // Error messages replace the title; a missing message leaves it as it is.
            String message = i.getStringExtra("net.mivorio.dev260045.app515452.extra.ERROR_MESSAGE");
            if (message != null)
               setTrackTitle(message);
         }
      }
   }

   /**
    * Background pass that brings the cache record of every row in line with the files on disk and
    * with the player. It reads the host's fields and calls the cache service from the worker
    * thread. onPostExecute redraws the rows on the main thread when a record changed.
    */
   final class CacheRefreshTask extends AsyncTask<Void, Void, Boolean>
   {
      Radio131272 host;

      @Override
      protected void onCancelled()
      {
      }

      @Override
      protected Boolean doInBackground(Void... args)
      {
         boolean changed = false;

         if (host.playlist != null && host.cacheService != null)
         {
            boolean allowOfflineAccess;
            boolean cacheAutoDownload;

            // With the cache disabled, exists is false for every record, so each record flagged as
            // downloaded is reset to not downloaded.
            allowOfflineAccess = CachePolicy.isCacheEnabled();
            cacheAutoDownload = CachePolicy.isQueueEnabled();

            if (host.audioService != null)
            {
               // Without this list in the service, currentItem is AudioItem.empty(), and every row
               // is compared against it with isSameTrack.
               boolean isCurrent, samePlaylist = host.playlist.isSameAs(host.audioService.getPlaylist());
               AudioItem currentItem = samePlaylist ? host.audioService.getCurrentItem() : AudioItem.empty();

               // isCancelled is checked before each row, so a cancel stops the loop between rows.
               for (int i = 0, count = host.playlist.size(); i < count && !isCancelled(); i++)
               {
                  AudioItem item = host.playlist.getItem(i);
                  if (item != null)
                  {
                     String uri = item.uri;
                     isCurrent = item.isSameTrack(currentItem);
                     if (host.cacheService.hasItem(uri))
                     {
                        boolean exists;

                        CacheItem cacheItem = host.cacheService.getItem(uri);
                        // A downloaded flag whose file is gone is cleared. A DOWNLOADED state
                        // without the flag gets the flag when the file exists, and otherwise falls
                        // back to NONE.
                        if (cacheItem.downloaded)
                        {
                           // A record counts as on disk only with offline access on, a non-empty
                           // file name and an existing file at the cache path.
                           exists = allowOfflineAccess && host.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(host.cacheService.getCachePath(cacheItem.fileName)).exists();
                           if (!exists)
                           {
                              host.cacheService.setDownloaded(uri, false);
                              changed = true;
                           }
                        }
                        else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                        {
                           exists = allowOfflineAccess && host.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(host.cacheService.getCachePath(cacheItem.fileName)).exists();
                           if (exists)
                              host.cacheService.setDownloaded(uri, true);
                           else
                              host.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                           changed = true;
                        }

                        // Queued rows start downloading when auto-download is on and the track can
                        // be downloaded. A row marked playing or streaming that is not the
                        // service's current track of this list is set to STOPPED.
                        CacheItem.CacheState state = cacheItem.state;
                        if (cacheAutoDownload && state == CacheItem.CacheState.QUEUED)
                        {
                           if (item.isDownloadable() && !item.trackType.isLiveStream())
                              host.cacheService.downloadFile(item.uri);
                        }
                        else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                        {
                           if (!samePlaylist || !isCurrent)
                           {
                              host.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                              changed = true;
                           }
                        }
                     }
                     // Runs even for rows without a cache record. The current track gets STREAMING
                     // or PLAYING while playing and PAUSED while paused; in any other player
                     // state, continue skips it without marking a change.
                     if (samePlaylist && isCurrent)
                     {
                        if (host.audioService.isPlaying())
                           host.cacheService.setStatus(uri, host.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                        else if (host.audioService.isPaused())
                           host.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                        else
                           continue;
                        changed = true;
                     }
                  }
               }
            }
            else
            {
               // Without a player, only the on-disk checks run and no play states change.
               for (int i = 0, count = host.playlist.size(); i < count && !isCancelled(); i++)
               {
                  AudioItem item = host.playlist.getItem(i);
                  if (item != null)
                  {
                     String uri = item.uri;
                     if (host.cacheService.hasItem(uri))
                     {
                        boolean exists;

                        CacheItem cacheItem = host.cacheService.getItem(uri);
                        if (cacheItem.downloaded)
                        {
                           exists = allowOfflineAccess && host.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(host.cacheService.getCachePath(cacheItem.fileName)).exists();
                           if (!exists)
                           {
                              host.cacheService.setDownloaded(uri, false);
                              changed = true;
                           }
                        }
                        else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                        {
                           exists = allowOfflineAccess && host.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(host.cacheService.getCachePath(cacheItem.fileName)).exists();
                           if (exists)
                              host.cacheService.setDownloaded(uri, true);
                           else
                              host.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                           changed = true;
                        }
                     }
                  }
               }
            }
         }
         else if (host.playlist != null)
         {
            AudioCacheService service = host.cacheService;
         }

         return new Boolean(changed);
      }

      @Override
      protected void onPostExecute(Boolean changed)
      {
         // Redraws only when a record changed and the task was not cancelled.
         if (!isCancelled() && changed && host.recyclerView != null)
         {
            RecyclerView.Adapter adapter = host.recyclerView.getAdapter();
            if (adapter != null)
               adapter.notifyDataSetChanged();
         }
      }
   }
}
