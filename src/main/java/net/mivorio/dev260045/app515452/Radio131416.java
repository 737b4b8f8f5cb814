/*
 * Runs a radio-style playlist screen: it builds or loads the track list from resource arrays,
 * shows it in a RecyclerView, and drives playback by sending intents to a bound AudioService while
 * a bound AudioCacheService keeps a cache record per track. onStart binds both services and
 * registers three local broadcast receivers, and onStop undoes each of these. Service callbacks,
 * broadcasts and playlist-manager results all feed into the shared playlist field, the adapter,
 * and the title, time and button views. Track details come from a loading dialog (id 3) whose task
 * fills the trackInfo fields before the info dialog (id 2) shows them. Ringtone, notification and
 * alarm actions go through a write-settings check and then a storage permission request, carrying
 * the pending request code and position across those steps.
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
import android.graphics.Color;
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
 * The activity itself is the click listener for the player buttons and the item-click and
 * context-menu listener handed to PlaylistAdapter in updateAdapter, so taps on rows and on
 * controls arrive at onItemClick, onCreateItemContextMenu and onClick below.
 */
public class Radio131416 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private static boolean defaultEnabled = true;
	/**
	 * -1 marks the color as not yet read; onCreate fills it from AppInfo once, and it is passed to
	 * AppInfo.getAppName when share text falls back to the app name.
	 */
	int themeColor = -1;
	/**
	 * Together with pendingRequestPosition, holds a ringtone request across the write-settings
	 * screen and the storage permission dialog: the code is 1 for ringtone, 2 for notification and
	 * 3 for alarm, and -1 in both fields means nothing is pending.
	 */
	private int pendingRequestCode = -1;
	private int pendingRequestPosition = -1;
	private boolean retainedConfig;
	private Playlist.PlaylistLoader playlistLoadTask;
	private SeekBar seekBar;
	private TextView trackTitleView;
	private TextView currentTimeView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private int toolbarColor;
	private int playerColor = 0xDFFFFFFF;
	private int playerAccentColor = 0xDFFFFFFF;
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * serviceBinding is raised as soon as bindService is called and serviceBound once the
	 * connection arrives; onStart checks both so a second bind is not issued while the first is
	 * still in flight, and onStop clears both after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean shareVisible = true;
	private boolean timeVisible = false;
	private Toast toast = null;
	private MenuItem refreshMenuItem;
	/**
	 * Records a request to show the refresh spinner made before the options menu exists;
	 * onCreateOptionsMenu shows the spinner when it finds this set, and the flag is kept in the
	 * saved instance state.
	 */
	private boolean startProgressWhenReady;
	private PlayerMode streamMode = PlayerMode.STREAM;
	private final Handler handler = new Handler();
	private int displayRotation = -1;
	/**
	 * Decides whether the refresh menu item is kept; onCreate sets it for expandable playlists and
	 * it survives configuration changes through the saved state.
	 */
	private boolean needRefreshAction;
	private boolean playlistExpandable;
	private LocalBroadcastManager broadcastManager;
	private boolean audioCacheBound;
	/**
	 * autoPlayTrack is the index from the launching intent's AutoPlayTrack extra, -1 when none;
	 * whichever of onServiceConnected or updateAdapter first finds both a playlist and a service
	 * serves it and resets it, so it is played at most once.
	 */
	private boolean autoPlayPending;
	private int autoPlayTrack = -1;
	private ServiceConnection playbackConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className,
		                               IBinder binder) {
			// The binder carries a reference to the service; get() can yield null, which is why
			// the uses below check audioService first.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;
			updatePlaybackUi();
			// A service that is already paused on this playlist gets the elapsed time blinking at
			// once, since no STATE_CHANGED broadcast will arrive to start it.
			if ((audioService != null) && isPlayingThisPlaylist() &&
			   (audioService.getState() == AudioService.PlaybackState.Paused)) {
				startTimeBlink();
			}
			// Reconciles the two lists: if the service already holds a non-empty list that
			// isSameAs this one, the activity switches to the service's instance so both share
			// current index and state; if the service holds nothing, it receives this list. A
			// different non-empty list in the service is left alone.
			if ((playlist != null) && (audioService != null)) {
				Playlist other = audioService.getPlaylist();
				if ((other != null) && (other.size() != 0)) {
					if (playlist.isSameAs(other)) {
						playlist = other;
						audioService.playerType = 3;
						audioService.setAutoResume(false);
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(other);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoResume(false);
				}
				// A pending autoplay is served here when the service connects after the playlist
				// is ready; an explicit track index takes priority over autoPlayPending, which
				// starts track 0, and both are cleared so a later rebind does not replay.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
					return;
				}
				if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}
		}
		@Override
		public final void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}
	};
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className,
		                               IBinder binder) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			audioCacheBound = true;
			// The cache service is switched to its shared record file and this screen's own cache
			// file is merged in before the sync starts, so CacheSyncTask reads records from both.
			audioCacheService.switchFile("audio_cache.dat");
			audioCacheService.mergeFile("Radio131416_cache.dat");
			startCacheSync();
		}
		@Override
		public final void onServiceDisconnected(ComponentName className) {
			// After a disconnect the bound flag is cleared so the next onStart binds again.
			audioCacheBound = false;
			playlistLoadTask = null;
		}
	};
	// Blinks the elapsed time while playback is paused
	private BlinkTimer progressTicker = new BlinkTimer(
		new Runnable() {
			public void run() {
				if (currentTimeView != null) {
					currentTimeView.setVisibility(
						timeVisible ? View.VISIBLE : View.INVISIBLE);
					// Each tick flips the flag, so successive runs alternate VISIBLE and
					// INVISIBLE; stopTimeBlink forces the view back to VISIBLE when blinking ends.
					timeVisible = !timeVisible;
				}
			}
		}
	);
	/**
	 * Polls the service position once and reschedules itself 1000 ms later only while the service
	 * reports playing, so the loop ends by itself on pause or stop. A position of -1 is shown as
	 * 0:00; any other is formatted by TimeFormatter. It is first posted from updatePlaybackUi.
	 */
	private Runnable progressRunnable = new Runnable() {
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int pos = audioService.getPosition();
					if (pos != -1) {
						seekBar.setProgress(pos);
						setTimeText(TimeFormatter.format(pos));
					}
					else {
						seekBar.setProgress(pos);
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000);
					}
				} else {
					int pos = audioService.getPosition();
					if (pos != -1) {
						setTimeText(TimeFormatter.format(pos));
					}
					else {
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						currentTimeView.postDelayed(progressRunnable, 1000);
					}
				}
			}
		}
	};
	/**
	 * The last text given to setTrackTitle; kept in the saved state so the title survives
	 * rotation, and compared with the no_track string before the title is cleared on stop.
	 */
	private String statusText;
	/**
	 * Builds the share sentence for an item: the title, then artist, album and year in parentheses
	 * joined by commas, skipping empty ones, then the uri for remote items. For title T, artist A,
	 * no album, year Y and remote uri U this gives T (A, Y) U. With no title the uri alone is
	 * used; with neither, or a null item, an empty string goes into the listening_to format.
	 */
	private String describeItem(AudioItem item) {
		String what = "";
		if (item != null) {
			if ((item.title != null) && (item.title.length() > 0)) {
				what = item.title;
				boolean hasArtist = (item.artist != null) && (item.artist.length() > 0);
				boolean hasAlbum = (item.album != null) && (item.album.length() > 0);
				boolean hasYear = (item.year != null) && (item.year.length() > 0);
				if (hasArtist || hasAlbum || hasYear) {
					what += " (";
					if (hasArtist) {
						what += item.artist;
						if (hasAlbum) what += ", " + item.album;
						if (hasYear) what += ", " + item.year;
					} else if (hasAlbum) {
						what += item.album;
						if (hasYear) what += ", " + item.year;
					} else if (hasYear) {
						what += item.year;
					}
					what += ")";
				}
				if (item.isRemote()) {
					if (what.length() > 0) {
						what += " ";
					}
					what += item.uri;
				}
			} else if ((item.uri != null) && (item.uri.length() > 0)) {
				what = item.uri;
			}
		}
		return getString(R.string.listening_to, what);
	}
	/**
	 * Storage step of the ringtone flow: remembers the request, then asks for
	 * WRITE_EXTERNAL_STORAGE (after a rationale dialog when the system wants one) using the
	 * request code as permission code, so onRequestPermissionsResult can pick the ringtone type;
	 * if the permission is already held, the sound is set at once and the pending request cleared.
	 */
	private void requestStoragePermission(final int requestCode, final int position) {
		pendingRequestCode = requestCode;
		pendingRequestPosition = position;
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)
			!= PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showChoiceDialog(
					getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
						                    int whichButton) {
							// Cancel, or any button other than OK, drops the pending request so
							// that a later permission or settings result does not act on it.
							switch (whichButton) {
								case DialogInterface.BUTTON_NEGATIVE: {
									pendingRequestCode = -1;
									pendingRequestPosition = -1;
									return;
								}
								case DialogInterface.BUTTON_POSITIVE: {
									// The request code comes from the field, which still holds the
									// value stored at the start of the method.
									ActivityCompat.requestPermissions(
										Radio131416.this,
										new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingRequestCode);
									break;
								}
								default:
									pendingRequestCode = -1;
									pendingRequestPosition = -1;
									return;
							}
						}
					},
					new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface dialog) {
							pendingRequestCode = -1;
							pendingRequestPosition = -1;
						}
					}
				);
			} else {
				ActivityCompat.requestPermissions(
					this,
					new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
					requestCode);
			}
		} else {
			// Permission already held: codes 1, 2 and 3 map to ringtone, notification and alarm;
			// any other code sets nothing.
			switch(requestCode) {
				case 1: setAsRingtone(position, RingtoneManager.TYPE_RINGTONE); break;
				case 2: setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION); break;
				case 3: setAsRingtone(position, RingtoneManager.TYPE_ALARM); break;
			}
			pendingRequestCode = -1;
			pendingRequestPosition = -1;
		}
	}
	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
	@Override
	protected boolean isDetailActivity() {
		return false;
	}
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio131416_activity_title);
	}
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}
	/**
	 * Returns radio_event: the literal lower-cased with the suffix appended.
	 */
	private static String getEventName() {
		return "Radio".toLowerCase() + "_event";
	}
	/**
	 * Asks the playlist manager service to load Radio131416_playlist.json, passing the maximum age
	 * in milliseconds; the outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
	 * broadcast handled by PlaylistManagerReceiver.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent(
			"net.mivorio.dev260045.app515452.Radio131416.PlaylistManager.action.LOAD", null,
			this,
			Radio131416_PlaylistManager.class);
		intent.putExtra(
			"net.mivorio.dev260045.app515452.PlaylistManager.extra.FILENAME",
			"Radio131416_playlist.json");
		intent.putExtra(
			"net.mivorio.dev260045.app515452.PlaylistManager.extra.MAX_AGE_MILLISECS",
			maxAgeMillis);
		startService(intent);
	}
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
	/**
	 * Both buttons share the one click listener, which tells them apart by whichButton; the cancel
	 * listener covers dismissing the dialog with back or an outside tap.
	 */
	private void showChoiceDialog(String message, DialogInterface.OnClickListener proc, DialogInterface.OnCancelListener cancelProc) {
		AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
		alertBuilder.
			setMessage(message).
			setPositiveButton(android.R.string.ok, proc).
			setNegativeButton(android.R.string.cancel, proc).setOnCancelListener(cancelProc);
		alertBuilder.create().show();
	}
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	@Override
	protected void onUserLeaveHint() {
	}
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	@Override
	protected void onRestoreInstanceState(Bundle bundle) {
		super.onRestoreInstanceState(bundle);
	}
	/**
	 * Contents of the track info dialog (id 2). They are written before showDialog(2), read in
	 * onPrepareDialog and kept in the saved instance state so the dialog can be rebuilt after a
	 * configuration change.
	 */
	String trackInfoTitle,
		trackInfoAlbum,
		trackInfoArtist,
		trackInfoYear,
		trackInfoShoutcast,
		trackInfoDescription;
	int trackInfoScrollY;
	/**
	 * True while dialog 2 is meant to be visible; its OK and cancel handlers clear it, and
	 * onPrepareDialog fills the dialog only when it is set.
	 */
	boolean showingTrackInfo;
	private View trackInfoView;
	/**
	 * The item whose details are being fetched. A non-null value saved across recreation makes
	 * onCreate reload the playlist with a maximum age of 0, and dialog 3 restarts the lookup when
	 * it is prepared again.
	 */
	AudioItem trackInfoItem;
	TrackInfoTask trackInfoTask;
	/**
	 * Compared with a track's uri by isNewBadHtml; a live stream whose uri equals it gets empty
	 * station info instead of a new lookup. Saved and restored under the key LastBad7Html.
	 */
	volatile String lastBadHtml;
	/** The lookup has ended: a later cancel of the loading dialog has nothing to stop. */
	void clearTrackInfoTask() {
		trackInfoTask = null;
	}
	/** The track being looked up has its answer: a restored screen starts no lookup again. */
	void clearTrackInfoItem() {
		trackInfoItem = null;
	}
	/** A newly filled info dialog opens at its top. */
	void resetTrackInfoScroll() {
		trackInfoScrollY = 0;
	}
	/**
	 * Result path for station lookups; it may be called from a task callback, so all dialog work
	 * is posted to the handler. It closes the loading dialog and, when real station info is
	 * present, makes the title the item title, two line separators and the song title (the item
	 * title alone when the song title is empty), and builds the status block from online state,
	 * listener counts, peak, maximum and bitrate. Artist, album and year are blanked before dialog
	 * 2 opens at scroll 0.
	 */
	void showTrackInfo(final AudioItem item, final StationInfo info) {
		trackInfoTask = null;
		trackInfoItem = null;
		if (handler != null) {
			handler.post(
				new Runnable() {
					public void run() {
						removeDialog(3);
						String shoutcast;
						// StationInfo.empty() is compared by reference, so only that exact object
						// counts as no info.
						if ((info != null) && info != StationInfo.empty()) {
							String separator = System.getProperty("line.separator");
							trackInfoTitle = info.getSongTitle().length() > 0 ?
								item.title + separator + separator + info.getSongTitle() :
								item.title;
							shoutcast =
								getString(info.serverStatus != 0 ?
									R.string.metadata_status_online : R.string.metadata_status_offline) + separator +
								getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + separator +
								getString(R.string.metadata_peak_listeners, info.peakListeners) + separator +
								getString(R.string.metadata_max_listeners, info.maxListeners) + separator +
								getString(R.string.metadata_bitrate, info.bitrate);
						} else {
							trackInfoTitle = item.title;
							shoutcast = "";
						}
						trackInfoShoutcast = shoutcast;
						trackInfoArtist = "";
						trackInfoAlbum = "";
						trackInfoYear = "";
						trackInfoDescription = item.description;
						trackInfoScrollY = 0;
						showingTrackInfo = true;
						showDialog(2);
						isNewBadHtml(item.uri);
					}
				}
			);
		}
	}
	@Override
	protected void onDestroy() {
		// Cancelling the lookup here keeps its callback from opening a dialog on a destroyed
		// activity; the ticker is stopped so no further blink runs are scheduled.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
		audioService = null;
		if (progressTicker != null) {
			progressTicker.stop();
		}
		super.onDestroy();
	}
	//
	// Activity callbacks
	//
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(
			this);
		setToolbarTitle(R.string.Radio131416_activity_title);
		{
			// The controls stub is inflated with radio_controls; NO_ID as the inflated id keeps
			// the id of the inflated layout's root, and the stub is hidden if inflation yields
			// nothing.
			ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
			if (stub != null) {
				stub.setLayoutResource(R.layout.radio_controls);
				stub.setInflatedId(View.NO_ID);
				View inflated = stub.inflate();
				if (inflated == null) {
					stub.setVisibility(View.GONE);
				}
			}
		}
		{
			// Each control is looked up only if not already cached and gets this activity as its
			// click listener; missing buttons are skipped.
			if (playButton == null) {
				playButton = (ImageButton) findViewById(R.id.play);
			}
			if (playButton != null) playButton.setOnClickListener(this);
			if (pauseButton == null) {
				pauseButton = (ImageButton) findViewById(R.id.pause);
			}
			if (pauseButton != null) pauseButton.setOnClickListener(this);
			if (stopButton == null) {
				stopButton = (ImageButton) findViewById(R.id.stop);
			}
			if (stopButton != null) stopButton.setOnClickListener(this);
		}
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (themeColor == -1) {
			themeColor = AppInfo.getThemeColor(this);
		}
		boolean needPlaylistUpdate = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			this.trackInfoItem =
				savedInstanceState.getParcelable("GettingTrackInfo");
			// A lookup that was running when the old instance went away makes the playlist load
			// below use a maximum age of 0 instead of a day.
			if (this.trackInfoItem != null) {
				needPlaylistUpdate = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// Restores the title through setTrackTitle so statusText and the view agree.
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady =
				savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction =
				savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable =
				savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		Intent intent = getIntent();
		// Only a fresh launch reads AutoPlayTrack; on recreation the extra is ignored so rotation
		// does not start playback again. It stays -1 when the extra is missing.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			boolean fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;
		// When the manager is idle, an expandable playlist is loaded from its saved file, with
		// maximum age 0 if track info is involved and 86400000 ms (one day) otherwise, and the
		// refresh action is enabled; a fixed playlist is built right here from the four resource
		// arrays with automatic expansion, the saved shuffle mode and repeat off, and shown at
		// once.
		if (!Radio131416_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this,
				R.array.Radio131416_track_types,
				R.array.Radio131416_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				loadPlaylist(
					(showingTrackInfo || needPlaylistUpdate) ?
						0L : 86400000L);
			} else {
				Playlist.Builder builder = new Playlist.Builder(this);
				builder.id = "Radio131416/radio_playlist_515452_260045_131416";
				Playlist.Builder loaded = builder.addTracks(
					this,
					R.array.Radio131416_track_files,
					R.array.Radio131416_track_titles,
					R.array.Radio131416_track_descriptions,
					R.array.Radio131416_track_types
				);
				loaded.expandMode = Playlist.ExpandMode.AUTOMATIC;
				loaded.shuffleMode = getPlaylistMode();
				loaded.repeatMode = Playlist.RepeatMode.OFF;
				loaded.ownerClassName = getClass().getName();
				playlist = loaded.build();
				updateAdapter();
			}
		} else {
			// The manager is busy and its result will arrive by broadcast. A recreated activity
			// already restored playlistExpandable and needRefreshAction from the bundle, so only a
			// fresh start recomputes them; an expansion in progress shows the spinner.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
					R.array.Radio131416_track_types,
					R.array.Radio131416_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Radio131416_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}
		// Volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		Display display =
			((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
		// Color.WHITE makes applyThemeColor take the player color from the toolbar theme.
		applyThemeColor(Color.WHITE);
	}
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
	@Override
	protected Dialog onCreateDialog(int id) {
		// Managed dialogs: 2 is the track info dialog and 3 the indeterminate loading dialog. The
		// info layout is kept in trackInfoView so onPrepareDialog and onSaveInstanceState can
		// reach its children.
		switch (id) {
			case 2: {
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				return (new AlertDialog.Builder(this)).
					setTitle(R.string.track_info_dialog_title).
					setView(trackInfoView).
					setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								showingTrackInfo = false;
							}
						}
					).
					setOnCancelListener(new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					}).
					create();
			}
			case 3: {
				ProgressDialog loadingDialog = new ProgressDialog(this);
				loadingDialog.setMessage(
					getString(R.string.getting_track_info)
				);
				loadingDialog.setIndeterminate(true);
				// Cancelling the loading dialog stops the lookup and forgets the item, so a
				// restored screen does not restart it; removeDialog makes the next showDialog(3)
				// build a new dialog and run onPrepareDialog again.
				loadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							trackInfoItem = null;
							removeDialog(3);
						}
					}
				});
				return loadingDialog;
			}
			default: {
				return super.onCreateDialog(id);
			}
		}
	}
	/**
	 * Runs on every showDialog. For dialog 2 it copies the trackInfo fields into the views; for
	 * dialog 3 it starts the lookup for trackInfoItem, whose result later reaches dialog 2 through
	 * showTrackInfo or the metadata callback.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			// Each section below shows its heading, divider line and text together only when its
			// value is non-empty; for an empty album, album_heading, album_line and album_text all
			// become GONE. A missing title shows track_has_no_title instead.
			if (showingTrackInfo && (trackInfoView != null)) {
				TextView text;
				View heading, line;
				//
				// Track Title
				//
				text = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (text != null) {
					text.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ?
						trackInfoTitle :
						getString(R.string.track_has_no_title));
				}
				//
				// Track Artist
				//
				heading = (View)trackInfoView.findViewById(R.id.artist_heading);
				line = (View)trackInfoView.findViewById(R.id.artist_line);
				text = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (text != null) {
						text.setText(trackInfoArtist);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (text != null) text.setVisibility(View.GONE);
				}
				//
				// Track Album
				//
				heading = (View)trackInfoView.findViewById(R.id.album_heading);
				line = (View)trackInfoView.findViewById(R.id.album_line);
				text = (TextView)trackInfoView.findViewById(R.id.album_text);
				if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (text != null) {
						text.setText(trackInfoAlbum);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (text != null) text.setVisibility(View.GONE);
				}
				//
				// Track Year
				//
				heading = (View)trackInfoView.findViewById(R.id.year_heading);
				line = (View)trackInfoView.findViewById(R.id.year_line);
				text = (TextView)trackInfoView.findViewById(R.id.year_text);
				if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (text != null) {
						text.setText(trackInfoYear);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (text != null) text.setVisibility(View.GONE);
				}
				//
				// Station status
				//
				heading = (View)trackInfoView.findViewById(R.id.shoutcast_heading);
				line = (View)trackInfoView.findViewById(R.id.shoutcast_line);
				text = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (text != null) {
						text.setText(trackInfoShoutcast);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (text != null) text.setVisibility(View.GONE);
				}
				//
				// Description
				//
				heading = (View)trackInfoView.findViewById(R.id.description_heading);
				line = (View)trackInfoView.findViewById(R.id.description_line);
				text = (TextView)trackInfoView.findViewById(R.id.description_text);
				if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (text != null) {
						text.setText(trackInfoDescription);
						text.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The scroll is posted so it runs after the new text is laid out,
							// restoring trackInfoScrollY as saved by onSaveInstanceState or reset
							// to 0 for a fresh dialog.
							scrollView.post(
								new Runnable() {
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								}
							);
						}
					}
				} else {
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (text != null) text.setVisibility(View.GONE);
				}
			}
		} else if (id == 3) {
			if (trackInfoItem != null) {
				final AudioItem item = trackInfoItem;
				// Live streams query station info unless their uri equals lastBadHtml, in which
				// case the dialog opens straight away with empty info.
				if (item.trackType.isLiveStream()) {
					if (isNewBadHtml(item.uri)) {
						trackInfoItem = item;
						// The screen's own listener stays; Radio131416StreamInfoListener, which
						// also marks a failed stream, is used.
						StreamInfoTaskReceiver inlineListener =
							new StreamInfoTaskReceiver() {
								@Override
								public void onComplete(StreamInfoTask task, StationInfo info) {
									showTrackInfo(item, info);
								}
								@Override
								public void onError(StreamInfoTask task) {
									showTrackInfo(item, StationInfo.empty());
								}
							};
						// The task is stored before execute so cancelling dialog 3 or destroying
						// the activity can stop it; the listener object receives its outcome.
						StreamInfoTask stationTask = new StreamInfoTask(new Radio131416StreamInfoListener(this, item));
						trackInfoTask = stationTask;
						stationTask.execute(new String[]{item.uri});
						return;
					}
					showTrackInfo(item, StationInfo.empty());
				} else {
					trackInfoItem = item;
					// The screen's own listener stays; Radio131416TrackInfoLoadedCallback, which
					// also opens the dialog when the tags can't be read, is used.
					MetadataReceiver inlineListener = new MetadataReceiver() {
						@Override
						public void onComplete(TrackInfoTask<?, ?> task, AudioInfo info) {
							String title = info.getTitle(), album = info.getAlbum(), artist = info.getArtist(), year = info.getYear();
							trackInfoTask = null;
							trackInfoItem = null;
							removeDialog(3);
							trackInfoTitle = (title != null) && (title.length() > 0) ? title : item.title;
							trackInfoAlbum = album;
							trackInfoArtist = artist;
							trackInfoYear = year;
							trackInfoShoutcast = "";
							trackInfoDescription = item.description;
							trackInfoScrollY = 0;
							showingTrackInfo = true;
							showDialog(2);
						}
						@Override
						public void onError(TrackInfoTask<?, ?> task) {
							onComplete(task, AudioInfo.empty());
						}
					};
					MetadataReceiver listener = new Radio131416TrackInfoLoadedCallback(this, item);
					// Packaged assets are read through a file descriptor, other items by uri. The
					// asset path is prefixed with the playlist folder when one is set: folder
					// music and uri a.mp3 give music/a.mp3.
					if (item.isAsset()) {
						AssetInfoTask assetTask = new AssetInfoTask(listener);
						trackInfoTask = assetTask;
						try {
							String assetPath = item.uri;
							String prefix = playlist != null ? playlist.folder : null;
							if ((prefix != null) && !"".equals(prefix)) {
								assetPath = prefix + "/" + assetPath;
							}
							assetTask.execute(
								getAssets().openFd(assetPath)
							);
						} catch (IOException e) {
							// If the asset cannot be opened, the lookup state is cleared and the
							// posted runnable shows the item's own info instead.
							e.printStackTrace();
							trackInfoTask = null;
							trackInfoItem = null;
							if (handler != null) {
								// The screen's own step stays; Radio131416DefaultTrackInfoRunnable,
								// which shows the track's own info, is used.
								Runnable inlineStep =
									new Runnable() {
										public void run() {
											removeDialog(3);
											Toast.makeText(Radio131416.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
										}
									};
								handler.post(new Radio131416DefaultTrackInfoRunnable(this, item));
							}
						}
					} else {
						MetadataTask streamTask = new MetadataTask(listener);
						trackInfoTask = streamTask;
						streamTask.execute(new String[]{item.uri});
					}
				}
			} else {
				// Reached when dialog 3 is prepared with no item, such as after the lookup was
				// cleared; the posted runnable closes it and reports that no info could be had.
				if (handler != null) {
					// The screen's own step stays; Radio131416TrackInfoErrorRunnable, which also
					// says the info could not be had, is used.
					Runnable inlineStep =
						new Runnable() {
							public void run() {
								removeDialog(3);
							}
						};
					handler.post(new Radio131416TrackInfoErrorRunnable(this));
				}
			}
		}
	}
	/**
	 * Keeps the share action always in the bar with its icon, or removes it when shareVisible is
	 * off. The refresh item is kept only when needRefreshAction is set and is remembered in
	 * refreshMenuItem so showRefreshProgress can expand it later; a spinner requested before the
	 * menu existed is shown now. The final call goes to the base class overload that takes the
	 * inflater.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		if (shareVisible) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(
					MenuItem.SHOW_AS_ACTION_ALWAYS
				);
				
					if (shareItem != null) {
						shareItem.setShowAsAction(
							MenuItem.SHOW_AS_ACTION_ALWAYS
						);
						shareItem.setIcon(R.drawable.ic_share_black_24dp);
					}
				
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				showRefreshProgress();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}
	/**
	 * Items left unhandled fall through to the base class. The shuffle items apply the mode here
	 * and still mark themselves unhandled, so the base class also sees them; the repeat items do
	 * so only when no playlist exists.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		boolean handled = true;
		switch (item.getItemId()) {
			case R.id.share: {
				String what = "";
				// Share text order: with an active service, its now-playing caption (unless it is
				// the no_track text) plus the current item's uri when remote; otherwise the
				// playlist's current item through describeItem; and when both give nothing,
				// listening_to with the app name.
				if ((audioService != null) && audioService.isActive()) {
					String caption = audioService.getNowPlayingText();
					if ((caption != null) &&
						(caption.length() > 0) &&
						!caption.equals(getString(R.string.no_track)))
					{
						what = getString(R.string.listening_to, caption);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null) {
						if (currentItem.isRemote()) {
							if (what.length() > 0) {
								what += " ";
							}
							what += currentItem.uri;
						}
					}
				} else if ((playlist != null) &&
					(playlist.getCurrentIndex() != -1))
				{
					what = describeItem(playlist.getCurrentItem());
				}
				String shareText =
					what.length() == 0 ?
					getString(R.string.listening_to,
					AppInfo.getAppName(this, themeColor)) :
					what;
				Intent share = new Intent(Intent.ACTION_SEND);
				share.setType("text/plain");
				share.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(share);
				break;
			}
			case R.id.shuffle_mode_on: {
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			}
			case R.id.shuffle_mode_off: {
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;
			}
			case R.id.repeat_mode_all: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				} else {
					handled = false;
				}
				break;
			}
			case R.id.repeat_mode_off: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				} else {
					handled = false;
				}
				break;
			}
			case R.id.repeat_mode_single: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				} else {
					handled = false;
				}
				break;
			}
			case R.id.stop: {
				if (audioService != null) {
					Intent stop = new Intent(audioService.getStopAction(),
						null, this, audioService.getClass());
					startService(stop);
				}
				break;
			}
			case R.id.refresh: {
				// The scroll position and player state are saved before the playlist is rebuilt by
				// expansion.
				savePlaylistState();
				refreshPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				break;
			}
			case R.id.goto_current_track: {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			}
			default: {
				handled = false;
				break;
			}
		}
		if (!handled) {
			if (super.onOptionsItemSelected(item)) {
				return true;
			}
			return false;
		}
		return true;
	}
	/**
	 * Group ids encode the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share) and item
	 * ids the row position, which onContextItemSelected reads back. The ringtone entry also needs
	 * a phone.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist == null) {
			return;
		}
		if (!playlist.isValidIndex(position)) {
			return;
		}
		AudioItem item = playlist.getItem(position);
		if (item != null) {
			menu.setHeaderTitle(item.title);
			menu.add(
				6,
				position, 0,
				R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		if (ringtoneAllowed && hasPhone()) {
			menu.add(
				1,
				position, 0,
				R.string.audio_context_menu_ringtone);
		}
		if (notificationAllowed) {
			menu.add(
				2,
				position, 0,
				R.string.audio_context_menu_notification_sound);
		}
		if (alarmAllowed) {
			menu.add(
				3,
				position, 0,
				R.string.audio_context_menu_alarm_sound);
		}
		if (shareAllowed) {
			menu.add(
				4,
				position, 0,
				R.string.audio_context_menu_share);
		}
	}
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The position travels as the item id; an id of -1 is handed to the base class.
		int position = item.getItemId();
		if (position == -1) {
			return super.onContextItemSelected(item);
		}
		// For the sound groups 1 to 3, write-settings permission is asked first and the storage
		// step runs only once settings can be written; each case consumes the item even when its
		// action is not allowed.
		switch (item.getGroupId()) {
			case 6: {
				// Track info
				if (playlist != null) {
					AudioItem trackInfoItem = playlist.getItem(position);
					if (trackInfoItem != null) {
						boolean shoutcast = trackInfoItem.trackType.isLiveStream();
						this.trackInfoItem = trackInfoItem;
						showDialog(3);
					}
				}
				return true;
			}
			case 1: {
				if (ringtoneAllowed) {
					if (canWriteSettings()) {
						requestStoragePermission(1, position);
					} else {
						requestWriteSettingsPermission(1, position);
					}
				}
				return true;
			}
			case 2: {
				if (notificationAllowed) {
					if (canWriteSettings()) {
						requestStoragePermission(2, position);
					} else {
						requestWriteSettingsPermission(2, position);
					}
				}
				return true;
			}
			case 3: {
				if (alarmAllowed) {
					if (canWriteSettings()) {
						requestStoragePermission(3, position);
					} else {
						requestWriteSettingsPermission(3, position);
					}
				}
				return true;
			}
			case 4: {
				if (!shareAllowed) {
					return true;
				}
				Intent intent = null;
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						String what = describeItem(audioItem);
						String shareText = what.length() == 0 ?
							this.getString(R.string.listening_to,
								AppInfo.getAppName(this, themeColor)) :
							what;
						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, shareText);
					} else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				if (intent != null) {
					startActivity(intent);
				}
				return true;
			}
			// Download-then-play: a PendingIntent that starts AudioService playing this position,
			// with playlist id, manager prefix, title and a pending load intent for the playlist
			// file, is handed to the cache service, which fires it after the download. Only
			// remote, non-live items qualify.
			case 11: {
				// Download the track, then start playing it
				if (playlist != null) {
					AudioItem savedItem = playlist.getItem(position);
					if (savedItem != null && savedItem.isRemote() && !savedItem.trackType.isLiveStream()) {
						// Fresh request codes from IdGenerator keep each PendingIntent distinct,
						// so one request does not get back an earlier PendingIntent carrying its
						// old extras.
						int handle = IdGenerator.next();
						Playlist localPlaylist = playlist;
						String name = savedItem.title;
						Intent intent = new Intent("net.mivorio.dev260045.app515452.audio.action.PLAY", null,
							this,
							AudioService.class);
						intent.putExtra("net.mivorio.dev260045.app515452.extra.TRACK_INDEX",
							position);
						intent.putExtra("net.mivorio.dev260045.app515452.extra.PLAYER_TYPE", 3);
						if (localPlaylist != null) {
							intent.putExtra("net.mivorio.dev260045.app515452.extra.PLAYLIST_ID",
								localPlaylist.id);
						}
						intent.putExtra("net.mivorio.dev260045.app515452.extra.PLAYLIST_MANAGER_PREFIX",
							Radio131416_PlaylistManager.getActionPrefix());
						if ((name != null) && !name.isEmpty()) {
							intent.putExtra("net.mivorio.dev260045.app515452.extra.TITLE", name);
						}
						Intent playlistIntent = Radio131416_PlaylistManager.createLoadIntent(
							this, "Radio131416_playlist.json");
						intent.putExtra("net.mivorio.dev260045.app515452.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this,
								IdGenerator.next(), playlistIntent, 0)
						);
						PendingIntent target =
							PendingIntent.getService(this, handle, intent, 0);
						if (target != null) {
							// A bound cache service is called directly; otherwise the DOWNLOAD
							// action carrying the autoplay target starts it.
							if (audioCacheService != null) {
								audioCacheService.download(savedItem.uri,
									false, true, target);
							} else {
								Intent autoplayIntent = new Intent("net.mivorio.dev260045.app515452.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(),
									AudioCacheService.class);
								autoplayIntent.putExtra("net.mivorio.dev260045.app515452.extra.FROM_URI", savedItem.uri);
								autoplayIntent.putExtra("net.mivorio.dev260045.app515452.extra.AUTOPLAY", true);
								autoplayIntent.putExtra("net.mivorio.dev260045.app515452.extra.AUTOPLAY_INTENT", target);
								startService(autoplayIntent);
							}
							getEventName();
							getActivityTitleForAnalytics();
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				return true;
			}
			// Download only: the same remote, non-live check, without an autoplay target.
			case 12: {
				// Download only
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null && audioItem.isRemote() && !audioItem.trackType.isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.downloadFile(audioItem.uri);
						} else {
							Intent downloadIntent = new Intent(
								"net.mivorio.dev260045.app515452.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(),
								AudioCacheService.class);
							downloadIntent.putExtra("net.mivorio.dev260045.app515452.extra.FROM_URI", audioItem.uri);
							downloadIntent.putExtra("net.mivorio.dev260045.app515452.extra.AUTOPLAY", false);
							startService(downloadIntent);
						}
					}
				}
				return true;
			}
			case 13: {
				if (playlist != null && audioCacheService != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.uri);
					}
				}
				return true;
			}
			case 14:
			case 15: {
				playTrack(position);
				getEventName();
				getActivityTitleForAnalytics();
				return true;
			}
			// Pause and stop from the menu act only when the service plays this playlist and the
			// row is its current track.
			case 16: {
				if (audioService != null && playlist != null &&
					playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
					audioService.playerType = 3;
					audioService.setAutoResume(false);
					Intent pause = new Intent(audioService.getPauseAction(),
						null, this, audioService.getClass());
					startService(pause);
				}
				return true;
			}
			case 17: {
				if (audioService != null && playlist != null &&
					playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
					audioService.playerType = 3;
					audioService.setAutoResume(false);
					Intent stop = new Intent(audioService.getStopAction(),
						null, this, audioService.getClass());
					startService(stop);
				}
				return true;
			}
			case 18: {
				// Reset the stored playback position
				if (audioService != null && playlist != null) {
					boolean needRefresh = false;
					// For the current track the service position is reset too; in either case the
					// cache progress for the uri becomes 0 and the list is redrawn. Without a
					// cache service a non-current row changes nothing.
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
						audioService.playerType = 3;
						audioService.setAutoResume(false);
						audioService.resetPosition();
						if (audioCacheService != null) {
							audioCacheService.setProgress2(playlist.getUri(position), 0);
						}
						needRefresh = true;
					} else if (audioCacheService != null) {
						audioCacheService.setProgress2(playlist.getUri(position), 0);
						needRefresh = true;
					}
					if (needRefresh) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				return true;
			}
			case 19: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteCachedFile(audioItem.uri);
						} else {
							Intent deleteIntent = new Intent(
								"net.mivorio.dev260045.app515452.AudioCache.action.DELETE",
								null, getApplicationContext(),
								AudioCacheService.class);
							deleteIntent.putExtra("net.mivorio.dev260045.app515452.extra.FROM_URI", audioItem.uri);
							startService(deleteIntent);
						}
					}
				}
				return true;
			}
			default: {
				return super.onContextItemSelected(item);
			}
		}
	}
	/**
	 * Player controls. Play hands this playlist to the service and starts its current index (0
	 * with no playlist); previous and next go through the service when it plays this list, and
	 * otherwise only move the playlist's cursor and redraw.
	 */
	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}
		//
		// Handle audio service actions
		//
		switch(view.getId()) {
			case R.id.play: {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					Intent play = new Intent(audioService.getPlayAction(),
						null, this, audioService.getClass());
					play.putExtra("net.mivorio.dev260045.app515452.extra.TRACK_INDEX",
						playlist != null ? playlist.getCurrentIndex() : 0);
					play.putExtra("net.mivorio.dev260045.app515452.extra.PLAYER_TYPE", 3);
					startService(play);
					getEventName();
					getActivityTitleForAnalytics();
				}
				break;
			}
			case R.id.pause: {
				if (audioService != null) {
					Intent pause = new Intent(audioService.getPauseAction(),
						null, this, audioService.getClass());
					startService(pause);
				}
				break;
			}
			case R.id.stop: {
				if (audioService != null) {
					Intent stop = new Intent(audioService.getStopAction(),
						null, this, audioService.getClass());
					startService(stop);
				}
				break;
			}
			case R.id.prev: {
				if (isPlayingThisPlaylist()) {
					Intent back = new Intent(audioService.getPreviousAction(),
						null, this, audioService.getClass());
					startService(back);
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
				break;
			}
			case R.id.next: {
				if (isPlayingThisPlaylist()) {
					Intent forward = new Intent(audioService.getNextAction(),
						null, this, audioService.getClass());
					startService(forward);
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
				break;
			}
			// Toggles against the saved mode from getPlaylistMode: SEQUENTIAL becomes SHUFFLE and
			// anything else becomes SEQUENTIAL, with a toast naming the new state.
			case R.id.indicator_shuffle: {
				if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
					   getString(R.string.audio_shuffle_is_on));
				} else {
					setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
					   getString(R.string.audio_shuffle_is_off));
				}
				break;
			}
			case R.id.indicator_repeat: {
				// The cycle goes on from the saved repeat mode: one track, all tracks, off.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
					case ALL_TRACKS: {
						setRepeatMode(Playlist.RepeatMode.OFF,
						   getString(R.string.repeat_is_off));
						break;
					}
					case OFF: {
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
						   getString(R.string.repeating_current_song));
						break;
					}
					case ONE_TRACK: {
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
						   getString(R.string.repeating_all_songs));
						break;
					}
				}
				break;
			}
		}
	}
	/**
	 * Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored.
	 */
	@Override
	public final void onItemClick(int position) {
		if (position < 0) {
			return;
		}
		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
	}
	//
	// Ringtone callbacks
	//
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"net.mivorio.dev260045.app515452.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"net.mivorio.dev260045.app515452.SetRingtoneService.ERROR".equals(action);
			}
		}
	}
	//
	// Cache callbacks
	//
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}
	//
	// Audio service callbacks
	//
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlayingThisPlaylist()) {
				return;
			}
			if ("net.mivorio.dev260045.app515452.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("net.mivorio.dev260045.app515452.extra.STATE");
				intent.getIntExtra("net.mivorio.dev260045.app515452.extra.PLAYER_TYPE", 0);
				// The STATE extra must name a PlaybackState constant, since valueOf throws
				// otherwise. Every state change ends with an adapter refresh so row indicators
				// follow.
				switch (AudioService.PlaybackState.valueOf(state)) {
					case Preparing: {
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopTimeBlink();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						break;
					}
					// On stop the title is cleared unless it already shows the no_track text, and
					// time and seek bar return to zero.
					case Stopped: {
						resetProgress();
						updatePlayPauseButtons(false);
						stopTimeBlink();
						if ((statusText != null) &&
							!statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					}
					case Playing: {
						updatePlaybackUi();
						updatePlayPauseButtons(true);
						stopTimeBlink();
						break;
					}
					case Paused: {
						updatePlayPauseButtons(false);
						startTimeBlink();
						break;
					}
					default: {
						break;
					}
				}
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}
			if ("net.mivorio.dev260045.app515452.broadcast.POSITION_CHANGED".equals(action)) {
				int pos = intent.getIntExtra("net.mivorio.dev260045.app515452.extra.SEEK_POSITION", 0);
				if (seekBar != null) {
					seekBar.setProgress(pos);
				}
				setTimeText(TimeFormatter.format(pos));
				return;
			}
			if ("net.mivorio.dev260045.app515452.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("net.mivorio.dev260045.app515452.extra.NOW_PLAYING_TEXT");
				// A non-empty text is blanked when the service is stopped and the title is not the
				// no_track text, so a stopped player does not show a title again; an empty or
				// missing text becomes no_track.
				if ((text != null) && (text.length() != 0)) {
					if ((audioService != null) &&
						(audioService.getState() == AudioService.PlaybackState.Stopped) &&
						(statusText != null) &&
						!statusText.equals(getString(R.string.no_track))) {
						text = "";
					}
				} else {
					text = getString(R.string.no_track);
				}
				setTrackTitle(text);
				return;
			}
			// An ERROR broadcast with a message puts that message in the title.
			if (!"net.mivorio.dev260045.app515452.broadcast.TRACK_CHANGED".equals(action) &&
				"net.mivorio.dev260045.app515452.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("net.mivorio.dev260045.app515452.extra.ERROR_MESSAGE");
				if (message != null) {
					setTrackTitle(message);
				}
			}
		}
	}
	// Reconciles the cache state of each playlist item with the files and the player
	final class CacheSyncTask extends AsyncTask<Object, Integer, Boolean> {
		/**
		 * Set by startCacheSync before execute; doInBackground reads the playlist and both
		 * services through it.
		 */
		Radio131416 activity;
		/**
		 * Off the main thread, walks each playlist item that has a cache record and corrects it: a
		 * downloaded flag whose file is gone (or caching is off) is cleared, a DOWNLOADED state is
		 * resolved by checking the file, queued remote items are downloaded when queueing is on,
		 * and with a player present the current track's record follows the player. Returns whether
		 * any record changed; a cancel stops the loop between items.
		 */
		@Override
		protected final Boolean doInBackground(Object[] params) {
			boolean changed = false;
			if ((activity.playlist != null) &&
				(activity.audioCacheService != null))
			{
				boolean allowCache = CachePolicy.isCacheEnabled();
				boolean cacheAutoDownload = CachePolicy.isQueueEnabled();
				if (activity.audioService != null) {
					boolean playingThisList =
						activity.playlist.isSameAs(
							activity.audioService.getPlaylist());
					// When the service plays another list, an empty item is used as the current
					// item, so isCurrent is taken against it.
					AudioItem currentItem =
						!playingThisList ? AudioItem.empty() :
						activity.audioService.getCurrentItem();
					int count = activity.playlist.size();
					for (int i = 0; i < count; i++) {
						if (isCancelled()) {
							break;
						}
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							boolean isCurrent = item.isSameTrack(currentItem);
							if (activity.audioCacheService.hasItem(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								// With caching disabled the file is treated as missing, so a
								// downloaded record is cleared without checking the disk.
								if (cacheItem.downloaded) {
									boolean exists = false;
									if (allowCache) {
										if (activity.audioCacheService != null) {
											if (cacheItem.fileName != null &&
												cacheItem.fileName.length() > 0)
											{
												exists = (new File(
													activity.audioCacheService.getCachePath(cacheItem.fileName)
												)).exists();
											}
										}
									} else {
										exists = false;
									}
									if (!exists) {
										activity.audioCacheService.setDownloaded(uri, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean exists = false;
									if (allowCache) {
										if (activity.audioCacheService != null) {
											if (cacheItem.fileName != null &&
												cacheItem.fileName.length() > 0)
											{
												exists = (new File(
													activity.audioCacheService.getCachePath(cacheItem.fileName)
												)).exists();
											}
										}
									} else {
										exists = false;
									}
									if (exists) {
										activity.audioCacheService.setDownloaded(uri, true);
									} else {
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								CacheItem.CacheState state = cacheItem.state;
								// Queued items start downloading only when queueing is on and the
								// item is remote and not a live stream.
								if (cacheAutoDownload &&
									(state == CacheItem.CacheState.QUEUED))
								{
									if (item.isRemote() &&
										!item.trackType.isLiveStream())
									{
										activity.audioCacheService.downloadFile(
											item.uri);
									}
								} else if ((state == CacheItem.CacheState.PLAYING) ||
									(state == CacheItem.CacheState.STREAMING))
								{
									// A PLAYING or STREAMING record for a track other than the one
									// the player is on becomes STOPPED.
									if (!(playingThisList && isCurrent)) {
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}
							// The current track's record mirrors the player: STREAMING or PLAYING
							// while playing, PAUSED when paused; a stopped player leaves it
							// unchanged.
							if (playingThisList && isCurrent) {
								boolean playing = activity.audioService.isPlaying();
								if (playing) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
									} else {
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
									}
									changed = true;
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// Without a player only the file checks run; records whose file is present, or
					// that are neither downloaded nor DOWNLOADED, are skipped by continue and do
					// not count as changes.
					int count = activity.playlist.size();
					for (int i = 0; i < count; i++) {
						if (isCancelled()) {
							break;
						}
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							if (activity.audioCacheService.hasItem(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								if (cacheItem.downloaded) {
									boolean exists = false;
									if (allowCache) {
										if (activity.audioCacheService != null) {
											if (cacheItem.fileName != null &&
												cacheItem.fileName.length() > 0)
											{
												exists = (new File(
													activity.audioCacheService.getCachePath(cacheItem.fileName)
												)).exists();
											}
										}
									} else {
										exists = false;
									}
									if (!exists) {
										activity.audioCacheService.setDownloaded(uri, false);
									} else {
										continue;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean exists = false;
									if (allowCache) {
										if (activity.audioCacheService != null) {
											if (cacheItem.fileName != null &&
												cacheItem.fileName.length() > 0)
											{
												exists = (new File(
													activity.audioCacheService.getCachePath(cacheItem.fileName)
												)).exists();
											}
										}
									} else {
										exists = false;
									}
									if (exists) {
										activity.audioCacheService.setDownloaded(uri, true);
									} else {
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
								} else {
									continue;
								}
								changed = true;
							}
						}
					}
				}
			}
			return new Boolean(changed);
		}
		@Override
		protected final void onCancelled() {
		}
		@Override
		protected final void onPostExecute(Boolean result) {
			// A cancelled sync, replaced by a newer one or stopped in onStop, does not redraw;
			// otherwise the list is refreshed only when a record changed.
			if (!isCancelled()) {
				if (result && (activity.recyclerView != null)) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}
	private CacheSyncTask cacheSyncTask;
	/**
	 * Counts as a phone unless the telephony service reports PHONE_TYPE_NONE; a null service also
	 * counts as a phone.
	 */
	private boolean hasPhone() {
		TelephonyManager systemService =
			(TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return systemService == null ||
			systemService.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}
	/**
	 * From API 23 writing system settings needs Settings.System.canWrite; earlier versions always
	 * allow it.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= 23) {
			return Settings.System.canWrite(this);
		}
		return true;
	}
	/**
	 * Applies the repeat mode to the service and the playlist and stores its name under
	 * REPEAT_MODE, which getRepeatMode reads for the repeat button cycle and for newly loaded
	 * playlists.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String msg) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putString("REPEAT_MODE", mode.name());
				ed.commit();
			}
		}
		if ((msg != null) && (msg.length() > 0)) {
			showToast(msg);
		}
	}
	/**
	 * The service's playlist may be a different object from this one, so the mode is set on both
	 * before being stored under PLAYLIST_MODE.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode mode, String msg) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
		}
		Playlist other = null;
		if (audioService != null) {
			other = audioService.getPlaylist();
		}
		if (other != null) {
			other.shuffleMode = mode;
		}
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putString("PLAYLIST_MODE", mode.name());
				ed.commit();
			}
		}
		if ((msg != null) && (msg.length() > 0)) {
			showToast(msg);
		}
	}
	/**
	 * Looks the time view up on first use and caches it; nothing happens when the layout has none.
	 */
	private void setTimeText(String time) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}
	/**
	 * A named preference file, separate from the activity-private preferences used for the list
	 * position; it holds REPEAT_MODE and PLAYLIST_MODE.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences(
			"net.mivorio.dev260045.app515452.AudioActivity",
			Context.MODE_PRIVATE);
	}
	/**
	 * Color.WHITE as input means the player color is read from the toolbar_theme attribute; if
	 * that attribute is missing, playerColor keeps its previous value. Any other color is used
	 * directly. The play, pause and stop icons are tinted with SRC_IN and the title and time text
	 * recoloured.
	 */
	private void applyThemeColor(int color) {
		// -1 means: take the color from the toolbar theme
		if (color == Color.WHITE) {
			int themeId = ThemeUtil.getAttrResourceId(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				color = ThemeUtil.getColor(this, themeId);
				playerColor = color;
			}
		} else {
			playerColor = color;
		}
		// The accent is derived as a tint of the theme color against the player color, and stays
		// equal to the player color when no theme is found.
		playerAccentColor = playerColor;
		int themeId = ThemeUtil.getAttrResourceId(this, R.attr.toolbar_theme);
		if (themeId != 0) {
			playerAccentColor = ThemeUtil.getTintColor(ThemeUtil.getColor(this, themeId), playerColor);
		}
		{
			ImageView view = (ImageView) findViewById(R.id.play);
			if (view != null) {
				view.setColorFilter(playerColor, PorterDuff.Mode.SRC_IN);
			}
			view = (ImageView) findViewById(R.id.pause);
			if (view != null) {
				view.setColorFilter(playerColor, PorterDuff.Mode.SRC_IN);
			}
			TextView track = (TextView) findViewById(R.id.track_title);
			if (track != null) {
				track.setTextColor(playerColor);
			}
			track = (TextView) findViewById(R.id.time_current);
			if (track != null) {
				track.setTextColor(playerColor);
			}
			view = (ImageView) findViewById(R.id.stop);
			if (view != null) {
				view.setColorFilter(playerColor, PorterDuff.Mode.SRC_IN);
			}
		}
	}
	/**
	 * Reuses one Toast, so a quick series of mode changes replaces the text on screen instead of
	 * stacking toasts; empty or null captions show nothing.
	 */
	private void showToast(String caption) {
		if ((caption == null) || (caption.length() <= 0)) {
			return;
		}
		if (toast == null) {
			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		}
		if (toast != null) {
			toast.setText(caption);
			toast.show();
		}
	}
	/**
	 * Maps the three RingtoneManager types to their display names for error toasts; any other type
	 * throws IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		int id;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE: {
				id = R.string.ringtone;
				break;
			}
			case RingtoneManager.TYPE_NOTIFICATION: {
				id = R.string.notification_sound;
				break;
			}
			case RingtoneManager.TYPE_ALARM: {
				id = R.string.alarm_sound;
				break;
			}
			default: {
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
			}
		}
		return getString(id);
	}
	/**
	 * Settings step of the ringtone flow: after the user agrees, the system's write-settings
	 * screen for this package opens with request code 50, and onActivityResult continues with the
	 * storage step.
	 */
	private void requestWriteSettingsPermission(final int requestCode, final int position) {
		pendingRequestCode = requestCode;
		pendingRequestPosition = position;
		showChoiceDialog(
			getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,
				                    int whichButton) {
					switch (whichButton) {
						case DialogInterface.BUTTON_NEGATIVE: {
							pendingRequestCode = -1;
							pendingRequestPosition = -1;
							return;
						}
						case DialogInterface.BUTTON_POSITIVE: {
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:net.mivorio.dev260045.app515452"));
							startActivityForResult(intent, 50);
							break;
						}
						default:
							pendingRequestCode = -1;
							pendingRequestPosition = -1;
							return;
					}
				}
			},
			new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					pendingRequestCode = -1;
					pendingRequestPosition = -1;
				}
			}
		);
	}
	/**
	 * Request 50 returns from the write-settings screen. If writing is now allowed and a request
	 * is pending, the storage step runs with the saved code and position; if writing is still not
	 * allowed, the pending request is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) {
			if (canWriteSettings()) {
				// Resume deferred request
				if (pendingRequestCode != -1 && pendingRequestPosition != -1) {
					requestStoragePermission(pendingRequestCode, pendingRequestPosition);
				}
			} else {
				pendingRequestCode = -1;
				pendingRequestPosition = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	/**
	 * Codes 1, 2 and 3 map to ringtone, notification and alarm; the position comes from
	 * pendingRequestPosition, not from the result. A denied or empty result sets nothing.
	 */
	@Override
	public void onRequestPermissionsResult(
				int requestCode,
				String[] permissions,
				int[] grantResults) {
		switch(requestCode) {
			case 1: {
				if ((grantResults.length > 0) &&
					(grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					setAsRingtone(pendingRequestPosition, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2: {
				if ((grantResults.length > 0) &&
					(grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					setAsRingtone(pendingRequestPosition, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3: {
				if ((grantResults.length > 0) &&
					(grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					setAsRingtone(pendingRequestPosition, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}
		// The pending request is cleared after any result, including codes handled by the base
		// class.
		pendingRequestCode = -1;
		pendingRequestPosition = -1;
	}
	// Hands the selected item to SetRingtoneService
	private void setAsRingtone(int position, int ringtoneType) {
		// Requires mounted external storage and a valid position; live streams and, on devices
		// without a phone, ringtones are refused with a toast. Otherwise the item, playlist folder
		// and type go to SetRingtoneService.
		String sdState = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(sdState)) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(position)) {
					item = playlist.getItem(position);
				}
				if (item != null) {
					if (item.trackType.isLiveStream()) {
						String ringtoneName = getRingtoneTypeName(ringtoneType);
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneName), Toast.LENGTH_LONG).show();
						return;
					} else if ((!hasPhone()) && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					} else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("net.mivorio.dev260045.app515452.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("net.mivorio.dev260045.app515452.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("net.mivorio.dev260045.app515452.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(intent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					return;
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				return;
			}
		} else {
			String ringtoneName = getRingtoneTypeName(ringtoneType);
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneName), Toast.LENGTH_LONG).show();
		}
	}
	/**
	 * Saves the list position and player state each time the screen leaves the foreground.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		savePlaylistState();
		retainedConfig = false;
	}
	/**
	 * Stores the first fully visible row, with -1 (no such row) becoming 0, along with the player
	 * state name and current index, in the activity's private preferences; updateAdapter scrolls
	 * back to listIndex.
	 */
	private void savePlaylistState() {
		if (layoutManager != null) {
			int listIndex =
				layoutManager.findFirstCompletelyVisibleItemPosition();
			listIndex = listIndex == -1 ? 0 : listIndex;
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor ed = prefs.edit();
				if (ed != null) {
					ed.putInt("listIndex", listIndex);
					if (playlist != null) {
						ed.putString("playerState", playlist.playerState.name());
						ed.putInt("currentTrack", playlist.getCurrentIndex());
					}
					ed.commit();
				}
			}
		}
	}
	@Override
	protected void onResume() {
		super.onResume();
	}
	/**
	 * For expandable playlists only: a playlist the manager reports as expanded is expanded again,
	 * and a saved one is reloaded with a one-day maximum age.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.onActivityRestart();
			PlaylistStatus status =
				Radio131416_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				refreshPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}
	/**
	 * The dialog's scroll offset is read from the live view and written only while dialog 2 is
	 * shown. An in-progress lookup's item is saved so the new instance can restart it.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (trackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && (trackInfoView != null)) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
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
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}
	/**
	 * Binds the player service with the START action and player type 3, binds the cache service,
	 * then registers the three local receivers. Each receiver is created only when null and onStop
	 * unregisters and nulls them, so repeated start and stop pairs register each one once.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		streamMode = PodcastPreferences.getPlayerMode(this);
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent intent = new Intent("net.mivorio.dev260045.app515452.audio.action.START",
				null, this, AudioService.class);
			intent.putExtra("net.mivorio.dev260045.app515452.extra.PLAYER_TYPE", 3);
			bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
		}
		if (!audioCacheBound) {
			bindService(new Intent("net.mivorio.dev260045.app515452.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}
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
			IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app515452.Radio131416.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("net.mivorio.dev260045.app515452.Radio131416.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("net.mivorio.dev260045.app515452.Radio131416.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("net.mivorio.dev260045.app515452.Radio131416.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("net.mivorio.dev260045.app515452.Radio131416.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}
		updatePlaybackUi();
	}
	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding it, stops the
	 * cache sync, unbinds both services and unregisters the receivers. The cached title view and
	 * seek bar are dropped so they are looked up again; with trackTitleView null, updatePlaybackUi
	 * also rewrites the title.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if (playlistExpandable &&
		   !Radio131416_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylist();
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (serviceBound) {
			unbindService(playbackConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (audioCacheBound) {
			unbindService(cacheConnection);
			audioCacheBound = false;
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
		trackTitleView = null;
		seekBar = null;
		hideRefreshProgress();
	}
	/**
	 * A primary color other than white colors the controls background; the accent goes to
	 * applyThemeColor, where white again means the toolbar theme color.
	 */
	@Override
	protected void onToolbarSwatchReady(int primaryColor, int accentColor) {
		if (primaryColor != Color.WHITE) {
			toolbarColor = primaryColor;
			View view = (LinearLayout)findViewById(R.id.music_controls);
			if (view != null) {
				view.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColor(accentColor);
	}
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainedConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	//
	// Playlist callbacks
	//
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		/**
		 * Results from the playlist manager. LOADED and EXPANDED both install the manager's
		 * current playlist with the saved repeat and shuffle modes, carry the player's position
		 * over through adoptPlaylist and rebind the adapter; only LOADED saves the list again, as
		 * expansion requests already ask the manager to save afterwards. NOT_LOADED falls back to
		 * expanding from resources.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("net.mivorio.dev260045.app515452.Radio131416.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Decided before the field is replaced, because it compares the service's list
				// with the playlist shown until now.
				boolean replace = false;
				if ((audioService != null) &&
					((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist))) {
					replace = true;
				}
				// Loaded lists start with the saved repeat and shuffle modes.
				Playlist.RepeatMode repeat = getRepeatMode();
				Playlist.ShuffleMode mode = getPlaylistMode();
				Playlist loaded = Radio131416_PlaylistManager.getCurrentPlaylist();
				if (loaded != null) {
					playlist = loaded;
					playlist.repeatMode = repeat;
					playlist.shuffleMode = mode;
					adoptPlaylist(playlist);
					updateAdapter();
					savePlaylist();
					if (replace) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					// After loading, the controls and the paused-time blink follow the service
					// when it plays this list.
					updatePlaybackUi();
					if ((audioService != null) &&
						isPlayingThisPlaylist() &&
						(audioService.getState() == AudioService.PlaybackState.Paused)) {
						startTimeBlink();
					}
				}
				return;
			}
			if ("net.mivorio.dev260045.app515452.Radio131416.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				refreshPlaylist();
				return;
			}
			if ("net.mivorio.dev260045.app515452.Radio131416.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean replace = false;
				if ((audioService != null) &&
					((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist))) {
					replace = true;
				}
				Playlist.RepeatMode repeat = getRepeatMode();
				Playlist.ShuffleMode mode = getPlaylistMode();
				Playlist expanded = Radio131416_PlaylistManager.getCurrentPlaylist();
				if (expanded != null) {
					playlist = expanded;
					playlist.repeatMode = repeat;
					playlist.shuffleMode = mode;
					adoptPlaylist(playlist);
					updateAdapter();
					if (replace) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				hideRefreshProgress();
				return;
			}
			if ("net.mivorio.dev260045.app515452.Radio131416.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				return;
			}
			if ("net.mivorio.dev260045.app515452.Radio131416.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusName = intent.getStringExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					// The STATUS extra must name a PlaylistStatus constant, since valueOf throws
					// otherwise; only an expansion error hides the spinner, while load and save
					// errors change nothing on screen.
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status) {
						case ERROR_SAVING:
						case ERROR_LOADING: {
							break;
						}
						case ERROR_EXPANDING: {
							hideRefreshProgress();
							break;
						}
						default: {
							break;
						}
					}
				}
				return;
			}
		}
	}
	// Carries the current track and player state over to a newly loaded playlist
	private void adoptPlaylist(Playlist newPlaylist) {
		// If the service holds a list that does not match the current one but is the same list as
		// the new one, the new list's current index is set from it: the service list's index when
		// it still points at the playing item, otherwise the playing item's position in the new
		// list, found by item and then by uri. The player state is copied whenever the service has
		// a list, then the new list goes to the service.
		if ((audioService != null) && (newPlaylist != null)) {
			Playlist other = audioService.getPlaylist();
			if (other != null) {
				Playlist.ensureInitialized();
				if (!other.matches(playlist)) {
					if (!other.isSameAs(newPlaylist)) {
						return;
					}
					int index = other.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(other.getItem(index), audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							index = newPlaylist.indexOf(item);
							if (index == -1) {
								index = newPlaylist.indexOf(item.uri);
							}
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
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
	 * The manager takes the list from its static current playlist, so it is set before the SAVE
	 * intent starts the service.
	 */
	private void savePlaylist() {
		Intent saveIntent = new Intent(
			"net.mivorio.dev260045.app515452.Radio131416.PlaylistManager.action.SAVE", null,
			this,
			Radio131416_PlaylistManager.class);
		saveIntent.putExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.FILENAME", "Radio131416_playlist.json");
		Radio131416_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}
	/**
	 * Rebuilds the playlist from scratch: an empty list with this screen's id and modes becomes
	 * the manager's current playlist, and the EXPAND intent names the four resource arrays and the
	 * file and asks for a save afterwards. The spinner stays until PLAYLIST_EXPANDED or an
	 * expansion error arrives.
	 */
	private void refreshPlaylist() {
		Intent expandIntent = new Intent(
			"net.mivorio.dev260045.app515452.Radio131416.PlaylistManager.action.EXPAND", null,
			getApplicationContext(),
			Radio131416_PlaylistManager.class);
		Playlist.Builder builder = new Playlist.Builder(this);
		builder.id = "Radio131416/radio_playlist_515452_260045_131416";
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.shuffleMode = getPlaylistMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.ownerClassName = getClass().getName();
		Radio131416_PlaylistManager.setCurrentPlaylist(builder.build());
		expandIntent.putExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.FILES_RES_ID", R.array.Radio131416_track_files);
		expandIntent.putExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio131416_track_titles);
		expandIntent.putExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio131416_track_descriptions);
		expandIntent.putExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio131416_track_types);
		expandIntent.putExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.FILENAME", "Radio131416_playlist.json");
		expandIntent.putExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);
		showRefreshProgress();
	}
	/**
	 * If the menu is not created yet, the request is kept in startProgressWhenReady for
	 * onCreateOptionsMenu.
	 */
	private void showRefreshProgress() {
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(
				refreshMenuItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}
	private void hideRefreshProgress() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(
				refreshMenuItem);
		}
		startProgressWhenReady = false;
	}
	private void startTimeBlink() {
		if (progressTicker != null) {
			progressTicker.start();
		}
	}
	/**
	 * Stops blinking only when the time view is known, then forces it visible so it is not left
	 * hidden mid-blink.
	 */
	private void stopTimeBlink() {
		if (progressTicker != null && currentTimeView != null) {
			progressTicker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}
	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setTimeText("0:00");
	}
	/**
	 * True for any non-null value other than lastBadHtml; null input gives false, and while
	 * lastBadHtml is null every non-null uri counts as new.
	 */
	private boolean isNewBadHtml(String html) {
		if (html == null) {
			return false;
		}
		return !html.equals(lastBadHtml);
	}
	/**
	 * Creates the adapter on first use or gives the existing one the new playlist, then starts a
	 * cache sync and scrolls to the saved listIndex.
	 */
	private void updateAdapter() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(
				new PlaylistAdapter(this, this, this, playlist,
					R.layout.audio_list_row_radio131416));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		startCacheSync();
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}

		// Autoplay starts only when the service is stopped, or paused on another list, so running
		// playback is not interrupted. autoPlayTrack is cleared either way; autoPlayPending is
		// cleared only when one of the autoplay branches ran. Without a service yet,
		// onServiceConnected serves the request.
		if ((playlist != null) && (audioService != null)) {
			if (autoPlayTrack >= 0) {
				boolean isSameList = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isSameList)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if (autoPlayPending) {
				boolean isSameList = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isSameList)) {
					playTrack(0);
				}
			} else {
				return;
			}
			autoPlayPending = false;
		}
	}
	private boolean isPlayingThisPlaylist() {
		return (audioService != null) &&
			(playlist != null) &&
			playlist.isSameAs(audioService.getPlaylist());
	}
	private Playlist.ShuffleMode getPlaylistMode() {
		// The mode that setPlaylistMode saved under PLAYLIST_MODE; without one, the playlist's, then
		// the service's, then SEQUENTIAL.
		String savedMode = getPrefs().getString("PLAYLIST_MODE", null);
		// The stored name must match a ShuffleMode constant, since valueOf throws otherwise.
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
		// Runs only once both the playlist and the cache service exist, so whichever of
		// updateAdapter and the cache connection comes second starts it; a running sync is
		// cancelled so only the newest one redraws.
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
	 * Sets the playlist cursor first, then takes the item from the adapter; with no item or no
	 * service nothing more happens, though the cursor has moved. Otherwise the list goes to the
	 * service with autoresume off and a play intent for the position.
	 */
	private void playTrack(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		AudioItem item = null;
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (adapter != null) {
			item = (AudioItem) adapter.getItem(position);
		}
		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				audioService.setAutoResume(false);
				Intent play = new Intent(audioService.getPlayAction(),
					null, this, audioService.getClass());
				play.putExtra("net.mivorio.dev260045.app515452.extra.TRACK_INDEX", position);
				startService(play);
				// Clearing the cached title view makes updatePlaybackUi, or the next
				// setTrackTitle, look it up again and refresh the title.
				trackTitleView = null;
				// If the connection is gone, the play intent is also used to bind again, and
				// onServiceConnected refreshes the controls.
				if (!serviceBound) {
					serviceBinding = true;
					bindService(play, playbackConnection, Context.BIND_AUTO_CREATE);
				} else {
					updatePlaybackUi();
				}
			}
		}
	}
	/**
	 * statusText is stored even when the view is missing, so the saved state still holds the
	 * title.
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
	/**
	 * The pause button shows only when playing and the service plays this list; otherwise play
	 * shows, so a screen whose list is not the one playing always offers play.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean enabled = playing && isPlayingThisPlaylist();
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setVisibility(
				enabled ? View.GONE : View.VISIBLE);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(
				enabled ? View.VISIBLE : View.GONE);
		}
	}
	/**
	 * Only for the list the service is playing. An active service sets the title when no title
	 * view is cached yet, shows the position (-1 as 0:00) and starts the one-second ticker while
	 * playing; an inactive one shows 0:00. The buttons then follow isPlaying.
	 */
	private void updatePlaybackUi() {
		if ((audioService != null) && isPlayingThisPlaylist()) {
			if (audioService.isActive()) {
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				int pos = audioService.getPosition();
				setTimeText(pos != -1 ? TimeFormatter.format(pos) : "0:00");
				if (audioService.isPlaying() && (currentTimeView != null)) {
					currentTimeView.postDelayed(progressRunnable, 1000);
				}
			} else {
				setTimeText("0:00");
			}
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}
}
