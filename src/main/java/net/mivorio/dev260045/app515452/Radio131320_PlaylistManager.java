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

// Service that loads, expands and saves playlists on a worker thread so that the UI stays responsive.

public class Radio131320_PlaylistManager extends IntentService
{
	// Current playlist
	private static Playlist currentPlaylist;

	// Loader used to load and save playlists
	private volatile Playlist.PlaylistLoader loader;

	// Builder used to expand playlists
	private volatile Playlist.PlaylistBuilder expander;

	// Flag set to true to cancel loading or expanding of a playlist
	private volatile boolean cancelled;

	// Status of playlist handling
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	// Broadcast manager used to post event notifications
	private LocalBroadcastManager broadcaster;

	// Constructor
	public Radio131320_PlaylistManager()
	{
		super("Radio131320_PlaylistManager");
	}

	// Static methods for building Intent instances used by other objects to perform operations,
	// receive broadcast event notifications, etc.

	public static String getActionPrefix()
	{
		return "net.mivorio.dev260045.app515452.Radio131320.PlaylistManager.";
	}

	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context, Radio131320_PlaylistManager.class);
		intent.putExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.FILENAME", filename);
		// A max age of 0 makes loadPlaylist read the file whatever its timestamp; without this
		// extra the handler falls back to 24 hours (86,400,000 ms) and may report STALE.
		intent.putExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	// Playlist loading operations

	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		// Stored in the field so that onStartCommand and onDestroy can mark an in-progress load as
		// cancelled from another thread.
		loader = new Playlist.PlaylistLoader();
		if (loader == null) return null;

		try
		{
			Playlist playlist = null;
			long timeNow = System.currentTimeMillis();
			loader.load(this, filename);
			if (!loader.isCancelled() && !loader.hasFailed())
			{
				// A negative age means the file timestamp is later than the current time; the
				// branch below treats that as stale too.
				long ageMillis = timeNow - loader.timestamp;
				// Zero or negative disables the age check entirely.
				if (maxAgeMillis <= 0)
				{
					playlist = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				}
				else
				{
					if (ageMillis < 0 || ageMillis > maxAgeMillis)
					{
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			}
			else if (!loader.isCancelled())
			{
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
			// Null here with no exception means the load was cancelled, failed inside the loader,
			// or the file was stale; the caller tells these apart through the cancel flags and the
			// persisted status.
			return playlist;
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
		return null;
	}

	/**
	 * Reads the status persisted by setStatus, so other components can query it without a
	 * reference to the service; UNKNOWN when nothing has been stored yet.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus ps = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = contextWrapper.getSharedPreferences("net.mivorio.dev260045.app515452.Radio131320.PlaylistManager", 0);
		if (prefs != null)
		{
			// valueOf throws IllegalArgumentException if the stored name no longer matches a
			// PlaylistStatus constant.
			if (prefs.contains("STATUS")) ps = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return ps;
	}

	// Broadcast the current status and an indication of what file(s)/playlist(s) were being handled when the error occurred
	private void broadcastError(String fileName, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction("net.mivorio.dev260045.app515452.Radio131320.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.STATUS", status.name());
		if (fileName != null) intent.putExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.FILENAME", fileName);
		if (playlistId != null) intent.putExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		broadcaster.sendBroadcast(intent);
	}

	static void setCurrentPlaylist(final Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	// Operation called in order to save a playlist to the file indicated in the operation parameters passed to the
	// service
	private void savePlaylist(Playlist playlistToSave, String fileName)
	{
		// A null playlist, null name or empty name skips saving and falls through to ERROR_SAVING
		// below.
		if (playlistToSave != null && fileName != null && !"".equals(fileName))
		{
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlistToSave);
			if (loader == null) return;
			try
			{
				loader.save(this, fileName);
				setStatus(PlaylistStatus.SAVED);

				// Notify listeners that the playlist has been saved
				Intent intent = new Intent();
				intent.setAction("net.mivorio.dev260045.app515452.Radio131320.PlaylistManager.broadcast.PLAYLIST_SAVED");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.FILENAME", fileName);
				broadcaster.sendBroadcast(intent);
				// Returning here skips the error status and broadcast that follow, which apply
				// only to the invalid-argument and IOException paths.
				return;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}

	// Set the current status in memory and persist it
	private void setStatus(PlaylistStatus newStatus)
	{
		status = newStatus;
		final SharedPreferences prefs = getSharedPreferences("net.mivorio.dev260045.app515452.Radio131320.PlaylistManager", 0);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("STATUS", newStatus.name());
				// commit() writes synchronously, so a status read by getStatus right after this
				// call sees the new value.
				editor.commit();
			}
		}
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context)
	{
		PlaylistStatus ps = getStatus(context);
		return (ps == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus ps = getStatus(context);
		return (ps == PlaylistStatus.LOADING || ps == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus ps = getStatus(context);
		return (ps == PlaylistStatus.SAVING || ps == PlaylistStatus.EXPANDING);
	}

	// Called when the service is created, initialise the broadcast manager

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	// Called when the service is being destroyed, stops any current load/expand operations

	@Override
	public void onDestroy()
	{
		// A save is never interrupted here, so a playlist file is not left partly written.
		if (status != PlaylistStatus.SAVING && loader != null)
		{
			if (loader.isPending() || loader.isRunning())
			{
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null)
		{
			if (expander.isPending() || expander.isRunning())
			{
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	// Called to handle incoming intent requests, just calls out to the appropriate handler

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent == null) return;

		final String action = intent.getAction();
		if ((getActionPrefix() + "action.LOAD").equals(action))
		{
			setStatus(PlaylistStatus.LOADING);
			final String fileName = intent.getStringExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.FILENAME");
			// The 24-hour default only applies when the intent carries no max age;
			// createLoadIntent always supplies 0.
			final long maxAgeMillis = intent.getLongExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.MAX_AGE_MILLISECS", 24L * 60L * 60L * 1000L);
			if (fileName == null || "".equals(fileName))
			{
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(fileName, null);
			}
			else
			{
				Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
				// Cancellation is checked before the result, so a partially loaded playlist is
				// discarded and reported as CANCELLED_LOADING.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(fileName, null);
				}
				else if (playlist != null)
				{
					// Notify listeners that a new playlist has been loaded
					if (playlist != null)
					{
						Intent localIntent = new Intent();
						localIntent.setAction("net.mivorio.dev260045.app515452.Radio131320.PlaylistManager.broadcast.PLAYLIST_LOADED");
						localIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Replaced only after a successful, uncancelled load, so listeners
						// receiving the broadcast find this playlist via getCurrentPlaylist.
						currentPlaylist = playlist;
						localIntent.putExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.FILENAME", fileName);
						localIntent.putExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						broadcaster.sendBroadcast(localIntent);
					}
				}
				else
				{
					// Notify listeners that a load was performed but no playlist was loaded (e.g. playlist file was not found or was stale)
					Intent localIntent = new Intent();
					localIntent.setAction("net.mivorio.dev260045.app515452.Radio131320.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					localIntent.addCategory(Intent.CATEGORY_DEFAULT);
					localIntent.putExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.STATUS", status.name());
					localIntent.putExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.FILENAME", fileName);
					broadcaster.sendBroadcast(localIntent);
				}
			}
		}
		else if ((getActionPrefix() + "action.EXPAND").equals(action))
		{
			setStatus(PlaylistStatus.EXPANDING);

			Playlist sourcePlaylist = currentPlaylist;
			if (sourcePlaylist == null)
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
			else
			{
                // Kept before expanding so error broadcasts can still name the source playlist.
                String originalPlaylistId = sourcePlaylist.id;
				// A missing resource ID arrives as 0, and getStringArray(0) throws
				// Resources.NotFoundException.
				int folderFilesResID = intent.getIntExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.FILES_RES_ID", 0);
				int folderTitlesResID = intent.getIntExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.TITLES_RES_ID", 0);
				int folderDescriptionsResID = intent.getIntExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				int folderTrackTypesResID = intent.getIntExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				String fileName = intent.getStringExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.FILENAME");
				// A null file name passes this check; savePlaylist then reports ERROR_SAVING
				// rather than saving.
				boolean saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
				Playlist expandedPlaylist = null;

				if (cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, sourcePlaylist.id);
					return;
				}
				else if (sourcePlaylist != null)
				{
					// Set up a builder to expand the playlist and run it
					Resources res = getResources();
					if (res != null)
					{
						expander = new Playlist.PlaylistBuilder(sourcePlaylist.id, sourcePlaylist.title);
						if (expander != null)
						{
							String[] folderFiles = res.getStringArray(folderFilesResID);
							String[] folderTitles = res.getStringArray(folderTitlesResID);
							String[] folderDescriptions = res.getStringArray(folderDescriptionsResID);
							String[] folderTrackTypes = res.getStringArray(folderTrackTypesResID);
							expander.description = sourcePlaylist.description;
							expander.imageUrl = sourcePlaylist.imageUrl;
							expander.author = sourcePlaylist.author;
							expander.infoUrl = sourcePlaylist.infoUrl;
							expandedPlaylist = expander.addTracks(folderFiles, folderTitles, folderDescriptions, folderTrackTypes).build();
						}
					}
				}

				if (expander != null && expander.isCancelled())
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, originalPlaylistId);
				}
				else if (expandedPlaylist == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, originalPlaylistId);
				}
				else
				{
					setStatus(PlaylistStatus.EXPANDED);
					// Receives the expanded playlist.
					AudioService.onPlaylistExpanded(expandedPlaylist);

					// Notify listeners that the playlist has been expanded
					if (expandedPlaylist != null)
					{
						Intent localIntent = new Intent();
						localIntent.setAction("net.mivorio.dev260045.app515452.Radio131320.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						localIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The expanded playlist replaces the source as current before listeners
						// are notified and before the optional save.
						currentPlaylist = expandedPlaylist;
						localIntent.putExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
						broadcaster.sendBroadcast(localIntent);
					}

					// Save the expanded playlist if requested to do so
					if (saveAfterExpanding)
					{
						savePlaylist(expandedPlaylist, fileName);
					}
				}
			}
		}
		else if ((getActionPrefix() + "action.SAVE").equals(action))
		{
			// Persisted immediately so that onDestroy does not cancel the loader while the save is
			// starting.
			setStatus(PlaylistStatus.SAVING);
			savePlaylist(currentPlaylist, intent.getStringExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.FILENAME"));
		}
		else if ((getActionPrefix() + "action.CANCEL").equals(action))
		{
			// Cancellation request handled in onStartCommand() so nothing to do here
		}
	}

	// Called to start the service, just handles cancellation requests (other requests are just passed to
	// the onHandleIntent() method)
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if ((getActionPrefix() + "action.CANCEL").equals(action))
			{
				// Runs on the main thread while onHandleIntent may still be working on the worker
				// thread; these volatile fields are how the worker sees the request.
				cancelled = true;
				if (loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null) expander.cancel();
				// Stops the service after the current intent; intents still queued behind it are
				// dropped.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
