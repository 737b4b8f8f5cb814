/*
 * Shows a radio playlist with play, pause and stop controls, and drives playback through a bound
 * AudioService while a bound AudioCacheService tracks per-track download state. onStart binds both
 * services and registers three local broadcast receivers, and onStop undoes all of it. The
 * receivers bring in playback state, playlist load and expand results, and ringtone results. The
 * list is either built at once from resource arrays or, when expandable, loaded and expanded by
 * Radio131355_PlaylistManager, whose broadcasts replace the playlist field and hand it to the
 * service. The playlist, audioService and audioCacheService fields are shared by the UI handlers,
 * the service connections and CacheSyncTask, and each use checks for null because the services
 * connect at an unknown time. Context menus add sharing, a track-info lookup shown through managed
 * dialogs, cache downloads, and setting a track as a system sound after settings and storage
 * permission steps.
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
 * The activity is its own click listener for the control buttons, and it also takes row clicks and
 * row context-menu creation from PlaylistAdapter, which updatePlaylistView builds with this
 * activity passed for all three listener roles.
 */
public class Radio131355 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener
{
    /**
     * The -1 sentinels are the ARGB int of opaque white, so a colour argument of opaque white is
     * read the same as "no colour given".
     */
    private static final int NO_ACCENT_COLOR = -1;
    private static final int NO_TOOLBAR_COLOR = -1;

    /**
     * Codes 1 to 3 do two jobs: they are the request codes for the runtime storage permission,
     * and, kept in pendingRequestCode, they pick the sound type that setSound applies. They must
     * stay distinct from each other and from REQUEST_WRITE_SETTINGS.
     */
    private static final int REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE = 1;
    private static final int REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION = 2;
    private static final int REQUEST_WRITE_EXTERNAL_STORAGE_ALARM = 3;
    /**
     * Result code for the system write-settings screen opened by requestWriteSettingsPermission;
     * onActivityResult matches on it to resume the pending sound request.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Managed dialog ids. showDialog passes them to onCreateDialog once and to onPrepareDialog on
     * every show, and removeDialog drops the cached instance so the next show builds a new one.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_PROGRESS_STREAM_INFO = 3;

    /**
     * Builder id given both to the list built from resources and to the empty template passed to
     * the manager for expansion.
     */
    private static final String PLAYLIST_KEY = "Radio131355/radio_playlist_515452_260045_131355";
    /**
     * File name the playlist manager loads from and saves to; loadPlaylist, savePlaylistToDisk,
     * startPlaylistExpand and the download fallback's load intent all pass this same name.
     */
    private static final String PLAYLIST_FILENAME = "Radio131355_playlist.json";

    /**
     * Key in the activity's private preferences for the first fully visible row. savePlaybackState
     * writes it under the literal "listIndex" and updatePlaylistView reads it through this
     * constant, so the two strings must stay equal.
     */
    private static final String STATE_LIST_INDEX = "listIndex";

    private static boolean useAccentColor = true;
    /**
     * A single resolver shared by every instance of this screen; isParentReachable is its only use
     * here.
     */
    private static MivorioActivity.ParentChecker parentResolver = new MivorioActivity.ParentChecker();

    /**
     * Still -1 at onCreate means "take the theme colour"; the value is also passed to
     * AppInfo.getAppName when share text has to fall back to the app name.
     */
    int accentColor = NO_ACCENT_COLOR;
    private int toolbarColor;

    private String statusText;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Auto-play requests wait until both the playlist and the bound service exist.
     * onServiceConnected and updatePlaylistView each try them, whichever runs second with both
     * present does the work, and each clears the request so it runs once. autoPlayTrack holds a
     * row index taken from the "AutoPlayTrack" extra on a fresh start, or -1 for none.
     */
    private boolean autoPlayFirst;
    private int autoPlayTrack = -1;

    private AudioService audioService;
    private TextView titleText;
    private TextView currentTimeView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * The info dialog's content view, kept so onPrepareDialog can fill it and onSaveInstanceState
     * can read its scroll offset.
     */
    private View trackInfoView;
    /**
     * Text shown by the track-info dialog. It is written by fillTrackInfo and round-tripped
     * through the saved state bundle, so a recreated screen can show the dialog again without a
     * new lookup.
     */
    String trackInfoTitle;
    String trackArtist;
    String trackAlbum;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    int trackInfoScrollY;
    /**
     * True while the info dialog is on screen. The dialog's OK and cancel handlers clear it,
     * showTrackInfo sets it, and onCreate uses it to skip the one-day cache age when reloading the
     * list.
     */
    boolean showingTrackInfo;

    private int lastRotation = -1;
    private boolean retainingConfig;

    /**
     * Expanding the refresh action as a spinner may be asked for before the options menu exists.
     * showRefreshProgress remembers such a request, and onCreateOptionsMenu carries it out once
     * refreshItem is found.
     */
    private MenuItem refreshItem;
    private boolean showRefreshProgress;
    /**
     * Decides whether the refresh action stays in the menu. It is set when the list is expandable
     * and restored from the saved state.
     */
    private boolean needRefreshAction;

    /**
     * Gates for the context-menu entries. Ringtone, notification and alarm start false, so
     * onCreateItemContextMenu leaves those entries out and onContextItemSelected refuses their
     * groups, while sharing starts enabled.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareVisible = true;

    private SetRingtoneReceiver ringtoneReceiver;
    private AudioServiceReceiver audioReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    private AudioCacheApi cacheHandle;

    /**
     * Carry one "set as sound" request across the write-settings dialog, the system settings
     * screen and the runtime permission callback. The code picks the sound type, the index is the
     * playlist row, and -1 in either means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestIndex = -1;

    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerMode streamMode = PlayerMode.STREAM;
    private LocalBroadcastManager broadcastManager;
    private Toast toast = null;
    private int controlsColor = -536870913;         // semi-transparent white
    /**
     * Same 0xDFFFFFFF default as controlsColor; applyAccentColor overwrites it.
     */
    private int textColor = -536870913;         // semi-transparent white

    /**
     * serviceBinding marks that a bind was requested but may not have connected yet, so onStart
     * does not bind a second time. onStop clears both flags after unbinding, because unbinding
     * does not call onServiceDisconnected.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Runs on the main thread when the playback service connects. It syncs the UI, reconciles
     * which playlist object the service and this screen share, and then carries out any pending
     * auto-play request.
     */
    private ServiceConnection serviceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name,
                 IBinder service)
        {
            // The binder is this app's ServiceBinder, and its reference gives the service instance
            // directly. Every later use below checks audioService for null.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            updatePlaybackUi();

            // If the service is already paused on this list, the time display starts blinking at
            // once, as it does when a Paused broadcast arrives.
            if (audioService != null && isPlayingCurrentPlaylist() &&
                    audioService.getState() == AudioService.PlaybackState.Paused)
            {
                if (blinkTimer != null)
                {
                    blinkTimer.start();
                }
            }

            // Three cases are possible. An empty service list receives this screen's list. A
            // service list with the same content replaces the local object, so the screen, the
            // adapter and the service share one current index and state. Any other service list,
            // for example one from another screen, is left playing untouched. playerType 3 is the
            // value every service call in this class sets.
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
                    {
                        adapter.setPlaylist(serviceList);
                    }
                }


                // An explicit track index wins over autoPlayFirst. Both are cleared so that a
                // later rebind in onStart does not restart playback. When the playlist is still
                // null this block is skipped, and updatePlaylistView handles the request once the
                // list arrives.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                }
                else if (autoPlayFirst == true)
                {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName)
        {
            serviceBound = false;
        }
    };

    private boolean cacheBound;
    /**
     * Once the cache service connects, it opens the shared cache file, merges in this screen's own
     * cache file, and then starts a sync. The sync needs the playlist too, so updatePlaylistView
     * also calls startCacheSync; whichever of the two runs when both are present does the work.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name,
                 IBinder service)
        {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.mergeFile("Radio131355_cache.dat");
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // Dropping the handle on disconnect keeps later code from using a service that is
            // gone.
            cacheBound = false;
            cacheHandle = null;
        }
    };

    private AudioCacheService audioCacheService;
    /**
     * URL of a stream that isNewHtml treats as already handled. A live stream whose URL equals it
     * gets StationInfo.empty() rather than a new network lookup. It is saved under the key
     * "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * The item whose info is being looked up. It is saved as a Parcelable, so after recreation
     * onPrepareDialog for the progress dialog starts the lookup again. It is cleared when the
     * lookup ends or is cancelled.
     */
    AudioItem gettingTrackInfo;
    /**
     * The running info task. The progress dialog's cancel handler and onDestroy cancel it, and the
     * completion paths set it to null.
     */
    TrackInfoTask infoLoader;
    /**
     * The Handler is created while the activity is constructed on the main thread, so it posts to
     * the main looper. Task callbacks use it to move dialog changes onto the UI thread.
     */
    private final Handler handler = new Handler();

    private boolean playlistExpandable;
    private Radio131355.CacheSyncTask cacheSyncTask;

    private boolean blinkVisible = false;
    /**
     * Each tick flips the elapsed-time view between visible and invisible so paused playback
     * blinks. It starts on Paused and is stopped by resetBlink or onDestroy.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        @Override
        public final void run()
        {
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Hands a newly loaded list to the service without losing its place. If the service list
     * neither matches the current list nor has the same content as the new one, the method returns
     * and the service keeps its own list. If it has the same content, the service list's current
     * index moves over, unless the item at that index is not the one actually playing; in that
     * case the playing item is searched for in the new list, first by item and then by uri. The
     * player state is copied in every case where the service has a list.
     */
    private void applyPlaylist(Playlist temp)
    {
        if (audioService != null && temp != null)
        {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null)
            {
                // Called before the comparisons below; they rely on the playlist setup this call
                // performs.
                Playlist.ensureInitialized();
                if (!serviceList.matches(playlist))
                {
                    if (!serviceList.isSameAs(temp))
                        return;
                    int tempIndex = serviceList.getCurrentIndex();
                    if (tempIndex == -1 || !AudioItem.areSame(serviceList.getItem(tempIndex),
                                    audioService.getCurrentItem()))
                    {
                        AudioItem itemTemp = audioService.getCurrentItem();
                        if (itemTemp != null)
                        {
                            tempIndex = temp.indexOf(itemTemp);
                            if (tempIndex == -1)
                                tempIndex = temp.indexOf(itemTemp.uri);
                        }
                        else
                            tempIndex = -1;
                    }
                    // A lookup that found nothing leaves -1, which fails isValidIndex, so the new
                    // list keeps whatever current index it already had.
                    if (temp.isValidIndex(tempIndex))
                        temp.setCurrentIndex(tempIndex);
                }
                temp.playerState = audioService.getState();
            }
            audioService.setPlaylist(temp);
            audioService.playerType = 3;
        }
    }

    /**
     * Negative positions, such as RecyclerView's NO_POSITION (-1), are ignored, so a click on a
     * row that is being removed plays nothing.
     */
    @Override
    public void onItemClick(int position)
    {
        if (position < 0)
            return;
        playTrack(position);
        String eventName = eventName();
        String label = getActivityTitleForAnalytics();
    }

    /**
     * Marks the row current in the local list first, so the list the service receives already
     * points at it. If there is no adapter item or no service, nothing is sent. The play intent
     * carries the row index, and the service reads the track from the list it was just given.
     */
    private void playTrack(int index)
    {
        if (playlist != null)
            playlist.setCurrentIndex(index);
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoResume(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
            intent.putExtra("net.mivorio.dev260045.app515452.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing the cached title view makes updatePlaybackUi, which only sets the title
            // while titleText is null, load it again for the new track.
            titleText = null;

            // If the service is not bound yet, the same intent is also used to bind.
            // onServiceConnected then refreshes the UI, and until then updatePlaybackUi would have
            // no service to read.
            if (!serviceBound)
            {
                serviceBinding = true;
                bindService(intent, serviceConnection, BIND_AUTO_CREATE);
            }
            else
            {
                updatePlaybackUi();
            }
        }
    }

    /**
     * The group id encodes the action (1 ringtone, 2 notification, 3 alarm, 4 share, 6 track info)
     * and the item id carries the row position; onContextItemSelected decodes both. Rows outside
     * the list get no entries at all.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem item = playlist.getItem(position);

            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else
                menu.setHeaderTitle(R.string.audio_context_menu_title);

            // The ringtone entry also needs a phone radio; setSound checks the same thing again
            // for requests that reach it by other paths.
            if (ringtoneAllowed && isPhoneAvailable())
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);

            if (notificationAllowed)
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);

            if (alarmAllowed)
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);

            if (shareAllowed)
                menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * The menu item id is the row position, and -1 is handed to the superclass unchanged. Groups
     * not listed fall to the superclass too. A case that breaks out of the switch, such as a
     * disabled action or a missing item, still returns true, so the event counts as consumed.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int position = item.getItemId();
        if (position != -1)
        {
            switch (item.getGroupId())
            {
                // The sound groups first need permission to write system settings. If it is
                // already held, the storage permission step runs now; otherwise the settings
                // dialog runs first and onActivityResult resumes the request with the same code
                // and row.
                case 1:
                    if (!ringtoneAllowed)
                        break;
                    if (canWriteSettings())
                    {
                        handleSetAsPermission(REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE, position);
                        return (true);
                    }
                    requestWriteSettingsPermission(REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE, position);
                    return (true);
                case 2:
                    if (!notificationAllowed)
                        break;
                    if (canWriteSettings())
                    {
                        handleSetAsPermission(REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION, position);
                        return (true);
                    }
                    requestWriteSettingsPermission(REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION, position);
                    return (true);
                case 3:
                    if (!alarmAllowed)
                        break;
                    if (canWriteSettings())
                    {
                        handleSetAsPermission(REQUEST_WRITE_EXTERNAL_STORAGE_ALARM, position);
                        return (true);
                    }
                    requestWriteSettingsPermission(REQUEST_WRITE_EXTERNAL_STORAGE_ALARM, position);
                    return (true);
                // Shares a plain-text message about the chosen row through the system chooser. A
                // missing playlist or item gives an error toast and no intent.
                case 4:
                    if (!shareAllowed)
                        break;
                    Intent shareIntent = null;
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null)
                        {
                            String text = buildListeningText(audioItem);
                            if (text.length() == 0)
                            {
                                text = getString(R.string.listening_to, AppInfo.getAppName(this,
                                         accentColor));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null)
                    {
                        startActivity(shareIntent);
                        return (true);
                    }
                    break;
                // Stores the item and opens the progress dialog; onPrepareDialog for that dialog
                // id is what starts the actual lookup task.
                case 6:         // Track Info
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null)
                        {
                            boolean isRemote = audioItem.trackType.isLiveStream();
                            gettingTrackInfo = audioItem;
                            showDialog(DIALOG_PROGRESS_STREAM_INFO);
                        }
                    }
                    return (true);
                // Downloads a stored track and then plays it. The play intent addressed to
                // AudioService carries the row, the player type, the playlist id, the manager's
                // action prefix, the title and a PendingIntent that reloads the saved playlist
                // file, so playback can start even if this screen is gone. Each PendingIntent gets
                // a new IdGenerator request code, so an earlier PendingIntent with an equal intent
                // is not reused in place of this one.
                case 11:
                    if (!(this.playlist == null))
                    {
                        AudioItem audioItem = this.playlist.getItem(position);
                        if ((audioItem != null) && (audioItem.isDownloadable()) && (!audioItem.trackType.isLiveStream()))
                        {
                            int uniqueId = IdGenerator.next();
                            Playlist cachePlaylist = playlist;
                            String cacheTitle = audioItem.title;
                            Intent fallbackIntent = new Intent("net.mivorio.dev260045.app515452.audio.action.PLAY",
                                    null, this, AudioService.class);
                            fallbackIntent.putExtra("net.mivorio.dev260045.app515452.extra.TRACK_INDEX", position);
                            fallbackIntent.putExtra("net.mivorio.dev260045.app515452.extra.PLAYER_TYPE", 3);
                            if (cachePlaylist != null)
                            {
                                fallbackIntent.putExtra("net.mivorio.dev260045.app515452.extra.PLAYLIST_ID",
                                        cachePlaylist.id);
                            }
                            fallbackIntent.putExtra("net.mivorio.dev260045.app515452.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio131355_PlaylistManager.getActionPrefix());
                            if ((cacheTitle != null) && (!cacheTitle.isEmpty()))
                            {
                                fallbackIntent.putExtra("net.mivorio.dev260045.app515452.extra.TITLE", cacheTitle);
                            }
                            fallbackIntent.putExtra("net.mivorio.dev260045.app515452.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(),
                                            Radio131355_PlaylistManager.createLoadIntent(this,
                                                    PLAYLIST_FILENAME), 0));
                            PendingIntent fallbackPendingIntent = PendingIntent.getService(this,
                                    uniqueId, fallbackIntent, 0);
                            if (fallbackPendingIntent == null)
                            {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                                return (true);
                            }
                            else
                            {
                                // A bound cache service is called directly. Otherwise a DOWNLOAD
                                // intent with autoplay set starts the cache service, and the same
                                // fallback PendingIntent goes along as the extra.
                                if (this.audioCacheService != null)
                                {
                                    this.audioCacheService.download(audioItem.uri, false, true,
                                            fallbackPendingIntent);
                                }
                                else
                                {
                                    Intent downloadIntent = new Intent("net.mivorio.dev260045.app515452.AudioCache.action.DOWNLOAD",
                                            null, this.getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("net.mivorio.dev260045.app515452.extra.FROM_URI",
                                            audioItem.uri);
                                    downloadIntent.putExtra("net.mivorio.dev260045.app515452.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("net.mivorio.dev260045.app515452.extra.AUTOPLAY_INTENT",
                                            fallbackPendingIntent);
                                    this.startService(downloadIntent);
                                }
                                eventName();
                                getActivityTitleForAnalytics();
                                return (true);
                            }
                        }
                    }
                    break;
                // Same download as above but with no playback afterwards; live streams and
                // non-downloadable items are skipped and fall through as consumed.
                case 12:
                    if (!(this.playlist == null))
                    {
                        AudioItem audioItem = this.playlist.getItem(position);
                        if ((audioItem != null) && (audioItem.isDownloadable()) && (!audioItem.trackType.isLiveStream()))
                        {
                            if (this.audioCacheService != null)
                            {
                                this.audioCacheService.downloadFile(audioItem.uri);
                            }
                            else
                            {
                                Intent intentDownload = new Intent("net.mivorio.dev260045.app515452.AudioCache.action.DOWNLOAD",
                                        null, this.getApplicationContext(), AudioCacheService.class);
                                intentDownload.putExtra("net.mivorio.dev260045.app515452.extra.FROM_URI", audioItem.uri);
                                intentDownload.putExtra("net.mivorio.dev260045.app515452.extra.AUTOPLAY", false);
                                this.startService(intentDownload);
                            }
                            return (true);
                        }
                    }
                    break;
                // Cancelling needs the bound cache service; no intent-based fallback is used here.
                case 13:
                    if (!(this.playlist != null && this.audioCacheService != null))
                        break;
                    AudioItem audioItem = this.playlist.getItem(position);
                    if (audioItem != null)
                    {
                        this.audioCacheService.cancelDownload(audioItem.uri);
                        return (true);
                    }
                    break;
                case 14:
                case 15:
                    this.playTrack(position);
                    String eventName = this.eventName();
                    String label = this.getActivityTitleForAnalytics();
                    return (true);
                // Pause and stop act only when the row is the current item of the list the service
                // holds, so a menu opened on another row cannot stop unrelated playback.
                case 16:
                    if (!(this.audioService != null && this.playlist != null &&
                            this.playlist.isSameAs(this.audioService.getPlaylist()) &&
                            this.playlist.isCurrentIndex(position)))
                        break;
                    this.audioService.playerType = 3;
                    this.audioService.setAutoResume(false);
                    Intent intent = new Intent(this.audioService.getPauseAction(), null, this,
                            this.audioService.getClass());
                    startService(intent);
                    return (true);
                case 17:
                    if (!(this.audioService != null && this.playlist != null &&
                            this.playlist.isSameAs(this.audioService.getPlaylist()) &&
                            this.playlist.isCurrentIndex(position)))
                        break;
                    this.audioService.playerType = 3;
                    this.audioService.setAutoResume(false);
                    intent = new Intent(this.audioService.getStopAction(), null, this,
                            this.audioService.getClass());
                    startService(intent);
                    return (true);
                // Rewinds a track's saved position. For the current item of the list being played,
                // the service position is reset and the cache progress set to 0. For any other row
                // only the cache progress is zeroed, which needs the cache service. done stays
                // false when nothing changed, so no redraw happens and the event still counts as
                // consumed.
                case 18:
                    if (this.audioService != null && this.playlist != null)
                    {
                        boolean done = false;
                        if (this.playlist.isSameAs(this.audioService.getPlaylist()) &&
                                this.playlist.isCurrentIndex(position))
                        {
                            this.audioService.playerType = 3;
                            this.audioService.setAutoResume(false);
                            this.audioService.resetPosition();
                            if (this.audioCacheService != null)
                                this.audioCacheService.setProgress2(playlist.getUri(position), 0);
                            done = true;
                        }
                        else
                        {
                            if (this.audioCacheService != null)
                            {
                                this.audioCacheService.setProgress2(playlist.getUri(position), 0);
                                done = true;
                            }
                        }
                        if (done)
                        {
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                                return (true);
                            }
                        }
                    }
                    break;
                // Deletes the cached copy, either by calling the bound cache service or through a
                // DELETE intent that starts it.
                case 19:
                    if (!(this.playlist == null))
                    {
                        audioItem = this.playlist.getItem(position);
                        if (audioItem != null)
                        {
                            if (this.audioCacheService != null)
                            {
                                this.audioCacheService.deleteCachedFile(audioItem.uri);
                            }
                            else
                            {
                                Intent intentDelete = new Intent("net.mivorio.dev260045.app515452.AudioCache.action.DELETE",
                                        null, this.getApplicationContext(), AudioCacheService.class);
                                intentDelete.putExtra("net.mivorio.dev260045.app515452.extra.FROM_URI", audioItem.uri);
                                this.startService(intentDelete);
                            }
                            return (true);
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            return (true);
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Builds the screen. In order it inflates the controls, wires the buttons and list, restores
     * saved dialog and title state, reads any auto-play request, and then gets a playlist. An
     * expandable list is loaded asynchronously by the manager, and any other list is built here
     * from resource arrays. The restore step must come before loading, because whether the info
     * dialog is being restored decides the cache age passed to loadPlaylist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio131355_activity_title);

        ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
        if (controlsStub != null)
        {
            // The stub is filled with the radio controls layout. An inflated id of -1 (View.NO_ID)
            // makes the inflated root keep its own id instead of taking a new one.
            controlsStub.setLayoutResource(R.layout.radio_controls);
            controlsStub.setInflatedId(-1);

            View controlsInflated = controlsStub.inflate();
            if (controlsInflated == null)
            {
                controlsStub.setVisibility(View.GONE);
            }
        }

        // The null checks allow the fields to be set already; the lookups run after the controls
        // are inflated so the buttons can be found.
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


        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == NO_ACCENT_COLOR)
            accentColor = AppInfo.getThemeColor(this);

        boolean restoringTrackInfo = false;
        // Keys read here must match the keys written in onSaveInstanceState. A restored
        // gettingTrackInfo means an info lookup was cut off, which both forces a fresh list load
        // and lets onPrepareDialog start the lookup again.
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            gettingTrackInfo = savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackInfo != null)
                restoringTrackInfo = true;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // The restored status goes through the private setTitle(String), which writes the
            // track-title view and not the window title.
            if (statusText != null)
                setTitle(statusText);

            showRefreshProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();

        // The auto-play request is read only on a fresh start, so rotating the screen does not
        // start the track again.
        if (intent != null && savedInstanceState == null)
        {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayFirst = false;

        // When the manager is not already saving or expanding, this screen starts the work itself.
        // A list whose resources need expansion is loaded from file with a maximum age of
        // 86,400,000 ms (1 × 24 × 60 × 60 × 1000, one day), or 0 when an info dialog is being
        // restored; the reply arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast. Any
        // other list is built here at once from the four resource arrays, with the saved shuffle
        // mode and repeat off.
        if (Radio131355_PlaylistManager.isSavingOrExpanding(this) == false)
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio131355_track_types,
                    R.array.Radio131355_track_files);
            if (playlistExpandable)
            {
                needRefreshAction = true;
                loadPlaylist((showingTrackInfo == true || restoringTrackInfo == true) ? 0L :
                        (long)(1 * 24 * 60 * 60) * 1000);
            }
            else
            {
                Playlist.Builder builder = new Playlist.Builder(this);

                builder.id = PLAYLIST_KEY;
                Playlist.Builder resourceBuilder = builder.addTracks(this,
                        R.array.Radio131355_track_files, R.array.Radio131355_track_titles,
                        R.array.Radio131355_track_descriptions, R.array.Radio131355_track_types);
                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleType();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.ownerClassName = getClass().getName();

                playlist = resourceBuilder.build();
                updatePlaylistView();
            }

        }
        else
        {
            // The manager is busy, so the result will arrive by broadcast. Only a fresh start
            // recomputes expandability, since a restart already restored it, and a running
            // expansion shows the spinner.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio131355_track_types,
                       R.array.Radio131355_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Radio131355_PlaylistManager.isExpanding(this))
                startRefreshSpinner();
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);      // volume buttons control music-stream

        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Records the screen rotation at creation; a display that cannot be found leaves -1.
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            lastRotation = display.getRotation();

        // With the sentinel passed in, the control tint comes from the toolbar theme.
        applyAccentColor(NO_ACCENT_COLOR);
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Builds each managed dialog once. The info dialog's content view is kept in trackInfoView for
     * onPrepareDialog and onSaveInstanceState, and both OK and cancel clear showingTrackInfo so
     * that state is not saved as open. Cancelling the progress dialog stops the lookup, clears the
     * pending item and removes the dialog so it is rebuilt fresh next time; with no running task
     * the cancel does nothing further.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id)
        {
        case DIALOG_TRACK_INFO:
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            return new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public final void onClick(DialogInterface dialog, int which)
                        {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public final void onCancel(DialogInterface dialog)
                        {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
        case DIALOG_PROGRESS_STREAM_INFO:
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
                @Override
                public final void onCancel(DialogInterface dialog)
                {
                    if (infoLoader != null)
                    {
                        infoLoader.cancel(true);
                        infoLoader = null;
                        gettingTrackInfo = null;
                        removeDialog(DIALOG_PROGRESS_STREAM_INFO);
                    }
                }
            });
            return progressDialog;
        default:
            return super.onCreateDialog(id);
        }
    }

    /**
     * Rebinds what onStop released. The playback service is bound with a START intent carrying
     * player type 3, and only when no bind is bound or pending. The cache service is bound when
     * not already bound. Each receiver is registered once and set to null in onStop, which lets
     * the next onStart register it again.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        streamMode = PodcastPreferences.getPlayerMode(this);

        if (serviceBinding == false && serviceBound == false)
        {
            serviceBinding = true;

            Intent intent = new Intent("net.mivorio.dev260045.app515452.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("net.mivorio.dev260045.app515452.extra.PLAYER_TYPE", 3);

            bindService(intent, serviceConnection, BIND_AUTO_CREATE);
        }
        if (!cacheBound)
        {
            bindService(new Intent("net.mivorio.dev260045.app515452.AudioCache.action.START", null, this,
                    AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }

        if (audioReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("net.mivorio.dev260045.app515452.broadcast.STATE_CHANGED");
            intentFilter.addAction("net.mivorio.dev260045.app515452.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("net.mivorio.dev260045.app515452.broadcast.POSITION_CHANGED");
            intentFilter.addAction("net.mivorio.dev260045.app515452.broadcast.TRACK_CHANGED");
            intentFilter.addAction("net.mivorio.dev260045.app515452.broadcast.ERROR");
            // Local broadcasts match on the DEFAULT category here, so the senders' intents must
            // carry that category or carry none at all.
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                broadcastManager.registerReceiver(audioReceiver, intentFilter);
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("net.mivorio.dev260045.app515452.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("net.mivorio.dev260045.app515452.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
        }

        if (playlistReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("net.mivorio.dev260045.app515452.Radio131355.PlaylistManager.broadcast.PLAYLIST_LOADED");

            intentFilter.addAction("net.mivorio.dev260045.app515452.Radio131355.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("net.mivorio.dev260045.app515452.Radio131355.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("net.mivorio.dev260045.app515452.Radio131355.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("net.mivorio.dev260045.app515452.Radio131355.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
        }

        // Until the service connects audioService is null and this does nothing;
        // onServiceConnected repeats it.
        updatePlaybackUi();
    }

    /**
     * When the screen returns from the background with an expandable list, it follows the
     * manager's status. A list that was expanded is expanded again, and a saved one is reloaded
     * with the one-day (86,400,000 ms) maximum age.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable == true)
        {
            AdManager.onActivityRestart();

            PlaylistStatus status = Radio131355_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED)
                startPlaylistExpand();
            else if (status == PlaylistStatus.SAVED)
                loadPlaylist(86400000L);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * Marks that the activity is being recreated for a configuration change; onPause sets the flag
     * back to false.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles the toolbar menu. The shuffle entries keep handled false, so the superclass also
     * receives them after the mode is changed. The repeat entries count as handled only when a
     * playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;

        switch (item.getItemId())
        {
            case R.id.refresh:

                // The scroll position and player state are saved before the list is rebuilt, so
                // the new list can open where the old one was.
                savePlaybackState();
                startPlaylistExpand();
                String eventName = eventName();
                String label = getActivityTitleForAnalytics();

                handled = true;
                break;

            case R.id.stop:
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            // Share text prefers the service's now-playing text when the service is active. For
            // example, now-playing "Song A" on a remote item gives the listening_to format filled
            // with "Song A", then a space and the item's uri. If the service is not active, the
            // playlist's current item is described by buildListeningText, and an empty result
            // falls back to the app name.
            case R.id.share:
                String text = "";
                if (audioService != null && audioService.isActive())
                {
                    String itemText = audioService.getNowPlayingText();
                    if (itemText != null && itemText.length() > 0 &&
                            !itemText.equals(getString(R.string.no_track)))
                    {
                        text = getString(R.string.listening_to, itemText);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null)
                    {
                        if (audioItem.isRemote())
                        {
                            if (text.length() > 0)
                                text += " ";
                            text += audioItem.uri;
                        }
                    }
                }
                else if (playlist != null)
                {
                    int index = playlist.getCurrentIndex();
                    if (index != -1)
                    {
                        AudioItem audioItem = playlist.getCurrentItem();
                        text = buildListeningText(audioItem);
                    }
                }

                if (text.length() == 0)
                {
                    text = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(shareIntent);

                handled = true;
                break;
        }

        if (handled == false)
        {
            return (super.onOptionsItemSelected(item) ? true : false);
        }
        else
            return (true);

    }

    /**
     * The result of the runtime storage request. On a grant the pending row is used with the sound
     * type its request code stands for; a denial does nothing. The pending fields are cleared in
     * every case, including request codes handled by the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
               int[] grantResults)
    {
        switch (requestCode)
        {
        case REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                setSound(pendingRequestIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        case REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                setSound(pendingRequestIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        case REQUEST_WRITE_EXTERNAL_STORAGE_ALARM:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                setSound(pendingRequestIndex, RingtoneManager.TYPE_ALARM);
            }
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }

        pendingRequestCode = -1;
        pendingRequestIndex = -1;
    }

    /**
     * Return from the system write-settings screen. The request resumes only if the permission is
     * now held and both pending values are still set; otherwise they are cleared so a later result
     * cannot act on a stale request.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == REQUEST_WRITE_SETTINGS)
        {
            if (canWriteSettings())
            {
                if (pendingRequestCode != -1 && pendingRequestIndex != -1)
                {
                    handleSetAsPermission(pendingRequestCode, pendingRequestIndex);
                }
            }
            else
            {
                pendingRequestCode = -1;
                pendingRequestIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Saves the info-dialog text, lookup state and refresh flags under the keys onCreate reads.
     * The scroll offset is saved only while the dialog is showing and its view exists; otherwise
     * the last stored offset is not written.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (gettingTrackInfo != null)
            outState.putParcelable("GettingTrackInfo", gettingTrackInfo);

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo == true && trackInfoView != null)
        {
            View scrollViewLayout = trackInfoView.findViewById(R.id.scrollview);
            if (scrollViewLayout != null)
            {
                trackInfoScrollY = scrollViewLayout.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);
        outState.putBoolean("StartProgressWhenActionReady", showRefreshProgress);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }


    /**
     * Runs each time a managed dialog is shown. For the info dialog it fills the view from the
     * track fields. For the progress dialog it starts the lookup for gettingTrackInfo.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
        case DIALOG_TRACK_INFO:
            // Each optional section is a heading, a separator line and a text view, and all three
            // are shown or hidden together. The title is always shown, with a placeholder string
            // when it is empty.
            if (showingTrackInfo == true && trackInfoView != null)
            {
                View view = trackInfoView.findViewById(R.id.title_text);
                if (view != null)
                {
                    ((TextView)view).setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ?
                            trackInfoTitle : getString(R.string.track_has_no_title));
                }

                view = trackInfoView.findViewById(R.id.artist_heading);
                View headingLine = trackInfoView.findViewById(R.id.artist_line);
                TextView textView = (TextView)trackInfoView.findViewById(R.id.artist_text);

                if (trackArtist != null && trackArtist.length() > 0)
                {
                    if (view != null)
                        view.setVisibility(View.VISIBLE);
                    if (headingLine != null)
                        headingLine.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(trackArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (view != null)
                        view.setVisibility(View.GONE);
                    if (headingLine != null)
                        headingLine.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                view = trackInfoView.findViewById(R.id.album_heading);
                headingLine = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView)trackInfoView.findViewById(R.id.album_text);

                if (trackAlbum != null && trackAlbum.length() > 0)
                {
                    if (view != null)
                        view.setVisibility(View.VISIBLE);
                    if (headingLine != null)
                        headingLine.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(trackAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (view != null)
                        view.setVisibility(View.GONE);
                    if (headingLine != null)
                        headingLine.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                view = trackInfoView.findViewById(R.id.year_heading);
                headingLine = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView)trackInfoView.findViewById(R.id.year_text);

                if (trackYear != null && trackYear.length() > 0)
                {
                    if (view != null)
                        view.setVisibility(View.VISIBLE);
                    if (headingLine != null)
                        headingLine.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(trackYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (view != null)
                        view.setVisibility(View.GONE);
                    if (headingLine != null)
                        headingLine.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                view = trackInfoView.findViewById(R.id.shoutcast_heading);
                headingLine = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackShoutcast != null && trackShoutcast.length() > 0)
                {
                    if (view != null)
                        view.setVisibility(View.VISIBLE);
                    if (headingLine != null)
                        headingLine.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(trackShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (view != null)
                        view.setVisibility(View.GONE);
                    if (headingLine != null)
                        headingLine.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                view = trackInfoView.findViewById(R.id.description_heading);
                headingLine = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView)trackInfoView.findViewById(R.id.description_text);

                // The saved scroll offset is applied only when a description is present. The
                // scrollTo call is posted so it runs after the text is laid out; called at once,
                // it would clamp against the old content height.
                if (trackDescription != null && trackDescription.length() > 0)
                {
                    if (view != null)
                        view.setVisibility(View.VISIBLE);
                    if (headingLine != null)
                        headingLine.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(trackDescription);
                        textView.setVisibility(View.VISIBLE);

                        final ScrollView scrollView =
                                (ScrollView)trackInfoView.findViewById(R.id.scrollview);

                        if (scrollView != null)
                        {
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public final void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (view != null)
                        view.setVisibility(View.GONE);
                    if (headingLine != null)
                        headingLine.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
            }
            break;

        // Picks the lookup for the pending item. A live stream whose URL is not lastBadHtml is
        // queried with a StreamInfoTask, and one that equals it shows the dialog at once with
        // empty station info. A stored asset is read by an AssetInfoTask. Anything else is read by
        // a MetadataTask on its uri. With no pending item, an error step is posted instead.
        case DIALOG_PROGRESS_STREAM_INFO:
            if (gettingTrackInfo != null)
            {
                final AudioItem item = gettingTrackInfo;
                boolean isRemote = item.trackType.isLiveStream();

                if (isRemote)
                {
                    // Live stream
                    if (isNewHtml(item.uri))
                    {
                        this.gettingTrackInfo = item;

                        // The screen's own listener stays; Radio131355StreamInfoListener, which
                        // also marks a failed stream, is used.
                        StreamInfoTaskReceiver listener = new StreamInfoTaskReceiver()
                        {
                            @Override
                            public final void onComplete(StreamInfoTask task, StationInfo stationInfo)
                            {
                                showTrackInfo(item, stationInfo);
                            }

                            @Override
                            public final void onError(StreamInfoTask task)
                            {
                                showTrackInfo(item, null);
                            }
                        };

                        infoLoader = new StreamInfoTask(new Radio131355StreamInfoListener(this, item));
                        ((StreamInfoTask)infoLoader).execute(item.uri);
                    }
                    else
                    {
                        showTrackInfo(item, StationInfo.empty());
                    }

                    return;
                }


                this.gettingTrackInfo = item;

                // The screen's own listener stays; Radio131355TrackInfoLoadedCallback, which shows
                // the track's tags, is used.
                MetadataReceiver inlineListener = new MetadataReceiver()
                {
                    @Override
                    public final void onComplete(TrackInfoTask<?, ?> task, AudioInfo audioInfo)
                    {
                        gettingTrackInfo = null;
                        infoLoader = null;

                        if (handler != null)
                        {
                            handler.post(new Runnable()
                            {
                                @Override
                                public final void run()
                                {
                                    removeDialog(DIALOG_PROGRESS_STREAM_INFO);
                                    showToast(item.uri);
                                }
                            });
                        }
                    }

                    @Override
                    public final void onError(TrackInfoTask<?, ?> task)
                    {
                        gettingTrackInfo = null;
                        infoLoader = null;

                        if (handler != null)
                            handler.post(new Runnable()
                            {
                                @Override
                                public final void run()
                                {
                                    removeDialog(DIALOG_PROGRESS_STREAM_INFO);
                                    showToast(item.uri);
                                }
                            });
                    }
                };
                MetadataReceiver listener = new Radio131355TrackInfoLoadedCallback(this, item);

                if (item.isAsset())
                {
                    infoLoader = new AssetInfoTask(listener);
                    try
                    {
                        // Asset paths are relative to the playlist folder when one is set; for
                        // example folder "radio" and uri "a.mp3" open "radio/a.mp3" in the app's
                        // assets.
                        String url = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        if (folder != null && !"".equals(folder))
                        {
                            url = folder + "/" + url;
                        }
                        ((AssetInfoTask)infoLoader).execute(new AssetFileDescriptor[]
                            {this.getAssets().openFd(url)});
                    }
                    catch (IOException e)
                    {
                        // If the asset cannot be opened, both lookup fields are cleared, so
                        // neither a cancel nor a restored state acts on the failed lookup, and a
                        // step is posted that shows the item's own info.
                        e.printStackTrace();
                        infoLoader = null;
                        gettingTrackInfo = null;

                        if (handler != null)
                        {
                            // The screen's own step stays; Radio131355DefaultTrackInfoRunnable,
                            // which shows the track's own info, is used.
                            Runnable inlineStep = new Runnable()
                            {
                                @Override
                                public final void run()
                                {
                                    removeDialog(DIALOG_PROGRESS_STREAM_INFO);
                                    showToast(item.uri);
                                }
                            };
                            handler.post(new Radio131355DefaultTrackInfoRunnable(this, item));
                        }
                        return;
                    }
                }
                else
                {
                    infoLoader = new MetadataTask(listener);
                    ((MetadataTask)infoLoader).execute(item.uri);
                    return;
                }

            }
            else
            {
                if (handler != null)
                {
                    // The screen's own step stays; Radio131355TrackInfoErrorRunnable, which says
                    // the info could not be had, is used.
                    Runnable inlineStep = new Runnable()
                    {
                        @Override
                        public final void run()
                        {
                            removeDialog(DIALOG_PROGRESS_STREAM_INFO);
                            Toast.makeText(Radio131355.this, R.string.track_has_no_title,
                                    Toast.LENGTH_LONG).show();
                        }
                    };
                    this.handler.post(new Radio131355TrackInfoErrorRunnable(this));
                }
            }
            break;
        }
    }


    /** The lookup has ended: a later cancel of the progress dialog has nothing to stop. */
    void clearInfoLoader()
    {
        infoLoader = null;
    }

    /** The track being looked up has its answer: a restored screen starts no lookup again. */
    void clearGettingTrackInfo()
    {
        gettingTrackInfo = null;
    }

    /** A newly filled info dialog opens at its top. */
    void resetTrackInfoScroll()
    {
        trackInfoScrollY = 0;
    }

    /**
     * The completion path for stream lookups. The lookup fields are cleared at once, so a cancel
     * arriving now does nothing. The dialog swap is posted to the main thread: the progress dialog
     * is removed, the fields are filled, the scroll offset is reset, and the info dialog is shown.
     */
    void showTrackInfo(final AudioItem audioItem, final StationInfo stationInfo)
    {
        infoLoader = null;
        gettingTrackInfo = null;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    removeDialog(DIALOG_PROGRESS_STREAM_INFO);
                    fillTrackInfo(audioItem, stationInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * With real station info, where empty() is checked by identity, the title gets the song title
     * after a blank line. For example, "Station" and song "Tune" give "Station", two line
     * separators, then "Tune". The Shoutcast text lists status, current and unique listeners,
     * peak, maximum and bitrate, one per line, with online shown for any non-zero server status.
     * Artist, album and year are always cleared here, so the dialog hides those sections.
     */
    private void fillTrackInfo(AudioItem audioItem, StationInfo stationInfo)
    {
        if (stationInfo != null && stationInfo != StationInfo.empty())
        {
            String lineSeparator = System.getProperty("line.separator");
            trackInfoTitle = audioItem.title;

            if (stationInfo.getSongTitle().length() > 0)
                trackInfoTitle += lineSeparator + lineSeparator + stationInfo.getSongTitle();

            StringBuilder builder = new StringBuilder();
            builder.append(getString(stationInfo.serverStatus != 0 ? R.string.metadata_status_online :
                    R.string.metadata_status_offline));

            builder.append(lineSeparator);
            builder.append(getString(R.string.metadata_current_listeners,
                    Integer.valueOf(stationInfo.currentListeners), Integer.valueOf(stationInfo.uniqueListeners)));

            builder.append(lineSeparator);
            builder.append(getString(R.string.metadata_peak_listeners, Integer.valueOf(stationInfo.peakListeners)));

            builder.append(lineSeparator);
            builder.append(getString(R.string.metadata_max_listeners, Integer.valueOf(stationInfo.maxListeners)));

            builder.append(lineSeparator);
            builder.append(getString(R.string.metadata_bitrate, Integer.valueOf(stationInfo.bitrate)));

            trackShoutcast = builder.toString();
        }
        else
        {
            trackInfoTitle = audioItem.title;
            trackShoutcast = "";
        }
        trackArtist = "";
        trackAlbum = "";
        trackYear = "";
        trackDescription = audioItem.description;
    }


    /**
     * Reuses one Toast, so quick calls replace the text shown instead of queueing more toasts.
     * Null or empty text is ignored.
     */
    private void showToast(String text)
    {
        if (text != null && text.length() > 0)
        {
            if (this.toast == null)
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (this.toast != null)
            {
                this.toast.setText(text);
                this.toast.show();
            }
        }
    }

    /**
     * A null URL never counts as new, so it never starts a stream lookup.
     */
    private boolean isNewHtml(String url)
    {
        return url != null && !url.equals(this.lastBadHtml);
    }

    /**
     * The pause button is shown only while the service is playing this screen's list. Playback of
     * any other list shows the play button, since pressing play would switch lists.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        boolean isPlayingCurrent = isPlaying && isPlayingCurrentPlaylist();

        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);

        if (playButton != null)
        {
            if (isPlayingCurrent)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);

        if (pauseButton != null)
        {
            if (isPlayingCurrent)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }


    /**
     * True whenever the bound service holds a list with the same content as this one, whatever its
     * playback state. Broadcast handling and the prev and next buttons are gated on it.
     */
    private boolean isPlayingCurrentPlaylist()
    {
        return (audioService != null) && (playlist != null) &&
                (playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * Saving here means the scroll position and track are stored even if the process is later
     * killed without onStop.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        savePlaybackState();

        retainingConfig = false;
    }

    /**
     * Share is forced into the action bar when visible. Refresh stays only for expandable lists,
     * and its menu item is kept so the spinner helpers can expand or collapse it. A spinner
     * requested before the menu existed starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareVisible)
        {
            MenuItem actionItem = menu.findItem(R.id.share);
            if (actionItem != null)
            {
                actionItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (actionItem != null)
                {
                    actionItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    actionItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction)
        {
            refreshItem = menu.findItem(R.id.refresh);

            if (showRefreshProgress)
                startRefreshSpinner();
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return (super.onCreateOptionsMenu(inflater, menu, false));
    }

    private void setCurrentTime(String time)
    {
        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(time);
    }

    /**
     * Sets the mode on both the local list and the service's list, since they can be different
     * objects, and saves its enum name under PLAYLIST_MODE. commit writes synchronously, so
     * getShuffleType reads the new value at once.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String notifyText)
    {
        if (playlist != null)
            playlist.shuffleMode = mode;

        Playlist audioPlaylist = null;
        if (audioService != null)
            audioPlaylist = audioService.getPlaylist();

        if (audioPlaylist != null)
            audioPlaylist.shuffleMode = mode;

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (notifyText != null && notifyText.length() > 0)
        {
            showToast(notifyText);
        }
    }

    /**
     * The service gets the mode through its setter and the local list through its field. The enum
     * name is saved under REPEAT_MODE for getRepeatType.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String notifyText)
    {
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

        if (notifyText != null && notifyText.length() > 0)
        {
            showToast(notifyText);
        }
    }

    /**
     * Attaches the current list to the RecyclerView. The adapter is created once and later only
     * has its list swapped. After that the cache sync starts, the saved scroll row is restored
     * (row 0 when none was saved), and any pending auto-play request is carried out.
     */
    private void updatePlaylistView()
    {
        if (recyclerView == null)
            return;

        PlaylistAdapter adapter;
        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_radio131355));
        }
        else
        {
            adapter = (PlaylistAdapter)recyclerView.getAdapter();

            if (adapter != null)
                adapter.setPlaylist(playlist);
        }
        startCacheSync();
        SharedPreferences pref = getPreferences(MODE_PRIVATE);
        if (pref != null)
        {
            int index = pref.getInt(STATE_LIST_INDEX, 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(index);
        }

        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                boolean isSameList = playlist.isSameAs(audioService.getPlaylist());
                // Auto-play starts only when the service is stopped, or is paused on a different
                // list, so current playback of this list is not restarted.
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isSameList))
                {
                    playTrack(autoPlayTrack);
                }
                // The request is dropped even when the check above declined to play, so it runs at
                // most once.
                autoPlayTrack = -1;
            }
            else if (!autoPlayFirst)
            {
                return;
            }
            else
            {
                boolean isSameList = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isSameList))
                {
                    playTrack(0);
                }
            }
            autoPlayFirst = false;
        }
    }

    private SharedPreferences getPrefs()
    {
        // Mode 0 is MODE_PRIVATE. Shuffle and repeat modes are kept in this named file, while
        // scroll position and track go to the activity's own preferences.
        return this.getSharedPreferences("net.mivorio.dev260045.app515452.AudioActivity", 0);
    }

    private Playlist.ShuffleMode getShuffleType()
    {
        // The mode that setShuffleMode saved under PLAYLIST_MODE; without one, the playlist's, then
        // the service's, then SEQUENTIAL.
        String savedMode = getPrefs().getString("PLAYLIST_MODE", null);
        // valueOf throws IllegalArgumentException for a saved name that no longer matches a
        // constant, so renaming a ShuffleMode constant changes what older saved values do.
        Playlist.ShuffleMode shuffleType = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
        if (shuffleType == null)
        {
            if (playlist != null)
                shuffleType = playlist.shuffleMode;
            else if (audioService != null)
                shuffleType = audioService.getShuffleMode();
            else
                shuffleType = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return (shuffleType);
    }

    /** The mode that setRepeatMode saved under REPEAT_MODE, or OFF. */
    private Playlist.RepeatMode getRepeatType()
    {
        String savedMode = getPrefs().getString("REPEAT_MODE", null);
        // As with shuffle, a saved name that matches no RepeatMode constant makes valueOf throw.
        return savedMode != null ? Playlist.RepeatMode.valueOf(savedMode) : Playlist.RepeatMode.OFF;
    }

    /**
     * Brings the cache records in line with the list, once both the list and the cache service are
     * there.
     */
    private void startCacheSync()
    {
        if (playlist != null && audioCacheService != null)
        {
            // Only one sync runs at a time: the previous one is cancelled before a new task, which
            // holds this activity, is started.
            if (cacheSyncTask != null)
                cacheSyncTask.cancel(true);
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = this;
            cacheSyncTask.execute();
        }
    }



    /**
     * Stores the first fully visible row, with NO_POSITION (-1) becoming 0 when no row is fully
     * visible, and also the list's player state name and current index. commit writes
     * synchronously, which matters because onPause can be the last callback before the process
     * ends.
     */
    private void savePlaybackState()
    {
        if (layoutManager != null)
        {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION)
                index = 0;
            SharedPreferences pref = getPreferences(MODE_PRIVATE);
            if (pref != null)
            {
                SharedPreferences.Editor editor = pref.edit();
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
     * Asks the user before opening the system screen for the write-settings permission. OK opens
     * that screen for this package with REQUEST_WRITE_SETTINGS as the result code, and
     * onActivityResult resumes from there. Cancel, the negative button or dismissing the dialog
     * clears the pending request.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int index)
    {
        pendingRequestCode = requestCode;
        // The field holds the playlist position of the item to use as a
        // sound. onRequestPermissionsResult hands it to setSound as the index.
        pendingRequestIndex = index;

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
        {
            @Override
            public final void onCancel(DialogInterface dialogInterface)
            {
                pendingRequestCode = -1;
                pendingRequestIndex = -1;
            }
        };

        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener()
        {
            @Override
            public final void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                case DialogInterface.BUTTON_POSITIVE:
                    Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                    intent.setData(Uri.parse("package:net.mivorio.dev260045.app515452"));
                    startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                default:
                    pendingRequestCode = -1;
                    pendingRequestIndex = -1;
                    break;
                }
            }
        };

        String message = getString(R.string.write_settings_permission_request);
        showPermissionDialog(message, clickListener, cancelListener);
    }

    /**
     * The same click listener serves both buttons and tells them apart by the which argument; the
     * cancel listener covers back presses and taps outside the dialog.
     */
    private void showPermissionDialog(String message,
            DialogInterface.OnClickListener clickListener,
            DialogInterface.OnCancelListener cancelListener)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message);

        builder.setPositiveButton(android.R.string.ok, clickListener);
        builder.setNegativeButton(android.R.string.cancel, clickListener);
        builder.setOnCancelListener(cancelListener);

        builder.create().show();
    }

    /**
     * Refreshes the controls only while the service holds this list. The title is loaded only
     * while titleText is null, which happens on first use and after playTrack or onStop clears it.
     * A position of -1 shows "0:00". While playing, progressRunnable is scheduled one second (1000
     * ms) later and keeps itself going from there.
     */
    private void updatePlaybackUi()
    {
        if (audioService != null && isPlayingCurrentPlaylist())
        {
            if (audioService.isActive())
            {
                if (titleText == null)
                {
                    setTitle(audioService.getNowPlayingText());
                }

                int currentTime = audioService.getPosition();
                if (currentTime != -1)
                {
                    String timeString = TimeFormatter.format(currentTime);
                    setCurrentTime(timeString);
                }
                else
                {
                    setCurrentTime("0:00");
                }

                if (audioService.isPlaying() && currentTimeView != null)
                {
                    currentTimeView.postDelayed(progressRunnable, 1000L);
                }
            }
            else
            {
                setCurrentTime("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * The seek bar is looked up again if needed because onStop sets the field to null.
     */
    private void resetSeekBar()
    {
        if (seekBar == null)
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);

        setCurrentTime("0:00");
    }

    /**
     * Stopping the timer alone can leave the time view in its invisible phase, so it is also made
     * visible again.
     */
    private void resetBlink()
    {
        if (blinkTimer != null && currentTimeView != null)
        {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("net.mivorio.dev260045.app515452.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("net.mivorio.dev260045.app515452.SetRingtoneService.ERROR".equals(action))
            {
            }

        }
    }

    /**
     * Takes playlist results from the manager. Loaded and expanded lists replace the local list,
     * get the saved repeat and shuffle modes, and go to the service through applyPlaylist. A
     * missing saved list triggers an expansion. Saved lists and load or save errors need no
     * action. An expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            boolean isPlayingThisList = false;
            String action = intent.getAction();
            if ("net.mivorio.dev260045.app515452.Radio131355.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Decided before the list is replaced: the screen is treated as playing this list
                // when the service has no list or a list with the same content as the old one. If
                // so, the new object is set on the service afterwards as well.
                isPlayingThisList = audioService != null && (null == audioService.getPlaylist() ||
                        audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = getRepeatType();

                Playlist.ShuffleMode shuffleMode = getShuffleType();

                Playlist temp = Radio131355_PlaylistManager.getCurrentPlaylist();
                if (temp != null)
                {
                    playlist = temp;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    applyPlaylist(playlist);
                    updatePlaylistView();
                    // A loaded list is saved again straight away. An expanded list is not saved
                    // here, because startPlaylistExpand asks the manager to save after expanding.
                    savePlaylistToDisk();

                    if (isPlayingThisList)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updatePlaybackUi();

                    if (audioService != null && isPlayingCurrentPlaylist() &&
                            audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        if (blinkTimer != null)
                        {
                            blinkTimer.start();
                        }
                    }

                }
            }
            else if ("net.mivorio.dev260045.app515452.Radio131355.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                startPlaylistExpand();
            }
            else if ("net.mivorio.dev260045.app515452.Radio131355.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                isPlayingThisList = audioService != null && (null == audioService.getPlaylist() ||
                        audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = getRepeatType();

                Playlist.ShuffleMode shuffleMode = getShuffleType();

                Playlist temp = Radio131355_PlaylistManager.getCurrentPlaylist();
                if (temp != null)
                {
                    playlist = temp;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    applyPlaylist(playlist);
                    updatePlaylistView();
                    if (isPlayingThisList)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The spinner stops even when the manager returned no list, so a failed expansion
                // does not leave it running.
                stopRefreshSpinner();
            }
            else if ("net.mivorio.dev260045.app515452.Radio131355.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
                return;
            }
            else if ("net.mivorio.dev260045.app515452.Radio131355.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusState = intent.getStringExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.STATUS");
                if (statusState != null)
                {
                    // valueOf throws for a missing constant name; the null check only covers a
                    // missing extra.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusState);

                    switch (status)
                    {
                    case ERROR_LOADING:
                    case ERROR_SAVING:
                        return;
                    case ERROR_EXPANDING:
                        stopRefreshSpinner();
                        return;
                    default:
                        return;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Updates the controls from playback broadcasts, but only while the service holds this
     * screen's list, so playback from another list does not change these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist())
            {
                return;
            }

            if ("net.mivorio.dev260045.app515452.broadcast.STATE_CHANGED".equals(action))
            {
                String stateName = intent.getStringExtra("net.mivorio.dev260045.app515452.extra.STATE");
                intent.getIntExtra("net.mivorio.dev260045.app515452.extra.PLAYER_TYPE", 0);
                // The state arrives as an enum name. A missing extra makes valueOf throw
                // NullPointerException, and an unknown name makes it throw
                // IllegalArgumentException.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state)
                {
                case Preparing:
                    if (audioService != null)
                        setTitle(audioService.getNowPlayingText());

                    updatePlayPauseButtons(true);
                    resetBlink();
                    if (seekBar != null)
                        seekBar.setProgress(0);
                    setCurrentTime("0:00");
                    break;
                // On stop the seek bar and time reset. The title is blanked unless it already
                // shows the "no track" string, so that placeholder stays visible.
                case Stopped:
                    resetSeekBar();
                    updatePlayPauseButtons(false);
                    resetBlink();

                    if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                    {
                        setTitle("");
                    }
                    break;
                case Playing:
                    updatePlaybackUi();
                    updatePlayPauseButtons(true);
                    resetBlink();
                    break;
                case Paused:
                    updatePlayPauseButtons(false);
                    if (blinkTimer != null)
                        blinkTimer.start();
                    break;
                default:
                    break;
                }

                // The rows are redrawn after every state change, since they show which track is
                // playing.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
                return;
            }
            else if ("net.mivorio.dev260045.app515452.broadcast.POSITION_CHANGED".equals(action))
            {
                // The seek position extra defaults to 0 and is shown both on the seek bar, when
                // present, and as formatted time.
                int progress;
                if (seekBar != null)
                {
                    progress = intent.getIntExtra("net.mivorio.dev260045.app515452.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(progress);
                    setCurrentTime(TimeFormatter.format(progress));
                }
                else
                {
                    progress = intent.getIntExtra("net.mivorio.dev260045.app515452.extra.SEEK_POSITION", 0);
                    setCurrentTime(TimeFormatter.format(progress));
                }
                return;
            }
            else if ("net.mivorio.dev260045.app515452.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String artistTitle = intent.getStringExtra("net.mivorio.dev260045.app515452.extra.NOW_PLAYING_TEXT");

                // An empty now-playing text shows the "no track" string. Text that arrives while
                // the service is stopped and the title shows something else blanks the title
                // instead, matching the Stopped handling above.
                if (artistTitle == null || artistTitle.length() == 0)
                    artistTitle = getString(R.string.no_track);
                else if (audioService != null &&
                        audioService.getState() == AudioService.PlaybackState.Stopped &&
                        (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))))
                    artistTitle = "";
                setTitle(artistTitle);
                return;
            }
            else if ("net.mivorio.dev260045.app515452.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("net.mivorio.dev260045.app515452.broadcast.ERROR".equals(action))
            {
                String errorMessage = intent.getStringExtra("net.mivorio.dev260045.app515452.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                    setTitle(errorMessage);
            }
        }
    }

    /**
     * Because this overload takes a String, calls with a String argument resolve here rather than
     * to Activity.setTitle(CharSequence). They write the track-title view and record statusText
     * for saving, and the window title is not changed.
     */
    private void setTitle(String text)
    {
        this.statusText = text;
        if (this.titleText == null)
            this.titleText = (TextView)findViewById(R.id.track_title);
        if (this.titleText != null) {
            this.titleText.setText(text);
        }
    }

    /**
     * Builds "listening to" text from the item's metadata. For example, title "Song", artist "A",
     * no album and year "1999" give "Song (A, 1999)", and a remote item adds a space and its uri.
     * An empty title falls back to the uri alone, with nothing appended twice, and a null item
     * gives an empty title. The result is always passed through the listening_to format.
     */
    private String buildListeningText(AudioItem item)
    {
        String title = "";
        if (item != null)
        {
            title = item.title;
            if (title != null && title.length() > 0)
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear)
                {
                    title += " (";

                    if (hasArtist)
                    {
                        title += artist;
                        if (hasAlbum)
                            title += ", " + album;
                        if (hasYear)
                            title += ", " + year;
                    }
                    else if (hasAlbum)
                    {
                        title += album;
                        if (hasYear)
                            title += ", " + year;
                    }
                    else if (hasYear)
                    {
                        title += year;
                    }

                    title += ")";
                }
                if (item.isRemote())
                {
                    if (title.length() > 0)
                        title += " ";
                    title += item.uri;
                }
            }
            else
            {
                String url = item.uri;
                if (url != null && url.length() > 0)
                    title = item.uri;
                else
                    title = "";
            }
        }
        else
        {
            title = "";
        }
        return (getString(R.string.listening_to, title));
    }

    /**
     * Second step of a "set as sound" request. Without the storage permission, the request either
     * goes through a rationale dialog, whose OK asks again with pendingRequestCode, or is asked
     * for directly; the answer arrives in onRequestPermissionsResult. With the permission, the
     * sound is set now and the pending fields are cleared.
     */
    private void handleSetAsPermission(final int requestCode, final int index)
    {
        pendingRequestCode = requestCode;
        pendingRequestIndex = index;

        int permission = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permission != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface)
                    {
                        pendingRequestCode = -1;
                        pendingRequestIndex = -1;
                    }
                };

                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                        case DialogInterface.BUTTON_POSITIVE:
                            ActivityCompat.requestPermissions(Radio131355.this, new String[] {Manifest.
                                    permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingRequestCode = -1;
                            pendingRequestIndex = -1;
                            break;
                        }
                    }
                };

                String message = getString(R.string.file_save_permission_request);
                showPermissionDialog(message, clickListener, cancelListener);
                return;
            }

            ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.
                    WRITE_EXTERNAL_STORAGE}, requestCode);
            return;
        }

        switch (requestCode)
        {
        case REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE:
            setSound(index, RingtoneManager.TYPE_RINGTONE);
            break;
        case REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION:
            setSound(index, RingtoneManager.TYPE_NOTIFICATION);
            break;
        case REQUEST_WRITE_EXTERNAL_STORAGE_ALARM:
            setSound(index, RingtoneManager.TYPE_ALARM);
            break;
        }

        pendingRequestCode = -1;
        pendingRequestIndex = -1;
    }


    /**
     * Checks run in order: external storage must be mounted ("mounted" is
     * Environment.MEDIA_MOUNTED), the playlist must exist, the row must be valid, the item must
     * not be a live stream, and a ringtone needs a phone radio. The item, playlist folder and
     * sound type are then handed to SetRingtoneService, which answers with local broadcasts.
     */
    private void setSound(int index, int type)
    {
        if ("mounted".equals(Environment.getExternalStorageState()))
        {
            if (playlist != null)
            {
                AudioItem item = null;
                if (playlist.isValidIndex(index))
                    item = playlist.getItem(index);
                if (item != null)
                {
                    if (item.trackType.isLiveStream())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    }

                    boolean phoneAvailable = isPhoneAvailable();

                    if (!phoneAvailable && type == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    final Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("net.mivorio.dev260045.app515452.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("net.mivorio.dev260045.app515452.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("net.mivorio.dev260045.app515452.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types used by the request codes are accepted; any other value
     * throws.
     */
    private String getSoundTypeName(int type)
    {
        switch (type)
        {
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
     * Without a TelephonyManager the device is treated as having a phone, so the ringtone entry
     * stays allowed.
     */
    private boolean isPhoneAvailable()
    {
        boolean available = true;
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        if (telephonyManager != null)
            available = telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;

        return (available);
    }

    /**
     * Before API 23 (M) the write-settings permission is granted at install time, so there is
     * nothing to check.
     */
    private boolean canWriteSettings()
    {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            canWrite = Settings.System.canWrite(this);

        return (canWrite);
    }

    /**
     * Releases what onStart acquired. It saves an expandable list when the manager is idle,
     * cancels the cache sync, unbinds both services and clears their flags, and unregisters the
     * receivers. The title and seek bar fields are set to null so they are looked up again after
     * the restart.
     */
    @Override
    protected void onStop()
    {
        super.onStop();
        if (playlistExpandable == true && Radio131355_PlaylistManager.isSavingOrExpanding(this) == false)
            savePlaylistToDisk();

        if (this.cacheSyncTask != null)
        {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        if (this.serviceBound)
        {
            unbindService(this.serviceConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }
        if (this.cacheBound)
        {
            unbindService(this.cacheConnection);
            this.cacheBound = false;
        }

        if (this.audioReceiver != null)
        {
            broadcastManager.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }
        if (this.ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }

        this.titleText = null;
        this.seekBar = null;

        stopRefreshSpinner();
    }

    private void stopRefreshSpinner()
    {
        if (refreshItem != null)
            MenuItemCompat.collapseActionView(refreshItem);
        showRefreshProgress = false;
    }

    /**
     * Expands the refresh item into its action view when the menu exists; otherwise it records the
     * request for onCreateOptionsMenu.
     */
    private void startRefreshSpinner()
    {
        if (refreshItem != null)
        {
            MenuItemCompat.expandActionView(refreshItem);
            showRefreshProgress = false;
        }
        else
            showRefreshProgress = true;
    }

    /**
     * The manager fills an empty template list, placed in its current-playlist slot before the
     * intent is sent, from the four resource arrays named in the extras. It saves the result to
     * PLAYLIST_FILENAME and announces PLAYLIST_EXPANDED, which stops the spinner started here.
     */
    private void startPlaylistExpand()
    {
        Intent intent = new Intent("net.mivorio.dev260045.app515452.Radio131355.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio131355_PlaylistManager.class);

        Playlist.Builder builder = new Playlist.Builder(this);

        builder.id = PLAYLIST_KEY;
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleType();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();

        Playlist tempList = builder.build();

        Radio131355_PlaylistManager.setCurrentPlaylist(tempList);

        intent.putExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.FILES_RES_ID", R.array.Radio131355_track_files);
        intent.putExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio131355_track_titles);
        intent.putExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio131355_track_descriptions);
        intent.putExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio131355_track_types);
        intent.putExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        startRefreshSpinner();
    }

    /**
     * Asks the manager to read PLAYLIST_FILENAME, passing the maximum age in milliseconds; the
     * result comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAgeMillis)
    {
        Intent intent = new Intent("net.mivorio.dev260045.app515452.Radio131355.PlaylistManager.action.LOAD", null, this,
                Radio131355_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * The intent names only the file, so the list to write is first placed in the manager's
     * current-playlist slot.
     */
    private void savePlaylistToDisk()
    {
        Intent intent = new Intent("net.mivorio.dev260045.app515452.Radio131355.PlaylistManager.action.SAVE", null, this,
                Radio131355_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);

        Radio131355_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }


    /**
     * Evaluates to "radio_event".
     */
    private static String eventName() { return "Radio".toLowerCase() + "_event"; }

    /**
     * Stops the running info lookup and the blink timer, and drops the service reference so no
     * later callback uses it.
     */
    @Override
    protected void onDestroy()
    {
        if (infoLoader != null)
        {
            infoLoader.cancel(true);
            infoLoader = null;
        }
        gettingTrackInfo = null;

        audioService = null;

        if (blinkTimer != null)
        {
            blinkTimer.stop();
        }
        super.onDestroy();
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio131355_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return (false);
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return (true);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return (false);
    }

    /**
     * A real toolbar colour also becomes the background of the controls bar. The translucent
     * colour then becomes the tint for the buttons and texts.
     */
    @Override
    protected void onToolbarSwatchReady(int bgColor, int translucentColor)
    {
        if (bgColor != NO_TOOLBAR_COLOR)
        {
            toolbarColor = bgColor;

            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if (controls != null)
                controls.setBackgroundColor(toolbarColor);
        }
        applyAccentColor(translucentColor);
    }

    /**
     * Tints play, pause, stop, the title and the elapsed time with controlsColor. With no explicit
     * accent, that colour is the contrast colour of the toolbar theme. textColor is recomputed as
     * a tint of the theme colour whenever the theme attribute resolves.
     */
    private void applyAccentColor(int accent)
    {
        int attrTheme;

        // With no explicit accent, the toolbar theme colour is used; if the theme attribute is
        // missing, controlsColor keeps its previous value.
        if (accent == NO_ACCENT_COLOR)
        {
            attrTheme = ThemeUtil.getAttrResourceId(this, R.attr.toolbar_theme);
            if (attrTheme != 0)
            {
                int theme = ThemeUtil.getColor(this, attrTheme);
                accent = ThemeUtil.getContrastColor(theme);
                controlsColor = accent;
            }
        }
        else
        {
            controlsColor = accent;
        }

        textColor = controlsColor;
        attrTheme = ThemeUtil.getAttrResourceId(this, R.attr.toolbar_theme);
        if (attrTheme != 0)
        {
            int theme = ThemeUtil.getColor(this, attrTheme);
            textColor = ThemeUtil.getTintColor(theme, controlsColor);
        }

        ImageView button = (ImageView)findViewById(R.id.play);
        if (button != null)
            button.setColorFilter(controlsColor, PorterDuff.Mode.SRC_IN);

        button = (ImageView)findViewById(R.id.pause);
        if (button != null)
            button.setColorFilter(controlsColor, PorterDuff.Mode.SRC_IN);

        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor(controlsColor);

        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(controlsColor);

        button = (ImageView)findViewById(R.id.stop);
        if (button != null)
            button.setColorFilter(controlsColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Refreshes the seek bar and elapsed time every 1000 ms while the service is playing, posting
     * itself again on the seek bar, or on the time view when there is no seek bar. When playback
     * stops the chain ends and is restarted by updatePlaybackUi.
     */
    private Runnable progressRunnable = new Runnable()
    {
        @Override
        public final void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int current = audioService.getPosition();
                    if (current != -1)
                    {
                        seekBar.setProgress(current);
                        String currentText = TimeFormatter.format(current);
                        setCurrentTime(currentText);
                    }
                    else
                    {
                        seekBar.setProgress(current);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressRunnable, 1000L);
                }
                else
                {
                    int current = audioService.getPosition();
                    if (current != -1)
                    {
                        String currentText = TimeFormatter.format(current);
                        setCurrentTime(currentText);
                    }
                    else
                    {
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying())
                        currentTimeView.postDelayed(progressRunnable, 1000L);
                }
            }
        }
    };

    @Override
    protected boolean isParentReachable()
    {
        return parentResolver.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Handles the control buttons. Play hands this list to the service and starts at its current
     * index, or 0 without a list. Prev and next go to the service only while it holds this list;
     * otherwise they just move the local list's cursor and redraw the rows without playing. The
     * shuffle indicator toggles based on the saved mode, not on the list's own field.
     */
    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            int id = view.getId();
            if (id == R.id.play)
            {
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("net.mivorio.dev260045.app515452.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("net.mivorio.dev260045.app515452.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    String eventName = eventName();
                    String label = getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause)
            {
               if (audioService != null)
               {
                   Intent intent = new Intent(this.audioService.getPauseAction(), null, this, audioService.getClass());
                   startService(intent);
               }
            }
            else if (id == R.id.stop)
            {
               if (audioService != null)
               {
                   Intent intent = new Intent(this.audioService.getStopAction(), null, this, audioService.getClass());
                   startService(intent);
               }
            }
            else if (id == R.id.prev)
            {
                if (isPlayingCurrentPlaylist())
                {
                    Intent intent = new Intent(this.audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null)
                {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next)
            {
                if (isPlayingCurrentPlaylist())
                {
                    Intent intent = new Intent(this.audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null)
                {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle)
            {
                if (getShuffleType() == Playlist.ShuffleMode.SEQUENTIAL)
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
            else if (id == R.id.indicator_repeat)
            {
                Playlist.RepeatMode repeatMode = getRepeatType();
                // The cycle goes on from the saved repeat mode: one track, all tracks, off.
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
                    break;
                default:
                    break;
                }
            }
        }
    }

    /**
     * True only when the cache service is bound, the record names a file, and a file exists at the
     * service's cache path for that name.
     */
    private static boolean isCachedFile(Radio131355 activity, String audioCache)
    {
        return ((activity.audioCacheService != null) && (audioCache != null) &&
                (audioCache.length() > 0) &&
                (new File(activity.audioCacheService.getCachePath(audioCache)).exists()));
    }

    /**
     * Reconciles each playlist item's cache record with the files on disk and the live playback
     * state, off the main thread, stopping early when cancelled. With the playback service bound
     * it also queues downloads and sets each record to playing, streaming, paused or stopped.
     * Without it only the downloaded flags are fixed. The Boolean result tells onPostExecute
     * whether to redraw the rows.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Radio131355 activity;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            boolean shouldUpdateUi = false;
            if (activity.playlist != null)
            {
                if (activity.audioCacheService != null)
                {
                    boolean enableCaching = CachePolicy.isCacheEnabled();
                    boolean enablePinnedCaching = CachePolicy.isQueueEnabled();
                    if (activity.audioService != null)
                    {
                        // For a list the service is not playing, the current item is
                        // AudioItem.empty(), which is compared against each row in place of a real
                        // track.
                        boolean isPlayingCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());

                        AudioItem currentItem = isPlayingCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                        int itemCount = activity.playlist.size();
                        for (int ix = 0; ix < itemCount && !isCancelled(); ++ix)
                        {
                            AudioItem item = activity.playlist.getItem(ix);
                            if (item != null)
                            {
                                String url = item.uri;
                                boolean isCurrentItem = item.isSameTrack(currentItem);

                                CacheItem cacheItem;

                                if (activity.audioCacheService.hasItem(url))
                                {
                                    cacheItem = activity.audioCacheService.getItem(url);
                                    boolean isCached;
                                    // A record marked downloaded whose file is gone, or whose
                                    // caching is disabled, is marked not downloaded. A record
                                    // whose state is DOWNLOADED but whose flag is unset gets the
                                    // flag when the file exists, and is reset to NONE when it does
                                    // not.
                                    if (cacheItem.downloaded)
                                    {
                                        isCached = enableCaching && Radio131355.isCachedFile(activity, cacheItem.fileName);

                                        if (!isCached)
                                        {
                                            activity.audioCacheService.setDownloaded(url, false);
                                            shouldUpdateUi = true;
                                        }
                                    }
                                    else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                    {
                                        isCached = enableCaching && Radio131355.isCachedFile(activity, cacheItem.fileName);

                                        if (isCached)
                                            activity.audioCacheService.setDownloaded(url, true);
                                        else
                                            activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                        shouldUpdateUi = true;
                                    }

                                    CacheItem.CacheState state = cacheItem.state;
                                    // Queued records start downloading only when the queue policy
                                    // is on and the item is a downloadable, non-live track.
                                    // Records still marked playing or streaming for any track that
                                    // is not the current one are set to stopped.
                                    if (enablePinnedCaching && state == CacheItem.CacheState.QUEUED)
                                    {
                                        if (item.isDownloadable() && !item.trackType.isLiveStream())
                                        {
                                            activity.audioCacheService.downloadFile(item.uri);
                                        }
                                    }
                                    else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                    {
                                        if (!isPlayingCurrentPlaylist || !isCurrentItem)
                                        {
                                            activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                            shouldUpdateUi = true;
                                        }
                                    }
                                }

                                // The current item's record follows the service. It is streaming
                                // or playing while playing, and paused while paused. Any other
                                // state leaves the record unchanged and skips to the next row.
                                if (isPlayingCurrentPlaylist && isCurrentItem)
                                {
                                    CacheItem.CacheState state;
                                    if (activity.audioService.isPlaying())
                                    {
                                        if (activity.audioService.isStreaming())
                                            state = CacheItem.CacheState.STREAMING;
                                        else
                                            state = CacheItem.CacheState.PLAYING;
                                    }
                                    else if (activity.audioService.isPaused())
                                    {
                                        state = CacheItem.CacheState.PAUSED;
                                    }
                                    else
                                    {
                                        continue;
                                    }

                                    activity.audioCacheService.setStatus(url, state);
                                    shouldUpdateUi = true;
                                }
                            }
                        }
                    }
                    else
                    {
                        // With no playback service, only the downloaded flag is fixed. Records
                        // already consistent, with the file present or with no download state, are
                        // skipped and do not cause a redraw.
                        int itemCount = activity.playlist.size();
                        for (int ix = 0; ix < itemCount && !isCancelled(); ++ix)
                        {
                            AudioItem item = activity.playlist.getItem(ix);
                            if (item != null)
                            {
                                String url = item.uri;

                                CacheItem cacheItem;

                                if (activity.audioCacheService.hasItem(url))
                                {
                                    cacheItem = activity.audioCacheService.getItem(url);
                                    if (cacheItem.downloaded)
                                    {
                                        boolean isCached = enableCaching && Radio131355.isCachedFile(activity, cacheItem.fileName);
                                        if (!isCached)
                                            activity.audioCacheService.setDownloaded(url, false);
                                        else
                                            continue;

                                    }
                                    else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                    {
                                        boolean isCached = enableCaching && Radio131355.isCachedFile(activity, cacheItem.fileName);
                                        if (isCached)
                                            activity.audioCacheService.setDownloaded(url, true);
                                        else
                                            activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    else
                                        continue;
                                    shouldUpdateUi = true;
                                }
                            }
                        }
                    }
                }
                else if (activity.playlist != null)
                {
                    AudioCacheService audioCacheService = activity.audioCacheService;

                }
            }

            return (new Boolean(shouldUpdateUi));
        }

        @Override
        protected final void onPostExecute(Object o)
        {
            // The result is unboxed before the cancel check, and a cancelled sync does not redraw
            // the rows.
            boolean needUpdateUi = (boolean)o;
            if (isCancelled())
                return;
            if ((needUpdateUi) && (this.activity.recyclerView != null))
            {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }

            }
        }

        @Override
        protected final void onCancelled()
        {

        }
    }
}
