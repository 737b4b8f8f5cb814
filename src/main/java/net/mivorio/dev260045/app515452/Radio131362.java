/*
 * Shows a radio station playlist in a RecyclerView and drives playback through a bound
 * AudioService, keeping the buttons, seek bar, time text and row icons in step with local
 * broadcasts from that service. The playlist is either built directly from resource arrays or
 * obtained from Radio131362_PlaylistManager through load and expand intents whose results come
 * back as broadcasts. Each new playlist goes to the adapter, to the service when it is playing the
 * same list, and to a CacheSyncTask that reconciles records in the bound AudioCacheService.
 * Services are bound and receivers registered in onStart, then released in onStop. Row context
 * menus lead to the permission flow for setting sounds, share intents, track info dialogs backed
 * by background lookups, and cache download or delete requests, while shuffle and repeat modes
 * persist in shared preferences.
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
 * Acts as the click listener for the control buttons and as the adapter's row click and row
 * context menu callback, so updateAdapter passes this activity to the PlaylistAdapter for those
 * roles.
 */
public class Radio131362 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	private static boolean enabled = true;
	/**
	 * Shared by every instance of this screen; isParentReachable asks it with the key "material".
	 */
	private static MivorioActivity.ParentChecker activityHelper = new MivorioActivity.ParentChecker();

	/**
	 * Body colour from onToolbarSwatchReady, painted onto the music controls bar.
	 */
	private int toolbarColor;
	/**
	 * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved in
	 * instance state, and the Stopped and now-playing handlers compare it with the no_track string
	 * to decide whether to blank the title.
	 */
	private String statusText;
	// Context menu flags
	private boolean ringtoneEnabled = false;
	/**
	 * With ringtone, notification and alarm all false, the row menu offers only track info and
	 * share; ringtone also needs telephony when enabled.
	 */
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	/**
	 * Decides whether onCreateOptionsMenu keeps the toolbar share action or removes it.
	 */
	private boolean showShareAction = true;

	// Core components
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Set in onServiceConnected and cleared only in onDestroy, so nearly every caller checks it
	 * for null first.
	 */
	private AudioService audioService;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Each receiver is non-null only between onStart and onStop; the null checks in onStart keep a
	 * receiver from being registered twice.
	 */
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	// UI components
	private MenuItem refreshMenuItem;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView trackTitleView;
	/**
	 * One Toast reused by showToast, so quick mode toggles replace the shown text instead of
	 * queueing several toasts.
	 */
	private Toast toast = null;
	/**
	 * Stays -1 until onCreate fills it from AppInfo.getThemeColor; it is passed to
	 * AppInfo.getAppName when share text falls back to the app name.
	 */
	int defaultIconRes = -1;

	/**
	 * Walks the playlist on a background thread and brings each item's CacheItem in line with the
	 * files on disk and with the service's playback state, returning whether any record changed.
	 * startCacheSync creates a fresh task each time, since an AsyncTask runs only once.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Integer, Boolean> {
		/**
		 * Assigned by startCacheSync before execute; the task reads the activity's fields directly
		 * from its worker thread.
		 */
		Radio131362 activity;

		protected Boolean doInBackground(Void... args) {
			Playlist playlist = activity.playlist;
			// Without a list or a bound cache service there is nothing to reconcile, and either
			// way the result is false.
			if (playlist == null || activity.audioCacheService == null) {
				if (activity.playlist != null) {
					return false;
				}
				return false;
			}
			boolean changed = false;
			// With caching off, no file counts as cached, so every downloaded record below is
			// reset.
			boolean keep = CachePolicy.isCacheEnabled();
			boolean download = CachePolicy.isQueueEnabled();
			if (activity.audioService != null) {
				// The service's current item is only meaningful for rows of the same list; for any
				// other list an empty item is used so no row matches as active.
				boolean isThisPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
				AudioItem activeItem = isThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
				int n = activity.playlist.size();
				for (int i = 0; i < n; i++) {
					// Checked for each item so a cancel from startCacheSync or onStop ends the
					// walk early; onPostExecute then refreshes nothing.
					if (isCancelled()) {
						break;
					}
					AudioItem item = activity.playlist.getItem(i);
					if (item == null) {
						continue;
					}
					String uri = item.uri;
					boolean isActive = item.isSameTrack(activeItem);
					// Items with no cache record skip reconciliation but can still be marked as
					// the active track further down.
					if (activity.audioCacheService.hasItem(uri)) {
						CacheItem cacheItem = activity.audioCacheService.getItem(uri);
						// A record flagged downloaded keeps its flag only when caching is on and
						// its file still exists. For example, fileName "a.mp3" whose file at
						// getCachePath("a.mp3") was deleted gets setDownloaded(uri, false) and
						// marks a change.
						if (cacheItem.downloaded) {
							boolean isCached = false;
							if (keep && activity.audioCacheService != null) {
								String file = cacheItem.fileName;
								if (file != null && file.length() > 0) {
									String cacheFullPath = activity.audioCacheService.getCachePath(file);
									File cacheFile = new File(cacheFullPath);
									if (cacheFile.exists()) {
										isCached = true;
									}
								}
							}
							if (!isCached) {
								activity.audioCacheService.setDownloaded(uri, false);
								changed = true;
							}
						} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
							boolean isCached = false;
							if (keep && activity.audioCacheService != null) {
								String file = cacheItem.fileName;
								if (file != null && file.length() > 0) {
									String cacheFullPath = activity.audioCacheService.getCachePath(file);
									File cacheFile = new File(cacheFullPath);
									if (cacheFile.exists()) {
										isCached = true;
									}
								}
							}
							if (isCached) {
								activity.audioCacheService.setDownloaded(uri, true);
							} else {
								activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
							}
							changed = true;
						}
						CacheItem.CacheState state = cacheItem.state;
						// Queued items start downloading only when queueing is on and the item is
						// downloadable and not a live stream.
						if (download && state == CacheItem.CacheState.QUEUED) {
							if (item.isDownloadable() && !item.trackType.isLiveStream()) {
								activity.audioCacheService.downloadFile(item.uri);
							}
						} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
							&& (!isThisPlaylist || !isActive)) {
							activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
							changed = true;
						}
					}
					// The active row gets its live state: STREAMING or PLAYING depending on
					// isStreaming, PAUSED when paused; a stopped service leaves the record as set
					// above.
					if (isThisPlaylist && isActive) {
						if (activity.audioService.isPlaying()) {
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
			} else {
				int n = activity.playlist.size();
				for (int i = 0; i < n; i++) {
					if (isCancelled()) {
						break;
					}
					AudioItem item = activity.playlist.getItem(i);
					if (item == null) {
						continue;
					}
					String uri = item.uri;
					if (activity.audioCacheService.hasItem(uri)) {
						CacheItem cacheItem = activity.audioCacheService.getItem(uri);
						if (cacheItem.downloaded) {
							boolean isCached = false;
							if (keep && activity.audioCacheService != null) {
								String file = cacheItem.fileName;
								if (file != null && file.length() > 0) {
									String cacheFullPath = activity.audioCacheService.getCachePath(file);
									File cacheFile = new File(cacheFullPath);
									if (cacheFile.exists()) {
										isCached = true;
									}
								}
							}
							// The continue on a file that still exists skips the change flag, so
							// an intact cached item does not trigger a list refresh.
							if (!isCached) {
								activity.audioCacheService.setDownloaded(uri, false);
							} else {
								continue;
							}
						} else if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
							continue;
						} else {
							boolean isCached = false;
							if (keep && activity.audioCacheService != null) {
								String file = cacheItem.fileName;
								if (file != null && file.length() > 0) {
									String cacheFullPath = activity.audioCacheService.getCachePath(file);
									File cacheFile = new File(cacheFullPath);
									if (cacheFile.exists()) {
										isCached = true;
									}
								}
							}
							if (isCached) {
								activity.audioCacheService.setDownloaded(uri, true);
							} else {
								activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
							}
						}
						// Reached only after a reset: a cleared flag, or a DOWNLOADED record
						// re-flagged or set back to NONE.
						changed = true;
					}
				}
			}
			return new Boolean(changed);
		}
		/**
		 * The list is redrawn only when the task was not cancelled, something changed and the
		 * RecyclerView still exists.
		 */
		protected void onPostExecute(Boolean result) {
			if (!isCancelled() && result.booleanValue() && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
		protected void onCancelled() {
		}
	}

	/**
	 * Handles playlist manager broadcasts. Loaded and expanded lists replace the activity's
	 * playlist, with the saved repeat mode and the shuffle mode from getPlaylistMode.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String brAction = intent.getAction();

			if ("net.mivorio.dev260045.app515452.Radio131362.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(brAction)) {
				// Computed before the playlist field is replaced, so it compares against the old
				// list: the service adopts the new list only if it had none or was playing the old
				// one.
				boolean synchronizeCursors = (audioService != null &&
					(audioService.getPlaylist() == null
						|| audioService.getPlaylist().isSameAs(playlist)));
				// Modes come from preferences so the loaded list keeps the user's saved choices,
				// not those the manager built it with.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();

				// A null result leaves the current list and UI as they are.
				Playlist newPlaylist = Radio131362_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// syncServicePlaylist may already hand the list to the service; the
					// synchronizeCursors step below repeats the hand-over for the case where the
					// service had no list or the old one.
					syncServicePlaylist(playlist);
					updateAdapter();
					// Writes the loaded list back through the manager with the modes applied
					// above.
					savePlaylist();
					if (synchronizeCursors) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					refreshPlaybackUi();
					// The UI was just rebuilt, so a pause on this list restarts the blinking time.
					if (audioService != null && isPlayingThisPlaylist()) {
						if (audioService.getState() == AudioService.PlaybackState.Paused) {
							if (blinker != null) {
								blinker.start();
							}
						}
					}
				}
			} else if ("net.mivorio.dev260045.app515452.Radio131362.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(brAction)) {
				// Expand the playlist using the generated track names and files
				expandPlaylist();
			} else if ("net.mivorio.dev260045.app515452.Radio131362.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(brAction)) {
				boolean synchronizeCursors = (audioService != null &&
					(audioService.getPlaylist() == null
						|| audioService.getPlaylist().isSameAs(playlist)));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();

				Playlist newPlaylist = Radio131362_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					// No save here, because expandPlaylist already asks the manager to save after
					// expanding.
					updateAdapter();

					if (synchronizeCursors) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				// Runs whether or not a list came back, so the refresh progress never stays open
				// after an expansion ends.
				hideRefreshProgress();
			} else if ("net.mivorio.dev260045.app515452.Radio131362.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(brAction)) {
				// Nothing to do
			} else if ("net.mivorio.dev260045.app515452.Radio131362.PlaylistManager.broadcast.ERROR".equals(brAction)) {
				// The status extra must name a PlaylistStatus constant; an unknown name makes
				// valueOf throw.
				String status = intent.getStringExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.STATUS");
				if (status != null) {
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus) {
					case ERROR_SAVING:
						break;
					// Only an expansion error changes the UI, by closing the refresh progress that
					// expandPlaylist opened.
					case ERROR_EXPANDING:
						hideRefreshProgress();
						break;
					case ERROR_LOADING:
						break;
					default:
						break;
					}
				}
			}
		}
	}

	/**
	 * Registered in onStart for the ringtone service's success and error broadcasts; both are
	 * received without any UI change.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String brAction = intent.getAction();

			if ("net.mivorio.dev260045.app515452.SetRingtoneService.RINGTONE_SET".equals(brAction)) {
			} else if ("net.mivorio.dev260045.app515452.SetRingtoneService.ERROR".equals(brAction)) {
			}
		}
	}

	/**
	 * Every broadcast is ignored unless the service is playing this screen's playlist, so playback
	 * started from another list never moves these controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String brAction = intent.getAction();
			if (isPlayingThisPlaylist()) {
				if ("net.mivorio.dev260045.app515452.broadcast.STATE_CHANGED".equals(brAction)) {
					String stateName = intent.getStringExtra("net.mivorio.dev260045.app515452.extra.STATE");
					intent.getIntExtra("net.mivorio.dev260045.app515452.extra.PLAYER_TYPE", 0);
					// The STATE extra must name a PlaybackState constant; a missing or unknown
					// name makes valueOf throw.
					AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
					switch (state) {
					case Stopped:
						// Looked up again because onStop drops the cached seek bar.
						if (seekBar == null) {
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						updateControls(false);
						if (blinker != null && currentTimeView != null) {
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						// The title is blanked on stop unless it already shows the no_track text.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updateControls(true);
						if (blinker != null && currentTimeView != null) {
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						break;
					case Playing:
						// Restarts the once-a-second position poll and fills the title and time
						// from the service.
						refreshPlaybackUi();

						updateControls(true);
						if (blinker != null && currentTimeView != null) {
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						break;
					// A pause leaves the time shown but blinking, until a later state stops the
					// blinker and makes it visible again.
					case Paused:
						updateControls(false);
						if (blinker != null) {
							blinker.start();
						}
						break;
					}
					// Refresh list icons
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("net.mivorio.dev260045.app515452.broadcast.POSITION_CHANGED".equals(brAction)) {
					if (seekBar != null) {
						// A missing position extra counts as 0; the same value drives both the
						// seek bar and the formatted time.
						int position = intent.getIntExtra("net.mivorio.dev260045.app515452.extra.SEEK_POSITION", 0);
						seekBar.setProgress(position);
						setTimeText(TimeFormatter.format(position));
					} else {
						int position = intent.getIntExtra("net.mivorio.dev260045.app515452.extra.SEEK_POSITION", 0);
						setTimeText(TimeFormatter.format(position));
					}
				} else if ("net.mivorio.dev260045.app515452.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(brAction)) {
					String text = intent.getStringExtra("net.mivorio.dev260045.app515452.extra.NOW_PLAYING_TEXT");
					// Empty text shows no_track. While stopped, other text is blanked unless the
					// title shows no_track; for example with statusText "Song A" and text "Song A"
					// the title becomes "".
					if (text == null || text.length() == 0) {
						// No current track
						text = getString(R.string.no_track);
					} else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							text = "";
						}
					}
					setTrackTitle(text);
				} else if ("net.mivorio.dev260045.app515452.broadcast.TRACK_CHANGED".equals(brAction)) {
					// Nothing to do
				} else if ("net.mivorio.dev260045.app515452.broadcast.ERROR".equals(brAction)) {
					// The service's error message replaces the title; a broadcast without a
					// message leaves the title as it is.
					String message = intent.getStringExtra("net.mivorio.dev260045.app515452.extra.ERROR_MESSAGE");
					if (message != null) {
						setTrackTitle(message);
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

	/**
	 * Type 1, 2 or 3 selects ringtone, notification or alarm and doubles as the permission request
	 * code, so onRequestPermissionsResult can map the answer back.
	 */
	private void requestStoragePermission(int type, int position) {
		// pendingPermPosition holds the list position. Both values stay set until the request is
		// answered or dismissed.
		pendingPermRequest = type;
		pendingPermPosition = position;
		// Only external storage writing is checked here; the system write-settings step is handled
		// before this by requestWriteSettingsPermission.
		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE")
			!= PackageManager.PERMISSION_GRANTED) {
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
				"android.permission.WRITE_EXTERNAL_STORAGE")) {
				String message = getString(R.string.file_save_permission_request);
				showPermissionDialog(message,
				  new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						// Cancel, any other button and a dismissed dialog all clear the pending
						// values so a later result cannot act on a stale position.
						case DialogInterface.BUTTON_NEGATIVE:
							pendingPermRequest = -1;
							pendingPermPosition = -1;
							break;
						case DialogInterface.BUTTON_POSITIVE:
							// Retry request
							ActivityCompat.requestPermissions(Radio131362.this,
								new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
								pendingPermRequest);
							break;
						default:
							pendingPermRequest = -1;
							pendingPermPosition = -1;
							break;
						}
					}
				},
				 new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingPermRequest = -1;
						pendingPermPosition = -1;
					}
				});
				return;
			}
			// No explanation needed, we can request the permission
			ActivityCompat.requestPermissions(this,
				new String[]{ "android.permission.WRITE_EXTERNAL_STORAGE" }, type);
			return;
		}
		// Permission already granted
		switch (type) {
		case 1:
			setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
			break;
		case 2:
			setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
			break;
		case 3:
			setAsRingtone(position, RingtoneManager.TYPE_ALARM);
			break;
		}
		pendingPermRequest = -1;
		pendingPermPosition = -1;
	}

	private int pendingPermRequest = -1;
	private int pendingPermPosition = -1;
	/**
	 * Screen rotation read once in onCreate.
	 */
	private int displayRotation = -1;
	/**
	 * Scroll offset of the track info text, saved and restored with instance state and applied
	 * after the dialog lays out.
	 */
	int trackInfoScrollY;
	/**
	 * Whether the list is built by the manager from resource arrays; it decides loading in
	 * onCreate, reloading in onRestart and saving in onStop.
	 */
	private boolean playlistExpandable;
	/**
	 * Whether the options menu keeps the refresh item, saved across recreation.
	 */
	private boolean needRefreshAction;
	/**
	 * True from onRetainCustomNonConfigurationInstance until the next onPause.
	 */
	private boolean configChanging;
	/**
	 * True while the track info dialog is meant to show; onPrepareDialog fills it only when this
	 * is set.
	 */
	boolean showingTrackInfo;
	/**
	 * Track whose info lookup is running; it is saved as a parcelable and restored in onCreate so
	 * a re-prepared progress dialog can start the lookup again.
	 */
	AudioItem pendingItem;
	/**
	 * The refresh progress was wanted before the menu existed; onCreateOptionsMenu shows it once
	 * the item is found.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Track index from the launch extra AutoPlayTrack, -1 for none; onServiceConnected or
	 * updateAdapter consumes it once.
	 */
	private int autoPlayTrack = -1;

	/**
	 * serviceBound is set by the connection callback; serviceBinding covers the time between
	 * bindService and onStop so onStart does not bind twice.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;

	/**
	 * Blink phase toggled on each blinker tick.
	 */
	private boolean timeVisible = false;
	/**
	 * Read from PodcastPreferences in each onStart.
	 */
	private PlayerMode playerType = PlayerMode.STREAM;
	/**
	 * Dropped when the cache service disconnects.
	 */
	private AudioCacheApi cacheHandle;
	private boolean cacheBound;
	private AudioCacheService audioCacheService;
	/**
	 * Stream address whose info lookup last failed, compared through isNewHtml; volatile because
	 * it is written from the lookup's listener and read on the UI thread, and saved under
	 * "LastBad7Html".
	 */
	volatile String lastBadHtml;

	/**
	 * At most one sync runs: startCacheSync cancels the previous task and onStop cancels the
	 * current one.
	 */
	private CacheSyncTask cacheSyncTask;

	/**
	 * Explains the need, then the OK button opens the system write-settings screen for this
	 * package with request code 50; onActivityResult continues into requestStoragePermission when
	 * access was granted.
	 */
	private void requestWriteSettingsPermission(final int type, final int position) {
		pendingPermRequest = type;
		pendingPermPosition = position;
		final String message = getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener retryListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_NEGATIVE:
					pendingPermRequest = -1;
					pendingPermPosition = -1;
					break;
				case DialogInterface.BUTTON_POSITIVE:
					// Open the system settings screen for this app
					Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
					// The package URI makes the settings screen open on this app's own entry.
					intent.setData(Uri.parse("package:net.mivorio.dev260045.app515452"));
					startActivityForResult(intent, 50);
					break;
				default:
					pendingPermRequest = -1;
					pendingPermPosition = -1;
					break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingPermRequest = -1;
				pendingPermPosition = -1;
			}
		};
		showPermissionDialog(message, retryListener, cancelListener);
	}

	/**
	 * Blinks the current time view while playback is paused
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		public void run() {
			if (currentTimeView != null) {
				// Applies the current phase, then flips it, so successive ticks alternate visible
				// and invisible.
				currentTimeView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
				timeVisible = !timeVisible;
			}
		}
	});
	/**
	 * Created with the activity on the main thread, so Runnables posted from lookup callbacks run
	 * on the UI thread.
	 */
	private final Handler handler = new Handler();
	/**
	 * Reads the service position and reschedules itself one second later only while the service is
	 * playing, so the poll stops by itself on pause or stop. A position of -1 shows "0:00".
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public void run() {
			if (audioService == null) {
				return;
			}
			if (seekBar != null) {
				int position = audioService.getPosition();
				if (position != -1) {
					seekBar.setProgress(position);
					setTimeText(TimeFormatter.format(position));
				} else {
					seekBar.setProgress(position);
					setTimeText("0:00");
				}
				if (audioService.isPlaying()) {
					// Posted through the view so the next run lands on the UI thread.
					seekBar.postDelayed(progressRunnable, 1000);
				}
			} else {
				int position = audioService.getPosition();
				if (position != -1) {
					setTimeText(TimeFormatter.format(position));
				} else {
					setTimeText("0:00");
				}
				if (audioService.isPlaying()) {
					currentTimeView.postDelayed(progressRunnable, 1000);
				}
			}
		}
	};
	/**
	 * Default ARGB text and tint colours until applyThemeColor derives them from the theme or
	 * swatch.
	 */
	private int primaryTextColor = 0xDFFFFFFF;
	private int toolbarThemeColor = 0xDFFFFFFF;

	private void showPermissionDialog(
	  String message,
	  DialogInterface.OnClickListener retryListener,
	  DialogInterface.OnCancelListener cancelListener) {
		// Both buttons share one listener, which tells OK from Cancel by the which argument.
		AlertDialog.Builder builder = new AlertDialog.Builder(this)
			.setMessage(message).setPositiveButton(android.R.string.ok, retryListener)
			.setNegativeButton(android.R.string.cancel, retryListener)
			.setOnCancelListener(cancelListener);
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * True only for a non-null address that differs from the last failed one; for example with
	 * lastBadHtml "x", "y" is new and "x" is not.
	 */
	private boolean isNewHtml(String html) {
		return (html != null) && (!html.equals(lastBadHtml));
	}

	/** The lookup has ended: a later cancel of the progress dialog has nothing to stop. */
	void clearPendingTask() {
		pendingTask = null;
	}

	/** The track being looked up has its answer: a restored screen starts no lookup again. */
	void clearPendingItem() {
		pendingItem = null;
	}

	/** A newly filled info dialog opens at its top. */
	void resetTrackInfoScroll() {
		trackInfoScrollY = 0;
	}

	/**
	 * Called from lookup callbacks, possibly off the UI thread, so it clears the pending task and
	 * item at once and builds the dialog text in a posted Runnable. The progress dialog is removed
	 * before the info dialog opens.
	 */
	void showTrackInfo(final AudioItem item, final StationInfo info) {
		pendingTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					// An absent or empty StationInfo, the empty one compared by identity, shows
					// only the item's title and no server section.
					if (info == null || info == StationInfo.empty()) {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					} else {
						String term = System.getProperty("line.separator");
						// With a song title, the text is the item title, two line separators and
						// the song; for example "Radio X" and "Song Y" give "Radio X", a blank
						// line, then "Song Y".
						trackInfoTitle = (info.getSongTitle().length() > 0) ?
							item.title + term + term + info.getSongTitle() :
							item.title;
						// The server section lists online or offline (a non-zero serverStatus
						// means online), current and unique listeners, peak, maximum and bitrate,
						// one per line.
						trackInfoShoutcast  = "" +
							(info.serverStatus != 0 ?
								getString(R.string.metadata_status_online) :
								getString(R.string.metadata_status_offline)) + term +
							getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + term +
							getString(R.string.metadata_peak_listeners, info.peakListeners) + term +
							getString(R.string.metadata_max_listeners, info.maxListeners) + term +
							getString(R.string.metadata_bitrate, info.bitrate);
					}
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Hands the given playlist to the audio service, carrying over the service's current track
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Keeps the service's current track when the new list replaces one it already plays. If
		// the service list matches this screen's present list, the index is left alone. Otherwise
		// the hand-over only happens when the service list is the same as the new one, and the new
		// list's current index is taken from the service, or found by item and then by URI. For
		// example, the service's current item "b.mp3" sitting at index 2 of the new list makes 2
		// the new current index.
		if (audioService != null && newPlaylist != null) {
			Playlist serviceList = audioService.getPlaylist();
			if (serviceList != null) {
				Playlist.ensureInitialized();
				if (!serviceList.matches(playlist)) {
					if (!serviceList.isSameAs(newPlaylist)) {
						return;
					}
					int index = serviceList.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(
						serviceList.getItem(index), audioService.getCurrentItem())) {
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
					// An index of -1 or out of range leaves the new list's own current index.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// Carries the service's playback state into the new list before handing it over.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * Applies the mode to this screen's list and to the service's list, then commits it under
	 * PLAYLIST_MODE; commit writes synchronously, so getPlaylistMode sees it at once.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode newMode, String toastMessage) {
		if (playlist != null) {
			playlist.shuffleMode = newMode;
		}
		Playlist serviceList = null;
		if (audioService != null) {
			serviceList = audioService.getPlaylist();
		}
		if (serviceList != null) {
			serviceList.shuffleMode = newMode;
		}
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", newMode.name());
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * The service gets the mode through setRepeatMode, this list directly, and REPEAT_MODE in
	 * preferences keeps it for getRepeatMode.
	 */
	private void setRepeatMode(Playlist.RepeatMode newMode, String toastMessage) {
		// Set service immediately
		if (audioService != null) {
			audioService.setRepeatMode(newMode);
		}
		if (playlist != null) {
			playlist.repeatMode = newMode;
		}

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", newMode.name());
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * Empty or null text shows nothing; otherwise the shared toast's text is replaced and shown.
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
	 * The view is looked up lazily, and a missing view makes the call a no-op.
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
	 * A colour of -1 means deriving a contrasting text colour from the toolbar theme attribute;
	 * any other value is used as given. toolbarThemeColor is then tinted from the theme colour,
	 * and play, pause and stop are tinted with SRC_IN while the title and time text take the text
	 * colour.
	 */
	private void applyThemeColor(int color) {
		if (color == -1) {
			int resId = ThemeUtil.getAttrResourceId(this, R.attr.toolbar_theme);
			if (resId != 0) {
				primaryTextColor = ThemeUtil.getContrastColor(ThemeUtil.getColor(this, resId));
			}
		} else {
			primaryTextColor = color;
		}
		toolbarThemeColor = primaryTextColor;
		int resId = ThemeUtil.getAttrResourceId(this, R.attr.toolbar_theme);
		if (resId != 0) {
			toolbarThemeColor = ThemeUtil.getTintColor(ThemeUtil.getColor(this, resId), primaryTextColor);
		}

		ImageView playImageView = (ImageView)findViewById(R.id.play);
		if (playImageView != null) {
			playImageView.setColorFilter(primaryTextColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseImageView = (ImageView)findViewById(R.id.pause);
		if (pauseImageView != null) {
			pauseImageView.setColorFilter(primaryTextColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView)findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(primaryTextColor);
		}
		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(primaryTextColor);
		}
		ImageView stopImageView = (ImageView)findViewById(R.id.stop);
		if (stopImageView != null) {
			stopImageView.setColorFilter(primaryTextColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Needs mounted external storage, a playlist, a valid position and a non-live item; the
	 * ringtone type also needs telephony. The item, the playlist folder and the type go to
	 * SetRingtoneService, whose broadcasts reach SetRingtoneReceiver.
	 */
	private void setAsRingtone(int position, int type) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			AudioItem item = null;
			if (playlist != null) {
				// An invalid position leaves item null, which ends in the could-not-get-item
				// toast.
				if (playlist.isValidIndex(position)) {
					item = playlist.getItem(position);
				}
				if (item != null) {
					if (item.trackType.isLiveStream()) {
						String typeName = getRingtoneTypeName(type);
						String message = getString(R.string.unable_to_set_live_stream, typeName);
						Toast.makeText(this, message, Toast.LENGTH_LONG).show();
					} else {
						// Can't set ringtones if there's no phone on the device
						if ((!hasTelephony()) && (type == RingtoneManager.TYPE_RINGTONE)) {
							String text = getString(R.string.unable_to_set_ringtone_on_wifi);
							Toast.makeText(this, text, Toast.LENGTH_LONG).show();
							return;
						}
						// Valid item; continue...
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("net.mivorio.dev260045.app515452.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("net.mivorio.dev260045.app515452.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("net.mivorio.dev260045.app515452.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			String typeName = getRingtoneTypeName(type);
			String message = getString(R.string.unable_to_set_no_external_storage, typeName);
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * statusText is recorded even when the view is absent, so the text survives into saved state.
	 */
	private void setTrackTitle(String text) {
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	/**
	 * Moves this list's cursor to the index, hands the list to the service and sends the play
	 * action with that index. Nothing is sent when the adapter has no item at the index or the
	 * service is not bound yet.
	 */
	private void playTrack(int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = null;
		if (adapter != null) {
			item = (AudioItem) adapter.getItem(trackIndex);
		}
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoResume(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("net.mivorio.dev260045.app515452.extra.TRACK_INDEX", trackIndex);
			startService(intent);
			// Dropping the cached title view makes refreshPlaybackUi fetch the now-playing text
			// from the service again.
			trackTitleView = null;
			if (!serviceBound) {
				serviceBinding = true;
				// Binds with the same play intent when no connection exists yet;
				// onServiceConnected then refreshes the UI.
				bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
			} else {
				refreshPlaybackUi();
			}
		}

	}

	/**
	 * Defines callbacks for service binding, passed to bindService()
	 */
	private ServiceConnection playbackConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// Cast the IBinder and get the AudioService instance
			ServiceBinder binder = (ServiceBinder) service;
			// serviceRef.get() may yield null, so the steps below check audioService again.
			audioService = (AudioService) binder.serviceRef.get();
			serviceBound = true;
			refreshPlaybackUi();
			if (audioService != null && isPlayingThisPlaylist()) {
				if (audioService.getState() == AudioService.PlaybackState.Paused) {
					if (blinker != null) {
						blinker.start();
					}
				}
			}
			if (playlist != null && audioService != null) {
				Playlist serviceList = audioService.getPlaylist();
				// A service with no list, or an empty one, adopts this screen's list; one already
				// playing the same list becomes this screen's list instance, so both share the
				// cursor and state.
				if (serviceList == null || serviceList.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoResume(false);
				} else {
					if (playlist.isSameAs(serviceList)) {
						playlist = serviceList;
						audioService.playerType = 3;
						audioService.setAutoResume(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(serviceList);
						}
					}
				}
				// An explicit launch track wins over a pending play from track 0, and each is
				// cleared after use so reconnecting does not replay it.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Only the flag changes; audioService keeps its last reference.
			serviceBound = false;
		}
	};

	/**
	 * Callbacks for the audio cache service binding
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// Cast the IBinder and get the AudioCacheService instance
			ServiceBinder binder = (ServiceBinder) service;
			// serviceRef.get() is used without a null check, and switchFile then mergeFile run
			// before the first cache sync starts.
			audioCacheService = (AudioCacheService) binder.serviceRef.get();
			cacheBound = true;
			audioCacheService.switchFile("audio_cache.dat");
			audioCacheService.mergeFile("Radio131362_cache.dat");
			startCacheSync();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// cacheHandle is dropped together with the binding.
			cacheBound = false;
			cacheHandle = null;
		}
	};
	private boolean autoPlayPending;

	private static String getEventName() {
		// Always yields "radio_event".
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Click handler for playlist items.
	 *
	 * @param position The adapter position corresponding to whichever item was clicked on
	 */
	@Override
	public void onItemClick(int position) {
		// Negative positions, such as RecyclerView.NO_POSITION, are ignored.
		if (position < 0) {
			return;
		}
		playTrack(position);

		getEventName();
		getActivityTitleForAnalytics();
	}
	
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(Menu.FIRST + 5, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled && hasTelephony()) {
				menu.add(Menu.FIRST, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(Menu.FIRST + 1, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(Menu.FIRST + 2, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(Menu.FIRST + 3, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AudioItem audioItem;
		final int menuIndex = item.getItemId();
		if (menuIndex == -1) {
			return super.onContextItemSelected(item);
		}

		int groupId = item.getGroupId();
		// Stores the item and opens the progress dialog; onPrepareDialog then starts the matching
		// lookup.
		if (groupId == Menu.FIRST + 5) {
			if (playlist != null) {
				audioItem = playlist.getItem(menuIndex);
				if (audioItem != null) {
					audioItem.trackType.isLiveStream();
					pendingItem = audioItem;
					showDialog(3);
				}
			}
			return true;
		}

		switch (groupId) {
		// Sound choices first make sure system settings are writable, then ask for storage, with
		// request codes 1, 2 and 3 for ringtone, notification and alarm.
		case Menu.FIRST:
			if (ringtoneEnabled) {
				if (canWriteSettings()) {
					requestStoragePermission(1, menuIndex);
				} else {
					requestWriteSettingsPermission(1, menuIndex);
				}
				return true;
			}
			break;
		case Menu.FIRST + 1:
			if (notificationEnabled) {
				if (canWriteSettings()) {
					requestStoragePermission(2, menuIndex);
				} else {
					requestWriteSettingsPermission(2, menuIndex);
				}
				return true;
			}
			break;
		case Menu.FIRST + 2:
			if (alarmEnabled) {
				if (canWriteSettings()) {
					requestStoragePermission(3, menuIndex);
				} else {
					requestWriteSettingsPermission(3, menuIndex);
				}
				return true;
			}
			break;
		case Menu.FIRST + 3:
			if (shareEnabled) {
				Intent share = null;
				if (playlist != null) {
					audioItem = playlist.getItem(menuIndex);
					if (audioItem != null) {
						// getNowPlayingText already wraps the text in the listening_to string.
						String text = getNowPlayingText(audioItem);
						if (text.length() == 0) {
							text = getString(R.string.listening_to, AppInfo.getAppName(this, defaultIconRes));
						}
						share = new Intent(Intent.ACTION_SEND);
						share.setType("text/plain");
						share.putExtra(Intent.EXTRA_TEXT, text);
					} else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				if (share != null) {
					startActivity(share);
					return true;
				}
			}
			break;
		// Downloads the track and plays it when done: a PendingIntent for the service's play
		// action carries the index, playlist id, manager prefix, title and a PendingIntent that
		// reloads the saved playlist file. The bound cache service receives it directly; otherwise
		// a DOWNLOAD intent with AUTOPLAY starts the cache service.
		case Menu.FIRST + 10:
			if (playlist != null) {
				audioItem = playlist.getItem(menuIndex);
				if (audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
					// Fresh request codes matter because extras do not take part in PendingIntent
					// matching; a reused code with flag 0 could return an earlier PendingIntent
					// carrying another track's index.
					int requestCode = IdGenerator.next();
					Playlist localPlaylist = playlist;
					String title = audioItem.title;
					Intent playIntent = new Intent(Radio131362.this, AudioService.class);
					playIntent.setAction("net.mivorio.dev260045.app515452.audio.action.PLAY");
					playIntent.putExtra("net.mivorio.dev260045.app515452.extra.TRACK_INDEX", menuIndex);
					playIntent.putExtra("net.mivorio.dev260045.app515452.extra.PLAYER_TYPE", 3);
					if (localPlaylist != null) {
						playIntent.putExtra("net.mivorio.dev260045.app515452.extra.PLAYLIST_ID", localPlaylist.id);
					}
					playIntent.putExtra("net.mivorio.dev260045.app515452.extra.PLAYLIST_MANAGER_PREFIX",
						Radio131362_PlaylistManager.getActionPrefix());
					if (title != null && !title.isEmpty()) {
						playIntent.putExtra("net.mivorio.dev260045.app515452.extra.TITLE", title);
					}
					Intent loadIntent = Radio131362_PlaylistManager.loadIntent(Radio131362.this, "Radio131362_playlist.json");
					playIntent.putExtra("net.mivorio.dev260045.app515452.extra.PLAYLIST_LOAD_INTENT",
						PendingIntent.getService(Radio131362.this, IdGenerator.next(), loadIntent, 0));
					PendingIntent pendingIntent = PendingIntent.getService(
						Radio131362.this, requestCode, playIntent, 0);
					if (pendingIntent != null) {
						if (audioCacheService != null) {
							audioCacheService.download(audioItem.uri, false, true, pendingIntent);
						} else {
							Intent downloadIntent = new Intent(
								"net.mivorio.dev260045.app515452.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("net.mivorio.dev260045.app515452.extra.FROM_URI", audioItem.uri);
							downloadIntent.putExtra("net.mivorio.dev260045.app515452.extra.AUTOPLAY", true);
							downloadIntent.putExtra("net.mivorio.dev260045.app515452.extra.AUTOPLAY_INTENT", pendingIntent);
							startService(downloadIntent);
						}
						getEventName();
						getActivityTitleForAnalytics();
						return true;
					}
					Toast.makeText(Radio131362.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					return true;
				}
			}
			break;
		// Download without playback, through the bound cache service or a DOWNLOAD intent with
		// AUTOPLAY false.
		case Menu.FIRST + 11:
			if (playlist != null) {
				audioItem = playlist.getItem(menuIndex);
				if (audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
					if (audioCacheService != null) {
						audioCacheService.downloadFile(audioItem.uri);
					} else {
						Intent downloadIntent = new Intent(
							"net.mivorio.dev260045.app515452.AudioCache.action.DOWNLOAD",
							null, getApplicationContext(), AudioCacheService.class);
						downloadIntent.putExtra("net.mivorio.dev260045.app515452.extra.FROM_URI", audioItem.uri);
						downloadIntent.putExtra("net.mivorio.dev260045.app515452.extra.AUTOPLAY", false);
						startService(downloadIntent);
					}
					return true;
				}
			}
			break;
		// Cancelling needs the bound cache service; without it the selection falls through.
		case Menu.FIRST + 12:
			if (playlist != null && audioCacheService != null) {
				audioItem = playlist.getItem(menuIndex);
				if (audioItem != null) {
					audioCacheService.cancelDownload(audioItem.uri);
					return true;
				}
			}
			break;
		case Menu.FIRST + 13:
		case Menu.FIRST + 14:
			playTrack(menuIndex);
			getEventName();
			getActivityTitleForAnalytics();
			return true;
		// Pause and stop act only when the row is the service's current track in this same list;
		// otherwise the selection falls to the final return.
		case Menu.FIRST + 15:
			if (audioService != null && playlist != null) {
				boolean isThisTrack = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(menuIndex);
				if (isThisTrack) {
					audioService.playerType = 3;
					audioService.setAutoResume(false);

					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
					return true;
				}
			}
			break;
		case Menu.FIRST + 16:
			if (audioService != null && playlist != null) {
				boolean isThisTrack = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(menuIndex);
				if (isThisTrack) {
					audioService.playerType = 3;
					audioService.setAutoResume(false);

					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
					return true;
				}
			}
			break;
		// The stored progress for the row's URI goes back to 0; the service's own position is
		// reset as well when the row is its current track. The list is redrawn to show it.
		case Menu.FIRST + 17:
			boolean progressReset = false;
			if (audioService != null && playlist != null) {
				boolean isThisTrack = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(menuIndex);
				if (isThisTrack) {
					audioService.playerType = 3;
					audioService.setAutoResume(false);
					audioService.resetPosition();
					if (audioCacheService != null) {
						audioCacheService.setProgress2(playlist.getUri(menuIndex), 0);
					}
					progressReset = true;
				} else {
					if (audioCacheService != null) {
						audioCacheService.setProgress2(playlist.getUri(menuIndex), 0);
						progressReset = true;
					}
				}
				if (progressReset) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
						return true;
					}
				}
			}
			break;
		// Deletes the cached file through the bound service, or through a DELETE intent when it is
		// not bound.
		case Menu.FIRST + 18:
			if (playlist != null) {
				audioItem = playlist.getItem(menuIndex);
				if (audioItem != null) {
					if (audioCacheService != null) {
						audioCacheService.deleteCachedFile(audioItem.uri);
						return true;
					}
					Intent intent = new Intent("net.mivorio.dev260045.app515452.AudioCache.action.DELETE",
						null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("net.mivorio.dev260045.app515452.extra.FROM_URI", audioItem.uri);
					startService(intent);
					return true;
				}
			}
			break;
		default:
			return super.onContextItemSelected(item);
		}
		// Handled groups that did not act still return true, so the selection is consumed.
		return true;
	}

	/**
	 * Gets the now playing text for an item
	 *
	 * @return The now playing text
	 */
	private String getNowPlayingText(AudioItem item) {
		String text = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album =  item.album;
				String year = item.year;
				boolean artistPresent = (artist != null) && (artist.length() > 0);
				boolean albumPresent = (album != null) && (album.length() > 0);
				boolean yearPresent = (year != null) && (year.length() > 0);
				text = title;
				if (artistPresent || albumPresent || yearPresent) {
					text = title + " (";
					if (artistPresent) {
						text += artist;
						if (albumPresent) {
							text += ", " + album;
						}
						if (yearPresent) {
							text += ", " + year;
						}
					} else if (albumPresent) {
						text += album;
						if (yearPresent) {
							text += ", " + year;
						}
					} else if (yearPresent) {
						text += year;
					}
					text += ")";
				}
				if (item.isRemote()) {
					if (text.length() > 0) {
						text += " ";
					}
					text += item.uri;
				}
			} else {
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					text = item.uri;
				}
			}
		}
		text = getString(R.string.listening_to, text);
		return text;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) {
			// Result of call to system settings for permission to write settings
			if (canWriteSettings()) {
				if (pendingPermRequest != -1 && pendingPermPosition != -1) {
					requestStoragePermission(pendingPermRequest, pendingPermPosition);
				}
			} else {
				pendingPermRequest = -1;
				pendingPermPosition = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View v) {
		if (v == null) {
			return;
		}
		int viewId = v.getId();
		if (viewId == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				int index = playlist != null ? playlist.getCurrentIndex() : 0;
				intent.putExtra("net.mivorio.dev260045.app515452.extra.TRACK_INDEX", index);
				intent.putExtra("net.mivorio.dev260045.app515452.extra.PLAYER_TYPE", 3);
				startService(intent);

				getEventName();
				getActivityTitleForAnalytics();
			}
		} else if (viewId == R.id.pause) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
		} else if (viewId == R.id.stop) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
		} else if (viewId == R.id.prev) {
			if (isPlayingThisPlaylist()) {
				Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(intent);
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
		} else if (viewId == R.id.next) {
			if (isPlayingThisPlaylist()) {
				Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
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
		} else if (viewId == R.id.indicator_shuffle) {
			// The toggle reads the saved mode, so it follows the last choice even across screens.
			if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (viewId == R.id.indicator_repeat) {
			// The cycle goes on from the saved repeat mode: one track, all tracks, off.
			Playlist.RepeatMode oldMode = getRepeatMode();
			switch (oldMode) {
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

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio131362_activity_title);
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
		// Parent activity class names come from a resource array.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return activityHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Radio131362_activity_title);
		ViewStub musicControls = (ViewStub)findViewById(R.id.music_controls);
		if (musicControls != null) {
			musicControls.setLayoutResource(R.layout.radio_controls);
			// NO_ID (-1) lets the inflated controls keep the id they have in their layout, which
			// onToolbarSwatchReady looks up.
			musicControls.setInflatedId(-1);
			if (musicControls.inflate() == null) {
				// Hide the controls if inflation failed
				musicControls.setVisibility(View.GONE);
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

		// Setup recycler view
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// The layout must contain the recycler view; later code uses it without a null check.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (defaultIconRes == -1) {
			defaultIconRes = AppInfo.getThemeColor(this);
		}

		// Process saved instance state
		boolean savedDownloadInfo = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// The keys here must stay equal to those written in onSaveInstanceState.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				savedDownloadInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		// Read launch extras
		Intent intent = getIntent();
		// Launch extras are read only on a fresh start, so a rotation does not replay the
		// auto-play.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;

		// While the manager is busy no new load starts; its broadcast will deliver the list. On a
		// fresh start the expandable flag is computed here, and a running expansion shows the
		// refresh progress.
		if (Radio131362_PlaylistManager.isLoadingOrExpanding(this)) {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio131362_track_types, R.array.Radio131362_track_files);
				needRefreshAction = playlistExpandable;
			}

			if (Radio131362_PlaylistManager.isExpanding(this)) {
				// Show the refresh progress while the playlist is expanding
				updateRefreshItem();
			}
		} else {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio131362_track_types, R.array.Radio131362_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				if (showingTrackInfo || savedDownloadInfo) {
					// A restored info dialog or pending lookup passes a maximum age of 0 instead
					// of the 24-hour value.
					loadPlaylist(0);
				} else {
					// Use 24 hours caching
					loadPlaylist(86400000);
				}
			} else {
				// Creating a static playlist
				Playlist.Builder builder = new Playlist.Builder(this);
				// The same id as expandPlaylist uses for the list shell.
				builder.id = "Radio131362/radio_playlist_515452_260045_131362";
				builder = builder.addTracks(this,
					R.array.Radio131362_track_files,
					R.array.Radio131362_track_titles,
					R.array.Radio131362_track_descriptions,
					R.array.Radio131362_track_types);
				builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				builder.shuffleMode = getPlaylistMode();
				builder.repeatMode = Playlist.RepeatMode.OFF;
				builder.ownerClassName = getClass().getName();
				playlist = builder.build();

				updateAdapter();
			}
		}

		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		/// Ad support
		LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, adLayout);

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		applyThemeColor(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case 2: // track info
			LayoutInflater inflater = LayoutInflater.from(this);
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this)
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
			break;
		case 3:
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					// Cancelling acts only while a lookup task exists; it stops the task, forgets
					// the item and discards the dialog.
					if (pendingTask != null) {
						pendingTask.cancel(true);
						pendingTask = null;
						pendingItem = null;
						removeDialog(3);
					}
				}
			});
			dialog = progressDialog;
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	/**
	 * Set when dialog 2 is created; onPrepareDialog and onSaveInstanceState read its child views.
	 */
	private View trackInfoView;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Running info lookup; the progress dialog's cancel and onDestroy stop it, and showTrackInfo
	 * clears it.
	 */
	TrackInfoTask pendingTask;

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		if (showShareAction) {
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

		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				updateRefreshItem();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, adLayout);
	}

	@Override
	protected void onDestroy() {
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingItem = null;
		if (blinker != null) {
			blinker.stop();
		}
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean returnValue = false;
		switch (item.getItemId()) {
		case R.id.share:
			String message = "";
			if (audioService != null && audioService.isActive()) {
				String title = audioService.getNowPlayingText();
				if (title != null && title.length() > 0
				  && !title.equals(getString(R.string.no_track))) {
					message = getString(R.string.listening_to, title);
				}
				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null && currentItem.isRemote()) {
					if (message.length() > 0) {
						message += " ";
					}
					message += currentItem.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				message = getNowPlayingText(playlist.getCurrentItem());
			}

			if (message.length() == 0) {
				message = getString(R.string.listening_to, AppInfo.getAppName(this, defaultIconRes));
			}
			Intent share = new Intent(Intent.ACTION_SEND);
			share.setType("text/plain");
			share.putExtra(Intent.EXTRA_TEXT, message);
			startActivity(share);
			returnValue = true;
			break;
		// The shuffle items leave returnValue false, so the superclass still sees them and its
		// answer is returned.
		case R.id.shuffle_mode_on:
			setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;
		case R.id.shuffle_mode_off:
			setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				returnValue = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				returnValue = true;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				returnValue = true;
			}
			break;
		case R.id.stop:
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
			returnValue = true;
			break;
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			returnValue = true;
			break;
		// The scroll position is saved before the list is rebuilt by the expansion.
		case R.id.refresh:
			savePlaybackState();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();

			returnValue = true;
			break;
		}

		if (!returnValue) {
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

		savePlaybackState();

		configChanging = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		View view;
		TextView textView;
		View artistLine;
		View artistHeading;
		TextView albumView;
		View sectionView;
		if (id == 2) {
			if (!showingTrackInfo || trackInfoView == null) {
				return;
			}
			final TextView title = (TextView)trackInfoView.findViewById(R.id.title_text);
			if (title != null) {
				title.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
			}
			artistHeading = (View)trackInfoView.findViewById(R.id.artist_heading);
			artistLine = (View)trackInfoView.findViewById(R.id.artist_line);
			textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
			if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
				if (artistHeading != null) {
					artistHeading.setVisibility(View.VISIBLE);
				}
				if (artistLine != null) {
					artistLine.setVisibility(View.VISIBLE);
				}
				if (textView != null) {
					textView.setText(trackInfoArtist);
					textView.setVisibility(View.VISIBLE);
				}
			} else {
				if (artistHeading != null) {
					artistHeading.setVisibility(View.GONE);
				}
				if (artistLine != null) {
					artistLine.setVisibility(View.GONE);
				}
				if (textView != null) {
					textView.setVisibility(View.GONE);
				}
			}
			sectionView = (View)trackInfoView.findViewById(R.id.album_heading);
			view = (View)trackInfoView.findViewById(R.id.album_line);
			albumView = (TextView)trackInfoView.findViewById(R.id.album_text);
			if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
				if (sectionView != null) {
					sectionView.setVisibility(View.VISIBLE);
				}
				if (view != null) {
					view.setVisibility(View.VISIBLE);
				}
				if (albumView != null) {
					albumView.setText(trackInfoAlbum);
					albumView.setVisibility(View.VISIBLE);
				}
			} else {
				if (sectionView != null) {
					sectionView.setVisibility(View.GONE);
				}
				if (view != null) {
					view.setVisibility(View.GONE);
				}
				if (albumView != null) {
					albumView.setVisibility(View.GONE);
				}
			}
			View yearHeading = (View)trackInfoView.findViewById(R.id.year_heading);
			View yearLine = (View)trackInfoView.findViewById(R.id.year_line);
			TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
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
			View shoutcastHeading = (View)trackInfoView.findViewById(R.id.shoutcast_heading);
			View shoutcastLine = (View)trackInfoView.findViewById(R.id.shoutcast_line);
			TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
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
			view = (View)trackInfoView.findViewById(R.id.description_heading);
			sectionView = (View)trackInfoView.findViewById(R.id.description_line);
			textView = (TextView)trackInfoView.findViewById(R.id.description_text);
			if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
				if (view != null) {
					view.setVisibility(View.VISIBLE);
				}
				if (sectionView != null) {
					sectionView.setVisibility(View.VISIBLE);
				}
				if (textView != null) {
					textView.setText(trackInfoDescription);
					textView.setVisibility(View.VISIBLE);
					final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
					if (scrollView != null) {
						// Posted so the scroll runs after the text has been laid out; scrolling
						// earlier could be clamped to the old content height.
						scrollView.post(new Runnable() {
							@Override
							public void run() {
								scrollView.scrollTo(0, trackInfoScrollY);
							}
						});
					}
				}
			} else {
				if (view != null) {
					view.setVisibility(View.GONE);
				}
				if (sectionView != null) {
					sectionView.setVisibility(View.GONE);
				}
				if (textView != null) {
					textView.setVisibility(View.GONE);
				}
			}
		} else if (id == 3) {
			// Live streams get server info unless the same address failed last time; other tracks
			// get tag metadata, from an asset file descriptor or from the URI.
			final AudioItem item = pendingItem;
			if (item != null) {
				if (item.trackType.isLiveStream()) {
					// Only query the stream again if it didn't fail last time
					if (isNewHtml(item.uri)) {
						pendingItem = item;
						// The screen's own listener stays; Radio131362StreamInfoListener, which
						// also marks a failed stream, is used.
						StreamInfoTaskReceiver listener = new StreamInfoTaskReceiver() {
							@Override
							public void onComplete(StreamInfoTask task, StationInfo info) {
								showTrackInfo(item, info);
							}

							@Override
							public void onError(StreamInfoTask task) {
								showTrackInfo(item, null);
							}
						};
						// The task goes into pendingTask so the dialog's cancel and onDestroy can
						// stop it.
						StreamInfoTask streamTask = new StreamInfoTask(new Radio131362StreamInfoListener(this, item));
						pendingTask = streamTask;
						streamTask.execute(item.uri);
						return;
					}
					// A stream that failed before shows only its own title, without a new query.
					showTrackInfo(item, StationInfo.empty());
					return;
				}
				// Regular track
				pendingItem = item;
				// The screen's own listener stays; Radio131362TrackInfoLoadedCallback, which shows
				// the track's tags, is used.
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
				MetadataReceiver listener = new Radio131362TrackInfoLoadedCallback(this, item);
				if (item.isAsset()) {
					AssetInfoTask assetTask = new AssetInfoTask(listener);
					pendingTask = assetTask;
					try {
						String fileName = item.uri;
						String folder = playlist != null ? playlist.folder : null;
						// The playlist folder prefixes the asset name; for example folder "audio"
						// and uri "a.mp3" open "audio/a.mp3", while a null or empty folder opens
						// "a.mp3".
						String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
						assetTask.execute(getAssets().openFd(path));
						return;
					} catch (IOException e) {
						e.printStackTrace();
						pendingTask = null;
						pendingItem = null;
						if (handler != null) {
							// The screen's own step stays; Radio131362DefaultTrackInfoRunnable,
							// which shows the track's own info, is used.
							Runnable inlineStep = new Runnable() {
								@Override
								public void run() {
									removeDialog(3);
									trackInfoTitle = item.title;
									trackInfoArtist = "";
									trackInfoAlbum = "";
									trackInfoYear = "";
									trackInfoDescription = item.description;
									showingTrackInfo = true;
									showDialog(2);
								}
							};
							handler.post(new Radio131362DefaultTrackInfoRunnable(this, item));
						}
						return;
					}
				}
				MetadataTask mediaTask = new MetadataTask(listener);
				pendingTask = mediaTask;
				mediaTask.execute(item.uri);
				return;
			}
			// No pending item, as when the dialog is prepared again after the lookup ended, posts
			// the error step.
			if (handler != null) {
				// The screen's own step stays; Radio131362TrackInfoErrorRunnable, which says the
				// info could not be had, is used.
				Runnable inlineStep = new Runnable() {
					@Override
					public void run() {
						removeDialog(3);
						pendingTask = null;
						pendingItem = null;
					}
				};
				handler.post(new Radio131362TrackInfoErrorRunnable(this));
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
			int[] grantResults) {
		// Request codes 1 to 3 are the sound types from requestStoragePermission, and
		// pendingPermPosition is the track position. An empty result array, as for an interrupted
		// request, does nothing. Pending values are cleared in every case.
		switch (requestCode) {
		case 1:
			// Ringtone
			if (grantResults.length > 0
				&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsRingtone(pendingPermPosition, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case 2:
			// Notification
			if (grantResults.length > 0) {
				if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingPermPosition, RingtoneManager.TYPE_NOTIFICATION);
				}
			}
			break;
		case 3:
			// Alarm
			if (grantResults.length > 0) {
				if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingPermPosition, RingtoneManager.TYPE_ALARM);
				}
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		pendingPermRequest = -1;
		pendingPermPosition = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.onActivityRestart();
			PlaylistStatus status = Radio131362_PlaylistManager.readStatus(Radio131362.this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000);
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
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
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

	@Override
	protected void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerMode(this);

		if (!serviceBound) {
			if (!serviceBinding) {
				// Bind to AudioService
				serviceBinding = true;
				Intent intent = new Intent("net.mivorio.dev260045.app515452.audio.action.START",
										null, this, AudioService.class);
				intent.putExtra("net.mivorio.dev260045.app515452.extra.PLAYER_TYPE", 3);
				bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
			}
		}
		if (!cacheBound) {
			bindService(new Intent("net.mivorio.dev260045.app515452.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Create intent receivers
		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter(
				"net.mivorio.dev260045.app515452.broadcast.STATE_CHANGED");
			filter.addAction("net.mivorio.dev260045.app515452.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("net.mivorio.dev260045.app515452.broadcast.POSITION_CHANGED");
			filter.addAction("net.mivorio.dev260045.app515452.broadcast.TRACK_CHANGED");
			filter.addAction("net.mivorio.dev260045.app515452.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				localBroadcastManager.registerReceiver(audioReceiver, filter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter(
				"net.mivorio.dev260045.app515452.SetRingtoneService.RINGTONE_SET");
			filter.addAction("net.mivorio.dev260045.app515452.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter(
				"net.mivorio.dev260045.app515452.Radio131362.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("net.mivorio.dev260045.app515452.Radio131362.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("net.mivorio.dev260045.app515452.Radio131362.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("net.mivorio.dev260045.app515452.Radio131362.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("net.mivorio.dev260045.app515452.Radio131362.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				localBroadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		refreshPlaybackUi();
	}

	@Override
	protected void onStop() {
		super.onStop();

		if (playlistExpandable && !Radio131362_PlaylistManager.isSavingOrExpanding(this)) {
			// Save the expanded playlist
			savePlaylist();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbind from the services
		if (serviceBound) {
			unbindService(playbackConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}
		if (audioReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		trackTitleView = null;
		seekBar = null;

		// Hide the refresh progress
		hideRefreshProgress();
	}

	@Override
	protected void onToolbarSwatchReady(int bodyColor, int titleColor) {
		if (bodyColor != -1) {
			toolbarColor = bodyColor;
			LinearLayout mediaControls =
				(LinearLayout) findViewById(R.id.music_controls);
			if (mediaControls != null) {
				mediaControls.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColor(titleColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/** Adapter actions */

	private void expandPlaylist() {
		Intent intent = new Intent("net.mivorio.dev260045.app515452.Radio131362.PlaylistManager.action.EXPAND",
		  null, getApplicationContext(), Radio131362_PlaylistManager.class);
		Playlist.Builder builder = new Playlist.Builder(this);
		builder.id = "Radio131362/radio_playlist_515452_260045_131362";
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.shuffleMode = getPlaylistMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.ownerClassName = getClass().getName();
		Playlist newList = builder.build();
		Radio131362_PlaylistManager.setCurrentPlaylist(newList);
		intent.putExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.FILES_RES_ID", R.array.Radio131362_track_files);
		intent.putExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio131362_track_titles);
		intent.putExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio131362_track_descriptions);
		intent.putExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio131362_track_types);
		intent.putExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.FILENAME",
			"Radio131362_playlist.json");
		intent.putExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		updateRefreshItem();
	}

	/**
	 * Connects the current playlist to the list adapter
	 */
	private void updateAdapter() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio131362));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		startCacheSync();

		// Restore the saved scroll position
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int position = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(position);
			}
		}

		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean isThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() ||
					(audioService.isPaused() && !isThisPlaylist)) {
					playTrack(autoPlayTrack);
				}
				// The launch track is consumed even when playback was not started, so it never
				// fires twice.
				autoPlayTrack = -1;
			} else if (autoPlayPending) {
				boolean isThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() ||
					(audioService.isPaused() && !isThisPlaylist)) {
					playTrack(0);
				}
			} else {
				return;
			}
			autoPlayPending = false;
		}
	}

	/**
	 * Modes live in this shared preferences file, while the scroll position and player state use
	 * the activity's own getPreferences file.
	 */
	private SharedPreferences getPrefs() {
		SharedPreferences prefs = getSharedPreferences(
			"net.mivorio.dev260045.app515452.AudioActivity",
			MODE_PRIVATE);
		return prefs;
	}

	/**
	 * Gets the play order: the mode that setPlaylistMode saved under PLAYLIST_MODE; without one,
	 * the playlist's, then the service's, then SEQUENTIAL.
	 *
	 * @return The play order
	 */
	private Playlist.ShuffleMode getPlaylistMode() {
		String savedMode = getPrefs().getString("PLAYLIST_MODE", null);
		Playlist.ShuffleMode playlistMode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
		if (playlistMode == null) {
			if (playlist != null) {
				playlistMode = playlist.shuffleMode;
			} else if (audioService != null) {
				playlistMode = audioService.getShuffleMode();
			} else {
				playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return playlistMode;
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
		if (playlist != null && audioCacheService != null) {
			if (cacheSyncTask != null) {
				cacheSyncTask.cancel(true);
			}
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = this;
			cacheSyncTask.execute();
		}
	}

	/** State management */

	private void savePlaybackState() {
		if (layoutManager != null) {
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (position == RecyclerView.NO_POSITION) {
				position = 0;
			}

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", position);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}


	/** Playback controls */

	private void refreshPlaybackUi() {
		if (audioService != null && isPlayingThisPlaylist()) {
			if (audioService.isActive()) {
				if (trackTitleView == null) {
					String title = audioService.getNowPlayingText();
					setTrackTitle(title);
				}
				int time = audioService.getPosition();
				if (time != -1) {
					setTimeText(TimeFormatter.format(time));
				} else {
					setTimeText("0:00");
				}
				boolean isPlaying = audioService.isPlaying();
				if (isPlaying) {
					if (currentTimeView != null) {
						currentTimeView.postDelayed(progressRunnable, 1000);
					}
				}
			} else {
				setTimeText("0:00");
			}
			updateControls(audioService.isPlaying());
		}
	}

	/**
	 * Updates play and pause buttons
	 * isPlaying Whether the player is playing
	 */
	private void updateControls(boolean isPlaying) {
		boolean playing = isPlaying && isPlayingThisPlaylist();
		// Change play / pause icons
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playing) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playing) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}
	
	private boolean isPlayingThisPlaylist() {
		return (audioService != null
				&& playlist != null
				&& playlist.isSameAs(audioService.getPlaylist()));
	}

	/** Ring tones */

	private String getRingtoneTypeName(int type) {
		int resourceId;
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			resourceId = R.string.ringtone;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			resourceId = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_ALARM:
			resourceId = R.string.alarm_sound;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(resourceId);
	}
	
	/**
	 * Gets whether the device has telephony
	 *
	 * @return Whether we have telephony
	 */
	private boolean hasTelephony() {
		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		if (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
			return true;
		}
		return false;
	}

	/** Permissions */

	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= 23) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/** Reload state */

	private void loadPlaylist(long maxAge) {
		Intent intent = new Intent("net.mivorio.dev260045.app515452.Radio131362.PlaylistManager.action.LOAD",
			null, this, Radio131362_PlaylistManager.class);
		intent.putExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.FILENAME",
			"Radio131362_playlist.json");
		intent.putExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * The list is registered as the manager's current list before the SAVE intent starts, so the
	 * manager saves this instance.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("net.mivorio.dev260045.app515452.Radio131362.PlaylistManager.action.SAVE",
			null, this, Radio131362_PlaylistManager.class);
		intent.putExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.FILENAME",
			"Radio131362_playlist.json");
		Radio131362_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Shows the refresh progress, or defers it until the refresh menu item exists
	 */
	private void updateRefreshItem() {
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	/**
	 * Also clears the deferred flag, so a menu created later does not show a finished refresh.
	 */
	private void hideRefreshProgress() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

}
