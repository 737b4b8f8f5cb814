/*
 * Shows a list of audio tracks in a RecyclerView and drives playback through a bound AudioService,
 * which it commands by sending it intents for play, pause, stop, next and previous. The list is
 * either built at once from resource arrays or, when it is expandable, loaded and expanded by
 * Radio131251_PlaylistManager, whose results come back as local broadcasts handled by
 * PlaylistManagerReceiver. onStart binds the audio and cache services and registers three
 * receivers. onStop saves an expandable list, unbinds both services and unregisters the receivers,
 * so callbacks only act between those two calls. A bound AudioCacheService serves the offline
 * actions, and CacheSyncTask brings its records in line with the list in the background.
 * Context-menu actions set a track as a ringtone, notification or alarm sound after permission
 * steps, share it, or show an info dialog filled by background metadata tasks.
 */
package net.mivorio.dev260045.app515452;

import android.app.AlarmManager;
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
 * The activity serves as click listener for the control buttons and also as the adapter's
 * item-click and context-menu listener, which is why refreshPlaylistAdapter passes this three
 * times when it builds the PlaylistAdapter.
 */
public class Radio131251 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	private static boolean mFirstLaunch = true;

	/**
	 * -1 means the accent color has not been read yet; onCreate fills it from the theme only while
	 * it still holds -1, so a value set before onCreate is kept.
	 */
	int mAccentColor = -1;
	private int mToolbarColor;
	protected RecyclerView mRecyclerView;
	protected LinearLayoutManager mLayoutManager;
	private String mStatusText;
	/**
	 * Static, so one checker is shared by every instance of this screen; isParentReachable asks it
	 * about the parent activity.
	 */
	private static MivorioActivity.ParentChecker sParentChecker = new MivorioActivity.ParentChecker();
	private PlaylistManagerReceiver mPlaylistReceiver;
	private boolean mServiceBindRequested = false;
	/**
	 * Pending ringtone request, kept across the write-settings screen and the permission dialogs.
	 * The value 1, 2 or 3 selects ringtone, notification or alarm sound, and -1 means nothing is
	 * pending. The same id is used as the runtime permission request code, so
	 * onRequestPermissionsResult can switch on it.
	 */
	private int mRequestedPermission  = -1;
	/**
	 * Playlist index of the track the pending ringtone request is for; it is set and cleared
	 * together with mRequestedPermission.
	 */
	private int mRequestedTrackIndex = -1;
	private AudioServiceReceiver mAudioReceiver;
	private SetRingtoneReceiver mRingtoneReceiver;
	/**
	 * Track to start once both the service and the playlist exist, taken from the AutoPlayTrack
	 * extra. -1 means none, and each consumer resets it to -1 so the track starts only once.
	 */
	private int mAutoPlayTrack = -1;
	private boolean mAutoPlayPending;
	private MenuItem mRefreshItem;
	/**
	 * Records that refresh progress was asked for before the options menu existed.
	 * onCreateOptionsMenu replays it, and the bundle carries it across recreation.
	 */
	private boolean mStartProgressWhenActionReady;
	/**
	 * Whether the options menu keeps its refresh item; only an expandable playlist sets it.
	 */
	private boolean mNeedRefreshAction;
	private boolean mPlaylistIsExpandable;
	private PlayerMode mPlayerMode = PlayerMode.STREAM;
	private LocalBroadcastManager mBroadcastManager;
	private AudioCacheService mAudioCacheService;
	private boolean mCacheBound;
	private Toast mToast = null;
	AudioItem mInfoTrackItem;
	private int mTextColor = 0xdfffffff;
	private int mTintColor = 0xdfffffff;
	private boolean mServiceBound = false;
	private Radio131251.CacheSyncTask mCacheSyncTask;
	private boolean mRingtoneAllowed = false;
	private boolean mNotificationAllowed = false;
	private boolean mAlarmAllowed = false;
	private boolean mShareAllowed = true;
	private boolean mShareMenuEnabled = true;

	private boolean mConfigChanging;

	private TextView mCurrentTimeView;
	private TextView mTrackTitleView;
	private SeekBar mSeekBar;
	private ImageButton mPlayButton;
	private ImageButton mPauseButton;
	private ImageButton mStopButton;

	/**
	 * Phase of the blinking elapsed-time display used while paused. On each tick the view is shown
	 * when the flag is true and hidden when it is false, and then the flag flips. Starting from
	 * false, the first tick hides the time and the second shows it.
	 */
	private boolean mTimeBlinkOn = false;
	private BlinkTimer mBlinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (mCurrentTimeView != null) {
				mCurrentTimeView.setVisibility(mTimeBlinkOn ? android.view.View.VISIBLE : android.view.View.INVISIBLE);
				mTimeBlinkOn = !mTimeBlinkOn;
			}
		}
	});
	/**
	 * Created while the activity is constructed on the main thread, so the runnables posted to it
	 * run on the UI thread. showTrackInfo and the track-info error paths rely on this to touch
	 * dialogs safely.
	 */
	private final Handler mHandler = new Handler();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The registration in onStart and the unregistration in onStop both go through this one
		// manager instance.
		mBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(net.mivorio.dev260045.app515452.R.string.Radio131251_activity_title);

		// The controls stub is swapped for radio_controls. Setting the inflated id to -1
		// (View.NO_ID) lets the inflated root keep the id from its own layout. If nothing
		// inflates, the stub is hidden.
		ViewStub controlsView = (ViewStub) findViewById(net.mivorio.dev260045.app515452.R.id.music_controls);
		if (controlsView != null) {
			controlsView.setLayoutResource(net.mivorio.dev260045.app515452.R.layout.radio_controls);
			controlsView.setInflatedId(-1);
			View layout = controlsView.inflate();
			if (layout == null) {
				controlsView.setVisibility(View.GONE);
			}
		}

		// Each button is looked up only if it has not been found yet, and gets this activity as
		// its click listener. onClick then tells the buttons apart by view id.
		if (mPlayButton == null) mPlayButton = (ImageButton) findViewById(net.mivorio.dev260045.app515452.R.id.play);
		if (mPlayButton != null) mPlayButton.setOnClickListener(this);

		if (mPauseButton == null) mPauseButton = (ImageButton) findViewById(net.mivorio.dev260045.app515452.R.id.pause);
		if (mPauseButton != null) mPauseButton.setOnClickListener(this);

		if (mStopButton == null) mStopButton = (ImageButton) findViewById(net.mivorio.dev260045.app515452.R.id.stop);
		if (mStopButton != null) mStopButton.setOnClickListener(this);

		// The adapter is attached later by refreshPlaylistAdapter, once a playlist exists; until
		// then the list shows nothing.
		mRecyclerView = (RecyclerView) findViewById(net.mivorio.dev260045.app515452.R.id.recycler);
		mRecyclerView.setHasFixedSize(true);
		mLayoutManager = new LinearLayoutManager(this);
		mRecyclerView.setLayoutManager(mLayoutManager);

		if (mAccentColor == -1) mAccentColor = AppInfo.getThemeColor(this);

		boolean showTrackInfo;
		// The keys here mirror onSaveInstanceState. showTrackInfo also becomes true when an info
		// lookup was still running (GettingTrackInfo present), which makes the playlist load below
		// use a max age of 0.
		if (savedInstanceState != null) {
			showTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			mShowingTrackInfo = showTrackInfo;
			mLastBadHtml = savedInstanceState.getString("LastBad7Html");
			mInfoTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			showTrackInfo = showTrackInfo || (mInfoTrackItem != null);
			mTrackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			mTrackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			mTrackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			mTrackInfoYear = savedInstanceState.getString("TrackInfoYear");
			mTrackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			mTrackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			mTrackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			mStatusText = savedInstanceState.getString("StatusText");
			// The restored status text is shown again at once, because the new title view starts
			// out empty.
			if (mStatusText != null) setTrackTitle(mStatusText);
			mStartProgressWhenActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			mNeedRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			mPlaylistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			showTrackInfo = false;
		}

		Intent intent = getIntent();
		// The auto-play extra is read only on a fresh start and not after recreation, so rotating
		// the screen does not restart the track.
		if (intent != null && savedInstanceState == null) {
			mAutoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		mAutoPlayPending = false;
		// If the manager is not already loading, an expandable playlist is requested
		// asynchronously from it. Any other playlist is built directly from the four resource
		// arrays and shown at once.
		if (!Radio131251_PlaylistManager.isLoading(this)) {
			mPlaylistIsExpandable = Playlist.isExpandable(this, net.mivorio.dev260045.app515452.R.array.Radio131251_track_types, net.mivorio.dev260045.app515452.R.array.Radio131251_track_files);
			if (mPlaylistIsExpandable) {
				mNeedRefreshAction = true;
				// A max age of 0 forces a fresh load while a track-info dialog was showing or
				// pending. Otherwise a saved playlist up to one day old is accepted:
				// AlarmManager.INTERVAL_DAY is 86,400,000 ms.
				long maxAgeMillisecs = (mShowingTrackInfo || showTrackInfo) ? 0 : AlarmManager.INTERVAL_DAY;
				startPlaylistLoad(maxAgeMillisecs);
			} else {
				// This uses the same id, expand mode, repeat mode and owner as
				// loadPlaylistFromResources, so both routes yield playlists of the same identity.
				// The shuffle mode comes from the saved preference.
				Playlist.Builder pb = new Playlist.Builder(this);
				pb.id = "Radio131251/radio_playlist_515452_260045_131251";
				pb = pb.addTracks(this, net.mivorio.dev260045.app515452.R.array.Radio131251_track_files, net.mivorio.dev260045.app515452.R.array.Radio131251_track_titles, net.mivorio.dev260045.app515452.R.array.Radio131251_track_descriptions, net.mivorio.dev260045.app515452.R.array.Radio131251_track_types);
				pb.expandMode = Playlist.ExpandMode.AUTOMATIC;
				pb.shuffleMode = getPlaylistMode();
				pb.repeatMode = Playlist.RepeatMode.OFF;
				pb.ownerClassName = getClass().getName();
				playlist = pb.build();
				refreshPlaylistAdapter();
			}
		} else {
			// A load is already running, for example started by an earlier instance. On a fresh
			// start the flags are derived here; after recreation the bundle has already restored
			// them.
			if (savedInstanceState == null) {
				mPlaylistIsExpandable = Playlist.isExpandable(this, net.mivorio.dev260045.app515452.R.array.Radio131251_track_types, net.mivorio.dev260045.app515452.R.array.Radio131251_track_files);
				mNeedRefreshAction = mPlaylistIsExpandable;
			}
			// While the manager is expanding, the refresh item shows progress, or the request is
			// deferred until the menu exists.
			if (Radio131251_PlaylistManager.isExpanding(this)) updateRefreshItem();
		}

		// The hardware volume keys adjust the music stream on this screen, even when nothing is
		// playing.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadContentAd(this, (LinearLayout) findViewById(net.mivorio.dev260045.app515452.R.id.contentAdLayout));
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) mDisplayRotation = display.getRotation();
		// -1 asks applyToolbarColor to derive the text color from the toolbar theme until a
		// palette swatch arrives.
		applyToolbarColor(-1);
	}

	@Override
	protected void setContentView() {
		setContentView(net.mivorio.dev260045.app515452.R.layout.audio_main);
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(net.mivorio.dev260045.app515452.R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(net.mivorio.dev260045.app515452.R.string.Radio131251_activity_title);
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
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout) findViewById(net.mivorio.dev260045.app515452.R.id.contentAdLayout));
	}

	/**
	 * Builds the share text as title plus a parenthesised list of whichever of artist, album and
	 * year are non-empty. For example, title "Song", empty artist, album "A" and year "1999" give
	 * "Song (A, 1999)". A remote item gets its uri appended after a space. A title-less item falls
	 * back to its uri, and a null item gives an empty text. Every result is wrapped in the
	 * listening_to string.
	 */
	private String describeItem(AudioItem trackItem) {
		String text = "";
		if (trackItem != null) {
			String title = trackItem.title;
			if (title != null && title.length() > 0) {
				String artist = trackItem.artist;
				String album = trackItem.album;
				String year = trackItem.year;
				boolean showArtist = artist != null && artist.length() > 0;
				boolean showAlbum = album != null && album.length() > 0;
				boolean showYear = year != null && year.length() > 0;
				if (showArtist || showAlbum || showYear) {
					text = title + " (";
					if (showArtist) {
						text += artist;
						if (showAlbum) text += ", " + album;
						if (showYear) text += ", " + year;
					} else if (showAlbum) {
						text += album;
						if (showYear) text += ", " + year;
					} else if (showYear) {
						text += year;
					}
					text += ")";
				} else {
					text = title;
				}
				if (trackItem.isRemote()) {
					if (text.length() > 0) text += " ";
					text += trackItem.uri;
				}
			} else {
				String uri = trackItem.uri;
				if (uri != null && uri.length() > 0) {
					text = trackItem.uri;
				}
			}
		}
		return getString(net.mivorio.dev260045.app515452.R.string.listening_to, text);
	}

	@Override
	public void onItemClick(int position) {
		// Negative positions, such as RecyclerView.NO_POSITION (-1) for a row being removed, are
		// ignored.
		if (position < 0) return;
		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int itemIndex) {
		// The group id encodes the action (1 ringtone, 2 notification, 3 alarm, 4 share, 6 info)
		// and the item id carries the track index; onContextItemSelected reads both back. The
		// ringtone entry appears only on devices with telephony.
		if (playlist != null && playlist.isValidIndex(itemIndex)) {
			AudioItem trackItem = playlist.getItem(itemIndex);
			if (trackItem != null) {
				menu.setHeaderTitle(trackItem.title);
				menu.add(6/* info */, itemIndex, 0, net.mivorio.dev260045.app515452.R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(net.mivorio.dev260045.app515452.R.string.audio_context_menu_title);
			}
			if (mRingtoneAllowed && hasTelephony()) menu.add(1, itemIndex, 0, net.mivorio.dev260045.app515452.R.string.audio_context_menu_ringtone);
			if (mNotificationAllowed) menu.add(2, itemIndex, 0, net.mivorio.dev260045.app515452.R.string.audio_context_menu_notification_sound);
			if (mAlarmAllowed) menu.add(3, itemIndex, 0, net.mivorio.dev260045.app515452.R.string.audio_context_menu_alarm_sound);
			if (mShareAllowed) menu.add(4, itemIndex, 0, net.mivorio.dev260045.app515452.R.string.audio_context_menu_share);
		}
	}

	@Override
	public boolean onContextItemSelected(android.view.MenuItem menuItem) {
		Intent intent;
		AudioItem trackItem;
		// The item id is the playlist index set when the menu was built. -1 marks an item this
		// screen did not add, so it goes to the superclass.
		int itemIndex = menuItem.getItemId();
		if (itemIndex == -1) return super.onContextItemSelected(menuItem);

		switch (menuItem.getGroupId()) {
			// Setting a sound needs two grants in turn. If the app may already write system
			// settings, it moves straight to the storage permission. Otherwise the user is first
			// sent to the write-settings screen, and onActivityResult resumes with the stored id
			// and index.
			case 1/* ringtone */:
				if (mRingtoneAllowed) {
					if (canWriteSettings()) {
						ensureStoragePermission(1, itemIndex);
					} else {
						requestWriteSettingsPermission(1, itemIndex);
					}
					return true;
				}
				break;
			case 2/* notification sound */:
				if (mNotificationAllowed) {
					if (canWriteSettings()) {
						ensureStoragePermission(2, itemIndex);
					} else {
						requestWriteSettingsPermission(2, itemIndex);
					}
					return true;
				}
				break;
			case 3/* alarm sound */:
				if (mAlarmAllowed) {
					if (canWriteSettings()) {
						ensureStoragePermission(3, itemIndex);
					} else {
						requestWriteSettingsPermission(3, itemIndex);
					}
					return true;
				}
				break;
			// Sends a plain-text ACTION_SEND intent describing the track. A missing playlist or
			// item shows a toast instead, and the code then reaches the final return.
			case 4/* share */:
				if (mShareAllowed) {
					if (playlist != null) {
						trackItem = playlist.getItem(itemIndex);
						if (trackItem != null) {
							String text = describeItem(trackItem);
							if (text.length() == 0) {
								text = getString(net.mivorio.dev260045.app515452.R.string.listening_to, AppInfo.getAppName(this, mAccentColor));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
						} else {
							intent = null;
							Toast.makeText(this, net.mivorio.dev260045.app515452.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						intent = null;
						Toast.makeText(this, net.mivorio.dev260045.app515452.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
						return true;
					}
				}
				break;
			// Only the item is stored and the progress dialog opened here; onPrepareDialog for
			// dlgGetTrackInfo starts the actual lookup from mInfoTrackItem.
			case 6/* info */:
				if (playlist != null) {
					trackItem = playlist.getItem(itemIndex);
					if (trackItem != null) {
						trackItem.trackType.isLiveStream();
						mInfoTrackItem = trackItem;
						showDialog(dlgGetTrackInfo);
					}
				}
				return true;

			// Downloads a non-live track and plays it when done. The cache service receives a
			// PendingIntent wrapping a PLAY intent for this track and playlist, plus a
			// PendingIntent that reloads the playlist file. IdGenerator supplies distinct request
			// codes so the system does not merge these PendingIntents with earlier ones. The bound
			// service is called directly, or started with a DOWNLOAD intent when it is not
			// connected.
			case 11/* download for offline play */: {
				if (playlist != null) {
					trackItem = playlist.getItem(itemIndex);
					if (trackItem != null) {
						if (trackItem.isDownloadable() && !trackItem.trackType.isLiveStream()) {
							int reqId = IdGenerator.next();
							Playlist currentPlaylist = this.playlist;
							String title = trackItem.title;
							Intent playIntent = new Intent("net.mivorio.dev260045.app515452.audio.action.PLAY", null, this, AudioService.class);
							playIntent.putExtra("net.mivorio.dev260045.app515452.extra.TRACK_INDEX", itemIndex);
							playIntent.putExtra("net.mivorio.dev260045.app515452.extra.PLAYER_TYPE", 3);
							if (currentPlaylist != null) {
								playIntent.putExtra("net.mivorio.dev260045.app515452.extra.PLAYLIST_ID", currentPlaylist.id);
							}
							playIntent.putExtra("net.mivorio.dev260045.app515452.extra.PLAYLIST_MANAGER_PREFIX", Radio131251_PlaylistManager.getActionPrefix());
							if (title != null && !title.isEmpty()) {
								playIntent.putExtra("net.mivorio.dev260045.app515452.extra.TITLE", title);
							}
							Intent loadIntent = Radio131251_PlaylistManager.createLoadIntent(this, "Radio131251_playlist.json");
							playIntent.putExtra("net.mivorio.dev260045.app515452.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

							PendingIntent cacheIntent = PendingIntent.getService(this, reqId, playIntent, 0);
							if (cacheIntent != null) {
								if (mAudioCacheService != null) {
									mAudioCacheService.download(trackItem.uri, false, true, cacheIntent);
								} else {
									intent = new Intent("net.mivorio.dev260045.app515452.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra("net.mivorio.dev260045.app515452.extra.FROM_URI", trackItem.uri);
									intent.putExtra("net.mivorio.dev260045.app515452.extra.AUTOPLAY", true);
									intent.putExtra("net.mivorio.dev260045.app515452.extra.AUTOPLAY_INTENT", cacheIntent);
									startService(intent);
								}
							} else {
								Toast.makeText(this, net.mivorio.dev260045.app515452.R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
								return true;
							}
							getEventName();
							getActivityTitleForAnalytics();
							return true;
						}
					}
				}
			}
			break;

			// Same eligibility check as the download-and-play action, but it only downloads:
			// AUTOPLAY is false and no play intent is attached.
			case 12/* always keep for offline play */:
				if (playlist != null) {
					trackItem = playlist.getItem(itemIndex);
					if (trackItem != null) {
						if (trackItem.isDownloadable() && !trackItem.trackType.isLiveStream()) {
							if (mAudioCacheService != null) {
								mAudioCacheService.downloadFile(trackItem.uri);
							} else {
								intent = new Intent("net.mivorio.dev260045.app515452.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("net.mivorio.dev260045.app515452.extra.FROM_URI", trackItem.uri);
								intent.putExtra("net.mivorio.dev260045.app515452.extra.AUTOPLAY", false);
								startService(intent);
							}
							return true;
						}
					}
				}
				break;

			// Cancelling works only through the bound cache service; with no connection the code
			// breaks out of the switch.
			case 13/* cancel download */:
				if (playlist != null && mAudioCacheService != null) {
					trackItem = playlist.getItem(itemIndex);
					if (trackItem != null) {
						mAudioCacheService.cancelDownload(trackItem.uri);
						return true;
					}
				}
				break;

			case 14/* play */:
			case 15/* start */:
				playTrack(itemIndex);
				getEventName();
				getActivityTitleForAnalytics();
				return true;

			// Pause and stop act only when this row is the current track of the list the service
			// is playing. The switch cases that break instead of returning still end at the final
			// return true.
			case 16/* pause */:
				if (mAudioService != null && playlist != null &&
						playlist.isSameAs(mAudioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
					mAudioService.playerType = 3;
					mAudioService.setAutoResume(false);
					intent = new Intent(mAudioService.getPauseAction(), null, this, mAudioService.getClass());
					startService(intent);
					return true;
				}
				break;

			case 17/* stop */:
				if (mAudioService != null && playlist != null &&
						playlist.isSameAs(mAudioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
					mAudioService.playerType = 3;
					mAudioService.setAutoResume(false);
					intent = new Intent(mAudioService.getStopAction(), null, this, mAudioService.getClass());
					startService(intent);
					return true;
				}
				break;

			// For the current track of the playing list, this resets the service position and
			// clears the cached progress. For any other track only the cached progress is cleared,
			// which needs the cache service. The list is redrawn only if something was reset.
			case 18/* reset */:
				if (mAudioService != null && playlist != null) {
					boolean reset = false;
					if (playlist.isSameAs(mAudioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
						mAudioService.playerType = 3;
						mAudioService.setAutoResume(false);
						mAudioService.resetPosition();
						if (mAudioCacheService != null) {
							mAudioCacheService.setProgress2(playlist.getUri(itemIndex), 0);
						}
						reset = true;
					} else if (mAudioCacheService != null) {
						mAudioCacheService.setProgress2(playlist.getUri(itemIndex), 0);
						reset = true;
					}
					if (reset) {
						RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
						if (adapter != null) adapter.notifyDataSetChanged();
						return true;
					}
				}
				break;

			// Deletes the cached file through the bound service, or by starting the cache service
			// with a DELETE intent when it is not connected.
			case 19/* remove file */:
				if (playlist != null) {
					trackItem = playlist.getItem(itemIndex);
					if (trackItem != null) {
						if (mAudioCacheService != null) {
							mAudioCacheService.deleteCachedFile(trackItem.uri);
						} else {
							intent = new Intent("net.mivorio.dev260045.app515452.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("net.mivorio.dev260045.app515452.extra.FROM_URI", trackItem.uri);
							startService(intent);
						}
						return true;
					}
				}
				break;

			default:
				return super.onContextItemSelected(menuItem);
		}
		return true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(net.mivorio.dev260045.app515452.R.menu.radio_list_options_menu, menu);

		// When sharing is enabled the share item is pinned to the toolbar with its icon; otherwise
		// it is removed from the menu entirely.
		if (mShareMenuEnabled) {
			MenuItem item = menu.findItem(net.mivorio.dev260045.app515452.R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(net.mivorio.dev260045.app515452.R.id.share);
		}

		// The refresh item is kept only for expandable playlists. Its reference is stored so
		// updateRefreshItem and hideRefreshItem can expand or collapse it, and a progress request
		// that arrived before the menu existed is applied now.
		if (mNeedRefreshAction) {
			mRefreshItem = menu.findItem(net.mivorio.dev260045.app515452.R.id.refresh);
			if (mStartProgressWhenActionReady) updateRefreshItem();
		} else {
			mRefreshItem = null;
			menu.removeItem(net.mivorio.dev260045.app515452.R.id.refresh);
		}

		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(android.view.MenuItem menuItem) {
		Intent intent;
		Playlist.ShuffleMode mode;
		Playlist.RepeatMode repeatMode;
		boolean handled = false;
		switch (menuItem.getItemId()) {
			case net.mivorio.dev260045.app515452.R.id.goto_current_track:
				Toast.makeText(this, net.mivorio.dev260045.app515452.R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;

			// The shuffle and repeat cases store the new mode on the playlist, in the service and
			// in the preferences. The shuffle cases leave handled false, so the item is also
			// passed to the superclass.
			case net.mivorio.dev260045.app515452.R.id.shuffle_mode_off:
				mode = Playlist.ShuffleMode.SEQUENTIAL;
				setPlaylistMode(mode, null);
				break;

			case net.mivorio.dev260045.app515452.R.id.shuffle_mode_on:
				mode = Playlist.ShuffleMode.SHUFFLE;
				setPlaylistMode(mode, null);
				break;

			case net.mivorio.dev260045.app515452.R.id.repeat_mode_off:
				if (playlist != null) {
					repeatMode = Playlist.RepeatMode.OFF;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;

			case net.mivorio.dev260045.app515452.R.id.repeat_mode_single:
				if (playlist != null) {
					repeatMode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;

			case net.mivorio.dev260045.app515452.R.id.repeat_mode_all:
				if (playlist != null) {
					repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;

			// The share text comes first from the service's now-playing text when it is active,
			// skipping the no_track placeholder, with a remote item's uri appended. Otherwise it
			// describes this playlist's current item. An empty result falls back to a message
			// naming the app.
			case net.mivorio.dev260045.app515452.R.id.share:
				String text = "";
				if (mAudioService != null && mAudioService.isActive()) {
					String title = mAudioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(getString(net.mivorio.dev260045.app515452.R.string.no_track))) {
						text = getString(net.mivorio.dev260045.app515452.R.string.listening_to, title);
					}
					AudioItem item = mAudioService.getCurrentItem();
					if (item != null && item.isRemote()) {
						if (text.length() > 0) text += " ";
						text += item.uri;
					}
				} else if (playlist != null) {
					if (playlist.getCurrentIndex() != -1) text = describeItem(playlist.getCurrentItem());
				}
				if (text.length() == 0) {
					text = getString(net.mivorio.dev260045.app515452.R.string.listening_to, AppInfo.getAppName(this, mAccentColor));
				}

				intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
				startActivity(intent);
				handled = true;
				break;

			// The scroll position and player state are saved before the list is rebuilt from
			// resources, so refreshPlaylistAdapter can scroll back afterwards.
			case net.mivorio.dev260045.app515452.R.id.refresh:
				savePlaybackState();
				loadPlaylistFromResources();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;

			case net.mivorio.dev260045.app515452.R.id.stop:
				if (mAudioService != null) {
					intent = new Intent(mAudioService.getStopAction(), null, this, mAudioService.getClass());
					startService(intent);
				}
				handled = true;
				break;
		}
		return handled ? true : super.onOptionsItemSelected(menuItem);
	}

	/**
	 * A single Toast is reused, so a quick series of messages replaces the text instead of queuing
	 * several toasts. Null or empty messages show nothing.
	 */
	private void showToast(String msg) {
		if (msg != null && msg.length() > 0) {
			if (mToast == null) mToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (mToast != null) {
				mToast.setText(msg);
				mToast.show();
			}
		}
	}

	/**
	 * OK and Cancel share one listener, which tells them apart by the which argument. Back or an
	 * outside tap reaches cancelListener instead.
	 */
	private void showPermissionDialog(String msg, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this).setMessage(msg).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * The mode goes to this screen's playlist, the service's playlist and the preferences under
	 * PLAYLIST_MODE as the enum name. That saved name is what getPlaylistMode and later loaded
	 * playlists read. commit writes synchronously.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode mode, String msg) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
		}
		Playlist servicePlaylist;
		if (mAudioService != null) {
			servicePlaylist = mAudioService.getPlaylist();
		} else {
			servicePlaylist = null;
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
		}
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putString("PLAYLIST_MODE", mode.name());
				ed.commit();
			}
		}
		if (msg != null && msg.length() > 0) {
			showToast(msg);
		}
	}

	/**
	 * This mirrors setPlaylistMode, but the service receives the mode through setRepeatMode rather
	 * than through its playlist object. The mode is saved under REPEAT_MODE for getRepeatMode.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String msg) {
		if (mAudioService != null) {
			mAudioService.setRepeatMode(mode);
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
		if (msg != null && msg.length() > 0) {
			showToast(msg);
		}
	}

	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			// Hands this playlist to the service and asks it to play from the playlist's current
			// index, or from 0 when there is no playlist.
			if (id == net.mivorio.dev260045.app515452.R.id.play) {
				if (mAudioService != null) {
					mAudioService.setPlaylist(playlist);
					mAudioService.playerType = 3;
					Intent intent = new Intent(mAudioService.getPlayAction(), null, this, mAudioService.getClass());
					intent.putExtra("net.mivorio.dev260045.app515452.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("net.mivorio.dev260045.app515452.extra.PLAYER_TYPE", 3);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == net.mivorio.dev260045.app515452.R.id.pause) {
				if (mAudioService != null) {
					Intent intent = new Intent(mAudioService.getPauseAction(), null, this, mAudioService.getClass());
					startService(intent);
				}
			} else if (id == net.mivorio.dev260045.app515452.R.id.stop) {
				if (mAudioService != null) {
					Intent intent = new Intent(mAudioService.getStopAction(), null, this, mAudioService.getClass());
					startService(intent);
				}
			} else if (id == net.mivorio.dev260045.app515452.R.id.prev) {
				// While the service plays this list, previous and next are sent to the service.
				// Otherwise only the local cursor moves, and the list is redrawn to show the new
				// current row.
				if (isPlayingPlaylist()) {
					Intent intent = new Intent(mAudioService.getPreviousAction(), null, this, mAudioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
						if (adapter != null) adapter.notifyDataSetChanged();
					} else {
						Toast.makeText(this, net.mivorio.dev260045.app515452.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == net.mivorio.dev260045.app515452.R.id.next) {
				if (isPlayingPlaylist()) {
					Intent intent = new Intent(mAudioService.getNextAction(), null, this, mAudioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.next(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
						if (adapter != null) adapter.notifyDataSetChanged();
					} else {
						Toast.makeText(this, net.mivorio.dev260045.app515452.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == net.mivorio.dev260045.app515452.R.id.indicator_shuffle) {
				// Toggles between the two shuffle modes based on the saved mode and confirms the
				// change in a toast.
				if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(net.mivorio.dev260045.app515452.R.string.audio_shuffle_is_on));
				} else {
					setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(net.mivorio.dev260045.app515452.R.string.audio_shuffle_is_off));
				}
			} else if (id == net.mivorio.dev260045.app515452.R.id.indicator_repeat) {
				// The cycle goes on from the saved repeat mode: one track, all tracks, off.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(net.mivorio.dev260045.app515452.R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(net.mivorio.dev260045.app515452.R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(net.mivorio.dev260045.app515452.R.string.repeat_is_off));
						break;
				}
			}
		}
	}

	/**
	 * Always yields "radio_event": "Radio" lower-cased with "_event" appended.
	 */
	private static String getEventName() {
		return "Radio".toLowerCase() + "_event";
	}

	@Override
	protected void onStart() {
		super.onStart();
		mPlayerMode = PodcastPreferences.getPlayerMode(this);
		if (!mServiceBound && !mServiceBindRequested) {
			mServiceBindRequested = true;
			Intent intent = new Intent("net.mivorio.dev260045.app515452.audio.action.START", null, this, AudioService.class);
			intent.putExtra("net.mivorio.dev260045.app515452.extra.PLAYER_TYPE", 3);
			bindService(intent, mPlayerConnection, Context.BIND_AUTO_CREATE);
		}
		if (!mCacheBound) {
			bindService(new Intent("net.mivorio.dev260045.app515452.AudioCache.action.START", null, this, AudioCacheService.class), mCacheConnection, Context.BIND_AUTO_CREATE);
		}

		if (mAudioReceiver == null) {
			IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app515452.broadcast.STATE_CHANGED");
			filter.addAction("net.mivorio.dev260045.app515452.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("net.mivorio.dev260045.app515452.broadcast.POSITION_CHANGED");
			filter.addAction("net.mivorio.dev260045.app515452.broadcast.TRACK_CHANGED");
			filter.addAction("net.mivorio.dev260045.app515452.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			mAudioReceiver = new AudioServiceReceiver();
			if (mAudioReceiver != null) mBroadcastManager.registerReceiver(mAudioReceiver, filter);
		}

		if (mRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app515452.SetRingtoneService.RINGTONE_SET");
			filter.addAction("net.mivorio.dev260045.app515452.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			mRingtoneReceiver = new SetRingtoneReceiver();
			if (mRingtoneReceiver != null) mBroadcastManager.registerReceiver(mRingtoneReceiver, filter);
		}

		if (mPlaylistReceiver == null) {
			IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app515452.Radio131251.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("net.mivorio.dev260045.app515452.Radio131251.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("net.mivorio.dev260045.app515452.Radio131251.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("net.mivorio.dev260045.app515452.Radio131251.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("net.mivorio.dev260045.app515452.Radio131251.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			mPlaylistReceiver = new PlaylistManagerReceiver();
			if (mPlaylistReceiver != null) mBroadcastManager.registerReceiver(mPlaylistReceiver, filter);
		}

		updateNowPlaying();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onRestart() {
		// Coming back to an expandable playlist, the screen rereads the manager's status. An
		// EXPANDED status rebuilds the list from resources, and a SAVED status reloads the saved
		// file if it is under a day old.
		super.onRestart();
		if (mPlaylistIsExpandable) {
			AdManager.onActivityRestart();
			PlaylistStatus status = Radio131251_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				loadPlaylistFromResources();
			} else if (status == PlaylistStatus.SAVED) {
				startPlaylistLoad(AlarmManager.INTERVAL_DAY);
			}
		}
	}

	@Override
	protected void onStop() {
		// The playlist is saved unless a save is already running. The sync task is cancelled, and
		// both services and all receivers are released.
		super.onStop();
		if (mPlaylistIsExpandable && !Radio131251_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}
		if (mCacheSyncTask != null) {
			mCacheSyncTask.cancel(true);
			mCacheSyncTask = null;
		}
		if (mServiceBound) {
			unbindService(mPlayerConnection);
			mServiceBound = false;
			mServiceBindRequested = false;
		}
		if (mCacheBound) {
			unbindService(mCacheConnection);
			mCacheBound = false;
		}
		if (mAudioReceiver != null) {
			mBroadcastManager.unregisterReceiver(mAudioReceiver);
			mAudioReceiver = null;
		}
		if (mRingtoneReceiver != null) {
			mBroadcastManager.unregisterReceiver(mRingtoneReceiver);
			mRingtoneReceiver = null;
		}
		if (mPlaylistReceiver != null) {
			mBroadcastManager.unregisterReceiver(mPlaylistReceiver);
			mPlaylistReceiver = null;
		}
		// Clearing mTrackTitleView makes the next updateNowPlaying look the view up again and
		// rewrite the title from the service.
		mTrackTitleView = null;
		mSeekBar = null;
		hideRefreshItem();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The scroll position and player state are saved on every pause, so the last values
		// survive even if the process is killed afterwards.
		savePlaybackState();
		mConfigChanging = false;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the activity is being recreated for a configuration change; onPause clears
		// the flag again.
		mConfigChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The live scroll offset is read from the dialog view only while the info dialog is
		// showing; otherwise the last stored offset is not written. The keys match those read back
		// in onCreate.
		if (mInfoTrackItem != null) outState.putParcelable("GettingTrackInfo", mInfoTrackItem);
		outState.putString("LastBad7Html", mLastBadHtml);
		outState.putBoolean("ShowingTrackInfo", mShowingTrackInfo);
		if (mShowingTrackInfo && mTrackInfoView != null) {
			View scrollView = mTrackInfoView.findViewById(net.mivorio.dev260045.app515452.R.id.scrollview);
			if (scrollView != null) {
				mTrackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", mTrackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", mTrackInfoTitle);
		outState.putString("TrackInfoAlbum", mTrackInfoAlbum);
		outState.putString("TrackInfoArtist", mTrackInfoArtist);
		outState.putString("TrackInfoYear", mTrackInfoYear);
		outState.putString("TrackInfoShoutcast", mTrackInfoShoutcast);
		outState.putString("TrackInfoDescription", mTrackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", mStartProgressWhenActionReady);
		outState.putBoolean("NeedRefreshAction", mNeedRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", mPlaylistIsExpandable);
		outState.putString("StatusText", mStatusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onDestroy() {
		// Any running info lookup is cancelled, and the blink timer stopped, before the activity
		// goes away.
		if (mTrackInfoTask != null) {
			mTrackInfoTask.cancel(true);
			mTrackInfoTask = null;
		}
		mInfoTrackItem = null;
		mAudioService = null;
		if (mBlinkTimer != null) {
			mBlinkTimer.stop();
		}
		super.onDestroy();
	}

	@Override
	protected boolean isParentReachable() {
		return sParentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * State of the track-info dialog. It lives in fields so onPrepareDialog can redraw it and the
	 * bundle can carry it across recreation.
	 */
	boolean mShowingTrackInfo;
	String mTrackInfoTitle;
	String mTrackInfoArtist;
	String mTrackInfoAlbum;
	String mTrackInfoYear;
	String mTrackInfoShoutcast;
	String mTrackInfoDescription;
	int mTrackInfoScrollY;
	TrackInfoTask mTrackInfoTask;

	/**
	 * Ids passed to showDialog/removeDialog: dlgTrackInfo is the result dialog, dlgGetTrackInfo
	 * the progress dialog shown while a lookup runs.
	 */
	private static final int dlgTrackInfo = 2;
	private static final int dlgGetTrackInfo = 3;

	@Override
	protected Dialog onCreateDialog(int id) {
		LayoutInflater factory;
		AlertDialog.Builder builder;

		switch (id) {
			case dlgTrackInfo:
				factory = LayoutInflater.from(this);
				// The inflated view is kept in mTrackInfoView, because onPrepareDialog fills its
				// fields and onSaveInstanceState reads its scroll offset.
				View infoView = factory.inflate(net.mivorio.dev260045.app515452.R.layout.audio_track_info, null);
				mTrackInfoView = infoView;
				builder = new AlertDialog.Builder(this)
						.setTitle(net.mivorio.dev260045.app515452.R.string.track_info_dialog_title)
						.setView(infoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								// Closing the dialog clears mShowingTrackInfo, so it is neither
								// saved nor reopened after recreation.
								mShowingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								mShowingTrackInfo = false;
							}
						});
				return builder.create();
			case dlgGetTrackInfo:
				ProgressDialog pd = new ProgressDialog(this);
				pd.setMessage(getString(net.mivorio.dev260045.app515452.R.string.getting_track_info));
				pd.setIndeterminate(true);
				// Cancelling the progress dialog aborts the lookup and drops the item.
				// removeDialog makes the next showDialog build a fresh dialog.
				pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (mTrackInfoTask != null) {
							mTrackInfoTask.cancel(true);
							mTrackInfoTask = null;
							mInfoTrackItem = null;
							removeDialog(dlgGetTrackInfo);
						}
					}
				});
				return pd;
		}
		return super.onCreateDialog(id);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		View titleView, lineView;
		ScrollView scrollView;
		TextView textView;

		switch (id) {
			case dlgTrackInfo:
				// Each optional field (artist, album, year, stream status, description) shows its
				// heading, divider and text only when the value is non-empty, and hides all three
				// otherwise. The title always shows, using track_has_no_title as its fallback.
				if (mShowingTrackInfo && mTrackInfoView != null) {
					textView = (TextView) mTrackInfoView.findViewById(net.mivorio.dev260045.app515452.R.id.title_text);
					if (textView != null) textView.setText((mTrackInfoTitle != null && mTrackInfoTitle.length() > 0) ? mTrackInfoTitle : getString(net.mivorio.dev260045.app515452.R.string.track_has_no_title));
					titleView = mTrackInfoView.findViewById(net.mivorio.dev260045.app515452.R.id.artist_heading);
					lineView = mTrackInfoView.findViewById(net.mivorio.dev260045.app515452.R.id.artist_line);
					textView = (TextView) mTrackInfoView.findViewById(net.mivorio.dev260045.app515452.R.id.artist_text);
					if (mTrackInfoArtist != null && mTrackInfoArtist.length() > 0) {
						if (titleView != null) titleView.setVisibility(View.VISIBLE);
						if (lineView != null) lineView.setVisibility(View.VISIBLE);
						if (textView != null) {
							textView.setText(mTrackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (titleView != null) titleView.setVisibility(View.GONE);
						if (lineView != null) lineView.setVisibility(View.GONE);
						if (textView != null) textView.setVisibility(View.GONE);
					}

					titleView = mTrackInfoView.findViewById(net.mivorio.dev260045.app515452.R.id.album_heading);
					lineView = mTrackInfoView.findViewById(net.mivorio.dev260045.app515452.R.id.album_line);
					textView = (TextView) mTrackInfoView.findViewById(net.mivorio.dev260045.app515452.R.id.album_text);
					if (mTrackInfoAlbum != null && mTrackInfoAlbum.length() > 0) {
						if (titleView != null) titleView.setVisibility(View.VISIBLE);
						if (lineView != null) lineView.setVisibility(View.VISIBLE);
						if (textView != null) {
							textView.setText(mTrackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (titleView != null) titleView.setVisibility(View.GONE);
						if (lineView != null) lineView.setVisibility(View.GONE);
						if (textView != null) textView.setVisibility(View.GONE);
					}

					titleView = mTrackInfoView.findViewById(net.mivorio.dev260045.app515452.R.id.year_heading);
					lineView = mTrackInfoView.findViewById(net.mivorio.dev260045.app515452.R.id.year_line);
					textView = (TextView) mTrackInfoView.findViewById(net.mivorio.dev260045.app515452.R.id.year_text);
					if (mTrackInfoYear != null && mTrackInfoYear.length() > 0) {
						if (titleView != null) titleView.setVisibility(View.VISIBLE);
						if (lineView != null) lineView.setVisibility(View.VISIBLE);
						if (textView != null) {
							textView.setText(mTrackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (titleView != null) titleView.setVisibility(View.GONE);
						if (lineView != null) lineView.setVisibility(View.GONE);
						if (textView != null) textView.setVisibility(View.GONE);
					}

					titleView = mTrackInfoView.findViewById(net.mivorio.dev260045.app515452.R.id.shoutcast_heading);
					lineView = mTrackInfoView.findViewById(net.mivorio.dev260045.app515452.R.id.shoutcast_line);
					textView = (TextView) mTrackInfoView.findViewById(net.mivorio.dev260045.app515452.R.id.shoutcast_text);
					if (mTrackInfoShoutcast != null && mTrackInfoShoutcast.length() > 0) {
						if (titleView != null) titleView.setVisibility(View.VISIBLE);
						if (lineView != null) lineView.setVisibility(View.VISIBLE);
						if (textView != null) {
							textView.setText(mTrackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (titleView != null) titleView.setVisibility(View.GONE);
						if (lineView != null) lineView.setVisibility(View.GONE);
						if (textView != null) textView.setVisibility(View.GONE);
					}

					titleView = mTrackInfoView.findViewById(net.mivorio.dev260045.app515452.R.id.description_heading);
					lineView = mTrackInfoView.findViewById(net.mivorio.dev260045.app515452.R.id.description_line);
					textView = (TextView) mTrackInfoView.findViewById(net.mivorio.dev260045.app515452.R.id.description_text);
					if (mTrackInfoDescription != null && mTrackInfoDescription.length() > 0) {
						if (titleView != null) titleView.setVisibility(View.VISIBLE);
						if (lineView != null) lineView.setVisibility(View.VISIBLE);
						if (textView != null) {
							textView.setText(mTrackInfoDescription);
							textView.setVisibility(View.VISIBLE);
							scrollView = (ScrollView) mTrackInfoView.findViewById(net.mivorio.dev260045.app515452.R.id.scrollview);
							if (scrollView != null) {
								// The scroll restore is posted so it runs after the dialog has
								// laid out the new text; scrolling earlier would be clamped to the
								// old content height.
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, mTrackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (titleView != null) titleView.setVisibility(View.GONE);
						if (lineView != null) lineView.setVisibility(View.GONE);
						if (textView != null) textView.setVisibility(View.GONE);
					}
				}
				break;
			case dlgGetTrackInfo:
				// A live stream is queried with a StreamInfoTask, unless its url equals
				// mLastBadHtml, in which case empty station info is shown at once. Other tracks
				// get a tag lookup from an asset or a file, and the task is kept in mTrackInfoTask
				// so it can be cancelled.
				final AudioItem item = mInfoTrackItem;
				if (item != null) {
					if (item.trackType.isLiveStream()) {
						if (isNewTrackUrl(item.uri)) {
							mInfoTrackItem = item;
							// The screen's own listener stays; Radio131251StreamInfoListener, which
							// also marks a failed lookup, is used.
							StreamInfoTaskReceiver callback = new StreamInfoTaskReceiver() {
								@Override
								public void onComplete(StreamInfoTask task, StationInfo stationInfo) {
									showTrackInfo(item, stationInfo);
								}

								@Override
								public void onError(StreamInfoTask task) {
								}
							};
							StreamInfoTask streamTask = new StreamInfoTask(new Radio131251StreamInfoListener(this, item));
							mTrackInfoTask = streamTask;
							streamTask.execute(new String[]{item.uri});
						} else {
							showTrackInfo(item, StationInfo.empty());
						}
					} else {
						mInfoTrackItem = item;
						// The screen's own listener stays; Radio131251TrackInfoLoadedCallback,
						// which reads the tags into the dialog, is used.
						StreamInfoTaskReceiver callback = new StreamInfoTaskReceiver() {
							@Override
							public void onComplete(StreamInfoTask task, StationInfo stationInfo) {
								showTrackInfo(item, stationInfo);
							}

							@Override
							public void onError(StreamInfoTask task) {
							}
						};
						MetadataReceiver tagReceiver = new Radio131251TrackInfoLoadedCallback(this, item);
						if (item.isAsset()) {
							AssetInfoTask assetTask = new AssetInfoTask(tagReceiver);
							mTrackInfoTask = assetTask;
							try {
								String path = item.uri;
								// An asset path is prefixed with the playlist folder when there is
								// one; for example folder "audio" and uri "a.mp3" open
								// "audio/a.mp3".
								String audioFolder = playlist != null ? playlist.folder : null;
								if (audioFolder != null && !"".equals(audioFolder)) path = audioFolder + "/" + path;
								AssetFileDescriptor afd = getAssets().openFd(path);
								assetTask.execute(new AssetFileDescriptor[]{afd});
							} catch (IOException e) {
								e.printStackTrace();
								mTrackInfoTask = null;
								mInfoTrackItem = null;
								if (mHandler != null) {
									mHandler.post(new Runnable() {
										@Override
										public void run() {
											showTrackInfo(item, StationInfo.empty());
										}
									});
								}
								return;
							}
						} else {
							MetadataTask fileTask = new MetadataTask(tagReceiver);
							mTrackInfoTask = fileTask;
							fileTask.execute(new String[]{item.uri});
						}
					}
				} else {
					// With no item to look up, the error runnable is posted so it runs after this
					// preparation step has finished.
					if (mHandler != null) {
						// The screen's own runnable stays; Radio131251TrackInfoErrorRunnable, which
						// also tells the user, is used.
						Runnable dismiss = new Runnable() {
							@Override
							public void run() {
								removeDialog(dlgGetTrackInfo);
							}
						};
						mHandler.post(new Radio131251TrackInfoErrorRunnable(this));
					}
				}
				break;
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1:
				// The request code is the permission id 1, 2 or 3 that ensureStoragePermission
				// passed. Only the first grant result is checked, since a single permission was
				// requested.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(mRequestedTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(mRequestedTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(mRequestedTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// The pending request is cleared whatever the outcome, so a later grant cannot act on a
		// stale track index.
		mRequestedPermission = -1;
		mRequestedTrackIndex = -1;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The write-settings screen reports nothing useful in its result, so the permission is
		// checked again directly. On success the flow continues to the storage permission;
		// otherwise the pending request is dropped.
		if (requestCode == PERMISSION_REQUEST_CODE) {
			if (canWriteSettings()) {
				if (mRequestedPermission != -1 && mRequestedTrackIndex != -1) {
					ensureStoragePermission(mRequestedPermission, mRequestedTrackIndex);
				}
			} else {
				mRequestedPermission = -1;
				mRequestedTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private void ensureStoragePermission(int permissionId, int trackIndex) {
		mRequestedPermission = permissionId;
		mRequestedTrackIndex = trackIndex;
		// Without storage permission, the user sees either the rationale dialog, whose OK button
		// requests the permission, or a direct request with the permission id as the request code.
		// With permission already granted, the sound is set at once and the pending request is
		// cleared.
		if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String msg = getString(net.mivorio.dev260045.app515452.R.string.file_save_permission_request);
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Radio131251.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, mRequestedPermission);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								mRequestedPermission = -1;
								mRequestedTrackIndex = -1;
								break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						mRequestedPermission = -1;
						mRequestedTrackIndex = -1;
					}
				};
				showPermissionDialog(msg, listener, cancelListener);
			} else {
				ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionId);
			}
		} else {
			switch (permissionId) {
				case 1:
					setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
			}
			mRequestedPermission = -1;
			mRequestedTrackIndex = -1;
		}
	}

	/**
	 * The load runs in the playlist manager service. Its answer arrives as a PLAYLIST_LOADED or
	 * PLAYLIST_NOT_LOADED broadcast for PlaylistManagerReceiver.
	 */
	private void startPlaylistLoad(long maxAgeMillisecs) {
		Intent intent = new Intent("net.mivorio.dev260045.app515452.Radio131251.PlaylistManager.action.LOAD", null, this, Radio131251_PlaylistManager.class);
		intent.putExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.FILENAME", "Radio131251_playlist.json");
		intent.putExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
		startService(intent);
	}

	/**
	 * The current index is set first so the adapter and the service agree on the row. The rest
	 * needs both an adapter item and a connected service; otherwise only the index changes.
	 */
	private void playTrack(int index) {
		if (playlist != null) playlist.setCurrentIndex(index);
		PlaylistAdapter playlistAdapter = (PlaylistAdapter) mRecyclerView.getAdapter();
		AudioItem item = playlistAdapter != null ? (AudioItem) playlistAdapter.getItem(index) : null;
		if (item != null && mAudioService != null) {
			mAudioService.setPlaylist(playlist);
			mAudioService.playerType = 3;
			mAudioService.setAutoResume(false);
			Intent intent = new Intent(mAudioService.getPlayAction(), null, this, mAudioService.getClass());
			intent.putExtra("net.mivorio.dev260045.app515452.extra.TRACK_INDEX", index);
			startService(intent);
			// Nulling the title view makes updateNowPlaying write the new track's title. If the
			// service is not bound yet, it is bound with the same intent and onServiceConnected
			// refreshes the controls.
			mTrackTitleView = null;
			if (!mServiceBound) {
				mServiceBindRequested = true;
				bindService(intent, mPlayerConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateNowPlaying();
			}
		}
	}

	/**
	 * Only the three RingtoneManager types used by setRingtone are accepted; any other value
	 * throws IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int type) {
		switch (type) {
			case RingtoneManager.TYPE_ALARM:
				return getString(net.mivorio.dev260045.app515452.R.string.alarm_sound);
			case RingtoneManager.TYPE_NOTIFICATION:
				return getString(net.mivorio.dev260045.app515452.R.string.notification_sound);
			case RingtoneManager.TYPE_RINGTONE:
				return getString(net.mivorio.dev260045.app515452.R.string.ringtone);
		}
		throw new IllegalArgumentException("Invalid type: " + type);
	}

	private void setRingtone(int playlistIndex, int ringtoneType) {
		// Checks run in order: external storage mounted, valid index with an item, not a live
		// stream, and telephony present. The telephony check applies only to TYPE_RINGTONE. The
		// item, folder and type then go to SetRingtoneService, which reports back through the
		// broadcasts SetRingtoneReceiver listens for.
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			Toast.makeText(this, getString(net.mivorio.dev260045.app515452.R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
			return;
		}

		AudioItem trackItem = null;
		if (playlist != null) {
			if (playlist.isValidIndex(playlistIndex)) {
				trackItem = playlist.getItem(playlistIndex);
			}
			if (trackItem != null) {
				if (trackItem.trackType.isLiveStream()) {
					Toast.makeText(this, getString(net.mivorio.dev260045.app515452.R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					return;
				}
				if (hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("net.mivorio.dev260045.app515452.SetRingtoneService.AUDIO_ITEM", trackItem);
					intent.putExtra("net.mivorio.dev260045.app515452.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("net.mivorio.dev260045.app515452.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(intent);
				} else {
					Toast.makeText(this, net.mivorio.dev260045.app515452.R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, net.mivorio.dev260045.app515452.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, net.mivorio.dev260045.app515452.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Request code for the write-settings screen started with startActivityForResult; it is kept
	 * apart from the permission ids 1 to 3.
	 */
	private static final int PERMISSION_REQUEST_CODE = 50;

	private void setCurrentTime(String elapsedTime) {
		if (mCurrentTimeView == null) mCurrentTimeView = (TextView) findViewById(net.mivorio.dev260045.app515452.R.id.time_current);
		if (mCurrentTimeView != null) mCurrentTimeView.setText(elapsedTime);
	}

	private void setTrackTitle(String title) {
		// The text is stored as well, because the bundle saves it and AudioServiceReceiver
		// compares it with the no_track placeholder.
		mStatusText = title;
		if (mTrackTitleView == null) mTrackTitleView = (TextView) findViewById(net.mivorio.dev260045.app515452.R.id.track_title);
		if (mTrackTitleView != null) mTrackTitleView.setText(title);
	}

	// The steps of a finished lookup, as the helpers take them.
	void clearTrackInfoTask() {
		mTrackInfoTask = null;
	}

	void clearInfoTrackItem() {
		mInfoTrackItem = null;
	}

	void resetTrackInfoScroll() {
		mTrackInfoScrollY = 0;
	}

	void showTrackInfo(AudioItem item, StationInfo stationInfo) {
		// The task and item are cleared at once, while the dialog work is posted to the UI thread.
		// The title gets the stream's current song after two line separators; for example
		// "Station" and "Tune" give "Station", a blank line, then "Tune". The stream block lists
		// online status, listeners, peak, maximum and bitrate. Artist, album and year are blanked
		// on this path.
		mTrackInfoTask = null;
		mInfoTrackItem = null;
		if (mHandler != null) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(dlgGetTrackInfo);
					String shoutcast = "";
					if (stationInfo != null && stationInfo != StationInfo.empty()) {
						String lf = System.getProperty("line.separator");

						mTrackInfoTitle = (stationInfo.getSongTitle().length() > 0) ? item.title + lf + lf + stationInfo.getSongTitle() : item.title;
						shoutcast = getString(stationInfo.serverStatus != 0 ? net.mivorio.dev260045.app515452.R.string.metadata_status_online
								: net.mivorio.dev260045.app515452.R.string.metadata_status_offline
						) +
								lf + getString(net.mivorio.dev260045.app515452.R.string.metadata_current_listeners, stationInfo.currentListeners, stationInfo.uniqueListeners) +
								lf + getString(net.mivorio.dev260045.app515452.R.string.metadata_peak_listeners, stationInfo.peakListeners) +
								lf + getString(net.mivorio.dev260045.app515452.R.string.metadata_max_listeners, stationInfo.maxListeners) +
								lf + getString(net.mivorio.dev260045.app515452.R.string.metadata_bitrate, stationInfo.bitrate);
					} else {
						mTrackInfoTitle = item.title;
					}
					mTrackInfoShoutcast = shoutcast;
					mTrackInfoArtist = "";
					mTrackInfoAlbum = "";
					mTrackInfoYear = "";
					mTrackInfoDescription = item.description;
					mTrackInfoScrollY = 0;
					mShowingTrackInfo = true;
					showDialog(dlgTrackInfo);

					// The result is ignored; it only reads mLastBadHtml and changes nothing.
					isNewTrackUrl(item.uri);
				}
			});
		}
	}

	private View mTrackInfoView;

	/**
	 * Exactly one of play and pause is visible. Pause shows only while the service is playing this
	 * screen's list.
	 */
	private void updatePlayButtons(boolean isPlaying) {
		boolean showPause = isPlaying && isPlayingPlaylist();
		if (mPlayButton == null) mPlayButton = (ImageButton) findViewById(net.mivorio.dev260045.app515452.R.id.play);
		if (mPlayButton != null) {
			if (showPause) {
				mPlayButton.setVisibility(View.GONE);
			} else {
				mPlayButton.setVisibility(View.VISIBLE);
			}
		}
		if (mPauseButton == null) mPauseButton = (ImageButton) findViewById(net.mivorio.dev260045.app515452.R.id.pause);
		if (mPauseButton != null) {
			if (showPause) {
				mPauseButton.setVisibility(View.VISIBLE);
			} else {
				mPauseButton.setVisibility(View.GONE);
			}
		}
	}

	private int mDisplayRotation = -1;
	/**
	 * Volatile, so a value written on another thread is seen by the UI thread. isNewTrackUrl
	 * compares stream urls against it.
	 */
	volatile String mLastBadHtml;

	private boolean isNewTrackUrl(String url) {
		return (url != null && !url.equals(mLastBadHtml));
	}

	private ServiceConnection mPlayerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// The binder is unwrapped through ServiceBinder's serviceRef. The UI is refreshed, and
			// the blink starts if this list is paused.
			mAudioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			mServiceBound = true;
			updateNowPlaying();
			if (mAudioService != null) {
				if (isPlayingPlaylist()) {
					if (mAudioService.getState() == AudioService.PlaybackState.Paused) {
						if (mBlinkTimer != null) {
							mBlinkTimer.start();
						}
					}
				}
			}

			// If the service already plays the same list, the activity adopts the service's
			// Playlist object, so both share one current index and the adapter shows it. If the
			// service has no list or an empty one, it receives this screen's list. Then any
			// pending auto-play runs exactly once.
			if (playlist != null && mAudioService != null) {
				Playlist servicePlaylist = mAudioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.isSameAs(servicePlaylist)) {
						playlist = servicePlaylist;
						mAudioService.playerType = 3;
						mAudioService.setAutoResume(false);
						PlaylistAdapter adapter = (PlaylistAdapter) mRecyclerView.getAdapter();
						if (adapter != null) adapter.setPlaylist(servicePlaylist);
					}
				} else {
					mAudioService.setPlaylist(playlist);
					mAudioService.playerType = 3;
					mAudioService.setAutoResume(false);
				}
				if (mAutoPlayTrack >= 0) {
					playTrack(mAutoPlayTrack);
					mAutoPlayTrack = -1;
					mAutoPlayPending = false;
				} else if (mAutoPlayPending) {
					playTrack(0);
					mAutoPlayPending = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			// Only the bound flag is cleared; mAudioService keeps its last reference.
			mServiceBound = false;
		}
	};

	private ServiceConnection mCacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			mAudioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			mCacheBound = true;
			// The cache switches to the shared cache file, then merges in this screen's own file,
			// before the sync task reconciles it with the list.
			mAudioCacheService.switchFile("audio_cache.dat");
			mAudioCacheService.mergeFile("Radio131251_cache.dat");
			startCacheSync();
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			mCacheBound = false;
			mCacheHandle = null;
		}
	};

	private AudioService mAudioService;
	private AudioCacheApi mCacheHandle;
	/**
	 * Polls the position once a second. It reschedules itself only while the service is playing,
	 * so a pause or stop ends the loop. A position of -1 shows 0:00. It posts through whichever
	 * view exists, the seek bar or else the time view.
	 */
	private Runnable mProgressUpdater = new Runnable() {
		@Override
		public void run() {
			if (mAudioService != null) {
				if (mSeekBar != null) {
					int pos = mAudioService.getPosition();
					if (pos != -1) {
						mSeekBar.setProgress(pos);
						setCurrentTime(TimeFormatter.format(pos));
					} else {
						mSeekBar.setProgress(pos);
						setCurrentTime("0:00");
					}
					if (mAudioService.isPlaying()) {
						mSeekBar.postDelayed(mProgressUpdater, 1000);
					}
				} else {
					int pos = mAudioService.getPosition();
					if (pos != -1) {
						setCurrentTime(TimeFormatter.format(pos));
					} else {
						setCurrentTime("0:00");
					}
					if (mAudioService.isPlaying()) {
						mCurrentTimeView.postDelayed(mProgressUpdater, 1000);
					}
				}
			}
		}
	};

	private void savePlaylist() {
		Intent intent = new Intent("net.mivorio.dev260045.app515452.Radio131251.PlaylistManager.action.SAVE", null, this, Radio131251_PlaylistManager.class);
		intent.putExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.FILENAME", "Radio131251_playlist.json");
		// The intent carries only the file name; the playlist itself goes to the manager through
		// its static current playlist, which must be set before the service starts.
		Radio131251_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void loadPlaylistFromResources() {
		Intent intent = new Intent("net.mivorio.dev260045.app515452.Radio131251.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio131251_PlaylistManager.class);
		// The manager receives an empty playlist with this screen's id and modes, plus the
		// resource-array ids to fill it from. SAVE_AFTER_EXPANDING makes it write the file, so the
		// EXPANDED handler does not save again.
		Playlist.Builder pb = new Playlist.Builder(this);
		pb.id = "Radio131251/radio_playlist_515452_260045_131251";
		pb.expandMode = Playlist.ExpandMode.AUTOMATIC;
		pb.shuffleMode = getPlaylistMode();
		pb.repeatMode = Playlist.RepeatMode.OFF;
		pb.ownerClassName = getClass().getName();
		Radio131251_PlaylistManager.setCurrentPlaylist(pb.build());
		intent.putExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.FILES_RES_ID", net.mivorio.dev260045.app515452.R.array.Radio131251_track_files);
		intent.putExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.TITLES_RES_ID", net.mivorio.dev260045.app515452.R.array.Radio131251_track_titles);
		intent.putExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.DESCRIPTIONS_RES_ID", net.mivorio.dev260045.app515452.R.array.Radio131251_track_descriptions);
		intent.putExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.TRACK_TYPES_RES_ID", net.mivorio.dev260045.app515452.R.array.Radio131251_track_types);
		intent.putExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.FILENAME", "Radio131251_playlist.json");
		intent.putExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		updateRefreshItem();
	}

	private void refreshPlaylistAdapter() {
		if (mRecyclerView == null) return;

		// The adapter is created on first use and receives the new playlist afterwards; each
		// refresh also restarts the cache sync.
		if (mRecyclerView.getAdapter() == null) {
			mRecyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio131251));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) mRecyclerView.getAdapter();
			if (adapter != null) adapter.setPlaylist(playlist);
		}
		startCacheSync();

		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			// Scrolls back to the first fully visible row that savePlaybackState stored, or to the
			// top when none was stored.
			int position = prefs.getInt("listIndex", 0);
			if (mLayoutManager != null) mLayoutManager.scrollToPosition(position);
		}

		// Auto-play starts only if the service is stopped, or paused on a different list, so a
		// session of this list is not interrupted. Example: the service is paused on this same
		// list, so nothing plays, yet mAutoPlayTrack still resets to -1. With nothing pending, the
		// method returns early.
		if (playlist != null && mAudioService != null) {
			if (mAutoPlayTrack >= 0) {
				boolean playlistsMatch = playlist.isSameAs(mAudioService.getPlaylist());
				if (mAudioService.isStopped() || (mAudioService.isPaused() && !playlistsMatch)) {
					playTrack(mAutoPlayTrack);
				}
				mAutoPlayTrack = -1;
			} else if (mAutoPlayPending) {
				boolean playlistsMatch = playlist.isSameAs(mAudioService.getPlaylist());
				if (mAudioService.isStopped() || (mAudioService.isPaused() && !playlistsMatch)) {
					playTrack(0);
				}
			} else {
				return;
			}
			mAutoPlayPending = false;
		}
	}

	/**
	 * Brings the cache records in line with the list, once both the list and the cache service are
	 * there.
	 */
	private void startCacheSync() {
		if (playlist != null && mAudioCacheService != null) {
			// The previous sync is cancelled first, so only the newest task reports changes.
			if (mCacheSyncTask != null) {
				mCacheSyncTask.cancel(true);
			}
			mCacheSyncTask = new CacheSyncTask();
			mCacheSyncTask.activity = this;
			mCacheSyncTask.execute();
		}
	}

	private void savePlaybackState() {
		if (mLayoutManager != null) {
			// The first fully visible row is stored, with NO_POSITION (an empty or unlaid list)
			// saved as 0. The player state and current index are stored alongside in the
			// activity-private preferences.
			int index = mLayoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == RecyclerView.NO_POSITION) index = 0;
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor ed = prefs.edit();
				if (ed != null) {
					ed.putInt("listIndex", index);
					if (playlist != null) {
						ed.putString("playerState", playlist.playerState.name());
						ed.putInt("currentTrack", playlist.getCurrentIndex());
					}
					ed.commit();
				}
			}
		}
	}

	/**
	 * The mode that setPlaylistMode saved under PLAYLIST_MODE; without one, the playlist's, then
	 * the service's, then SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getPlaylistMode() {
		String savedMode = getPrefs().getString("PLAYLIST_MODE", null);
		// Enum.valueOf throws IllegalArgumentException if the stored name no longer matches a
		// constant.
		Playlist.ShuffleMode mode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (mAudioService != null) {
				mode = mAudioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	/** The mode that setRepeatMode saved under REPEAT_MODE, or OFF. */
	private Playlist.RepeatMode getRepeatMode() {
		String savedMode = getPrefs().getString("REPEAT_MODE", null);
		return savedMode != null ? Playlist.RepeatMode.valueOf(savedMode) : Playlist.RepeatMode.OFF;
	}

	/**
	 * A named file shared under the AudioActivity key, unlike getPreferences(MODE_PRIVATE), which
	 * is private to this activity and holds the list position.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("net.mivorio.dev260045.app515452.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * True only when the service is connected and its playlist is the same as this screen's. The
	 * receivers and buttons use it to tell whether the service is acting for this list.
	 */
	private boolean isPlayingPlaylist() {
		return mAudioService != null && playlist != null && playlist.isSameAs(mAudioService.getPlaylist());
	}

	private boolean hasTelephony() {
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A null TelephonyManager counts as having telephony; only PHONE_TYPE_NONE rules it out.
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	// Hands the new playlist to the service, carrying over its current track and playback state
	private void syncServicePlaylist(Playlist playlist) {
		if (mAudioService != null && playlist != null) {
			Playlist servicePlaylist = mAudioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.ensureInitialized();
				// When the service's list does not match but is the same list, its current track
				// is located in the new list. The service's index is used if it still points at
				// the playing item; otherwise the item is searched for, then its uri. Example: the
				// service sits at index 3 but the playing item is now at 5, so indexOf gives 5 and
				// that row becomes current.
				if (!servicePlaylist.matches(this.playlist)) {
					if (!servicePlaylist.isSameAs(playlist)) {
						return;
					}
					int i = servicePlaylist.getCurrentIndex();
					if (i == -1 || !AudioItem.areSame(servicePlaylist.getItem(i), mAudioService.getCurrentItem())) {
						AudioItem item = mAudioService.getCurrentItem();
						if (item != null) {
							i = playlist.indexOf(item);
							if (i == -1) {
								i = playlist.indexOf(item.uri);
							}
						} else {
							i = -1;
						}
					}
					if (playlist.isValidIndex(i)) {
						playlist.setCurrentIndex(i);
					}
				}
				// The new list takes over the service's playback state before replacing the
				// service's list, so the adapter shows the same state afterwards.
				playlist.playerState = mAudioService.getState();
			}
			mAudioService.setPlaylist(playlist);
			mAudioService.playerType = 3;
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("net.mivorio.dev260045.app515452.Radio131251.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// This is computed before playlist is replaced, because it asks whether the
				// service was playing the old list; after the swap the comparison would always be
				// against the new one.
				boolean keepPlaylist = mAudioService != null && (mAudioService.getPlaylist() == null || mAudioService.getPlaylist().isSameAs(playlist));
				// Loaded playlists take the saved repeat and shuffle modes.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				// The saved modes are read before the playlist is swapped, because getPlaylistMode
				// falls back to the current playlist's mode when nothing is saved.
				Playlist.ShuffleMode shuffleMode = Radio131251.this.getPlaylistMode();
				Playlist newPlaylist = Radio131251_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistAdapter();
					// The freshly loaded list is written straight back, and the blink resumes if
					// the service is paused on it.
					savePlaylist();
					if (keepPlaylist) {
						mAudioService.setPlaylist(playlist);
						mAudioService.playerType = 3;
					}
					updateNowPlaying();

					if (mAudioService != null && isPlayingPlaylist() && mAudioService.getState() == AudioService.PlaybackState.Paused) {
						if (mBlinkTimer != null) {
							mBlinkTimer.start();
						}
					}
				}
			} else if ("net.mivorio.dev260045.app515452.Radio131251.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No usable saved list exists, so the list is rebuilt from the resource arrays
				// instead.
				loadPlaylistFromResources();
			} else if ("net.mivorio.dev260045.app515452.Radio131251.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// This matches the loaded case, but does not save, since the expansion already
				// saves the list. The refresh progress is stopped either way.
				boolean keepPlaylist = mAudioService != null && (mAudioService.getPlaylist() == null || mAudioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = Radio131251.this.getPlaylistMode();
				Playlist newPlaylist = Radio131251_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistAdapter();
					if (keepPlaylist) {
						mAudioService.setPlaylist(playlist);
						mAudioService.playerType = 3;
					}
				}
				hideRefreshItem();
			} else if ("net.mivorio.dev260045.app515452.Radio131251.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("net.mivorio.dev260045.app515452.Radio131251.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusName = intent.getStringExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					// The status extra is an enum name. Only an expansion error collapses the
					// refresh progress; save and load errors are ignored here.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusName);
					switch (playlistStatus) {
						case ERROR_SAVING:
							break;
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							hideRefreshItem();
							break;
					}
				}
			}
		}
	}

	private boolean canWriteSettings() {
		// Before API 23 there is no runtime check for writing settings, so it counts as allowed.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	private void requestWriteSettingsPermission(int permissionId, int trackIndex) {
		mRequestedPermission = permissionId;
		mRequestedTrackIndex = trackIndex;
		String msg = getString(net.mivorio.dev260045.app515452.R.string.write_settings_permission_request);
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						// OK opens the system screen where the user can let this app write
						// settings. The result returns to onActivityResult under
						// PERMISSION_REQUEST_CODE, with the pending request still stored.
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:net.mivorio.dev260045.app515452"));
						startActivityForResult(intent, PERMISSION_REQUEST_CODE);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						mRequestedPermission = -1;
						mRequestedTrackIndex = -1;
						break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				mRequestedPermission = -1;
				mRequestedTrackIndex = -1;
			}
		};
		showPermissionDialog(msg, listener, cancelListener);
	}

	private void updateRefreshItem() {
		// Expanding the refresh action view shows its progress. If the menu item does not exist
		// yet, the flag makes onCreateOptionsMenu do this later.
		if (mRefreshItem != null) {
			MenuItemCompat.expandActionView(mRefreshItem);
			mStartProgressWhenActionReady = false;
		} else {
			mStartProgressWhenActionReady = true;
		}
	}

	private void hideRefreshItem() {
		if (mRefreshItem != null) {
			MenuItemCompat.collapseActionView(mRefreshItem);
		}
		// The deferred request is cleared even when no item exists, so a menu built later does not
		// start progress.
		mStartProgressWhenActionReady = false;
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"net.mivorio.dev260045.app515452.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"net.mivorio.dev260045.app515452.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	private void updateNowPlaying() {
		if (mAudioService != null) {
			if (isPlayingPlaylist()) {
				if (mAudioService.isActive()) {
					// The title is written only when no title view is cached; playTrack and onStop
					// clear that cache to force a rewrite. The per-second poll starts only while
					// playing.
					if (mTrackTitleView == null) setTrackTitle(mAudioService.getNowPlayingText());
					int pos = mAudioService.getPosition();
					setCurrentTime((pos != -1) ? TimeFormatter.format(pos) : "0:00");
					if (mAudioService.isPlaying() && mCurrentTimeView != null) {
						mCurrentTimeView.postDelayed(mProgressUpdater, 1000);
					}
				} else {
					setCurrentTime("0:00");
				}
				updatePlayButtons(mAudioService.isPlaying());
			}
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Broadcasts are dropped unless the service is playing this screen's list, so another
			// screen's playback does not change these controls.
			if (!isPlayingPlaylist()) return;

			if ("net.mivorio.dev260045.app515452.broadcast.STATE_CHANGED".equals(action)) {
				String stateString = intent.getStringExtra("net.mivorio.dev260045.app515452.extra.STATE");
				intent.getIntExtra("net.mivorio.dev260045.app515452.extra.PLAYER_TYPE", 0);
				// valueOf throws on a null or unknown state name. Each state resets or sets the
				// time display, buttons and blink, and the list is redrawn afterwards to show the
				// new row state.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
				switch (state) {
					case Preparing:
						if (mAudioService != null) setTrackTitle(mAudioService.getNowPlayingText());
						updatePlayButtons(true);
						if (mBlinkTimer != null && mCurrentTimeView != null) {
							mBlinkTimer.stop();
							mCurrentTimeView.setVisibility(View.VISIBLE);
						}
						if (mSeekBar != null) mSeekBar.setProgress(0);
						setCurrentTime("0:00");
						break;
					case Stopped:
						if (mSeekBar == null) mSeekBar = (SeekBar) findViewById(net.mivorio.dev260045.app515452.R.id.seekbar);
						if (mSeekBar != null) mSeekBar.setProgress(0);
						setCurrentTime("0:00");
						updatePlayButtons(false);
						if (mBlinkTimer != null && mCurrentTimeView != null) {
							mBlinkTimer.stop();
							mCurrentTimeView.setVisibility(View.VISIBLE);
						}
						// On stop the title is cleared unless it already shows the no_track
						// placeholder.
						if (mStatusText != null && !mStatusText.equals(getString(net.mivorio.dev260045.app515452.R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					case Paused:
						updatePlayButtons(false);
						if (mBlinkTimer != null) {
							mBlinkTimer.start();
						}
						break;
					case Playing:
						// updateNowPlaying restarts the per-second poll, which ended when playback
						// paused.
						updateNowPlaying();
						updatePlayButtons(true);
						if (mBlinkTimer != null && mCurrentTimeView != null) {
							mBlinkTimer.stop();
							mCurrentTimeView.setVisibility(View.VISIBLE);
						}
						break;
					default:
						break;
				}
				RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			} else if ("net.mivorio.dev260045.app515452.broadcast.POSITION_CHANGED".equals(action)) {
				if (mSeekBar != null) {
					int pos = intent.getIntExtra("net.mivorio.dev260045.app515452.extra.SEEK_POSITION", 0);
					mSeekBar.setProgress(pos);
					setCurrentTime(TimeFormatter.format(pos));
				} else {
					int pos = intent.getIntExtra("net.mivorio.dev260045.app515452.extra.SEEK_POSITION", 0);
					setCurrentTime(TimeFormatter.format(pos));
				}
			} else if ("net.mivorio.dev260045.app515452.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("net.mivorio.dev260045.app515452.extra.NOW_PLAYING_TEXT");
				// Empty text becomes the no_track placeholder. Text arriving while the service is
				// stopped is blanked, unless the title currently shows that placeholder.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(net.mivorio.dev260045.app515452.R.string.no_track);
				} else {
					if (mAudioService != null) {
						if (mAudioService.getState() == AudioService.PlaybackState.Stopped) {
							if (mStatusText != null && !mStatusText.equals(getString(net.mivorio.dev260045.app515452.R.string.no_track))) {
								nowPlayingText = "";
							}
						}
					}
				}
				setTrackTitle(nowPlayingText);
			} else if ("net.mivorio.dev260045.app515452.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("net.mivorio.dev260045.app515452.broadcast.ERROR".equals(action)) {
				String errorText = intent.getStringExtra("net.mivorio.dev260045.app515452.extra.ERROR_MESSAGE");
				if (errorText != null) {
					setTrackTitle(errorText);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	final class CacheSyncTask extends AsyncTask {
		/**
		 * The activity is passed in explicitly, and the background pass reads its playlist and
		 * services directly.
		 */
		Radio131251 activity;

		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			if (!isCancelled()) {
				// The list is redrawn only when the pass changed a cache record and the task was
				// not cancelled.
				if (changed) {
					if (activity.mRecyclerView != null) {
						RecyclerView.Adapter adapter = activity.mRecyclerView.getAdapter();
						if (adapter != null) adapter.notifyDataSetChanged();
					}
				}
			}
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean changed = false;
			// For each track that has a cache record, a downloaded flag is cleared when caching is
			// off or the file is missing. A DOWNLOADED state without the flag is either confirmed
			// or reset to NONE. Queued tracks resume downloading when queueing is allowed, and
			// stale PLAYING or STREAMING states fall back to STOPPED. Finally the service's
			// current track is marked STREAMING, PLAYING or PAUSED. The loop stops early once the
			// task is cancelled.
			if (activity.playlist != null && activity.mAudioCacheService != null) {
				boolean download_allowed = CachePolicy.isCacheEnabled();
				boolean queue_allowed = CachePolicy.isQueueEnabled();
				if (activity.mAudioService != null) {
					boolean playing_playlist = activity.playlist.isSameAs(activity.mAudioService.getPlaylist());
					// When the service plays another list, AudioItem.empty() stands in as the
					// current item, so no track of this list counts as playing.
					AudioItem current_item = playing_playlist ? activity.mAudioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					for (int i=0; i<count && !isCancelled(); i++) {
						AudioItem trackItem = activity.playlist.getItem(i);
						if (trackItem != null) {
							String uri = trackItem.uri;
							boolean track_is_playing = trackItem.isSameTrack(current_item);
							if (activity.mAudioCacheService.hasItem(uri)) {
								CacheItem cacheItem = activity.mAudioCacheService.getItem(uri);
								if (cacheItem.downloaded) {
									boolean downloaded = download_allowed && activity.mAudioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.mAudioCacheService.getCachePath(cacheItem.fileName)).exists();
									if (!downloaded) {
										activity.mAudioCacheService.setDownloaded(uri, false);
										changed = true;
									}
								} else {
									if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
										boolean downloaded = download_allowed && activity.mAudioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.mAudioCacheService.getCachePath(cacheItem.fileName)).exists();
										if (downloaded) {
											activity.mAudioCacheService.setDownloaded(uri, true);
										} else {
											activity.mAudioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
										}
										changed = true;
									}
								}
								CacheItem.CacheState state = cacheItem.state;
								if (queue_allowed && state == CacheItem.CacheState.QUEUED) {
									if (trackItem.isDownloadable() && !trackItem.trackType.isLiveStream()) {
										activity.mAudioCacheService.downloadFile(trackItem.uri);
									}
								} else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
									if (!playing_playlist || !track_is_playing) {
										activity.mAudioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}
							if (playing_playlist && track_is_playing) {
								if (activity.mAudioService.isPlaying()) {
									if (activity.mAudioService.isStreaming()) {
										activity.mAudioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
										changed = true;
									} else {
										activity.mAudioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
										changed = true;
									}
								} else if (activity.mAudioService.isPaused()) {
									activity.mAudioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// Without a connected audio service, only the file checks run; playback states
					// are left unchanged.
					int count = activity.playlist.size();
					for (int i=0; i<count && !isCancelled(); i++) {
						AudioItem trackItem = activity.playlist.getItem(i);
						if (trackItem != null) {
							String uri = trackItem.uri;
							if (activity.mAudioCacheService.hasItem(uri)) {
								CacheItem cacheItem = activity.mAudioCacheService.getItem(uri);
								if (cacheItem.downloaded) {
									boolean downloaded = download_allowed && activity.mAudioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.mAudioCacheService.getCachePath(cacheItem.fileName)).exists();
									if (!downloaded) {
										activity.mAudioCacheService.setDownloaded(uri, false);
										changed = true;
									}
								} else {
									if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
										boolean downloaded = download_allowed && activity.mAudioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.mAudioCacheService.getCachePath(cacheItem.fileName)).exists();
										if (downloaded) {
											activity.mAudioCacheService.setDownloaded(uri, true);
										} else {
											activity.mAudioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
										}
										changed = true;
									}
								}
							}
						}
					}
				}
			}
			return new Boolean(changed);
		}
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int swatchTextColor) {
		// -1 means no swatch color; the controls then keep their background and only the text
		// colors are updated.
		if (swatchColor != -1) {
			mToolbarColor = swatchColor;
			LinearLayout container = (LinearLayout) findViewById(net.mivorio.dev260045.app515452.R.id.music_controls);
			if (container != null) container.setBackgroundColor(mToolbarColor);
		}
		applyToolbarColor(swatchTextColor);
	}

	private void applyToolbarColor(int color) {
		// -1 derives a contrasting text color from the toolbar theme color. The tint is recomputed
		// from the theme color and the text color. Play, pause, stop, the title and the time all
		// get the text color.
		if (color == -1) {
			int theme_id = ThemeUtil.getAttrResourceId(this, R.attr.toolbar_theme);
			if (theme_id != 0) {
				color = ThemeUtil.getContrastColor(ThemeUtil.getColor(this, theme_id));
				mTextColor = color;
			}
		} else {
			mTextColor = color;
		}
		mTintColor = mTextColor;
		int theme_id = ThemeUtil.getAttrResourceId(this, R.attr.toolbar_theme);
		if (theme_id != 0) {
			mTintColor = ThemeUtil.getTintColor(ThemeUtil.getColor(this, theme_id), mTextColor);
		}
		ImageView playButton = (ImageView) findViewById(net.mivorio.dev260045.app515452.R.id.play);
		if (playButton != null) {
			playButton.setColorFilter(mTextColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseButton = (ImageView) findViewById(net.mivorio.dev260045.app515452.R.id.pause);
		if (pauseButton != null) {
			pauseButton.setColorFilter(mTextColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackText = (TextView) findViewById(net.mivorio.dev260045.app515452.R.id.track_title);
		if (trackText != null) trackText.setTextColor(mTextColor);
		TextView timeText = (TextView) findViewById(net.mivorio.dev260045.app515452.R.id.time_current);
		if (timeText != null) timeText.setTextColor(mTextColor);
		ImageView stopButton = (ImageView) findViewById(net.mivorio.dev260045.app515452.R.id.stop);
		if (stopButton != null) {
			stopButton.setColorFilter(mTextColor, PorterDuff.Mode.SRC_IN);
		}
	}
}
