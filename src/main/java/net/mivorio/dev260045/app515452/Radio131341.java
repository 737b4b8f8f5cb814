/*
 * Shows a radio playlist in a RecyclerView with play, pause and stop controls, and drives playback
 * by sending action intents to a bound AudioService, while a bound AudioCacheService keeps records
 * of downloaded copies of tracks. The playlist is either built straight from resource arrays in
 * onCreate or, when it is expandable, loaded or expanded by Radio131341_PlaylistManager, which
 * answers through local broadcasts handled by PlaylistManagerReceiver; player state changes arrive
 * through AudioServiceReceiver. onStart binds both services and registers the receivers, and
 * onStop saves, unbinds and unregisters them, so service updates reach the screen only between
 * those two calls. Setting a track as a ringtone, notification or alarm sound passes through a
 * write-settings step and then a storage-permission step, with the pending request held in fields
 * across dialogs and activity results. A track-info lookup shows progress dialog 3, runs a
 * background task and ends in the details dialog 2.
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
 * Serves as the row click and context-menu listener for PlaylistAdapter and as the click listener
 * for its own transport buttons; the positions the adapter passes in are used directly as indices
 * into the playlist this screen reads and replaces throughout.
 */
public class Radio131341 extends MivorioActivity
		implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ContextMenuListener {

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * Static, so the toolbar setting is shared by every instance of this screen; isToolbarEnabled
	 * returns it unchanged.
	 */
	private static boolean enabled = true;
	
	@Override
	protected boolean isToolbarEnabled() {
		return enabled;
	}

	/**
	 * A single checker shared by all instances; isParentReachable passes it this activity and the
	 * key "material".
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * -1 means not yet looked up: onCreate replaces it with AppInfo.getThemeColor only while it is
	 * still -1, and both share paths pass it to AppInfo.getAppName for their fallback text.
	 */
	int defaultColor = -1;					// Used when sharing track to attribute the station

	private String statusText;
	private int swatchColor;
	/**
	 * applyToolbarColor replaces themeColor when it finds a toolbar theme colour or is given a
	 * scrim colour, and it reassigns accentColor on every call.
	 */
	private int themeColor = -536870913;
	private int accentColor = -536870913;

	/**
	 * Created lazily by showToast and then reused, so a new message replaces the text of the toast
	 * already showing instead of queuing another one.
	 */
	private Toast toast = null;

	/**
	 * These flags gate both the context-menu entries and the setRingtoneEx, setNotificationEx and
	 * setAlarmEx paths; with the values set here, share is the only sound-or-share entry offered.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	/**
	 * Decides in onCreateOptionsMenu whether the share action is pinned to the toolbar or removed
	 * from the menu.
	 */
	private boolean showShareAction = true;
	
	private TextView timeCurrentView;
	private TextView trackTitleView;

	private LocalBroadcastManager localBroadcastManager;

	protected LinearLayoutManager layoutManager;
	protected RecyclerView recyclerView;

	private AudioCacheApi cacheRef;
	private CacheSyncTask cacheSyncTask;

	/**
	 * serviceBinding is set as soon as bindService is requested and serviceBound once the
	 * connection arrives; onStart checks both so that a bind still in flight is not requested
	 * twice, and onStop clears both after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * Set on connection and cleared on disconnect or in onStop; onStart binds the cache service
	 * only while it is false.
	 */
	private boolean cacheBound;
	
	/**
	 * Reread from PodcastPreferences in every onStart.
	 */
	private PlayerMode playerType = PlayerMode.STREAM;

	private final Handler handler = new Handler();
    /**
     * The visibility the next blink tick will apply; each tick flips it.
     */
    private boolean timeLabelVisible = false;
    /**
     * Each tick alternates the elapsed-time label between visible and invisible, which is how a
     * paused player is shown; stopBlinking stops the timer and leaves the label visible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (timeCurrentView != null) {
				timeCurrentView.setVisibility(timeLabelVisible ? View.VISIBLE : View.INVISIBLE);
				timeLabelVisible = !timeLabelVisible;
			}
		}
	});

	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private SeekBar seekBar;
	
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * Stores the top fully visible row, the player state and the current track index in this
	 * activity's private preferences; updateList reads "listIndex" back to restore the scroll
	 * position. Called from onPause and before a refresh rebuilds the list.
	 */
	private void savePlaybackState() {
		if (layoutManager != null) {
			// Get the first completely visible item, or the top of the list.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			// The layout manager answers -1 when no row is completely visible, for example in an
			// empty list, so the top of the list is saved instead.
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
	 * The trackInfo fields hold the text dialog 2 shows; onSaveInstanceState writes them and
	 * onCreate reads them back, so the dialog content survives recreation. pendingTrackItem is the
	 * item whose lookup is running and trackInfoTask the running lookup.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	boolean showingTrackInfo;
	private View trackInfoView;
	AudioItem pendingTrackItem;
	TrackInfoTask trackInfoTask;
	/**
	 * URI of the last station recorded as giving no usable info; isDifferentHtml compares against
	 * it. Being volatile, a write made on another thread is seen by the UI thread.
	 */
	volatile String lastBadHtml;
	
	private boolean retainingInstance;
	
	private int displayRotation = -1;
	/**
	 * Track index taken from the "AutoPlayTrack" start extra, -1 for none; it is consumed once, by
	 * either the service connection or updateList, whichever first finds both a playlist and a
	 * bound service.
	 */
	private int autoPlayTrack = -1;
	private boolean autoPlayPending;
	/**
	 * True when the resource arrays describe a list the playlist manager must expand; onRestart
	 * and onStop only involve the manager when it is set, and it is kept across recreation.
	 */
	private boolean playlistExpandable;

	/**
	 * The refresh action whose expanded action view shows progress; null until onCreateOptionsMenu
	 * finds it, and null again when the menu has no refresh entry.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * needRefreshAction keeps the refresh item in the menu; progressWhenReady remembers a
	 * showRefreshItem call made before the menu existed so that onCreateOptionsMenu can replay it.
	 */
	private boolean needRefreshAction;
	private boolean progressWhenReady;
	
	/**
	 * Expands the refresh action view when the item exists; otherwise records the request in
	 * progressWhenReady for onCreateOptionsMenu to replay.
	 */
	private void showRefreshItem() {
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			progressWhenReady = false;
		}
		else {
			progressWhenReady = true;
		}
	}
	
	/**
	 * Also drops any deferred request, so a menu created later does not start in the busy state.
	 */
	private void hideRefreshItem() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressWhenReady = false;
	}

	/**
	 * Asks the playlist manager to rebuild the list from the track resource arrays and save it to
	 * Radio131341_playlist.json afterwards; the answer arrives as a PLAYLIST_EXPANDED or ERROR
	 * broadcast in PlaylistManagerReceiver, which hides the progress shown at the end here.
	 */
	private void expandPlaylist() {
		// Build playlist from the associated resource arrays
		Intent intent = new Intent(
				"net.mivorio.dev260045.app515452.Radio131341.PlaylistManager.action.EXPAND",
				null,
				getApplicationContext(),
				Radio131341_PlaylistManager.class);
		// Specify static playlist info
		Playlist.Builder builder = new Playlist.Builder(this);
		// This id must match the one used in onCreate, or isSameAs will treat the two lists
		// as different.
		builder.id = "Radio131341/radio_playlist_515452_260045_131341";
		// The builder gets no tracks here; the tracks come from the resource-array extras below,
		// the shuffle mode from the saved preference, and repeat starts off.
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.shuffleMode = getDefaultPlaylistMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.ownerClassName = getClass().getName();
		// The track-less playlist is registered with the manager before the intent is sent.
		Radio131341_PlaylistManager.setCurrentPlaylist(builder.build());
		// App resources to build the playlist
		intent.putExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.FILES_RES_ID", R.array.Radio131341_track_files);
		intent.putExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio131341_track_titles);
		intent.putExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio131341_track_descriptions);
		intent.putExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio131341_track_types);
		intent.putExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.FILENAME", "Radio131341_playlist.json");
		intent.putExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshItem();
	}

	/**
	 * Takes the result of a station lookup. Clearing trackInfoTask and pendingTrackItem first
	 * means onSaveInstanceState no longer records a lookup in progress. The work is posted to the
	 * handler, created with the activity on its thread, where the progress dialog 3 is removed,
	 * the fields are filled, the scroll offset is reset and dialog 2 is opened.
	 */
	void showTrackInfo(final AudioItem audioItem, final StationInfo stationInfo) {
		trackInfoTask = null;
		pendingTrackItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					Radio131341.this.removeDialog(3);
					fillTrackInfo(audioItem, stationInfo);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					Radio131341.this.showDialog(2);
					isDifferentHtml(audioItem.uri);
				}
			});
		}
	}

	/**
	 * Builds the dialog text from the item and, with real station info, from the station's
	 * reported status. Example: item title "Jazz" with song title "Blue" gives "Jazz", two line
	 * separators, then "Blue"; with an empty song title it is just "Jazz". Artist, album and year
	 * are cleared on this path; the local-file lookup fills them instead.
	 */
	private void fillTrackInfo(AudioItem audioItem, StationInfo stationInfo) {
		// Compared by reference with StationInfo.empty(); a match or null leaves only the title
		// and description.
		if (stationInfo != null && stationInfo != StationInfo.empty()) {
			final String eol = System.getProperty("line.separator");
			if (stationInfo.getSongTitle().length() > 0)
				trackInfoTitle = audioItem.title + eol + eol + stationInfo.getSongTitle();
			else
				trackInfoTitle = audioItem.title;
			// Any nonzero serverStatus reads as online and 0 as offline.
			String statusString = getString(stationInfo.serverStatus != 0
					? R.string.metadata_status_online
					: R.string.metadata_status_offline);
			// Five lines in order: status, current and unique listeners, peak listeners, maximum
			// listeners, bitrate.
			trackInfoShoutcast = statusString 
			+ eol
			+ getString(R.string.metadata_current_listeners, stationInfo.currentListeners, stationInfo.uniqueListeners) + eol 
			+ getString(R.string.metadata_peak_listeners, stationInfo.peakListeners) + eol 
			+ getString(R.string.metadata_max_listeners, stationInfo.maxListeners) + eol 
			+ getString(R.string.metadata_bitrate, stationInfo.bitrate);
		}
		else {
			trackInfoTitle = audioItem.title;
			trackInfoShoutcast = "";
		}
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = audioItem.description;
	}

	/**
	 * True when the URI is non-null and differs from lastBadHtml. Example: while lastBadHtml is
	 * null any non-null URI gives true; once a station's URI is stored there, that same URI gives
	 * false, and onPrepareDialog then shows empty station info at once instead of querying again.
	 */
	private boolean isDifferentHtml(String html) {
		if (html != null && !html.equals(lastBadHtml)) {
			return true;
		}
		return false;
	}

	/**
	 * False without a bound cache service or for a null or empty name; otherwise the cache service
	 * maps the name to a full path, which is checked on storage. CacheSyncTask calls it from its
	 * background thread.
	 */
	private boolean cachedFileExists(String path) {
		return audioCacheService != null
				&& path != null
				&& path.length() > 0
				&& new File(audioCacheService.getCachePath(path)).exists();
	}

	// Show a plain-text toast
	private void showToast(String text) {
		// Null or empty text shows nothing and leaves any current toast alone.
		if (text != null && text.length() > 0) {
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * Updates the seek bar, when there is one, and the elapsed-time label from the player
	 * position, then reposts itself one second later only while the player is playing, so the loop
	 * ends on its own once playback stops or pauses. A position of -1 shows 0:00. refreshPlayerUi
	 * starts the loop.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int seekPos = audioService.getPosition();
					if (seekPos != -1) {
						seekBar.setProgress(seekPos);
						setCurrentTime(TimeFormatter.format(seekPos));
					}
					else {
						seekBar.setProgress(seekPos);
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else {
					int seekPos = audioService.getPosition();
					if (seekPos != -1) {
						setCurrentTime(TimeFormatter.format(seekPos));
					}
					else {
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying()) {
						timeCurrentView.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}                
	};

	
	// Get a share description of the specified audio item.
	private String describeItem(AudioItem item) {
		// Builds "title (author, album, year)" from the non-empty fields. Remote items get their URI
		// appended. An item with no title falls back to its URI, and otherwise to an empty title.
		String title = "";
		// Example: title "Song", artist "Ann", no album, year "1999" gives "Song (Ann, 1999)"; a
		// remote item then gets a space and its URI appended, and the whole is wrapped in the
		// listening_to string.
		if (item != null) {
			if (item.title != null && item.title.length() > 0) {
				title = item.title;
				boolean isRemote = item.isRemote();
				String author = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasAuthor = (author != null && author.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				boolean paren = false;
				if (hasAuthor || hasAlbum || hasYear) {
					title += " (";
					paren = true;
				}
				if (hasAuthor) {
					title += author;
					if (hasAlbum) {
						title += ", " + album;
					}
					if (hasYear) {
						title += ", " + year;
					}
				}
				else if (hasAlbum) {
					title += album;
					if (hasYear) {
						title += ", " + year;
					}
				}
				else if (hasYear) {
					title += year;
				}
				if (paren)
					title += ")";
				if (isRemote) {
					if (title.length() > 0) {
						title += " ";
					}
					title += item.uri;
				}
			}
			else {
				if (item.uri != null && item.uri.length() > 0) {
					title = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, title);
	}

	/**
	 * Request code 1 stands for ringtone, 2 for notification and 3 for alarm in
	 * setSoundWithPermission, onRequestPermissionsResult and onContextItemSelected alike. Without
	 * write-settings access the user is first sent to grant it, and onActivityResult resumes the
	 * same request.
	 */
	private void setRingtoneEx(int position) {
		if (ringtoneEnabled) {
			if (canWriteSettings()) {
				setSoundWithPermission(1, position);
			}
			else {
				requestWriteSettings(1, position);
			}
		}
	}

	// Used to request WRITE_EXTERNAL_STORAGE
	private int pendingPermissionRequest = -1;
	/**
	 * The list position the pending request applies to; both pending fields return to -1 once the
	 * request completes, is refused or is cancelled.
	 */
	private int pendingListPosition = -1;

	/**
	 * Records the request, then either asks for WRITE_EXTERNAL_STORAGE, after an explanation
	 * dialog when the system says one should be shown, or, with the permission already held, sets
	 * the sound straight away. A permission request comes back through onRequestPermissionsResult
	 * under the same code, which then reads pendingListPosition.
	 */
	private void setSoundWithPermission(int permissionRequestCode, int listPosition) {
		pendingPermissionRequest = permissionRequestCode;
		pendingListPosition = listPosition;
		if (ContextCompat.checkSelfPermission(Radio131341.this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(Radio131341.this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int button) {
						switch (button) {
						case DialogInterface.BUTTON_POSITIVE:
							// Reads the stored code rather than the parameter because the button
							// is pressed later, after the fields were set by this request.
							ActivityCompat.requestPermissions(Radio131341.this,
									new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
									pendingPermissionRequest);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingPermissionRequest = -1;
							pendingListPosition = -1;
							break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingPermissionRequest = -1;
						pendingListPosition = -1;
					}
				});
			} else {
				// No explanation needed, request the permission.
				ActivityCompat.requestPermissions(Radio131341.this,
						new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
						permissionRequestCode);
			}
		}
		else {
			// We have permission, do the thing normally
			switch (permissionRequestCode) {
			case 1:
				setAsSound(listPosition, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setAsSound(listPosition, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setAsSound(listPosition, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
			}
			// Cleared here so a later activity or permission result cannot repeat a request that
			// has already been carried out.
			pendingPermissionRequest = -1;
			pendingListPosition = -1;
		}
	}

	/**
	 * The same listener serves both buttons and tells them apart by the button argument;
	 * dismissing the dialog without a button goes to the cancel listener instead.
	 */
	private void showConfirmDialog(String message,
			DialogInterface.OnClickListener clickListener,
			DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * Stores the request and offers, through a confirm dialog, to open the system screen that
	 * grants this package write-settings access. Returning from that screen lands in
	 * onActivityResult under REQUEST_SET_SETTINGS_PERMISSION; declining or cancelling the dialog
	 * clears the pending request.
	 */
	private void requestWriteSettings(int permissionRequestCode, int listPosition) {
		pendingPermissionRequest = permissionRequestCode;
		pendingListPosition = listPosition;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int button) {
				switch (button) {
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:net.mivorio.dev260045.app515452"));
					startActivityForResult(intent, REQUEST_SET_SETTINGS_PERMISSION);
					break;
				case DialogInterface.BUTTON_NEGATIVE:
				default:
					pendingPermissionRequest = -1;
					pendingListPosition = -1;
					break;
				}
			}
		},
		new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingPermissionRequest = -1;
				pendingListPosition = -1;
			}
		});
	}

	/**
	 * Kept apart from the sound codes 1 to 3, which travel through onRequestPermissionsResult
	 * instead of onActivityResult.
	 */
	private static final int REQUEST_SET_SETTINGS_PERMISSION = 50;

	private boolean canWriteSettings() {
		// The permission is automatic before Marshmallow
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * Example: a ringtone request for row 4 stores (1, 4), the user grants access on the settings
	 * screen, canWrite now holds, and setSoundWithPermission(1, 4) goes on to the storage check.
	 * The result code is ignored; only the rechecked access counts.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case REQUEST_SET_SETTINGS_PERMISSION:
			if (canWriteSettings()) {
				// Both fields must still be set; a cleared request does nothing even when access
				// was granted.
				if (pendingPermissionRequest != -1 && pendingListPosition != -1) {
					setSoundWithPermission(pendingPermissionRequest, pendingListPosition);
				}
			}
			else {
				pendingPermissionRequest = -1;
				pendingListPosition = -1;
			}
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Codes 1 to 3 set the sound for the stored position only when the first result is a grant; an
	 * empty result array means the request was cancelled. The pending fields are cleared
	 * afterwards for every code, including those handed to the superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String[] permissions,
										   int[] grantResults) {
		switch (requestCode) {
		case 1: {
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingListPosition, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		}
		case 2: {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingListPosition, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		}
		case 3: {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingListPosition, RingtoneManager.TYPE_ALARM);
			}
			break;
		}
		default: {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		}
		pendingPermissionRequest = -1;
		pendingListPosition = -1;
	}

	/**
	 * Same two-step flow as setRingtoneEx, under code 3 and gated by alarmEnabled.
	 */
	private void setAlarmEx(int position) {
		if (alarmEnabled) {
			if (canWriteSettings()) {
				setSoundWithPermission(3, position);
			}
			else {
				requestWriteSettings(3, position);
			}
		}
	}

	/**
	 * Same two-step flow as setRingtoneEx, under code 2 and gated by notificationEnabled.
	 */
	private void setNotificationEx(int position) {
		if (notificationEnabled) {
			if (canWriteSettings()) {
				setSoundWithPermission(2, position);
			}
			else {
				requestWriteSettings(2, position);
			}
		}
	}

	/**
	 * Answers false only when a TelephonyManager is present and reports phone type NONE; with no
	 * manager at all it answers true. setAsSound uses the false case to refuse ringtones.
	 */
	private boolean hasTelephony() {
		TelephonyManager telephony = (TelephonyManager)
			getSystemService(Context.TELEPHONY_SERVICE);
		if (telephony != null && telephony.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
			return false;
		}
		return true;
	}

	/**
	 * The group id picks the action and the item id carries the list position, which
	 * onContextItemSelected decodes. Nothing is added for a position outside the playlist, the
	 * track-info entry needs an item there, and the ringtone entry also needs hasTelephony.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled && hasTelephony()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * True only when the service is bound and holds a playlist isSameAs this screen's; button
	 * states, the progress display and all AudioServiceReceiver handling depend on it.
	 */
	private boolean isPlayingThisPlaylist() {
		return (audioService != null
				&& playlist != null
				&& playlist.isSameAs(audioService.getPlaylist()));
	}

	/**
	 * Negative positions are ignored; any other tap starts that row through playTrack.
	 */
	@Override
	public void onItemClick(int position) {
		if (position < 0)
			return;
		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Item id is read back as the list position and group id as the action; -1 means no position
	 * and goes to the superclass. Groups 11 to 19 cover play from cache, download, cancel
	 * download, play, pause, stop, rewind to the start and delete the cached file.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int position = item.getItemId();
		if (position == -1)
			return super.onContextItemSelected(item);
		switch (item.getGroupId()) {
		case 1: {
			setRingtoneEx(position);
			break;
		}
		case 2: {
			setNotificationEx(position);
			break;
		}
		case 3: {
			setAlarmEx(position);
			break;
		}
		case 4:
			if (shareEnabled) {
				sharePosition(position);
			}
			break;
		case 6:
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(position);
				if (audioItem != null) {
					audioItem.trackType.isLiveStream();
					// The lookup itself starts in onPrepareDialog case 3, which reads
					// pendingTrackItem, so it has to be set before showDialog.
					pendingTrackItem = audioItem;
					showDialog(3);
				}
			}
			break;
		case 11:
			playFromCache(position);
			break;
		case 12:
			download(position);
			break;
		case 13:
			cancelDownload(position);
			break;
		case 14:
		case 15:
			playTrack(position);
			getEventName();
			getActivityTitleForAnalytics();
			break;
		// Pause and stop act only when the chosen row is the current track of the list the service
		// is playing; otherwise the choice is ignored.
		case 16:
			if (audioService != null && playlist != null
					&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
				audioService.playerType = 3;
				audioService.setAutoResume(false);
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
			break;
		case 17:
			if (audioService != null && playlist != null
					&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
				audioService.playerType = 3;
				audioService.setAutoResume(false);
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			break;
		case 18:
			// Resets the saved position to zero, in the player as well when the row is its current
			// track and otherwise only in the cache records, then redraws the rows.
			if (playlist != null && audioService != null) {
				boolean update = false;
				if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
					audioService.playerType = 3;
					audioService.setAutoResume(false);
					audioService.resetPosition();
					if (audioCacheService != null)
						audioCacheService.setProgress2(playlist.getUri(position), 0);
					update = true;
				}
				else if (audioCacheService != null) {
					audioCacheService.setProgress2(playlist.getUri(position), 0);
					update = true;
				}
				if (update) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
			break;
		case 19:
			deleteCacheItem(position);
			break;
		default:
			return super.onContextItemSelected(item);
		}
		return true;
	}

	private static String getEventName() {
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Shares the row's description as plain text through ACTION_SEND; a missing playlist or item
	 * shows an error toast and nothing is sent.
	 */
	private void sharePosition(int position) {
		Intent intent = null;
		if (playlist != null) {
			AudioItem audioItem = playlist.getItem(position);
			if (audioItem != null) {
				String msg = describeItem(audioItem);
				if (msg.length() == 0) {
					msg = getString(R.string.listening_to, AppInfo.getAppName(this, defaultColor));
				}
				intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, msg);
			}
			else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		}
		else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		if (intent != null) {
			startActivity(intent);
		}
	}

	/**
	 * Checks in order that external storage is mounted, that a playlist exists, that the position
	 * gives an item, that it is not a live stream and, for ringtones, that the device has
	 * telephony; the first failure shows a toast and stops. Otherwise SetRingtoneService receives
	 * the item, the playlist folder and the RingtoneManager type.
	 */
	private void setAsSound(int listPosition, int type) {
		String state = android.os.Environment.getExternalStorageState();
		if (!android.os.Environment.MEDIA_MOUNTED.equals(state)) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundTypeName(type)), Toast.LENGTH_LONG).show();
			return;
		}
		AudioItem audioItem = null;
		if (playlist != null) {
			if (playlist.isValidIndex(listPosition))
				audioItem = playlist.getItem(listPosition);
		}
		else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		if (audioItem == null) {
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			return;
		}
		if (audioItem.trackType.isLiveStream()) {
			Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundTypeName(type)), Toast.LENGTH_LONG).show();
			return;
		}
		if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
			return;
		}
		Intent intent = new Intent(this, SetRingtoneService.class);
		intent.putExtra("net.mivorio.dev260045.app515452.SetRingtoneService.AUDIO_ITEM", audioItem);
		intent.putExtra("net.mivorio.dev260045.app515452.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		intent.putExtra("net.mivorio.dev260045.app515452.SetRingtoneService.RINGTONE_TYPE", type);
		startService(intent);
	}

	/**
	 * Names only the three RingtoneManager types this class uses; any other value throws
	 * IllegalArgumentException.
	 */
	private String soundTypeName(int type) {
		int resId = 0;
		switch (type) {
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
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(resId);
	}

	/**
	 * Only downloadable, non-live items are fetched. With the cache service bound the call is
	 * direct; otherwise a DOWNLOAD intent with AUTOPLAY false starts the service and hands it the
	 * URI.
	 */
	private void download(int listPosition) {
		if (playlist != null) {
			AudioItem downloadItem = playlist.getItem(listPosition);
			if (downloadItem != null && downloadItem.isDownloadable() && !downloadItem.trackType.isLiveStream()) {
				if (audioCacheService != null)
					audioCacheService.downloadFile(downloadItem.uri);
				else {
					Intent intent = new Intent("net.mivorio.dev260045.app515452.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("net.mivorio.dev260045.app515452.extra.FROM_URI", downloadItem.uri);
					intent.putExtra("net.mivorio.dev260045.app515452.extra.AUTOPLAY", false);
					startService(intent);
				}
			}
		}
	}

	/**
	 * Needs the bound cache service; without it nothing happens.
	 */
	private void cancelDownload(int listPosition) {
		if (playlist != null && audioCacheService != null) {
			AudioItem downloadItem = playlist.getItem(listPosition);
			if (downloadItem != null) {
				audioCacheService.cancelDownload(downloadItem.uri);
			}
		}
	}

	/**
	 * Downloads the row and arranges for it to be played: a PLAY intent for AudioService carrying
	 * the track index, playlist id and manager prefix is wrapped in a PendingIntent and passed to
	 * the cache service with the download. A second PendingIntent that reloads
	 * Radio131341_playlist.json travels inside the play intent. Each PendingIntent gets a fresh
	 * IdGenerator request code, so a new request does not get back an earlier PendingIntent with
	 * its old extras.
	 */
	private void playFromCache(int listPosition) {
		if (playlist == null)
			return;
		AudioItem downloadItem = playlist.getItem(listPosition);
		if (downloadItem == null || !downloadItem.isDownloadable() || downloadItem.trackType.isLiveStream())
			return;
		int requestCode = IdGenerator.next();
		Playlist playlistCopy = playlist;
		String name = downloadItem.title;
		Intent playServiceIntent = new Intent(
				"net.mivorio.dev260045.app515452.audio.action.PLAY",
				null,
				this,
				AudioService.class);
		playServiceIntent.putExtra("net.mivorio.dev260045.app515452.extra.TRACK_INDEX", listPosition);
		playServiceIntent.putExtra("net.mivorio.dev260045.app515452.extra.PLAYER_TYPE", 3);
		if (playlistCopy != null)
			playServiceIntent.putExtra("net.mivorio.dev260045.app515452.extra.PLAYLIST_ID", playlistCopy.id);
		playServiceIntent.putExtra("net.mivorio.dev260045.app515452.extra.PLAYLIST_MANAGER_PREFIX", Radio131341_PlaylistManager.getActionPrefix());
		if (name != null && !name.isEmpty())
			playServiceIntent.putExtra("net.mivorio.dev260045.app515452.extra.TITLE", name);
		// Add playlist data so service can use it to notify manager
		Intent loadIntent = Radio131341_PlaylistManager.createLoadIntent(this, "Radio131341_playlist.json");
		PendingIntent pendingPlaylistIntent = PendingIntent
				.getService(this, IdGenerator.next(), loadIntent, 0);
		playServiceIntent.putExtra("net.mivorio.dev260045.app515452.extra.PLAYLIST_LOAD_INTENT", pendingPlaylistIntent);
		// Start the download service
		PendingIntent pendingPlayIntent = PendingIntent
				.getService(this, requestCode, playServiceIntent, 0);
		// A null PendingIntent is reported to the user and nothing is downloaded.
		if (pendingPlayIntent != null) {
			if (audioCacheService != null)
				audioCacheService.download(downloadItem.uri, false, true, pendingPlayIntent);
			else {
				Intent intent = new Intent(
						"net.mivorio.dev260045.app515452.AudioCache.action.DOWNLOAD", 
						null,
						getApplicationContext(),
						AudioCacheService.class);
				intent.putExtra("net.mivorio.dev260045.app515452.extra.FROM_URI", downloadItem.uri);
				intent.putExtra("net.mivorio.dev260045.app515452.extra.AUTOPLAY", true);
				intent.putExtra("net.mivorio.dev260045.app515452.extra.AUTOPLAY_INTENT", pendingPlayIntent);
				startService(intent);
			}
		}
		else {
			Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Same direct-or-intent split as download: the cached file for the row is deleted through the
	 * bound service or through a DELETE intent.
	 */
	private void deleteCacheItem(int listPosition) {
		if (playlist != null) {
			AudioItem downloadItem = playlist.getItem(listPosition);
			if (downloadItem != null) {
				if (audioCacheService != null) {
					audioCacheService.deleteCachedFile(downloadItem.uri);
				}
				else {
					Intent intent = new Intent("net.mivorio.dev260045.app515452.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("net.mivorio.dev260045.app515452.extra.FROM_URI", downloadItem.uri);
					startService(intent);
				}
			}
		}
	}

	/**
	 * Marks the row current, then, when the adapter has an item there and the service reference
	 * exists, hands the playlist to the service and sends the play action with the index.
	 * trackTitleView is nulled so that refreshPlayerUi, which writes the title only while that
	 * view is null, shows the new now-playing text. Without a live binding the service is bound
	 * instead and onServiceConnected refreshes the UI.
	 */
	private void playTrack(int listPosition) {
		if (playlist != null) {
			playlist.setCurrentIndex(listPosition);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem audioItem = (adapter != null) ? (AudioItem) adapter.getItem(listPosition) : null;
		if (audioItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoResume(false);
			Intent intent = new Intent(
					audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("net.mivorio.dev260045.app515452.extra.TRACK_INDEX", listPosition);
			startService(intent);
			trackTitleView = null;
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			// Service is already bound; update UI
			refreshPlayerUi();
		}
	}
	
	/**
	 * Does nothing unless the service plays this playlist. An active player shows its position
	 * and, while playing, starts the one-second progress loop; an inactive one shows 0:00. The
	 * play and pause buttons follow the player either way.
	 */
	private void refreshPlayerUi() {
		if (audioService != null && isPlayingThisPlaylist()) {
			if (audioService.isActive()) {
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				int seekPos = audioService.getPosition();
				if (seekPos != -1) {
					setCurrentTime(TimeFormatter.format(seekPos));
				}
				else {
					setCurrentTime("0:00");
				}
				if (audioService.isPlaying() && timeCurrentView != null) {
					timeCurrentView.postDelayed(progressUpdater, 1000);
				}
			} else {
				setCurrentTime("0:00");
			}
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * statusText keeps the title for onSaveInstanceState; the view is looked up once and reused
	 * until onStop clears it.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null)
			trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * One preferences file holds both the shuffle and repeat settings, under PLAYLIST_MODE and
	 * REPEAT_MODE.
	 */
	private SharedPreferences getAudioPrefs() {
		return getSharedPreferences("net.mivorio.dev260045.app515452.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * The mode that setPlaylistMode saved under PLAYLIST_MODE; without one, the playlist's, then
	 * the service's, then SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getDefaultPlaylistMode() {
		String savedMode = getAudioPrefs().getString("PLAYLIST_MODE", null);
		// A stored name that is not a ShuffleMode constant makes valueOf throw
		// IllegalArgumentException.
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
	private Playlist.RepeatMode getDefaultRepeatMode() {
		String savedMode = getAudioPrefs().getString("REPEAT_MODE", null);
		return savedMode != null ? Playlist.RepeatMode.valueOf(savedMode) : Playlist.RepeatMode.OFF;
	}

	/**
	 * Applies the mode to this screen's playlist and to the service's playlist, which can be a
	 * different object, then stores it so getDefaultPlaylistMode and freshly loaded lists pick it
	 * up. The toast only appears for non-empty text.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode playlistMode, String toastText) {
		if (playlist != null) {
			playlist.shuffleMode = playlistMode;
		}
		Playlist servicePlaylist;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		else {
			servicePlaylist = null;
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = playlistMode;
		}
		SharedPreferences prefs = getAudioPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", playlistMode.name());
				editor.commit();
			}
		}
		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	/**
	 * The service is told through setRepeatMode while this screen's playlist field is set
	 * directly; the mode is then stored under REPEAT_MODE.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		SharedPreferences prefs = getAudioPrefs();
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
	 * Exactly one of play and pause is visible: pause only while the service is playing this
	 * screen's playlist. Buttons are looked up on first use.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		boolean showPause = isPlaying && isPlayingThisPlaylist();
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * The label is looked up on first use and reused afterwards; a missing label makes the call do
	 * nothing.
	 */
	private void setCurrentTime(String text) {
		if (timeCurrentView == null)
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		if (timeCurrentView != null)
			timeCurrentView.setText(text);
	}

	private void startBlinking() {
		if (blinkTimer != null) {
			blinkTimer.start();
		}
	}

	/**
	 * The label is forced visible so that a blink that ended on invisible does not leave it
	 * hidden; nothing happens before the label has been found.
	 */
	private void stopBlinking() {
		if (blinkTimer != null && timeCurrentView != null) {
			blinkTimer.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	private void resetSeekBar() {
		if (seekBar == null)
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
			seekBar.setProgress(0);
		setCurrentTime("0:00");
	}

	// Hand the given playlist to the service, keeping the service's current track selected
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.ensureInitialized();
				// When the service's list does not match this screen's, it is replaced only by a
				// list with the same id. The service's own index is kept while it still points at
				// its current item; otherwise that item is looked up in the new list, first as an
				// item and then by URI. Example: the service reports index -1 while its current
				// item sits at position 5 of the new list, so the new list's current index becomes
				// 5. A lookup miss leaves the new list's index alone.
				if (!servicePlaylist.matches(playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOf(currentItem.uri);
							}
						}
						else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The new list takes the player's state whenever the service held a list, matching
				// or not.
				newPlaylist.playerState = audioService.getState();
			}
			// Reached whenever both the service and the new list exist, including when the service
			// held no list before.
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	/**
	 * Play sends the current index, or 0 without a playlist; previous and next go to the service
	 * when it plays this list, and otherwise only move the local current index and redraw the
	 * rows.
	 */
	@Override
	public void onClick(View view) {
		if (view == null)
			return;
		int viewId = view.getId();
		if (viewId == R.id.play) {
			if (audioService != null) { 
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				Intent intent = new Intent(
						audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("net.mivorio.dev260045.app515452.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("net.mivorio.dev260045.app515452.extra.PLAYER_TYPE", 3);
				startService(intent);
				getEventName();
				getActivityTitleForAnalytics();
			}
		}
		else if (viewId == R.id.pause) {
			if (audioService != null) { 
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
		}
		else if (viewId == R.id.stop) {
			if (audioService != null) { 
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
		}
		else if (viewId == R.id.prev) {
			if (isPlayingThisPlaylist()) { 
				startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
			}
			else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (viewId == R.id.next) {
			if (isPlayingThisPlaylist()) { 
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
			}
			else if (playlist != null) {
				playlist.next(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (viewId == R.id.indicator_shuffle) {
			// Toggle: a SEQUENTIAL mode from preferences, the playlist or the service becomes
			// SHUFFLE, and any other mode becomes SEQUENTIAL.
			Playlist.ShuffleMode mode = getDefaultPlaylistMode();
			if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			}
			else {
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (viewId == R.id.indicator_repeat) {
			// The cycle goes on from the saved repeat mode: one track, all tracks, off.
			Playlist.RepeatMode mode = getDefaultRepeatMode();
			switch (mode) {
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

	/**
	 * Asks the manager to load Radio131341_playlist.json with the given maximum age in
	 * milliseconds; the reply is a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the
	 * latter starts an expansion.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent(
				"net.mivorio.dev260045.app515452.Radio131341.PlaylistManager.action.LOAD",
				null,
				this,
				Radio131341_PlaylistManager.class);
		intent.putExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.FILENAME", "Radio131341_playlist.json");
		intent.putExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * The share action is pinned to the toolbar or removed; the refresh item is kept only when
	 * needRefreshAction is set, and a progress request made before the menu existed is replayed
	 * here.
	 */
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
    	}
    	else {
    		menu.removeItem(R.id.share);
    	}
    	if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
            	showRefreshItem();
            }
    	}
    	else {
    		refreshMenuItem = null;
    		menu.removeItem(R.id.refresh);
    	}
    	return super.onCreateOptionsMenu(inflater, menu, false);
	}
	
	/**
	 * Items that set ret are handled here; the rest, including both shuffle items, which leave ret
	 * false, also go to the superclass, whose answer then decides the return value.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = false;
        switch (item.getItemId()) {
        // Prefers the service's now-playing text plus the URI of a remote current item; without an
        // active player it describes the list's current item, and with nothing at all it names the
        // app.
        case R.id.share: {
        	ret = true;
        	String msg = "";
			if (audioService != null && audioService.isActive()) {
				String nowPlaying = audioService.getNowPlayingText();
				if (nowPlaying != null
						&& nowPlaying.length() > 0
						&& !nowPlaying.equals(getString(R.string.no_track))) {
					msg = getString(R.string.listening_to, nowPlaying);
				}
				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null && currentItem.isRemote()) {
					if (msg.length() > 0)
						msg += " ";
					msg += currentItem.uri;
				}
			}
			else if (playlist != null && playlist.getCurrentIndex() != -1) {
				AudioItem audioItem = playlist.getCurrentItem();
				msg = describeItem(audioItem);
			}
			if (msg.length() == 0) {
				msg = getString(R.string.listening_to, AppInfo.getAppName(this, defaultColor));
			}
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, msg);
			startActivity(intent);
			break;
		}
        case R.id.goto_current_track:
			ret = true;
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            break;
        case R.id.stop:
        	ret = true;
        	if (audioService != null)
            	startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        	break;
        case R.id.shuffle_mode_on:
			setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
       		break;
        case R.id.shuffle_mode_off:
			setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        	break;
        case R.id.repeat_mode_all:
			// Repeat items only count as handled when a playlist exists.
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				ret = true;
			}
       		break;
        case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				ret = true;
			}
       		break;
        case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				ret = true;
			}
       		break;
        // The scroll position is saved before the list is rebuilt so that updateList can restore
        // it afterwards.
        case R.id.refresh:
    		ret = true;
        	savePlaybackState();
           	expandPlaylist();
           	getEventName();
           	getActivityTitleForAnalytics();
        	break;
        }
        if (!ret) {
        	if (!super.onOptionsItemSelected(item)) {
        		return false;
        	}
        	ret = true;
        }
        return ret;
    }

	@Override
    public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
    }

	/**
	 * Connect to a cache service to provide access while the activity is active.
	 */
	private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The cache service is pointed at audio_cache.dat and merges Radio131341_cache.dat
			// before the first sync starts.
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;
			audioCacheService.switchFile("audio_cache.dat");
			audioCacheService.mergeFile("Radio131341_cache.dat");
			startCacheSync();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			cacheRef = null;
		}
	};

	/**
	 * Connect to the audio service to get state updates
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// On connection the UI catches up and a paused player starts blinking. A player
			// already holding a non-empty list with the same id has its copy adopted and given to
			// the adapter; a player holding nothing or an empty list is given this screen's list;
			// a different non-empty list is left alone. A pending autoplay then runs once, an
			// explicit track taking precedence over track 0.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;
			refreshPlayerUi();
		    if (audioService != null && isPlayingThisPlaylist()
		    		&& audioService.getState() == AudioService.PlaybackState.Paused) {
		    	startBlinking();
		    }
		    if (playlist != null && audioService != null) {
		    	Playlist playerPlaylist = audioService.getPlaylist();
		    	if (playerPlaylist != null && playerPlaylist.size() != 0) {
		    		// The player already has this playlist; use the player's copy
			    	if (playlist.isSameAs(playerPlaylist)) {
			    		playlist = playerPlaylist;
						audioService.playerType = 3;
						audioService.setAutoResume(false);
						PlaylistAdapter tempAdapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (tempAdapter != null) {
							tempAdapter.setPlaylist(playerPlaylist);
						}
			    	}
		    	}
		    	else {
		    		audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoResume(false);
		    	}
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
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio131341_activity_title);
        
		// The radio controls layout is inflated into the music_controls stub before the buttons
		// are looked up, since they live in that layout.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(-1);
			View inflated = stub.inflate();
			if (inflated == null)
				stub.setVisibility(View.GONE);
		}
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		if (stopButton == null)
			stopButton = (ImageButton) findViewById(R.id.stop);
		if (stopButton != null) {
			stopButton.setOnClickListener(this);
		}
		
        // The recycler needs its layout manager before updateList sets an adapter and scrolls to
        // the saved row.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        // Define a layout manager for the recycler view
        this.layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(this.layoutManager);

    	// defaultColor is the theme colour the app's name takes in share text, -1 for none.
    	if (defaultColor == -1)
    		defaultColor = AppInfo.getThemeColor(this);
    	
    	// Set when a track-info lookup was running at save time; together with showingTrackInfo it
    	// turns off the playlist age check below.
    	boolean savedShowingTrackInfo = false;
    	if (savedInstanceState != null) {
    		showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
        	lastBadHtml = savedInstanceState.getString("LastBad7Html");
        	pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
        	if (pendingTrackItem != null) {
        		savedShowingTrackInfo = true;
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
    		progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
    		needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
    		playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    	}

    	Intent startIntent = getIntent();
    	// Autoplay extras are read only on a fresh start, so recreating the activity does not
    	// replay the track.
    	if (startIntent != null && savedInstanceState == null) {
    		autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
        	startIntent.getBooleanExtra("fromNotification", false);
    	}
    	autoPlayPending = false;

        // When the manager is not already loading, an expandable list is loaded from its file with
        // a maximum age of 24 × 60 × 60 × 1000 = 86,400,000 ms, or 0 while a track-info dialog is
        // showing; a plain list is built directly from the four resource arrays under the same id
        // expandPlaylist uses and shown at once.
        if (!Radio131341_PlaylistManager.isLoading(this)) {
        	// Playlist has not been loaded or expanded yet
        	playlistExpandable = Playlist.isExpandable(this,
        			R.array.Radio131341_track_types,
        			R.array.Radio131341_track_files);
        	if (playlistExpandable) {
        		needRefreshAction = true;
            	long maxAge = (!showingTrackInfo && !savedShowingTrackInfo) ? 24L * 60L * 60L * 1000L : 0L;    // Check max age of playlist unless showing a dialog
            	loadPlaylist(maxAge);
        	}
        	else {
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.id = "Radio131341/radio_playlist_515452_260045_131341";
                builder = builder.addTracks(this,
                    R.array.Radio131341_track_files,
                    R.array.Radio131341_track_titles,
                    R.array.Radio131341_track_descriptions,
                    R.array.Radio131341_track_types);
                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.shuffleMode = getDefaultPlaylistMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();
                updateList();
        	}
        }
        else {
        	// While the manager is busy, a fresh start recomputes the expandable flags, and a
        	// recreated activity keeps the restored ones.
        	if (savedInstanceState == null) {
        		needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
        				R.array.Radio131341_track_types,
        				R.array.Radio131341_track_files);
        	}
        	if (Radio131341_PlaylistManager.isExpanding(this)) {
        		// Show the refresh action bar item until we get a list back
        		showRefreshItem();
        	}
        }

        // Volume keys adjust the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
			displayRotation = display.getRotation();
		
		// -1 makes applyToolbarColor derive its colours from the toolbar theme until
		// onToolbarSwatchReady supplies a scrim colour.
		applyToolbarColor(-1);
     }
	
	@Override
    protected String getActivityTypeForAnalytics() {
		return "Radio";
	}
	
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio131341_activity_title);
	}
	
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

    @Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Creates the adapter on the first call and later swaps in the new playlist, then restarts the
	 * cache sync and scrolls to the saved row. With a service bound, a pending autoplay runs only
	 * when the player is stopped, or paused on a different list. Example: paused on this same
	 * list, restart stays false and nothing starts, yet autoPlayTrack is still cleared, so that
	 * request does not fire later.
	 */
	private void updateList() {
		if (recyclerView == null) {
			return;
		}
		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		if (adapter == null) {
			PlaylistAdapter tempAdapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio131341);
			recyclerView.setAdapter(tempAdapter);
		}
		else {
			PlaylistAdapter tempAdapter = (PlaylistAdapter) adapter;
			if (tempAdapter != null) {
				tempAdapter.setPlaylist(playlist);
			}
		}
		startCacheSync();
		// Restore list index
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
		if (playlist != null && audioService != null) {
			boolean restart = true;
			if (autoPlayTrack >= 0) {
		    	restart = audioService.isStopped();
		    	if (!restart && audioService.isPaused()) {
		    		// Paused, but does the new list match the current list?
		    		restart = !playlist.isSameAs(audioService.getPlaylist());
		    	}
	    		if (restart) {
		    		playTrack(autoPlayTrack);
	    		}
	    		autoPlayTrack = -1;
			}
			else if (autoPlayPending) {
		    	restart = audioService.isStopped();
		    	if (!restart && audioService.isPaused()) {
		    		// Paused, but does the new list match the current list?
		    		restart = !playlist.isSameAs(audioService.getPlaylist());
		    	}
	    		if (restart) {
					playTrack(0);
		    	}
			}
			else {
				// With no autoplay pending there is nothing more to do.
				return;
			}
			autoPlayPending = false;
		}
	}

	/**
	 * Brings the cache records in line with the list, once both the list and the cache service are
	 * there.
	 */
	private void startCacheSync() {
		if (playlist != null && audioCacheService != null) {
			// A running sync is cancelled first; its loop checks isCancelled and its onPostExecute
			// skips the redraw, so only the newest task refreshes the rows.
			if (cacheSyncTask != null) {
				cacheSyncTask.cancel(true);
			}
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = this;
			cacheSyncTask.execute();
		}
	}

    /**
     * Cancels any running lookup and stops the blink timer so neither keeps working for a
     * destroyed screen.
     */
    @Override
    protected void onDestroy() {
    	if (trackInfoTask != null) {
    		trackInfoTask.cancel(true);
    		trackInfoTask = null;
    	}
    	pendingTrackItem = null;
    	audioService = null;
    	if (blinkTimer != null) {
    		blinkTimer.stop();
    	}
    	super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
		savePlaybackState();
		retainingInstance = false;
    }
    
	@Override
    protected void onResume() {
    	super.onResume();
    }

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
    
    /**
     * The keys must match those read in onCreate. "GettingTrackInfo" is written only while a
     * lookup is pending, and the scroll offset only while dialog 2 is showing and its view exists.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
    	super.onSaveInstanceState(outState);
    	if (pendingTrackItem != null) {
    		outState.putParcelable("GettingTrackInfo", pendingTrackItem);
    	}
    	outState.putString("LastBad7Html", lastBadHtml);
    	outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    	if (showingTrackInfo && trackInfoView != null) {
    		View trackInfoScrollView = trackInfoView.findViewById(R.id.scrollview);
    		if (trackInfoScrollView != null) {
    			trackInfoScrollY = trackInfoScrollView.getScrollY();
        		outState.putInt("TrackInfoScrollY", trackInfoScrollY);
    		}
    	}
    	outState.putString("TrackInfoTitle", trackInfoTitle);
    	outState.putString("TrackInfoAlbum", trackInfoAlbum);
    	outState.putString("TrackInfoArtist", trackInfoArtist);
    	outState.putString("TrackInfoYear", trackInfoYear);
    	outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    	outState.putString("TrackInfoDescription", trackInfoDescription);
    	outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
    	outState.putBoolean("NeedRefreshAction", needRefreshAction);
    	outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    	outState.putString("StatusText", statusText);
    }
    
    /**
     * -1 means no swatch and leaves the controls' background as it was; the scrim colour is passed
     * on either way.
     */
    @Override
	protected void onToolbarSwatchReady(int swatchColor, int contentScrimColor) {
		if (swatchColor != -1) {
			this.swatchColor = swatchColor;
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(this.swatchColor);
			}
		}
		applyToolbarColor(contentScrimColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}
    
	/**
	 * -1 derives the icon and text colour as the contrast of the toolbar theme colour, and any
	 * other value is used as given; with the theme attribute missing, the -1 case leaves
	 * themeColor unchanged. accentColor becomes the theme colour tinted by themeColor, or
	 * themeColor itself without a theme. The play, pause and stop icons and both labels are then
	 * tinted with themeColor.
	 */
	private void applyToolbarColor(int contentScrimColor) {
		if (contentScrimColor == -1) {
			int themeId = ThemeUtil.getAttrResourceId(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				contentScrimColor = ThemeUtil.getContrastColor(ThemeUtil.getColor(this, themeId));
				this.themeColor = contentScrimColor;
			}
		}
		else {
			this.themeColor = contentScrimColor;
		}
		this.accentColor = this.themeColor;
		int themeId = ThemeUtil.getAttrResourceId(this, R.attr.toolbar_theme);
		if (themeId != 0) {
			this.accentColor = ThemeUtil.getTintColor(ThemeUtil.getColor(this, themeId), this.themeColor);
		}
		ImageView image = (ImageView) findViewById(R.id.play);
		if (image != null) {
			image.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
		}
		image = (ImageView) findViewById(R.id.pause);
		if (image != null) {
			image.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(this.themeColor);
		}
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(this.themeColor);
		}
		image = (ImageView) findViewById(R.id.stop);
		if (image != null) {
			image.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}
	
	// PlaylistManager intent receiver
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (("net.mivorio.dev260045.app515452.Radio131341.PlaylistManager.broadcast.PLAYLIST_LOADED").equals(action)) {
		    	boolean isPlaying = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
				Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
				Playlist.ShuffleMode shuffleMode = getDefaultPlaylistMode();
				Playlist loadedPlaylist = Radio131341_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
			    	// A freshly loaded list takes the modes saved by setPlaylistMode and
			    	// setRepeatMode.
			    	playlist.repeatMode = repeatMode;
			    	playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					updateList();
					// A loaded list is saved again; an expanded one is not saved here, since
					// expandPlaylist set SAVE_AFTER_EXPANDING on that request.
					savePlaylist();
			    	if (isPlaying) {
			    		audioService.setPlaylist(playlist);
						audioService.playerType = 3;
			    	}
					refreshPlayerUi();
				    if (audioService != null && isPlayingThisPlaylist()
				    		&& audioService.getState() == AudioService.PlaybackState.Paused) {
				    	startBlinking();
				    }
				}
			}
			else if (("net.mivorio.dev260045.app515452.Radio131341.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED").equals(action)) {
		    	// No usable saved list, so it is rebuilt from the resource arrays.
		    	expandPlaylist();
			}
			else if (("net.mivorio.dev260045.app515452.Radio131341.PlaylistManager.broadcast.PLAYLIST_EXPANDED")
					.equals(action)) {
		    	boolean isPlaying = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
				Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
				Playlist.ShuffleMode shuffleMode = getDefaultPlaylistMode();
				Playlist expandedPlaylist = Radio131341_PlaylistManager.getCurrentPlaylist();
				if (expandedPlaylist != null) {
					playlist = expandedPlaylist;
			    	playlist.repeatMode = repeatMode;
			    	playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					updateList();
			    	if (isPlaying) {
			    		audioService.setPlaylist(playlist);
						audioService.playerType = 3;
			    	}
				}
	        	// Progress is hidden even when no list came back.
	        	hideRefreshItem();
			}
			else if (("net.mivorio.dev260045.app515452.Radio131341.PlaylistManager.broadcast.PLAYLIST_SAVED")
					.equals(action)) {
			}
			else if (("net.mivorio.dev260045.app515452.Radio131341.PlaylistManager.broadcast.ERROR")
					.equals(action)) {
				String statusString = intent.getStringExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
					case ERROR_LOADING:
						break;
					case ERROR_SAVING:
						break;
					// Only an expansion error ends the refresh progress; load and save errors
					// leave the screen as it is.
					case ERROR_EXPANDING:
						hideRefreshItem();
						break;
					default:
						break;
					}
				}
			}
		}
	}
	
	// SetRingtoneService intent receiver
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!("net.mivorio.dev260045.app515452.SetRingtoneService.RINGTONE_SET").equals(action)) {
				("net.mivorio.dev260045.app515452.SetRingtoneService.ERROR").equals(action);
			}
		}
	}
	
	
	// UI updates when playback state changes
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlayingThisPlaylist())
				return;
			if (("net.mivorio.dev260045.app515452.broadcast.STATE_CHANGED").equals(action)) {
				String stateString = intent.getStringExtra("net.mivorio.dev260045.app515452.extra.STATE");
				intent.getIntExtra("net.mivorio.dev260045.app515452.extra.PLAYER_TYPE", 0);
				switch (AudioService.PlaybackState.valueOf(stateString)) {
				case Stopped:
					resetSeekBar();
					updatePlayPauseButtons(false);
					stopBlinking();
					// Stopping blanks the title unless it already shows the no_track text.
					if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						setTrackTitle("");
					break;
				case Preparing:
					if (audioService != null)
						setTrackTitle(audioService.getNowPlayingText());
					updatePlayPauseButtons(true);
					stopBlinking();
					if (seekBar != null)
						seekBar.setProgress(0);
					setCurrentTime("0:00");
					break;
				case Playing:
					refreshPlayerUi();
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
			}
			else if (("net.mivorio.dev260045.app515452.broadcast.POSITION_CHANGED").equals(action)) {
				if (seekBar != null) {
					// A missing position extra counts as 0.
					int seekPos = intent.getIntExtra("net.mivorio.dev260045.app515452.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPos);
					setCurrentTime(TimeFormatter.format(seekPos));
				}
				else {
					int seekPos = intent.getIntExtra("net.mivorio.dev260045.app515452.extra.SEEK_POSITION", 0);
					setCurrentTime(TimeFormatter.format(seekPos));
				}
			}
			else if (("net.mivorio.dev260045.app515452.broadcast.NOW_PLAYING_TEXT_CHANGED").equals(action)) {
				String text = intent.getStringExtra("net.mivorio.dev260045.app515452.extra.NOW_PLAYING_TEXT");
				// Empty text shows no_track; text that arrives while the player is stopped is
				// blanked unless the title already shows no_track.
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
			else if (("net.mivorio.dev260045.app515452.broadcast.TRACK_CHANGED").equals(action)) {
			}
			else if (("net.mivorio.dev260045.app515452.broadcast.ERROR").equals(action)) {
				String errorMessage = intent.getStringExtra("net.mivorio.dev260045.app515452.extra.ERROR_MESSAGE");
				if (errorMessage != null)
					setTrackTitle(errorMessage);
			}
		}
	}
	
	/**
	 * Expandable lists are refreshed on return: an EXPANDED status starts another expansion, a
	 * SAVED one a reload with the 24-hour limit, and other statuses do nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
	    if (playlistExpandable) {
		    AdManager.onActivityRestart();
			PlaylistStatus status = Radio131341_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
	        	long maxAge = 24L * 60L * 60L * 1000L;    // Check max age of playlist
	        	loadPlaylist(maxAge);
			}
        }
	}
	
	/**
	 * Binds the audio service with a START intent and the cache service, each only when not
	 * already bound or binding, and registers each receiver once with the local broadcast manager;
	 * onStop undoes all of this. The closing refreshPlayerUi does nothing while audioService is
	 * null.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerMode(this);
    	if (!serviceBound && !serviceBinding) {
    		// Bind to service
        	serviceBinding = true;
    		Intent startIntent = new Intent(
    				"net.mivorio.dev260045.app515452.audio.action.START",
    				null,
    				this,
    				AudioService.class);
    		startIntent.putExtra("net.mivorio.dev260045.app515452.extra.PLAYER_TYPE", 3);
    		bindService(startIntent, audioServiceConnection, BIND_AUTO_CREATE);
    	}
    	if (!cacheBound) {
    		bindService(new Intent("net.mivorio.dev260045.app515452.AudioCache.action.START", null, this, AudioCacheService.class), audioCacheServiceConnection, BIND_AUTO_CREATE);
    	}

    	IntentFilter filter;
		if (audioServiceReceiver == null) {
			filter = new IntentFilter("net.mivorio.dev260045.app515452.broadcast.STATE_CHANGED");
			filter.addAction("net.mivorio.dev260045.app515452.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("net.mivorio.dev260045.app515452.broadcast.POSITION_CHANGED");
			filter.addAction("net.mivorio.dev260045.app515452.broadcast.TRACK_CHANGED");
			filter.addAction("net.mivorio.dev260045.app515452.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
		
		if (setRingtoneReceiver == null) {
			filter = new IntentFilter("net.mivorio.dev260045.app515452.SetRingtoneService.RINGTONE_SET");
			filter.addAction("net.mivorio.dev260045.app515452.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}
		
		if (playlistManagerReceiver == null) {
			filter = new IntentFilter("net.mivorio.dev260045.app515452.Radio131341.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("net.mivorio.dev260045.app515452.Radio131341.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("net.mivorio.dev260045.app515452.Radio131341.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("net.mivorio.dev260045.app515452.Radio131341.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("net.mivorio.dev260045.app515452.Radio131341.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		refreshPlayerUi();
	}

	/**
	 * The manager's current playlist is set first, then SAVE is sent with the file name.
	 */
	private void savePlaylist() {
		Intent intent = new Intent(
				"net.mivorio.dev260045.app515452.Radio131341.PlaylistManager.action.SAVE",
				null,
				this,
				Radio131341_PlaylistManager.class);
		intent.putExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.FILENAME", "Radio131341_playlist.json");
		Radio131341_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}
	
	/**
	 * Saves an expandable list unless a save is already running, cancels the cache sync, unbinds
	 * and unregisters. Nulling trackTitleView and seekBar makes them be looked up again, and it
	 * also makes the next refreshPlayerUi rewrite the title.
	 */
	@Override
	protected void onStop() {
		super.onStop();
        if (playlistExpandable && !Radio131341_PlaylistManager.isSaving(this))
    		savePlaylist();
    	if (cacheSyncTask != null) {
    		cacheSyncTask.cancel(true);
    		cacheSyncTask = null;
    	}
		if (serviceBound) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (cacheBound) {
			unbindService(audioCacheServiceConnection);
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
		trackTitleView = null;
		seekBar = null;
	    hideRefreshItem();
	}

	/**
	 * Dialog 2 is the track-info view, built once and filled by onPrepareDialog on each show;
	 * dialog 3 is the indeterminate progress shown while a lookup runs. Closing dialog 2 either
	 * way clears showingTrackInfo, and cancelling dialog 3 cancels the running lookup and discards
	 * the dialog with removeDialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case 2:	// Track info
			LayoutInflater factory = LayoutInflater.from(this);
			trackInfoView = factory.inflate(R.layout.audio_track_info, null);
			return new AlertDialog.Builder(this)
			.setTitle(R.string.track_info_dialog_title)
			.setView(trackInfoView)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int button) {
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
		case 3:	// Getting track info
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						pendingTrackItem = null;
						removeDialog(3);
					}
				}
			});
			return progressDialog;
		default:
			return super.onCreateDialog(id);
		}
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
		case 2:		// Track Info
			// Each section (artist, album, year, station, description) shows its heading, divider
			// and text only when its field is non-empty; an empty title reads track_has_no_title.
			if (!this.showingTrackInfo || trackInfoView == null)
				return;
    		TextView view = (TextView) trackInfoView.findViewById(R.id.title_text);
    		if (view != null) {
    			view.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
    		}
    		View heading = trackInfoView.findViewById(R.id.artist_heading);
    		View line = trackInfoView.findViewById(R.id.artist_line);
    		TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
    		if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
    			if (heading != null)
    				heading.setVisibility(View.VISIBLE);
    			if (line != null)
    				line.setVisibility(View.VISIBLE);
        		if (textView != null) {
        			textView.setText(trackInfoArtist);
        			textView.setVisibility(View.VISIBLE);
        		}
    		}
    		else {
    			if (heading != null)
    				heading.setVisibility(View.GONE);
    			if (line != null)
    				line.setVisibility(View.GONE);
        		if (textView != null) {
        			textView.setVisibility(View.GONE);
        		}
    		}

    		heading = trackInfoView.findViewById(R.id.album_heading);
    		line = trackInfoView.findViewById(R.id.album_line);
    		textView = (TextView) trackInfoView.findViewById(R.id.album_text);
    		if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
    			if (heading != null)
    				heading.setVisibility(View.VISIBLE);
    			if (line != null)
    				line.setVisibility(View.VISIBLE);
        		if (textView != null) {
        			textView.setText(trackInfoAlbum);
        			textView.setVisibility(View.VISIBLE);
        		}
    		}
    		else {
    			if (heading != null)
    				heading.setVisibility(View.GONE);
    			if (line != null)
    				line.setVisibility(View.GONE);
        		if (textView != null) {
        			textView.setVisibility(View.GONE);
        		}
    		}

    		heading = trackInfoView.findViewById(R.id.year_heading);
    		line = trackInfoView.findViewById(R.id.year_line);
    		textView = (TextView) trackInfoView.findViewById(R.id.year_text);
    		if (trackInfoYear != null && trackInfoYear.length() > 0) {
    			if (heading != null)
    				heading.setVisibility(View.VISIBLE);
    			if (line != null)
    				line.setVisibility(View.VISIBLE);
        		if (textView != null) {
        			textView.setText(trackInfoYear);
        			textView.setVisibility(View.VISIBLE);
        		}
    		}
    		else {
    			if (heading != null)
    				heading.setVisibility(View.GONE);
    			if (line != null)
    				line.setVisibility(View.GONE);
        		if (textView != null) {
        			textView.setVisibility(View.GONE);
        		}
    		}

    		heading = trackInfoView.findViewById(R.id.shoutcast_heading);
    		line = trackInfoView.findViewById(R.id.shoutcast_line);
    		textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
    		if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
    			if (heading != null)
    				heading.setVisibility(View.VISIBLE);
    			if (line != null)
    				line.setVisibility(View.VISIBLE);
        		if (textView != null) {
        			textView.setText(trackInfoShoutcast);
        			textView.setVisibility(View.VISIBLE);
        		}
    		}
    		else {
    			if (heading != null)
    				heading.setVisibility(View.GONE);
    			if (line != null)
    				line.setVisibility(View.GONE);
        		if (textView != null) {
        			textView.setVisibility(View.GONE);
        		}
    		}

    		heading = trackInfoView.findViewById(R.id.description_heading);
    		line = trackInfoView.findViewById(R.id.description_line);
    		textView = (TextView) trackInfoView.findViewById(R.id.description_text);
    		if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
    			if (heading != null)
    				heading.setVisibility(View.VISIBLE);
    			if (line != null)
    				line.setVisibility(View.VISIBLE);
        		if (textView != null) {
        			textView.setText(trackInfoDescription);
        			textView.setVisibility(View.VISIBLE);
        			// Posted so the saved offset is applied after the new text is laid out.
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
    		}
    		else {
    			if (heading != null)
    				heading.setVisibility(View.GONE);
    			if (line != null)
    				line.setVisibility(View.GONE);
        		if (textView != null) {
        			textView.setVisibility(View.GONE);
        		}
    		}
    		break;
		case 3: {	// Get track info
    		final AudioItem audioItem = pendingTrackItem;
			if (audioItem != null) {
				// Live streams query the station unless its URI matches lastBadHtml, in which case
				// empty station info is shown at once.
				if (audioItem.trackType.isLiveStream()) {
					// Remote item: if this is the same station page that was last
					// found unusable, don't bother querying it again.
					if (isDifferentHtml(audioItem.uri)) {
						pendingTrackItem = audioItem;
						// The screen's own listener stays; Radio131341StreamInfoListener, the
						// helper for this lookup, is used.
						StreamInfoTaskReceiver inlineStationListener = new StreamInfoTaskReceiver() {
							@Override
							public void onError(StreamInfoTask task) {
								onComplete(task, null);
							}

							@Override
							public void onComplete(StreamInfoTask task, StationInfo stationInfo) {
								StationInfo info = stationInfo;
								if (info == null) {
									lastBadHtml = audioItem.uri;
									info = StationInfo.empty();
								}
								showTrackInfo(audioItem, info);
							}
						};
						// The lookup runs with a Radio131341StreamInfoListener for the item;
						// keeping the task in trackInfoTask lets cancelling dialog 3 or destroying
						// the activity cancel it.
						StreamInfoTask task = new StreamInfoTask(new Radio131341StreamInfoListener(this, audioItem));
						trackInfoTask = task;
		        		task.execute(new String[] {audioItem.uri});
		        		return;
					}
					showTrackInfo(audioItem, StationInfo.empty());
					return;
				}
				// Local item
				pendingTrackItem = audioItem;
				// The screen's own listener stays; Radio131341TrackInfoLoadedCallback, the helper
				// for this lookup, is used.
				MetadataReceiver inlineListener = 
					new MetadataReceiver() {
					@Override
					public void onError(TrackInfoTask<?, ?> task) {
						onComplete(task, null);
					}

					@Override
					public void onComplete(TrackInfoTask<?, ?> task, final AudioInfo streamInfo) {
						trackInfoTask = null;
						pendingTrackItem = null;
						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									removeDialog(3);
									trackInfoTitle = audioItem.title;
									trackInfoShoutcast = "";
									if (streamInfo != null) {
										trackInfoArtist = streamInfo.getArtist();
										trackInfoAlbum = streamInfo.getAlbum();
										trackInfoYear = streamInfo.getYear();
									}
									else {
										trackInfoArtist = "";
										trackInfoAlbum = "";
										trackInfoYear = "";
									}
									trackInfoDescription = audioItem.description;
									trackInfoScrollY = 0;
									showingTrackInfo = true;
									Radio131341.this.showDialog(2);
								}
							});
						}
					}
				};
				// Local items use a Radio131341TrackInfoLoadedCallback: asset tracks are read by
				// an AssetInfoTask through the asset's file descriptor, other tracks by a
				// MetadataTask on the URI.
				MetadataReceiver listener = new Radio131341TrackInfoLoadedCallback(this, audioItem);
				if (audioItem.isAsset()) {
	        		AssetInfoTask task = new AssetInfoTask(listener);
					trackInfoTask = task;
					try {
						String uri = audioItem.uri;
						String folder = playlist != null ? playlist.folder : null;
						// Example: folder "music" and URI "a.mp3" open "music/a.mp3"; a null or
						// empty folder opens the URI as it is.
						String path = (folder != null && !"".equals(folder)) ? folder + "/" + uri : uri;
						task.execute(new AssetFileDescriptor[] {getAssets().openFd(path)});
						return;
					} catch (IOException e) {
						// When the asset cannot be opened, the lookup is dropped and
						// Radio131341TrackInfoErrorRunnable is posted.
						e.printStackTrace();
		        		trackInfoTask = null;
		        		pendingTrackItem = null;
		        		if (handler != null) {
		        			// The screen's own runnable stays; Radio131341TrackInfoErrorRunnable,
		        			// which also tells the user, is posted.
		        			Runnable inlineRemoveDialog = new Runnable() {
		        				@Override
		        				public void run() {
		        					removeDialog(3);
		        				}
		        			};
		        			handler.post(new Radio131341TrackInfoErrorRunnable(this));
		        		}
		        		return;
					}
				}
				MetadataTask task = new MetadataTask(listener);
				trackInfoTask = task;
        		task.execute(new String[] {audioItem.uri});
        		return;
			}
			// With no pending item there is nothing to look up, so the same error runnable is
			// posted.
			if (handler != null) {
				// The screen's own runnable stays; Radio131341TrackInfoErrorRunnable, which also
				// tells the user, is posted.
				Runnable inlineRemoveDialog = new Runnable() {
					@Override
					public void run() {
						removeDialog(3);
					}
				};
				handler.post(new Radio131341TrackInfoErrorRunnable(this));
			}
			break;
		}
		}
	}

	// Reconciles the cache state of each playlist item with the files on storage and the player state
	final class CacheSyncTask extends AsyncTask {
		Radio131341 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist playlist = activity.playlist;
			boolean changed = false;
			if (playlist != null && activity.audioCacheService != null) {
				// Both policies are read once per run and apply to every row.
				boolean storageAvailable = CachePolicy.isCacheEnabled();
				boolean downloadAllowed = CachePolicy.isQueueEnabled();
				if (activity.audioService != null) {
					boolean playingThisPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// When the service plays another list, each row is compared with
					// AudioItem.empty() instead of a real current item.
					AudioItem currentItem = playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					changed = false;
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							boolean isCurrent = item.isSameTrack(currentItem);
							if (activity.audioCacheService.hasItem(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								if (cacheItem.downloaded) {
									// A record marked downloaded whose file is gone, or whose
									// cache is disabled, loses the mark.
									if (!(storageAvailable && activity.cachedFileExists(cacheItem.fileName))) {
										activity.audioCacheService.setDownloaded(uri, false);
										changed = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									// A DOWNLOADED state without the flag gets the flag back when
									// the file exists, and otherwise drops to NONE.
									if (storageAvailable && activity.cachedFileExists(cacheItem.fileName)) {
										activity.audioCacheService.setDownloaded(uri, true);
									}
									else {
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								CacheItem.CacheState state = cacheItem.state;
								// Queued items start downloading when the queue policy allows,
								// except live and non-downloadable ones.
								if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.trackType.isLiveStream()) {
										activity.audioCacheService.downloadFile(item.uri);
									}
								}
								else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
										&& (!playingThisPlaylist || !isCurrent)) {
									// A playing or streaming mark on anything but the player's
									// current track becomes STOPPED.
									activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The current track gets STREAMING, PLAYING or PAUSED from the player;
							// a player that is neither playing nor paused leaves it untouched.
							if (playingThisPlaylist && isCurrent) {
								CacheItem.CacheState newState;
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										newState = CacheItem.CacheState.STREAMING;
									}
									else {
										newState = CacheItem.CacheState.PLAYING;
									}
								}
								else {
									if (!activity.audioService.isPaused()) {
										continue;
									}
									newState = CacheItem.CacheState.PAUSED;
								}
								activity.audioCacheService.setStatus(uri, newState);
								changed = true;
							}
						}
					}
				}
				else {
					// Without the audio service only the downloaded flag is reconciled; rows
					// needing no change continue without setting changed.
					int count = activity.playlist.size();
					changed = false;
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							if (activity.audioCacheService.hasItem(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								if (cacheItem.downloaded) {
									if (storageAvailable && activity.cachedFileExists(cacheItem.fileName)) {
										continue;
									}
									activity.audioCacheService.setDownloaded(uri, false);
								}
								else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (storageAvailable && activity.cachedFileExists(cacheItem.fileName)) {
										activity.audioCacheService.setDownloaded(uri, true);
									}
									else {
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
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
		protected final void onPostExecute(Object result) {
			// The list is redrawn only when a record changed and the recycler still exists.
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
