/*
 * Runs a radio list screen that shows a list of tracks, drives an audio playback service and an
 * audio cache service, and mirrors their state in the play, pause and stop controls and in the
 * list rows. The list is either built directly from resource arrays or loaded, expanded and saved
 * by Radio131425_PlaylistManager, whose results arrive as local broadcasts. Once a list is in hand
 * it goes to the adapter and, through syncWithService, to the playback service. Playback state
 * comes back through AudioServiceReceiver broadcasts and the once-a-second progressRunnable.
 * onStart binds both services and registers the receivers, and onStop undoes both, so the service
 * fields are null whenever the screen is not started. A track-info lookup runs in two steps: a
 * context-menu choice shows progress dialog 3, onPrepareDialog starts the lookup for that dialog,
 * and the lookup's callback replaces it with info dialog 2.
 */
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
 * Listens for clicks on its own control buttons and, through the two PlaylistAdapter interfaces,
 * for row clicks and row context menus. Each row's context menu carries the row index as the item
 * id and the action as the group id.
 */
public class Radio131425 extends MivorioActivity
implements View.OnClickListener,
           PlaylistAdapter.ItemClickListener,
           PlaylistAdapter.ContextMenuListener {

	private static boolean        enabled              = true;
	/**
	 * Shared by every instance of the screen. Only isParentReachable reads it.
	 */
	private static ParentChecker  appHelper            = new ParentChecker();

	private LocalBroadcastManager broadcastManager;

	/**
	 * A list index to start playing as soon as both the list and the service are ready, or -1 for
	 * none. onCreate reads it from the launching intent, and whichever of onServiceConnected or
	 * refreshAdapter acts on it first resets it to -1, so it plays at most once.
	 */
	private int                  autoPlayTrack;
	/**
	 * When true, track 0 is played at the same two points as autoPlayTrack. A pending
	 * autoPlayTrack wins, and both places clear this flag after acting.
	 */
	private boolean              autoPlayFirst;

	private PlayerMode           streamMode;

	/**
	 * The last text given to setTrackTitle. It is kept even when the title view is missing, saved
	 * in the instance state, and compared with the no_track string when playback stops to decide
	 * whether the title is blanked.
	 */
	private String               statusText;
	private int                  toolbarColor;

	private ImageButton          playButton;
	private ImageButton          pauseButton;
	private ImageButton          stopButton;

	protected RecyclerView       recyclerView;
	protected LinearLayoutManager layoutManager;

	private AudioCacheApi        cacheHandle;
	/**
	 * Together with pendingRequestIndex, records which sound type (1 ringtone, 2 notification, 3
	 * alarm) and which row a ringtone request is for. This has to survive a permission dialog or a
	 * trip to the system settings screen. -1 in both fields means nothing is pending.
	 */
	private int                  pendingRequestCode   = -1;
	private int                  pendingRequestIndex  = -1;

	/**
	 * Created on first use and then reused by showToast, which only replaces its text on each
	 * call.
	 */
	private Toast                toast                = null;
	/**
	 * -1 means the theme colour has not been read yet; onCreate fills it in.
	 */
	int                          accentColor          = -1;
	/**
	 * White with alpha 0xDF (223 of 255). It is used until applyColors picks a colour from the
	 * theme or the toolbar swatch.
	 */
	private int                  controlsColor        = 0xDFFFFFFF;
	private int                  textColor            = 0xDFFFFFFF;
	/**
	 * Set to true in onRetainCustomNonConfigurationInstance and back to false in onPause.
	 */
	private boolean              configChanging;
	/**
	 * serviceBound is true between onServiceConnected and onStop. serviceBinding is set as soon as
	 * bindService is called, so onStart does not bind a second time while a connection is still
	 * pending. onStop clears both.
	 */
	private boolean              serviceBound        = false;
	private boolean              serviceBinding      = false;
	private boolean              cacheBound;
	/**
	 * These flags decide which context-menu entries onCreateItemContextMenu adds and whether
	 * onContextItemSelected acts on them. Three start false and share starts true.
	 */
	private boolean              ringtoneAllowed     = false;
	private boolean              notificationAllowed = false;
	private boolean              alarmAllowed        = false;
	private boolean              shareAllowed        = true;
	private boolean              shareVisible        = true;
	/**
	 * True when the list is owned by Radio131425_PlaylistManager, which loads, expands and saves
	 * it, rather than being built here from resource arrays. It is saved in the instance state and
	 * controls the save in onStop and the reload in onRestart.
	 */
	private boolean              playlistExpandable;
	/**
	 * Toggled by the blink runnable on each tick, so the time view alternates between hidden and
	 * shown while playback is paused.
	 */
	private boolean              blinkVisible        = false;

	/**
	 * Bound to the thread that constructs the activity. Lookup callbacks post their dialog changes
	 * to it so that showDialog and removeDialog run on that thread.
	 */
	private final Handler        handler             = new Handler();
	/**
	 * Holds at most one running reconciliation task. startCacheSync cancels the previous one
	 * before starting another, and onStop cancels it.
	 */
	private CacheSyncTask        cacheSyncTask;
	private int                  lastRotation        = -1;

	private AudioService         audioService;
	private AudioCacheService    audioCacheService;

	private ServiceConnection    serviceConnection;
	private ServiceConnection    cacheConnection;

	private AudioServiceReceiver audioReceiver;
	private Runnable             progressRunnable;
	private TextView             currentTimeView;
	private SeekBar              seekBar;
	private TextView             titleText;
	private SetRingtoneReceiver  ringtoneReceiver;
	private PlaylistManagerReceiver   playlistReceiver;
	private BlinkTimer           blinkTimer;
	/**
	 * refreshItem is the refresh menu item whose action view shows progress. showRefreshProgress
	 * remembers a progress request made before the menu existed. needRefreshAction decides whether
	 * the refresh item stays in the menu at all.
	 */
	private MenuItem             refreshItem;
	private boolean              showRefreshProgress;
	private boolean              needRefreshAction;
	/**
	 * The item whose info lookup is under way. It is saved as a Parcelable so that, when progress
	 * dialog 3 is restored after recreation, onPrepareDialog starts the lookup again for the same
	 * item.
	 */
	AudioItem                    gettingTrackInfo;
	/**
	 * The running lookup task, kept so the progress dialog's cancel and onDestroy can cancel it.
	 */
	TrackInfoTask                infoLoader;
	/**
	 * A uri that isNewHtml compares against. A live stream whose uri equals it gets an empty
	 * StationInfo instead of a new lookup. It is volatile, so a write made on one thread is seen
	 * by reads on another.
	 */
	volatile String              lastBadHtml;
	boolean                      showingTrackInfo;
	private View                 trackInfoView;
	/**
	 * The texts that dialog 2 shows. Each path that fills them does so before showDialog(2), and
	 * they are saved in the instance state so a recreated dialog shows the same content. Any one
	 * left empty hides its heading, line and text in onPrepareDialog.
	 */
	String                       trackInfoTitle;
	String                       trackAlbum;
	String                       trackArtist;
	String                       trackYear;
	String                       trackShoutcast;
	String                       trackDescription;
	int                          trackInfoScrollY;

	/**
	 * Builds the service connections and the runnables ahead of onCreate. They are inner objects
	 * that read and write this activity's fields when they run.
	 */
	public Radio131425() {
		audioService       = null;
		audioCacheService  = null;
		autoPlayTrack      = -1;
		autoPlayFirst      = false;
		serviceConnection  = new ServiceConnection() {

			@Override
			public void onServiceConnected(ComponentName name, IBinder binder) {
				// The binder is a ServiceBinder that holds a reference to the service.
				// audioService can still be null after this line, which the checks below allow
				// for.
				audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
				serviceBound = true;
				// Refreshes the buttons and time as soon as the service is reachable, since
				// broadcasts sent before binding were missed.
				updatePlayback();
				if(audioService != null
				   && isPlayingCurrentPlaylist()
				   && audioService.getState() == AudioService.PlaybackState.Paused) {
					// A paused session of this list resumes its blinking time display after the
					// screen comes back.
					if(blinkTimer != null) {
						blinkTimer.start();
					}
				}
				if(playlist != null && audioService != null) {
					Playlist servicePlaylist = audioService.getPlaylist();
					if(servicePlaylist != null && servicePlaylist.size() != 0) {
						// When the service already holds a list with the same identity, the screen
						// adopts the service's instance, so both share one current index and
						// player state. An empty or missing service list is replaced with the
						// screen's own list instead.
						if(playlist.isSameAs(servicePlaylist)) {
							playlist = servicePlaylist;
							audioService.playerType = 3;
							audioService.setAutoResume(false);
							PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
							if(adapter != null) {
								adapter.setPlaylist(servicePlaylist);
							}
						}
					} else {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
						audioService.setAutoResume(false);
					}
					// An explicit track index wins over autoPlayFirst. Both are cleared, and the
					// return skips the autoPlayFirst branch.
					if(autoPlayTrack >= 0) {
						playTrack(autoPlayTrack);
						autoPlayTrack = -1;
						autoPlayFirst = false;
						return;
					}
					if(autoPlayFirst) {
						playTrack(0);
						autoPlayFirst = false;
					}
				}
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				serviceBound = false;
			}
		};
		cacheConnection    = new ServiceConnection() {

			@Override
			public void onServiceConnected(ComponentName name, IBinder binder) {
				audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
				cacheBound = true;
				// Switches the cache service to audio_cache.dat first and then merges this
				// screen's file into it. After that, reconciliation can run because both the list
				// and the cache service may now be present.
				audioCacheService.switchFile("audio_cache.dat");
				audioCacheService.mergeFile("Radio131425_cache.dat");
				startCacheSync();
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				cacheBound = false;
				// Dropping the cache service's binding also drops cacheHandle.
				cacheHandle = null;
			}
		};
		blinkTimer         = new BlinkTimer(

			new Runnable() {

				@Override
				public void run() {
					// blinkVisible starts false, so the first tick hides the time and the next one
					// shows it again. With no time view the runnable does nothing.
					if(currentTimeView != null) {
						currentTimeView.setVisibility(blinkVisible? View.VISIBLE : View.INVISIBLE);
						blinkVisible = !blinkVisible;
					}
				}
			}
		);
		// Updates the seek bar and the time text from the service's position. A position of -1
		// shows 0:00. It reposts itself one second later only while the service reports playing,
		// so it stops on its own once playback pauses or ends. It posts through the seek bar when
		// one exists, otherwise through the time view.
		progressRunnable   = new Runnable() {
			@Override
			public void run() {
				if(audioService != null) {
					if(seekBar != null) {
						int position = audioService.getPosition();
						if(position != -1) {
							seekBar.setProgress(position);
							setTimeText(TimeFormatter.format(position));
						} else {
							seekBar.setProgress(position);
							setTimeText("0:00");
						}
						if(audioService.isPlaying()) {
							seekBar.postDelayed(progressRunnable, 1000);
						}
					} else {
						int position = audioService.getPosition();
						if(position != -1) {
							setTimeText(TimeFormatter.format(position));
						} else {
							setTimeText("0:00");
						}
						if(audioService.isPlaying()) {
							currentTimeView.postDelayed(progressRunnable, 1000);
						}
					}
				}
			}
		};
		streamMode         = PlayerMode.STREAM;
	}

	/**
	 * Builds share text from an item's tags. For example, title "Song" with artist "A" and year
	 * "1999" gives "Song (A, 1999)". Album "B" with year "1999" gives "Song (B, 1999)". A year
	 * alone gives "Song (1999)". With no tags the result is just "Song". A remote item also gets a
	 * space and its uri appended. An item with no title falls back to its uri, and a null item
	 * gives empty text. The result is always wrapped in the listening_to string.
	 */
	private String buildListeningText(AudioItem item) {
		String text = "";
		if(item != null) {
			String title = item.title;
			if(title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if(hasArtist || hasAlbum || hasYear) {
					String details = title + " (";
					if(hasArtist) {
						details = details + artist;
						if(hasAlbum) {
							details = details + ", " + album;
						}
						if(hasYear) {
							details = details + ", " + year;
						}
					} else if(!hasAlbum) {
						if(hasYear) {
							details = details + year;
						}
					} else {
						details = details + album;
						if(hasYear) {
							details = details + ", " + year;
						}
					}
					title = details + ")";
				}
				// title is non-empty in this branch, so a remote item always gets a separating
				// space before its uri.
				text = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
			} else {
				String uri = item.uri;
				if(uri != null && uri.length() > 0) {
					text = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, text);
	}

	/**
	 * Stores the request first, because every way out of the permission flow, whether through the
	 * dialog, onRequestPermissionsResult or this method, reads or clears the pending fields. When
	 * the storage permission is missing, the method only asks for it and returns. With the
	 * permission, codes 1, 2 and 3 map to the three RingtoneManager types, and any other code does
	 * nothing.
	 */
	private void setRingtoneWithPermission(int requestCode, int itemIndex) {
		pendingRequestCode = requestCode;
		pendingRequestIndex = itemIndex;
		if(ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
			if(ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
				// The platform asks for a rationale first. OK goes on to the system request using
				// the stored code, while Cancel or dismissing the dialog drops the pending
				// request.
				showConfirmDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if(which == DialogInterface.BUTTON_POSITIVE) {
								ActivityCompat.requestPermissions(Radio131425.this,
										new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, pendingRequestCode);
							} else {
								pendingRequestCode = -1;
								pendingRequestIndex = -1;
							}
						}
					},
					new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							pendingRequestCode = -1;
							pendingRequestIndex = -1;
						}
					});
				return;
			}
			// The answer comes back to onRequestPermissionsResult with this request code, which
			// maps the code to a sound type there.
			ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, requestCode);
			return;
		}
		switch(requestCode) {
			case 1  : setAudioAsType(itemIndex, RingtoneManager.TYPE_RINGTONE);
					  break;
			case 2  : setAudioAsType(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
					  break;
			case 3  : setAudioAsType(itemIndex, RingtoneManager.TYPE_ALARM);
					  break;
			default : break;
		}
		pendingRequestCode = -1;
		pendingRequestIndex = -1;
	}

	/**
	 * Asks the playlist manager service to load the saved JSON list, passing maxAgeMillis as an
	 * extra. PlaylistManagerReceiver acts on the LOADED and NOT_LOADED broadcasts, and NOT_LOADED
	 * leads to expandPlaylist.
	 */
	private void requestPlaylistLoad(long maxAgeMillis) {
		Intent intent = new Intent("net.mivorio.dev260045.app515452.Radio131425.PlaylistManager.action.LOAD", null,
				this, Radio131425_PlaylistManager.class);
		intent.putExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.FILENAME", "Radio131425_playlist.json");
		intent.putExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
								   DialogInterface.OnCancelListener cancelListener) {
		// The same listener serves both buttons, so callers tell them apart by the which argument.
		// The cancel listener covers back-button and outside dismissal.
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Clears the lookup fields at once, so a later cancel or a restored screen starts nothing
	 * further. The dialog swap is posted to the handler because callers may run on another thread.
	 * Removing dialog 3, rather than only dismissing it, makes a later lookup build a fresh
	 * progress dialog.
	 */
	void showTrackInfoDialog(final AudioItem item, final StationInfo info) {
		infoLoader = null;
		gettingTrackInfo = null;
		if(handler != null) {
			handler.post(new Runnable() {

				@Override
				public void run() {
					Radio131425.this.removeDialog(3);
					setTrackInfo(item, info);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					Radio131425.this.showDialog(2);
					isNewHtml(item.uri);
				}

			});
		}
	}

	/**
	 * The screen's list and the service's list can be different objects, so both get the mode. It
	 * is then committed to the audio preferences, where getDefaultShuffleMode will find it. Empty
	 * or null messages show no toast.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
		if(playlist != null) {
			playlist.shuffleMode = shuffleMode;
		}
		Playlist servicePlaylist;
		if(audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		} else {
			servicePlaylist = null;
		}
		if(servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
		}
		SharedPreferences preferences = getAudioPreferences();
		if(preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if(editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if(message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * The service gets the mode through its own setter, the local list through its field, and the
	 * mode is committed under REPEAT_MODE for getDefaultRepeatMode.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if(audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if(playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		SharedPreferences preferences = getAudioPreferences();
		if(preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if(editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if(message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private void setTrackInfo(AudioItem item, StationInfo info) {
		String shoutcast;
		// Only the shared StationInfo.empty() instance counts as no info, because the comparison
		// is by identity. With info, a song title "Now" under station "Radio" gives "Radio", two
		// line breaks, then "Now". The status block holds five lines: online or offline, current
		// and unique listeners, peak, max and bitrate. Artist, album and year are blanked, so
		// dialog 2 hides those rows.
		if(info != null && info != StationInfo.empty()) {
			String separator = System.getProperty("line.separator");
			trackInfoTitle = info.getSongTitle().length() > 0
							 ? item.title + separator + separator + info.getSongTitle()
							 : item.title;
			shoutcast = getString(info.serverStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
						+ separator
						+ getString(R.string.metadata_current_listeners,
									Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))
						+ separator
						+ getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners))
						+ separator
						+ getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners))
						+ separator
						+ getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate));
		} else {
			trackInfoTitle = item.title;
			shoutcast = "";
		}
		trackShoutcast = shoutcast;
		trackArtist = "";
		trackAlbum = "";
		trackYear = "";
		trackDescription = item.description;
	}

	/**
	 * The pause button shows only while playing and the service holds this screen's list; in every
	 * other case the play button shows. Buttons are looked up lazily because the controls come
	 * from an inflated stub.
	 */
	private void updatePlayButtons(boolean playing) {
		boolean showPause = playing && isPlayingCurrentPlaylist();
		if(playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if(playButton != null) {
			if(showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if(pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if(pauseButton != null) {
			if(showPause) {
				pauseButton.setVisibility(View.VISIBLE);
				return;
			}
			pauseButton.setVisibility(View.GONE);
		}
	}

	/** The lookup has ended: a later cancel of the progress dialog has nothing to stop. */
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

	private boolean isNewHtml(String html) {
		// Null gives false, as does a uri equal to lastBadHtml.
		return html != null && !html.equals(lastBadHtml);
	}

	/**
	 * Stores the request the same way as setRingtoneWithPermission. OK opens the system
	 * write-settings screen for this package with request code 50, which onActivityResult matches
	 * to resume the request. Cancel or dismissing the dialog drops it.
	 */
	private void requestWriteSettings(int requestCode, int itemIndex) {
		pendingRequestCode = requestCode;
		pendingRequestIndex = itemIndex;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if(which == DialogInterface.BUTTON_POSITIVE) {
						Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
						intent.setData(Uri.parse("package:net.mivorio.dev260045.app515452"));
						Radio131425.this.startActivityForResult(intent, 50);
					} else {
						pendingRequestCode = -1;
						pendingRequestIndex = -1;
					}
				}
			},
			new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					pendingRequestCode = -1;
					pendingRequestIndex = -1;
				}
			});
	}

	private void showToast(String message) {
		if(message != null && message.length() > 0) {
			if(toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if(toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Does nothing without a service or a new list. When the service holds no list, the new one is
	 * handed over directly. When the service's list neither matches the current one nor has the
	 * same identity as the new one, the method returns and the service keeps its own list.
	 * Otherwise the player state is copied across and the service takes the new list.
	 */
	private void syncWithService(Playlist newPlaylist) {
		if(audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if(servicePlaylist != null) {
				Playlist.ensureInitialized();
				if(!servicePlaylist.matches(playlist)) {
					if(!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}
					// Keep the item the service is playing selected in the new playlist.
					int index = servicePlaylist.getCurrentIndex();
					// The service's own index is trusted only while it points at the item the
					// service is actually playing. Otherwise the playing item is looked up in the
					// new list, first as an item and then by uri, and -1 means no match. An
					// invalid index leaves the new list's selection unchanged.
					if(index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem audioItem = audioService.getCurrentItem();
						if(audioItem != null) {
							index = newPlaylist.indexOf(audioItem);
							if(index == -1) {
								index = newPlaylist.indexOf(audioItem.uri);
							}
						} else {
							index = -1;
						}
					}
					if(newPlaylist.isValidIndex(index)) {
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
	 * color -1 asks for the toolbar theme's text colour. If the theme attribute does not resolve,
	 * the previous controlsColor stays, and its initial value is 0xDFFFFFFF. textColor is derived
	 * from the theme's secondary text colour, with controlsColor as the fallback.
	 */
	private void applyColors(int color) {
		if(color == -1) {
			int themeId = ThemeUtil.getAttrResourceId(this, R.attr.toolbar_theme);
			if(themeId != 0) {
				color = ThemeUtil.getContrastColor(ThemeUtil.getColor(this, themeId));
				controlsColor = color;
			}
		} else {
			controlsColor = color;
		}
		// textColor starts from controlsColor so it has a value even when the toolbar theme
		// attribute is missing.
		textColor = controlsColor;
		int themeId = ThemeUtil.getAttrResourceId(this, R.attr.toolbar_theme);
		if(themeId != 0) {
			textColor = ThemeUtil.getTintColor(ThemeUtil.getColor(this, themeId), controlsColor);
		}
		// SRC_IN paints controlsColor only where the icon is opaque, so each icon keeps its shape
		// in the new colour.
		ImageView playView = (ImageView)findViewById(R.id.play);
		if(playView != null) {
			playView.setColorFilter(controlsColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseView = (ImageView)findViewById(R.id.pause);
		if(pauseView != null) {
			pauseView.setColorFilter(controlsColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitleView = (TextView)findViewById(R.id.track_title);
		if(trackTitleView != null) {
			trackTitleView.setTextColor(controlsColor);
		}
		TextView timeView = (TextView)findViewById(R.id.time_current);
		if(timeView != null) {
			timeView.setTextColor(controlsColor);
		}
		ImageView stopView = (ImageView)findViewById(R.id.stop);
		if(stopView != null) {
			stopView.setColorFilter(controlsColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Checks are made in this order: mounted external storage, a list, a valid row, not a live
	 * stream, and, for the ringtone type only, a telephony radio. Each failure shows a toast and
	 * stops. On success SetRingtoneService gets the item, the list's folder and the type, and
	 * reports back through the RINGTONE_SET and ERROR broadcasts.
	 */
	private void setAudioAsType(int index, int type) {
		if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if(playlist != null) {
				AudioItem item;
				if(playlist.isValidIndex(index)) {
					item = playlist.getItem(index);
				} else {
					item = null;
				}
				if(item != null) {
					if(item.trackType.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
									   Toast.LENGTH_LONG).show();
						return;
					}
					if(!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("net.mivorio.dev260045.app515452.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("net.mivorio.dev260045.app515452.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("net.mivorio.dev260045.app515452.SetRingtoneService.RINGTONE_TYPE", type);
					startService(intent);
					return;
				}
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
					   Toast.LENGTH_LONG).show();
	}

	private void setTimeText(String text) {
		if(currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if(currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/**
	 * Selects the index in the local list even when nothing else happens. Playback starts only if
	 * the adapter has an item there and the service is bound. titleText is cleared so
	 * updatePlayback fetches the new now-playing text. When the service is not yet connected,
	 * binding it lets onServiceConnected refresh the controls instead.
	 */
	private void playTrack(int index) {
		if(playlist != null) {
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		if((adapter != null ? (AudioItem)adapter.getItem(index) : null) != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoResume(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("net.mivorio.dev260045.app515452.extra.TRACK_INDEX", index);
			startService(intent);
			titleText = null;
			if(!serviceBound) {
				serviceBinding = true;
				bindService(intent, serviceConnection, BIND_AUTO_CREATE);
				return;
			}
			updatePlayback();
		}
	}

	/**
	 * The view is looked up lazily and may be missing, but statusText is always kept.
	 */
	private void setTrackTitle(String text) {
		statusText = text;
		if(titleText == null) {
			titleText = (TextView)findViewById(R.id.track_title);
		}
		if(titleText != null) {
			titleText.setText(text);
		}
	}

	/**
	 * Only the three RingtoneManager types are accepted; any other value throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int type) {
		int nameId;
		switch(type) {
			case RingtoneManager.TYPE_RINGTONE     : nameId = R.string.ringtone;
													 break;
			case RingtoneManager.TYPE_NOTIFICATION : nameId = R.string.notification_sound;
													 break;
			case RingtoneManager.TYPE_ALARM        : nameId = R.string.alarm_sound;
													 break;
			default : throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(nameId);
	}

	private static String getEventName() {
		// Returns "radio_event".
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Hands the manager an empty list shell with the fixed id and the current shuffle mode, plus
	 * the resource arrays it should expand into tracks, and asks it to save after expanding.
	 * Refresh progress shows until PLAYLIST_EXPANDED, ERROR_EXPANDING or onStop calls
	 * finishRefresh.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("net.mivorio.dev260045.app515452.Radio131425.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Radio131425_PlaylistManager.class);
		Playlist.Builder builder = new Playlist.Builder(this);
		builder.id = "Radio131425/radio_playlist_515452_260045_131425";
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.shuffleMode = getDefaultShuffleMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.ownerClassName = getClass().getName();
		Radio131425_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.FILES_RES_ID",
				R.array.Radio131425_track_files);
		intent.putExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Radio131425_track_titles);
		intent.putExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Radio131425_track_descriptions);
		intent.putExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Radio131425_track_types);
		intent.putExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.FILENAME", "Radio131425_playlist.json");
		intent.putExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		prepareRefresh();
	}

	/**
	 * Creates the adapter the first time with this screen as the click and menu listener, and
	 * afterwards swaps in the current list. It restarts cache reconciliation for the new list and
	 * scrolls to the row saved by savePosition. Autoplay needs both a list and a service.
	 */
	private void refreshAdapter() {
		if(recyclerView == null) {
			return;
		}
		if(recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
					R.layout.audio_list_row_radio131425));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if(adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		startCacheSync();
		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if(preferences != null) {
			int listIndex = preferences.getInt("listIndex", 0);
			if(layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
		if(playlist != null && audioService != null) {
			if(autoPlayTrack >= 0) {
				boolean sameAsService = playlist.isSameAs(audioService.getPlaylist());
				// && binds tighter than ||, so playback starts when the service is stopped, or
				// when it is paused on some other list. A paused session of this same list is left
				// alone. The request is cleared either way.
				if(audioService.isStopped() || audioService.isPaused() && !sameAsService) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else {
				// With neither request pending, the method returns here and leaves autoPlayFirst
				// as it is.
				if(!autoPlayFirst) {
					return;
				}
				boolean sameAsService = playlist.isSameAs(audioService.getPlaylist());
				if(audioService.isStopped() || audioService.isPaused() && !sameAsService) {
					playTrack(0);
				}
			}
			autoPlayFirst = false;
		}
	}

	private SharedPreferences getAudioPreferences() {
		// A named preferences file, so the shuffle and repeat modes are shared by every screen
		// that opens this name, unlike the per-activity file used by savePosition.
		return getSharedPreferences("net.mivorio.dev260045.app515452.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * The mode that setShuffleMode saved under PLAYLIST_MODE; without one, the playlist's, then the
	 * service's, then SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getDefaultShuffleMode() {
		String savedMode = getAudioPreferences().getString("PLAYLIST_MODE", null);
		// valueOf throws IllegalArgumentException on a stored name that is not a ShuffleMode
		// constant.
		Playlist.ShuffleMode shuffleMode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
		if(shuffleMode == null) {
			if(playlist != null) {
				return playlist.shuffleMode;
			}
			if(audioService != null) {
				return audioService.getShuffleMode();
			}
			shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return shuffleMode;
	}

	/** The mode that setRepeatMode saved under REPEAT_MODE, or OFF. */
	private Playlist.RepeatMode getDefaultRepeatMode() {
		String savedMode = getAudioPreferences().getString("REPEAT_MODE", null);
		// An unknown stored name throws IllegalArgumentException here as well.
		return savedMode != null ? Playlist.RepeatMode.valueOf(savedMode) : Playlist.RepeatMode.OFF;
	}

	/**
	 * Brings the cache records in line with the list, once both the list and the cache service are
	 * there.
	 */
	private void startCacheSync() {
		if(playlist != null && audioCacheService != null) {
			// Only the latest task is allowed to run. The task reads the activity through its
			// radio field, so that field must be set before execute.
			if(cacheSyncTask != null) {
				cacheSyncTask.cancel(true);
			}
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.radio = this;
			cacheSyncTask.execute();
		}
	}

	/**
	 * Stores the first fully visible row, with -1 (no row fully visible) becoming 0, in this
	 * activity's own preferences file. When a list exists, its player state name and current index
	 * are stored as well. commit writes synchronously before onPause returns.
	 */
	private void savePosition() {
		if(layoutManager != null) {
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();
			if(position == -1) {
				position = 0;
			}
			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if(preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if(editor != null) {
					editor.putInt("listIndex", position);
					if(playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private boolean isPlayingCurrentPlaylist() {
		// True only when the service is bound and holds a list with the same identity as the
		// screen's list. Most of the controls branch on this.
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	private boolean canWriteSettings() {
		// Before API 23 no runtime check exists, so writing system settings is treated as allowed.
		if(Build.VERSION.SDK_INT >= 23) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having telephony. Only PHONE_TYPE_NONE counts as a
		// device without calls.
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Expanding the refresh item's action view shows its progress. Without a menu yet, the flag is
	 * kept, and onCreateOptionsMenu calls this again once the item exists.
	 */
	private void prepareRefresh() {
		boolean pending;
		if(refreshItem != null) {
			MenuItemCompat.expandActionView(refreshItem);
			pending = false;
		} else {
			// The menu item is not ready yet; start the progress once it is.
			pending = true;
		}
		showRefreshProgress = pending;
	}

	/**
	 * Collapses the progress view when there is one and always clears the deferred flag, so a
	 * later menu build does not show progress again.
	 */
	private void finishRefresh() {
		if(refreshItem != null) {
			MenuItemCompat.collapseActionView(refreshItem);
		}
		showRefreshProgress = false;
	}

	/**
	 * Acts only while the service plays this screen's list. The title is fetched only when
	 * titleText is null, which is the case on first use and after playTrack or onStop cleared it.
	 * A -1 position shows 0:00, and the progress ticks start one second later while playing.
	 */
	private void updatePlayback() {
		if(audioService != null && isPlayingCurrentPlaylist()) {
			if(audioService.isActive()) {
				if(titleText == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				int position = audioService.getPosition();
				setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
				if(audioService.isPlaying() && currentTimeView != null) {
					currentTimeView.postDelayed(progressRunnable, 1000L);
				}
			} else {
				setTimeText("0:00");
			}
			updatePlayButtons(audioService.isPlaying());
		}
	}

	/**
	 * Makes the screen's list the manager's current list before asking it to save, since the SAVE
	 * intent carries only the file name.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("net.mivorio.dev260045.app515452.Radio131425.PlaylistManager.action.SAVE", null,
				this, Radio131425_PlaylistManager.class);
		intent.putExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.FILENAME", "Radio131425_playlist.json");
		Radio131425_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	@Override
	public final void onItemClick(int index) {
		// Negative indexes are ignored.
		if(index < 0) {
			return;
		}
		playTrack(index);
		getEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int index) {
		// Group ids 6, 1, 2, 3 and 4 become info, ringtone, notification, alarm and share in
		// onContextItemSelected. The row index travels as the item id. A null item still gets the
		// sound and share entries, but no info entry.
		if(playlist != null && playlist.isValidIndex(index)) {
			AudioItem item = playlist.getItem(index);
			if(item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, index, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if(ringtoneAllowed && hasTelephony()) {
				menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
			}
			if(notificationAllowed) {
				menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
			}
			if(alarmAllowed) {
				menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
			}
			if(shareAllowed) {
				menu.add(4, index, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio131425_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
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
	protected boolean isParentReachable() {
		return appHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 50 is the return from the write-settings screen opened by
		// requestWriteSettings. The permission is checked again because the user can come back
		// without granting it. The stored request resumes only when both pending fields are set;
		// otherwise it is dropped.
		if(requestCode == 50) {
			if(canWriteSettings()) {
				if(pendingRequestCode != -1 && pendingRequestIndex != -1) {
					setRingtoneWithPermission(pendingRequestCode, pendingRequestIndex);
				}
			} else {
				pendingRequestCode = -1;
				pendingRequestIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Play sends the list to the service and starts it at the list's current index, or 0 without a
	 * list. Pause and stop only forward the service's own actions.
	 */
	@Override
	public void onClick(View view) {
		int id;
		if(view == null) {
			return;
		}
		id = view.getId();
		if(id == R.id.play) {
			if(audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				playIntent.putExtra("net.mivorio.dev260045.app515452.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				playIntent.putExtra("net.mivorio.dev260045.app515452.extra.PLAYER_TYPE", 3);
				startService(playIntent);
				getEventName();
				getActivityTitleForAnalytics();
			}
		} else if(id == R.id.pause) {
			if(audioService != null) {
				Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(pauseIntent);
			}
		} else if(id == R.id.stop) {
			if(audioService != null) {
				Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(stopIntent);
			}
		} else if(id == R.id.prev) {
			// When the service is playing this list, it moves the track itself. Otherwise only the
			// local selection moves, and the rows are redrawn to show it.
			if(isPlayingCurrentPlaylist()) {
				Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(prevIntent);
			} else if(playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if(adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if(id == R.id.next) {
			if(isPlayingCurrentPlaylist()) {
				Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(nextIntent);
			} else if(playlist != null) {
				playlist.next(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if(adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if(id == R.id.indicator_shuffle) {
			// The toggle starts from the saved mode, so it follows the last choice even after a
			// restart.
			Playlist.ShuffleMode shuffleMode = getDefaultShuffleMode();
			if(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if(id == R.id.indicator_repeat) {
			// The cycle goes on from the saved repeat mode: one track, all tracks, off.
			Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
			switch(repeatMode) {
	 			case OFF                   : setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
									      		getString(R.string.repeating_current_song));
								     break;
				case ONE_TRACK             : setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
									      		getString(R.string.repeating_all_songs));
								     break;
				case ALL_TRACKS            : setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
								     break;
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// An item id of -1 carries no row index, so the base class handles it.
		int itemId = item.getItemId();
		if(itemId == -1) {
			return super.onContextItemSelected(item);
		}
		int groupId = item.getGroupId();
		// The item is stored before showDialog(3), because the lookup itself starts in
		// onPrepareDialog for that dialog.
		if(groupId == 6) {
			if(playlist != null) {
				AudioItem selected = playlist.getItem(itemId);
				if(selected != null) {
					selected.trackType.isLiveStream();
					gettingTrackInfo = selected;
					showDialog(3);
				}
			}
			return true;
		}
		switch(groupId) {
			case 1:
				// Writing system settings has to be allowed before the storage permission is
				// checked. Otherwise the request first detours through the system settings screen.
				if(ringtoneAllowed) {
					if(canWriteSettings()) {
						setRingtoneWithPermission(1, itemId);
					} else {
						requestWriteSettings(1, itemId);
					}
					return true;
				}
				break;
			case 2:
				if(notificationAllowed) {
					if(canWriteSettings()) {
						setRingtoneWithPermission(2, itemId);
					} else {
						requestWriteSettings(2, itemId);
					}
					return true;
				}
				break;
			case 3:
				if(alarmAllowed) {
					if(canWriteSettings()) {
						setRingtoneWithPermission(3, itemId);
					} else {
						requestWriteSettings(3, itemId);
					}
					return true;
				}
				break;
			case 4:
				if(shareAllowed) {
					Intent intent = null;
					if(playlist != null) {
						AudioItem selected = playlist.getItem(itemId);
						if(selected != null) {
							// The share text comes from buildListeningText, with the app name as
							// the fallback when that text is empty.
							String message = buildListeningText(selected);
							if(message.length() == 0) {
								message = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, message);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if(intent != null) {
						startActivity(intent);
						return true;
					}
				}
				break;
			case 11:
				if(playlist != null) {
					AudioItem selected = playlist.getItem(itemId);
					// Downloads the track and plays it afterwards. The play intent, including a
					// nested PendingIntent that reloads this list, is wrapped in a PendingIntent
					// the cache service can fire when it finishes. Each PendingIntent gets its own
					// IdGenerator.next() request code, so the platform does not treat two of them
					// as one.
					if(selected != null && selected.isDownloadable() && !selected.trackType.isLiveStream()) {
						int playRequestCode = IdGenerator.next();
						Playlist currentPlaylist = playlist;
						String title = selected.title;
						Intent playIntent = new Intent("net.mivorio.dev260045.app515452.audio.action.PLAY",
													   null, this, AudioService.class);
						playIntent.putExtra("net.mivorio.dev260045.app515452.extra.TRACK_INDEX", itemId);
						playIntent.putExtra("net.mivorio.dev260045.app515452.extra.PLAYER_TYPE", 3);
						if(currentPlaylist != null) {
							playIntent.putExtra("net.mivorio.dev260045.app515452.extra.PLAYLIST_ID",
												currentPlaylist.id);
						}
						playIntent.putExtra("net.mivorio.dev260045.app515452.extra.PLAYLIST_MANAGER_PREFIX",
											Radio131425_PlaylistManager.getActionPrefix());
						if(title != null && !title.isEmpty()) {
							playIntent.putExtra("net.mivorio.dev260045.app515452.extra.TITLE", title);
						}
						Intent loadIntent = Radio131425_PlaylistManager.createLoadIntent(this, "Radio131425_playlist.json");
						playIntent.putExtra("net.mivorio.dev260045.app515452.extra.PLAYLIST_LOAD_INTENT",
											PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
						PendingIntent autoplayIntent = PendingIntent.getService(this, playRequestCode, playIntent, 0);
						if(autoplayIntent != null) {
							// A bound cache service is called directly; otherwise the same request
							// is sent as a DOWNLOAD intent that starts the service.
							if(audioCacheService != null) {
								audioCacheService.download(selected.uri, false, true, autoplayIntent);
							} else {
								Intent downloadIntent = new Intent("net.mivorio.dev260045.app515452.AudioCache.action.DOWNLOAD",
																   null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("net.mivorio.dev260045.app515452.extra.FROM_URI", selected.uri);
								downloadIntent.putExtra("net.mivorio.dev260045.app515452.extra.AUTOPLAY", true);
								downloadIntent.putExtra("net.mivorio.dev260045.app515452.extra.AUTOPLAY_INTENT",
														autoplayIntent);
								startService(downloadIntent);
							}
							getEventName();
							getActivityTitleForAnalytics();
							return true;
						}
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						return true;
					}
				}
				break;
			case 12:
				if(playlist != null) {
					AudioItem selected = playlist.getItem(itemId);
					if(selected != null && selected.isDownloadable() && !selected.trackType.isLiveStream()) {
						if(audioCacheService != null) {
							audioCacheService.downloadFile(selected.uri);
							return true;
						}
						Intent downloadIntent = new Intent("net.mivorio.dev260045.app515452.AudioCache.action.DOWNLOAD",
														   null, getApplicationContext(), AudioCacheService.class);
						downloadIntent.putExtra("net.mivorio.dev260045.app515452.extra.FROM_URI", selected.uri);
						downloadIntent.putExtra("net.mivorio.dev260045.app515452.extra.AUTOPLAY", false);
						startService(downloadIntent);
						return true;
					}
				}
				break;
			case 13:
				if(playlist != null && audioCacheService != null) {
					AudioItem selected = playlist.getItem(itemId);
					if(selected != null) {
						audioCacheService.cancelDownload(selected.uri);
						return true;
					}
				}
				break;
			case 14:
			case 15:
				playTrack(itemId);
				getEventName();
				getActivityTitleForAnalytics();
				return true;
			case 16:
				// Pause and stop apply only to the row that is the current track of the list the
				// service is playing. Any other row falls through without doing anything.
				if(audioService != null && playlist != null
				   && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
					audioService.playerType = 3;
					audioService.setAutoResume(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					return true;
				}
				break;
			case 17:
				if(audioService != null && playlist != null
				   && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
					audioService.playerType = 3;
					audioService.setAutoResume(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					return true;
				}
				break;
			case 18:
				if(audioService != null && playlist != null) {
					boolean changed = false;
					// For the service's current track, the playback position is reset too. For any
					// other row only the cache service's stored progress is set to 0, and this
					// needs the cache service. A changed row is redrawn.
					if(playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
						audioService.playerType = 3;
						audioService.setAutoResume(false);
						audioService.resetPosition();
						if(audioCacheService != null) {
							audioCacheService.setProgress2(playlist.getUri(itemId), 0);
						}
						changed = true;
					} else if(audioCacheService != null) {
						audioCacheService.setProgress2(playlist.getUri(itemId), 0);
						changed = true;
					}
					if(changed) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if(adapter != null) {
							adapter.notifyDataSetChanged();
							return true;
						}
					}
				}
				break;
			case 19:
				if(playlist != null) {
					AudioItem selected = playlist.getItem(itemId);
					if(selected != null) {
						if(audioCacheService != null) {
							audioCacheService.deleteCachedFile(selected.uri);
							return true;
						}
						Intent deleteIntent = new Intent("net.mivorio.dev260045.app515452.AudioCache.action.DELETE",
														 null, getApplicationContext(), AudioCacheService.class);
						deleteIntent.putExtra("net.mivorio.dev260045.app515452.extra.FROM_URI", selected.uri);
						startService(deleteIntent);
						return true;
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}
		// Every case that breaks out of the switch lands here, so the selection counts as handled
		// even when nothing was done.
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Radio131425_activity_title);
		// The controls live in a ViewStub, which is swapped for the radio_controls layout. If
		// inflation gives no view, the stub is hidden.
		ViewStub musicControls = (ViewStub)findViewById(R.id.music_controls);
		if(musicControls != null) {
			musicControls.setLayoutResource(R.layout.radio_controls);
			musicControls.setInflatedId(-1);
			View view = musicControls.inflate();
			if(view == null) {
				musicControls.setVisibility(View.GONE);
			}
		}
		// The buttons are looked up after inflation, since they only exist inside the inflated
		// layout.
		if(playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if(playButton != null) {
			playButton.setOnClickListener(this);
		}
		if(pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if(pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		if(stopButton == null) {
			stopButton = (ImageButton)findViewById(R.id.stop);
		}
		if(stopButton != null) {
			stopButton.setOnClickListener(this);
		}
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if(accentColor == -1) {
			accentColor = AppInfo.getThemeColor(this);
		}
		if(savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// The keys read here must match those written in onSaveInstanceState, including
			// "LastBad7Html".
			lastBadHtml      = savedInstanceState.getString("LastBad7Html");

			gettingTrackInfo = savedInstanceState.getParcelable("GettingTrackInfo");
			trackInfoTitle      = savedInstanceState.getString("TrackInfoTitle");
			trackAlbum          = savedInstanceState.getString("TrackInfoAlbum");
			trackArtist         = savedInstanceState.getString("TrackInfoArtist");
			trackYear           = savedInstanceState.getString("TrackInfoYear");
			trackShoutcast      = savedInstanceState.getString("TrackInfoShoutcast");
			trackDescription    = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY    = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if(statusText != null) {
				setTrackTitle(statusText);
			}
			showRefreshProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		Intent intent = getIntent();
		// The autoplay extra is read only on a fresh start, so recreating the screen does not
		// start the track again.
		if(intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayFirst = false;
		// When the manager is idle, an expandable list is loaded from its saved file. The maximum
		// age is 0 while a track-info dialog is showing or pending, and otherwise 24*60*60*1000 =
		// 86,400,000 ms, one day. A list that cannot be expanded is built here directly from the
		// resource arrays.
		if(!Radio131425_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio131425_track_types, R.array.Radio131425_track_files);
			if(playlistExpandable) {
				needRefreshAction = true;
				requestPlaylistLoad(showingTrackInfo || gettingTrackInfo != null ? 0 : 24 * 60 * 60 * 1000);
			} else {
				Playlist.Builder builder = new Playlist.Builder(this);
				builder.id = "Radio131425/radio_playlist_515452_260045_131425";
				builder = builder.addTracks(this, R.array.Radio131425_track_files, R.array.Radio131425_track_titles, R.array.Radio131425_track_descriptions, R.array.Radio131425_track_types);
				builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				builder.shuffleMode = getDefaultShuffleMode();
				builder.repeatMode = Playlist.RepeatMode.OFF;
				builder.ownerClassName = getClass().getName();
				playlist = builder.build();
				refreshAdapter();
			}
		} else {
			// While the manager is busy, the screen only waits for its broadcast. On a fresh start
			// the expandable flag is worked out here, because there is no saved state to restore
			// it from.
			if(savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio131425_track_types, R.array.Radio131425_track_files);
				needRefreshAction = playlistExpandable;
			}
			if(Radio131425_PlaylistManager.isExpanding(this)) {
				prepareRefresh();
			}
		}
		// Volume keys control the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// Load a banner ad.
		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		if(display != null) {
			lastRotation = display.getRotation();
		}
		// -1 applies the toolbar theme's colours until onToolbarSwatchReady supplies a swatch
		// colour.
		applyColors(-1);
	}

	/**
	 * Managed dialogs are built once per id and reused until removeDialog, while onPrepareDialog
	 * refreshes them on each show. Both ways out of dialog 2 clear showingTrackInfo, so a
	 * recreated screen does not reopen it.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {

		Dialog dialog;
		switch(id) {
			case 2 : trackInfoView =
												  LayoutInflater.from(this)
																.inflate(R.layout.audio_track_info, null);
												  dialog = new AlertDialog.Builder(this)
														.setTitle(R.string.track_info_dialog_title)
														.setView(trackInfoView)
														.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
																@Override
																public void onClick(DialogInterface dialog, int which) {
																	showingTrackInfo = false;
																}}
														)
														.setOnCancelListener(new DialogInterface.OnCancelListener() {
																@Override
																public void onCancel(DialogInterface dialog) {
																	showingTrackInfo = false;
																}}
														)
														.create();
												  break;
			case 3 :
												  ProgressDialog pd = new ProgressDialog(Radio131425.this);
												  pd.setMessage(getString(R.string.getting_track_info));
												  pd.setIndeterminate(true);
												  // Cancelling the progress dialog stops the lookup
												  // and removes the dialog, so the next lookup gets a
												  // new one. The check on infoLoader makes a cancel
												  // after the lookup has finished do nothing.
												  pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
														@Override
														public void onCancel(DialogInterface dialog) {
															if(infoLoader != null) {
																infoLoader.cancel(true);
																infoLoader = null;
																gettingTrackInfo = null;
																Radio131425.this.removeDialog(3);
															}
														}
												  });
												  dialog = pd;
												  break;
			default                             : dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.radio_list_options_menu, menu);
		// Share is pinned to the action bar when visible and removed otherwise.
		if(shareVisible) {
			MenuItem item = menu.findItem(R.id.share);
			if(item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if(item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// The refresh item is kept only for lists the manager can expand. A progress request made
		// before the menu existed is applied now.
		if(needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if(showRefreshProgress) {
				prepareRefresh();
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
		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onDestroy() {
		// Cancels any running lookup and stops the blink timer before the screen goes away.
		if(infoLoader != null) {
			infoLoader.cancel(true);
			infoLoader = null;
		}
		gettingTrackInfo = null;
		audioService = null;
		if(blinkTimer != null) {
			blinkTimer.stop();
		}
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// handled stays true unless a branch clears it. Cleared items go to the base class, and
		// that includes both shuffle items after their mode has been set.
		boolean handled = true;
		switch(item.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			case R.id.repeat_mode_all:
				if(playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				} else {
					handled = false;
				}
				break;
			case R.id.repeat_mode_off:
				if(playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				} else {
					handled = false;
				}
				break;
			case R.id.repeat_mode_single:
				if(playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				} else {
					handled = false;
				}
				break;
			// The row position is saved before expanding, so refreshAdapter can scroll back to it
			// once the expanded list arrives.
			case R.id.refresh:
				savePosition();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				break;
			case R.id.share:
				String message = "";
				// The share text comes from the service's now-playing text unless it is empty or
				// the no_track placeholder, followed by the uri of a remote track. Without an
				// active service it comes from the list's current item. The app name is the last
				// fallback.
				if(audioService != null && audioService.isActive()) {
					String trackName = audioService.getNowPlayingText();
					if(trackName != null && trackName.length() > 0
						&& !trackName.equals(getString(R.string.no_track))) {
						message = getString(R.string.listening_to, trackName);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if(currentItem != null && currentItem.isRemote()) {
						if(message.length() > 0) {
							message += " ";
						}
						message += currentItem.uri;
					}
				} else if(playlist != null && playlist.getCurrentIndex() != -1) {
					message = buildListeningText(playlist.getCurrentItem());
				}
				if(message.length() == 0) {
					CharSequence appName = AppInfo.getAppName(this, accentColor);
					message = getString(R.string.listening_to, appName);
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, message);
				startActivity(intent);
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			case R.id.stop:
				if(audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				break;
			default:
				handled = false;
				break;
		}
		if(!handled) {
			if(super.onOptionsItemSelected(item)) {
				return true;
			} else {
				return false;
			}
		}
		return true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The row position and the player state are written on every pause, so they survive the
		// process being stopped.
		savePosition();
		configChanging = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch(id) {
			case 2 :
				// Each of artist, album, year, status and description has a heading, a rule line
				// and a text. All three are hidden when the value is empty and shown with the
				// value otherwise.
				if(showingTrackInfo && trackInfoView != null) {
					TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
					if(titleView != null) {
						if(trackInfoTitle == null || trackInfoTitle.length() == 0) {
							titleView.setText(getString(R.string.track_has_no_title));
						} else {
							titleView.setText(trackInfoTitle);
						}
					}
					View headerView = trackInfoView.findViewById(R.id.artist_heading);
					View lineView = trackInfoView.findViewById(R.id.artist_line);
					TextView textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
					if(trackArtist == null || trackArtist.length() == 0) {
						if(headerView != null) {
							headerView.setVisibility(View.GONE);
						}
						if(lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if(textView != null) {
							textView.setVisibility(View.GONE);
						}
					} else {
						if(headerView != null) {
							headerView.setVisibility(View.VISIBLE);
						}
						if(lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if(textView != null) {
							textView.setText(trackArtist);
							textView.setVisibility(View.VISIBLE);
						}
					}
					headerView = trackInfoView.findViewById(R.id.album_heading);
					lineView = trackInfoView.findViewById(R.id.album_line);
					textView = (TextView)trackInfoView.findViewById(R.id.album_text);
					if(trackAlbum == null || trackAlbum.length() == 0) {
						if(headerView != null) {
							headerView.setVisibility(View.GONE);
						}
						if(lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if(textView != null) {
							textView.setVisibility(View.GONE);
						}
					} else {
						if(headerView != null) {
							headerView.setVisibility(View.VISIBLE);
						}
						if(lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if(textView != null) {
							textView.setText(trackAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					}
					headerView = trackInfoView.findViewById(R.id.year_heading);
					lineView = trackInfoView.findViewById(R.id.year_line);
					textView = (TextView)trackInfoView.findViewById(R.id.year_text);
					if(trackYear == null || trackYear.length() == 0) {
						if(headerView != null) {
							headerView.setVisibility(View.GONE);
						}
						if(lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if(textView != null) {
							textView.setVisibility(View.GONE);
						}
					} else {
						if(headerView != null) {
							headerView.setVisibility(View.VISIBLE);
						}
						if(lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if(textView != null) {
							textView.setText(trackYear);
							textView.setVisibility(View.VISIBLE);
						}
					}
					headerView = trackInfoView.findViewById(R.id.shoutcast_heading);
					lineView = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if(trackShoutcast == null || trackShoutcast.length() == 0) {
						if(headerView != null) {
							headerView.setVisibility(View.GONE);
						}
						if(lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if(textView != null) {
							textView.setVisibility(View.GONE);
						}
					} else {
						if(headerView != null) {
							headerView.setVisibility(View.VISIBLE);
						}
						if(lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if(textView != null) {
							textView.setText(trackShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					}
					headerView = trackInfoView.findViewById(R.id.description_heading);
					lineView = trackInfoView.findViewById(R.id.description_line);
					textView = (TextView)trackInfoView.findViewById(R.id.description_text);
					if(trackDescription == null || trackDescription.length() == 0) {
						if(headerView != null) {
							headerView.setVisibility(View.GONE);
						}
						if(lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if(textView != null) {
							textView.setVisibility(View.GONE);
						}
					} else {
						if(headerView != null) {
							headerView.setVisibility(View.VISIBLE);
						}
						if(lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if(textView != null) {
							textView.setText(trackDescription);
							textView.setVisibility(View.VISIBLE);
							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if(scrollView != null) {
								// The scroll is posted so it runs after the dialog's views are
								// laid out; a scroll made earlier would be lost.
								scrollView.post(new Runnable() {
								        @Override
								        public void run() {
								            scrollView.scrollTo(0, trackInfoScrollY);
								        }
								    });
							}
						}
					}
				}
				break;
			case 3 :
				final AudioItem trackItem = gettingTrackInfo;
				if(trackItem != null) {
					// A live stream with a new uri gets a station lookup. A uri equal to
					// lastBadHtml skips the lookup and shows the dialog with empty station info.
					if(trackItem.trackType.isLiveStream()) {
						if(isNewHtml(trackItem.uri)) {
							gettingTrackInfo = trackItem;
							// The screen's own listener stays; Radio131425StreamInfoListener, which
							// also marks a failed stream, is used.
							StationInfoListener listener = new StationInfoListener(trackItem);
							StreamInfoTask stationTask = new StreamInfoTask(new Radio131425StreamInfoListener(this, trackItem));
							infoLoader = stationTask;
							stationTask.execute(trackItem.uri);
						} else {
							showTrackInfoDialog(trackItem, StationInfo.empty());
						}
					} else {
						gettingTrackInfo = trackItem;
						// The screen's own listener stays; Radio131425TrackInfoLoadedCallback,
						// which also opens the dialog when the tags cannot be read, is used.
						TrackInfoListener listener = new TrackInfoListener(trackItem);
						MetadataReceiver tagReceiver = new Radio131425TrackInfoLoadedCallback(this, trackItem);
						if(trackItem.isAsset()) {
							AssetInfoTask assetTask = new AssetInfoTask(tagReceiver);
							infoLoader = assetTask;
							try {
								String filename = trackItem.uri;
								// Assets sit under the list's folder when one is set. For example,
								// folder "tracks" and uri "a.mp3" open "tracks/a.mp3".
								if(playlist != null && playlist.folder != null && !"".equals(playlist.folder)) {
									filename = playlist.folder + "/"
											 + filename;
								}
								AssetFileDescriptor afd = getAssets().openFd(filename);
								assetTask.execute(afd);
							} catch(IOException ioe) {
								// An asset that cannot be opened clears the lookup and falls back
								// to showing the item's own title and description.
								ioe.printStackTrace();
								infoLoader = null;
								gettingTrackInfo = null;
								if(handler != null) {
									// The screen's own step stays;
									// Radio131425DefaultTrackInfoRunnable, the same fallback with
									// the lookup's steps, is used.
									Runnable inlineStep = new Runnable() {

										@Override
										public void run() {
											Radio131425.this.trackInfoTitle = trackItem.title;
											Radio131425.this.trackArtist = "";
											Radio131425.this.trackAlbum = "";
											Radio131425.this.trackYear = "";
											Radio131425.this.trackShoutcast = "";
											Radio131425.this.trackDescription = trackItem.description;
											trackInfoScrollY = 0;
											showingTrackInfo = true;
											Radio131425.this.removeDialog(3);
											Radio131425.this.showDialog(2);
										}

									};
									handler.post(new Radio131425DefaultTrackInfoRunnable(this, trackItem));
								}
							}
						} else {
							MetadataTask streamTask = new MetadataTask(tagReceiver);
							infoLoader = streamTask;
							streamTask.execute(trackItem.uri);
						}
					}
				} else {
					// With no item to look up, for example a dialog restored without one, the
					// progress dialog is replaced by the error step.
					if(handler != null) {
						// The screen's own step stays; Radio131425TrackInfoErrorRunnable, which
						// also says the info could not be had, is used.
						Runnable inlineStep = new Runnable() {

							@Override
							public void run() {
								Radio131425.this.removeDialog(3);
							}

						};
						handler.post(new Radio131425TrackInfoErrorRunnable(this));
					}
				}
				break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Codes 1, 2 and 3 set the row stored in pendingRequestIndex as ringtone, notification or
	 * alarm sound. An empty result array counts as denied. The pending request is cleared on every
	 * path.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch(requestCode) {

			case 1 : if(grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
						 setAudioAsType(pendingRequestIndex, RingtoneManager.TYPE_RINGTONE);
					 }
					 break;
			case 2 : if(grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
						 setAudioAsType(pendingRequestIndex, RingtoneManager.TYPE_NOTIFICATION);
					 }
					 break;
			case 3 : if(grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
						 setAudioAsType(pendingRequestIndex, RingtoneManager.TYPE_ALARM);
					 }
					 break;
			default : super.onRequestPermissionsResult(requestCode, permissions, grantResults);
					  break;
		}
		pendingRequestCode = -1;
		pendingRequestIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Only a manager-owned list is reloaded on return. An EXPANDED status expands again, and a
		// SAVED status loads the saved file if it is at most one day old.
		if(playlistExpandable) {
			AdManager.onActivityRestart();
			PlaylistStatus status = Radio131425_PlaylistManager.readStatus(this);
			if(status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if(status == PlaylistStatus.SAVED) {
				requestPlaylistLoad(24 * 60 * 60 * 1000);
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
		// Marks the next onPause as part of a configuration change; onPause resets the flag.
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if(gettingTrackInfo != null) {
			outState.putParcelable("GettingTrackInfo", gettingTrackInfo);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll position is read live from the dialog's scroll view, so the restored dialog
		// opens where the user left it.
		if(showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if(scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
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

	@Override
	protected void onStart() {
		super.onStart();
		// The player mode is read again on each start, so a preference changed elsewhere takes
		// effect.
		streamMode = PodcastPreferences.getPlayerMode(this);
		// Binding with BIND_AUTO_CREATE creates the service if needed. The START intent carries
		// the player type. serviceBinding keeps a second start from binding again before the
		// connection arrives.
		if(!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent intent =
				new Intent("net.mivorio.dev260045.app515452.audio.action.START", null, this, AudioService.class);
			intent.putExtra("net.mivorio.dev260045.app515452.extra.PLAYER_TYPE", 3);
			bindService(intent, serviceConnection, BIND_AUTO_CREATE);
		}
		if(!cacheBound) {
			bindService(new Intent("net.mivorio.dev260045.app515452.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
		}
		// All three receivers are registered with the local broadcast manager and only when not
		// already registered. onStop unregisters them and sets them back to null.
		if(audioReceiver == null) {
			IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app515452.broadcast.STATE_CHANGED");
			filter.addAction("net.mivorio.dev260045.app515452.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("net.mivorio.dev260045.app515452.broadcast.POSITION_CHANGED");
			filter.addAction("net.mivorio.dev260045.app515452.broadcast.TRACK_CHANGED");
			filter.addAction("net.mivorio.dev260045.app515452.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if(audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, filter);
			}
		}
		if(ringtoneReceiver == null) {
			final IntentFilter theFilter = new IntentFilter("net.mivorio.dev260045.app515452.SetRingtoneService.RINGTONE_SET");
			theFilter.addAction("net.mivorio.dev260045.app515452.SetRingtoneService.ERROR");
			theFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if(ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, theFilter);
			}
		}
		if(playlistReceiver == null) {
			final IntentFilter theFilter = new IntentFilter("net.mivorio.dev260045.app515452.Radio131425.PlaylistManager.broadcast.PLAYLIST_LOADED");
			theFilter.addAction("net.mivorio.dev260045.app515452.Radio131425.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			theFilter.addAction("net.mivorio.dev260045.app515452.Radio131425.PlaylistManager.broadcast.PLAYLIST_SAVED");
			theFilter.addAction("net.mivorio.dev260045.app515452.Radio131425.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			theFilter.addAction("net.mivorio.dev260045.app515452.Radio131425.PlaylistManager.broadcast.ERROR");
			theFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if(playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, theFilter);
			}
		}
		// Brings the controls up to date at once when the service was still bound from before.
		updatePlayback();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// A manager-owned list is saved on stop unless the manager is already saving or expanding
		// it.
		if(playlistExpandable && !Radio131425_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if(cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if(serviceBound) {
			unbindService(serviceConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if(cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}
		if(audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if(ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if(playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// The views are looked up again on the next use after the screen returns.
		titleText = null;
		seekBar = null;
		finishRefresh();
	}

	@Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
    	// A swatch of -1 leaves the control row's background unchanged. The textColor parameter
    	// hides the field of the same name, and a -1 passed on makes applyColors fall back to the
    	// theme.
    	if(swatchColor != -1) {
			toolbarColor = swatchColor;
			LinearLayout topRow = (LinearLayout)findViewById(R.id.music_controls);
			if(topRow != null) {
				topRow.setBackgroundColor(toolbarColor);
			}
	    }
	    applyColors(textColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Receives the result of a live-stream station lookup and shows it through
	 * showTrackInfoDialog.
	 */
	final class StationInfoListener implements StreamInfoTaskReceiver {
		private final AudioItem item;

		StationInfoListener(AudioItem item) {
			this.item = item;
		}

		@Override
		public void onComplete(StreamInfoTask task, StationInfo info) {
			showTrackInfoDialog(item, info);
		}

		/** This listener had no step for a failed lookup. */
		@Override
		public void onError(StreamInfoTask task) {
		}
	}

	/**
	 * Receives tag lookups for files and fills the dialog fields on the handler's thread. A
	 * missing or empty tag title falls back to the item's title.
	 */
	final class TrackInfoListener implements MetadataReceiver {
		private final AudioItem item;

		TrackInfoListener(AudioItem item) {
			this.item = item;
		}

		/** Tags that can't be read show as no tags. */
		@Override
		public void onError(TrackInfoTask<?, ?> task) {
			onComplete(task, AudioInfo.empty());
		}

		@Override
		public void onComplete(TrackInfoTask<?, ?> task, AudioInfo info) {
			final String title = info.getTitle();
			final String artist = info.getArtist();
			final String album = info.getAlbum();
			final String year = info.getYear();
			// Cleared before posting, so a cancel arriving in the meantime finds nothing to stop.
			infoLoader = null;
			gettingTrackInfo = null;
			if(handler != null) {
				handler.post(new Runnable() {

					@Override
					public void run() {
						Radio131425.this.removeDialog(3);
						trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
						trackArtist = artist;
						trackAlbum = album;
						trackYear = year;
						trackShoutcast = "";
						trackDescription = item.description;
						trackInfoScrollY = 0;
						showingTrackInfo = true;
						Radio131425.this.showDialog(2);
					}

				});
			}
		}
	}

	/**
	 * Walks the list in the background and brings each cache record in line with the files on disk
	 * and with what the service is playing. It returns whether any record changed, so
	 * onPostExecute redraws the rows only when needed. isCancelled is checked once per row, so a
	 * cancel stops the walk between rows.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
		Radio131425 radio;

		@Override
		protected Boolean doInBackground(Void... voids) {
			Playlist currentPlaylist = radio.playlist;
			boolean result = false;
			if(currentPlaylist != null && radio.audioCacheService != null) {
				// With caching off, fileExists is always false, so every record marked downloaded
				// is reset and every record in the DOWNLOADED state becomes NONE.
				boolean canCacheNow = CachePolicy.isCacheEnabled();
				boolean canDownloadNow = CachePolicy.isQueueEnabled();
				if(radio.audioService != null) {
					boolean playingMyPlaylist = radio.playlist.isSameAs(radio.audioService.getPlaylist());
					// When the service plays some other list, tracks are compared with
					// AudioItem.empty() instead of a real current item.
					AudioItem currentItem = playingMyPlaylist? radio.audioService.getCurrentItem() : AudioItem.empty();
					int count = radio.playlist.size();
					int i = 0;
					result = false;
					while(i < count && !isCancelled()) {
						AudioItem track = radio.playlist.getItem(i);
						if(track != null) {
							final String uri = track.uri;
							final boolean isCurrentTrack = track.isSameTrack(currentItem);
							if(radio.audioCacheService.hasItem(uri)) {
								CacheItem item = radio.audioCacheService.getItem(uri);
								// A record marked downloaded whose file is gone is unmarked. A
								// record in the DOWNLOADED state without the flag gets the flag if
								// the file exists, or drops to NONE if it does not.
								if(item.downloaded) {
									boolean fileExists = canCacheNow && radio.audioCacheService != null && item.fileName != null && item.fileName.length() > 0 && (new File(radio.audioCacheService.getCachePath(item.fileName))).exists();
									if(!fileExists) {
										radio.audioCacheService.setDownloaded(uri, false);
										result = true;
									}
								} else if(item.state == CacheItem.CacheState.DOWNLOADED) {
									boolean fileExists = canCacheNow && radio.audioCacheService != null && item.fileName != null && item.fileName.length() > 0 && (new File(radio.audioCacheService.getCachePath(item.fileName))).exists();
									if(fileExists) {
										radio.audioCacheService.setDownloaded(uri, true);
									} else {
										radio.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
									result = true;
								}
								// item.state is the state read before the updates above. A QUEUED
								// record starts downloading when queueing is enabled and the track
								// is downloadable and not live. A PLAYING or STREAMING record that
								// is not this list's current track becomes STOPPED.
								CacheItem.CacheState newState = item.state;
								if(canDownloadNow && newState == CacheItem.CacheState.QUEUED) {
									if(track.isDownloadable() && !track.trackType.isLiveStream()) {
										radio.audioCacheService.downloadFile(track.uri);
									}
								} else if((newState == CacheItem.CacheState.PLAYING
										   || newState == CacheItem.CacheState.STREAMING)
										   && (!playingMyPlaylist || !isCurrentTrack)) {

									radio.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
									result = true;
								}
							}
							// The current track of this list is marked STREAMING, PLAYING or
							// PAUSED from the service's state. Any other state leaves it
							// unchanged.
							if(playingMyPlaylist && isCurrentTrack) {
								final String playingUri = uri;
								if(radio.audioService.isPlaying()) {
									if(radio.audioService.isStreaming()) {
										radio.audioCacheService.setStatus(playingUri, CacheItem.CacheState.STREAMING);
									} else {
										radio.audioCacheService.setStatus(playingUri, CacheItem.CacheState.PLAYING);
									}
									result = true;
								} else if(radio.audioService.isPaused()) {
									radio.audioCacheService.setStatus(playingUri, CacheItem.CacheState.PAUSED);
									result = true;
								}
							}
						}
						i++;
					}
				} else {
					// Without a service, only the downloaded flags are reconciled with the files.
					int count = radio.playlist.size();
					int i = 0;
					result = false;
					while(i < count && !isCancelled()) {
						AudioItem track = radio.playlist.getItem(i);
						if(track != null) {
							final String uri = track.uri;
							if(radio.audioCacheService.hasItem(uri)) {
								CacheItem item = radio.audioCacheService.getItem(uri);
								if(item.downloaded) {
									boolean fileExists = canCacheNow && radio.audioCacheService != null && item.fileName != null && item.fileName.length() > 0 && (new File(radio.audioCacheService.getCachePath(item.fileName))).exists();
									if(!fileExists) {
										radio.audioCacheService.setDownloaded(uri, false);
										result = true;
									}
								} else if(item.state == CacheItem.CacheState.DOWNLOADED) {
									boolean fileExists = canCacheNow && radio.audioCacheService != null && item.fileName != null && item.fileName.length() > 0 && (new File(radio.audioCacheService.getCachePath(item.fileName))).exists();
									if(fileExists) {
										radio.audioCacheService.setDownloaded(uri, true);
									} else {
										radio.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
									result = true;
								}
							}
						}
						i++;
					}
				}
			} else if(radio.playlist != null) {
				AudioCacheService cacheService = radio.audioCacheService;
			}
			return new Boolean(result);
		}

		@Override
		protected void onCancelled() {
		}

		@Override
		protected void onPostExecute(Boolean changed) {
			// Rows are redrawn only for a finished, uncancelled task that reported a change.
			if(!isCancelled() && changed && radio.recyclerView != null) {
				RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
				if(adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Ignores every broadcast unless the service is playing this screen's list.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if(!isPlayingCurrentPlaylist()) {
				return;
			}
			if("net.mivorio.dev260045.app515452.broadcast.STATE_CHANGED".equals(action)) {
				String stateName =
					intent.getStringExtra("net.mivorio.dev260045.app515452.extra.STATE");
				intent.getIntExtra("net.mivorio.dev260045.app515452.extra.PLAYER_TYPE", 0);
				// valueOf throws on a null or unknown state name.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
				switch(state) {
					case Playing : updatePlayback();
								   updatePlayButtons(true);
								   if(blinkTimer != null && currentTimeView != null) {
								   	   blinkTimer.stop();
									   currentTimeView.setVisibility(View.VISIBLE);
								   }
								   break;
					// Pausing starts the time blink. Playing, stopping and preparing stop it and
					// leave the time visible.
					case Paused  : updatePlayButtons(false);
								   if(blinkTimer != null) {
									   blinkTimer.start();
								   }
								   break;
					case Stopped : if(seekBar == null) {
								   	   seekBar = (SeekBar)findViewById(R.id.seekbar);
								   }
								   if(seekBar != null) {
	 							       seekBar.setProgress(0);
					    		   }
								   setTimeText("0:00");
	 		    			       updatePlayButtons(false);
	 		    			       if(blinkTimer != null && currentTimeView != null) {
	 		    			           blinkTimer.stop();
					               	   currentTimeView.setVisibility(View.VISIBLE);
					               }
								   // When playback stops, the title is blanked unless it already
								   // shows the no_track placeholder.
								   if(statusText != null
								   	  && !statusText.equals(getString(R.string.no_track))) {
									   setTrackTitle("");
								   }
								   break;
					case Preparing :
									if(audioService != null) {
										setTrackTitle(audioService.getNowPlayingText());
									}
									updatePlayButtons(true);
									if(blinkTimer != null && currentTimeView != null) {
										blinkTimer.stop();
										currentTimeView.setVisibility(View.VISIBLE);
									}
									if(seekBar != null) {
										seekBar.setProgress(0);
									}
									setTimeText("0:00");
					    			break;
					default      : break;
				}
				// Rows are redrawn after every state change, so the playing row's look follows the
				// service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if(adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if("net.mivorio.dev260045.app515452.broadcast.POSITION_CHANGED".equals(action)) {
				if(seekBar != null) {
					int position =
						intent.getIntExtra("net.mivorio.dev260045.app515452.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setTimeText(TimeFormatter.format(position));
				} else {
					int position =
						intent.getIntExtra("net.mivorio.dev260045.app515452.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(position));
				}
			} else if("net.mivorio.dev260045.app515452.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String newText = intent.getStringExtra("net.mivorio.dev260045.app515452.extra.NOW_PLAYING_TEXT");
				// Empty text becomes the no_track placeholder. While the service is stopped, any
				// other text blanks the title unless the title already shows that placeholder.
				if(newText == null || newText.length() == 0) {
					newText = getString(R.string.no_track);
				} else if(audioService != null
						  && audioService.getState() == AudioService.PlaybackState.Stopped
						  && statusText != null
						  && !statusText.equals(getString(R.string.no_track))) {

					newText = "";
				}
				setTrackTitle(newText);
			} else if("net.mivorio.dev260045.app515452.broadcast.TRACK_CHANGED".equals(action)) {
			} else if("net.mivorio.dev260045.app515452.broadcast.ERROR".equals(action)) {
				String errorMessage =
					intent.getStringExtra("net.mivorio.dev260045.app515452.extra.ERROR_MESSAGE");
				if(errorMessage != null) {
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

	/**
	 * Takes up the lists the playlist manager loads or expands and keeps the screen and the
	 * service in step with them.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if("net.mivorio.dev260045.app515452.Radio131425.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the screen's list is replaced. The service gets the new list if
				// it held none or held the old one.
				boolean sameAsCurrent = audioService != null
										&& (audioService.getPlaylist() == null
											|| audioService.getPlaylist().isSameAs(playlist));

				// The saved modes override whatever modes the loaded file carried.
				Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
				Playlist.ShuffleMode shuffleMode = getDefaultShuffleMode();
				Playlist newCurrentPlaylist = Radio131425_PlaylistManager.getCurrentPlaylist();
				if(newCurrentPlaylist != null) {
					playlist = newCurrentPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncWithService(playlist);
					refreshAdapter();
					savePlaylist();

					if(sameAsCurrent) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					updatePlayback();

					if(audioService != null
					   && isPlayingCurrentPlaylist()
					   && audioService.getState() == AudioService.PlaybackState.Paused) {

						if(blinkTimer != null) {
							blinkTimer.start();
						}
					}
				}
			} else if("net.mivorio.dev260045.app515452.Radio131425.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved list could be loaded, so it is rebuilt from the resource arrays.
				expandPlaylist();
			} else if("net.mivorio.dev260045.app515452.Radio131425.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean sameAsCurrent = audioService != null
										&& (audioService.getPlaylist() == null
											|| audioService.getPlaylist().isSameAs(playlist));

				Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
				Playlist.ShuffleMode shuffleMode = getDefaultShuffleMode();
				Playlist newCurrentPlaylist = Radio131425_PlaylistManager.getCurrentPlaylist();
				if(newCurrentPlaylist != null) {
					playlist = newCurrentPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncWithService(playlist);
					refreshAdapter();

					if(sameAsCurrent) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				finishRefresh();
			} else if("net.mivorio.dev260045.app515452.Radio131425.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if("net.mivorio.dev260045.app515452.Radio131425.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusName = intent.getStringExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.STATUS");
				if(statusName != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch(status) {
						case ERROR_LOADING      : break;
						case ERROR_SAVING       : break;
						// Only a failed expansion needs the refresh progress ended; loading and
						// saving errors change nothing here.
						case ERROR_EXPANDING    : finishRefresh();
										  		  break;
						default : break;
					}
				}
			}
		}
	}

    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if("net.mivorio.dev260045.app515452.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if("net.mivorio.dev260045.app515452.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

}
