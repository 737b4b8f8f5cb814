/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * picked by each queued intent's action, and reports each outcome through local broadcasts with
 * filename, playlist id and status extras. Each step records a PlaylistStatus both in a field and
 * in a SharedPreferences file, so static helpers such as getStatus and isLoading can answer from
 * any context without a service instance. The last loaded or expanded playlist is kept in a static
 * field that EXPAND and SAVE read. CANCEL is handled in onStartCommand on the main thread, ahead
 * of the queue, by flagging the current loader or builder so the worker sees it when its step
 * returns.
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

public class Radio131341_PlaylistManager extends IntentService
{
	/**
	 * Static, so it outlives this service instance; set only by a successful load or expand, or by
	 * setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	// The loader used by the latest load or save operation.
	private volatile Playlist.PlaylistLoader loader;

	// The builder used by the latest expand operation.
	private volatile Playlist.PlaylistBuilder expander;

	// Has the user cancelled the loading/expanding thread?
	private volatile boolean cancelled;

	// For sending broadcasts using the internal-only local broadcast manager.
	private LocalBroadcastManager broadcastManager;

	// The status of the PlaylistManager.
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Radio131341_PlaylistManager()
	{
		super("Radio131341_PlaylistManager");
	}

	/**
	 * The status extra comes from the status field, so callers set the status first; filename and
	 * playlist id extras are added only when non-null, so receivers must treat them as optional.
	 */
	private void broadcastError(final String filename, final String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction("net.mivorio.dev260045.app515452.Radio131341.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
		{
			intent.putExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null)
		{
			intent.putExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	// Load the playlist specified by the intent.
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis)
	{
		// Stays null for every outcome except a complete, fresh load; the reason is left in status
		// (ERROR_LOADING, STALE or NOT_FOUND), except a plain cancel, which leaves LOADING for
		// onHandleIntent to replace.
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			try
			{
				// Read before the load starts, so the age is measured from when loading began.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.isCancelled() || loader.hasFailed())
				{
					// The loading process did not complete.
					if (loader.hasFailed())
					{
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				}
				else
				{
					// With the one-day default of 86,400,000 ms and a timestamp 90,000,000 ms
					// before now, the age exceeds the limit and the result is STALE; a timestamp
					// later than now gives a negative age, also STALE. A maxAgeMillis of 0 or less
					// skips the check entirely.
					long age = now - loader.timestamp;
					if (maxAgeMillis > 0 && (age < 0l || age > maxAgeMillis))
					{
						// The loaded playlist info is not fresh.
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						// The loading process completed.
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told before onHandleIntent stores the playlist and sends
						// PLAYLIST_LOADED.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			}
			catch (FileNotFoundException e)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	static Intent createLoadIntent(final Context context, final String filename)
	{
		Intent result = new Intent(
			"net.mivorio.dev260045.app515452.Radio131341.PlaylistManager.action.LOAD", null,
			context, Radio131341_PlaylistManager.class);
		result.putExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.FILENAME", filename);
		// An age limit of 0 turns off the freshness check in loadPlaylist, so a saved file of any
		// age loads.
		result.putExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.MAX_AGE_MILLISECS", 0l);
		return result;
	}

	/**
	 * Prefix of every action and broadcast action string used here; the extra keys use a different
	 * prefix.
	 */
	public static String getActionPrefix()
	{
		return "net.mivorio.dev260045.app515452.Radio131341.PlaylistManager.";
	}

	// Access the SharedPreferences to determine the loader's status.
	static PlaylistStatus getStatus(final ContextWrapper context)
	{
		// UNKNOWN is returned when no status has been stored yet. A stored name that matches no
		// PlaylistStatus constant makes valueOf throw IllegalArgumentException.
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = context.getSharedPreferences(
			"net.mivorio.dev260045.app515452.Radio131341.PlaylistManager", 0);
		if (settings != null && settings.contains("STATUS"))
		{
			String statusName = settings.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			result = PlaylistStatus.valueOf(statusName);
		}
		return result;
	}

	static void setCurrentPlaylist(final Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static boolean isExpanding(final ContextWrapper context)
	{
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts here and also in isSaving, so both report true while an expand is running.
	 */
	static boolean isLoading(final ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(final ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		// Every broadcast path, including broadcastError, uses this, and onCreate runs before any
		// onHandleIntent call.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// A loader doing a save is left running, so destroying the service does not cancel an
		// in-progress write; a loading loader that is pending or running is marked CANCELLED.
		if (status != PlaylistStatus.SAVING)
		{
			if (loader != null)
			{
				if (loader.isPending() || loader.isRunning())
				{
					// The thread the loader is running on has not finished yet.
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (expander != null)
		{
			if (expander.isPending() || expander.isRunning())
			{
				// The thread the builder is running on has not finished yet.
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

			if ("net.mivorio.dev260045.app515452.Radio131341.PlaylistManager.action.LOAD".equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.FILENAME");
				// Defaults to one day.
				final long maxAgeMillis = intent.getLongExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				// A missing or empty filename skips loading and reports ERROR_LOADING.
				if (filename != null && !"".equals(filename))
				{
					final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// The shared flag, the loader and the builder are all checked because a CANCEL
					// handled in onStartCommand may have set any of them while the load ran.
					if (cancelled || (loader != null && loader.isCancelled()) ||
						(expander != null && expander.isCancelled()))
					{
						// The load operation was cancelled.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist == null)
					{
						// The load operation failed.
						Intent errorIntent = new Intent();
						// STALE, NOT_FOUND and ERROR_LOADING all end here; receivers tell them
						// apart by the status extra.
						errorIntent.setAction("net.mivorio.dev260045.app515452.Radio131341.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
						errorIntent.putExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.STATUS", status.name());
						errorIntent.putExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.FILENAME", filename);
						broadcastManager.sendBroadcast(errorIntent);
					}
					else
					{
						Intent playlistLoadedIntent = new Intent();
						playlistLoadedIntent.setAction("net.mivorio.dev260045.app515452.Radio131341.PlaylistManager.broadcast.PLAYLIST_LOADED");
						playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Stored before the broadcast so receivers calling getCurrentPlaylist see
						// the new playlist.
						Radio131341_PlaylistManager.currentPlaylist = playlist;
						playlistLoadedIntent.putExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.FILENAME", filename);
						playlistLoadedIntent.putExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						broadcastManager.sendBroadcast(playlistLoadedIntent);
					}
				}
				else
				{
					// The load operation failed.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if ("net.mivorio.dev260045.app515452.Radio131341.PlaylistManager.action.EXPAND".equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion starts from the playlist stored by the last successful load or expand.
				final Playlist loadedPlaylist = currentPlaylist;
				if (loadedPlaylist == null)
				{
					// The user has not loaded a playlist yet.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				else
				{
					final String loadedPlaylistId = loadedPlaylist.id;
					// Each resource id defaults to 0 when its extra is absent, so callers must
					// supply all four arrays for getStringArray to resolve them.
					final int filesId = intent.getIntExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesId = intent.getIntExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsId = intent.getIntExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesId = intent.getIntExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.FILENAME");
					// A null filename passes the empty-string test, so saving still follows the
					// flag and savePlaylist then reports ERROR_SAVING; only an empty filename
					// turns saving off.
					final boolean saveAfterExpanding = (!"".equals(filename) &&
						intent.getBooleanExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
					Playlist resultPlaylist = null;

					if (cancelled)
					{
						// The expanding operation was cancelled by the user.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, loadedPlaylist.id);
						return;
					}
					else
					{
						Resources res = getResources();
						if (loadedPlaylist != null && res != null)
						{
							// The builder copies id, title, author, links and description from the
							// loaded playlist, so the expanded result keeps them, then appends
							// tracks built from the four parallel resource arrays.
							expander = new Playlist.PlaylistBuilder(loadedPlaylist.id, loadedPlaylist.title);
							if (expander != null)
							{
								final String[] files = res.getStringArray(filesId);
								final String[] titles = res.getStringArray(titlesId);
								final String[] descriptions = res.getStringArray(descriptionsId);
								final String[] trackTypes = res.getStringArray(trackTypesId);
								expander.author = loadedPlaylist.author;
								expander.infoUrl = loadedPlaylist.infoUrl;
								expander.description = loadedPlaylist.description;
								expander.imageUrl = loadedPlaylist.imageUrl;
								resultPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// Checked after the build because a CANCEL may call expander.cancel() while
					// tracks are being added.
					if (expander != null && expander.isCancelled())
					{
						// The user cancelled the expand operation.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, loadedPlaylistId);
					}
					else if (resultPlaylist == null)
					{
						// The expand operation failed.
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, loadedPlaylistId);
					}
					else
					{
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(resultPlaylist);
						if (resultPlaylist != null)
						{
							Intent playlistExpandedIntent = new Intent();
							playlistExpandedIntent.setAction("net.mivorio.dev260045.app515452.Radio131341.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced before the broadcast, as after a load, so receivers read
							// the expanded playlist.
							Radio131341_PlaylistManager.currentPlaylist = resultPlaylist;
							playlistExpandedIntent.putExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.PLAYLIST_ID", resultPlaylist.id);
							broadcastManager.sendBroadcast(playlistExpandedIntent);
						}
						if (saveAfterExpanding)
						{
							// Runs on this same worker thread after the EXPANDED broadcast, so
							// status moves on from EXPANDED to SAVING and then SAVED or
							// ERROR_SAVING.
							savePlaylist(resultPlaylist, filename);
						}
					}
				}
			}
			else if ("net.mivorio.dev260045.app515452.Radio131341.PlaylistManager.action.SAVE".equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever the static field holds; a null playlist or a missing filename
				// becomes ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.FILENAME"));
			}
			else if ("net.mivorio.dev260045.app515452.Radio131341.PlaylistManager.action.CANCEL".equals(action))
			{
			}
		}
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if ("net.mivorio.dev260045.app515452.Radio131341.PlaylistManager.action.CANCEL".equals(action))
			{
				// This runs on the main thread as the intent arrives, not after the queued work,
				// so the flags reach a load or expand that is already running.
				cancelled = true;
				if (loader != null)
				{
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null)
				{
					expander.cancel();
				}
				stopSelf();
			}
		}
		// The intent is still passed on, so CANCEL is also queued and reaches onHandleIntent,
		// where its branch does nothing.
		return super.onStartCommand(intent, flags, startId);
	}

	// Write the expanded playlist info to a file.
	private void savePlaylist(final Playlist playlist,
		final String filename)
	{
		if (playlist == null || filename == null || "".equals(filename))
		{
			// There is no playlist or no file name, so nothing is saved.
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else
		{
			// Set again because the expand path calls here without going through the SAVE action.
			setStatus(PlaylistStatus.SAVING);
			// Reusing the loader field lets onDestroy and CANCEL see the saving loader; onDestroy
			// leaves it alone while status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null)
			{
				try
				{
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent intent = new Intent();
					intent.setAction("net.mivorio.dev260045.app515452.Radio131341.PlaylistManager.broadcast.PLAYLIST_SAVED");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(intent);
				}
				catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	/**
	 * Save the status in a SharedPreferences file.
	 *
	 * @param newStatus the new status
	 */
	private void setStatus(final PlaylistStatus newStatus)
	{
		status = newStatus;
		SharedPreferences settings = getSharedPreferences(
			"net.mivorio.dev260045.app515452.Radio131341.PlaylistManager", 0);
		if (settings != null)
		{
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null)
			{
				editor.putString("STATUS", newStatus.name());
				// commit writes synchronously, so the stored status is already written before the
				// next step or broadcast and static readers see it.
				editor.commit();
			}
		}
	}
}
