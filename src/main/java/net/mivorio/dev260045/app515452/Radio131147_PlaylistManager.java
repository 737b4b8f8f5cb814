/*
 * Runs load, expand, save and cancel requests for one shared playlist on the IntentService worker
 * thread and reports each outcome through local broadcasts. Load reads a saved playlist file and
 * keeps it only if it is young enough. Expand builds a full playlist from the current one plus
 * four string-array resources. Save writes a playlist to a file. Every status change goes both to
 * a volatile field and to private shared preferences, so the static helpers can report progress
 * without a service instance. The static currentPlaylist carries a loaded playlist into later
 * expand or save requests, so those requests need a prior load or a setCurrentPlaylist call.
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

public class Radio131147_PlaylistManager extends IntentService
{
	/**
	 * The max age of 0 set here means no age limit in loadPlaylist. The 24-hour default in
	 * onHandleIntent applies only to intents that lack this extra.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context, Radio131147_PlaylistManager.class);
		intent.putExtra(getExtraPrefix() + "FILENAME", filename);
		intent.putExtra(getExtraPrefix() + "MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	public static String getActionPrefix()
	{
		return "net.mivorio.dev260045.app515452.Radio131147.PlaylistManager.";
	}

	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread and
	 * cancel these objects while the worker thread is using them.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Static, so it outlives each service instance and is shared with callers of
	 * getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	public Radio131147_PlaylistManager()
	{
		super("Radio131147_PlaylistManager");
	}

	/**
	 * Returns null unless the load succeeded and passed the age check, and leaves the reason in
	 * status. With maxAge 86400000 and a file timestamp 90000000 ms before now, age exceeds maxAge
	 * and the result is STALE. A future timestamp gives a negative age, which is also rejected
	 * when maxAge is positive.
	 */
	private Playlist loadPlaylist(String filename, long maxAge)
	{
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			try
			{
				// The time is taken before loading, so the load duration does not count toward the
				// playlist's age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed())
				{
					long age = now - loader.timestamp;
					// a positive maxAge rejects saved playlists older than that
					if (maxAge <= 0 || (age >= 0 && age <= maxAge))
					{
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
					else
					{
						setStatus(PlaylistStatus.STALE);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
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

	/**
	 * A null playlist, a null or empty filename and an IOException all end in ERROR_SAVING plus an
	 * error broadcast. Only a successful save returns early with SAVED.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);

			// This replaces the load-time loader in the field, so onDestroy sees the saver.
			loader = new Playlist.PlaylistLoader(playlist);

			if (loader == null)
			{
				return;
			}
			try
			{
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(getExtraPrefix() + "FILENAME", filename);
				broadcastManager.sendBroadcast(broadcastIntent);
				return;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private static String getExtraPrefix()
	{
		return "net.mivorio.dev260045.app515452.PlaylistManager.extra.";
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// A loader is not marked cancelled while status is SAVING, so a save under way is left to
		// finish.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
		{
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		if (expander != null && (expander.isPending() || expander.isRunning()))
		{
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if ((getActionPrefix() + "action.LOAD").equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(getExtraPrefix() + "FILENAME");
				// 86400000 ms is 24 hours.
				final long maxAge = intent.getLongExtra(getExtraPrefix() + "MAX_AGE_MILLISECS", 86400000L);
				if (filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				Playlist playlist = loadPlaylist(filename, maxAge);
				// Cancellation is checked after loading and overrides a successful load, which is
				// then reported as CANCELLED_LOADING instead of loaded.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}

				Intent broadcastIntent;

				if (playlist != null)
				{
					if (playlist != null)
					{
						broadcastIntent = new Intent();
						broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// currentPlaylist is set before the broadcast, so receivers that call
						// getCurrentPlaylist see the new playlist.
						currentPlaylist = playlist;
						broadcastIntent.putExtra(getExtraPrefix() + "FILENAME", filename);
						broadcastIntent.putExtra(getExtraPrefix() + "PLAYLIST_ID", playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
					return;
				}

				broadcastIntent = new Intent();
				broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// The status tells listeners why nothing loaded: STALE, NOT_FOUND or
				// ERROR_LOADING.
				broadcastIntent.putExtra(getExtraPrefix() + "STATUS", status.name());
				broadcastIntent.putExtra(getExtraPrefix() + "FILENAME", filename);
				broadcastManager.sendBroadcast(broadcastIntent);
			}
			else if ((getActionPrefix() + "action.EXPAND").equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				// Expand works only on a playlist left in currentPlaylist by a load, an earlier
				// expand or setCurrentPlaylist.
				final Playlist simplePlaylist = currentPlaylist;
				if (simplePlaylist == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				final String playlistId = simplePlaylist.id;
				// Each of the four ids must name a real string-array resource, because
				// getStringArray throws Resources.NotFoundException for an unknown id such as the
				// default 0.
				final int filesResId =
						intent.getIntExtra(getExtraPrefix() + "FILES_RES_ID", 0);
				final int titlesResId =
						intent.getIntExtra(getExtraPrefix() + "TITLES_RES_ID", 0);
				final int descsResId =
						intent.getIntExtra(getExtraPrefix() + "DESCRIPTIONS_RES_ID", 0);
				final int tracksResId =
						intent.getIntExtra(getExtraPrefix() + "TRACK_TYPES_RES_ID", 0);
				final String filename = intent.getStringExtra(getExtraPrefix() + "FILENAME");
				// A null filename passes this test, because "".equals(null) is false. savePlaylist
				// then rejects it and reports ERROR_SAVING.
				final boolean savePlaylist = !"".equals(filename)
						&& intent
								.getBooleanExtra(getExtraPrefix() + "SAVE_AFTER_EXPANDING", false);

				Playlist expandedPlaylist = null;

				// A cancel that arrived before the build starts is reported with the playlist id
				// and no filename.
				if (cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, simplePlaylist.id);
					return;
				}
				else if (simplePlaylist != null)
				{
					Resources res = getResources();
					if (res != null)
					{
						expander = new Playlist.PlaylistBuilder(simplePlaylist.id, simplePlaylist.title);
						if (expander != null)
						{
							String[] fileNames = res.getStringArray(filesResId);
							String[] titles = res.getStringArray(titlesResId);
							String[] descs = res.getStringArray(descsResId);
							String[] trackTypes = res.getStringArray(tracksResId);

							expander.description = simplePlaylist.description;
							expander.imageUrl = simplePlaylist.imageUrl;
							expander.author = simplePlaylist.author;
							expander.infoUrl = simplePlaylist.infoUrl;

							// The builder takes the simple playlist's metadata, then one track per
							// index of the four parallel arrays.
							expandedPlaylist = expander.addTracks(fileNames, titles, descs, trackTypes).build();
						}
					}
				}

				// Catches a cancel that came in through expander.cancel() while the build was
				// running.
				if (expander != null && expander.isCancelled())
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}

				if (expandedPlaylist != null)
				{
					setStatus(PlaylistStatus.EXPANDED);
					// The audio service is given the expanded playlist.
					AudioService.onPlaylistExpanded(expandedPlaylist);

					if (expandedPlaylist != null)
					{
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Replacing currentPlaylist means a later SAVE writes the expanded
						// playlist.
						currentPlaylist = expandedPlaylist;
						broadcastIntent.putExtra(getExtraPrefix() + "PLAYLIST_ID",
								expandedPlaylist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}

					// The save runs after the expanded broadcast, so listeners get
					// PLAYLIST_EXPANDED first and then PLAYLIST_SAVED or ERROR.
					if (savePlaylist)
					{
						savePlaylist(expandedPlaylist, filename);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
			else if ((getActionPrefix() + "action.SAVE").equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				// A null current playlist makes savePlaylist report ERROR_SAVING.
				Playlist playlist = currentPlaylist;
				final String filename = intent.getStringExtra(getExtraPrefix() + "FILENAME");
				savePlaylist(playlist, filename);
			}
			else if ((getActionPrefix() + "action.CANCEL").equals(action))
			{
				// cancellation is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// onStartCommand runs on the main thread before super queues the intent, so a cancel
		// reaches a worker that is still busy. The CANCEL intent is still queued, and
		// onHandleIntent ignores it.
		if (intent != null && (getActionPrefix() + "action.CANCEL").equals(intent.getAction()))
		{
			// The flag is never reset, so it stays set for the rest of this instance's life.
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
		return super.onStartCommand(intent, flags, startId);
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context)
	{
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * The preferences file name is the action prefix without its trailing dot. The same name is
	 * used in setStatus. A missing key gives UNKNOWN, and a stored name that is not an enum
	 * constant makes valueOf throw.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs =
				context.getSharedPreferences(getActionPrefix().substring(0,
						getActionPrefix().lastIndexOf('.')), Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS"))
		{
			String statusName =
					prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusName);
		}
		return status;
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	/**
	 * Sends the status field as it stands at the call, so callers set the failure status first.
	 * Filename and playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(getActionPrefix() + "broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(getExtraPrefix() + "STATUS", status.name());
		if (filename != null)
		{
			broadcastIntent.putExtra(getExtraPrefix() + "FILENAME", filename);
		}
		if (playlistId != null)
		{
			broadcastIntent.putExtra(getExtraPrefix() + "PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * The field is set first for broadcasts. commit() writes synchronously, so a readStatus right
	 * after this call sees the new value.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		SharedPreferences prefs =
				getSharedPreferences(getActionPrefix().substring(0,
						getActionPrefix().lastIndexOf('.')), Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
}
