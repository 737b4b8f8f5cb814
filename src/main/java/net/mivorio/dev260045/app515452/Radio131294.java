/*
 * An Android screen that lists a radio playlist in a RecyclerView, with play, pause and stop
 * controls, and that drives playback through a bound AudioService and cache records through a
 * bound AudioCacheService. The playlist is either built straight from resource arrays or loaded,
 * expanded and saved by the Radio131294_PlaylistManager service, which reports back through local
 * broadcasts. onStart binds both services and registers three receivers, and onStop undoes all of
 * it. Service broadcasts keep the buttons, elapsed time, title and a paused-state blink in step.
 * Row context menus lead to a track-info lookup, to ringtone settings behind two permission steps,
 * to sharing, and to cache actions.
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
 * Serves as the click listener for the control buttons and as the row-click and row context-menu
 * listener that PlaylistAdapter calls back.
 */
public class Radio131294 extends MivorioActivity
		implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	/**
	 * One instance is shared by every screen of this class; in the code shown, only
	 * isParentReachable consults it.
	 */
	private static MivorioActivity.ParentChecker activityHelper;
	static {
		activityHelper = new MivorioActivity.ParentChecker();
	}

	/**
	 * These strings fill the sections of the track-info dialog (id 2) in onPrepareDialog and
	 * survive recreation through onSaveInstanceState and onCreate; an empty or null value hides
	 * its section.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * Scroll offset of the track-info dialog. It is read from the live view on save, reapplied
	 * after layout in onPrepareDialog, and reset to 0 for each new lookup result.
	 */
	int trackInfoScrollY;
	/**
	 * True from showTrackInfo until the dialog's OK button or a cancel clears it. While true,
	 * onPrepareDialog fills the dialog, and onCreate asks for a playlist reload with a max age of
	 * 0.
	 */
	boolean showingTrackInfo;
	/**
	 * The lookup started for the progress dialog (id 3). It is cancelled when that dialog is
	 * cancelled or the screen is destroyed, and cleared when a result is shown.
	 */
	TrackInfoTask pendingTask;
	/**
	 * The row item whose info is being fetched. onPrepareDialog(3) reads it to choose the lookup,
	 * and it is saved as a parcelable so a recreated screen still counts the lookup as pending.
	 */
	AudioItem gettingTrackItem;
	/**
	 * differsFromLastBad compares item URIs against this value; a live stream whose URI equals it
	 * skips the network lookup and shows empty station info. It is saved and restored under the
	 * key "LastBad7Html".
	 */
	volatile String lastBadHtml;
	/**
	 * Set in onCreate from Playlist.isExpandable or from the saved bundle. It decides whether the
	 * list goes through the playlist manager and whether onStop saves it and onRestart reloads it.
	 */
	private boolean playlistExpandable;
	/**
	 * Set when a refresh spinner is wanted before the options menu exists; onCreateOptionsMenu
	 * checks it and starts the spinner once the refresh item is available.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether the options menu keeps the refresh item; when false, onCreateOptionsMenu removes it
	 * and refreshMenuItem stays null.
	 */
	private boolean needRefreshAction;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * When true and no explicit autoPlayTrack is set, track 0 is played once both the playlist and
	 * the playback service are present; each such attempt clears it.
	 */
	private boolean pendingAutoPlay;
	private boolean retainingInstance;
	private static boolean ready = true;

	/**
	 * -1 means not yet resolved; onCreate fills it from the app theme, and the share fallback text
	 * passes it to AppInfo.getAppName.
	 */
	int accentColor = -1;
	/**
	 * The ringtone request waiting on a permission step: the code (1 ringtone, 2 notification, 3
	 * alarm) and the row index. Both are held across dialogs, the settings screen and the
	 * permission callback, and -1 in both means nothing is pending.
	 */
	private int permissionRequestCode = -1;
	private int permissionRequestArg = -1;

	private PlayerMode playerMode = PlayerMode.STREAM;
	private AudioCacheApi cacheBinding;
	private Toast toast = null;
	/**
	 * Replaced by applyControlColors, which onCreate calls, before the controls are tinted.
	 */
	private int textColor = -536870913;
	private int toolbarColor;
	private int tintColor = -536870913;

	/**
	 * serviceBound is true from onServiceConnected until unbind or disconnect.
	 * serviceBindRequested keeps onStart and playTrack from binding a second time while a bind is
	 * outstanding; onStop resets both.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;

	/**
	 * These flags decide which context-menu entries onCreateItemContextMenu adds, and
	 * onContextItemSelected checks them again before acting. As initialised, only sharing is on.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean shareMenuEnabled = true;

	private LocalBroadcastManager localBroadcastManager;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private AudioServiceReceiver audioServiceReceiver;
	private String statusText;

	private boolean cacheBound;
	/**
	 * Flipped on every blinker tick, so the time view alternates between visible and invisible.
	 */
	private boolean blinkVisible = false;

	/**
	 * Built during activity construction, so it posts to the main thread's looper; showTrackInfo
	 * and the lookup fallbacks rely on this to touch dialogs from the UI thread.
	 */
	private final Handler uiHandler = new Handler();
	private AudioService audioService;
	private AudioCacheService audioCacheService;

	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;


	/**
	 * Row index taken from the "AutoPlayTrack" extra on first creation; -1 means none. Whichever
	 * of onServiceConnected and updatePlaylistView finds both the list and the service first plays
	 * it once and resets it to -1.
	 */
	private int autoPlayTrack = -1;
	/**
	 * Recorded from the default display in onCreate.
	 */
	private int rotation = -1; // Undefined

	/**
	 * Content view of dialog 2, inflated once in onCreateDialog; onPrepareDialog fills it and
	 * onSaveInstanceState reads its scroll position.
	 */
	private View trackInfoView;
	private CacheSyncTask cacheSyncTask;

	/**
	 * Each tick toggles the elapsed-time view, so a paused track shows a blinking time.
	 * stopBlinking forces the view back to visible so that stopping never leaves it hidden.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Defines callbacks for service binding, passed to bindService()
	 */
	private ServiceConnection playbackConnection = new ServiceConnection() {

		// Runs when bindService completes. serviceRef is read with get(), so the binder holds the
		// service through a reference rather than directly.
		@Override
		public void onServiceConnected(ComponentName className,
									   IBinder service) {
			// We've bound to Service, cast the IBinder and get Service instance
			ServiceBinder binder = (ServiceBinder) service;
			// After the service is stored, the controls are refreshed, and the blink starts if the
			// service is paused on this very playlist.
			audioService = (AudioService) binder.serviceRef.get();
			serviceBound = true;
			refreshPlaybackUi();

			if (Radio131294.this.audioService != null) {
				if (Radio131294.this.isPlayingThisPlaylist() && Radio131294.this.audioService.getState() == AudioService.PlaybackState.Paused) {
					startBlinking();
				}
			}
			// Push our playlist to a service without tracks, otherwise adopt
			// the service's playlist when it matches ours.
			if (playlist != null && audioService != null) {
				// A service with no tracks takes over this screen's list. A service holding the
				// same list keeps its own object, which this screen and its adapter then adopt, so
				// the service's current index and state stay in effect. A service playing some
				// other list is left alone.
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoResume(false);
				} else {
					if (playlist.isSameAs(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.playerType = 3;
						audioService.setAutoResume(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				// An explicit row index wins over pendingAutoPlay. Both are consumed here so that
				// a later reconnect does not restart playback.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					pendingAutoPlay = false;
				} else if (pendingAutoPlay) {
					playTrack(0);
					pendingAutoPlay = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Only the flag is cleared; audioService keeps its last reference until onDestroy.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className,
									   IBinder service) {
			// We've bound to Service, cast the IBinder and get Service instance
			ServiceBinder binder = (ServiceBinder) service;
			// The cache service first switches to the shared cache file, then merges in this
			// screen's own file. startCacheSync needs both the playlist and this service, so
			// whichever of the two arrives last starts the sync.
			audioCacheService = (AudioCacheService) binder.serviceRef.get();
			cacheBound = true;
			audioCacheService.switchFile("audio_cache.dat");
			audioCacheService.mergeFile("Radio131294_cache.dat");
			startCacheSync();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// The cache binding is dropped together with the flag; audioCacheService itself stays
			// set.
			cacheBound = false;
			cacheBinding = null;
		}
	};

	/**
	 * Polls the service position once a second and shows it on the seek bar, or on the time text
	 * alone when there is no seek bar. It reposts itself only while the service is playing, so
	 * pause or stop ends the loop and refreshPlaybackUi starts it again.
	 */
	private Runnable progressUpdater = new Runnable() {

		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int currentPos = audioService.getPosition();
					// A position of -1 means none is known, so the time reads "0:00".
					if (currentPos != -1) {
						seekBar.setProgress(currentPos);
						setTimeText(TimeFormatter.format(currentPos));
					} else {
						seekBar.setProgress(currentPos);
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					int currentPos = audioService.getPosition();
					if (currentPos != -1) {
						setTimeText(TimeFormatter.format(currentPos));
					} else {
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						currentTimeView.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * Builds the share text for a row item. For example, title "Song", no album, artist "Band",
	 * year "1999" gives "Song (Band, 1999)"; with only an album, "Song (LP)". A remote item also
	 * gets a space and its URI appended. An item without a title falls back to its URI, and a null
	 * item leaves an empty string. The result is always wrapped in the listening_to format.
	 */
	private String getListeningText(AudioItem item) {
		String title = "";
		if (item != null) {
			if (item.title != null && item.title.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasAlbum || hasArtist || hasYear) {
					title = item.title + " (";
					if (hasAlbum) {
						title += album;
						if (hasArtist) {
							title += ", " + artist;
						}
						if (hasYear) {
							title += ", " + year;
						}
					} else {
						if (hasArtist) {
							title += artist;
							if (hasYear) {
								title += ", " + year;
							}
						} else if (hasYear) {
							title += year;
						}
					}
					title += ")";
				} else {
					title = item.title;
				}
				// Shareable items also carry their address.
				boolean website = item.isRemote();
				if (website) {
					// Appending the char ' ' adds a single space between the title and the
					// address.
					if (title.length() > 0) title += ' ';
					title += item.uri;
				}
			} else {
				if (item.uri != null && item.uri.length() > 0) {
					title = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, title);
	}

	/**
	 * The code and the argument are stored before any check so that the rationale dialog and
	 * onRequestPermissionsResult, which arrive later, can still find the row. When storage
	 * permission is already held, the request is carried out at once and the pending state is
	 * cleared.
	 */
	private void applyWithPermission(int requestCode, int requestArg) {
		permissionRequestCode = requestCode;
		permissionRequestArg = requestArg;
		// Check if we have write permission
		int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
			// When Android asks for a rationale, the system request is made only after the user
			// accepts the explanation; declining or cancelling drops the pending request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String explain = getString(R.string.file_save_permission_request);
				showPermissionDialog(explain,
						new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Radio131294.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												permissionRequestCode);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
									default:
										permissionRequestCode = -1;
										permissionRequestArg = -1;
										break;
								}

							}

						},
						new DialogInterface.OnCancelListener() {

							public void onCancel(DialogInterface dialogInterface) {
								permissionRequestCode = -1;
								permissionRequestArg = -1;
							}

						});
			} else { // Show permission UI.
				// requestCode is passed through as the permission request code, so
				// onRequestPermissionsResult can map 1, 2 and 3 back to a ringtone type.
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
		} else { // Permission has already been granted
			// Request codes map to ringtone types as 1 to 1, 2 to 2 and 3 to 4, the same values
			// getRingtoneTypeName accepts.
			switch (requestCode) {
				case 1:
					setRingtone(requestArg, 1);
					break;
				case 2:
					setRingtone(requestArg, 2);
					break;
				case 3:
					setRingtone(requestArg, 4);
					break;
				default:
					break;
			}
			permissionRequestCode = -1;
			permissionRequestArg = -1;
		}
	}

	/**
	 * Asks the playlist manager service to load the saved JSON list, accepting a saved copy no
	 * older than maxAge milliseconds. The result comes back as a PLAYLIST_LOADED or
	 * PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver.
	 */
	private void startLoadPlaylist(long maxAge) {
		Intent intent = new Intent("net.mivorio.dev260045.app515452.Radio131294.PlaylistManager.action.LOAD",
				null, this, Radio131294_PlaylistManager.class);
		intent.putExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.FILENAME", "Radio131294_playlist.json");
		intent.putExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	private void showPermissionDialog(String prompt,
									  DialogInterface.OnClickListener clickListener,
									  DialogInterface.OnCancelListener cancelListener) {
		// Both buttons share one click listener, which tells them apart by the button constant it
		// receives.
		new AlertDialog.Builder(this)
				.setMessage(prompt)
				.setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * The shared end of every lookup. It clears the task and the item right away, then posts to
	 * the main thread, where it removes the progress dialog, fills the dialog fields and shows the
	 * track-info dialog.
	 */
	void showTrackInfo(AudioItem item, StationInfo info) {
		pendingTask = null;
		gettingTrackItem = null;
		if (uiHandler != null) {
			uiHandler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					// Only a non-null result that is not the StationInfo.empty() instance counts
					// as station data. A song title is placed after a blank line, for example "My
					// Station", blank line, "Now Song".
					if (info != null && info != StationInfo.empty()) {
						String lineSeparator = System.getProperty("line.separator");
						if (info.getSongTitle().length() > 0) {
							trackInfoTitle = item.title + lineSeparator + lineSeparator + info.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}
						// A nonzero serverStatus counts as online. Each listener figure goes on
						// its own line.
						trackInfoShoutcast = getString(info.serverStatus != 0 ?
								R.string.metadata_status_online : R.string.metadata_status_offline
						) + lineSeparator + getString(
								R.string.metadata_current_listeners,
								info.currentListeners, info.uniqueListeners
						) + lineSeparator + getString(
								R.string.metadata_peak_listeners,
								info.peakListeners
						) + lineSeparator + getString(
								R.string.metadata_max_listeners,
								info.maxListeners
						) + lineSeparator + getString(
								R.string.metadata_bitrate,
								info.bitrate
						);
					} else {
						// Without station data the title is the item's own title and the station
						// section is emptied, so onPrepareDialog hides it.
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					// Artist, album and year are cleared each time, so values from an earlier
					// lookup never show.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					differsFromLastBad(item.uri);
				}
			});
		}
	}

	/**
	 * Returns true only for non-null text that is not equal to lastBadHtml; with lastBadHtml null,
	 * any non-null text differs.
	 */
	private boolean differsFromLastBad(String responseText) {
		boolean differs = false;
		if (responseText != null && !responseText.equals(lastBadHtml)) {
			differs = true;
		}
		return differs;
	}

	/**
	 * Needs the bound cache service to turn a cache file name into a path; a null or empty name,
	 * or no service, counts as absent.
	 */
	private boolean isCachedFilePresent(String path) {
		return audioCacheService != null && path != null && path.length() > 0
				&& new File(audioCacheService.getCachePath(path)).exists();
	}

	/**
	 * Explains the need, then opens the system write-settings screen for this package with request
	 * code 50. onActivityResult resumes the stored request only if the permission was granted
	 * there.
	 */
	private void requestWriteSettingsPermission(int requestCode, int requestArg) {
		permissionRequestCode = requestCode;
		permissionRequestArg = requestArg;
		String explain = getString(R.string.write_settings_permission_request);
		showPermissionDialog(explain,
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
								permissionRequestCode = -1;
								permissionRequestArg = -1;
								break;
						}

					}

				},
				new DialogInterface.OnCancelListener() {

					public void onCancel(DialogInterface dialogInterface) {
						permissionRequestCode = -1;
						permissionRequestArg = -1;
					}

				});
	}

	/**
	 * Reuses one Toast, so a new message replaces the text of the one on screen instead of queuing
	 * behind it. Null or empty text shows nothing.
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
	 * The mode is set on both this screen's list and the service's list, which may be separate
	 * objects. It is saved under PLAYLIST_MODE, where getShuffleMode looks first, so it outlives
	 * the screen.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode mode, String toast) {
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
				editor.commit();
			}
		}
		if (toast != null && toast.length() > 0) {
			showToast(toast);
		}
	}

	/**
	 * The service gets the mode through its setter. This screen's list is updated as well, and the
	 * mode is saved under REPEAT_MODE for getRepeatMode and the repeat-button cycle.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toast) {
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
		if (toast != null && toast.length() > 0) {
			showToast(toast);
		}
	}

	/**
	 * Pause is shown only when playback is running and the service holds this playlist; otherwise
	 * play is shown. Exactly one of the two is visible, and each button is looked up lazily.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean showPause = playing && isPlayingThisPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
				return;
			}
			pauseButton.setVisibility(View.GONE);
		}
	}

	// Hands the new playlist to the service, keeping the service's current track where possible.
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Does nothing without a service or a new list. A service without a list simply receives
		// the new one.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.ensureInitialized();
				// When the service's list is not the one this screen shows but is the same list as
				// the new one, the current track is carried over. The service's index is kept if
				// it still points at the item being played; otherwise the item is found in the new
				// list, first as an item and then by URI. For example, an item moved from row 4 to
				// row 2 ends up at index 2.
				if (!servicePlaylist.matches(playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						// The service is playing an unrelated list, so it keeps that list and is
						// not touched.
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem current = audioService.getCurrentItem();
						if (current != null) {
							index = newPlaylist.indexOf(current);
							if (index == -1) {
								index = newPlaylist.indexOf(current.uri);
							}
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// Copies the service's playback state into the new list before handing it over, so
				// the rows show the right state.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * -1 asks for a color derived from the toolbar theme, using the contrast color of its
	 * background; without that theme attribute the previous text color stays. The tint color is
	 * worked out from the same theme and the text color, and the text color is then applied to the
	 * play, pause and stop icons, the title and the time.
	 */
	private void applyControlColors(int color) {
		if (color == -1) {
			int themeId = ThemeUtil.getAttrResourceId(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				color = ThemeUtil.getContrastColor(ThemeUtil.getColor(this, themeId));
				textColor = color;
			}
		} else {
			textColor = color;
		}
		tintColor = textColor;
		int themeId = ThemeUtil.getAttrResourceId(this, R.attr.toolbar_theme);
		if (themeId != 0) {
			tintColor = ThemeUtil.getTintColor(ThemeUtil.getColor(this, themeId), textColor);
		}
		ImageView play = (ImageView) findViewById(R.id.play);
		if (play != null) {
			play.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pause = (ImageView) findViewById(R.id.pause);
		if (pause != null) {
			pause.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(textColor);
		}
		TextView timeCurrent = (TextView) findViewById(R.id.time_current);
		if (timeCurrent != null) {
			timeCurrent.setTextColor(textColor);
		}
		ImageView stop = (ImageView) findViewById(R.id.stop);
		if (stop != null) {
			stop.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Checks are made in order: external storage mounted, a playlist, a valid row, not a live
	 * stream, and a phone radio for type 1. Each failure shows its own long toast. On success
	 * SetRingtoneService receives the item, the playlist folder and the type (1, 2 or 4), and
	 * reports back by broadcast.
	 */
	private void setRingtone(int index, int type) {
		if ("mounted".equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item;
				if (playlist.isValidIndex(index)) {
					item = playlist.getItem(index);
				} else {
					item = null;
				}
				if (item != null) {
					if (item.trackType.isLiveStream()) {
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG)
								.show();
						return;
					}
					if (!hasTelephony() && type == 1) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
								.show();
						return;
					}
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("net.mivorio.dev260045.app515452.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("net.mivorio.dev260045.app515452.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("net.mivorio.dev260045.app515452.SetRingtoneService.RINGTONE_TYPE", type);
					startService(intent);
					return;
				}
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
						.show();
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		Toast.makeText(this,
				getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
	}

	/**
	 * The view is looked up lazily; onStop does not clear currentTimeView, so it is looked up once
	 * per screen.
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
	 * The screen's own cursor always moves first. The service is started only when the adapter has
	 * an item at that row and a service is bound. Clearing trackTitleView makes refreshPlaybackUi
	 * read the now-playing text again, since it does so only while the view is not cached.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if ((adapter != null ? (AudioItem) adapter.getItem(index) : null) != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoResume(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("net.mivorio.dev260045.app515452.extra.TRACK_INDEX", index);
			startService(intent);
			trackTitleView = null;
			// When the service is not yet bound, the bind is requested and onServiceConnected does
			// the UI refresh.
			if (!serviceBound) {
				serviceBindRequested = true;
				bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			refreshPlaybackUi();
		}
	}

	/**
	 * The text is also kept in statusText, which is saved in the bundle and compared by the
	 * Stopped and now-playing handlers.
	 */
	private void setStatusText(String text) {
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	/**
	 * Accepts only 1 (ringtone), 2 (notification sound) and 4 (alarm sound); any other value
	 * throws IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int type) {
		int resId;
		if (type != 4) {
			switch (type) {
				case 1:
					resId = R.string.ringtone;
					break;
				case 2:
					resId = R.string.notification_sound;
					break;
				default:
					throw new IllegalArgumentException("Invalid type: " + type);
			}
		} else {
			resId = R.string.alarm_sound;
		}
		return getString(resId);
	}

	/**
	 * Always returns "radio_event".
	 */
	private static String getEventName() {
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * A list holding only its id, modes and owner is placed in the manager's shared
	 * current-playlist slot. The manager is then asked to expand it from the four resource arrays
	 * and save it afterwards. The refresh spinner runs until a PLAYLIST_EXPANDED or
	 * ERROR_EXPANDING broadcast stops it.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("net.mivorio.dev260045.app515452.Radio131294.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Radio131294_PlaylistManager.class);
		Playlist.Builder builder = new Playlist.Builder(this);
		builder.id = "Radio131294/radio_playlist_515452_260045_131294";
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.ownerClassName = getClass().getName();
		Radio131294_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.FILES_RES_ID",
				R.array.Radio131294_track_files);
		intent.putExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Radio131294_track_titles);
		intent.putExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Radio131294_track_descriptions);
		intent.putExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Radio131294_track_types);
		intent.putExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.FILENAME", "Radio131294_playlist.json");
		intent.putExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshProgress();
	}

	/**
	 * Does nothing before onCreate has set up the recycler. The adapter is created the first time
	 * and is given the new list after that. The cache sync is restarted, and the scroll position
	 * saved by saveListPosition is restored.
	 */
	private void updatePlaylistView() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
					R.layout.audio_list_row_radio131294));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		startCacheSync();
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
		if (playlist != null && audioService != null) {
			// Auto-play starts only if the service is stopped, or is paused on a different list,
			// because && binds tighter than ||. A service paused on this same list is left paused.
			// autoPlayTrack is consumed either way.
			if (autoPlayTrack >= 0) {
				boolean sameList = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !sameList) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else {
				if (!pendingAutoPlay) {
					return;
				}
				boolean sameList = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !sameList) {
					playTrack(0);
				}
			}
			pendingAutoPlay = false;
		}
	}

	/**
	 * A named preferences file, separate from the activity's own getPreferences file that holds
	 * the list position. It stores the shuffle and repeat modes.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("net.mivorio.dev260045.app515452.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * The mode that setPlaylistMode saved under PLAYLIST_MODE; without one, the playlist's, then
	 * the service's, then SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		String savedMode = getPrefs().getString("PLAYLIST_MODE", null);
		// valueOf throws IllegalArgumentException if the saved name matches no mode.
		Playlist.ShuffleMode mode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
		if (mode == null) {
			if (playlist != null) {
				return playlist.shuffleMode;
			}
			if (audioService != null) {
				return audioService.getShuffleMode();
			}
			mode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return mode;
	}

	/** The mode that setRepeatMode saved under REPEAT_MODE, or OFF. */
	private Playlist.RepeatMode getRepeatMode() {
		String savedMode = getPrefs().getString("REPEAT_MODE", null);
		return savedMode != null ? Playlist.RepeatMode.valueOf(savedMode) : Playlist.RepeatMode.OFF;
	}

	/**
	 * Brings the cache records in line with the list, once both the list and the cache service are
	 * there.
	 */
	private void startCacheSync() {
		// Runs only when both the list and the cache service exist. Any sync still running is
		// cancelled first, so only the newest one can redraw the rows.
		if (playlist != null && audioCacheService != null) {
			if (cacheSyncTask != null) {
				cacheSyncTask.cancel(true);
			}
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = this;
			cacheSyncTask.execute();
		}
	}

	/**
	 * Stores the first fully visible row, with -1 (no row fully visible) stored as 0, plus the
	 * list's player state and current index.
	 */
	private void saveListPosition() {
		if (layoutManager != null) {
			int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisible == -1) {
				firstVisible = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstVisible);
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
	 * False when the service is unbound or there is no list; otherwise the lists are compared with
	 * isSameAs rather than by identity.
	 */
	private boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	private void stopBlinking() {
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Before API 23 there is no runtime write-settings grant to check, so it counts as allowed.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= 23) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * Only a phone type of PHONE_TYPE_NONE counts as no telephony; a missing TelephonyManager
	 * counts as having it.
	 */
	private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Expands the refresh item's action view as the spinner. Before the menu exists it only sets
	 * startProgressWhenReady, which onCreateOptionsMenu honours.
	 */
	private void startRefreshProgress() {
		boolean pending;
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			pending = false;
		} else {
			// The menu isn't ready yet; start once it is created.
			pending = true;
		}
		startProgressWhenReady = pending;
	}

	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setTimeText("0:00");
	}

	/**
	 * Also clears the deferred flag, so a rebuilt menu does not restart a finished spinner.
	 */
	private void stopRefreshProgress() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	private void refreshPlaybackUi() {
		// Acts only while the service holds this playlist. An active service sets the title (only
		// while no title view is cached) and the position, and starts the once-a-second updater if
		// it is playing; an inactive one just shows "0:00". The buttons are synced in both cases.
		if (audioService != null && isPlayingThisPlaylist()) {
			if (audioService.isActive()) {
				if (trackTitleView == null) {
					setStatusText(audioService.getNowPlayingText());
				}
				int position = audioService.getPosition();
				setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
				if (audioService.isPlaying() && currentTimeView != null) {
					currentTimeView.postDelayed(progressUpdater, 1000L);
				}
			} else {
				setTimeText("0:00");
			}
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * The playlist goes into the manager's shared slot before the SAVE request, so the service
	 * finds it there when it handles the intent.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("net.mivorio.dev260045.app515452.Radio131294.PlaylistManager.action.SAVE", null,
				this, Radio131294_PlaylistManager.class);
		intent.putExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.FILENAME", "Radio131294_playlist.json");
		Radio131294_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void startBlinking() {
		if (blinker != null) {
			blinker.start();
		}
	}

	@Override
	public final void onItemClick(int position) {
		// A negative row, such as RecyclerView's no-position value of -1, is ignored.
		if (position < 0) {
			return;
		}
		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * The group id picks the action (6 track info, 1 ringtone, 2 notification, 3 alarm, 4 share)
	 * and the item id carries the row, and onContextItemSelected decodes both. The ringtone entry
	 * also needs a phone radio.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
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
		return getString(R.string.Radio131294_activity_title);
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
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// Delegates to the shared helper with the key "material".
		return activityHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request 50 comes back from the write-settings screen. If the permission is now granted
		// and a request is pending, the storage-permission step follows; otherwise the pending
		// request is dropped.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (permissionRequestCode != -1 && permissionRequestArg != -1) {
					applyWithPermission(permissionRequestCode, permissionRequestArg);
				}
			} else {
				permissionRequestCode = -1;
				permissionRequestArg = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View view) {
		// Play, pause and stop do something only with a bound service. Play hands over this
		// screen's list and starts at its current index, or at 0 without a list.
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("net.mivorio.dev260045.app515452.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("net.mivorio.dev260045.app515452.extra.PLAYER_TYPE", 3);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
					return;
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					return;
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					return;
				}
			} else {
				// If the service is playing this list, it moves to the previous track. Otherwise
				// only this screen's cursor moves and the rows are redrawn, without any playback.
				if (id == R.id.prev) {
					if (isPlayingThisPlaylist()) {
						startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
						return;
					}
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
						return;
					}
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					return;
				}
				if (id == R.id.next) {
					if (isPlayingThisPlaylist()) {
						startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
						return;
					}
					if (playlist != null) {
						playlist.next(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
						return;
					}
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					return;
				}
				// Toggles based on the saved or effective shuffle mode and shows a toast for the
				// new state.
				if (id == R.id.indicator_shuffle) {
					if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
						setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
						return;
					}
					setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
					return;
				}
				if (id == R.id.indicator_repeat) {
					// The cycle goes on from the saved repeat mode: one track, all tracks, off.
					Playlist.RepeatMode mode = getRepeatMode();
					switch (mode) {
						case OFF:
							setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
									getString(R.string.repeating_current_song));
							break;
						case ONE_TRACK:
							setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
									getString(R.string.repeating_all_songs));
							return;
						case ALL_TRACKS:
							setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
							return;
						default:
							return;
					}
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// An item id of -1 is not a row, so it goes to the superclass. Group 6 starts the
		// track-info flow. Groups 1 to 3 run the ringtone flow: a missing write-settings
		// permission is requested first, then the storage step runs. Group 4 shares the row.
		// Groups 11 to 19 are playback and cache actions, and other groups go to the superclass.
		int itemId = item.getItemId();
		if (itemId != -1) {
			int groupId = item.getGroupId();
			if (groupId != 6) {
				Intent intent = null;
				groups: switch (groupId) {
					case 1:
						if (ringtoneAllowed) {
							if (canWriteSettings()) {
								applyWithPermission(1, itemId);
								return true;
							}
							requestWriteSettingsPermission(1, itemId);
							return true;
						}
						break;
					case 2:
						if (notificationAllowed) {
							if (canWriteSettings()) {
								applyWithPermission(2, itemId);
								return true;
							}
							requestWriteSettingsPermission(2, itemId);
							return true;
						}
						break;
					case 3:
						if (alarmAllowed) {
							if (canWriteSettings()) {
								applyWithPermission(3, itemId);
								return true;
							}
							requestWriteSettingsPermission(3, itemId);
							return true;
						}
						break;
					case 4:
						if (shareAllowed) {
							int errorResId;
							if (playlist != null) {
								AudioItem selected = playlist.getItem(itemId);
								if (selected != null) {
									String text = getListeningText(selected);
									// If the share text comes out empty, it falls back to the
									// listening_to format with the app name.
									String shareText = text.length() == 0
											? getString(R.string.listening_to, AppInfo.getAppName(this, accentColor)) : text;
									intent = new Intent("android.intent.action.SEND");
									intent.setType("text/plain");
									intent.putExtra("android.intent.extra.TEXT", shareText);
								} else {
									errorResId = R.string.error_could_not_get_selected_item;
									Toast.makeText(this, errorResId, Toast.LENGTH_LONG).show();
								}
							} else {
								errorResId = R.string.error_no_playlist;
								Toast.makeText(this, errorResId, Toast.LENGTH_LONG).show();
							}
							if (intent != null) {
								startActivity(intent);
								return true;
							}
						}
						break;
					default: {
						switch (groupId) {
							case 11:
								if (playlist != null) {
									AudioItem selected = playlist.getItem(itemId);
									if (selected != null && selected.isDownloadable() && !selected.trackType.isLiveStream()) {
										// Two separate ids from IdGenerator keep the play and load
										// PendingIntents from being matched as one. The play
										// intent carries the row, playlist id, manager action
										// prefix, title and a pending load intent, and is handed
										// to the cache download as its autoplay intent.
										int requestCode = IdGenerator.next();
										Playlist currentPlaylist = playlist;
										String title = selected.title;
										Intent playIntent = new Intent("net.mivorio.dev260045.app515452.audio.action.PLAY",
												null, this, AudioService.class);
										playIntent.putExtra("net.mivorio.dev260045.app515452.extra.TRACK_INDEX", itemId);
										playIntent.putExtra("net.mivorio.dev260045.app515452.extra.PLAYER_TYPE", 3);
										if (currentPlaylist != null) {
											playIntent.putExtra("net.mivorio.dev260045.app515452.extra.PLAYLIST_ID",
													currentPlaylist.id);
										}
										playIntent.putExtra("net.mivorio.dev260045.app515452.extra.PLAYLIST_MANAGER_PREFIX",
												Radio131294_PlaylistManager.getActionPrefix());
										if (title != null && !title.isEmpty()) {
											playIntent.putExtra("net.mivorio.dev260045.app515452.extra.TITLE", title);
										}
										Intent loadIntent = Radio131294_PlaylistManager.createLoadIntent(this,
												"Radio131294_playlist.json");
										playIntent.putExtra("net.mivorio.dev260045.app515452.extra.PLAYLIST_LOAD_INTENT",
												PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
										PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
										if (service != null) {
											// A bound cache service is called directly. Otherwise
											// the same download is requested by starting
											// AudioCacheService with a DOWNLOAD intent that
											// carries the URI and the autoplay intent.
											if (audioCacheService != null) {
												audioCacheService.download(selected.uri, false, true, service);
												break;
											}
											Intent downloadIntent = new Intent("net.mivorio.dev260045.app515452.AudioCache.action.DOWNLOAD",
													null, getApplicationContext(), AudioCacheService.class);
											downloadIntent.putExtra("net.mivorio.dev260045.app515452.extra.FROM_URI",
													selected.uri);
											downloadIntent.putExtra("net.mivorio.dev260045.app515452.extra.AUTOPLAY", true);
											downloadIntent.putExtra("net.mivorio.dev260045.app515452.extra.AUTOPLAY_INTENT",
													service);
											startService(downloadIntent);
											break;
										}
										Toast.makeText(this, R.string.error_unable_to_start_audio_service,
												Toast.LENGTH_LONG).show();
										return true;
									}
								}
								break groups;
							// Downloads the row's file without autoplay, directly or through a
							// DOWNLOAD intent. Live streams and items that are not downloadable
							// are skipped.
							case 12:
								if (playlist != null) {
									AudioItem selected = playlist.getItem(itemId);
									if (selected != null && selected.isDownloadable() && !selected.trackType.isLiveStream()) {
										if (audioCacheService != null) {
											audioCacheService.downloadFile(selected.uri);
											return true;
										}
										Intent downloadIntent = new Intent("net.mivorio.dev260045.app515452.AudioCache.action.DOWNLOAD",
												null, getApplicationContext(), AudioCacheService.class);
										downloadIntent.putExtra("net.mivorio.dev260045.app515452.extra.FROM_URI",
												selected.uri);
										downloadIntent.putExtra("net.mivorio.dev260045.app515452.extra.AUTOPLAY", false);
										startService(downloadIntent);
										return true;
									}
								}
								break groups;
							// Cancelling needs the bound cache service; without one, nothing is
							// sent.
							case 13:
								if (playlist != null && audioCacheService != null) {
									AudioItem selected = playlist.getItem(itemId);
									if (selected != null) {
										audioCacheService.cancelDownload(selected.uri);
										return true;
									}
								}
								break groups;
							case 14:
							case 15:
								playTrack(itemId);
								break;
							// Pause (16) and stop (17) act only when the row is the current track
							// of this list in the service, so another row's menu cannot interrupt
							// playback.
							case 16:
								if (audioService != null && playlist != null
										&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
									audioService.playerType = 3;
									audioService.setAutoResume(false);
									startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
									return true;
								}
								break groups;
							case 17:
								if (audioService != null && playlist != null
										&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
									audioService.playerType = 3;
									audioService.setAutoResume(false);
									startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
									return true;
								}
								break groups;
							case 18:
								if (audioService != null && playlist != null) {
									boolean removed = false;
									// A track that is now playing from this playlist starts over
									// and its saved position is reset; any other track only has
									// its saved position reset.
									if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
										audioService.playerType = 3;
										audioService.setAutoResume(false);
										audioService.resetPosition();
										if (audioCacheService != null) {
											audioCacheService.setProgress2(playlist.getUri(itemId), 0);
										}
										removed = true;
									} else if (audioCacheService != null) {
										audioCacheService.setProgress2(playlist.getUri(itemId), 0);
										removed = true;
									}
									// The rows are redrawn so the reset position shows.
									if (removed) {
										RecyclerView.Adapter adapter = recyclerView.getAdapter();
										if (adapter != null) {
											adapter.notifyDataSetChanged();
											return true;
										}
									}
								}
								break groups;
							// Removes the row's cached file, directly or through a DELETE intent
							// to the cache service.
							case 19:
								if (playlist != null) {
									AudioItem selected = playlist.getItem(itemId);
									if (selected != null) {
										if (audioCacheService != null) {
											audioCacheService.deleteCachedFile(selected.uri);
											return true;
										}
										Intent deleteIntent = new Intent("net.mivorio.dev260045.app515452.AudioCache.action.DELETE",
												null, getApplicationContext(), AudioCacheService.class);
										deleteIntent.putExtra("net.mivorio.dev260045.app515452.extra.FROM_URI",
												selected.uri);
										startService(deleteIntent);
										return true;
									}
								}
								break groups;
							default:
								return super.onContextItemSelected(item);
						}
						getEventName();
						getActivityTitleForAnalytics();
						return true;
					}
				}
			} else if (playlist != null) {
				// Stores the item and shows the progress dialog; onPrepareDialog(3) then starts
				// the matching lookup.
				AudioItem selected = playlist.getItem(itemId);
				if (selected != null) {
					selected.trackType.isLiveStream();
					gettingTrackItem = selected;
					showDialog(3);
				}
			}
			return true;
		}
		return super.onContextItemSelected(item);
	}

	@Override
	public void onCreate(Bundle bundle) {
		// Order matters here: the controls are inflated and wired, the bundle is restored, and
		// only then is the list built or requested, since those steps read the restored flags.
		super.onCreate(bundle);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Radio131294_activity_title);
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			// -1 is View.NO_ID, so the inflated controls keep the id from their own layout.
			stub.setInflatedId(-1);
			if (stub.inflate() == null) {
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
		// The layout is expected to contain R.id.recycler, because the list is configured without
		// a null check.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (accentColor == -1) {
			accentColor = AppInfo.getThemeColor(this);
		}
		boolean trackInfoPending;
		if (bundle != null) {
			trackInfoPending = bundle.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoPending;
			// These keys must match those written in onSaveInstanceState.
			lastBadHtml = bundle.getString("LastBad7Html");
			gettingTrackItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
			// A lookup in flight at save time counts as pending track info, so the playlist reload
			// below uses a max age of 0.
			if (gettingTrackItem != null) {
				trackInfoPending = true;
			}
			trackInfoTitle = bundle.getString("TrackInfoTitle");
			trackInfoAlbum = bundle.getString("TrackInfoAlbum");
			trackInfoArtist = bundle.getString("TrackInfoArtist");
			trackInfoYear = bundle.getString("TrackInfoYear");
			trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
			trackInfoDescription = bundle.getString("TrackInfoDescription");
			trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
			statusText = bundle.getString("StatusText");
			if (statusText != null) {
				setStatusText(statusText);
			}
			startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = bundle.getBoolean("NeedRefreshAction");
			playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
		} else {
			trackInfoPending = false;
		}
		Intent intent = getIntent();
		// Extras are read only on a fresh start, so a recreated screen does not auto-play again.
		if (intent != null && bundle == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		pendingAutoPlay = false;
		// When the manager is already loading or expanding, no new request is made, and its
		// broadcast will deliver the list.
		if (!Radio131294_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio131294_track_types,
					R.array.Radio131294_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// A normal start accepts a saved copy up to 86,400,000 ms, which is one day, old.
				// A start with track info showing or pending passes 0.
				startLoadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
			} else {
				// A list that cannot be expanded is built directly from the four resource arrays
				// and shown at once, without the manager.
				Playlist.Builder builder = new Playlist.Builder(this);
				builder.id = "Radio131294/radio_playlist_515452_260045_131294";
				Playlist.Builder resourceBuilder = builder.addTracks(this, R.array.Radio131294_track_files,
						R.array.Radio131294_track_titles,
						R.array.Radio131294_track_descriptions,
						R.array.Radio131294_track_types);
				resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				resourceBuilder.shuffleMode = getShuffleMode();
				resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
				resourceBuilder.ownerClassName = getClass().getName();
				playlist = resourceBuilder.build();
				updatePlaylistView();
			}
		} else {
			// The flags come from the bundle on recreation and are worked out here only on a fresh
			// start.
			if (bundle == null) {
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio131294_track_types,
						R.array.Radio131294_track_files);
			}
			// Restarts the spinner for an expansion that was already running.
			if (Radio131294_PlaylistManager.isExpanding(this)) {
				startRefreshProgress();
			}
		}
		setVolumeControlStream(3);
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (defaultDisplay != null) {
			rotation = defaultDisplay.getRotation();
		}
		applyControlColors(-1);
	}

	/**
	 * Dialog 2 is the track-info dialog; OK or cancel ends showingTrackInfo. Dialog 3 is the
	 * indeterminate progress dialog for a lookup.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case 2:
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
			case 3: {
				ProgressDialog dialog = new ProgressDialog(this);
				dialog.setMessage(getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						// Cancelling also removes the managed dialog, so the next showDialog(3)
						// builds a fresh one and prepares a new lookup.
						if (pendingTask != null) {
							pendingTask.cancel(true);
							pendingTask = null;
							gettingTrackItem = null;
							removeDialog(3);
						}
					}
				});
				return dialog;
			}
			default:
				return super.onCreateDialog(id);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.radio_list_options_menu, menu);
		// The share item is shown as a toolbar action with its icon, or removed when the share
		// menu is off.
		if (shareMenuEnabled) {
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
		// The refresh item is kept for the spinner only when a refresh is possible, and any
		// deferred spinner start runs now that the item exists.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshProgress();
			}
		} else {
			refreshMenuItem = null;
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
		// Any running lookup is cancelled and the blinker stopped. The service bindings themselves
		// are undone in onStop.
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		gettingTrackItem = null;
		audioService = null;
		if (blinker != null) {
			blinker.stop();
		}
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		switch (item.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.refresh: {
				// The scroll position is saved before re-expanding, so updatePlaylistView can
				// restore it for the new list.
				saveListPosition();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			}
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			// An active service's now-playing text is used unless it is the no-track string, with
			// a remote item's URI added. Otherwise the current row's listening text is used, and
			// with neither the app name is used.
			case R.id.share: {
				String text = "";
				if (audioService != null && audioService.isActive()) {
					String nowPlaying = audioService.getNowPlayingText();
					if (nowPlaying != null && nowPlaying.length() > 0
							&& !nowPlaying.equals(getString(R.string.no_track))) {
						text = getString(R.string.listening_to, nowPlaying);
					}
					AudioItem current = audioService.getCurrentItem();
					if (current != null && current.isRemote()) {
						if (text.length() > 0) {
							text = text + " ";
						}
						text = text + current.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					text = getListeningText(playlist.getCurrentItem());
				}
				String shareText = text.length() == 0
						? getString(R.string.listening_to, AppInfo.getAppName(this, accentColor)) : text;
				Intent intent = new Intent("android.intent.action.SEND");
				intent.setType("text/plain");
				intent.putExtra("android.intent.extra.TEXT", shareText);
				startActivity(intent);
				handled = true;
				break;
			}
			// Both shuffle items leave handled false, so the superclass also sees the selection
			// after the mode is set.
			case R.id.shuffle_mode_off:
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;
			case R.id.shuffle_mode_on:
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				handled = true;
				break;
			default:
				handled = false;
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
		// The position is saved on every pause, so the next updatePlaylistView scrolls back to it.
		saveListPosition();
		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			// Each section's heading, divider and text appear only when its string is non-empty.
			// The title falls back to the track_has_no_title string.
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
							: getString(R.string.track_has_no_title));
				}
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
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
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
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
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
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
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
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
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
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
						ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Restore the saved scroll position once laid out.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
						return;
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
				return;
			}
		} else if (id == 3) {
			// Dialog 3 chooses the lookup. Live streams query the stream, unless their URI equals
			// lastBadHtml, in which case empty station info is shown. Bundled assets are read
			// through a file descriptor, and other items by URI. Without an item, an error
			// runnable is posted.
			AudioItem item = gettingTrackItem;
			if (item != null) {
				if (item.trackType.isLiveStream()) {
					if (differsFromLastBad(item.uri)) {
						gettingTrackItem = item;
						// The screen's own listener stays; Radio131294StreamInfoListener, which
						// also marks a failed lookup, is used.
						StreamInfoTaskReceiver inlineListener = new StreamInfoTaskReceiver() {
							@Override
							public void onComplete(StreamInfoTask task, StationInfo info) {
								showTrackInfo(item, info);
							}

							@Override
							public void onError(StreamInfoTask task) {
							}
						};
						StreamInfoTaskReceiver listener = new Radio131294StreamInfoListener(this, item);
						StreamInfoTask task = new StreamInfoTask(listener);
						// The task is stored before it starts, so cancelling the dialog can stop
						// it.
						pendingTask = task;
						task.execute(new String[]{item.uri});
						return;
					}
					showTrackInfo(item, StationInfo.empty());
					return;
				}
				gettingTrackItem = item;
				// The screen's own listener stays; Radio131294TrackInfoLoadedCallback, which also
				// shows the tags, is used.
				MetadataReceiver inlineListener = new MetadataReceiver() {
					@Override
					public void onComplete(TrackInfoTask<?, ?> task, AudioInfo info) {
						showTrackInfo(item, null);
					}

					@Override
					public void onError(TrackInfoTask<?, ?> task) {
						showTrackInfo(item, null);
					}
				};
				MetadataReceiver listener = new Radio131294TrackInfoLoadedCallback(this, item);
				if (item.isAsset()) {
					AssetInfoTask task = new AssetInfoTask(listener);
					pendingTask = task;
					try {
						String uri = item.uri;
						String folder = playlist != null ? playlist.folder : null;
						// For example, folder "audio" and URI "a.mp3" give "audio/a.mp3"; a null
						// or empty folder uses the URI alone.
						String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
						task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						return;
					} catch (IOException e) {
						e.printStackTrace();
						pendingTask = null;
						gettingTrackItem = null;
						if (uiHandler != null) {
							// The screen's own runnable stays; Radio131294DefaultTrackInfoRunnable,
							// the same fallback, is posted.
							Runnable inlineFallback = new Runnable() {
								@Override
								public void run() {
									showTrackInfo(item, null);
								}
							};
							uiHandler.post(new Radio131294DefaultTrackInfoRunnable(this, item));
						}
						return;
					}
				}
				MetadataTask task = new MetadataTask(listener);
				pendingTask = task;
				task.execute(new String[]{item.uri});
				return;
			}
			if (uiHandler != null) {
				// The screen's own runnable stays; Radio131294TrackInfoErrorRunnable, which also
				// tells the user, is posted.
				Runnable inlineRemoveProgress = new Runnable() {
					@Override
					public void run() {
						removeDialog(3);
					}
				};
				uiHandler.post(new Radio131294TrackInfoErrorRunnable(this));
			}
		}
	}

	// Steps of the track-info flow that its helpers (Radio131294TrackInfoLoadedCallback,
	// Radio131294DefaultTrackInfoRunnable) take, as showTrackInfo does.
	void clearPendingTask() {
		pendingTask = null;
	}

	void clearGettingTrackItem() {
		gettingTrackItem = null;
	}

	void resetTrackInfoScroll() {
		trackInfoScrollY = 0;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Codes 1 to 3 come from applyWithPermission. The row is taken from the stored argument,
		// since the callback carries only the code. A denial does nothing, and the pending request
		// is cleared in every case.
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(permissionRequestArg, 1);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(permissionRequestArg, 2);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(permissionRequestArg, 4);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		permissionRequestCode = -1;
		permissionRequestArg = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Only an expandable list is refreshed on return. An EXPANDED status expands again, and a
		// SAVED status reloads with a one-day max age.
		if (playlistExpandable) {
			AdManager.onActivityRestart();
			PlaylistStatus status = Radio131294_PlaylistManager.loadStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				startLoadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle bundle) {
		super.onRestoreInstanceState(bundle);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks a configuration-change handover; onPause resets the flag.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);
		// The item is saved only while a lookup is pending, so onCreate can tell a pending lookup
		// apart from none.
		if (gettingTrackItem != null) {
			bundle.putParcelable("GettingTrackInfo", gettingTrackItem);
		}
		bundle.putString("LastBad7Html", lastBadHtml);
		bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live dialog only while it is showing; otherwise the
		// last stored value is kept.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		bundle.putString("TrackInfoTitle", trackInfoTitle);
		bundle.putString("TrackInfoAlbum", trackInfoAlbum);
		bundle.putString("TrackInfoArtist", trackInfoArtist);
		bundle.putString("TrackInfoYear", trackInfoYear);
		bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
		bundle.putString("TrackInfoDescription", trackInfoDescription);
		bundle.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		bundle.putBoolean("NeedRefreshAction", needRefreshAction);
		bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
		bundle.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The bind is made with the START action; the null checks keep receivers and binds from
		// being registered twice, and onStop undoes each one and nulls it.
		playerMode = PodcastPreferences.getPlayerMode(this);
		if (!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;
			Intent intent = new Intent("net.mivorio.dev260045.app515452.audio.action.START", null, this,
					AudioService.class);
			intent.putExtra("net.mivorio.dev260045.app515452.extra.PLAYER_TYPE", 3);
			bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			bindService(new Intent("net.mivorio.dev260045.app515452.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app515452.broadcast.STATE_CHANGED");
			filter.addAction("net.mivorio.dev260045.app515452.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("net.mivorio.dev260045.app515452.broadcast.POSITION_CHANGED");
			filter.addAction("net.mivorio.dev260045.app515452.broadcast.TRACK_CHANGED");
			filter.addAction("net.mivorio.dev260045.app515452.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app515452.SetRingtoneService.RINGTONE_SET");
			filter.addAction("net.mivorio.dev260045.app515452.SetRingtoneService.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app515452.Radio131294.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("net.mivorio.dev260045.app515452.Radio131294.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("net.mivorio.dev260045.app515452.Radio131294.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("net.mivorio.dev260045.app515452.Radio131294.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("net.mivorio.dev260045.app515452.Radio131294.PlaylistManager.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}
		// Brings the controls in line with a service that was already bound; a new bind refreshes
		// in onServiceConnected instead.
		refreshPlaybackUi();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// An expandable playlist is written out before the screen stops, unless the manager is
		// saving or expanding, so the next start can load it.
		if (playlistExpandable && !Radio131294_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		// The sync is cancelled before the cache service is unbound, so no sync keeps running
		// without a bound service.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (serviceBound) {
			unbindService(playbackConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		// Cached views are dropped, so setStatusText and resetProgress look them up again after a
		// restart.
		trackTitleView = null;
		seekBar = null;
		stopRefreshProgress();
	}

	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
		// -1 means no background color came in, so the control bar keeps its color; the foreground
		// color is applied either way, with -1 again meaning derive it from the theme.
		if (backgroundColor != -1) {
			toolbarColor = backgroundColor;
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
		}
		applyControlColors(foregroundColor);
	}

	@Override
	protected void onUserLeaveHint() {}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Registered in onStart for the RINGTONE_SET and ERROR broadcasts from SetRingtoneService;
	 * onReceive only compares the action.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"net.mivorio.dev260045.app515452.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"net.mivorio.dev260045.app515452.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			boolean loaded = "net.mivorio.dev260045.app515452.Radio131294.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action);
			boolean serviceUsesOurs = false;
			// Whether the service uses this screen's list must be checked before playlist is
			// replaced, because isSameAs compares against the old list. The loaded list then takes
			// the saved repeat and shuffle modes.
			if (loaded) {
				if (audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist))) {
					serviceUsesOurs = true;
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Radio131294_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					updatePlaylistView();
					// The list is saved right after loading and is handed to the service if the
					// service had no list or the same one.
					savePlaylist();
					if (serviceUsesOurs) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					refreshPlaybackUi();
					if (audioService != null && isPlayingThisPlaylist()
							&& audioService.getState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}
				}
				return;
			}
			// No usable saved copy exists, so the list is rebuilt from the resource arrays.
			if ("net.mivorio.dev260045.app515452.Radio131294.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				expandPlaylist();
				return;
			}
			// Handled like a load without the save, since expandPlaylist already asked the manager
			// to save; the spinner stops even when no list came back.
			if ("net.mivorio.dev260045.app515452.Radio131294.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				if (audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist))) {
					serviceUsesOurs = true;
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist expandedPlaylist = Radio131294_PlaylistManager.getCurrentPlaylist();
				if (expandedPlaylist != null) {
					playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					updatePlaylistView();
					if (serviceUsesOurs) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				stopRefreshProgress();
				return;
			}
			if (!"net.mivorio.dev260045.app515452.Radio131294.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "net.mivorio.dev260045.app515452.Radio131294.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.STATUS");
				if (status != null) {
					// valueOf throws IllegalArgumentException for an unknown status name. Only
					// ERROR_EXPANDING changes the UI, by stopping the spinner.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus) {
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							stopRefreshProgress();
							return;
						default:
							return;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Every broadcast is ignored unless the service is playing this screen's list.
			if (!isPlayingThisPlaylist()) {
				return;
			}
			if ("net.mivorio.dev260045.app515452.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("net.mivorio.dev260045.app515452.extra.STATE");
				intent.getIntExtra("net.mivorio.dev260045.app515452.extra.PLAYER_TYPE", 0);
				// valueOf throws if the STATE extra is missing or unknown. Preparing and Playing
				// show pause and end the blink, Paused shows play and starts blinking, and Stopped
				// resets time, buttons and the title. After any state the rows are redrawn.
				switch (AudioService.PlaybackState.valueOf(state)) {
					case Preparing:
						if (audioService != null) {
							setStatusText(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						break;
					case Stopped:
						resetProgress();
						updatePlayPauseButtons(false);
						stopBlinking();
						// A stop blanks the title unless it already reads the no-track string.
						if (statusText != null
								&& !statusText.equals(getString(R.string.no_track))) {
							setStatusText("");
						}
						break;
					case Playing:
						refreshPlaybackUi();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					case Paused:
						updatePlayPauseButtons(false);
						startBlinking();
						break;
					default:
						break;
				}
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}
			if ("net.mivorio.dev260045.app515452.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// SEEK_POSITION defaults to 0, which the time formatter shows as the start.
					int position = intent.getIntExtra("net.mivorio.dev260045.app515452.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setTimeText(TimeFormatter.format(position));
					return;
				}
				int position = intent.getIntExtra("net.mivorio.dev260045.app515452.extra.SEEK_POSITION", 0);
				setTimeText(TimeFormatter.format(position));
				return;
			}
			if ("net.mivorio.dev260045.app515452.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlaying = intent.getStringExtra("net.mivorio.dev260045.app515452.extra.NOW_PLAYING_TEXT");
				// An empty text shows the no-track string. A non-empty text arriving while the
				// service is stopped becomes blank, unless the title already reads no-track.
				if (nowPlaying != null && nowPlaying.length() != 0) {
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
							&& statusText != null
							&& !statusText.equals(getString(R.string.no_track))) {
						nowPlaying = "";
					}
				} else {
					nowPlaying = getString(R.string.no_track);
				}
				setStatusText(nowPlaying);
				return;
			}
			if (!"net.mivorio.dev260045.app515452.broadcast.TRACK_CHANGED".equals(action)
					&& "net.mivorio.dev260045.app515452.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("net.mivorio.dev260045.app515452.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setStatusText(errorMessage);
				}
			}
		}
	}

	// Brings the cache entries of the playlist in line with the files on disk and the playback state.
	final class CacheSyncTask extends AsyncTask {
		Radio131294 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist currentPlaylist = activity.playlist;
			boolean changed = false;
			if (currentPlaylist != null && activity.audioCacheService != null) {
				// A downloaded flag is cleared when caching is off or the file is gone. A
				// DOWNLOADED state without the flag gains it if the file exists and falls back to
				// NONE if not.
				boolean storageAvailable = CachePolicy.isCacheEnabled();
				boolean downloadAllowed = CachePolicy.isQueueEnabled();
				if (activity.audioService != null) {
					boolean playingOurs = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// When the service plays some other list, AudioItem.empty() stands in for the
					// current item; isCurrent only matters together with playingOurs below.
					AudioItem currentItem = playingOurs ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					changed = false;
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem track = activity.playlist.getItem(i);
						if (track != null) {
							String uri = track.uri;
							boolean isCurrent = track.isSameTrack(currentItem);
							if (activity.audioCacheService.hasItem(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								if (cacheItem.downloaded) {
									if (!(storageAvailable && activity.isCachedFilePresent(cacheItem.fileName))) {
										activity.audioCacheService.setDownloaded(uri, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (storageAvailable && activity.isCachedFilePresent(cacheItem.fileName)) {
										activity.audioCacheService.setDownloaded(uri, true);
									} else {
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								CacheItem.CacheState state = cacheItem.state;
								// A queued item starts downloading when queueing is enabled,
								// unless it is a live stream or cannot be downloaded. A PLAYING or
								// STREAMING record on any track other than the one now playing
								// from this list becomes STOPPED.
								if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
									if (track.isDownloadable() && !track.trackType.isLiveStream()) {
										activity.audioCacheService.downloadFile(track.uri);
									}
								} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!playingOurs || !isCurrent)) {
									activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The current track's record follows the service: STREAMING or PLAYING
							// while it plays, PAUSED while paused. A stopped service leaves the
							// record as it is.
							if (playingOurs && isCurrent) {
								AudioCacheService service;
								CacheItem.CacheState newState;
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										service = activity.audioCacheService;
										newState = CacheItem.CacheState.STREAMING;
									} else {
										service = activity.audioCacheService;
										newState = CacheItem.CacheState.PLAYING;
									}
								} else {
									if (!activity.audioService.isPaused()) {
										continue;
									}
									service = activity.audioCacheService;
									newState = CacheItem.CacheState.PAUSED;
								}
								service.setStatus(uri, newState);
								changed = true;
							}
						}
					}
				} else {
					// With no playback service, only the downloaded flags are checked against the
					// files on disk.
					int count = activity.playlist.size();
					changed = false;
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem track = activity.playlist.getItem(i);
						if (track != null) {
							String uri = track.uri;
							if (activity.audioCacheService.hasItem(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								if (cacheItem.downloaded) {
									if (storageAvailable && activity.isCachedFilePresent(cacheItem.fileName)) {
										continue;
									}
									activity.audioCacheService.setDownloaded(uri, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (storageAvailable && activity.isCachedFilePresent(cacheItem.fileName)) {
										activity.audioCacheService.setDownloaded(uri, true);
									} else {
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService service = activity.audioCacheService;
			}
			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled() {}

		@Override
		protected final void onPostExecute(Object result) {
			// Runs on the main thread. Results from a cancelled sync are dropped, so an older sync
			// cannot redraw rows after a newer one has started.
			Boolean changed = (Boolean) result;
			if (!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
