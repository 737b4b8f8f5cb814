/*
 * Shows a fixed list of radio tracks built from string-array resources and lets the user play,
 * pause and stop them through a bound AudioService, while a bound AudioCacheService tracks
 * downloads for the same list. onStart binds both services and registers three local broadcast
 * receivers, and onStop undoes all of it. Playback broadcasts drive the buttons, seek bar, time
 * and title; playlist-manager broadcasts swap in a list that Radio131170_PlaylistManager loaded or
 * expanded. The activity, its PlaylistAdapter and the service share one Playlist, which
 * syncServicePlaylist and the service connection callback keep in step. A background CacheSyncTask
 * checks cache records against files on disk and against playback state, then redraws the rows if
 * anything changed.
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
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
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
 * The click, item-click and context-menu interfaces let the PlaylistAdapter built in
 * refreshPlaylistView hand row taps and long presses back to this activity.
 */
public class Radio131170 extends MivorioActivity implements
			View.OnClickListener,
			PlaylistAdapter.ItemClickListener,
			PlaylistAdapter.ContextMenuListener
{
	/**
	 * Static, so every instance shares one checker; isParentReachable queries it with the key
	 * "material".
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
	private static boolean defaultEnabled = true;
	/**
	 * Set by cacheConnection when the cache service binds and null before that; the context-menu
	 * cache actions fall back to starting the service with an intent while it is null.
	 */
	private AudioCacheService cacheService;
	private boolean cacheBound;
	/**
	 * Assigned in serviceConnection and cleared in onDestroy; while it is null the play, pause and
	 * stop controls do nothing, and previousClick and nextClick only move the local list cursor.
	 */
	private AudioService audioService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;
	/**
	 * At most one sync task is kept: startCacheSync cancels the previous task before starting a
	 * new one, and onStop cancels and drops it.
	 */
	private Radio131170.CacheSyncTask pendingTask;

	/**
	 * Returns the title of this activity for use in analytics
	 *
	 * @return the activity title
	 */
	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Radio131170_activity_title);
	}

	/**
	 * Returns the activity type for use in analytics
	 *
	 * @return the activity type
	 */
	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Radio";
	}

	/**
	 * Returns true if the activity handles a custom window color itself
	 *
	 * @return true if the activity handles a custom window color
	 */
	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	/**
	 * Runs its loop on a background thread and reads the activity's fields directly, so activity
	 * must be assigned before execute, as startCacheSync does. It returns a Boolean telling
	 * onPostExecute whether any cache record changed.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Radio131170 activity;

		/**
		 * Has two passes over the list: with a bound audio service it also marks the playing
		 * track's state; without one it only checks downloaded files.
		 */
		protected final Object doInBackground(Object[] params)
		{
			boolean changed = false;
			if ((activity.playlist != null) && (activity.cacheService != null))
			{
				// Both policies are read once, so every item in one run is judged by the same
				// settings even if they change mid-run.
				boolean allowCache = CachePolicy.isCacheEnabled();
				boolean allowQueue = CachePolicy.isQueueEnabled();

				if (activity.audioService != null)
				{
					// When the service holds another list, the empty item stands in for the
					// current track; the play-state step further down also requires
					// playingPlaylist, so it then changes nothing.
					boolean playingPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					AudioItem currentAudioItem = playingPlaylist ?
							activity.audioService.getCurrentItem() : AudioItem.empty();

					int count = activity.playlist.size();
					String uri = null;
					// The loop stops at the next item after cancel; records already updated stay
					// updated, but onPostExecute then skips the redraw.
					for (int i = 0; i < count && !isCancelled(); ++i)
					{
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null)
						{
							uri = audioItem.uri;
							boolean isCurrentItem = audioItem.isSameTrack(currentAudioItem);
							if (activity.cacheService.hasItem(uri))
							{
								CacheItem item = activity.cacheService.getItem(uri);
								if (item.downloaded)
								{
									// A record marked downloaded loses that mark when caching is
									// off, it has no file name, or its file is gone from the cache
									// path, so a deleted file no longer shows as cached.
									if (!allowCache || (activity.cacheService == null) ||	(item.fileName == null) ||
											(item.fileName.length() <= 0) ||	!(new File(activity.cacheService
											.getCachePath(item.fileName)).exists()))
									{
										activity.cacheService.setDownloaded(uri, false);
										changed = true;
									}
								}
								else if (item.state == CacheItem.CacheState.DOWNLOADED)
								{
									if (allowCache && (activity.cacheService != null) && (item.fileName != null) &&
											(item.fileName.length() > 0) &&
											(new File(activity.cacheService.getCachePath(item.fileName)).exists()))
									{
										activity.cacheService.setDownloaded(uri, true);
									}
									else
									{
										activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}

									changed = true;
								}

								CacheItem.CacheState tag = item.state;
								// A queued, downloadable track that is not a live stream is handed
								// to downloadFile only while the queue policy allows it, so
								// disabling the queue leaves QUEUED records waiting.
								if (allowQueue && tag == CacheItem.CacheState.QUEUED)
								{
									if (audioItem.isDownloadable())
									{
										if (!audioItem.trackType.isLiveStream())
										{
											activity.cacheService.downloadFile(audioItem.uri);
										}
									}
								}
								else if ((tag == CacheItem.CacheState.PLAYING) ||
										(tag == CacheItem.CacheState.STREAMING))
								{
									if (!playingPlaylist || !isCurrentItem)
									{
										activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}

							// The current track gets STREAMING or PLAYING while the service plays,
							// or PAUSED when paused; a stopped service leaves its status as it
							// stands.
							if (playingPlaylist && isCurrentItem)
							{
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
									{
										activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
									}
									else
									{
										activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
									}

									changed = true;
								}
								else if (activity.audioService.isPaused())
								{
									activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				}
				else
				{
					// Without an audio service the same file checks run, but no play states are
					// touched.
					int count = activity.playlist.size();
					String uri = null;
					for (int i = 0; i < count && !isCancelled(); ++i)
					{
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null)
						{
							uri = audioItem.uri;
							if (activity.cacheService.hasItem(uri))
							{
								CacheItem item = activity.cacheService.getItem(uri);
								if (item.downloaded)
								{
									if (!allowCache || (activity.cacheService == null) ||	(item.fileName == null) ||
											(item.fileName.length() <= 0) ||	!(new File(activity.cacheService
											.getCachePath(item.fileName)).exists()))
									{
										activity.cacheService.setDownloaded(uri, false);
										changed = true;
									}
								}
								else if (item.state == CacheItem.CacheState.DOWNLOADED)
								{
									if (allowCache && (activity.cacheService != null) && (item.fileName != null) &&
											(item.fileName.length() > 0) &&
											(new File(activity.cacheService.getCachePath(item.fileName)).exists()))
									{
										activity.cacheService.setDownloaded(uri, true);
									}
									else
									{
										activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
							}
						}
					}
				}
			}
			else if (activity.playlist != null)
			{
				AudioCacheService cacheService = activity.cacheService;
			}

			// AsyncTask is used as a raw type here, so the flag travels as a boxed Boolean that
			// onPostExecute casts back.
			return new Boolean(changed);
		}

		final protected void onCancelled()
		{
		}

		/**
		 * Runs on the UI thread; the adapter is redrawn only for a run that was not cancelled and
		 * changed at least one record.
		 */
		final protected void onPostExecute(Object changed)
		{
			if (!isCancelled() && ((Boolean) changed).booleanValue())
			{
				if (activity.recyclerView != null)
				{
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	/**
	 * Returns the class names of this activity's parent activities
	 *
	 * @return an array of parent class names
	 */
	@Override
	public String[] getParentClassNamesArray()
	{
		// Parent class names come from the activity_000_classes string array rather than being
		// hard-coded.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Returns true if the activity is a detail activity
	 *
	 * @return true if the activity is a detail activity
	 */
	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	/**
	 * Returns true if the activity's parent activity can be reached
	 *
	 * @return true if the parent activity can be reached
	 */
	@Override
	protected boolean isParentReachable()
	{
		// Reachability is left to the shared static parentChecker.
		return parentChecker.isReachable(this, "material");
	}

	/**
	 * Returns true if the activity has a toolbar
	 *
	 * @return true if the activity has a toolbar
	 */
	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	/**
	 * Sets the content view for the activity
	 */
	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver
	{
		/**
		 * Registered in onStart for five actions and unregistered in onStop, so it only fires
		 * while the activity is started.
		 */
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// Every broadcast is ignored unless the service is playing this activity's list, so
			// playback of another list never changes this screen.
			if (!isPlayingPlaylist())
			{
				return;
			}

			if ("net.mivorio.dev260045.app515452.broadcast.STATE_CHANGED".equals(action))
			{
				String state = intent.getStringExtra("net.mivorio.dev260045.app515452.extra.STATE");
				intent.getIntExtra("net.mivorio.dev260045.app515452.extra.PLAYER_TYPE", 0);
				// valueOf throws IllegalArgumentException for a string that names no PlaybackState
				// constant and NullPointerException when the extra is missing.
				switch (AudioService.PlaybackState.valueOf(state))
				{
					// Playing: refreshes title and time, shows the pause button, and stops any
					// pause blinking with the time left visible.
					case Playing:
						updatePlaybackUi();
						updatePlayPauseButtons(true);
						if ((blinkController != null) && (currentTimeView != null))
						{
							blinkController.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						break;

					// Preparing: takes the title from the service and resets seek bar and time to
					// 0:00 before any position arrives.
					case Preparing:
						if (audioService != null)
						{
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						if ((blinkController != null) && (currentTimeView != null))
						{
							blinkController.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						break;

					case Stopped:
						// onStop clears seekBar, so it is looked up again here before being reset.
						if (seekBar == null)
						{
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						updatePlayPauseButtons(false);
						if ((blinkController != null) && (currentTimeView != null))
						{
							blinkController.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						// The title is blanked unless it already shows the no-track text, so a
						// stopped player shows an empty title.
						if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
						{
							setTrackTitle("");
						}
						break;

					// Paused: the time view starts blinking through blinkController until a later
					// state stops it.
					case Paused:
						updatePlayPauseButtons(false);
						if (blinkController != null)
						{
							blinkController.start();
						}
						break;

					default:
						break;
				}

				// recyclerView is set in onCreate; redrawing after every state change keeps each
				// row's play indicator in step with the service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
				return;
			}

			// A position goes to the seek bar when there is one and always to the time text,
			// through TimeFormatter.format.
			if ("net.mivorio.dev260045.app515452.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					int time = intent.getIntExtra("net.mivorio.dev260045.app515452.extra.SEEK_POSITION", 0);
					seekBar.setProgress(time);
					setTimeText(TimeFormatter.format(time));
					return;
				}

				int time = intent.getIntExtra("net.mivorio.dev260045.app515452.extra.SEEK_POSITION", 0);
				setTimeText(TimeFormatter.format(time));
				return;
			}

			if ("net.mivorio.dev260045.app515452.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String text = intent.getStringExtra("net.mivorio.dev260045.app515452.extra.NOW_PLAYING_TEXT");
				// Empty or missing text becomes the no-track string.
				if ((text == null) || (text.length() == 0))
				{
					text = getString(R.string.no_track);
				}
				else
				{
					// While the service is stopped and the title shows something other than the
					// no-track string, incoming text is replaced by an empty title.
					if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped) &&
							(statusText != null) && !statusText.equals(getString(R.string.no_track)))
					{
						text = "";
					}
				}
				setTrackTitle(text);
				return;
			}

			// TRACK_CHANGED needs no work here; only ERROR acts, putting a non-null message in the
			// title line.
			if (!"net.mivorio.dev260045.app515452.broadcast.TRACK_CHANGED".equals(action))
			{
				if ("net.mivorio.dev260045.app515452.broadcast.ERROR".equals(action))
				{
					String message = intent.getStringExtra("net.mivorio.dev260045.app515452.extra.ERROR_MESSAGE");
					if (message != null)
					{
						setTrackTitle(message);
					}
				}
			}
		}
	}

	/**
	 * A textColor of -1 means no color was given: the color then comes from the toolbar_theme
	 * attribute, and if the theme has none the current controlColor is kept. The result tints the
	 * play, pause and stop buttons and colors the title and time text.
	 */
	private void applyToolbarColor(int textColor)
	{
		if (textColor != -1)
		{
			controlColor = textColor;
		}
		else
		{
			int themeId = ThemeUtil.getAttrResourceId(this, R.attr
					.toolbar_theme);
			if (themeId != 0)
			{
				controlColor = ThemeUtil.getColor(this, themeId);
			}
		}

		controlColorAlt = controlColor;
		// controlColorAlt starts equal to controlColor and is only replaced by a tint of the theme
		// color when the theme attribute resolves.
		int themeId = ThemeUtil.getAttrResourceId(this, R.attr
				.toolbar_theme);
		if (themeId != 0)
		{
			controlColorAlt = ThemeUtil.getTintColor(ThemeUtil.getColor(this, themeId), controlColor);
		}

		ImageView button = (ImageView) findViewById(R.id.play);
		if (button != null)
		{
			button.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
		}
		button = (ImageView) findViewById(R.id.pause);
		if (button != null)
		{
			button.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
		}
		TextView titleView = (TextView) findViewById(R.id.track_title);
		if (titleView != null)
		{
			titleView.setTextColor(controlColor);
		}
		titleView = (TextView) findViewById(R.id.time_current);
		if (titleView != null)
		{
			titleView.setTextColor(controlColor);
		}
		button = (ImageView) findViewById(R.id.stop);
		if (button != null)
		{
			button.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Inflates the radio_controls layout into the music_controls stub and attaches this activity
	 * as click listener to play, pause and stop.
	 */
	private void buildMediaControls()
	{
		ViewStub stub;
		// Inflating replaces the ViewStub in its parent, so on a later call findViewById returns
		// null and inflation is skipped.
		stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.radio_controls);
			// NO_ID keeps the inflated root's own id instead of giving it a new one.
			stub.setInflatedId(View.NO_ID);
			View view = stub.inflate();
			if (view == null)
			{
				stub.setVisibility(View.GONE);
			}
		}

		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}

		if (stopButton == null)
		{
			stopButton = (ImageButton) findViewById(R.id.stop);
		}
		if (stopButton != null)
		{
			stopButton.setOnClickListener(this);
		}
	}

	/**
	 * Builds the share text for one item, wrapped in the listening_to format. Example: title
	 * "Song", artist "A", no album, year "1999" gives "Song (A, 1999)"; a remote item then gets "
	 * " and its uri appended. An item without a title uses its uri alone, and a null item yields
	 * the format with empty text.
	 */
	private String buildNowPlayingText(AudioItem audioItem)
	{
		String text = "";
		String track = null;
		String artist = null;
		String album = null;
		if (audioItem != null)
		{
			track = audioItem.title;
			if ((track != null) && (track.length() > 0))
			{
				artist = audioItem.artist;
				album = audioItem.album;
				String year = audioItem.year;
				boolean haveArtist = (artist != null) && (artist.length() > 0);
				boolean haveAlbum = (album != null) && (album.length() > 0);
				boolean haveYear = (year != null) && (year.length() > 0);
				// Parentheses are added only when at least one of artist, album or year is
				// present; otherwise the title stands alone.
				if (haveArtist || haveAlbum || haveYear)
				{
					text = track + " (";
					if (haveArtist)
					{
						text += artist;
						if (haveAlbum)
						{
							text += ", " + album;
						}
						if (haveYear)
						{
							text += ", " + year;
						}
					}
					else if (haveAlbum)
					{
						text += album;
						if (haveYear)
						{
							text += ", " + year;
						}
					}
					else if (haveYear)
					{
						text += year;
					}
					text += ")";
				}
				else
				{
					text = track;
				}
				if (audioItem.isRemote())
				{
					if (text.length() > 0)
					{
						text += " ";
					}
					text += audioItem.uri;
				}
			}
			else
			{
				text = audioItem.uri;
				if ((text == null) || (text.length() <= 0))
				{
					text = "";
				}
			}
		}

		return getString(R.string.listening_to, text);
	}

	/**
	 * From API 23 on, setting a ringtone needs the user's write-settings grant; earlier versions
	 * return true here and skip that step.
	 */
	private boolean canWriteSettings()
	{
		if (Build.VERSION.SDK_INT >= 23)
		{
			return android.provider.Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * The time view is looked up lazily because onStop and view rebuilds can leave the field null.
	 */
	private void setTimeText(String time)
	{
		if (currentTimeView == null)
		{
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null)
		{
			currentTimeView.setText(time);
		}
	}

	/**
	 * Yields "radio_event"; the callers discard the value.
	 */
	private static String getEventName()
	{
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * The cases 1, 2 and 4 are the RingtoneManager type values for ringtone, notification and
	 * alarm, so this takes the RingtoneManager type and not the 1 to 3 menu codes; any other value
	 * throws.
	 */
	private String getRingtoneTypeName(int ringtoneType)
	{
		int stringId = 0;
		switch (ringtoneType)
		{
			case 1:
				stringId = R.string.ringtone;
				break;

			case 2:
				stringId = R.string.notification_sound;
				break;

			case 4:
				stringId = R.string.alarm_sound;
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(stringId);
	}

	private SharedPreferences getAudioPreferences()
	{
		// A preference file of its own, separate from the getPreferences file savePlaybackState
		// writes, holding PLAYLIST_MODE and REPEAT_MODE.
		return getSharedPreferences("net.mivorio.dev260045.app515452.AudioActivity", Context.MODE_PRIVATE);
	}

	private Playlist.ShuffleMode getShuffleMode()
	{
		// The mode setShuffleMode saved; without one, the playlist's, the service's, then SEQUENTIAL.
		String savedMode = getAudioPreferences().getString("PLAYLIST_MODE", null);
		// valueOf throws if the stored string no longer names a ShuffleMode constant.
		Playlist.ShuffleMode shuffleMode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
		if (shuffleMode == null)
		{
			if (playlist != null)
			{
				return playlist.shuffleMode;
			}
			if (audioService != null)
			{
				return audioService.getShuffleMode();
			}
			shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}

		return shuffleMode;
	}

	/** The mode that setRepeatMode saved under REPEAT_MODE, or OFF. */
	private Playlist.RepeatMode getRepeatMode()
	{
		String savedMode = getAudioPreferences().getString("REPEAT_MODE", null);
		return savedMode != null ? Playlist.RepeatMode.valueOf(savedMode) : Playlist.RepeatMode.OFF;
	}

	/**
	 * True when there is no TelephonyManager or the phone type is not NONE; a false result hides
	 * the ringtone menu entry and makes startSetRingtoneService refuse the ringtone type.
	 */
	private boolean hasPhoneService()
	{
		TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return (manager == null) || (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * True only with a bound service whose list isSameAs this activity's list; most UI updates and
	 * broadcasts are gated on it.
	 */
	private boolean isPlayingPlaylist()
	{
		boolean isPlaying = false;
		if ((audioService != null) && (playlist != null))
		{
			Playlist serviceList = audioService.getPlaylist();
			if (playlist.isSameAs(serviceList))
			{
				isPlaying = true;
			}
		}

		return isPlaying;
	}

	private void showConfirmDialog(String message, DialogInterface
			.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener)
	{
		// OK and Cancel share one listener, which tells them apart by the button argument; the
		// cancel listener covers back or outside taps.
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, onClickListener)
				.setNegativeButton(android.R.string.cancel, onClickListener)
				.setOnCancelListener(onCancelListener)
				.create()
				.show();
	}

	/**
	 * One Toast is reused and its text replaced, so quick messages overwrite each other instead of
	 * queueing; null or empty messages are dropped.
	 */
	private void showToast(String message)
	{
		if ((message != null) && (message.length() > 0))
		{
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Applies the mode to this activity's list and to whatever list the service holds, then saves
	 * it under PLAYLIST_MODE where getShuffleMode reads it first. commit writes synchronously, so
	 * the saved value is in place before the next read.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = shuffleMode;
		}
		Playlist servicePlaylist;
		if (audioService != null)
		{
			servicePlaylist = audioService.getPlaylist();
		}
		else
		{
			servicePlaylist = null;
		}
		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = shuffleMode;
		}
		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if ((message != null) && (message.length() > 0))
		{
			showToast(message);
		}
	}

	/**
	 * Sets the mode on the service, on this list and in REPEAT_MODE, the key getRepeatMode reads.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}
		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if ((message != null) && (message.length() > 0))
		{
			showToast(message);
		}
	}

	/**
	 * Kept across recreation under the key "LastBad7Html"; hasNewHtml is true only for a non-null
	 * url different from it, which decides whether a live stream's station info is fetched again.
	 */
	volatile String lastBadHtml;

	private boolean hasNewHtml(String url)
	{
		return (url != null) && !url.equals(lastBadHtml);
	}

	/**
	 * The track whose info is being fetched; it is saved with the instance state, and
	 * onPrepareDialog reads it to start the lookup for the progress dialog.
	 */
	AudioItem pendingTrack;
	TrackInfoTask trackInfoTask;

	/**
	 * Called from the lookup callbacks, which may not run on the UI thread, so the dialog work is
	 * posted to handler. It removes the progress dialog, fills the trackInfo fields and shows the
	 * info dialog, whose contents onPrepareDialog builds from those fields.
	 */
	void showTrackInfo(final AudioItem audioItem, final StationInfo stationInfo)
	{
		trackInfoTask = null;
		pendingTrack = null;
		if (handler != null)
		{
			handler.post(new Runnable()
			{
				public final void run()
				{
					Radio131170.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
					String shoutcast = "";
					// StationInfo.empty() is compared by identity, so only that exact object
					// counts as having no station data.
					if ((stationInfo != null) && (stationInfo != StationInfo.empty()))
					{
						String lineSeparator = System.getProperty("line.separator");
						// With a song title from the station, the dialog title is the track title,
						// a blank line, then the song title.
						if (stationInfo.getSongTitle().length() > 0)
						{
							trackInfoTitle = audioItem.title + lineSeparator + lineSeparator +
									stationInfo.getSongTitle();
						}
						else
						{
							trackInfoTitle = audioItem.title;
						}
						// A nonzero serverStatus counts as online; the listener counts and bitrate
						// follow, one per line.
						shoutcast = getString(stationInfo.serverStatus != 0 ? R.string.metadata_status_online :
								R.string.metadata_status_offline) + lineSeparator;
						shoutcast += getString(R.string.metadata_current_listeners, stationInfo.currentListeners,
								stationInfo.uniqueListeners) + lineSeparator;
						shoutcast += getString(R.string.metadata_peak_listeners, stationInfo.peakListeners) +
								lineSeparator;
						shoutcast += getString(R.string.metadata_max_listeners, stationInfo.maxListeners) +
								lineSeparator;
						shoutcast += getString(R.string.metadata_bitrate, stationInfo.bitrate);
					}
					else
					{
						trackInfoTitle = audioItem.title;
					}
					trackInfoShoutcast = shoutcast;
					// Artist, album and year are cleared so values from an earlier lookup do not
					// show in this dialog.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = audioItem.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					// The return value of hasNewHtml is not used here.
					hasNewHtml(audioItem.uri);
				}
			});
		}
	}

	/** The lookup is over: the steps showTrackInfo takes first, for the track info helpers. */
	void clearTrackInfoTask()
	{
		trackInfoTask = null;
	}

	void clearPendingTrack()
	{
		pendingTrack = null;
	}

	/** A newly shown track info dialog starts at its top. */
	void resetTrackInfoScroll()
	{
		trackInfoScrollY = 0;
	}

	/**
	 * These trackInfo fields survive recreation through onSaveInstanceState and onCreate, so a
	 * reopened info dialog shows the same text and scroll position.
	 */
	boolean showingTrackInfo;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * -1 means not yet read; onCreate loads it from AppInfo once.
	 */
	int themeColor = -1;
	private boolean autoPlayFirst;
	private boolean retainingInstance;
	private boolean playlistExpandable;
	private View trackInfoView;
	private boolean refreshAnimating;
	private boolean refreshNeeded;
	private MenuItem refreshMenuItem;
	/**
	 * -1 means no pending auto-play; onCreate sets it from the launching intent's AutoPlayTrack
	 * extra on a fresh start only.
	 */
	private int autoPlayTrack = -1;
	private TextView trackTitleView;
	private TextView currentTimeView;
	private String statusText;
	private int toolbarColor;
	protected LinearLayoutManager layoutManager;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private SeekBar seekBar;
	private int displayRotation = -1;
	/**
	 * With the initial values shown, the context menu offers sharing but no ringtone, notification
	 * or alarm entries.
	 */
	private boolean showShareAction = true;
	private boolean canShare = true;
	private boolean canSetAlarm = false;
	private boolean canSetNotification = false;
	private boolean canSetRingtone = false;
	protected RecyclerView recyclerView;
	/**
	 * serviceBinding marks a bind in flight so onStart does not bind twice before
	 * onServiceConnected sets serviceBound.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private int controlColorAlt = -536870913;
	private int controlColor = -536870913;
	/**
	 * -1 means no ringtone request is pending; the type and track survive the permission dialog or
	 * the settings screen and are cleared after every outcome.
	 */
	private int pendingRequestType = -1;
	private int pendingRequestTrack = -1;
	private AudioCacheApi playlistLoader;
	private PlayerMode playerMode = PlayerMode.STREAM;
	private Toast toast = null;

	/**
	 * Asks the playlist manager service to load the saved JSON list, passing time as the maximum
	 * age; the answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED through
	 * PlaylistManagerReceiver.
	 */
	private void loadPlaylist(long time)
	{
		final Intent loadIntent = new Intent("net.mivorio.dev260045.app515452.Radio131170.PlaylistManager.action.LOAD",
				null, this, Radio131170_PlaylistManager.class);
		loadIntent.putExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.FILENAME", "Radio131170_playlist.json");
		loadIntent.putExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.MAX_AGE_MILLISECS", time);
		startService(loadIntent);
	}

	/**
	 * Marks the index current on this list, hands the list to the service with player type 3 and
	 * starts the play action for that index.
	 */
	private void playTrack(int index)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(index);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		// The adapter must already hold the list; with no adapter or no item at that index nothing
		// is sent to the service.
		AudioItem currentAudioItem = adapter != null ? (AudioItem) adapter.getItem(index) : null;
		if (currentAudioItem != null)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				audioService.setAutoResume(false);
				Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				playIntent.putExtra("net.mivorio.dev260045.app515452.extra.TRACK_INDEX", index);
				startService(playIntent);
				// Clearing the cached title view makes updatePlaybackUi look it up and write the
				// service's title again.
				trackTitleView = null;
				// If not yet bound, binding with the same intent lets onServiceConnected refresh
				// the UI once the service is ready.
				if (!serviceBound)
				{
					serviceBinding = true;
					bindService(playIntent, serviceConnection, Context.BIND_AUTO_CREATE);
				}
				else
				{
					updatePlaybackUi();
				}
			}
		}
	}

	private boolean timeBlinkOn;

	/**
	 * Does nothing unless the service plays this list; a position of -1 shows as 0:00.
	 */
	private void updatePlaybackUi()
	{
		if ((audioService != null) && isPlayingPlaylist())
		{
			if (audioService.isActive())
			{
				if (trackTitleView == null)
				{
					setTrackTitle(audioService.getNowPlayingText());
				}

				int time = audioService.getPosition();
				if (time != -1)
				{
					setTimeText(TimeFormatter.format(time));
				}
				else
				{
					setTimeText("0:00");
				}

				// While playing, progressUpdater is scheduled one second later, and it keeps
				// reposting itself as long as the service plays.
				if (audioService.isPlaying())
				{
					if (currentTimeView != null)
					{
						currentTimeView.postDelayed(progressUpdater, 1000);
					}
				}
			}
			else
			{
				setTimeText("0:00");
			}

			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	private void updatePlayPauseButtons(boolean playerStarted)
	{
		// The pause button shows only when the player started and is playing this activity's list;
		// otherwise the play button shows.
		boolean isCurrent = playerStarted && isPlayingPlaylist();
		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null)
		{
			if (isCurrent)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			if (isCurrent)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Each tick flips the time view between visible and invisible; starting and stopping are left
	 * to the broadcast and connection handlers.
	 */
	private BlinkTimer blinkController = new BlinkTimer(new Runnable()
	{
		public final void run()
		{
			if (currentTimeView != null)
			{
				currentTimeView.setVisibility(timeBlinkOn ? View.VISIBLE : View.INVISIBLE);
				timeBlinkOn = !timeBlinkOn;
			}
		}
	});

	/**
	 * Before a new list instance is given to the service, the service's current track is carried
	 * over to it. When the service's list differs from the activity's list yet isSameAs the new
	 * one, the index of the service's current item is found in the new list, first by item and
	 * then by uri, and made current.
	 */
	private void syncServicePlaylist(Playlist sourcePlaylist)
	{
		if ((audioService != null) && (sourcePlaylist != null))
		{
			Playlist destPlaylist = audioService.getPlaylist();
			if (destPlaylist != null)
			{
				Playlist.ensureInitialized();
				if (!destPlaylist.matches(playlist))
				{
					if (!destPlaylist.isSameAs(sourcePlaylist))
					{
						// A service list that belongs to another list is left alone and the
						// service keeps it.
						return;
					}
					int playIndex = destPlaylist.getCurrentIndex();
					// The service's own index is trusted only when it is set and the item there is
					// the service's current item; otherwise the index is searched for.
					if ((playIndex == -1) || !AudioItem.areSame(destPlaylist.getItem(playIndex),
							audioService.getCurrentItem()))
					{
						AudioItem audioItem = audioService.getCurrentItem();
						if (audioItem != null)
						{
							playIndex = sourcePlaylist.indexOf(audioItem);
							if (playIndex == -1)
							{
								playIndex = sourcePlaylist.indexOf(audioItem.uri);
							}
						}
						else
						{
							playIndex = -1;
						}
					}
					if (sourcePlaylist.isValidIndex(playIndex))
					{
						sourcePlaylist.setCurrentIndex(playIndex);
					}
				}
				// The player state is copied so the new list records what the service is doing.
				sourcePlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(sourcePlaylist);
			audioService.playerType = 3;
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("net.mivorio.dev260045.app515452.Radio131170.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Taken before playlist is replaced, so it tells whether the service held the old
				// list or no list.
				boolean playingPlaylist = (audioService != null) && ((audioService.getPlaylist() == null) ||
						audioService.getPlaylist().isSameAs(playlist));
				// Saved modes are applied to the loaded list, so the user's last choices override
				// what the file stored.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Radio131170_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					// The list just loaded is written back through the manager after being shown.
					savePlaylist();
					if (playingPlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					updatePlaybackUi();
					if ((audioService != null) && isPlayingPlaylist() &&
							(audioService.getState() == AudioService.PlaybackState.Paused))
					{
						if (blinkController != null)
						{
							blinkController.start();
						}
					}
				}
				return;
			}

			// No saved list: it is rebuilt from the resource arrays, which ends in
			// PLAYLIST_EXPANDED.
			if ("net.mivorio.dev260045.app515452.Radio131170.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				expandPlaylist();
				return;
			}

			if ("net.mivorio.dev260045.app515452.Radio131170.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean activePlaylist = (audioService != null) && ((audioService.getPlaylist() == null) ||
						audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist expandedPlaylist = Radio131170_PlaylistManager.getCurrentPlaylist();
				if (expandedPlaylist != null)
				{
					playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					if (activePlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

				// The refresh animation stops even when no expanded list was returned.
				stopRefreshAnimation();
				return;
			}

			if ("net.mivorio.dev260045.app515452.Radio131170.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
				return;
			}

			if ("net.mivorio.dev260045.app515452.Radio131170.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String status = intent.getStringExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.STATUS");
				if (status != null)
				{
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					// Only an expanding error needs work, stopping the refresh animation; load and
					// save errors are ignored.
					switch (playlistStatus)
					{
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							return;
						default:
							return;
					}
				}
				return;
			}
		}
	}


	/**
	 * Stores the first fully visible row, or 0 when none is, together with the player state and
	 * current index, in this activity's preferences; refreshPlaylistView scrolls back to
	 * listIndex. Nothing is saved before the layout manager exists.
	 */
	private void savePlaybackState()
	{
		final int defaultIndex = 0;

		if (layoutManager != null)
		{
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1)
			{
				listIndex = defaultIndex;
			}

			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", listIndex);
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
	 * The list travels through the manager's static setCurrentPlaylist rather than the intent, so
	 * it must be set before the service starts.
	 */
	private void savePlaylist()
	{
		final Intent loadIntent = new Intent("net.mivorio.dev260045.app515452.Radio131170.PlaylistManager.action.SAVE",
				null, this, Radio131170_PlaylistManager.class);
		loadIntent.putExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.FILENAME", "Radio131170_playlist.json");
		Radio131170_PlaylistManager.setCurrentPlaylist(playlist);
		startService(loadIntent);
	}

	/**
	 * Hands the manager an empty list with this id and the saved shuffle mode, plus the four
	 * resource arrays to fill it from; SAVE_AFTER_EXPANDING makes the manager save the result. The
	 * repeat mode set here is OFF, but the PLAYLIST_EXPANDED handler reapplies the saved one.
	 */
	private void expandPlaylist()
	{
		final Intent expandIntent = new Intent("net.mivorio.dev260045.app515452.Radio131170.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Radio131170_PlaylistManager.class);
		Playlist.Builder builder = new Playlist.Builder(this);
		builder.id = "Radio131170/radio_playlist_515452_260045_131170";
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.ownerClassName = getClass().getName();
		Radio131170_PlaylistManager.setCurrentPlaylist(builder.build());
		expandIntent.putExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.FILES_RES_ID",
				R.array.Radio131170_track_files);
		expandIntent.putExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Radio131170_track_titles);
		expandIntent.putExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Radio131170_track_descriptions);
		expandIntent.putExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Radio131170_track_types);
		expandIntent.putExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.FILENAME",
				"Radio131170_playlist.json");
		expandIntent.putExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true);
		startService(expandIntent);
		startRefreshAnimation();
	}

	/**
	 * Until the options menu exists only the request is remembered; onCreateOptionsMenu calls this
	 * again once the refresh item is found.
	 */
	private void startRefreshAnimation()
	{
		if (refreshMenuItem != null)
		{
			MenuItemCompat.expandActionView(refreshMenuItem);
			refreshAnimating = false;
		}
		else
		{
			// Start the animation once the menu item exists
			refreshAnimating = true;
		}
	}

	private void stopRefreshAnimation()
	{
		if (refreshMenuItem != null)
		{
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}

		refreshAnimating = false;
	}

	/**
	 * Creates the adapter on first use and otherwise swaps its list, starts a cache sync, restores
	 * the saved scroll row and handles any pending auto-play.
	 */
	private void refreshPlaylistView()
	{
		if (recyclerView == null)
		{
			return;
		}

		PlaylistAdapter adapter;
		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
					playlist, R.layout.audio_list_row_radio131170));
		}
		else
		{
			adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}
		startCacheSync();

		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null)
		{
			int scrollIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(scrollIndex);
			}
		}

		if ((playlist != null) && (audioService != null))
		{
			if (autoPlayTrack >= 0)
			{
				boolean playingPlaylist = playlist.isSameAs(audioService.getPlaylist());
				// Auto-play starts only when the service is stopped, or paused on a different
				// list, so it never interrupts playback of this list.
				if (audioService.isStopped() || (audioService.isPaused() && !playingPlaylist))
				{
					playTrack(autoPlayTrack);
				}
				// The requested track is cleared after one attempt whether or not it played.
				autoPlayTrack = -1;
			}
			else if (autoPlayFirst)
			{
				boolean playingPlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !playingPlaylist))
				{
					playTrack(0);
				}
			}
			else
			{
				// With nothing to auto-play, the method ends here.
				return;
			}

			autoPlayFirst = false;
		}
	}

	/** Brings the cache records in line with the list, once both the list and the cache service are there. */
	private void startCacheSync()
	{
		if ((playlist != null) && (cacheService != null))
		{
			// A running sync is cancelled first, so results of an older pass cannot overwrite a
			// newer one in the adapter.
			if (pendingTask != null)
			{
				pendingTask.cancel(true);
			}
			pendingTask = new CacheSyncTask();
			pendingTask.activity = this;
			pendingTask.execute();
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("net.mivorio.dev260045.app515452.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				return;
			}
			else if ("net.mivorio.dev260045.app515452.SetRingtoneService.ERROR".equals(action))
			{
				return;
			}
		}
	}

	/**
	 * Created when the activity is constructed on the main thread, so runnables posted to it run
	 * on the UI thread.
	 */
	private final Handler handler = new Handler();
	/**
	 * Moves the seek bar and time text from the service's position once a second while playing; -1
	 * means no position and shows 0:00.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		public void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int position = audioService.getPosition();
					if (position != -1)
					{
						seekBar.setProgress(position);
						setTimeText(TimeFormatter.format(position));
					}
					else
					{
						seekBar.setProgress(position);
						setTimeText("0:00");
					}

					// Rescheduling stops as soon as the service is not playing; updatePlaybackUi
					// starts it again.
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else
				{
					int position = audioService.getPosition();
					if (position != -1)
					{
						setTimeText(TimeFormatter.format(position));
					}
					else
					{
						setTimeText("0:00");
					}

					if (audioService.isPlaying())
					{
						currentTimeView.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	private void setTrackTitle(String title)
	{
		// statusText is kept for the saved instance state and for the Stopped and title checks in
		// the receiver.
		statusText = title;
		if (trackTitleView == null)
		{
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null)
		{
			trackTitleView.setText(title);
		}
	}

	/**
	 * Needs mounted external storage and refuses live streams; on a device without phone service
	 * the ringtone type is refused while notification and alarm go ahead. The outcome comes back
	 * as a broadcast to SetRingtoneReceiver.
	 */
	private void startSetRingtoneService(int trackIndex, int ringtoneType)
	{
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			AudioItem currentItem = null;
			if (playlist != null)
			{
				if (playlist.isValidIndex(trackIndex))
				{
					currentItem = playlist.getItem(trackIndex);
				}

				if (currentItem != null)
				{
					if (currentItem.trackType.isLiveStream())
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
								Toast.LENGTH_LONG).show();
						return;
					}

					boolean canSet = true;
					if (!hasPhoneService())
					{
						if (ringtoneType == android.media.RingtoneManager.TYPE_RINGTONE)
						{
							canSet = false;
						}
					}

					if (canSet)
					{
						Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
						// The service gets the item itself plus the list's folder and the
						// RingtoneManager type.
						setRingtoneIntent.putExtra("net.mivorio.dev260045.app515452.SetRingtoneService.AUDIO_ITEM", currentItem);
						setRingtoneIntent.putExtra("net.mivorio.dev260045.app515452.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						setRingtoneIntent.putExtra("net.mivorio.dev260045.app515452.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(setRingtoneIntent);
					}
					else
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
						return;
					}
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
					getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
			return;
		}
	}

	/**
	 * ringtoneType here is the menu code 1, 2 or 3, which also serves as the permission request
	 * code, so onRequestPermissionsResult knows which type was meant. Code 3 maps to TYPE_ALARM,
	 * whose value is 4.
	 */
	private void setRingtoneWithPermission(int ringtoneType, final int trackIndex)
	{
		pendingRequestType = ringtoneType;
		pendingRequestTrack = trackIndex;
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.
				PERMISSION_GRANTED)
		{
			// When the platform asks for a rationale, the user first confirms in a dialog;
			// declining or cancelling clears the pending request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialogInterface, int i)
							{
								switch (i)
								{
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Radio131170.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingRequestType);
										return;
									case DialogInterface.BUTTON_NEGATIVE:
									default:
										pendingRequestType = -1;
										pendingRequestTrack = -1;
										return;
								}
							}
						},
						new DialogInterface.OnCancelListener()
						{
							public void onCancel(DialogInterface dialogInterface)
							{
								pendingRequestType = -1;
								pendingRequestTrack = -1;
							}
						});
			}
			else
			{
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						ringtoneType);
			}
		}
		else
		{
			// Permission already granted: the ringtone is set at once and the pending request
			// cleared.
			switch (ringtoneType)
			{
				case 1:
					startSetRingtoneService(trackIndex, android.media.RingtoneManager.TYPE_RINGTONE);
					break;

				case 2:
					startSetRingtoneService(trackIndex, android.media.RingtoneManager.TYPE_NOTIFICATION);
					break;

				case 3:
					startSetRingtoneService(trackIndex, android.media.RingtoneManager.TYPE_ALARM);
					break;

				default:
					break;
			}

			pendingRequestType = -1;
			pendingRequestTrack = -1;
		}
	}

	/**
	 * Sends the user to the system write-settings screen for this package; onActivityResult with
	 * REQUEST_PERMISSIONS_WRITE_SETTINGS continues with the storage-permission step.
	 */
	private void setRingtoneWithWriteSettings(int ringtoneType, final int trackIndex)
	{
		pendingRequestType = ringtoneType;
		pendingRequestTrack = trackIndex;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialogInterface, int i)
					{
						switch (i)
						{
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(android.net.Uri.parse("package:" + "net.mivorio.dev260045.app515452"));
								startActivityForResult(intent, REQUEST_PERMISSIONS_WRITE_SETTINGS);
								return;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestType = -1;
								pendingRequestTrack = -1;
								return;
						}
					}
				},
				new DialogInterface.OnCancelListener()
				{
					public void onCancel(DialogInterface dialogInterface)
					{
						pendingRequestType = -1;
						pendingRequestTrack = -1;
					}
				});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
			case REQUEST_PERMISSIONS_WRITE_SETTINGS:
				// The grant is checked again because the settings screen returns no usable result
				// code.
				if (canWriteSettings())
				{
					if ((pendingRequestType != -1) && (pendingRequestTrack != -1))
					{
						setRingtoneWithPermission(pendingRequestType, pendingRequestTrack);
					}
				}
				else
				{
					pendingRequestType = -1;
					pendingRequestTrack = -1;
				}
				break;

			default:
				break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * When the service is not on this list, only the local cursor moves and the rows are redrawn;
	 * otherwise the service's previous action is started.
	 */
	private void previousClick()
	{
		RecyclerView.Adapter adapter;
		if (!isPlayingPlaylist())
		{
			if (playlist != null)
			{
				playlist.previous();
				adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}

			return;
		}

		startService(new Intent(audioService.getPreviousAction(), null, this,
				audioService.getClass()));
	}

	/**
	 * Same split as previousClick: local cursor move, or the service's next action.
	 */
	private void nextClick()
	{
		if (!isPlayingPlaylist())
		{
			if (playlist != null)
			{
				playlist.next(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}

			return;
		}

		startService(new Intent(audioService.getNextAction(), null, this,
				audioService.getClass()));
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Views are set up before saved state is read, because restoring statusText writes it into
		// the title view.
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Radio131170_activity_title);
		buildMediaControls();
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (themeColor == -1)
		{
			themeColor = AppInfo.getThemeColor(this);
		}

		boolean restoringTrackInfo = false;
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrack != null)
			{
				restoringTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}
			refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		// The intent's auto-play track is read only on a fresh start, so recreation does not play
		// it again.
		if (intent != null && savedInstanceState == null)
		{
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayFirst = false;
		// While the manager is loading or expanding, no second request is sent; the pending
		// broadcast will deliver the list.
		boolean playlistLocked = Radio131170_PlaylistManager.isLoadingOrExpanding(this);
		if (!playlistLocked)
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio131170_track_types,
					R.array.Radio131170_track_files);
			if (playlistExpandable)
			{
				refreshNeeded = true;
				final int millisecsPerDay = 24 * 60 * 60 * 1000;
				// While track info is shown or being restored the age passed is 0, otherwise one
				// day, 24 × 60 × 60 × 1000 = 86,400,000 ms.
				long age = (showingTrackInfo || restoringTrackInfo) ? 0 : millisecsPerDay;
				loadPlaylist(age);
			}
			else
			{
				// A list that cannot be expanded is built straight from the resource arrays and
				// shown at once, with no manager round trip.
				Playlist.Builder builder = new Playlist.Builder(this);
				builder.id = "Radio131170/radio_playlist_515452_260045_131170";
				builder = builder.addTracks(this, R.array.Radio131170_track_files, R.array.Radio131170_track_titles,
						R.array.Radio131170_track_descriptions, R.array.Radio131170_track_types);
				builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = Playlist.RepeatMode.OFF;
				builder.ownerClassName = getClass().getName();
				playlist = builder.build();
				refreshPlaylistView();
			}
		}
		else
		{
			if (savedInstanceState == null)
			{
				// Only on a fresh start; after recreation these flags were already restored from
				// the saved state.
				refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Radio131170_track_types,
						R.array.Radio131170_track_files);
			}
			if (Radio131170_PlaylistManager.isExpanding(this))
			{
				startRefreshAnimation();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
		{
			displayRotation = display.getRotation();
		}

		// -1 makes applyToolbarColor take its colors from the theme until a toolbar swatch
		// arrives.
		applyToolbarColor(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		switch (id)
		{
			// The info view is inflated once and kept in trackInfoView, where onPrepareDialog
			// fills it and onSaveInstanceState reads its scroll position.
			case DIALOG_TRACK_INFO:
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				return new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialogInterface, int i)
							{
								// OK and cancel both clear showingTrackInfo, so the dialog is not
								// rebuilt after a later recreation.
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener()
						{
							public void onCancel(DialogInterface dialogInterface)
							{
								showingTrackInfo = false;
							}
						})
						.create();

			case DIALOG_GETTING_TRACK_INFO:
				ProgressDialog progressDialog = new ProgressDialog(Radio131170.this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling the progress dialog cancels the running lookup and drops the pending
				// track, so no info dialog follows.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					public final void onCancel(DialogInterface dialogInterface)
					{
						if (trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrack = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				return progressDialog;

			default:
				return super.onCreateDialog(id);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		// The share item is always shown as an action with its icon; otherwise it is removed from
		// the menu.
		if (showShareAction)
		{
			MenuItem item = menu.findItem(R.id.share);
			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null)
				{
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		// The refresh item is kept only for expandable lists; a refresh animation requested before
		// the menu existed starts here.
		if (refreshNeeded)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshAnimating)
			{
				startRefreshAnimation();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onDestroy()
	{
		// The lookup is cancelled so its callback does not post to this destroyed activity.
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrack = null;
		audioService = null;
		// The blink timer is stopped so it no longer toggles the time view.
		if (blinkController != null)
		{
			blinkController.stop();
		}
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		Playlist.RepeatMode repeatMode;
		Playlist.ShuffleMode shuffleMode;
		boolean itemFound = false;
		switch (item.getItemId())
		{
			case R.id.goto_current_track:
				Toast.makeText(Radio131170.this, R.string.no_current_track,
						Toast.LENGTH_LONG).show();
				itemFound = true;
				break;

			// The shuffle cases leave itemFound false, so the result comes from
			// super.onOptionsItemSelected.
			case R.id.shuffle_mode_on:
				shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				setShuffleMode(shuffleMode, null);
				break;

			case R.id.shuffle_mode_off:
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				setShuffleMode(shuffleMode, null);
				break;

			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					repeatMode = Playlist.RepeatMode.OFF;
					setRepeatMode(repeatMode, null);
					itemFound = true;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					repeatMode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(repeatMode, null);
					itemFound = true;
				}
				break;

			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(repeatMode, null);
					itemFound = true;
				}
				break;

			// With an active service the text is its now-playing title plus the uri of a remote
			// item; otherwise it comes from the list's current item through buildNowPlayingText.
			// If both give nothing, the app name is used.
			case R.id.share:
				String text = "";
				if ((audioService != null) && audioService.isActive())
				{
					String title = audioService.getNowPlayingText();
					if ((title != null) && (title.length() > 0) &&
							!title.equals(getString(R.string.no_track)))
					{
						text = getString(R.string.listening_to, title);
					}
					AudioItem audioItem = audioService.getCurrentItem();
					if ((audioItem != null) && audioItem.isRemote())
					{
						if (text.length() > 0)
						{
							text += " ";
						}
						text += audioItem.uri;
					}
				}
				else
				{
					if ((playlist != null) && (playlist.getCurrentIndex() != -1))
					{
						text = buildNowPlayingText(playlist.getCurrentItem());
					}
					else
					{
						text = "";
					}
				}

				if (text.length() == 0)
				{
					text = getString(R.string.listening_to, AppInfo.getAppName(this, themeColor));
				}

				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(sendIntent);
				itemFound = true;
				break;

			case R.id.stop:
				if (audioService != null)
				{
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}

				itemFound = true;
				break;

			// The scroll position is saved first, so the rebuilt list returns to the same row.
			case R.id.refresh:
				savePlaybackState();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				itemFound = true;
				break;

			default:
				break;
		}
		return itemFound || super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// State is saved on every pause, so it survives the activity being killed in the
		// background.
		savePlaybackState();
		retainingInstance = false;
	}

	/**
	 * Passes a finished lookup to showTrackInfo, or clears the pending lookup on error;
	 * TrackInfoReceiver below does the same.
	 */
	final class StreamInfoReceiver implements StreamInfoTaskReceiver
	{
		AudioItem audioItem;

		StreamInfoReceiver(AudioItem track)
		{
			audioItem = track;
		}

		public final void onComplete(StreamInfoTask task, StationInfo stationInfo)
		{
			showTrackInfo(audioItem, stationInfo);
		}

		public final void onError(StreamInfoTask task)
		{
			pendingTrack = null;
			trackInfoTask = null;
		}
	}

	final class TrackInfoReceiver implements StreamInfoTaskReceiver
	{
		AudioItem audioItem;

		TrackInfoReceiver(AudioItem track)
		{
			audioItem = track;
		}

		public final void onComplete(StreamInfoTask task, StationInfo stationInfo)
		{
			showTrackInfo(audioItem, stationInfo);
		}

		public final void onError(StreamInfoTask task)
		{
			pendingTrack = null;
			trackInfoTask = null;
		}
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		final AudioItem audioItem;
		switch (id)
		{
			// Skipped when the dialog is not meant to be showing or its view was never inflated.
			case DIALOG_TRACK_INFO:
				if ((!showingTrackInfo) || (trackInfoView == null))
				{
					break;
				}

				TextView textView;
				View headingView;
				View lineView;
				textView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (textView != null)
				{
					// A missing or empty title shows the track_has_no_title text.
					textView.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ?
							trackInfoTitle : getString(R.string.track_has_no_title));
				}
				headingView = trackInfoView.findViewById(R.id.artist_heading);
				lineView = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				// Artist, album, year, station and description each follow one rule: heading,
				// divider line and text show only when the value is non-empty, and are GONE
				// otherwise.
				if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
				{
					if (headingView != null)
					{
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null)
					{
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null)
					{
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (headingView != null)
					{
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null)
					{
						lineView.setVisibility(View.GONE);
					}
					if (textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}

				headingView = trackInfoView.findViewById(R.id.album_heading);
				lineView = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
				{
					if (headingView != null)
					{
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null)
					{
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null)
					{
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (headingView != null)
					{
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null)
					{
						lineView.setVisibility(View.GONE);
					}
					if (textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}

				headingView = trackInfoView.findViewById(R.id.year_heading);
				lineView = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
				{
					if (headingView != null)
					{
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null)
					{
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null)
					{
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (headingView != null)
					{
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null)
					{
						lineView.setVisibility(View.GONE);
					}
					if (textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}

				headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
				lineView = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
				{
					if (headingView != null)
					{
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null)
					{
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null)
					{
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (headingView != null)
					{
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null)
					{
						lineView.setVisibility(View.GONE);
					}
					if (textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}

				headingView = trackInfoView.findViewById(R.id.description_heading);
				lineView = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
				{
					if (headingView != null)
					{
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null)
					{
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null)
					{
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) trackInfoView.
								findViewById(R.id.scrollview);
						if (scrollView != null)
						{
							// Scrolling is posted so it runs after layout, when the restored
							// offset can be reached.
							scrollView.post(new Runnable()
							{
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
					if (headingView != null)
					{
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null)
					{
						lineView.setVisibility(View.GONE);
					}
					if (textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}
				break;

			case DIALOG_GETTING_TRACK_INFO:
				audioItem = pendingTrack;
				// With no pending track the progress dialog is removed through a post, since it is
				// still being prepared here.
				if (audioItem == null)
				{
					if (handler != null)
					{
						handler.post(new Runnable()
						{
							public final void run()
							{
								removeDialog(DIALOG_GETTING_TRACK_INFO);
							}
						});
					}
					break;
				}

				if (audioItem.trackType.isLiveStream())
				{
					// A live stream's station info is fetched only for a url that hasNewHtml
					// accepts; otherwise the dialog opens at once with empty station info.
					if (hasNewHtml(audioItem.uri))
					{
						pendingTrack = audioItem;
						StreamInfoTask streamInfoTask = new StreamInfoTask(new Radio131170StreamInfoListener(this, audioItem));
						trackInfoTask = streamInfoTask;
						streamInfoTask.execute(new String[]{audioItem.uri});
					}
					else
					{
						showTrackInfo(audioItem, StationInfo.empty());
					}
				}
				else
				{
					pendingTrack = audioItem;
					MetadataReceiver infoReceiver = new Radio131170TrackInfoLoadedCallback(this, audioItem);
					// Assets are read through a file descriptor from the list's folder, so folder
					// "music" and uri "a.mp3" open "music/a.mp3"; other tracks are fetched by uri
					// with a MetadataTask.
					if (audioItem.isAsset())
					{
						AssetInfoTask assetInfoTask = new AssetInfoTask(infoReceiver);
						trackInfoTask = assetInfoTask;
						try
						{
							String assetUrl = audioItem.uri;
							String audioFolder = playlist != null ? playlist.folder : null;
							if ((audioFolder != null) && !"".equals(audioFolder))
							{
								assetUrl = audioFolder + "/" + assetUrl;
							}
							assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetUrl)});
						}
						catch (IOException ex)
						{
							ex.printStackTrace();
							trackInfoTask = null;
							pendingTrack = null;
							if (handler != null)
							{
								handler.post(new Radio131170DefaultTrackInfoRunnable(this, audioItem));
							}
						}
					}
					else
					{
						MetadataTask htmlFetchTask = new MetadataTask(infoReceiver);
						trackInfoTask = htmlFetchTask;
						htmlFetchTask.execute(new String[]{audioItem.uri});
					}
				}
				break;

			default:
				break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		// After a restart an expandable list is rebuilt when the manager's last status was
		// EXPANDED, or reloaded with a one-day age when it was SAVED.
		if (playlistExpandable)
		{
			AdManager.onActivityRestart();
			PlaylistStatus playlistStatus = Radio131170_PlaylistManager.readStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (playlistStatus == PlaylistStatus.SAVED)
			{
				final int millisecsPerDay = 24 * 60 * 60 * 1000;
				loadPlaylist(millisecsPerDay);
			}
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

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks that the activity is being recreated for a configuration change; onPause resets
		// the flag.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		if (pendingTrack != null)
		{
			outState.putParcelable("GettingTrackInfo", pendingTrack);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live view only while the info dialog is showing.
		if (showingTrackInfo && (trackInfoView != null))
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
		outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
		outState.putBoolean("NeedRefreshAction", refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		// The player mode is read again each start, since it can change while the activity is
		// stopped.
		playerMode = PodcastPreferences.getPlayerMode(this);

		// serviceBinding stops a second bind from being issued before the first connects.
		if (!serviceBound && !serviceBinding)
		{
			serviceBinding = true;
			Intent audioIntent;
			// Binds with the START action and player type 3, so the service knows which kind of
			// player is asking.
			audioIntent = new Intent("net.mivorio.dev260045.app515452.audio.action.START", null, this, AudioService.class);
			audioIntent.putExtra("net.mivorio.dev260045.app515452.extra.PLAYER_TYPE", 3);
			bindService(audioIntent, serviceConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound)
		{
			bindService(new Intent("net.mivorio.dev260045.app515452.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is created and registered only if onStop has not left one behind, so none
		// is registered twice.
		if (audioReceiver == null)
		{
			IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app515452.broadcast.STATE_CHANGED");
			filter.addAction("net.mivorio.dev260045.app515452.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("net.mivorio.dev260045.app515452.broadcast.POSITION_CHANGED");
			filter.addAction("net.mivorio.dev260045.app515452.broadcast.TRACK_CHANGED");
			filter.addAction("net.mivorio.dev260045.app515452.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
			{
				broadcastManager.registerReceiver(audioReceiver, filter);
			}
		}

		if (ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app515452.SetRingtoneService.RINGTONE_SET");
			filter.addAction("net.mivorio.dev260045.app515452.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
			{
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null)
		{
			IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app515452.Radio131170.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("net.mivorio.dev260045.app515452.Radio131170.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("net.mivorio.dev260045.app515452.Radio131170.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("net.mivorio.dev260045.app515452.Radio131170.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("net.mivorio.dev260045.app515452.Radio131170.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
			{
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		// Refreshes from an already bound service; a new bind refreshes again in
		// onServiceConnected.
		updatePlaybackUi();
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		if (playlistExpandable)
		{
			// A save is skipped while the manager is still saving or expanding, so requests do not
			// overlap.
			if (!Radio131170_PlaylistManager.isSavingOrExpanding(this))
			{
				savePlaylist();
			}
		}

		if (pendingTask != null)
		{
			pendingTask.cancel(true);
			pendingTask = null;
		}

		// Unbinding in onStop pairs with the binds in onStart; the flags are reset so the next
		// onStart binds again.
		if (serviceBound)
		{
			unbindService(serviceConnection);
			serviceBound = false;
			serviceBinding = false;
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

		// These cached views are dropped so later lookups find the current ones.
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	/**
	 * Called when a new toolbar swatch color is ready
	 */
	@Override
	protected void onToolbarSwatchReady(int backColor, int textColor)
	{
		// A backColor of -1 leaves the controls' background unchanged; the text color is applied
		// either way.
		if (backColor != -1)
		{
			toolbarColor = backColor;
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null)
			{
				layout.setBackgroundColor(toolbarColor);
			}
		}

		applyToolbarColor(textColor);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	public void onClick(View target)
	{
		if (target != null)
		{
			int id = target.getId();
			// Play sends the list's current index, or 0 without a list, together with player type
			// 3.
			if (id == R.id.play)
			{
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					Intent playIntent = new Intent(audioService.getPlayAction(), null, this,
							audioService.getClass());
					playIntent.putExtra("net.mivorio.dev260045.app515452.extra.TRACK_INDEX", playlist != null ?
							playlist.getCurrentIndex() : 0);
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
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			}
			else if (id == R.id.stop)
			{
				if (audioService != null)
				{
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			}
			else if (id == R.id.prev)
			{
				previousClick();
			}
			else if (id == R.id.next)
			{
				nextClick();
			}
			else if (id == R.id.indicator_shuffle)
			{
				// The shuffle indicator toggles between SEQUENTIAL and SHUFFLE and announces the
				// new mode in a toast.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
				{
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat)
			{
				// Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, each step announced in a
				// toast.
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
						break;
					default:
						break;
				}
			}
		}
	}

	/**
	 * Request code used by setRingtoneWithWriteSettings and matched in onActivityResult; the
	 * dialog ids feed showDialog, onCreateDialog and onPrepareDialog.
	 */
	private static final int REQUEST_PERMISSIONS_WRITE_SETTINGS = 50;
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	@Override
	public void onItemClick(int index)
	{
		// Negative indexes are ignored before playTrack is called.
		if (index < 0)
		{
			return;
		}

		playTrack(index);
		getEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int index)
	{
		// Each entry uses its group id as the action and the track index as its item id, which
		// onContextItemSelected decodes.
		if ((playlist != null) && playlist.isValidIndex(index))
		{
			AudioItem audioItem = playlist.getItem(index);
			if (audioItem != null)
			{
				menu.setHeaderTitle(audioItem.title);
				menu.add(INFO_MENUGROUP_TYPE_OFFSET, index, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (canSetRingtone && hasPhoneService())
			{
				menu.add(RINGTONE_MENUGROUP_TYPE_OFFSET, index, 0, R.string.audio_context_menu_ringtone);
			}
			if (canSetNotification)
			{
				menu.add(NOTIFICATION_MENUGROUP_TYPE_OFFSET, index, 0, R.string.audio_context_menu_notification_sound);
			}
			if (canSetAlarm)
			{
				menu.add(ALARM_MENUGROUP_TYPE_OFFSET, index, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (canShare)
			{
				menu.add(SEND_MENUGROUP_TYPE_OFFSET, index, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * The group ids 11 to 19 are matched in onContextItemSelected but are not added by
	 * onCreateItemContextMenu.
	 */
	private static final int RINGTONE_MENUGROUP_TYPE_OFFSET = 1;
	private static final int NOTIFICATION_MENUGROUP_TYPE_OFFSET = 2;
	private static final int ALARM_MENUGROUP_TYPE_OFFSET = 3;
	private static final int SEND_MENUGROUP_TYPE_OFFSET = 4;
	private static final int INFO_MENUGROUP_TYPE_OFFSET = 6;
	private static final int CACHE_DOWNLOAD_MENUGROUP_TYPE_OFFSET = 11;
	private static final int CACHE_ENQUEUE_MENUGROUP_TYPE_OFFSET = 12;
	private static final int CACHE_DEQUEUE_MENUGROUP_TYPE_OFFSET = 13;
	private static final int CACHE_STREAM_MENUGROUP_TYPE_OFFSET = 14;
	private static final int CACHE_START_MENUGROUP_TYPE_OFFSET = 15;
	private static final int CACHE_PAUSE_MENUGROUP_TYPE_OFFSET = 16;
	private static final int CACHE_STOP_MENUGROUP_TYPE_OFFSET = 17;
	private static final int CACHE_REMOVE_MENUGROUP_TYPE_OFFSET = 18;
	private static final int CACHE_DELETE_MENUGROUP_TYPE_OFFSET = 19;

	@Override
	public boolean onContextItemSelected(MenuItem menuItem)
	{
		int index = menuItem.getItemId();
		// An item id of -1 carries no track index, so it goes to the superclass.
		if (index == -1)
		{
			return super.onContextItemSelected(menuItem);
		}

		int groupId = menuItem.getGroupId();
		switch (groupId)
		{
			case CACHE_STREAM_MENUGROUP_TYPE_OFFSET:
			case CACHE_START_MENUGROUP_TYPE_OFFSET:
				playTrack(index);
				getEventName();
				getActivityTitleForAnalytics();
				return true;

			// Pause and stop act only when this list is the service's and the index is its current
			// track; otherwise the switch falls through to return true.
			case CACHE_PAUSE_MENUGROUP_TYPE_OFFSET:
				if ((audioService != null) && (playlist != null) &&
						playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
				{
					audioService.playerType = 3;
					audioService.setAutoResume(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					return true;
				}
				break;

			case CACHE_STOP_MENUGROUP_TYPE_OFFSET:
				if ((audioService != null) && (playlist != null) &&
						playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
				{
					audioService.playerType = 3;
					audioService.setAutoResume(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					return true;
				}
				break;

			case CACHE_REMOVE_MENUGROUP_TYPE_OFFSET:
			{
				// For the current track the service's position is reset along with the cache
				// progress; for any other track only the cache progress is zeroed.
				boolean changed = false;
				if ((audioService != null) && (playlist != null))
				{
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
					{
						// Removing the current track starts it over before its cache progress is
						// reset.
						changed = true;
						audioService.playerType = 3;
						audioService.setAutoResume(false);
						audioService.resetPosition();
						if (cacheService != null)
						{
							cacheService.setProgress2(playlist.getUri(index), 0);
						}
					}
					else if (cacheService != null)
					{
						cacheService.setProgress2(playlist.getUri(index), 0);
						changed = true;
					}

					if (changed)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
							return true;
						}
					}
				}
				break;
			}

			case CACHE_DOWNLOAD_MENUGROUP_TYPE_OFFSET:
				if ((playlist != null))
				{
					AudioItem item = playlist.getItem(index);
					if ((item != null) && item.isDownloadable() && !item.trackType.isLiveStream())
					{
						// Each PendingIntent gets a fresh request code from IdGenerator, because
						// PendingIntents that differ only in extras would otherwise be treated as
						// one and overwrite each other.
						int requestCode = IdGenerator.next();
						Context context = this;
						Playlist currentPlaylist = playlist;
						String title = item.title;

						Intent playIntent = new Intent("net.mivorio.dev260045.app515452.audio.action.PLAY", null, context, AudioService.class);
						playIntent.putExtra("net.mivorio.dev260045.app515452.extra.TRACK_INDEX", index);
						playIntent.putExtra("net.mivorio.dev260045.app515452.extra.PLAYER_TYPE", 3);

						if (currentPlaylist != null)
						{
							playIntent.putExtra("net.mivorio.dev260045.app515452.extra.PLAYLIST_ID", currentPlaylist.id);
						}

						playIntent.putExtra("net.mivorio.dev260045.app515452.extra.PLAYLIST_MANAGER_PREFIX", Radio131170_PlaylistManager.getActionPrefix());

						if ((title != null) && !title.isEmpty())
						{
							playIntent.putExtra("net.mivorio.dev260045.app515452.extra.TITLE", title);
						}

						// The load intent travels inside the play intent, so the list can be
						// reloaded when playback starts after the download.
						Intent loadIntent = Radio131170_PlaylistManager.createLoadIntent(context, "Radio131170_playlist.json");
						PendingIntent loadPending = PendingIntent.getService(context, IdGenerator.next(), loadIntent, 0);

						playIntent.putExtra("net.mivorio.dev260045.app515452.extra.PLAYLIST_LOAD_INTENT", loadPending);

						PendingIntent pending = PendingIntent.getService(this, requestCode, playIntent, 0);

						if (pending != null)
						{
							if (cacheService != null)
							{
								// With a bound cache service the download is requested directly;
								// otherwise a DOWNLOAD intent with AUTOPLAY set starts the
								// service.
								cacheService.download(item.uri, false, true, pending);
							}
							else
							{
								Intent downloadIntent = new Intent("net.mivorio.dev260045.app515452.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("net.mivorio.dev260045.app515452.extra.FROM_URI", item.uri);
								downloadIntent.putExtra("net.mivorio.dev260045.app515452.extra.AUTOPLAY", true);
								downloadIntent.putExtra("net.mivorio.dev260045.app515452.extra.AUTOPLAY_INTENT", pending);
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
					// Returns true even when the item is missing or not downloadable.
					return true;
				}

				break;

			case CACHE_ENQUEUE_MENUGROUP_TYPE_OFFSET:
				if ((playlist != null))
				{
					AudioItem track = playlist.getItem(index);
					if ((track != null) && track.isDownloadable() && !track.trackType.isLiveStream())
					{
						// Queues a download without auto-play, directly or through the service
						// intent.
						if (cacheService != null)
						{
							cacheService.downloadFile(track.uri);
							return true;
						}
						else
						{
							Intent downloadIntent = new Intent("net.mivorio.dev260045.app515452.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("net.mivorio.dev260045.app515452.extra.FROM_URI", track.uri);
							downloadIntent.putExtra("net.mivorio.dev260045.app515452.extra.AUTOPLAY", false);
							startService(downloadIntent);
							return true;
						}
					}
				}

				break;

			case CACHE_DEQUEUE_MENUGROUP_TYPE_OFFSET:
				// Cancelling a download needs the bound cache service; without it the switch falls
				// through to return true.
				if ((playlist != null) && (cacheService != null))
				{
					AudioItem track = playlist.getItem(index);
					if (track != null)
					{
						cacheService.cancelDownload(track.uri);
						return true;
					}
				}

				break;

			case CACHE_DELETE_MENUGROUP_TYPE_OFFSET:
				if ((playlist != null))
				{
					AudioItem track = playlist.getItem(index);
					if (track != null)
					{
						// Deletion goes to the bound cache service, or to a DELETE intent when it
						// is not bound.
						if ((cacheService != null))
						{
							cacheService.deleteCachedFile(track.uri);

						}
						else
						{
							Intent deleteIntent = new Intent("net.mivorio.dev260045.app515452.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("net.mivorio.dev260045.app515452.extra.FROM_URI", track.uri);
							startService(deleteIntent);
						}
						return true;
					}
				}

				break;

			case INFO_MENUGROUP_TYPE_OFFSET:
				if (playlist != null)
				{
					AudioItem track = playlist.getItem(index);
					if (track != null)
					{
						track.trackType.isLiveStream();
						// pendingTrack must be set before showDialog, since onPrepareDialog reads
						// it to start the lookup.
						pendingTrack = track;
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}

				return true;

			case SEND_MENUGROUP_TYPE_OFFSET:
				if (canShare)
				{
					String sendMessage = null;
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null)
						{
							sendMessage = buildNowPlayingText(audioItem);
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
					// An empty message falls back to the app name; a null message means an error
					// toast was already shown.
					if (sendMessage != null)
					{
						if (sendMessage.length() == 0)
						{
							sendMessage = getString(R.string.listening_to,
									AppInfo.getAppName(this, themeColor));
						}

						Intent sendIntent = new Intent(Intent.ACTION_SEND);
						sendIntent.setType("text/plain");
						sendIntent.putExtra(Intent.EXTRA_TEXT, sendMessage);
						startActivity(sendIntent);
						return true;
					}
				}
				break;

			// The codes 1, 2 and 3 passed below are menu codes; a missing write-settings grant
			// routes through the settings screen first.
			case RINGTONE_MENUGROUP_TYPE_OFFSET:
				if (canSetRingtone)
				{
					if (canWriteSettings())
					{
						setRingtoneWithPermission(1, index);
						return true;
					}
					else
					{
						setRingtoneWithWriteSettings(1, index);
						return true;
					}
				}
				break;

			case NOTIFICATION_MENUGROUP_TYPE_OFFSET:
				if (canSetNotification)
				{
					if (canWriteSettings())
					{
						setRingtoneWithPermission(2, index);
						return true;
					}
					else
					{
						setRingtoneWithWriteSettings(2, index);
						return true;
					}
				}
				break;

			case ALARM_MENUGROUP_TYPE_OFFSET:
				if (canSetAlarm)
				{
					if (canWriteSettings())
					{
						setRingtoneWithPermission(3, index);
						return true;
					}
					else
					{
						setRingtoneWithWriteSettings(3, index);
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
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[]
			grantResults)
	{
		// Request codes 1 to 3 come from setRingtoneWithPermission and are mapped back to
		// ringtone, notification and alarm types.
		switch (requestCode)
		{
			case 1:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.
						PERMISSION_GRANTED))
				{
					startSetRingtoneService(pendingRequestTrack, android.media.RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case 2:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager
						.PERMISSION_GRANTED))
				{
					startSetRingtoneService(pendingRequestTrack,
							android.media.RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case 3:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager
						.PERMISSION_GRANTED))
				{
					startSetRingtoneService(pendingRequestTrack, android.media.RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		// The pending request is cleared after every result, granted or not.
		pendingRequestType = -1;
		pendingRequestTrack = -1;
	}

	private ServiceConnection serviceConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service)
		{
			// The binder's serviceRef supplies the service instance directly.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;

			updatePlaybackUi();

			// A service already paused on this list starts the time blinking at once.
			if ((audioService != null) && isPlayingPlaylist() &&
					(audioService.getState() == AudioService.PlaybackState.Paused))
			{
				if (blinkController != null)
				{
					blinkController.start();
				}
			}

			if ((playlist != null) && (audioService != null))
			{
				Playlist destList = audioService.getPlaylist();
				// If the service already holds a non-empty list that isSameAs this one, its
				// instance is adopted so activity, adapter and service share one object; otherwise
				// the service is given this activity's list.
				if ((destList != null) && (destList.size() != 0))
				{
					if (playlist.isSameAs(destList))
					{
						playlist = destList;
						audioService.playerType = 3;
						audioService.setAutoResume(false);
						PlaylistAdapter adapter = (PlaylistAdapter)
								recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.setPlaylist(destList);
						}
					}
				}
				else
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoResume(false);
				}

				// Kick off auto play if service is ready and we're waiting.
				if (autoPlayTrack >= 0)
				{
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayFirst = false;
				}
				else if (autoPlayFirst)
				{
					playTrack(0);
					autoPlayFirst = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName className)
		{
			// Only the flag is reset; audioService keeps its reference until onDestroy.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service)
		{
			// The cache service is switched to the shared audio_cache.dat and this activity's file
			// merged into it before the first sync runs.
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;
			cacheService.switchFile("audio_cache.dat");
			cacheService.mergeFile("Radio131170_cache.dat");
			startCacheSync();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className)
		{
			cacheBound = false;
			// playlistLoader is cleared with the binding.
			playlistLoader = null;
		}
	};
	private AudioServiceReceiver audioReceiver;

}
