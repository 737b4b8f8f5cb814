/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome as a local broadcast. Each step records a PlaylistStatus in the instance
 * field and in private shared preferences, so the static helpers can read the latest status from
 * other components without holding the service. A loaded or expanded playlist goes into the static
 * currentPlaylist, which later expand and save requests read. Cancel requests are caught in
 * onStartCommand on the main thread, which marks the loader, the expander and a flag that the
 * worker checks.
 */
package net.mivorio.dev260045.app515452;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio131258_PlaylistManager extends IntentService
{
	/**
	 * Static initializers may call getActionPrefix whatever their order, because it returns a
	 * literal and reads no field.
	 */
	public static final String BROADCAST_ACTION__ERROR = getActionPrefix() + "broadcast.ERROR";
	public static final String BROADCAST_ACTION__PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_ACTION__PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_ACTION__PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_ACTION__PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	/**
	 * These actions choose the branch in onHandleIntent, except ACTION_CANCEL, which is acted on
	 * in onStartCommand.
	 */
	private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
	private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";

	private static final String EXTRA_DESCRIPTIONS_RES_ID = "net.mivorio.dev260045.app515452.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_FILENAME = "net.mivorio.dev260045.app515452.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID = "net.mivorio.dev260045.app515452.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_PLAYLIST_ID = "net.mivorio.dev260045.app515452.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = "net.mivorio.dev260045.app515452.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "net.mivorio.dev260045.app515452.PlaylistManager.extra.STATUS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "net.mivorio.dev260045.app515452.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_TITLES_RES_ID = "net.mivorio.dev260045.app515452.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "net.mivorio.dev260045.app515452.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	/**
	 * Private preferences file that keeps only the last status, under PREFERENCE_STATUS.
	 */
	private static final String PREFERENCES_NAME = "net.mivorio.dev260045.app515452.Radio131258.PlaylistManager";
	private static final String PREFERENCE_STATUS = "STATUS";

	/**
	 * Static, so it outlives each service instance; IntentService stops itself once its queue is
	 * empty.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Set only by onStartCommand on the main thread and read on the worker thread, hence volatile;
	 * nothing here resets it, so it stays true for the rest of this instance.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Kept in fields rather than locals so onStartCommand and onDestroy can cancel work that is
	 * running on the worker thread.
	 */
	private volatile Playlist.PlaylistBuilder expander;
	private volatile Playlist.PlaylistLoader loader;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Radio131258_PlaylistManager()
	{
		super("Radio131258_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the staleness test in loadPlaylist, which runs only when the limit
	 * is above zero.
	 */
	static Intent createLoadIntent(final Context context, final String filename)
	{
		final Intent intent = new Intent(ACTION_LOAD, null, context, Radio131258_PlaylistManager.class);

		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return (intent);
	}

	public static String getActionPrefix()
	{
		return ("net.mivorio.dev260045.app515452.Radio131258.PlaylistManager.");
	}

	/**
	 * Returns UNKNOWN when no status was ever stored; valueOf throws IllegalArgumentException if
	 * the stored text names no PlaylistStatus constant.
	 */
	static PlaylistStatus getStatus(final ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (preferences != null)
		{
			if (preferences.contains(PREFERENCE_STATUS))
			{
				status = PlaylistStatus.valueOf(preferences.getString(PREFERENCE_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}

		return (status);
	}

	/**
	 * The status sent is whatever setStatus wrote just before; the file and id extras are added
	 * only when non-null.
	 */
	private void broadcastError(final String playlistFile, final String playlistId)
	{
		final Intent intent = new Intent();

		intent.setAction(BROADCAST_ACTION__ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (playlistFile != null)
		{
			intent.putExtra(EXTRA_FILENAME, playlistFile);
		}

		if (playlistId != null)
		{
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Returns null when cancelled, failed, stale, missing or unreadable; the status set here tells
	 * which, except a cancel reported by the loader itself, which sets none.
	 */
	private Playlist loadPlaylist(final String playlistFile, final long maxAgeMilliSecs)
	{
		Playlist playlist = null;
		// Stored in the field so a cancel from onStartCommand reaches this loader and
		// onHandleIntent can check it after this returns.
		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			try
			{
				// Taken before load, so the time spent loading does not add to the age.
				final long now = System.currentTimeMillis();
				long ageMilliSecs;

				loader.load(this, playlistFile);
				if ((loader.isCancelled()) || (loader.hasFailed()))
				{
					if (!loader.isCancelled())
					{
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return (null);
				}
				// With a one-day limit of 86,400,000 ms and a timestamp 90,000,000 ms before now,
				// the age is 90,000,000, which is over the limit, so the result is STALE.
				ageMilliSecs = (now - loader.timestamp);
				if (maxAgeMilliSecs > 0L)
				{
					// Playlist age check; a negative age also counts as stale
					if ((ageMilliSecs < 0) || (ageMilliSecs > maxAgeMilliSecs))
					{
						setStatus(PlaylistStatus.STALE);
						return (null);
					}
				}
				// FRESH is set only after getPlaylist returns; AudioService is told before
				// onHandleIntent publishes currentPlaylist or broadcasts.
				playlist = loader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
			}
			catch (final FileNotFoundException fnfe)
			{
				// Caught ahead of its superclass IOException, so a missing file reports NOT_FOUND
				// rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (final IOException ioe)
			{
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return (playlist);
	}

	/**
	 * Lets other code supply the playlist that later expand and save requests use.
	 */
	static void setCurrentPlaylist(final Playlist newCurrentPlaylist)
	{
		currentPlaylist = newCurrentPlaylist;
	}

	/**
	 * A null playlist or a null or empty file name gives ERROR_SAVING and an error broadcast;
	 * otherwise the status goes SAVING, then SAVED with a PLAYLIST_SAVED broadcast, or
	 * ERROR_SAVING.
	 */
	private void savePlaylist(final Playlist playlist, final String playlistFile)
	{
		if ((playlist == null) || (playlistFile == null) || ("".equals(playlistFile)))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(playlistFile, null);
		}
		else
		{
			setStatus(PlaylistStatus.SAVING);

			// Reuses the loader field; onDestroy skips cancelling it while the status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null)
			{
				try
				{
					loader.save(this, playlistFile);
					setStatus(PlaylistStatus.SAVED);

					final Intent intent = new Intent();

					intent.setAction(BROADCAST_ACTION__PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FILENAME, playlistFile);
					broadcastManager.sendBroadcast(intent);
				}
				catch (final IOException ioe)
				{
					ioe.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(playlistFile, null);
				}
			}
		}
	}

	/**
	 * commit writes synchronously, so the value getStatus reads is on disk before this returns.
	 */
	private void setStatus(final PlaylistStatus status)
	{
		this.status = status;
		final SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (preferences != null)
		{
			final SharedPreferences.Editor editor = preferences.edit();

			if (editor != null)
			{
				editor.putString(PREFERENCE_STATUS, status.name());
				editor.commit();
			}
		}
	}

	static Playlist getCurrentPlaylist()
	{
		return (currentPlaylist);
	}

	/**
	 * These read the stored status, not the field, so they work without the service; a process
	 * killed mid-load leaves LOADING stored.
	 */
	static boolean isExpanding(final ContextWrapper context)
	{
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(final ContextWrapper context)
	{
		final PlaylistStatus status = getStatus(context);

		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding(final ContextWrapper context)
	{
		final PlaylistStatus status = getStatus(context);

		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		// Every broadcast goes through this manager, which is set before any intent is handled.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// A running save is left to finish; a running load is cancelled by setting its state
		// directly.
		if ((status != PlaylistStatus.SAVING) && (loader != null))
		{
			if (loader.isRunning())
			{
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}

		if (expander != null)
		{
			if ((expander.isPending()) || (expander.isRunning()))
			{
				expander.cancel();
			}
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action))
			{
				// LOADING is stored before the file name is checked, so isLoadingOrExpanding is
				// true for the whole request.
				setStatus(PlaylistStatus.LOADING);

				final String playlistFile = intent.getStringExtra(EXTRA_FILENAME);
				// The one-day default applies only when the extra is absent; createLoadIntent
				// always puts 0.
				final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400L * 1000L); // Default maxAge = 1 day
				if ((playlistFile == null) || ("".equals(playlistFile)))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(playlistFile, null);
				}
				else
				{
					final Playlist playlist = loadPlaylist(playlistFile, maxAgeMilliSecs);
					// Any cancel mark, including one left on an expander from an earlier expand,
					// turns the result into CANCELLED_LOADING, even if the load succeeded.
					if (cancelled || (loader != null) && loader.isCancelled() || (expander != null) && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(playlistFile, null);
					}
					else
					{
						// The broadcast carries the status loadPlaylist set, such as STALE or
						// NOT_FOUND, so receivers can tell why nothing loaded.
						if (playlist == null)
						{
							final Intent i = new Intent();

							i.setAction(BROADCAST_ACTION__PLAYLIST_NOT_LOADED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							i.putExtra(EXTRA_STATUS, status.name());
							i.putExtra(EXTRA_FILENAME, playlistFile);
							broadcastManager.sendBroadcast(i);
						}
						else
						{
							// Broadcast playlist
							if (playlist != null)
							{
								final Intent i = new Intent();

								i.setAction(BROADCAST_ACTION__PLAYLIST_LOADED);
								i.addCategory(Intent.CATEGORY_DEFAULT);
								// Set before sending, so a receiver can call getCurrentPlaylist;
								// the broadcast carries only the file name and id.
								currentPlaylist = playlist;

								i.putExtra(EXTRA_FILENAME, playlistFile);
								i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

								broadcastManager.sendBroadcast(i);
							}
							return;
						}
					}
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);

				// Snapshot, so a later change to currentPlaylist does not affect this expand.
				final Playlist src = currentPlaylist;
				Playlist dst = null;
				String playlistId = null;
				if (src != null)
				{
					playlistId = src.id;
					// A missing extra leaves 0, which getStringArray rejects with
					// Resources.NotFoundException.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String fileName = intent.getStringExtra(EXTRA_FILENAME);
					// A null file name passes this test, so the save runs and savePlaylist reports
					// ERROR_SAVING.
					final boolean saveAfterExpanding = (!("".equals(fileName)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, src.id);
						dst = null;
						return;
					}
					else if (src != null)
					{
						final Resources resources = getResources();

						if (resources != null)
						{
							// Fetch expanded info from the string array resources given in the intent.
							expander = new Playlist.PlaylistBuilder(src.id, src.title);
							if (expander != null)
							{
								final String fileNames[] = resources.getStringArray(filesResId);
								final String titles[] = resources.getStringArray(titlesResId);
								final String descriptions[] = resources.getStringArray(descriptionsResId);
								final String trackTypes[] = resources.getStringArray(trackTypesResId);
								// Only this metadata comes from src; the builder gets the id and
								// title, and the tracks come solely from the resource arrays.
								expander.author = src.author;
								expander.infoUrl = src.infoUrl;
								expander.description = src.description;
								expander.imageUrl = src.imageUrl;
								dst = expander.addTracks(fileNames, titles, descriptions, trackTypes).build();
							}
						}
					}
					// A cancel that arrives while the builder runs reports CANCELLED_EXPANDING
					// with the source id instead of using dst.
					if ((expander != null) && (expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else
					{
						if (dst != null)
						{
							setStatus(PlaylistStatus.EXPANDED);
							// The service is told about the expanded playlist before the shared
							// playlist is replaced.
							AudioService.onPlaylistExpanded(dst);
							// Broadcast playlist
							if (dst != null)
							{
								final Intent i = new Intent();

								i.setAction(BROADCAST_ACTION__PLAYLIST_EXPANDED);
								i.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = dst;

								i.putExtra(EXTRA_PLAYLIST_ID, dst.id);

								broadcastManager.sendBroadcast(i);
							}

							// Save the playlist?
							if (saveAfterExpanding)
							{
								// The save follows the EXPANDED broadcast on the same thread, so
								// the status then moves to SAVING and to SAVED or ERROR_SAVING.
								savePlaylist(dst, fileName);
							}
						}
						else
						{
							// dst stays null here when getResources returned null.
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				}
				else
				{
					// Expanding needs a current playlist from an earlier load or
					// setCurrentPlaylist.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				// A null currentPlaylist makes savePlaylist report ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Handled in onStartCommand()
			}
		}
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;

				if (loader != null)
				{
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}

				if (expander != null)
				{
					expander.cancel();
				}

				// Stopping the service leads to onDestroy, which checks the loader and expander
				// again.
				stopSelf();
			}
		}
		return (super.onStartCommand(intent, flags, startId));
	}
}
