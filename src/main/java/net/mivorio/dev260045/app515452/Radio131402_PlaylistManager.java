/*
 * Runs playlist load, expand and save requests on a background worker, one intent at a time, and
 * reports each outcome through local broadcasts. onHandleIntent dispatches by action: LOAD reads a
 * file through a PlaylistLoader and checks its age, EXPAND builds a new playlist from string-array
 * resources with a PlaylistBuilder, and SAVE writes the current playlist to a file. Each step
 * records a PlaylistStatus both in a field and in shared preferences, so the static helpers can
 * read progress from any context. The loaded or expanded result is kept in a static field shared
 * by all instances, and a CANCEL intent flags the running loader and builder from onStartCommand.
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

public class Radio131402_PlaylistManager extends IntentService {
	private static final String BASE_NAME = "net.mivorio.dev260045.app515452.Radio131402.PlaylistManager";
	private static final String EXTRA_PREFIX = "net.mivorio.dev260045.app515452.PlaylistManager.extra";
	private static final String ACTION_PREFIX = BASE_NAME + ".action";
	private static final String BROADCAST_PREFIX = BASE_NAME + ".broadcast";
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and read these fields
	 * while the worker thread assigns them.
	 */
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * Static, so it outlives each service instance; the worker and setCurrentPlaylist both write
	 * it.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Never cleared once set, so every later LOAD or EXPAND handled by this instance reports
	 * cancellation.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistBuilder builder;
	private LocalBroadcastManager broadcastManager;

	public Radio131402_PlaylistManager() {
		super("Radio131402_PlaylistManager");
	}

	public static String getActionPrefix() {
		return BASE_NAME + ".";
	}

	/**
	 * A maximum age of 0 turns off the age check in loadPlaylist, whereas an intent without this
	 * extra gets a 24-hour limit.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_PREFIX + ".LOAD", null, context,
				Radio131402_PlaylistManager.class);
		intent.putExtra(EXTRA_PREFIX + ".FILENAME", filename);
		intent.putExtra(EXTRA_PREFIX + ".MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	/**
	 * Returns null on cancel, failure, staleness or an I/O error, with the status field saying
	 * why; a cancel sets no status here and is resolved by onHandleIntent. Only a successful load
	 * notifies AudioService.
	 */
	private Playlist loadPlaylist(String filename, long maxPlaylistAge) {
		this.loader = new Playlist.PlaylistLoader();
		if (this.loader == null) {
			return null;
		}
		try {
			// Taken before loading, so the age is measured from when the request started.
			long now = System.currentTimeMillis();
			this.loader.load(this, filename);
			if (this.loader.isCancelled() || this.loader.hasFailed()) {
				if (this.loader.hasFailed()) {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return null;
			}
			// Example: now 10,000 and timestamp 4,000 give an age of 6,000; a maximum of 5,000
			// marks it STALE, while a maximum of 0 skips the check.
			long playlistAge = now - this.loader.timestamp;
			// a positive maximum age rejects playlists that are too old or dated in the future
			if (maxPlaylistAge > 0 && (playlistAge < 0 || playlistAge > maxPlaylistAge)) {
				this.setStatus(PlaylistStatus.STALE);
				return null;
			}
			Playlist loadedPlaylist = this.loader.getPlaylist(this);
			this.setStatus(PlaylistStatus.FRESH);
			AudioService.onPlaylistLoaded(loadedPlaylist);
			return loadedPlaylist;
		} catch (FileNotFoundException e) {
			this.setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			this.setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return null;
	}

	/**
	 * commit writes synchronously, so once this returns the static readers see the new status.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = this.getSharedPreferences(BASE_NAME, 0);
		if (prefs == null) {
			return;
		}
		SharedPreferences.Editor editor = prefs.edit();
		if (editor == null) {
			return;
		}
		editor.putString("STATUS", status.name());
		editor.commit();
	}

	/**
	 * Returns UNKNOWN when nothing is stored; a stored name must match a PlaylistStatus constant,
	 * since valueOf throws IllegalArgumentException otherwise.
	 */
	static PlaylistStatus readStoredStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(BASE_NAME, 0);
		if (prefs == null
				|| !prefs.contains("STATUS")) {
			return status;
		}

		String statusName = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
		return PlaylistStatus.valueOf(statusName);
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Reads the persisted status, so callers need only a context, not a reference to the running
	 * service.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStoredStatus(context);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStoredStatus(context);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStoredStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// stop work that is still in progress, unless a save is running
		if (this.status != PlaylistStatus.SAVING
				&& this.loader != null
				&& this.loader.isRunning()) {
			// savePlaylist stores its loader in this same field, so the SAVING check keeps a
			// running save from being marked cancelled.
			this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (this.builder != null
				&& (this.builder.isRunning() || this.builder.isPending())) {
			this.builder.cancel();
		}
		super.onDestroy();
	}

	/**
	 * A null playlist or a null or empty filename goes straight to ERROR_SAVING; an IOException
	 * during the write also falls through to the error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null
				&& !"".equals(filename)) {
			this.setStatus(PlaylistStatus.SAVING);
			this.loader = new Playlist.PlaylistLoader(playlist);
			if (this.loader == null) {
				return;
			}
			try {
				this.loader.save(this, filename);
				this.setStatus(PlaylistStatus.SAVED);
				Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_PREFIX + ".PLAYLIST_SAVED");
				broadcast.addCategory("android.intent.category.DEFAULT");
				broadcast.putExtra(EXTRA_PREFIX + ".FILENAME", filename);
				broadcastManager.sendBroadcast(broadcast);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		this.setStatus(PlaylistStatus.ERROR_SAVING);
		this.broadcastError(filename, null);
	}

	/**
	 * The extra carries the current status so receivers can tell which step failed; filename and
	 * playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PREFIX + ".ERROR");
		broadcast.addCategory("android.intent.category.DEFAULT");
		broadcast.putExtra(EXTRA_PREFIX + ".STATUS", this.status.name());
		if (filename != null) {
			broadcast.putExtra(EXTRA_PREFIX + ".FILENAME",
					filename);
		}
		if (playlistId != null) {
			broadcast.putExtra(EXTRA_PREFIX + ".PLAYLIST_ID",
					playlistId);
		}
		broadcastManager.sendBroadcast(broadcast);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null
				&& (ACTION_PREFIX + ".CANCEL").equals(intent
						.getAction())) {
			this.cancelled = true;
			if (this.loader != null) {
				this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (this.builder != null) {
				this.builder.cancel();
			}
			this.stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		final String action = intent.getAction();
		if ((ACTION_PREFIX + ".LOAD").equals(action)) {
			this.setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_PREFIX + ".FILENAME");
			// The fallback is 24*60*60*1000 = 86,400,000 ms, used only when the intent lacks this
			// extra.
			final long maxPlaylistAge = intent.getLongExtra(EXTRA_PREFIX
					+ ".MAX_AGE_MILLISECS", 24*60*60*1000L);
			Playlist newCurrentPlaylist;
			if (filename != null
					&& !"".equals(filename)) {
				newCurrentPlaylist = this.loadPlaylist(filename, maxPlaylistAge);
			} else {
				this.setStatus(PlaylistStatus.ERROR_LOADING);
				this.broadcastError(filename, null);
				return;
			}
			// Checked after loadPlaylist returns, so a cancel overrides even a successful load:
			// the playlist is dropped and CANCELLED_LOADING is reported.
			if (this.cancelled
					|| (this.loader != null && this.loader.isCancelled())
					|| (this.builder != null && this.builder.isCancelled())) {
				this.setStatus(PlaylistStatus.CANCELLED_LOADING);
				this.broadcastError(filename, null);
				return;
			}
			// The status extra holds the reason loadPlaylist recorded, such as STALE, NOT_FOUND or
			// ERROR_LOADING.
			if (newCurrentPlaylist == null) {
				final Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_PREFIX
						+ ".PLAYLIST_NOT_LOADED");
				broadcast.addCategory("android.intent.category.DEFAULT");
				broadcast.putExtra(EXTRA_PREFIX + ".STATUS",
						this.status.name());
				broadcast.putExtra(EXTRA_PREFIX + ".FILENAME",
						filename);
				broadcastManager.sendBroadcast(broadcast);
				return;
			}
			if (newCurrentPlaylist != null) {
				final Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_PREFIX
						+ ".PLAYLIST_LOADED");
				broadcast.addCategory("android.intent.category.DEFAULT");
				// The shared playlist is replaced only on success.
				currentPlaylist = newCurrentPlaylist;
				broadcast.putExtra(EXTRA_PREFIX + ".FILENAME",
						filename);
				broadcast.putExtra(EXTRA_PREFIX + ".PLAYLIST_ID",
						newCurrentPlaylist.id);
				broadcastManager.sendBroadcast(broadcast);
				return;
			}
			return;
		} else if ((ACTION_PREFIX + ".EXPAND").equals(action)) {
			this.setStatus(PlaylistStatus.EXPANDING);
			String playlistId = null;
			// Works on a snapshot of the static field, so a concurrent setCurrentPlaylist cannot
			// change it mid-build.
			final Playlist playlistToExpand = currentPlaylist;
			if (playlistToExpand != null) {
				playlistId = playlistToExpand.id;
				// Each of the four ids must name a string-array resource; 0 is only the fallback
				// when the extra is missing.
				final int filesResId = intent.getIntExtra(EXTRA_PREFIX + ".FILES_RES_ID", 0);
				final int titlesResId = intent.getIntExtra(EXTRA_PREFIX + ".TITLES_RES_ID", 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_PREFIX
						+ ".DESCRIPTIONS_RES_ID", 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_PREFIX + ".TRACK_TYPES_RES_ID",
						0);
				final String filenameToSave = intent.getStringExtra(EXTRA_PREFIX + ".FILENAME");
				// A null filename still counts as present because !"".equals(null) is true;
				// savePlaylist then reports ERROR_SAVING.
				final boolean saveAfterExpanding = !"".equals(filenameToSave) && intent.getBooleanExtra(EXTRA_PREFIX
						+ ".SAVE_AFTER_EXPANDING", false);
				Playlist expandedPlaylist = null;
				if (this.cancelled) {
					this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					this.broadcastError(null, playlistToExpand.id);
					return;
				} else {
					final Resources resources = this.getResources();
					if (playlistToExpand != null && resources != null) {
						this.builder = new Playlist.PlaylistBuilder(playlistToExpand.id, playlistToExpand.title);
						if (this.builder != null) {
							final String[] files = resources.getStringArray(filesResId);
							final String[] titles = resources.getStringArray(titlesResId);
							final String[] descriptions = resources.getStringArray(descriptionsResId);
							final String[] trackTypes = resources.getStringArray(trackTypesResId);
							builder.description = playlistToExpand.description;
							builder.infoUrl = playlistToExpand.infoUrl;
							builder.author = playlistToExpand.author;
							builder.imageUrl = playlistToExpand.imageUrl;
							expandedPlaylist = builder.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				// The builder can be cancelled from onStartCommand or onDestroy during addTracks
				// or build, so this is checked before the result is used.
				if (this.builder != null && this.builder.isCancelled()) {
					this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					this.broadcastError(null, playlistId);
					return;
				}
				if (expandedPlaylist == null) {
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, playlistId);
					return;
				}
				if (expandedPlaylist != null) {
					this.setStatus(PlaylistStatus.EXPANDED);
					// AudioService receives the expanded playlist, the one that becomes
					// currentPlaylist just below.
					AudioService.onPlaylistExpanded(expandedPlaylist);
				}
				if (expandedPlaylist != null) {
					final Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PREFIX + ".PLAYLIST_EXPANDED");
					broadcast.addCategory("android.intent.category.DEFAULT");
					currentPlaylist = expandedPlaylist;
					broadcast.putExtra(EXTRA_PREFIX + ".PLAYLIST_ID",
							expandedPlaylist.id);
					broadcastManager.sendBroadcast(broadcast);
				}
				// Saving runs after the expanded broadcast, moving the status from EXPANDED to
				// SAVING and then SAVED or ERROR_SAVING.
				if (saveAfterExpanding) {
					this.savePlaylist(expandedPlaylist, filenameToSave);
				}
				return;
			}
			// Reached only when there is no current playlist, so the error broadcast carries no
			// playlist id.
			this.setStatus(PlaylistStatus.ERROR_EXPANDING);
			this.broadcastError(null, playlistId);
			return;
		} else {
			if ((ACTION_PREFIX + ".SAVE").equals(action)) {
				// A missing or empty filename, or no current playlist, makes savePlaylist end in
				// ERROR_SAVING with an error broadcast.
				this.setStatus(PlaylistStatus.SAVING);
				this.savePlaylist(currentPlaylist,
						intent.getStringExtra(EXTRA_PREFIX + ".FILENAME"));
				return;
			}
			if ((ACTION_PREFIX + ".CANCEL").equals(action)) {
				// cancel requests are handled in onStartCommand
			}
			return;
		}
	}
}
