/*
 * Shows a list of radio tracks in a RecyclerView and drives playback through a bound AudioService,
 * mirroring the service's state in play, pause and stop buttons, a title label and an elapsed-time
 * label. The list is either built straight from resource arrays in onCreate or, when
 * Playlist.isExpandable says so, loaded, expanded and saved by starting
 * Radio131201_PlaylistManager, whose results come back as local broadcasts to
 * PlaylistManagerReceiver. onStart binds the audio and cache services and registers three local
 * receivers, and onStop undoes each of these, so the service fields are only usable between those
 * calls and after the connection callbacks have run. Row context menus offer track info, sharing
 * and sound settings, and the sound actions pass through a write-settings grant and a storage
 * permission whose pending request is held in pendingRequestType and pendingTrackIndex until the
 * system answers.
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
 * Serves as the click listener for its control buttons and as both the item-click and context-menu
 * listener that PlaylistAdapter calls for each row; refreshPlaylistView passes this activity to
 * the adapter in three of its arguments for that reason.
 */
public class Radio131201 extends MivorioActivity
    implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean initialized = true;

    /**
     * Set in onCreate, which always runs before onStart, so registering and unregistering the
     * receivers in onStart and onStop can use it without a null check.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Static, so one checker is shared by every instance of this screen; isParentReachable asks it
     * about the "material" parent.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * These views are looked up lazily with findViewById on first use and cached; onStop nulls
     * trackTitleView and seekBar so the next use finds them again in the current view tree.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private TextView trackTitleView;
    /**
     * Looked up only when a Stopped state broadcast arrives; until then progressUpdater and
     * position broadcasts fall back to updating the time label alone.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;

    /**
     * Last text passed to setTrackTitle, kept even when no title view exists so
     * onSaveInstanceState can store it and the Stopped handling can compare it with the no_track
     * string.
     */
    private String statusText;

    /**
     * audioBound turns true in onServiceConnected; audioBinding marks a bind already requested, so
     * onStart does not ask for a second binding while the first is still pending. onStop clears
     * both.
     */
    private boolean audioBound = false;
    private boolean audioBinding = false;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
	/**
	 * Taken from the binder in onServiceConnected and set to null again in onDestroy, so every use
	 * checks it first.
	 */
	private AudioService audioService;
	/**
	 * Refreshed from PodcastPreferences at every onStart.
	 */
	private PlayerMode streamMode = PlayerMode.STREAM;


	/**
	 * These flags gate both the entries added in onCreateItemContextMenu and the matching cases in
	 * onContextItemSelected, so an action is neither offered nor carried out while its flag is
	 * false.
	 */
	private boolean canSetRingtone = false;
    private boolean canSetNotificationSound = false;
    private boolean canSetAlarmSound = false;
    private boolean canShare = true;
    /**
     * When true the toolbar share item is forced to always show with its icon; when false
     * onCreateOptionsMenu removes it.
     */
    private boolean showShareAction = true;
    /**
     * Decides whether the refresh item survives onCreateOptionsMenu; set true whenever the list is
     * expandable and saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * Records a spinner request made before the options menu existed, so onCreateOptionsMenu can
     * start it once refreshMenuItem is found.
     */
    private boolean startProgressWhenReady;
	private boolean playlistExpandable;

    /**
     * Null whenever the refresh item was removed or the menu has not been built yet;
     * showRefreshProgress and hideRefreshProgress test it before touching the action view.
     */
    private MenuItem refreshMenuItem;

    /**
     * The value -1 means the accent colour has not been read yet; onCreate then fills it from
     * AppInfo.getThemeColor.
     */
    int accentColor = -1;
    /**
     * Both tints are replaced in applyToolbarColor, first with theme-derived values and later with
     * the vibrant swatch colour.
     */
    private int controlColor = 0xDFFFFFFF;
    private int secondaryTint = 0xDFFFFFFF;
    private int toolbarColor;

	/**
	 * Row index from the launch intent's AutoPlayTrack extra, or -1 for none; it is played once,
	 * either when the service connects or in refreshPlaylistView, and then reset to -1 so a
	 * reconnect does not replay it.
	 */
	private int autoPlayTrack = -1;
	/**
	 * When true, track 0 is played once the service and the list are both ready; each consumer
	 * clears it after use.
	 */
	private boolean playFirstOnConnect;

	/**
	 * The two dialog ids go to showDialog, onCreateDialog and onPrepareDialog;
	 * REQUEST_WRITE_SETTINGS marks the result of the system write-settings screen in
	 * onActivityResult.
	 */
	private static final int TRACK_INFO_DIALOG = 2;
	private static final int GETTING_TRACK_INFO_DIALOG = 3;
	private static final int REQUEST_WRITE_SETTINGS = 50;
	/**
	 * The track-info fields are filled by a finished lookup and read in onPrepareDialog;
	 * onSaveInstanceState and onCreate carry them across recreation so an open dialog can be shown
	 * again with the same text.
	 */
	boolean showingTrackInfo;
	String trackInfoTitle;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	private View trackInfoView;
	/**
	 * Vertical scroll of the description area, saved from the dialog's ScrollView and reapplied
	 * after layout in onPrepareDialog.
	 */
	int trackInfoScrollY;

	/**
	 * The item whose info is being fetched; it is saved as a Parcelable, so after recreation
	 * onCreate sees it and the progress dialog's preparation starts the lookup again.
	 */
	AudioItem pendingTrackInfoItem;
	/**
	 * The running lookup, cancelled when the progress dialog is cancelled and in onDestroy; the
	 * completion paths set it back to null.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Compared with a stream's uri in hasNewHtml; when they match, the station lookup is skipped
	 * and empty station info is shown. Being volatile, a write from any thread is visible to reads
	 * on the main thread.
	 */
	volatile String lastBadHtml;


	/**
	 * True from onRetainCustomNonConfigurationInstance until the next onPause.
	 */
	private boolean retainingInstance;

    /**
     * One Toast reused by showToast, so a new message replaces the text of the one already showing
     * instead of queueing another.
     */
    private Toast toast = null;

	/**
	 * cacheService comes from the cache binder and cacheBound tracks the binding; cacheTask is the
	 * running MetadataRefreshTask, cancelled before a new one starts and in onStop.
	 */
	private AudioCacheApi cacheServiceBinding;
	private AudioCacheService cacheService;
	private boolean cacheBound;
	private MetadataRefreshTask cacheTask;

	/**
	 * Each receiver is non-null exactly while it is registered, between onStart and onStop, which
	 * lets onStart create and register it only when it is null.
	 */
	private PlaylistManagerReceiver playlistReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private AudioServiceReceiver audioServiceReceiver;

	/**
	 * Flipped on every blinker tick so the time label alternates between shown and hidden.
	 */
	private boolean blinkVisible = false;

	// Toggles the elapsed time label while playback is paused.
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		// Applies the current flag and then flips it, so successive ticks hide and show the label;
		// callers that stop the blinker set the label back to VISIBLE themselves, because it may
		// have stopped while hidden.
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(
					blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = ! blinkVisible;
			}
		}
	});

    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it run
     * on the UI thread; lookup callbacks use it to touch dialogs and fields safely.
     */
    private final Handler handler = new Handler();

	@Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
		// An invalid position leaves the menu with no header and no entries.
		if (playlist != null && playlist.isValidIndex(position)) {
			final AudioItem item = playlist.getItem(position);
			// A null item still gets the other entries, only under a generic header and without
			// the track-info entry.
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(Menu.NONE + 6, position, Menu.NONE,
					R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (canSetRingtone) {
                // The ringtone entry also needs isNotPhone, which is true when there is no
                // TelephonyManager or the device reports a phone type other than none.
                if (isNotPhone()) {
                    menu.add(Menu.NONE + 1, position, Menu.NONE,
                            R.string.audio_context_menu_ringtone);
                }
            }
            if (canSetNotificationSound) {
                menu.add(Menu.NONE + 2, position, Menu.NONE,
                    R.string.audio_context_menu_notification_sound);
            }
            if (canSetAlarmSound) {
                menu.add(Menu.NONE + 3, position, Menu.NONE,
                    R.string.audio_context_menu_alarm_sound);
            }
            if (canShare) {
				menu.add(Menu.NONE + 4, position, Menu.NONE,
                	R.string.audio_context_menu_share);
            }
		}
    }

	/**
	 * True only when a service is bound and the playlist it plays isSameAs this screen's; the
	 * service receiver ignores every broadcast while this is false.
	 */
	private boolean isPlayingThisPlaylist() {
  		return audioService != null &&
        	playlist != null && playlist.isSameAs(audioService.getPlaylist());
  	}

	/**
	 * Refreshes the time label and the play/pause pair from the service, but only when the service
	 * is playing this list. While the service is playing it schedules progressUpdater one second
	 * later, which then keeps rescheduling itself. The title is only set here while trackTitleView
	 * has not been looked up yet, which is why playTrack clears that reference.
	 */
	private void updatePlaybackUi() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.isActive()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                // The service reports -1 when it has no position, which shows as 0:00 rather than
                // being formatted.
                if (position != -1) {
                    setCurrentTimeText(
                    	TimeFormatter.format(position));
                } else {
					setCurrentTimeText("0:00");
				}
                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            } else {
                setCurrentTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
	}

	private void updatePlayPauseButtons(boolean playing) {
		// Exactly one of the two buttons is visible: pause shows only when playing is true and the
		// service's list is this one. For example playing true while the service plays another
		// screen's list still shows play.
		boolean showPlay = ! (playing && isPlayingThisPlaylist());
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
			final int vis = showPlay ? View.VISIBLE : View.GONE;
            playButton.setVisibility(vis);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
			final int vis = showPlay ? View.GONE : View.VISIBLE;
            pauseButton.setVisibility(vis);
        }
	}

	/**
	 * Caches the label on first lookup; when the layout has no such view the call does nothing.
	 */
	private void setCurrentTimeText(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(
                R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

	private void setTrackTitle(String title) {
		// Stored before the view lookup, so the text survives in statusText even when no title
		// view exists.
		statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(
                R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Runs every second while the service is playing: it reads the position, moves the seek bar
     * when one was found and updates the label. It stops rescheduling itself as soon as isPlaying
     * is false, and updatePlaybackUi starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
           public void run() {
               if (audioService != null) {
                   if (seekBar != null) {
               		int position = audioService.getPosition();
               		// A position of -1 means none is known; the label then shows 0:00.
               		if (position != -1) {
                       seekBar.setProgress(position);
                       setCurrentTimeText(TimeFormatter.format(position));
               		} else {
                       seekBar.setProgress(position);
                       setCurrentTimeText("0:00");
                   }
                   if (audioService.isPlaying()) {
                       seekBar.postDelayed(progressUpdater, 1000);
                   	}
                   } else {
						int position = audioService.getPosition();
						if (position != -1) {
                			setCurrentTimeText(TimeFormatter.format(position));
						} else {
							setCurrentTimeText("0:00");
						}
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                   	}
				}
			}
		}
	};

    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder is this app's ServiceBinder, and the service itself is read through its
            // serviceRef; audioBound is set before updatePlaybackUi so the UI refresh sees the
            // bound state.
            ServiceBinder serviceBinder = (ServiceBinder) service;
            audioService = (AudioService) serviceBinder.serviceRef.get();
            audioBound = true;
            updatePlaybackUi();
          	// A service that is already paused on this list restarts the blinking label, as the
          	// Paused broadcast would have done had this screen been listening.
          	if (audioService != null && isPlayingThisPlaylist()) {
        		AudioService.PlaybackState playbackState =
            		audioService.getState();
				if (playbackState == AudioService.PlaybackState.Paused) {
           			if (blinker != null) {
              			    blinker.start();
           			}
        		}
    		}
    		if (playlist != null && audioService != null) {
        		Playlist currentPlaylist =
            		audioService.getPlaylist();
        		// A service with no playlist, or an empty one, adopts this screen's list;
        		// playerType 3 and autoResume false are applied every time the service is handed
        		// this list.
        		if (currentPlaylist == null || currentPlaylist.size() == 0) {
            		audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoResume(false);
        		} else {
            		// When the service already plays an equal list, this screen switches to the
            		// service's own instance so its current index and state follow playback, and
            		// gives the same instance to the adapter.
            		if (playlist.isSameAs(currentPlaylist)) {
                		playlist = currentPlaylist;
						audioService.playerType = 3;
						audioService.setAutoResume(false);
            			PlaylistAdapter adapter =
                			(PlaylistAdapter) recyclerView.getAdapter();
            			if (adapter != null) {
                			adapter.setPlaylist(currentPlaylist);
            			}
        			}
				}
				// The deferred auto-play happens here only once the service exists; autoPlayTrack
				// wins over playFirstOnConnect, and both are cleared so a later reconnect plays
				// nothing.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					playFirstOnConnect = false;
				} else if (playFirstOnConnect) {
					playTrack(0);
					playFirstOnConnect = false;
				}
    		}
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            audioBound = false;
        }
    };

	/**
	 * Sets the list index first, then takes the item from the adapter; without an adapter, item or
	 * service nothing is started. Otherwise it hands the list to the service, starts the play
	 * action with TRACK_INDEX set to the row, and either binds with the same intent or refreshes
	 * the UI at once.
	 */
	private void playTrack(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ?
            (AudioItem) adapter.getItem(position)
            : null;
		if (audioItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
				audioService.setAutoResume(false);
			Intent intent = new Intent(audioService.getPlayAction(),
				null, this, audioService.getClass());
			intent.putExtra(
				"net.mivorio.dev260045.app515452.extra.TRACK_INDEX", position);
			startService(intent);
			// Make sure our title - time label is restored
			// if we were paused.
			trackTitleView = null;
			// Binding uses the play intent itself, and audioBinding is raised so onStart does not
			// bind a second time.
			if (!audioBound) {
				audioBinding = true;
				bindService(intent, audioConnection, BIND_AUTO_CREATE);
			} else {
				updatePlaybackUi();
			}
		}
	}


	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
        public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Handles the five service broadcasts registered in onStart, and drops all of them while the
	 * service is on another list.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (! isPlayingThisPlaylist()) {
				return;
			}
			if ("net.mivorio.dev260045.app515452.broadcast.STATE_CHANGED"
					.equals(action)) {
				// The state extra must be the name of a PlaybackState constant, since valueOf
				// throws on null or on any other text.
				String stateName = intent.getStringExtra(
					"net.mivorio.dev260045.app515452.extra.STATE");
				intent.getIntExtra(
					"net.mivorio.dev260045.app515452.extra.PLAYER_TYPE", 0);
				AudioService.PlaybackState state =
					AudioService.PlaybackState.valueOf(stateName);
				switch(state) {
				// Resets the seek bar and label, shows play, stops the blinking and forces the
				// label visible because the blinker may have stopped it hidden; the title is
				// cleared unless it already shows no_track.
				case Stopped:
					if (seekBar == null) {
						seekBar = (SeekBar) findViewById(
							R.id.seekbar);
					}
					if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText("0:00");
                    updatePlayPauseButtons(false);
					if (blinker != null &&
							currentTimeView != null) {
						blinker.stop();
						currentTimeView.setVisibility(
							View.VISIBLE);
					}
					if (statusText != null &&
							! statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;
				// Shows the pause button as soon as the service starts preparing, and takes the
				// title from the service's now-playing text.
				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					updatePlayPauseButtons(true);
					if (blinker != null &&
							currentTimeView != null) {
						blinker.stop();
						currentTimeView.setVisibility(
							View.VISIBLE);
					}
					if (seekBar != null) {
                		seekBar.setProgress(0);
                	}
                	setCurrentTimeText("0:00");
					break;
				case Playing:
					updatePlaybackUi();
					updatePlayPauseButtons(true);
					if (blinker != null &&
							currentTimeView != null) {
						blinker.stop();
						currentTimeView.setVisibility(
							View.VISIBLE);
					}
					break;
				// The label starts blinking while paused; the Stopped, Preparing and Playing cases
				// stop it again.
				case Paused:
					updatePlayPauseButtons(false);
					if (blinker != null) {
						blinker.start();
					}
					break;
				default:
					break;
				}
				// Every state change redraws all rows so per-row playback indicators follow the
				// service.
				RecyclerView.Adapter adapter =
					recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("net.mivorio.dev260045.app515452.broadcast.POSITION_CHANGED"
					.equals(action)) {
				// The position extra defaults to 0 when missing; without a seek bar only the label
				// moves.
				if (seekBar != null) {
					int seekPosition = intent.getIntExtra(
						"net.mivorio.dev260045.app515452.extra.SEEK_POSITION", 0);
                	seekBar.setProgress(seekPosition);
                	setCurrentTimeText(
                    	TimeFormatter.format(seekPosition));
				} else {
					int seekPosition = intent.getIntExtra(
						"net.mivorio.dev260045.app515452.extra.SEEK_POSITION", 0);
                	setCurrentTimeText(
                    	TimeFormatter.format(seekPosition));
				}
			} else if ("net.mivorio.dev260045.app515452.broadcast.NOW_PLAYING_TEXT_CHANGED"
					.equals(action)) {
				String nowPlayingText = intent.getStringExtra(
						"net.mivorio.dev260045.app515452.extra.NOW_PLAYING_TEXT");
				// Empty text shows no_track. While the service is stopped, any other text blanks
				// the title unless the title already reads no_track; for example, a stopped
				// service with title "Song A" receiving "Song B" leaves the title empty.
				if (nowPlayingText == null ||
						nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				} else if (audioService != null &&
               			audioService.getState() == AudioService.PlaybackState.Stopped) {
					if (statusText != null) {
						if (! statusText.equals(getString(R.string.no_track))) {
							nowPlayingText = "";
						}
					}
				}
				setTrackTitle(nowPlayingText);
			} else if ("net.mivorio.dev260045.app515452.broadcast.TRACK_CHANGED"
					.equals(action)) {
			} else if ("net.mivorio.dev260045.app515452.broadcast.ERROR".equals(action)) {
				// An error message replaces the title; a broadcast without one changes nothing.
				String errorMsg = intent.getStringExtra(
						"net.mivorio.dev260045.app515452.extra.ERROR_MESSAGE");
				if (errorMsg != null) {
					setTrackTitle(errorMsg);
				}
			}
		}
	}

	/**
	 * From API 23 the write-settings grant is a runtime setting checked with
	 * Settings.System.canWrite; older releases report true.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >=
				Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		} else {
			return true;
		}
	}

	/**
	 * Returns true when no TelephonyManager is available or the device reports a phone type other
	 * than PHONE_TYPE_NONE; the ringtone entry and setSound both depend on it.
	 */
	private boolean isNotPhone() {
		TelephonyManager tm = (TelephonyManager) getSystemService(
			Context.TELEPHONY_SERVICE);
		return tm == null ||
			tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

   /**
    * Maps the three RingtoneManager types to display names for toasts; any other value throws
    * IllegalArgumentException, so callers pass only those three.
    */
   private String getSoundTypeName(int type) {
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
	 * A pending sound request, -1 meaning none; the type codes 1 to 3 match the context menu
	 * groups and double as the storage permission request codes.
	 */
	private int pendingRequestType = -1;
	private int pendingTrackIndex = -1;

	/**
	 * Stores the request, then asks the user; OK opens the system write-settings screen for this
	 * package and the answer returns in onActivityResult under REQUEST_WRITE_SETTINGS, while
	 * cancel, dismissal or any other button clears the pending request.
	 */
	private void requestSettingsPermissionAndSet(
			int requestType, int trackIndex) {
		pendingRequestType = requestType;
		pendingTrackIndex = trackIndex;

		DialogInterface.OnClickListener listener = new Dialog.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case Dialog.BUTTON_POSITIVE:
					Intent intent = new Intent(
						Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:net.mivorio.dev260045.app515452"));
					startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
					break;
				case Dialog.BUTTON_NEGATIVE:
				default:
					pendingRequestType = -1;
					pendingTrackIndex = -1;
					break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				pendingRequestType = -1;
				pendingTrackIndex = -1;
			}
		};

		showAlertDialog(getString(R.string.write_settings_permission_request),
			listener, cancelListener);
	}

	/**
	 * With storage permission granted it maps type 1, 2 or 3 to the ringtone, notification or
	 * alarm type, calls setSound and clears the pending request; type 2, for example, becomes
	 * TYPE_NOTIFICATION. Without the permission it asks for it, using the type as request code so
	 * onRequestPermissionsResult knows which sound to set.
	 */
	private void setSoundWithPermission(int type, int position) {
		pendingRequestType = type;
		pendingTrackIndex = position;
		boolean havePermission = ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
			PackageManager.PERMISSION_GRANTED;
		if (!havePermission) {
			// When the system advises a rationale, the request is only made after OK in an
			// explanation dialog; declining or cancelling drops the pending request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
						Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showAlertDialog(getString(R.string.file_save_permission_request),
					new Dialog.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
					case Dialog.BUTTON_POSITIVE:
						ActivityCompat.requestPermissions(Radio131201.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
							pendingRequestType);
						break;
					case Dialog.BUTTON_NEGATIVE:
					default:
						pendingRequestType = -1;
						pendingTrackIndex = -1;
						break;
					}
				}
			},
			new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					pendingRequestType = -1;
					pendingTrackIndex = -1;
				}
			});
			} else {
				ActivityCompat.requestPermissions(this,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					type);
			}
        } else {
        	switch (type) {
        		case 1:
            		setSound(position, RingtoneManager.TYPE_RINGTONE);
            		break;
        	case 2:
            		setSound(position, RingtoneManager.TYPE_NOTIFICATION);
            		break;
        	case 3:
            		setSound(position, RingtoneManager.TYPE_ALARM);
            	break;
			default:
				break;
			}
            pendingRequestType = -1;
        	pendingTrackIndex = -1;
        }
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
		final String permissions[], int[] grantResults) {
		// Codes 1 to 3 are the sound types from setSoundWithPermission; a grant sets the sound for
		// pendingTrackIndex, a denial does nothing. The pending request is cleared afterwards in
		// every case, including codes passed to the base class.
		switch (requestCode) {
		case 1:
			if (grantResults.length > 0 &&
					grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case 2:
			if (grantResults.length > 0 &&
					grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case 3:
			if (grantResults.length > 0 &&
					grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		pendingRequestType = -1;
		pendingTrackIndex = -1;
    }

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Back from the write-settings screen: if the grant now exists and a request is still
		// pending, the flow resumes at the storage-permission step; otherwise the pending request
		// is dropped.
		if (requestCode == REQUEST_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if (pendingRequestType != -1 && pendingTrackIndex != -1) {
					setSoundWithPermission(pendingRequestType, pendingTrackIndex);
				}
			} else {
				pendingRequestType = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

    @Override
    public void onItemClick(int position) {
		// Negative positions are ignored; other rows start playback through playTrack.
		if (position < 0) {
			return;
		}
        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Lower-cases the fixed word and appends a suffix, which yields "radio_event".
     */
    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }


	@Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
     protected String getActivityTitleForAnalytics() {
        return  getString(R.string.Radio131201_activity_title);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

	@Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle inState) {
        super.onCreate(inState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio131201_activity_title);
        // Swaps the controls stub for the radio_controls layout; with NO_ID as the inflated id the
        // inflated root keeps the id declared in that layout.
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.radio_controls);
            musicControls.setInflatedId(View.NO_ID);
            if (musicControls.inflate() == null) {
                musicControls.setVisibility(View.GONE);
            }
        }
        // Play, pause and stop are wired to onClick here; each lookup is null-checked so a layout
        // without a button still loads.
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
      	// use this setting to improve performance if you know that changes
      	// in content do not change the layout size of the RecyclerView
      	recyclerView.setHasFixedSize(true);
      	// use a linear layout manager
      	layoutManager = new LinearLayoutManager(this);
      	recyclerView.setLayoutManager(layoutManager);

		// Only the -1 sentinel triggers the theme lookup, so a colour already set is kept.
		if (accentColor == -1) {
			accentColor =
				AppInfo.getThemeColor(this);
		}

		// True when a track-info lookup was still pending when the state was saved; together with
		// an open info dialog it makes the playlist load ask for a maximum age of 0.
		boolean showingAssetInfo = false;
        // These keys must match the ones written in onSaveInstanceState, including "LastBad7Html",
        // or the values come back as defaults.
        if (inState != null) {
			showingTrackInfo =
				inState.getBoolean("ShowingTrackInfo");
            lastBadHtml = inState.getString(
                    "LastBad7Html");
			pendingTrackInfoItem = (AudioItem)
				inState.getParcelable("GettingTrackInfo");
			showingAssetInfo = pendingTrackInfoItem != null;
			trackInfoTitle =
				inState.getString("TrackInfoTitle");
			trackInfoAlbum =
				inState.getString("TrackInfoAlbum");
			trackInfoArtist =
				inState.getString("TrackInfoArtist");
			trackInfoYear =
				inState.getString("TrackInfoYear");
			trackInfoShoutcast =
				inState.getString("TrackInfoShoutcast");
			trackInfoDescription =
				inState.getString("TrackInfoDescription");
			trackInfoScrollY = inState.getInt(
				"TrackInfoScrollY", 0);
			statusText = inState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady = inState.
				getBoolean("StartProgressWhenActionReady");
			needRefreshAction = inState.
				getBoolean("NeedRefreshAction");
			playlistExpandable = inState.
				getBoolean("PlaylistIsExpandable");
        }
		Intent intent = getIntent();
		// Launch extras are read only on a first creation, so after recreation autoPlayTrack stays
		// -1 and the requested track is not started again.
		if (intent != null && inState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		playFirstOnConnect = false;

		// When the manager is idle, the resource arrays decide whether the list is expandable,
		// that is loaded through the manager, or built here directly.
		if (! Radio131201_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable =
				Playlist.isExpandable(this, R.array.Radio131201_track_types,
					R.array.Radio131201_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// 24 * 3600 * 1000 = 86,400,000 milliseconds, one day, passed as the manager's
				// maximum age extra; it becomes 0 while an info dialog is open or pending.
				long maxAge = 24 * 3600 * 1000;
				if (showingAssetInfo || showingTrackInfo) {
					maxAge = 0;
				}
				loadPlaylist(maxAge);
			} else {
				// The fixed list is built from the four resource arrays under a constant id, with
				// automatic expansion, the saved shuffle order, repeat off and this class as
				// owner, and is shown at once without the manager.
				final Playlist.Builder builder =
					new Playlist.Builder(this);
				builder.id = "Radio131201/radio_playlist_515452_260045_131201";
				Playlist.Builder resourceBuilder = builder.addTracks(this,
					R.array.Radio131201_track_files,
					R.array.Radio131201_track_titles,
					R.array.Radio131201_track_descriptions,
					R.array.Radio131201_track_types);
				resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				resourceBuilder.shuffleMode = getPlaylistOrder();
				resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
				resourceBuilder.ownerClassName = getClass().getName();
				playlist = resourceBuilder.build();
				refreshPlaylistView();
			}
		} else {
			// While the manager is busy, a fresh start recomputes both flags from the arrays,
			// while a recreated one keeps the restored values; a running expansion shows the
			// refresh spinner.
			if (inState == null) {
				needRefreshAction = playlistExpandable =
					Playlist.isExpandable(this, R.array.Radio131201_track_types,
						R.array.Radio131201_track_files);
			}
			// If an expansion is in progress, show a progress spinner.
			if (Radio131201_PlaylistManager.isExpanding(this)) {
            	showRefreshProgress();
        	}
		}
		// Makes the hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The current rotation is stored in displayRotation when a default display is available.
        WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
           displayRotation = display.getRotation();
        }
		// Passing -1 applies the theme-derived tints before any swatch exists.
		applyToolbarColor(-1);
    }

    /**
     * Stays -1 until onCreate reads the rotation.
     */
    private int displayRotation = -1;

    private void applyToolbarColor(int swatchColor) {
        // The value -1 means derive the control colour as the contrast of the toolbar theme
        // colour; any other value is a swatch colour used as given. secondaryTint then blends the
        // theme colour with the control colour, or equals the control colour when the theme
        // attribute is missing.
        if (swatchColor == -1) {
            int toolbarTheme = ThemeUtil.getAttrResourceId(this,
                R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                controlColor = ThemeUtil.getContrastColor(
                    ThemeUtil.getColor(this, toolbarTheme));
            }
        } else {
            controlColor = swatchColor;
        }
        secondaryTint = controlColor;
        int toolbarTheme = ThemeUtil.getAttrResourceId(this,
            R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            int themeSecondaryColor = ThemeUtil.getColor(this,
                toolbarTheme);
            secondaryTint = ThemeUtil.getTintColor(themeSecondaryColor, controlColor);
        }
					// Buttons are tinted with SRC_IN so the control colour replaces their own
					// colour while keeping their shape; the title and time labels take the same
					// colour as text.
					ImageView playButton = (ImageView)findViewById(R.id.play);
            if (playButton != null) {
            	playButton.setColorFilter(controlColor,
                	PorterDuff.Mode.SRC_IN);
        	}

        	ImageView pauseButton = (ImageView)findViewById(R.id.pause);
       		if (pauseButton != null) {
            	pauseButton.setColorFilter(controlColor,
               		PorterDuff.Mode.SRC_IN);
       		}

			TextView trackTitle = (TextView)findViewById(R.id.track_title);
       		if (trackTitle != null) {
            	trackTitle.setTextColor(controlColor);
			}

        	TextView currentTime = (TextView)findViewById(R.id.time_current);
       		if (currentTime != null) {
          		currentTime.setTextColor(controlColor);
        	}

        	ImageView stopButton = (ImageView)findViewById(R.id.stop);
            if (stopButton != null) {
            	stopButton.setColorFilter(controlColor,
                	PorterDuff.Mode.SRC_IN);
        	}
    	}

	@Override
    protected void onToolbarSwatchReady(int mutedColor, int vibrantColor) {
		// A muted colour of -1 leaves the controls background unchanged; the vibrant colour goes
		// to applyToolbarColor, where -1 again selects the theme colours.
		if (mutedColor != -1) {
			toolbarColor = mutedColor;
			LinearLayout musicControls = (LinearLayout) findViewById(
				R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}
        applyToolbarColor(vibrantColor);
    }


    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

	@Override
    protected boolean isToolbarEnabled() {
        return true;
    }

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case TRACK_INFO_DIALOG:
			LayoutInflater inflater = LayoutInflater.from(this);
			trackInfoView = inflater.inflate(
				R.layout.audio_track_info, null);

			Dialog dialog = new android.support.v7.app.AlertDialog.Builder(this)
				.setTitle(R.string.track_info_dialog_title)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,
							int whichButton) {
						showingTrackInfo = false;
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				})
				.create();
				return dialog;
		case GETTING_TRACK_INFO_DIALOG:
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					// removeDialog discards the cached progress dialog, so the next showDialog
					// builds and prepares a new one, and that preparation starts a new lookup.
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						pendingTrackInfoItem = null;
						removeDialog(GETTING_TRACK_INFO_DIALOG);
					}
				}
			});
			return progressDialog;
		}
		return super.onCreateDialog(id);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
		case TRACK_INFO_DIALOG: {
            // Each section, album, artist, year, shoutcast and description, shows its heading,
            // divider and text only when its value is non-empty, and all three are hidden
            // otherwise; a missing title shows track_has_no_title.
            if (showingTrackInfo && trackInfoView != null) {
                TextView title = (TextView)
					trackInfoView.findViewById(R.id.title_text);
                if (title != null) {
                    title.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                        trackInfoTitle : getString(R.string.track_has_no_title));
                }

                final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                final View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)
                    trackInfoView.findViewById(R.id.album_text);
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


                final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                final View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)
                    trackInfoView.findViewById(R.id.artist_text);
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

                final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                final View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)
                    trackInfoView.findViewById(R.id.year_text);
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

                final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)
                    trackInfoView.findViewById(R.id.shoutcast_text);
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

                final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView)
                    trackInfoView.findViewById(R.id.description_text);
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
                        // The scroll is applied in a posted runnable, after the dialog has laid
                        // out; trackInfoScrollY is 0 for a fresh lookup and the saved value after
                        // recreation.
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
			return;
		case GETTING_TRACK_INFO_DIALOG: {
			// Starts the lookup for the pending item; the matching listener later replaces this
			// progress dialog with the info dialog.
			final AudioItem audioItem = this.pendingTrackInfoItem;
			if (audioItem != null) {
            	// For live streams a station lookup runs through StreamInfoTask unless the uri
            	// equals lastBadHtml, in which case the dialog shows empty station info straight
            	// away.
            	if (audioItem.trackType.isLiveStream()) {
                	// radio mode
                	if (hasNewHtml(audioItem.uri)) {
                    	this.pendingTrackInfoItem = audioItem;
                    	// The screen's own listener stays; Radio131201StreamInfoListener, which
                    	// also handles a failure, is used.
                    	StreamInfoTaskReceiver inlineStationInfoListener
                        	= new StreamInfoTaskReceiver() {
                        	@Override
                        	public void onComplete(StreamInfoTask task,
                            	StationInfo stationInfo) {
                            	showTrackInfo(
                                	audioItem, stationInfo);
                        	}

                        	@Override
                        	public void onError(StreamInfoTask task) {
                        	}
                    	};
                    	// This listener receives the task result and handles failure, as the
                    	// existing note says.
                    	StreamInfoTaskReceiver stationInfoListener
                        	= new Radio131201StreamInfoListener(this, audioItem);
                    	StreamInfoTask stationTask = new StreamInfoTask(
                       		stationInfoListener);
                    	trackInfoTask = stationTask;
                    	// The task is stored first, so cancelling the progress dialog or
                    	// destroying the activity can stop it.
                    	stationTask.execute(new String[]{audioItem.uri});
                	} else {
                    	showTrackInfo(audioItem, StationInfo.empty());
                	}
            	} else {
                	this.pendingTrackInfoItem = audioItem;
                	// The screen's own listener stays; Radio131201TrackInfoLoadedCallback, which
                	// also handles a failure, is used.
                	MetadataReceiver inlineAssetInfoListener
                    	= new MetadataReceiver() {
                    	@Override
                    	public void onComplete(TrackInfoTask task,
                        	final AudioInfo trackInfo) {
                        	trackInfoTask = null;
                        	pendingTrackInfoItem = null;
                        	if (handler != null) {
                        		handler.post(new Runnable() {
                        			public void run() {
                        				removeDialog(GETTING_TRACK_INFO_DIALOG);
                        				trackInfoTitle = audioItem.title;
                        				trackInfoArtist = trackInfo != null ? trackInfo.getArtist() : "";
                        				trackInfoAlbum = trackInfo != null ? trackInfo.getAlbum() : "";
                        				trackInfoYear = trackInfo != null ? trackInfo.getYear() : "";
                        				trackInfoShoutcast = "";
                        				trackInfoDescription = audioItem.description;
                        				trackInfoScrollY = 0;
                        				showingTrackInfo = true;
                        				showDialog(TRACK_INFO_DIALOG);
                        			}
                        		});
                        	}
                    	}

                    	@Override
                    	public void onError(TrackInfoTask task) {
                    	}
                	};
                	// Tags, or their absence, are shown by the listener on the main thread.
                	MetadataReceiver assetInfoListener
                    	= new Radio131201TrackInfoLoadedCallback(this, audioItem);
                	// Bundled assets are opened by path, prefixed with the playlist folder when
                	// one is set; a folder "music" and uri "a.mp3" give "music/a.mp3".
                	if (audioItem.isAsset()) {
                    	AssetInfoTask assetTask = new AssetInfoTask(
                        	assetInfoListener);
                    	trackInfoTask = assetTask;
                    try {
                        String assetPath = audioItem.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        if (folder != null && ! "".equals(folder)) {
                            assetPath = folder + "/" + assetPath;
                        }
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        this.pendingTrackInfoItem = null;
            			if (handler != null) {
                    		handler.post(new Radio131201TrackInfoErrorRunnable(this));
            			}
                    }
                	} else {
                    	// Any other item has its tags read from its uri by a MetadataTask.
                    	MetadataTask streamTask = new MetadataTask(assetInfoListener);
                    	trackInfoTask = streamTask;
                    	streamTask.execute(new String[]{audioItem.uri});
                	}
            	}
        	} else {
            	// With no pending item, for instance after the lookup was already finished, the
            	// progress dialog is simply removed on the main thread.
            	if (handler != null) {
                	handler.post(new Runnable() {
                    	public void run() {
                        	removeDialog(GETTING_TRACK_INFO_DIALOG);
                    	}
                	});
            	}
        	}
			return;
			}
		}
	}

    /**
     * True when the uri is non-null and differs from lastBadHtml; while lastBadHtml is null every
     * non-null uri passes.
     */
    private boolean hasNewHtml(String audioItemHtml) {
		return audioItemHtml != null &&
			! audioItemHtml.equals(lastBadHtml);
	}

	// The steps of a finished tag lookup, as the helpers take them.
	void clearTrackInfoTask() {
		trackInfoTask = null;
	}

	void clearPendingTrackInfoItem() {
		pendingTrackInfoItem = null;
	}

	void resetTrackInfoScroll() {
		trackInfoScrollY = 0;
	}

	/**
	 * Clears the lookup state at once, then on the main thread removes the progress dialog and
	 * fills the info fields from the station data. The sentinel is detected by comparing
	 * references with StationInfo.empty(); for it, or null, only the item title and description
	 * are shown.
	 */
	void showTrackInfo(final AudioItem audioItem, final StationInfo stationInfo) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(GETTING_TRACK_INFO_DIALOG);
                    if (stationInfo != null && stationInfo != StationInfo.empty()) {
                        String lineSep = System.getProperty("line.separator");
                        // With a song title the dialog title becomes the item title, a blank line
                        // and the song; for example "Station" and "Song" give "Station", an empty
                        // line, then "Song".
                        trackInfoTitle = stationInfo.getSongTitle().length() > 0 ?
                            audioItem.title
                                + lineSep + lineSep
                                + stationInfo.getSongTitle()
                            : audioItem.title;

                        // The summary is five lines: online or offline from serverStatus being
                        // non-zero, current and unique listeners, peak, maximum and bitrate.
                        trackInfoShoutcast = getString(stationInfo.serverStatus != 0 ?
                                    R.string.metadata_status_online : R.string.metadata_status_offline)
                            + lineSep
                            + getString(R.string.metadata_current_listeners,
                                stationInfo.currentListeners, stationInfo.uniqueListeners)
                            + lineSep
                            + getString(R.string.metadata_peak_listeners, stationInfo.peakListeners)
                            + lineSep
                            + getString(R.string.metadata_max_listeners, stationInfo.maxListeners)
                            + lineSep
                            + getString(R.string.metadata_bitrate, stationInfo.bitrate);

                    } else {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
					hasNewHtml(audioItem.uri);
                 }
            });
        }
    }


	/**
	 * OK and Cancel share one listener, which tells them apart by the button constant it receives;
	 * dismissing the dialog goes to the cancel listener.
	 */
	private void showAlertDialog(String message, DialogInterface.OnClickListener listener,
									DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
			.setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
  			.setOnCancelListener(cancelListener)
            .create()
            .show();
	}

	/**
	 * Asks the manager service to load the list file no older than maxAge milliseconds; the answer
	 * comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
	 */
	private void loadPlaylist(long maxAge) {
		// Now load from the service.
		Intent loadIntent = new Intent(
			"net.mivorio.dev260045.app515452.Radio131201.PlaylistManager.action.LOAD",
			null, this, Radio131201_PlaylistManager.class);
        loadIntent.putExtra(
        	"net.mivorio.dev260045.app515452.PlaylistManager.extra.FILENAME",
        	"Radio131201_playlist.json");

        loadIntent.putExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.MAX_AGE_MILLISECS",
			maxAge);
        startService(loadIntent);
	}

	/**
	 * The list is handed to the manager through its static setter before the service is started,
	 * so the save works on the current list.
	 */
	private void savePlaylist() {
        Intent saveIntent = new Intent(
			"net.mivorio.dev260045.app515452.Radio131201.PlaylistManager.action.SAVE",
			null, this, Radio131201_PlaylistManager.class);
        saveIntent.putExtra(
        	"net.mivorio.dev260045.app515452.PlaylistManager.extra.FILENAME",
        	"Radio131201_playlist.json");

			Radio131201_PlaylistManager.setCurrentPlaylist(playlist);

        startService(saveIntent);
	}

    /**
     * Holds the repeat and shuffle modes; this store is separate from getPreferences, which keeps
     * the list scroll position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences(
        	"net.mivorio.dev260045.app515452.AudioActivity", MODE_PRIVATE);
    }

	@Override
    public boolean onCreateOptionsMenu(Menu inMenu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, inMenu);
        // The share item is kept and forced onto the toolbar with its icon, or removed when
        // sharing is turned off.
        if (showShareAction) {
            MenuItem shareMenuItem = inMenu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(
                	MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(
                        MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(
                        R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            inMenu.removeItem(R.id.share);
        }
        // The refresh item is kept only for expandable lists, and a spinner requested before the
        // menu existed is started now.
        if (needRefreshAction) {
            refreshMenuItem = inMenu.findItem(
            	R.id.refresh);
			if (startProgressWhenReady) {
				showRefreshProgress();
			}
        } else {
			refreshMenuItem = null;
            inMenu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater,
            inMenu, false);
    }

	@Override
    public boolean onPrepareOptionsMenu(Menu inMenu) {
        return super.onPrepareOptionsMenu(inMenu);
    }

	@Override
    public boolean onOptionsItemSelected(MenuItem inItem) {
        boolean handled = false;
        switch (inItem.getItemId()) {
        // Stop sends the stop action only when a service is bound, but the item counts as handled
        // either way.
        case R.id.stop:
			if (audioService != null) {
				Intent stopIntent = new Intent(
					audioService.getStopAction(),
					null, this, audioService.getClass());
				startService(stopIntent);
			}
			handled = true;
            break;
		// Refresh stores the list position and player state, then starts a new expansion with the
		// spinner showing.
		case R.id.refresh:
            savePlaylistState();
            expandPlaylist();
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            handled = true;
            break;
        case R.id.repeat_mode_off:
            if (playlist != null) {
    			setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
            }
            break;
        case R.id.repeat_mode_single:
            if (playlist != null) {
    			setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
            }
            break;
        case R.id.repeat_mode_all:
            if (playlist != null) {
    			setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
            }
            break;
		// The shuffle items leave handled false, so after the mode changes the item is also passed
		// to the base class.
		case R.id.shuffle_mode_off:
            setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;
		case R.id.shuffle_mode_on:
            setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
            break;
        case R.id.share:
            String nowPlaying = "";
			// An active service supplies the text: its now-playing title unless empty or no_track,
			// followed by the uri when the item is remote. Otherwise the list's current item is
			// described, and an empty result falls back to listening to the app name.
			if (audioService != null && audioService.isActive()) {
				String songTitle = audioService.getNowPlayingText();
				if (songTitle != null && songTitle.length() > 0
					&& ! songTitle.equals(getString(R.string.no_track))) {
					nowPlaying = getString(R.string.listening_to,
						songTitle);
				}
				AudioItem audioItem = audioService.getCurrentItem();
				if (audioItem != null && audioItem.isRemote()) {
					if (nowPlaying.length() > 0) {
						nowPlaying += " ";
					}
					nowPlaying += audioItem.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				AudioItem item = playlist.getCurrentItem();
				nowPlaying = buildNowPlayingText(
					item);
			}
            if (nowPlaying.length() == 0) {
                nowPlaying = getString(R.string.listening_to,
					AppInfo.getAppName(this, accentColor));
            }
            Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlaying);
            startActivity(shareIntent);
            handled = true;
            break;
        default:
            break;
        }
        if (! handled) {
            return super.onOptionsItemSelected(inItem) ? true : false;
        } else {
			return true;
		}
    }

	@Override
	public void onClick(View button) {
        if (button == null) {
            return;
        }
        int id = button.getId();
		// Play hands this list to the service and starts it at the current index, or at 0 without
		// a list, with player type 3.
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				Intent playIntent = new Intent(audioService.getPlayAction(),
				null, this, audioService.getClass());
				int playPosition = playlist != null ? playlist.getCurrentIndex() : 0;
				playIntent.putExtra(
					"net.mivorio.dev260045.app515452.extra.TRACK_INDEX",
					playPosition);
				playIntent.putExtra(
					"net.mivorio.dev260045.app515452.extra.PLAYER_TYPE",
					3);
				startService(playIntent);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				Intent pauseIntent = new Intent(audioService.getPauseAction(),
				null, this, audioService.getClass());
				startService(pauseIntent);
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				Intent stopIntent = new Intent(audioService.getStopAction(),
				null, this, audioService.getClass());
				startService(stopIntent);
			}
        } else if (id == R.id.prev) {
            // Previous and next go through the service only when it plays this list; otherwise the
            // local current index moves and the rows are redrawn.
            if (isPlayingThisPlaylist()) {
                Intent backIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(backIntent);
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent forwardIntent = new Intent(
                    audioService.getNextAction(), null, this, audioService.getClass());
                startService(forwardIntent);
            } else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            // The shuffle indicator toggles between sequential and shuffle and shows a toast
            // naming the new mode.
            Playlist.ShuffleMode current = getPlaylistOrder();
            if (current == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
			// The repeat indicator cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, based on
			// the saved mode rather than the list's own.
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
                default:
                    break;
            }
        }
	}

	@Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the row position set when the menu was built; -1 means an entry that is
        // not one of the row actions, so the base class handles it.
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        switch(groupId) {
        case 1:
            // Sound actions go straight to the storage-permission step when settings can be
            // written, and otherwise first request the write-settings grant with the same type and
            // row.
            if (canSetRingtone) {
                if (canWriteSettings()) {
                    setSoundWithPermission(1, position);
                } else {
                    requestSettingsPermissionAndSet(1, position);
                }
            }
            break;
        case 2:
            if (canSetNotificationSound) {
                if (canWriteSettings()) {
                    setSoundWithPermission(2, position);
                } else {
                    requestSettingsPermissionAndSet(2, position);
                }
            }
            break;
        case 3:
            if (canSetAlarmSound) {
                if (canWriteSettings()) {
                    setSoundWithPermission(3, position);
                } else {
                    requestSettingsPermissionAndSet(3, position);
                }
            }
            break;
        case 4:
            // Shares the described item, falling back to the app name; a missing list or item
            // shows an error toast instead.
            if (canShare) {
                Intent shareIntent = null;
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						String nowPlaying = buildNowPlayingText(
							audioItem);
		                if (nowPlaying.length() == 0) {
		                    nowPlaying = getString(R.string.listening_to,
								AppInfo.getAppName(this, accentColor));
		                }
	                	shareIntent = new Intent(android.content.Intent.ACTION_SEND);
	                	shareIntent.setType("text/plain");
	                	shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlaying);
					} else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item,
                    		Toast.LENGTH_LONG).show();
					}
				} else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if (shareIntent != null) {
                    startActivity(shareIntent);
                }
            }
            break;
		// Stores the item and shows the progress dialog; its onPrepareDialog starts the actual
		// lookup.
		case 6:
			if (playlist != null) {
				AudioItem audioItem =
					playlist.getItem(position);
				if (audioItem != null) {
					audioItem.trackType.isLiveStream();
					pendingTrackInfoItem = audioItem;
					showDialog(
						GETTING_TRACK_INFO_DIALOG);
				}
			}
			break;
		// Only downloadable non-stream items qualify. A PendingIntent that will start playback of
		// this row, with list id, manager prefix and title, is given to the cache service, or to a
		// DOWNLOAD intent with AUTOPLAY when the service is not bound. Each PendingIntent takes a
		// fresh IdGenerator request code, so one does not replace another.
		case 11:
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(position);
				if (audioItem != null) {
					boolean canQueue =
						audioItem.isDownloadable() &&
						! audioItem.trackType.isLiveStream();
					if (canQueue) {
						int reqId = IdGenerator.next();
						Playlist playlistCopy = playlist;
						String trackTitle = audioItem.title;
						Intent cacheStartIntent = new Intent(
							"net.mivorio.dev260045.app515452.audio.action.PLAY",
							null, this, AudioService.class);
						cacheStartIntent.putExtra(
							"net.mivorio.dev260045.app515452.extra.TRACK_INDEX",
							position);
						cacheStartIntent.putExtra("net.mivorio.dev260045.app515452.extra.PLAYER_TYPE",
							3);
						if (playlistCopy != null) {
                            cacheStartIntent.putExtra(
                                    "net.mivorio.dev260045.app515452.extra.PLAYLIST_ID",
                                    playlistCopy.id);
						}
                        cacheStartIntent.putExtra(
								"net.mivorio.dev260045.app515452.extra.PLAYLIST_MANAGER_PREFIX",
								Radio131201_PlaylistManager.getActionPrefix());
						if (trackTitle != null && ! trackTitle.isEmpty()) {
							cacheStartIntent.putExtra(
								"net.mivorio.dev260045.app515452.extra.TITLE", trackTitle);
						}
						// The embedded load PendingIntent lets the playback start reload this
						// screen's list file.
						Intent loadIntent = Radio131201_PlaylistManager.buildLoadIntent(
								this, "Radio131201_playlist.json");
						PendingIntent loadPending =
							PendingIntent.getService(this, IdGenerator.next(),
							loadIntent, 0);
						cacheStartIntent.putExtra(
								"net.mivorio.dev260045.app515452.extra.PLAYLIST_LOAD_INTENT",
								loadPending);
						PendingIntent cachePending =
							PendingIntent.getService(this, reqId,
							cacheStartIntent, 0);
						if (cachePending != null) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, true, cachePending);
							} else {
								Intent autoPlayIntent = new Intent(
										"net.mivorio.dev260045.app515452.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(),
										AudioCacheService.class);
								autoPlayIntent.putExtra("net.mivorio.dev260045.app515452.extra.FROM_URI",
									audioItem.uri);
								autoPlayIntent.putExtra("net.mivorio.dev260045.app515452.extra.AUTOPLAY",
									true);
								autoPlayIntent.putExtra(
									"net.mivorio.dev260045.app515452.extra.AUTOPLAY_INTENT",
									cachePending);
								startService(autoPlayIntent);
							}
							getAnalyticsEventName();
							getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this,
                                R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
					}
                }
            }
            break;
		// Downloads without playing, directly through the bound cache service or otherwise through
		// a DOWNLOAD intent with AUTOPLAY false.
		case 12:
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(position);
				if (audioItem != null && audioItem.isDownloadable() &&
						! audioItem.trackType.isLiveStream()) {
                    if (cacheService != null) {
                        cacheService.downloadFile(audioItem.uri);
					} else {
						Intent fetchIntent = new Intent(
								"net.mivorio.dev260045.app515452.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(),
								AudioCacheService.class);
						fetchIntent.putExtra("net.mivorio.dev260045.app515452.extra.FROM_URI",
							audioItem.uri);
						fetchIntent.putExtra("net.mivorio.dev260045.app515452.extra.AUTOPLAY",
							false);
						startService(fetchIntent);
					}
				}
			}
			break;
		case 13:
			// Cancelling needs the bound cache service; without it the entry does nothing.
			if (playlist != null && cacheService != null) {
				AudioItem audioItem = playlist.getItem(position);
				if (audioItem != null) {
					cacheService.cancelDownload(audioItem.uri);
				}
			}
			break;
		case 14:
		case 15:
			playTrack(position);
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
            break;
		// Pause and stop apply only when the row is the current track of the list the service is
		// playing.
		case 16:
			if (audioService != null && playlist != null &&
					playlist.isSameAs(audioService.getPlaylist()) &&
					playlist.isCurrentIndex(position)) {
				audioService.playerType = 3;
				audioService.setAutoResume(false);
				Intent intent = new Intent(audioService.getPauseAction(),
					null, this, audioService.getClass());
				startService(intent);
			}
			break;
		case 17:
			if (audioService != null && playlist != null &&
					playlist.isSameAs(audioService.getPlaylist()) &&
					playlist.isCurrentIndex(position)) {
				audioService.playerType = 3;
				audioService.setAutoResume(false);
				Intent intent = new Intent(audioService.getStopAction(),
					null, this, audioService.getClass());
				startService(intent);
			}
			break;
		case 18:
			// For the service's current track both the playback position and the cached progress
			// are reset; other rows only have their cached progress reset, which needs the bound
			// cache service. Rows are redrawn only when something changed.
			if (audioService != null && playlist != null) {
				boolean changed = false;
				if (playlist.isSameAs(audioService.getPlaylist()) &&
						playlist.isCurrentIndex(position)) {
					audioService.playerType = 3;
					audioService.setAutoResume(false);
					audioService.resetPosition();
					if (cacheService != null) {
						cacheService.setProgress2(playlist.getUri(position), 0);
					}
					changed = true;
				} else if (cacheService != null) {
					cacheService.setProgress2(playlist.getUri(position), 0);
					changed = true;
				}
				if (changed) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
    		}
			break;
		// Deletes the cached file through the bound service, or through a DELETE intent when it is
		// not bound.
		case 19:
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(position);
				if (audioItem != null) {
					if (cacheService != null) {
						cacheService.deleteCachedFile(audioItem.uri);
					} else {
						Intent intent = new Intent(
								"net.mivorio.dev260045.app515452.AudioCache.action.DELETE",
								null, getApplicationContext(),
								AudioCacheService.class);
						intent.putExtra("net.mivorio.dev260045.app515452.extra.FROM_URI",
							audioItem.uri);
						startService(intent);
					}
				}
			}
			break;
		default:
			return super.onContextItemSelected(item);
		}

        return true;
    }

    private void showToast(String msg) {
        // Null or empty messages show nothing.
        if (msg == null || msg.length() == 0) {
            return;
        }
        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null) {
            toast.setText(msg);
            toast.show();
        }
    }

	private ServiceConnection cacheConnection =
			new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
				IBinder service) {
            // The cache service first switches to the shared cache file, then merges this screen's
            // file into it, and only then reconciles the list, so the sync sees the merged
            // records.
            ServiceBinder serviceBinder = (ServiceBinder) service;
            cacheService = (AudioCacheService) serviceBinder.serviceRef.get();
            cacheBound = true;
            cacheService.switchFile("audio_cache.dat");
            cacheService.mergeFile("Radio131201_cache.dat");
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheServiceBinding = null;
        }
    };

	/**
	 * Applies the mode to the service and to the list, and saves its name under REPEAT_MODE with a
	 * synchronous commit so getRepeatMode reads it back at once.
	 */
	private void setRepeatMode(
			Playlist.RepeatMode repeatMode, String toastText) {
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
		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	/**
	 * Sets the order on this list and on the service's list object, then saves its name under
	 * PLAYLIST_MODE.
	 */
	private void setPlaylistMode(
			Playlist.ShuffleMode shuffleMode, String toastText) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
		}
		Playlist servicePlaylist = audioService != null ?
			audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
		}
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

    /**
     * The mode that setPlaylistMode saved under PLAYLIST_MODE; without one, the playlist's, then
     * the service's, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistOrder() {
		String savedMode = getPrefs().getString("PLAYLIST_MODE", null);
		// The stored text is always a constant's name() written by setPlaylistMode, so valueOf
		// turns it back into that constant.
		Playlist.ShuffleMode shuffleMode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
        if (shuffleMode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            } else if (audioService != null) {
                return audioService.getShuffleMode();
            } else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
        }
        return shuffleMode;
    }

	/** The mode that setRepeatMode saved under REPEAT_MODE, or OFF. */
	private Playlist.RepeatMode getRepeatMode() {
		String savedMode = getPrefs().getString("REPEAT_MODE", null);
		return savedMode != null ? Playlist.RepeatMode.valueOf(savedMode) : Playlist.RepeatMode.OFF;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that a configuration change is keeping the instance; onPause resets the flag.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
    public void onSaveInstanceState(Bundle outState) {
		// Every key written here is read back in onCreate. The scroll offset is stored only while
		// the info dialog is showing, and the pending item only when one exists, so onCreate reads
		// null for it otherwise.
		super.onSaveInstanceState(outState);
        outState.putString("LastBad7Html",
            lastBadHtml);
        outState.putBoolean("ShowingTrackInfo",
            showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
     		View scrollView =
        		trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
         		trackInfoScrollY = scrollView.getScrollY();
            	outState.putInt("TrackInfoScrollY",
					trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle",
			trackInfoTitle);
		outState.putString("TrackInfoAlbum",
			trackInfoAlbum);
		outState.putString("TrackInfoArtist",
			trackInfoArtist);
		outState.putString("TrackInfoYear",
			trackInfoYear);
		outState.putString("TrackInfoShoutcast",
			trackInfoShoutcast);
		outState.putString("TrackInfoDescription",
			trackInfoDescription);
		if (pendingTrackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo",
				pendingTrackInfoItem);
		}
		outState.putBoolean("StartProgressWhenActionReady",
			startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction",
			needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable",
			playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
    protected void onUserLeaveHint() {
    }

	@Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

	@Override
    protected void onRestart() {
   		super.onRestart();
		// Only expandable lists react: a status of EXPANDED starts another expansion, SAVED
		// reloads the file with a one-day maximum age, and any other status leaves the list as it
		// is.
		if (playlistExpandable) {
      			AdManager.onActivityRestart();
	    	PlaylistStatus localStatus = Radio131201_PlaylistManager.readStatus(this);
		    if (localStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (localStatus == PlaylistStatus.SAVED) {
				long maxAge = 24 * 3600 * 1000;
				loadPlaylist(maxAge);
			}
		}
	}

	@Override
    protected void onRestoreInstanceState(Bundle inState) {
        super.onRestoreInstanceState(inState);
	}

    @Override
    protected void onResume() {
        super.onResume();
    }

	@Override
    protected void onPause() {
        super.onPause();
        // Stores the first fully visible row and the player state so refreshPlaylistView can
        // scroll back later.
        savePlaylistState();
        retainingInstance = false;
	}

	@Override
    protected void onStart() {
        super.onStart();
		// The player mode is re-read on every start.
		streamMode = PodcastPreferences.getPlayerMode(this);
		// Binding is requested only when neither bound nor already binding; the extra asks for
		// player type 3.
		if (! audioBound &&! audioBinding) {
			audioBinding = true;
			Intent audioServiceIntent = new Intent(
				"net.mivorio.dev260045.app515452.audio.action.START",
				null, this, AudioService.class);
			audioServiceIntent.putExtra(
				"net.mivorio.dev260045.app515452.extra.PLAYER_TYPE",
				3);
			bindService(audioServiceIntent, audioConnection,
				BIND_AUTO_CREATE);
		}
		if (! cacheBound) {
			bindService(new Intent("net.mivorio.dev260045.app515452.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
		}
		// Each receiver is created and registered only while null, and onStop nulls it after
		// unregistering, so each start registers it exactly once.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"net.mivorio.dev260045.app515452.broadcast.STATE_CHANGED");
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
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"net.mivorio.dev260045.app515452.SetRingtoneService.RINGTONE_SET");
			filter.addAction("net.mivorio.dev260045.app515452.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"net.mivorio.dev260045.app515452.Radio131201.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("net.mivorio.dev260045.app515452.Radio131201.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("net.mivorio.dev260045.app515452.Radio131201.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("net.mivorio.dev260045.app515452.Radio131201.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("net.mivorio.dev260045.app515452.Radio131201.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}
		// Brings the controls in line with a service that is already bound.
		updatePlaybackUi();
	}

	@Override
    protected void onStop() {
        super.onStop();
		// Expandable lists are saved on stop unless the manager is already saving or expanding.
		if (playlistExpandable) {
			if (! Radio131201_PlaylistManager.isSavingOrExpanding(this)) {
 				savePlaylist();
			}
		}
        // Cancelling the cache task, unbinding both services and unregistering the three receivers
        // undoes everything onStart set up; the cached views are dropped so the next start looks
        // them up again.
        if (cacheTask != null) {
               cacheTask.cancel(true);
            cacheTask = null;
        }
		if (audioBound) {
			unbindService(audioConnection);
			audioBound = false;
			audioBinding = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
        trackTitleView = null;
		seekBar = null;
		hideRefreshProgress();
    }

    @Override
    protected void onDestroy() {
        // Stops any running lookup and releases the service reference; the blinker is stopped so
        // it no longer touches the label.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
		audioService = null;
        if (blinker != null) {
            blinker.stop();
        }
        super.onDestroy();
	}

	/**
	 * The first fully visible row, or 0 when none is, goes into the activity's private preferences
	 * together with the player state and current track.
	 */
	private void savePlaylistState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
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

	/**
	 * Publishes an empty list with the same id, automatic expansion, saved shuffle order, repeat
	 * off and owner before starting the manager, then passes the four resource arrays, the file
	 * name and SAVE_AFTER_EXPANDING. The spinner stays until PLAYLIST_EXPANDED or an
	 * ERROR_EXPANDING status arrives.
	 */
	private void expandPlaylist() {
		Intent expandIntent = new Intent(
			"net.mivorio.dev260045.app515452.Radio131201.PlaylistManager.action.EXPAND",
			null, getApplicationContext(),
			Radio131201_PlaylistManager.class);
		Playlist.Builder builder = new Playlist.Builder(this);

		builder.id = "Radio131201/radio_playlist_515452_260045_131201";

		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.shuffleMode =
            getPlaylistOrder();

		builder.repeatMode =
			Playlist.RepeatMode.OFF;

		builder.ownerClassName = getClass().getName();

		Radio131201_PlaylistManager.setCurrentPlaylist(builder.build());


		expandIntent.putExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.FILES_RES_ID",
			R.array.Radio131201_track_files);
		expandIntent.putExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.TITLES_RES_ID",
			R.array.Radio131201_track_titles);
		expandIntent.putExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			R.array.Radio131201_track_descriptions);
		expandIntent.putExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			R.array.Radio131201_track_types);
		expandIntent.putExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.FILENAME",
			"Radio131201_playlist.json");
		expandIntent.putExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);
        showRefreshProgress();
	}

	/**
	 * Creates the adapter on first use and afterwards only swaps its list, starts a cache sync,
	 * scrolls back to the saved row and then handles any deferred auto-play.
	 */
	private void refreshPlaylistView() {
		if (recyclerView == null) {
			return;
		}

    	// specify an adapter
    	if (recyclerView.getAdapter() == null) {
        	recyclerView.setAdapter(new PlaylistAdapter(Radio131201.this, this,
			this, playlist, R.layout.audio_list_row_radio131201));
    	} else {
        	PlaylistAdapter adapter =
                (PlaylistAdapter) recyclerView.getAdapter();
        	if (adapter != null) {
           		adapter.setPlaylist(playlist);
			}
    	}
		startCacheSync();

		// Scroll back to our last viewed position.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
   				layoutManager.scrollToPosition(listIndex);
			}
		}
        if (playlist != null && audioService != null) {
			boolean playing = false;
			if (autoPlayTrack >= 0) {
				Playlist currentPlaylist = audioService.getPlaylist();
				playing = playlist.isSameAs(currentPlaylist);
				boolean serviceIsStopped = audioService.isStopped();
				// The && binds tighter than ||, so playback starts when the service is stopped, or
				// when it is paused on another list; autoPlayTrack 2 with a stopped service plays
				// row 2, after which the index is reset.
				if (serviceIsStopped ||
						audioService.isPaused() && ! playing) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if (playFirstOnConnect) {
				Playlist currentPlaylist = audioService.getPlaylist();
				playing = playlist.isSameAs(currentPlaylist);
                boolean serviceIsStopped = audioService.isStopped();
                if (serviceIsStopped ||
                        audioService.isPaused() && ! playing) {
					playTrack(0);
                }
            } else {
            	// With nothing to auto-play the method ends here, leaving playFirstOnConnect as it
            	// was.
            	return;
            }
			playFirstOnConnect = false;
        }
    }

	/**
	 * Builds the text from the title and any artist, album and year in brackets, appends the uri
	 * for remote items and falls back to the uri when the title is empty, then wraps the result in
	 * the listening_to string. Title "Song", artist "A", no album and year "1999" give "Song (A,
	 * 1999)".
	 */
	private String buildNowPlayingText(AudioItem audioItem) {
		String nowPlaying = "";
			if (audioItem != null) {
           				String songTitle = audioItem.title;
           				if (songTitle != null && songTitle.length() > 0) {
               				String composers = audioItem.artist;
               				String albums = audioItem.album;
               				String year = audioItem.year;
               				boolean haveComposers = composers != null && composers.length() > 0;
               				boolean haveAlbums = albums != null && albums.length() > 0;
               				boolean haveYear = year != null && year.length() > 0;
               				if (haveComposers || haveAlbums || haveYear) {
                   				String details = songTitle + " (";
                   				if (haveComposers) {
                       				details += composers;
                       				if (haveAlbums) {
                           				details += ", " + albums;
									}
                       				if (haveYear) {
                           				details += ", " + year;
									}
                   				} else if (haveAlbums) {
                       				details += albums;
                       				if (haveYear) {
                           				details += ", " + year;
									}
                   				} else if (haveYear) {
                       				details += year;
                   				}
                   				songTitle = details + ")";
               				}
               				if (audioItem.isRemote()) {
               					nowPlaying = (songTitle.length() > 0 ? songTitle + " " : songTitle)
               						+ audioItem.uri;
               				} else {
               	    			nowPlaying = songTitle;
               				}
           				} else if (audioItem.uri != null && audioItem.uri.length() > 0) {
               				nowPlaying = audioItem.uri;
           				}
			}
		return getString(R.string.listening_to, nowPlaying);
	}

	/**
	 * True only with a bound cache service and a non-empty name whose cache path exists as a file.
	 */
	private boolean cachedFileExists(String fileName) {
		return cacheService != null && fileName != null && fileName.length() > 0
			&& new File(cacheService.getCachePath(fileName)).exists();
	}

	/**
	 * Brings the cache records in line with the list, once both the list and the cache service are
	 * there.
	 */
	private void startCacheSync() {
		// Cancels any running sync, so only the newest one reports; both the list and the cache
		// service must exist.
		if (playlist != null && cacheService != null) {
			if (cacheTask != null) {
				cacheTask.cancel(true);
			}
			cacheTask = new MetadataRefreshTask();
			cacheTask.activity = this;
			cacheTask.execute();
		}
	}

	// Copies the service's state and current track into the new playlist when the
	// service is playing the same playlist, then hands it to the service.
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.ensureInitialized();
				// A service list that does not match this screen's list is updated only when it is
				// the same list as the new one; a different list makes the method return without
				// handing anything to the service.
				if (! servicePlaylist.matches(playlist)) {
					if (! servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}
					// The service index is trusted only when its item is the service's current
					// item; otherwise the current item is searched in the new list by item, then
					// by uri, and an index not found leaves the new list's index unchanged.
					int serviceIndex = servicePlaylist.getCurrentIndex();
					if (serviceIndex == -1 || ! AudioItem.areSame(
							servicePlaylist.getItem(serviceIndex),
							audioService.getCurrentItem())) {
						AudioItem serviceItem = audioService.getCurrentItem();
						if (serviceItem != null) {
							serviceIndex = newPlaylist.indexOf(serviceItem);
							if (serviceIndex == -1) {
								serviceIndex = newPlaylist.indexOf(serviceItem.uri);
							}
						} else {
							serviceIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(serviceIndex)) {
						newPlaylist.setCurrentIndex(serviceIndex);
					}
				}
				// Whenever the service has a list, its playback state is copied into the new list
				// before the list is handed over.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * Reconciles the cache service's records with the list in the background and returns whether
	 * any record changed, so onPostExecute can redraw the rows.
	 */
	final class MetadataRefreshTask
			extends AsyncTask<Object, Void, Object> {
		Radio131201 activity;

        @Override
        protected void onCancelled() {
		}

   		@Override
       	protected Object doInBackground(Object... inParams) {
			boolean changed = false;
     		if (activity.playlist != null &&
				activity.cacheService != null) {
       			boolean cacheOk = CachePolicy.isCacheEnabled();
        		boolean cacheQueued = CachePolicy.isQueueEnabled();
				if (activity.audioService != null) {
					boolean serviceIsCurrent =
						activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// When the service plays another list, the empty item stands in as current so
					// that no row matches it.
					AudioItem currentItem = serviceIsCurrent ?
                    	activity.audioService.getCurrentItem() :
                    	AudioItem.empty();
					int playlistSize = activity.playlist.size();
       				for (int i = 0; i < playlistSize &&! isCancelled(); i++) {
            			AudioItem audioItem = activity.playlist.getItem(i);
           				if (audioItem != null) {
                			String id = audioItem.uri;
							boolean sameAsCurrent =
								audioItem.isSameTrack(currentItem);
                			if (activity.cacheService.hasItem(id)) {
                    			CacheItem cacheItem = activity.cacheService.getItem(id);
								// A record flagged downloaded loses the flag when caching is off
								// or its file is gone; a record whose state is DOWNLOADED without
								// the flag gets the flag if the file exists and is reset to NONE
								// otherwise.
								if (cacheItem.downloaded) {
									if (! (cacheOk && activity.cachedFileExists(cacheItem.fileName))) {
										activity.cacheService.setDownloaded(id, false);
										changed = true;
									}
                    			} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                        			if (cacheOk && activity.cachedFileExists(cacheItem.fileName)) {
                           				activity.cacheService.setDownloaded(id, true);
                        			} else {
                            			activity.cacheService.setStatus(id,
                                 			CacheItem.CacheState.NONE);
                        			}
                        			changed = true;
                    			}
                    			CacheItem.CacheState state =
                        			cacheItem.state;
                    			// With queueing on, queued downloadable non-stream items are
                    			// started; stale PLAYING or STREAMING states on rows other than
                    			// the service's current track become STOPPED.
                    			if (cacheQueued &&
                            		state == CacheItem.CacheState.QUEUED) {
                        			if (audioItem.isDownloadable() &&
                            				! audioItem.trackType.isLiveStream()) {
                           		 		activity.cacheService.downloadFile(audioItem.uri);
                        			}
                    			} else if ((state == CacheItem.CacheState.PLAYING ||
                        			state == CacheItem.CacheState.STREAMING) &&
                        			(! serviceIsCurrent || ! sameAsCurrent)) {
                        			activity.cacheService.setStatus(id, CacheItem.CacheState.STOPPED);
                        			changed = true;
                    			}
                			}
							// The service's current track takes STREAMING or PLAYING while playing
							// and PAUSED while paused.
							if (serviceIsCurrent && sameAsCurrent) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setStatus(id,
											CacheItem.CacheState.STREAMING);
									} else {
										activity.cacheService.setStatus(id,
											CacheItem.CacheState.PLAYING);
									}
									changed = true;
								} else if (activity.audioService.isPaused()) {
										activity.cacheService.setStatus(id,
											CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}

            			}
        			}
				} else {
					// Without a service only the file checks run, and playback states are left
					// untouched.
					int playlistSize = activity.playlist.size();
       				for (int i = 0; i < playlistSize &&! isCancelled(); i++) {
            			AudioItem audioItem = activity.playlist.getItem(i);
           				if (audioItem != null) {
                			String id = audioItem.uri;
                			if (activity.cacheService.hasItem(id)) {
                    			CacheItem cacheItem = activity.cacheService.getItem(id);
								if (cacheItem.downloaded) {
									if (! (cacheOk && activity.cachedFileExists(cacheItem.fileName))) {
										activity.cacheService.setDownloaded(id, false);
										changed = true;
									}
                    			} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                        			if (cacheOk && activity.cachedFileExists(cacheItem.fileName)) {
                           				activity.cacheService.setDownloaded(id, true);
                        			} else {
                            			activity.cacheService.setStatus(id,
                                 			CacheItem.CacheState.NONE);
                        			}
                        			changed = true;
                    			}
							}
						}
					}
				}
        	}
            return new Boolean(changed);
        }


		@Override
        protected void onPostExecute(Object inResult) {
            Boolean changed = (Boolean) inResult;
        	// Rows are redrawn only when the task was not cancelled and some record changed.
        	if (! isCancelled() && changed.booleanValue()) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
					}
            	}
        	}
        }
    }

	private void setSound(int position, final int type) {
        // Requires mounted external storage, a list and a valid row; live streams cannot be used,
        // and a ringtone also needs isNotPhone. Otherwise SetRingtoneService receives the item,
        // the list folder and the RingtoneManager type.
        boolean mounted = Environment.MEDIA_MOUNTED
			.equals(Environment.getExternalStorageState());
        if (mounted) {
            if (playlist == null) {
                Toast.makeText(this, R.string.error_no_playlist,
					Toast.LENGTH_LONG).show();
				return;
            }
            AudioItem item = playlist.isValidIndex(position) ?
                playlist.getItem(position) : null;
            if (item != null) {
				boolean liveStream = item.trackType.isLiveStream();
				if (liveStream) {
					Toast.makeText(this, getString(
						R.string.unable_to_set_live_stream,
						getSoundTypeName(type)),
						Toast.LENGTH_LONG).show();
				} else if (! isNotPhone() &&
						type == RingtoneManager.TYPE_RINGTONE) {
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
						Toast.LENGTH_LONG).show();
				} else {
            		Intent intent = new Intent(this,
						SetRingtoneService.class);
            		intent.putExtra("net.mivorio.dev260045.app515452.SetRingtoneService.AUDIO_ITEM",
						item);
            		intent.putExtra("net.mivorio.dev260045.app515452.SetRingtoneService.AUDIO_FOLDER",
						playlist.folder);
            		intent.putExtra("net.mivorio.dev260045.app515452.SetRingtoneService.RINGTONE_TYPE",
						type);
            		startService(intent);
				}
            } else {
                Toast.makeText(this,
					R.string.error_could_not_get_selected_item,
					Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(
            	R.string.unable_to_set_no_external_storage,
				getSoundTypeName(type)),
				Toast.LENGTH_LONG).show();
        }
    }

	private void showRefreshProgress() {
		// Expands the refresh action view when the menu exists; before that,
		// startProgressWhenReady makes onCreateOptionsMenu start it later.
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	/**
	 * Clears the deferred request as well, so a menu built later does not start a spinner that is
	 * no longer wanted.
	 */
	private void hideRefreshProgress() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
        startProgressWhenReady = false;
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
        public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("net.mivorio.dev260045.app515452.Radio131201.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action)) {
				// Whether to hand the new list to the service is decided before the field is
				// replaced, because it compares the service's list with the old one.
				boolean replaceService = audioService != null &&
					(audioService.getPlaylist() == null || audioService.getPlaylist()
					.isSameAs(playlist));
				// The saved repeat and shuffle modes override the loaded list's own; it is then
				// synced with the service, shown, saved back and, when paused on this list, the
				// blinker restarts.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getPlaylistOrder();
				Playlist loadedPlaylist = Radio131201_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
	                savePlaylist();
					if (replaceService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					updatePlaybackUi();
          			if (audioService != null && isPlayingThisPlaylist()) {
        				AudioService.PlaybackState playbackState =
            				audioService.getState();
						if (playbackState == AudioService.PlaybackState.Paused) {
							if (blinker != null) {
                 				blinker.start();
							}
        				}
    				}
				}
			} else if ("net.mivorio.dev260045.app515452.Radio131201.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				// We have none in the cache file the service loaded yet.
				// Do the initial expansion.
				expandPlaylist();
			} else if ("net.mivorio.dev260045.app515452.Radio131201.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				// Same steps as a load but without saving, since the expansion intent already asks
				// the manager to save afterwards; the spinner is hidden even when no list is
				// available.
				boolean replaceService = audioService != null &&
					(audioService.getPlaylist() == null || audioService.getPlaylist()
					.isSameAs(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getPlaylistOrder();
				Playlist loadedPlaylist = Radio131201_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					if (replaceService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				hideRefreshProgress();
			} else if ("net.mivorio.dev260045.app515452.Radio131201.PlaylistManager.broadcast.ERROR"
					.equals(action)) {
				// Only an expansion error hides the spinner; load and save errors are ignored.
				String statusText = intent.getStringExtra(
					"net.mivorio.dev260045.app515452.PlaylistManager.extra.STATUS");
				if (statusText != null) {
					PlaylistStatus status = PlaylistStatus
										.valueOf(statusText);
					switch (status) {
					case ERROR_SAVING:
					case ERROR_LOADING:
						break;
					case ERROR_EXPANDING:
						hideRefreshProgress();
						break;
					default:
						break;
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver
			extends BroadcastReceiver {
		@Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.mivorio.dev260045.app515452.SetRingtoneService.RINGTONE_SET"
                    .equals(action)) {
          	} else if ("net.mivorio.dev260045.app515452.SetRingtoneService.ERROR"
                    .equals(action)) {
        	}
		}
	}


}
