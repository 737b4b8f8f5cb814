/*
 * Shows a radio playlist in a RecyclerView and drives playback through a bound AudioService, while
 * a bound AudioCacheService tracks which tracks are downloaded, queued or playing. The playlist is
 * either built at once from resource arrays or requested from Radio131244_PlaylistManager, which
 * loads or expands it, stores it as the manager's current playlist and answers by local broadcast.
 * PlaylistManagerReceiver then adopts that list, hands it to the audio service and redraws.
 * onStart binds both services and registers three receivers, and onStop undoes all of that in the
 * same groups. Track info, ringtone setting and sharing run from the row context menu, using
 * dialogs and permission round trips whose state lives in fields until the callbacks return.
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
 * Acts as the adapter's row click and context menu listener, and as the click listener for the
 * play, pause and stop buttons, so every user action on this screen ends up in onItemClick,
 * onCreateItemContextMenu, onContextItemSelected, onClick or onOptionsItemSelected.
 */
public class Radio131244 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	/**
	 * Dialog ids for showDialog, onCreateDialog and onPrepareDialog: DIALOG_WAIT runs while track
	 * info is fetched, and DIALOG_TRACK_INFO shows the result held in the trackInfo fields.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_WAIT = 3;

   	/**
   	 * Set from the binder in onServiceConnected and set to null in onDestroy; every use checks it
   	 * for null, because the screen works before the service connects.
   	 */
   	private AudioService audioService;
    /**
     * serviceBound turns true on connect and false on disconnect or in onStop; serviceBinding is
     * set as soon as bindService is called, so onStart does not bind a second time while a
     * connection is still pending.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * True from onServiceConnected of cacheConnection until onServiceDisconnected or onStop; it
     * decides whether onStop unbinds and whether onStart binds again.
     */
    private boolean cacheBound;
	private AudioServiceReceiver audioReceiver;
    private AudioCacheService audioCacheService;
    private CacheSyncTask cacheSyncTask;
    private LocalBroadcastManager broadcastManager;
    /**
     * Both hold -1 when no sound request is pending. Otherwise pendingRequestCode is the sound
     * type 1, 2 or 3 and pendingTrackIndex the list position, kept across the write settings
     * screen and the storage permission dialog until a result callback uses and clears them.
     */
    private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
	private TextView titleText;
    private String statusText;
    /**
     * -1 means not read yet; onCreate fills it from the theme, and it is passed to
     * AppInfo.getAppName when a share message falls back to the app name.
     */
    int accentColor = -1;
	private int toolbarColor;
    private int controlColor = -536870913;
    private int textColor = -536870913;
    /**
     * Tells whether the track arrays need the playlist manager to expand them; it decides between
     * loading and building in onCreate, reloading in onRestart and saving in onStop, and it is
     * kept in instance state.
     */
    private boolean playlistExpandable;
    /**
     * A list position taken from the AutoPlayTrack extra on a fresh launch, or -1. Whichever of
     * onServiceConnected and refreshPlaylistView first sees both a playlist and a service uses it
     * and resets it to -1.
     */
    private int autoPlayTrack = -1;
	private boolean autoPlayFirst;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private boolean retainingInstance;
    private PlayerMode streamMode = PlayerMode.STREAM;
    /**
     * True while the track info dialog should be on screen; onSaveInstanceState keeps it, and the
     * dialog's OK and cancel listeners clear it.
     */
    boolean showingTrackInfo;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private Toast toast = null;
	private static boolean initialized = true;
	private MenuItem refreshItem;
	/**
	 * showRefreshProgress remembers a spinner request made before the refresh menu item existed,
	 * and onCreateOptionsMenu acts on it; needRefreshAction decides whether the refresh item stays
	 * in the menu at all.
	 */
	private boolean showRefreshProgress;
	private boolean needRefreshAction;
	/**
	 * Static, so one checker serves every instance of this screen; isParentReachable asks it with
	 * the "material" key.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean shareVisible = true;
	private boolean blinkVisible = false;

    /**
     * Created with the no-argument constructor while the activity is being built, so posted
     * runnables run on that thread's looper; track info results are posted through it before they
     * touch dialogs.
     */
    private final Handler handler = new Handler();
	/**
	 * Set once in onCreate from the display's rotation; -1 means the display could not be read.
	 */
	private int lastRotation = -1;

    /**
     * Runs when the audio service binds: it refreshes the controls, starts the blinker if this
     * list is paused, settles which playlist object the service and screen share, and then runs
     * any pending auto play.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder gives the service through serviceRef.get(), which may return null, so the
            // rest of this method checks audioService before each use.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
	        serviceBound = true;
            updatePlaybackUi();
            // A paused service on this same list makes the time text blink at once, instead of
            // waiting for the next STATE_CHANGED broadcast.
            if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // When the service already holds this list, the screen takes the service's
                    // instance instead of its own, so the current index and player state the
                    // service changes are what the adapter shows.
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
			            // The value 3 is the player type this screen gives the service everywhere;
			            // onClick and onStart send the same number as the PLAYER_TYPE extra.
			            audioService.playerType = 3;
			            audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else {
                    // Reached when the service has no playlist or an empty one, so it starts out
                    // with this screen's list; a service holding another non-empty list keeps it
                    // untouched.
                    audioService.setPlaylist(playlist);
		            audioService.playerType = 3;
		            audioService.setAutoResume(false);
                }
                // An explicit track wins over autoPlayFirst; both flags are cleared after one
                // attempt, so rebinding later does not restart playback.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
	                autoPlayFirst = false;
                }
	            else if (autoPlayFirst) {
		            playTrackAt(0);
		            autoPlayFirst = false;
	            }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
	        // Only the bound flag changes; the audioService reference and serviceBinding keep
	        // their values until onDestroy or onStop.
	        serviceBound = false;
        }
    };
	TrackInfoTask infoLoader;
	volatile String lastBadHtml;
	AudioItem gettingTrackInfo;
	private AudioCacheApi cacheHandle;
	private View trackInfoView;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackAlbum;
	String trackArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	/**
	 * On connect it points the cache service at "audio_cache.dat", merges "Radio131244_cache.dat"
	 * into it, and only then starts a cache sync, so the sync reads the merged records.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
	        // The binder carries a reference to the service; serviceRef.get() could come
	        // back null if that referent is gone.
	        audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
	        // Set before the file calls, so cachedFileExists and the context menu actions may use
	        // the service from this point on.
	        cacheBound = true;
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.mergeFile("Radio131244_cache.dat");
            startCacheSync();
	    }

	    @Override
	    public final void onServiceDisconnected(ComponentName arg0) {
	        // The audioCacheService reference is kept; only the flag and cacheHandle are reset.
	        cacheBound = false;
            cacheHandle = null;
	    }
	};

    /**
     * Each tick applies blinkVisible and then flips it: starting from false, the first tick hides
     * the time and the second shows it again. Paused states start it; Stopped, Playing and
     * Preparing stop it and force the time visible.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Reads the service position each second while the service plays; it posts itself again only
     * while isPlaying() holds, so a pause or stop ends the loop without an explicit cancel.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null && seekBar != null) {
                int position = audioService.getPosition();
                // -1 means the service has no position yet; the bar is still given -1 and the time
                // shows "0:00" instead of a formatted time.
                if (position != -1) {
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                }
                else {
                    seekBar.setProgress(position);
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(this, 1000L);
                }
            }
            else if (audioService != null) {
                int position = audioService.getPosition();
                if (position != -1) {
                    setTimeText(TimeFormatter.format(position));
                }
                else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    currentTimeView.postDelayed(this, 1000L);
                }
            }
        }
    };

    /**
     * Builds the share text "title (artist, year, album) uri", leaving out empty parts and
     * the parentheses when all three are empty. With no title, only the uri is used. Example:
     * title "Song", album "LP", shareable uri "u" gives "Song (LP) u". A null item or empty fields
     * yield the string resource wrapping "".
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlaying = "";
        if (item != null) {
	        String title = item.title;
	        if (title != null && title.length() > 0) {
		        String artist = item.artist;
		        String year = item.year;
		        String album = item.album;
		        boolean hasArtist = (artist != null && artist.length() > 0);
		        boolean hasYear = (year != null && year.length() > 0);
		        boolean hasAlbum = (album != null && album.length() > 0);
		        // Parts join in the fixed order artist, year, album with ", " between them; for
		        // example artist "A", year "1999" and no album give "Song (A, 1999)".
		        if (hasArtist || hasYear || hasAlbum) {
			        nowPlaying = title + " (";
			         if (hasArtist) {
				         nowPlaying += artist;
				         if (hasYear) {
					         nowPlaying += ", " + year;
				         }
				         if (hasAlbum) {
					         nowPlaying += ", " + album;
				         }
			         }
			         else if (hasYear) {
				         nowPlaying += year;
				         if (hasAlbum) {
					         nowPlaying += ", " + album;
				         }
			         }
			         else if (hasAlbum) {
				         nowPlaying += album;
			         }
			         nowPlaying += ")";
		        }
		        else {
			        nowPlaying = title;
		        }
		        // Only remote items add their uri; a local asset shares just the title part.
		        if (item.isRemote()) {
			        if (nowPlaying.length() > 0) {
				        nowPlaying += " ";
			        }
			        nowPlaying += item.uri;
		        }
	        }
	        else {
		        // With no title, the uri is used whether or not the item is remote.
		        String uri = item.uri;
		        if (uri != null && uri.length() > 0) {
			        nowPlaying = item.uri;
		        }
	        }
        }
		return getString(R.string.listening_to, nowPlaying);
    }

	/**
	 * type is 1, 2 or 3, for ringtone, notification or alarm. It doubles as the permission request
	 * code so onRequestPermissionsResult can tell which sound to set, and index is held in
	 * pendingTrackIndex until the result arrives.
	 */
	private void setSoundWithPermission(int type, int index) {
		pendingRequestCode = type;
		pendingTrackIndex = index;
		// Runs after the write settings step. Writing a ringtone also needs
		// WRITE_EXTERNAL_STORAGE, so the stored type and index wait here for the permission
		// answer.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Show an explanation to the user asynchronously; the permission
				// is requested once the user accepts it.
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// Request the permission
								ActivityCompat.requestPermissions(Radio131244.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
								break;
							// showPermissionDialog gives this listener to both buttons, so the
							// negative button lands in this branch and clears the pending request.
							default:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				};
				showPermissionDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
			}
			else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
			}
		}
		else {
			// The permission is already granted: the sound is set at once and the pending fields
			// are cleared. Any type other than 1, 2 or 3 sets nothing but is still cleared.
			switch (type) {
				case 1:
					setAsSound(index, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setAsSound(index, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Explains in a dialog why the system write settings page is needed, then opens it for this
	 * package with request code 50; onActivityResult checks canWriteSettings on return and goes on
	 * to setSoundWithPermission with the stored type and index.
	 */
	private void requestWriteSettingsPermission(int type, int index) {
		pendingRequestCode = type;
		pendingTrackIndex = index;
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:net.mivorio.dev260045.app515452"));
						startActivityForResult(intent, 50);
						break;
					// The negative button shares this listener, and declining clears the pending
					// request just as cancelling the dialog does.
					default:
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		};
		showPermissionDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
	}

    /**
     * Asks the playlist manager service to load the saved JSON list, passing maxAgeInterval in
     * milliseconds; the answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED to
     * PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeInterval) {
        Intent intent = new Intent("net.mivorio.dev260045.app515452.Radio131244.PlaylistManager.action.LOAD", null, this, Radio131244_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.FILENAME", "Radio131244_playlist.json");
        intent.putExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInterval);
        startService(intent);
    }

	/**
	 * One listener serves both buttons, so each listener passed in must tell them apart by the
	 * which argument.
	 */
	private void showPermissionDialog(String title, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		(new AlertDialog.Builder(this)).setMessage(title).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Called by the track info callbacks, possibly off the UI thread. The loader and pending item
	 * are cleared at once, so a cancel of the wait dialog no longer cancels anything; the dialog
	 * work is posted to the handler.
	 */
	void showTrackInfoDialog(final AudioItem item, final StationInfo info) {
        infoLoader = null;
        gettingTrackInfo = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_WAIT);
                    String shoutcast;
                    // StationInfo.empty() is compared by reference, so only that same instance
                    // counts as having no station data.
                    if (info == null || info == StationInfo.empty()) {
                        trackInfoTitle = item.title;
                        shoutcast = "";
                    }
                    else {
	                    String nl = System.getProperty("line.separator");
	                    if (info.getSongTitle().length() > 0) {
		                    // Example: item "Radio One" and song "Tune" give "Radio One", two line
		                    // separators, then "Tune".
		                    trackInfoTitle = item.title + nl + nl + info.getSongTitle();
	                    }
	                    else {
		                    trackInfoTitle = item.title;
	                    }
                        // Five lines: offline when serverStatus is 0 and online for any other
                        // value, then current and unique listeners, peak, maximum and bitrate.
                        shoutcast =
                        		(info.serverStatus == 0 ? getString(R.string.metadata_status_offline) : getString(R.string.metadata_status_online)) + nl +
                                        getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + nl +
                                        getString(R.string.metadata_peak_listeners, info.peakListeners) + nl +
                                        getString(R.string.metadata_max_listeners, info.maxListeners) + nl +
                                        getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    trackInfoShoutcast = shoutcast;
                    // Stream info has no artist, album or year, so onPrepareDialog hides those
                    // three sections.
                    trackArtist = "";
                    trackAlbum = "";
	                trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A fresh dialog starts at the top; only a restored dialog scrolls back to its
                    // saved position.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewBadPage(item.uri);
                }
            });
        }
	}

	/**
	 * The mode goes to the screen's list and to the service's list (which may be the same object),
	 * then is saved under PLAYLIST_MODE with commit, which writes before returning. A null or
	 * empty message, as the menu items pass, shows no toast.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
		}
		Playlist servicePlaylist;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		else {
			servicePlaylist = null;
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
		}
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * The service gets the mode through its own setter, while the screen's list is changed
	 * directly; REPEAT_MODE in the shared preferences is the value getRepeatMode and the repeat
	 * button read next.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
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
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private void updatePlayPauseButtons(boolean playing) {
		// Pause shows only when the service is playing this screen's list; playback of another
		// list leaves the play button visible.
		boolean showPause = playing && isPlayingPlaylist();
		// Looked up the first time it is needed, since this may run before onCreate has cached the
		// buttons.
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
		}
	}

    /**
     * True for any non-null uri unless it equals lastBadHtml; with lastBadHtml null every uri
     * counts as new. For a live stream, false skips the network fetch and shows empty station
     * info.
     */
    private boolean isNewBadPage(String fromUri) {
        return fromUri != null && !fromUri.equals(lastBadHtml);
    }

	private boolean cachedFileExists(String fileName) {
		// False while the cache service is unbound or the name is empty, which makes the sync
		// treat a downloaded record as unplayable.
		return audioCacheService != null && fileName != null && fileName.length() > 0 && new File(audioCacheService.getCachePath(fileName)).exists();
	}

	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			// One Toast is kept and its text replaced, so fast taps on shuffle or repeat replace
			// the message instead of queueing several.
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
	 * Hands a newly loaded list to the service while keeping the track the service is on. If the
	 * service holds a list that neither matches the playlist field nor is the same as newPlaylist,
	 * it returns without touching the service.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist currentPlaylist = audioService.getPlaylist();
			if (currentPlaylist != null) {
				Playlist.ensureInitialized();
				if (!currentPlaylist.matches(playlist)) {
					if (!currentPlaylist.isSameAs(newPlaylist)) {
						return;
					}
					int currentTrackPosition = currentPlaylist.getCurrentIndex();
					// The service's own index is trusted only when it points at the item the
					// service is actually on; otherwise that item is looked up in the new list,
					// first as an item and then by uri. Example: service index -1 while on item X,
					// and X is at 2 in the new list, so index 2 is set.
					if (currentTrackPosition == -1 || !AudioItem.areSame(currentPlaylist.getItem(currentTrackPosition), audioService.getCurrentItem())) {
						AudioItem audioItem = audioService.getCurrentItem();
						if (audioItem != null) {
							currentTrackPosition = newPlaylist.indexOf(audioItem);
							if (currentTrackPosition == -1) {
								currentTrackPosition = newPlaylist.indexOf(audioItem.uri);
							}
						}
						else {
							currentTrackPosition = -1;
						}
					}
					// An index not found in the new list (-1) leaves its current index as it was.
					if (newPlaylist.isValidIndex(currentTrackPosition)) {
						newPlaylist.setCurrentIndex(currentTrackPosition);
					}
				}
				// Player state is copied only when the service had a list, so a first hand-over
				// keeps the new list's own state.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * A value of -1 means no swatch text color was given, and the toolbar theme's primary text
	 * color is used. If that theme is missing, controlColor keeps its previous value. The color
	 * then tints the play, pause and stop icons and the title and time text.
	 */
	private void applyToolbarColor(int themePrimaryTextColor) {
		if (themePrimaryTextColor == -1) {
			int themeId = ThemeUtil.getAttrResourceId(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				controlColor = ThemeUtil.getContrastColor(ThemeUtil.getColor(this, themeId));
			}
		}
		else {
			controlColor = themePrimaryTextColor;
		}
		textColor = controlColor;
		int themeId = ThemeUtil.getAttrResourceId(this, R.attr.toolbar_theme);
		if (themeId != 0) {
			// textColor is derived from the theme's secondary text color with controlColor as the
			// fallback. It is stored but not applied to a view here.
			textColor = ThemeUtil.getTintColor(ThemeUtil.getColor(this, themeId), controlColor);
		}
		// Tinting runs every time the color changes, so onToolbarSwatchReady repaints the controls
		// after the early call in onCreate.
		ImageView icon = (ImageView)findViewById(R.id.play);
		if (icon != null) {
			icon.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
		}
		icon = (ImageView)findViewById(R.id.pause);
		if (icon != null) {
			icon.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView)findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(controlColor);
		}
		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(controlColor);
		}
		icon = (ImageView)findViewById(R.id.stop);
		if (icon != null) {
			icon.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
		}
	}

    private void setAsSound(int position, int ringtoneType) {
	    // A storage check comes first, since the service writes the sound file; with no mounted
	    // storage the toast names the sound type through getSoundTypeName.
	    if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(position)) {
					item = playlist.getItem(position);
				}
                if (item != null) {
				    // Live streams have no file to set, so they are refused with a toast naming
				    // the sound type.
				    boolean liveStream = item.trackType.isLiveStream();
			        if (!liveStream) {
				        // Only ringtones need telephony; notification and alarm sounds are allowed
				        // on any device.
				        if ((hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE)) {
					        // The work is done by SetRingtoneService with the item, the playlist
					        // folder and the RingtoneManager type; its outcome comes back as a
					        // broadcast to SetRingtoneReceiver.
					        Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
					        setRingtoneIntent.putExtra("net.mivorio.dev260045.app515452.SetRingtoneService.AUDIO_ITEM", item);
					        setRingtoneIntent.putExtra("net.mivorio.dev260045.app515452.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					        setRingtoneIntent.putExtra("net.mivorio.dev260045.app515452.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					        startService(setRingtoneIntent);
				        } else {
					        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
				        }
					}
			        else {
				        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
			        }
				} else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
			}
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
	    } else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    private void setTimeText(String text) {
        // The view is looked up once and cached; onStop does not clear this cache, unlike
        // titleText and seekBar.
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void playTrackAt(int index) {
	    if (playlist != null) {
	        // The index is set before the adapter check, so the list moves its current row even
	        // when the method then returns early.
	        playlist.setCurrentIndex(index);
	    }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
	    // The item comes from the adapter, not the list, and a missing adapter or a null item
	    // stops here before the service is touched.
	    AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
	    if (item == null) {
		    return;
	    }
        if (audioService == null) {
            return;
        }
	    // The service always gets this screen's list first, replacing whatever it was playing,
	    // before the play action with TRACK_INDEX is sent.
	    audioService.setPlaylist(playlist);
	    audioService.playerType = 3;
	    audioService.setAutoResume(false);
	    Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
	    serviceIntent.putExtra("net.mivorio.dev260045.app515452.extra.TRACK_INDEX", index);
	    startService(serviceIntent);
	    // Cleared so the next updatePlaybackUi looks the view up again and writes the service's
	    // now-playing text into it.
	    titleText = null;
	    // Unbound means bind with the same play intent; the connection callback then refreshes the
	    // controls, while a bound service is refreshed here at once.
	    if (!serviceBound) {
		    serviceBinding = true;
		    bindService(serviceIntent, serviceConnection, BIND_AUTO_CREATE);
	    }
	    else {
		    updatePlaybackUi();
	    }
    }

    private void setTrackTitle(String text) {
        // statusText keeps the last shown title so onSaveInstanceState can restore it after
        // recreation.
        statusText = text;
		if (titleText == null) {
			titleText = (TextView)findViewById(R.id.track_title);
		}
		if (titleText != null) {
			titleText.setText(text);
		}
    }

    @SuppressWarnings("IfCanBeSwitch")
    private String getSoundTypeName(int type) {
        int resId;
        // Only the three RingtoneManager types are accepted; any other value throws
        // IllegalArgumentException, and every caller in this class passes one of the three.
        if (type == RingtoneManager.TYPE_RINGTONE) {
            resId = R.string.ringtone;
        }
        else if (type == RingtoneManager.TYPE_NOTIFICATION) {
            resId = R.string.notification_sound;
        }
        else if (type == RingtoneManager.TYPE_ALARM) {
            resId = R.string.alarm_sound;
        }
        else {
            throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

	private static String getAnalyticsEvent() {
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Stores a fresh, track-less list in the manager first, with this list's id, the saved shuffle
	 * mode and this class as owner, then asks the service to expand the track arrays into it and
	 * save the result. The spinner started here stops on PLAYLIST_EXPANDED, on an ERROR_EXPANDING
	 * status or in onStop.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("net.mivorio.dev260045.app515452.Radio131244.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio131244_PlaylistManager.class);
		Playlist.Builder builder = new Playlist.Builder(this);
		builder.id = "Radio131244/radio_playlist_515452_260045_131244";
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.shuffleMode = getPlaylistMode();
		// Repeat starts at OFF here, but PlaylistManagerReceiver writes the saved repeat and
		// shuffle modes onto the expanded list.
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.ownerClassName = getClass().getName();
		Radio131244_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.FILES_RES_ID", R.array.Radio131244_track_files);
		intent.putExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio131244_track_titles);
		intent.putExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio131244_track_descriptions);
		intent.putExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio131244_track_types);
		intent.putExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.FILENAME", "Radio131244_playlist.json");
		intent.putExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshProgress();
	}

	/**
	 * Builds the adapter on the first call and later only swaps its playlist, restarts the cache
	 * sync and scrolls back to the saved row. Auto play then runs only if the service is stopped,
	 * or paused on another list, so playback already under way is never cut off.
	 */
	private void refreshPlaylistView() {
		if (recyclerView == null) {
			return;
		}
        if (recyclerView.getAdapter() == null) {
	        PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio131244);
	        recyclerView.setAdapter(adapter);
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
				adapter.setPlaylist(playlist);
            }
        }
		startCacheSync();

		// getPreferences is this activity's own file, apart from the shared file getPrefs opens;
		// savePlaybackState writes listIndex into it.
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}

		// Without both a list and a service, any pending auto play stays set, so
		// onServiceConnected can still run it.
		if (playlist == null || audioService == null) {
			return;
		}

        if (autoPlayTrack >= 0) {
            boolean isPlayingCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !isPlayingCurrentPlaylist)) {
                playTrackAt(autoPlayTrack);
            }
            // autoPlayTrack is cleared even when playback was left alone, so returning to the
            // screen later does not replay it.
            autoPlayTrack = -1;
        }
		else if (autoPlayFirst) {
			boolean isPlayingCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
			if (audioService.isStopped() || (audioService.isPaused() && !isPlayingCurrentPlaylist)) {
				playTrackAt(0);
			}
		}
		else {
			return;
		}
        autoPlayFirst = false;
	}

    private SharedPreferences getPrefs() {
        // A file named for the shared audio settings, holding PLAYLIST_MODE and REPEAT_MODE; it is
        // apart from this activity's own preferences.
        return getSharedPreferences("net.mivorio.dev260045.app515452.AudioActivity", Context.MODE_PRIVATE);
    }

	/**
	 * The mode that setShuffleMode saved under PLAYLIST_MODE; without one, the playlist's, then
	 * the service's, then SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getPlaylistMode() {
		String savedMode = getPrefs().getString("PLAYLIST_MODE", null);
		// Enum.valueOf throws IllegalArgumentException for a name that matches no constant.
		Playlist.ShuffleMode mode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
		if (mode == null) {
			if (playlist != null) {
				// The list is asked before the service, and each return ends the lookup even when
				// its value is null.
				return playlist.shuffleMode;
			}
            else if (audioService != null) {
				return audioService.getShuffleMode();
			}
			else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	/** The mode that setRepeatMode saved under REPEAT_MODE, or OFF. */
	private Playlist.RepeatMode getRepeatMode() {
		String savedMode = getPrefs().getString("REPEAT_MODE", null);
		// OFF when nothing is saved; onClick's repeat cycle starts from this value.
		return savedMode != null ? Playlist.RepeatMode.valueOf(savedMode) : Playlist.RepeatMode.OFF;
	}

	private void savePlaybackState() {
		if (layoutManager != null) {
			// -1 means no row is fully visible, which is saved as 0, the top row.
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == -1) {
				index = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);
					// The player state name and current index are saved with the scroll row, but
					// only when a list exists.
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

    private boolean isPlayingPlaylist() {
        // True only when the service holds a list that isSameAs this screen's list; it gates the
        // controls and every playback broadcast.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

	private boolean canWriteSettings() {
		// Before API 23 no runtime grant exists for writing system settings, so the answer is
		// simply true.
		if (Build.VERSION.SDK_INT >= 23) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager is treated as a phone; only PHONE_TYPE_NONE, a device with no
		// phone radio, counts as lacking telephony.
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	@Override
	public final void onItemClick(int position) {
		// Negative positions, which the adapter may report for a row no longer in the list, are
		// ignored.
		if (position < 0) {
			return;
		}
		playTrackAt(position);
		getAnalyticsEvent();
		getActivityTitleForAnalytics();
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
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
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio131244_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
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
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
					setSoundWithPermission(pendingRequestCode, pendingTrackIndex);
				}
			}
			else {
				pendingRequestCode = -1;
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
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
	        Intent serviceIntent;
	        int id = view.getId();
	        if (id == R.id.play) {
				if (audioService != null) {
	                audioService.setPlaylist(playlist);
	                audioService.playerType = 3;
					serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// Playback starts from the list's current index, or 0 with no list.
					serviceIntent.putExtra("net.mivorio.dev260045.app515452.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					serviceIntent.putExtra("net.mivorio.dev260045.app515452.extra.PLAYER_TYPE", 3);
					startService(serviceIntent);
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
				}
	        } else if (id == R.id.pause) {
		        if (audioService != null) {
			        serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
			        startService(serviceIntent);
		        }
	        } else if (id == R.id.stop) {
		        if (audioService != null) {
			        serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
			        startService(serviceIntent);
		        }
	        } else if (id == R.id.prev) {
		        if (isPlayingPlaylist()) {
			        serviceIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
			        startService(serviceIntent);
		        }
		        else if (playlist != null) {
			        playlist.previous();
			        RecyclerView.Adapter adapter = recyclerView.getAdapter();
			        if (adapter != null) {
				        adapter.notifyDataSetChanged();
			        }
		        }
		        else {
			        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isPlayingPlaylist()) {
		            serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
		            startService(serviceIntent);
		        }
		        else if (playlist != null) {
		            playlist.next(Playlist.AdvanceReason.MANUAL);
		            RecyclerView.Adapter adapter = recyclerView.getAdapter();
		            if (adapter != null) {
		                adapter.notifyDataSetChanged();
		            }
		        }
		        else {
		            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				// Compares the saved mode first, so the toggle follows what the user last picked
				// even if the service's list says otherwise.
				if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// The cycle goes on from the saved repeat mode: one track, all tracks, off.
				switch (getRepeatMode()) {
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
	public boolean onContextItemSelected(MenuItem item) {
		int position = item.getItemId();
		if (position == -1) {
			return super.onContextItemSelected(item);
		}
		switch (item.getGroupId()) {
			case 1:
				if (ringtoneAllowed) {
					// Sound types 1 to 3 first need the write settings grant from API 23, then the
					// storage permission; both steps keep the type and position in the pending
					// fields.
					if (canWriteSettings()) {
						setSoundWithPermission(1, position);
					}
					else {
						requestWriteSettingsPermission(1, position);
					}
					return true;
				}
				break;
			case 2:
				if (notificationAllowed) {
					if (canWriteSettings()) {
						setSoundWithPermission(2, position);
					}
					else {
						requestWriteSettingsPermission(2, position);
					}
					return true;
				}
				break;
			case 3:
				if (alarmAllowed) {
					if (canWriteSettings()) {
						setSoundWithPermission(3, position);
					}
					else {
						requestWriteSettingsPermission(3, position);
					}
					return true;
				}
				break;
			case 4:
				if (shareAllowed) {
					Intent shareIntent = null;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							String message = buildNowPlayingText(audioItem);
							// Uses the app name when the built text is empty.
							if (message.length() == 0) {
								message = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
							}
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, message);
						}
						else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (shareIntent != null) {
						startActivity(shareIntent);
						return true;
					}
				}
				break;
			case 6:
				if (playlist != null) {
	                AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						audioItem.trackType.isLiveStream();
						// Records the item and shows the wait dialog; onPrepareDialog for
						// DIALOG_WAIT picks and starts the loader for it.
						gettingTrackInfo = audioItem;
						showDialog(DIALOG_WAIT);
	                }
	            }
	            return true;
			case 11:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					// Download then play: the cache service gets a PendingIntent that starts the
					// audio service on this track once the download is done. Two IdGenerator
					// request codes keep the play and reload PendingIntents apart, since ones with
					// equal intents and the same code would be merged.
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
                        int requestCode = IdGenerator.next();
						Playlist currentPlaylist = playlist;
						String title = audioItem.title;
						Intent intent = new Intent("net.mivorio.dev260045.app515452.audio.action.PLAY", null, this, AudioService.class);
						intent.putExtra("net.mivorio.dev260045.app515452.extra.TRACK_INDEX", position);
						intent.putExtra("net.mivorio.dev260045.app515452.extra.PLAYER_TYPE", 3);
						if (currentPlaylist != null) {
							intent.putExtra("net.mivorio.dev260045.app515452.extra.PLAYLIST_ID", currentPlaylist.id);
						}
						intent.putExtra("net.mivorio.dev260045.app515452.extra.PLAYLIST_MANAGER_PREFIX", Radio131244_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty()) {
							intent.putExtra("net.mivorio.dev260045.app515452.extra.TITLE", title);
						}
						// A nested PendingIntent reloads the saved list, so the service can get
						// the playlist back even if this screen is gone when the download
						// finishes.
						Intent loadIntent = Radio131244_PlaylistManager.createLoadIntent(this, "Radio131244_playlist.json");
						intent.putExtra("net.mivorio.dev260045.app515452.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, intent, 0);
                        if (autoplayIntent != null) {
							// With the cache service bound, the request goes straight to it;
							// otherwise a DOWNLOAD intent with the uri, the autoplay flag and the
							// PendingIntent starts it.
							if (audioCacheService != null) {
	                            audioCacheService.download(audioItem.uri, false, true, autoplayIntent);
	                        }
	                        else {
		                        Intent downloadIntent = new Intent("net.mivorio.dev260045.app515452.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
		                        downloadIntent.putExtra("net.mivorio.dev260045.app515452.extra.FROM_URI", audioItem.uri);
								downloadIntent.putExtra("net.mivorio.dev260045.app515452.extra.AUTOPLAY", true);
		                        downloadIntent.putExtra("net.mivorio.dev260045.app515452.extra.AUTOPLAY_INTENT", autoplayIntent);
		                        startService(downloadIntent);
	                        }
							getAnalyticsEvent();
                            getActivityTitleForAnalytics();
							return true;
                        }
	                    else {
		                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
		                }
	                }
	            }
				break;
			case 12:
                if (playlist != null) {
	                AudioItem audioItem = playlist.getItem(position);
					// A download without autoplay, under the same downloadable and not-live checks
					// as group 11.
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
						if (audioCacheService != null) {
	                        audioCacheService.downloadFile(audioItem.uri);
	                    }
						else {
		                    Intent intent = new Intent("net.mivorio.dev260045.app515452.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
		                    intent.putExtra("net.mivorio.dev260045.app515452.extra.FROM_URI", audioItem.uri);
		                    intent.putExtra("net.mivorio.dev260045.app515452.extra.AUTOPLAY", false);
		                    startService(intent);
		                }
						return true;
                    }
	            }
				break;
			case 13:
				// Cancelling needs the bound cache service; with it unbound the item falls through
				// as handled without doing anything.
				if (playlist != null && audioCacheService != null) {
	                AudioItem audioItem = playlist.getItem(position);
	                if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.uri);
						return true;
	                }
	            }
				break;
			case 14:
			case 15:
                playTrackAt(position);
				getAnalyticsEvent();
                getActivityTitleForAnalytics();
				return true;
			case 16:
                if (audioService != null && playlist != null) {
					// Pause and stop act only on the row the service is playing in this list;
					// other rows do nothing.
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoResume(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
						return true;
					}
				}
				break;
			case 17:
                if (audioService != null && playlist != null) {
                    boolean isPlayingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
                    if (isPlayingThisPlaylist && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoResume(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
						return true;
					}
				}
				break;
			case 18:
                if (audioService != null && playlist != null) {
                    boolean refresh = false;
                    // For the playing row the service position is reset too; for any other row
                    // only the cache's saved progress goes to 0. The list is redrawn so the
                    // progress shown matches.
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoResume(false);
                        audioService.resetPosition();
                        if (audioCacheService != null) {
	                        audioCacheService.setProgress2(playlist.getUri(position), 0);
                        }
                        refresh = true;
                    }
                    else if (audioCacheService != null) {
	                    audioCacheService.setProgress2(playlist.getUri(position), 0);
	                    refresh = true;
                    }
                    if (refresh) {
	                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
	                    if (adapter != null) {
		                    adapter.notifyDataSetChanged();
		                    return true;
	                    }
                    }
				}
				break;
			case 19:
                if (playlist != null) {
	                AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						// Deletion runs on the bound cache service when there is one, or through a
						// started DELETE intent otherwise.
						if (audioCacheService != null) {
	                        audioCacheService.deleteCachedFile(audioItem.uri);
	                    }
						else {
		                    Intent intent = new Intent("net.mivorio.dev260045.app515452.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
		                    intent.putExtra("net.mivorio.dev260045.app515452.extra.FROM_URI", audioItem.uri);
		                    startService(intent);
		                }
						return true;
	                }
	            }
				break;
			default:
				return super.onContextItemSelected(item);
		}
		return true;
	}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
	    // Taken before anything else, since onStart registers all receivers through it.
	    broadcastManager = LocalBroadcastManager.getInstance(this);
	    setToolbarTitle(R.string.Radio131244_activity_title);
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            // The stub becomes the radio control bar; with NO_ID as the inflated id, the inflated
            // root keeps the id set in its own layout.
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
	            stub.setVisibility(View.GONE);
            }
        }
	    // The three buttons route to onClick; each one is optional in the layout.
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
	    recyclerView = (RecyclerView)findViewById(R.id.recycler);
	    // The manager is kept in a field because savePlaybackState and refreshPlaylistView read
	    // and set its scroll row.
	    recyclerView.setHasFixedSize(true);
	    layoutManager = new LinearLayoutManager(this);
	    recyclerView.setLayoutManager(layoutManager);
        if (accentColor == -1) {
            accentColor = AppInfo.getThemeColor(this);
        }
        boolean showTrackInfo = false;
        if (savedInstanceState != null) {
            // A dialog that was showing, or a load that was under way (a saved GettingTrackInfo
            // item), both count as track info to bring back, and that later forces a fresh
            // playlist load.
            showTrackInfo = showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfo = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackInfo != null) {
                showTrackInfo = true;
            }
	        trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
	        trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
	        trackArtist = savedInstanceState.getString("TrackInfoArtist");
	        trackInfoYear = savedInstanceState.getString("TrackInfoYear");
	        trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
	        trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
	        trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
	        statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
	            setTrackTitle(statusText);
            }
	        showRefreshProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
	        needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
	        playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        // Auto play is read only on a fresh launch, so recreating the screen does not start the
        // track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
		// Always false at creation, so only autoPlayTrack can start playback without a tap.
		autoPlayFirst = false;
	    // While the manager is idle, an expandable list is loaded from its saved file, and a plain
	    // one is built from the resource arrays and shown at once. While the manager is busy, its
	    // result arrives by broadcast.
	    if (!Radio131244_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio131244_track_types, R.array.Radio131244_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// 1000 × 60 × 60 × 24 = 86,400,000 ms, one day; 0 is passed instead when track
				// info is showing or loading.
				long maxAge = 1000L * 60L * 60L * 24L;
				if (showingTrackInfo || showTrackInfo) {
					maxAge = 0L;
				}
				loadPlaylist(maxAge);
			}
			else {
				Playlist.Builder builder = new Playlist.Builder(this);
				builder.id = "Radio131244/radio_playlist_515452_260045_131244";
				Playlist.Builder tracksBuilder = builder.addTracks(this, R.array.Radio131244_track_files, R.array.Radio131244_track_titles, R.array.Radio131244_track_descriptions, R.array.Radio131244_track_types);
				tracksBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				tracksBuilder.shuffleMode = getPlaylistMode();
				tracksBuilder.repeatMode = Playlist.RepeatMode.OFF;
				tracksBuilder.ownerClassName = getClass().getName();
				playlist = tracksBuilder.build();
				refreshPlaylistView();
			}
	    }
	    else {
		    if (savedInstanceState == null) {
			    // Only a fresh start computes expandability here; a recreated screen already
			    // restored both flags from its instance state.
			    playlistExpandable = Playlist.isExpandable(this, R.array.Radio131244_track_types, R.array.Radio131244_track_files);
			    needRefreshAction = playlistExpandable;
		    }
		    if (Radio131244_PlaylistManager.isExpanding(this)) {
			    startRefreshProgress();
		    }
	    }
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
	    AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		// "window" is the value of Context.WINDOW_SERVICE.
		Display display = ((WindowManager)getSystemService("window")).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}
		// -1 uses the toolbar theme's colors until onToolbarSwatchReady gives the real swatch.
		applyToolbarColor(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case DIALOG_TRACK_INFO:
				// The view is created once per dialog and kept in trackInfoView, which
				// onPrepareDialog fills and onSaveInstanceState reads the scroll from.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return (new AlertDialog.Builder(this)).setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						showingTrackInfo = false;
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				}).create();
			case DIALOG_WAIT:
				ProgressDialog dialog = new ProgressDialog(this);
				dialog.setMessage(getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);
				// Cancelling the wait cancels the running loader and drops the pending item, so no
				// result dialog follows. With no loader running, nothing is cleared.
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						if (infoLoader != null) {
							infoLoader.cancel(true);
							infoLoader = null;
							gettingTrackInfo = null;
							removeDialog(DIALOG_WAIT);
						}
					}
				});
				return dialog;
		}
		return super.onCreateDialog(id);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();

		menuInflater.inflate(R.menu.radio_list_options_menu, menu);

		// When shown, share is forced into the toolbar with its own icon; otherwise it is removed
		// from the menu.
		if (shareVisible) {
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

		// The refresh item is kept only for expandable lists. refreshItem is stored so the spinner
		// can expand its action view, and a spinner asked for before the menu existed starts now.
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (showRefreshProgress) {
				startRefreshProgress();
			}
		}
		else {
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

	@Override
	protected void onDestroy() {
        // Stops any running track info load so its callback cannot show a dialog after the screen
        // is gone.
        if (infoLoader != null) {
            infoLoader.cancel(true);
            infoLoader = null;
        }
        gettingTrackInfo = null;
        // Unbinding is done in onStop; here only the reference is dropped and the blinker stopped.
        audioService = null;
        if (blinker != null) {
            blinker.stop();
        }
        super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		Intent intent = null;

		switch (item.getItemId()) {
			case R.id.goto_current_track:
	            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.refresh:
				// The scroll row is saved first, so the refreshed list can scroll back to it in
				// refreshPlaylistView.
				savePlaybackState();
				expandPlaylist();
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
				handled = true;
				break;
			case R.id.repeat_mode_all:
                if (playlist != null) {
	                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
                }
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
			case R.id.share:
				String message = "";
				// While the service is active, the text comes from it, skipping the no_track
				// placeholder, plus the uri for a remote item; otherwise it comes from this list's
				// current item. Empty text falls back to the app name.
				if (audioService != null && audioService.isActive()) {
					String trackTitle = audioService.getNowPlayingText();
					if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
						message = getString(R.string.listening_to, trackTitle);
					}
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.isRemote()) {
						if (message.length() > 0) {
							message += " ";
						}
						message += audioItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1) {
					message = buildNowPlayingText(playlist.getCurrentItem());
				}
		        if (message.length() == 0) {
			        message = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
		        }
				intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, message);
				startActivity(intent);
				handled = true;
				break;
			case R.id.shuffle_mode_off:
				// The shuffle cases leave handled false, so the superclass also gets these items
				// after the mode is set.
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.stop:
				if (audioService != null) {
					intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				// Counted as handled even when no service is bound.
				handled = true;
				break;
			default:
				break;
		}
		if (!handled) {
			if (super.onOptionsItemSelected(item)) {
				return true;
			}
			return false;
		}
		return true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Saving on pause keeps the scroll row, player state and current index even when the
		// activity is never stopped.
		savePlaybackState();
		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		TextView textView;
        View heading;
        View line;
		switch (id) {
			case DIALOG_WAIT:
				// No pending item, as after a cancel or a restore without one, posts the error
				// runnable instead of loading anything.
				if (gettingTrackInfo == null) {
					if (handler != null) {
						// The screen's own step stays; Radio131244TrackInfoErrorRunnable, which also tells the user, is used.
						Runnable removeWait = new Runnable() {
							@Override
							public final void run() {
								removeDialog(DIALOG_WAIT);
							}
						};
						handler.post(new Radio131244TrackInfoErrorRunnable(this));
					}
					break;
				}
                final AudioItem itemCopy = gettingTrackInfo;
                // For live streams, a new uri starts a StreamInfoTask whose listener shows the
                // result. The uri held in lastBadHtml skips the fetch and shows the dialog with
                // empty station info at once.
                if (itemCopy.trackType.isLiveStream()) {
                    if (isNewBadPage(itemCopy.uri)) {
                        // The screen's own listener stays; TrackInfoLoadListener, which also handles a failure, is used.
                        StreamInfoTaskReceiver resultListener = new StreamInfoTaskReceiver() {
                            @Override
                            public final void onComplete(StreamInfoTask task, StationInfo info) {
                                showTrackInfoDialog(itemCopy, info);
                            }

                            @Override
                            public final void onError(StreamInfoTask task) {
                            }
                        };
                        StreamInfoTask task = new StreamInfoTask(new TrackInfoLoadListener(this, itemCopy));
                        // infoLoader holds the running task so cancelling the wait dialog and
                        // onDestroy can stop it.
                        infoLoader = task;
                        task.execute(itemCopy.uri);
                        return;
	                }
					showTrackInfoDialog(itemCopy, StationInfo.empty());
                    return;
                }
                // The screen's own listener stays; TrackInfoReadyCallback, which also shows the tags, is used.
                MetadataReceiver rTask = new MetadataReceiver() {
                    @Override
                    public final void onComplete(TrackInfoTask<?, ?> task, AudioInfo html) {
                        showTrackInfoDialog(itemCopy, null);
                    }

                    @Override
                    public final void onError(TrackInfoTask<?, ?> task) {
                    }
                };
                MetadataReceiver readyCallback = new TrackInfoReadyCallback(this, itemCopy);
                MetadataTask task;
                // Asset tracks are read through a file descriptor from the app's assets, other
                // tracks by uri; both report through TrackInfoReadyCallback.
                if (itemCopy.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(readyCallback);
                    infoLoader = assetTask;
                    try {
                        String path = itemCopy.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        if (folder != null && !"".equals(folder)) {
                            // The playlist folder prefixes the asset path: folder "radio" and uri
                            // "a.mp3" open "radio/a.mp3".
                            path = folder + '/' + path;
                        }
                        AssetFileDescriptor descriptor = getAssets().openFd(path);
                        assetTask.execute(descriptor);
                        return;
                    }
                    catch (IOException e) {
                        e.printStackTrace();
                        // A missing or unreadable asset clears the pending state and posts the
                        // fallback, which shows the item's own info instead of tags.
                        infoLoader = null;
                        gettingTrackInfo = null;
                        if (handler != null) {
                            // The screen's own step stays; TrackInfoFallbackRunnable, the same step, is used.
                            Runnable showOwnInfo = new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(DIALOG_WAIT);
                                    showTrackInfoDialog(itemCopy, null);
                                }
                            };
                            handler.post(new TrackInfoFallbackRunnable(this, itemCopy));
                        }
                        return;
                    }
                }
                task = new MetadataTask(readyCallback);
                infoLoader = task;
                task.execute(itemCopy.uri);
                break;
			case DIALOG_TRACK_INFO:
				// Skipped unless a dialog is meant to show, so the system's own re-preparation on
				// restore does not fill a stale one.
				if (!showingTrackInfo) {
					break;
				}
				if (trackInfoView != null) {
					textView = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (textView != null) {
						// An empty or missing title shows the track_has_no_title text instead.
						textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
					}
					heading = trackInfoView.findViewById(R.id.artist_heading);
					line = trackInfoView.findViewById(R.id.artist_line);
					textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
					// Each section (artist, album, year, station, description) hides its heading,
					// rule and text together when its value is empty, and shows all three
					// otherwise.
					if (trackArtist == null || trackArtist.length() <= 0) {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					else {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackArtist);
							textView.setVisibility(View.VISIBLE);
						}
					}
					heading = trackInfoView.findViewById(R.id.album_heading);
					line = trackInfoView.findViewById(R.id.album_line);
					textView = (TextView)trackInfoView.findViewById(R.id.album_text);
					if (trackAlbum == null || trackAlbum.length() <= 0) {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					else {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					}
					heading = trackInfoView.findViewById(R.id.year_heading);
					line = trackInfoView.findViewById(R.id.year_line);
					textView = (TextView)trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear == null || trackInfoYear.length() <= 0) {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					else {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					}
					heading = trackInfoView.findViewById(R.id.shoutcast_heading);
					line = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					else {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					}
					heading = trackInfoView.findViewById(R.id.description_heading);
					line = trackInfoView.findViewById(R.id.description_line);
					textView = (TextView)trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					else {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);
							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// The scroll is posted so it runs after the new description has
								// been laid out; scrolling before that would fall back to the top.
								scrollView.post(new Runnable() {
									@Override
									public final void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
				}
				break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// The pending request is cleared for every request code, including ones passed to the
		// superclass.
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart() {
        super.onRestart();
        // Returning to an expandable list re-checks the manager: an EXPANDED status expands again,
        // SAVED reloads with the one-day age, and any other status does nothing.
        if (playlistExpandable) {
            AdManager.onActivityRestart();
            PlaylistStatus status = Radio131244_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
	            long maxAge = 1000L * 60L * 60L * 24L;
	            loadPlaylist(maxAge);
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

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration-change restart; onPause sets it back to false.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
        // A pending load is saved as the item itself, so onCreate can reopen the wait for it and
        // fetch again.
        if (gettingTrackInfo != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackInfo);
        }
		outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll is read from the live view only while the dialog shows; otherwise the key is
        // not written, and onCreate reads the default 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", showRefreshProgress);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

	@Override
	protected void onStart() {
		super.onStart();
        // The player mode is read on each start, so a change made elsewhere is seen on return.
        streamMode = PodcastPreferences.getPlayerMode(this);
        // Binds with the START action and player type 3, unless a bind is done or under way;
        // onServiceConnected does the rest.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("net.mivorio.dev260045.app515452.audio.action.START", null, this, AudioService.class);
            intent.putExtra("net.mivorio.dev260045.app515452.extra.PLAYER_TYPE", 3);
            bindService(intent, serviceConnection, BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent("net.mivorio.dev260045.app515452.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }
        // Each receiver is registered only when its field is null, and onStop unregisters it and
        // sets the field back to null, so each start registers exactly once. LocalBroadcastManager
        // delivers only broadcasts from inside this app.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app515452.broadcast.STATE_CHANGED");
            filter.addAction("net.mivorio.dev260045.app515452.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("net.mivorio.dev260045.app515452.broadcast.POSITION_CHANGED");
            filter.addAction("net.mivorio.dev260045.app515452.broadcast.TRACK_CHANGED");
            filter.addAction("net.mivorio.dev260045.app515452.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            audioReceiver = new AudioServiceReceiver();
	        if (audioReceiver != null) {
		        broadcastManager.registerReceiver(audioReceiver, filter);
	        }
        }

        if (ringtoneReceiver == null) {
	        IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app515452.SetRingtoneService.RINGTONE_SET");
	        filter.addAction("net.mivorio.dev260045.app515452.SetRingtoneService.ERROR");
	        filter.addCategory("android.intent.category.DEFAULT");
	        ringtoneReceiver = new SetRingtoneReceiver();
	        if (ringtoneReceiver != null) {
		        broadcastManager.registerReceiver(ringtoneReceiver, filter);
	        }
        }

	    if (playlistReceiver == null) {
		    IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app515452.Radio131244.PlaylistManager.broadcast.PLAYLIST_LOADED");
		    filter.addAction("net.mivorio.dev260045.app515452.Radio131244.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
		    filter.addAction("net.mivorio.dev260045.app515452.Radio131244.PlaylistManager.broadcast.PLAYLIST_SAVED");
		    filter.addAction("net.mivorio.dev260045.app515452.Radio131244.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
		    filter.addAction("net.mivorio.dev260045.app515452.Radio131244.PlaylistManager.broadcast.ERROR");
		    filter.addCategory("android.intent.category.DEFAULT");
		    playlistReceiver = new PlaylistManagerReceiver();
		    if (playlistReceiver != null) {
			    broadcastManager.registerReceiver(playlistReceiver, filter);
		    }
		}
	    // Returns at once unless the service is already connected and on this list, as it is after
	    // a restart.
	    updatePlaybackUi();
	}

	@Override
	protected void onStop() {
		super.onStop();

        // An expandable list is saved on stop unless the manager is already saving or expanding,
        // which would race with that write.
        if (playlistExpandable && !Radio131244_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // The running sync is cancelled because its result would redraw a list that is no longer
        // visible.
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

		// The cached title and seek bar views are dropped so they are found again after a restart;
		// the spinner is stopped since no EXPANDED broadcast can reach this screen while
		// unregistered.
		titleText = null;
        seekBar = null;
        stopRefreshProgress();
	}

	@Override
	protected void onToolbarSwatchReady(int toolbarColor, int bodyTextColor) {
		// -1 means no toolbar color, so the control bar keeps its background; the text color is
		// applied either way.
		if (toolbarColor != -1) {
			this.toolbarColor = toolbarColor;
            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(this.toolbarColor);
			}
		}
		applyToolbarColor(bodyTextColor);
	}

	@Override
    protected void onUserLeaveHint() {
	}

	@Override
    protected void setContentView() {
	    setContentView(R.layout.audio_main);
    }

	private void startRefreshProgress() {
		// With the refresh item present, the spinner starts at once; otherwise the flag waits for
		// onCreateOptionsMenu to start it.
		if (refreshItem != null) {
			MenuItemCompat.expandActionView(refreshItem);
			showRefreshProgress = false;
		}
		else {
			showRefreshProgress = true;
		}
	}

	private void stopRefreshProgress() {
		if (refreshItem != null) {
			MenuItemCompat.collapseActionView(refreshItem);
		}
		showRefreshProgress = false;
	}

	/**
	 * Update the screen with the current play status
	 */
	private void updatePlaybackUi() {
        // Nothing changes unless the service is playing this list, so the controls of another
        // list's playback never show here.
        if (audioService == null || !isPlayingPlaylist()) {
			return;
		}
		if (audioService.isActive()) {
			// Only a cleared title view is refilled from the service, so text set by broadcasts is
			// not overwritten on every update.
			if (titleText == null) {
				setTrackTitle(audioService.getNowPlayingText());
			}
			int time = audioService.getPosition();
			setTimeText(time != -1 ? TimeFormatter.format(time) : "0:00");
			if (audioService.isPlaying()) {
				if (currentTimeView != null) {
					// Each call posts the progress runnable again while playing, and it then keeps
					// going once a second.
					currentTimeView.postDelayed(progressRunnable, 1000L);
				}
			}
		}
        else {
            setTimeText("0:00");
		}

		updatePlayPauseButtons(audioService.isPlaying());
	}

	/**
	 * Brings the cache records in line with the list, once both the list and the cache service are
	 * there.
	 */
	private void startCacheSync() {
		if (playlist != null && audioCacheService != null) {
			// Only one sync runs at a time, and each call needs a new task because an AsyncTask
			// runs once.
			if (cacheSyncTask != null) {
				cacheSyncTask.cancel(true);
			}
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = this;
			cacheSyncTask.execute();
		}
	}

	/**
	 * Save the state of the playlist.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("net.mivorio.dev260045.app515452.Radio131244.PlaylistManager.action.SAVE", null, this, Radio131244_PlaylistManager.class);
		intent.putExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.FILENAME", "Radio131244_playlist.json");
		// The list is stored in the manager before the service starts, so SAVE writes this exact
		// instance.
		Radio131244_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Runs off the UI thread and reads the activity's fields directly. It brings each cache record
	 * in line with the files and the service, then returns whether anything changed so
	 * onPostExecute redraws the list on the UI thread.
	 */
	final class CacheSyncTask extends AsyncTask {
		Radio131244 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean changed = false;
			if (activity.playlist != null && activity.audioCacheService != null) {
				boolean cacheable = CachePolicy.isCacheEnabled();
				boolean downloadAllowed = CachePolicy.isQueueEnabled();
			    if (activity.audioService != null) {
					boolean isPlayingThisPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service is on another list, each item is compared with the empty
                    // item, so no row counts as current.
                    AudioItem currentTrack = isPlayingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
				    int count = activity.playlist.size();
					// isCancelled is checked for every item, so a cancel from startCacheSync or
					// onStop ends the loop within one step.
					for (int position = 0; position < count && !isCancelled(); position++) {
						AudioItem audioItem = activity.playlist.getItem(position);
						if (audioItem == null) {
							continue;
						}
						String uri = audioItem.uri;
						boolean isCurrentTrack = audioItem.isSameTrack(currentTrack);
						if (activity.audioCacheService.hasItem(uri)) {
							CacheItem cacheItem = activity.audioCacheService.getItem(uri);
							if (cacheItem.downloaded) {
								// A record marked downloaded loses the mark when caching is off or
								// its file is gone.
								boolean canPlay = cacheable && activity.cachedFileExists(cacheItem.fileName);
								if (!canPlay) {
									activity.audioCacheService.setDownloaded(uri, false);
									changed = true;
								}
							}
							else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								// A DOWNLOADED state without the downloaded flag goes one of two
								// ways: a playable file sets the flag, and otherwise the state
								// falls back to NONE.
								boolean canPlay = cacheable && activity.cachedFileExists(cacheItem.fileName);
								if (!canPlay) {
									activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
								}
								else {
									activity.audioCacheService.setDownloaded(uri, true);
								}
								changed = true;
							}
							CacheItem.CacheState cacheState = cacheItem.state;
							// Queued items are downloaded only when the queue is enabled and the
							// item is downloadable and not live.
							if (downloadAllowed && cacheState == CacheItem.CacheState.QUEUED) {
								if (audioItem.isDownloadable()) {
									if (!audioItem.trackType.isLiveStream()) {
										activity.audioCacheService.downloadFile(audioItem.uri);
									}
								}
							}
							else {
								// A record still marked PLAYING or STREAMING for a row that is not
								// current is set to STOPPED.
								if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
									if (!isPlayingThisPlaylist || !isCurrentTrack) {
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}
						}
						// The current row gets STREAMING or PLAYING while playing, PAUSED when
						// paused, and no change in any other state.
						if (isPlayingThisPlaylist && isCurrentTrack) {
                            CacheItem.CacheState cacheState;
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    cacheState = CacheItem.CacheState.STREAMING;
                                }
                                else {
                                    cacheState = CacheItem.CacheState.PLAYING;
                                }
                            }
                            else if (activity.audioService.isPaused()) {
                                cacheState = CacheItem.CacheState.PAUSED;
                            }
                            else {
                                continue;
                            }
                            activity.audioCacheService.setStatus(uri, cacheState);
							changed = true;
						}
					}
				}
                else {
					// Without a service, only the download checks run; nothing touches the play
					// states.
					int count = activity.playlist.size();
					for (int position = 0; position < count && !isCancelled(); position++) {
						AudioItem audioItem = activity.playlist.getItem(position);
						if (audioItem == null) {
							continue;
						}
						String uri = audioItem.uri;
						if (activity.audioCacheService.hasItem(uri)) {
							CacheItem cacheItem = activity.audioCacheService.getItem(uri);
							if (cacheItem.downloaded) {
								boolean canPlay = cacheable && activity.cachedFileExists(cacheItem.fileName);
								if (!canPlay) {
									activity.audioCacheService.setDownloaded(uri, false);
									changed = true;
								}
							}
							else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								boolean canPlay = cacheable && activity.cachedFileExists(cacheItem.fileName);
								if (!canPlay) {
									activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
								}
								else {
									activity.audioCacheService.setDownloaded(uri, true);
								}
								changed = true;
							}
						}
					}
				}
			}
	        else if (activity.playlist != null) {
		        AudioCacheService service = activity.audioCacheService;
	        }
			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object booleanChanged) {
			// Skipped after a cancel, and also when nothing changed, so the list is not redrawn
			// for nothing.
			if (!isCancelled() && ((Boolean)booleanChanged).booleanValue() && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts are ignored while the service plays another list, so that list's state
            // never reaches these controls.
            if (!isPlayingPlaylist()) {
                return;
            }
            if ("net.mivorio.dev260045.app515452.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("net.mivorio.dev260045.app515452.extra.STATE");
                intent.getIntExtra("net.mivorio.dev260045.app515452.extra.PLAYER_TYPE", 0);
                // PlaybackState.valueOf throws IllegalArgumentException if the state name matches
                // no constant.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    case Stopped:
                        if (seekBar == null) {
	                        seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
	                        seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
						updatePlayPauseButtons(false);
                        if (blinker != null && currentTimeView != null) {
	                        blinker.stop();
	                        currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // A stop clears a real track title, but the no_track text is left as it
                        // is.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
	                        setTrackTitle("");
                        }
                        break;
                    // Pausing shows the play button and starts the time blinking; the progress
                    // loop has already stopped itself.
                    case Paused:
						updatePlayPauseButtons(false);
                        if (blinker != null) {
	                        blinker.start();
                        }
                        break;
                    case Playing:
                        // Playing restarts the progress loop through updatePlaybackUi and stops
                        // the blinking.
                        updatePlaybackUi();
						updatePlayPauseButtons(true);
                        if (blinker != null && currentTimeView != null) {
	                        blinker.stop();
	                        currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
					    updatePlayPauseButtons(true);
                        if (blinker != null && currentTimeView != null) {
	                        blinker.stop();
	                        currentTimeView.setVisibility(View.VISIBLE);
                        }
                    	if (seekBar != null) {
	                    	seekBar.setProgress(0);
                    	}
                    	setTimeText("0:00");
                        break;
                    default:
                        break;
                }
	            // Every state change redraws the list, so the row icons follow the service.
	            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("net.mivorio.dev260045.app515452.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
					// A missing SEEK_POSITION extra reads as 0, which shows "0:00".
					int position = intent.getIntExtra("net.mivorio.dev260045.app515452.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setTimeText(TimeFormatter.format(position));
                }
                else {
					int position = intent.getIntExtra("net.mivorio.dev260045.app515452.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(position));
                }
            }
            else if ("net.mivorio.dev260045.app515452.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("net.mivorio.dev260045.app515452.extra.NOW_PLAYING_TEXT");
                // Empty text shows the no_track placeholder. While stopped, text that arrives
                // blanks a real title instead, which keeps the title clear after a stop.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                }
				else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						text = "";
					}
				}
				setTrackTitle(text);
            }
			else if ("net.mivorio.dev260045.app515452.broadcast.TRACK_CHANGED".equals(action)) {
			}
			else if ("net.mivorio.dev260045.app515452.broadcast.ERROR".equals(action)) {
				// Errors replace the title with the service's message; a missing message leaves
				// the title as it was.
				String message = intent.getStringExtra("net.mivorio.dev260045.app515452.extra.ERROR_MESSAGE");
	            if (message != null) {
		            setTrackTitle(message);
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
     * Takes the manager's list on load or expand, applies the saved repeat and shuffle modes,
     * hands it to the service, and redraws. NOT_LOADED makes it expand the list from the resource
     * arrays instead.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
	    @Override
	    public void onReceive(Context context, Intent intent) {
		    String action = intent.getAction();

		    boolean isPlayingList = false;
		    if ("net.mivorio.dev260045.app515452.Radio131244.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
			    // Checked before the playlist field is replaced: a service with no list, or with
			    // this list, should go on with the new one.
			    if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist))) {
				    isPlayingList = true;
			    }
			    Playlist.RepeatMode repeatMode = getRepeatMode();
			    Playlist.ShuffleMode shuffleMode = getPlaylistMode();
			    Playlist newPlaylist = Radio131244_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
	                playlist = newPlaylist;
	                playlist.repeatMode = repeatMode;
	                playlist.shuffleMode = shuffleMode;
	                syncServicePlaylist(playlist);
	                refreshPlaylistView();
	                // A loaded list is saved again at once, while an expanded list was already
	                // saved by the manager through SAVE_AFTER_EXPANDING.
	                savePlaylist();
	                if (isPlayingList) {
		                audioService.setPlaylist(playlist);
		                audioService.playerType = 3;
	                }
	                updatePlaybackUi();
	                if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
		                if (blinker != null) {
			                blinker.start();
		                }
	                }
                }
		    }
		    else if ("net.mivorio.dev260045.app515452.Radio131244.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
			    expandPlaylist();
		    }
		    else if ("net.mivorio.dev260045.app515452.Radio131244.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
			    if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist))) {
				    isPlayingList = true;
			    }
			    Playlist.RepeatMode repeatMode = getRepeatMode();
			    Playlist.ShuffleMode shuffleMode = getPlaylistMode();
			    Playlist newPlaylist = Radio131244_PlaylistManager.getCurrentPlaylist();
			    if (newPlaylist != null) {
				    playlist = newPlaylist;
				    playlist.repeatMode = repeatMode;
				    playlist.shuffleMode = shuffleMode;
				    syncServicePlaylist(playlist);
				    refreshPlaylistView();
				    if (isPlayingList) {
					    audioService.setPlaylist(playlist);
					    audioService.playerType = 3;
				    }
			    }
			    stopRefreshProgress();
		    }
		    else if ("net.mivorio.dev260045.app515452.Radio131244.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
		    }
		    else if ("net.mivorio.dev260045.app515452.Radio131244.PlaylistManager.broadcast.ERROR".equals(action)) {
			    String statusName = intent.getStringExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.STATUS");
			    if (statusName != null) {
				    // Only ERROR_EXPANDING has an effect, stopping the spinner; save and load
				    // errors change nothing on screen.
				    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
				    switch (status) {
					    case ERROR_SAVING:
						    break;
					    case ERROR_LOADING:
						    break;
					    case ERROR_EXPANDING:
						    stopRefreshProgress();
						    break;
					    default:
						    break;
				    }
			    }
		    }
	    }
    }

    /**
     * Registered in onStart for SetRingtoneService's RINGTONE_SET and ERROR broadcasts and
     * unregistered in onStop.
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

}
