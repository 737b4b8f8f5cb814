/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * Results go out as local broadcasts that carry the filename, playlist id or status.
 * onStartCommand catches CANCEL on the main thread before it is queued, setting a flag and
 * cancelling the active loader or builder. onHandleIntent dispatches LOAD, EXPAND and SAVE. Each
 * step records a PlaylistStatus both in a volatile field and in SharedPreferences, so static
 * helpers can report progress without a service instance. A playlist that loads or expands
 * successfully is kept in a static field and passed to AudioService.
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

public class Radio131334_PlaylistManager extends IntentService{

	/**
	 * Set in onCreate and used for every result broadcast, which LocalBroadcastManager delivers
	 * only inside this app's process.
	 */
	private LocalBroadcastManager broadcastManager;
	// Volatile values dealing with thread safety
	private volatile boolean cancelled;
	/**
	 * Mirrors the last value passed to setStatus. broadcastError and the not-loaded broadcast read
	 * it when they build their extras, so the outcome status must be set before they are called.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	// Volatile links to instances of Loader and Builder allowing them to be cancelled
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistBuilder playlistExpander;

	// Current playlist, shared through the static accessors below
	private static Playlist currentPlaylist;

	// ****************************************************************************************
	// ****************************************************************************************
	/**
	 * createLoadIntent()
	 * Creates an intent for loading a playlist.
	 * @param context
	 * @param filename - name of the playlist file
	 * @return Intent to use in call to startService() 
	 */	
	static Intent createLoadIntent(final Context context, final String filename) {
		final Intent intent = new Intent("net.mivorio.dev260045.app515452.Radio131334.PlaylistManager.action.LOAD", null, context, Radio131334_PlaylistManager.class);
		intent.putExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.FILENAME", filename);
		// A maximum age of 0 turns off the age check in loadPlaylist. The 24-hour default in
		// onHandleIntent applies only to LOAD intents built without this extra.
		intent.putExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	// ****************************************************************************************
	// ****************************************************************************************
	public Radio131334_PlaylistManager() {
		super("Radio131334_PlaylistManager");
	}

	// ****************************************************************************************
	// ****************************************************************************************	
	public static String getActionPrefix() { 
		// Returns the prefix shared by all action strings this service handles.
		return "net.mivorio.dev260045.app515452.Radio131334.PlaylistManager.";
	}
	
	// ****************************************************************************************
	// ****************************************************************************************
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
		// Returns a playlist only when the loader succeeds and the age test passes; every other
		// outcome returns null. The status is then left as STALE, NOT_FOUND or ERROR_LOADING, or
		// still LOADING if the loader was cancelled without failing, which onHandleIntent reports
		// as CANCELLED_LOADING.
		Playlist loadedPlaylist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// now is read before load(), so the measured age does not include the time spent
				// loading.
				final long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					final long ageMillis = (now - playlistLoader.timestamp);

					// If a maximum age is specified, only accept a playlist younger than it
					if ((maxAgeMillis <= 0L) || ((ageMillis >= 0L) && (ageMillis <= maxAgeMillis))) {
						loadedPlaylist = playlistLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService receives the playlist here, before onHandleIntent stores it
						// in currentPlaylist and broadcasts PLAYLIST_LOADED.
						AudioService.onPlaylistLoaded(loadedPlaylist);
					}
					else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (playlistLoader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so it must be caught first
				// to get its own NOT_FOUND status.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return (loadedPlaylist);
	}
	// ****************************************************************************************
	// ****************************************************************************************
	static PlaylistStatus getStatus(final ContextWrapper context) {
		// Get the last saved playlist status
		final PlaylistStatus ps = PlaylistStatus.UNKNOWN;
		// Mode 0 is MODE_PRIVATE. The file name and key match those in setStatus, so any component
		// can read the last saved status. UNKNOWN is returned when no status has been saved yet.
		final SharedPreferences prefs = context.getSharedPreferences("net.mivorio.dev260045.app515452.Radio131334.PlaylistManager", 0);
		// valueOf needs the stored string to be an enum constant name; setStatus always writes
		// name().
		if((prefs != null) && prefs.contains("STATUS")) return PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return ps;
	}
	
	// ****************************************************************************************
	// ****************************************************************************************
	private void broadcastError(final String filename, final String playlistId) {
		// Broadcast an intent to indicate that something went wrong with a playlist
		final Intent broadcastErrorIntent = new Intent();
		broadcastErrorIntent.setAction("net.mivorio.dev260045.app515452.Radio131334.PlaylistManager.broadcast.ERROR");
		broadcastErrorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status is read when the intent is built, so it reflects whatever the caller set just
		// before.
		broadcastErrorIntent.putExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.STATUS", status.name());
		if(filename != null) {
			broadcastErrorIntent.putExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.FILENAME", filename);
		}
		if(playlistId != null){
			broadcastErrorIntent.putExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(broadcastErrorIntent);		
	}

	// ****************************************************************************************
	// ****************************************************************************************	
	static void setCurrentPlaylist(final Playlist newCurrentPlaylist) { currentPlaylist = newCurrentPlaylist; }
	
	// ****************************************************************************************
	// ****************************************************************************************
	private void savePlaylist(final Playlist playlist, final String filename) {

		// A null playlist, or a null or empty filename, skips saving and falls to ERROR_SAVING
		// with an error broadcast carrying the filename, if any.
		if ((playlist != null) && (filename != null) && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// This replaces the playlistLoader field. onDestroy leaves it alone while the status
			// is SAVING.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if(playlistLoader == null) return;
			try {
				playlistLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);

				// Broadcast an intent to indicate that the playlist has been saved
				final Intent broadcastPlaylistSaved = new Intent();
				broadcastPlaylistSaved.setAction("net.mivorio.dev260045.app515452.Radio131334.PlaylistManager.broadcast.PLAYLIST_SAVED");
				broadcastPlaylistSaved.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastPlaylistSaved.putExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.FILENAME", filename);
				broadcastManager.sendBroadcast(broadcastPlaylistSaved);
				// Returning here skips the ERROR_SAVING path below, which is reached only by
				// rejected input or an IOException.
				return;
			} catch (IOException e) {
				e.printStackTrace();
				// Fall through to broadcastError()
			}

		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	// ****************************************************************************************
	// ****************************************************************************************
	private void setStatus(final PlaylistStatus newStatus) {

		status = newStatus;
		// commit writes synchronously on the worker thread, so the new status is stored before the
		// next step of the request runs.
		final SharedPreferences prefs = getSharedPreferences("net.mivorio.dev260045.app515452.Radio131334.PlaylistManager", 0);
		if(prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if(editor != null) {
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}
	
	// ****************************************************************************************
	// ****************************************************************************************
	static Playlist getCurrentPlaylist() { return currentPlaylist; }

	/**
	 * These helpers read the persisted status rather than the field, so callers only need a
	 * context, not a service instance.
	 */
	static boolean isExpanding(final ContextWrapper context) { return getStatus(context) == PlaylistStatus.EXPANDING; }
	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus ps = getStatus(context);
		return (ps == PlaylistStatus.LOADING) || (ps == PlaylistStatus.EXPANDING);
	}
	static boolean isSavingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus ps = getStatus(context);
		return (ps == PlaylistStatus.SAVING) || (ps == PlaylistStatus.EXPANDING);
	}

	// ****************************************************************************************	
	// ****************************************************************************************	
	@Override
	public void onCreate() {
		super.onCreate();
		// onCreate runs before any intent is handled, so the manager exists whenever a broadcast
		// is sent.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	// ****************************************************************************************	
	// ****************************************************************************************	
	@Override
	public void onDestroy() {
		// Stop the loader unless it is saving
		if((status != PlaylistStatus.SAVING) && (playlistLoader != null) && (playlistLoader.isPending() || playlistLoader.isRunning())) {
			// The loader is cancelled by writing its state directly. This is skipped while the
			// status is SAVING, so a save in progress is not interrupted.
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if((playlistExpander != null) && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}
	// ****************************************************************************************	
	// ****************************************************************************************	
	@Override
	protected void onHandleIntent(final Intent intent) {
		// CANCEL intents also arrive here after onStartCommand has acted on them, and fall through
		// with no effect.
		if (intent != null) {
			final String action = intent.getAction();
			if ("net.mivorio.dev260045.app515452.Radio131334.PlaylistManager.action.LOAD".equals(action)) {
				// Indicate that playlist is loading
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.FILENAME");
				final long maxAgeMillis = intent.getLongExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L); // Default 24 hours
				if ((filename == null) || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {				
					final Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillis);

					// Cancellation wins over a result: a playlist that finished loading just
					// before the cancel is dropped without being stored or broadcast.
					// playlistExpander is whatever an earlier EXPAND on this instance left behind,
					// if any.
					if (cancelled || (((playlistLoader != null) && playlistLoader.isCancelled() || ((playlistExpander != null) && playlistExpander.isCancelled())))) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (loadedPlaylist != null) {
						if(loadedPlaylist != null){
							// Broadcast an intent to indicate that the playlist has been loaded
							final Intent broadcastPlaylistLoaded = new Intent();
							broadcastPlaylistLoaded.setAction("net.mivorio.dev260045.app515452.Radio131334.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcastPlaylistLoaded.addCategory(Intent.CATEGORY_DEFAULT);
							// The playlist is stored before the broadcast, so receivers that call
							// getCurrentPlaylist get the new one.
							currentPlaylist = loadedPlaylist;
							broadcastPlaylistLoaded.putExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.FILENAME", filename);
							broadcastPlaylistLoaded.putExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.PLAYLIST_ID",loadedPlaylist.id);
							broadcastManager.sendBroadcast(broadcastPlaylistLoaded);
						}
					} else {
						// Playlist is not loaded, so playlistId is not available
						final Intent broadcastPlaylistNotLoaded = new Intent();
						broadcastPlaylistNotLoaded.setAction("net.mivorio.dev260045.app515452.Radio131334.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcastPlaylistNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
						// The status is set by loadPlaylist(): STALE, NOT_FOUND or ERROR_LOADING.
						// If the loader failed without throwing, it is ERROR_LOADING.
						broadcastPlaylistNotLoaded.putExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.STATUS", status.name());
						broadcastPlaylistNotLoaded.putExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.FILENAME", filename);
						broadcastManager.sendBroadcast(broadcastPlaylistNotLoaded);
					}
				}
			} else if ("net.mivorio.dev260045.app515452.Radio131334.PlaylistManager.action.EXPAND".equals(action)) {
				// EXPAND builds a new playlist that keeps the current playlist's id, title and
				// metadata. Its tracks come from four string-array resources named in the extras.
				setStatus(PlaylistStatus.EXPANDING);

				Playlist expandedPlaylist = null;
				// Get the current Playlist
				final Playlist currentPlaylist = getCurrentPlaylist();
				if (currentPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					final String currentPlaylistId = currentPlaylist.id;
					Resources res;
					// Get ids of arrays to expand the current Playlist
					final int filesResId = intent.getIntExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.FILENAME");
					// A null filename makes the empty-string test true, so the boolean extra
					// decides alone; savePlaylist then rejects the null name with ERROR_SAVING. An
					// empty filename never saves.
					final boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
					// Check whether the service has been cancelled
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
						return;
					} else {// Get the resources for the expansion
						res = getResources();
						if(res != null) {
							// Create the builder with the id of the existing playlist
							playlistExpander = new Playlist.PlaylistBuilder(currentPlaylist.id, currentPlaylist.title);
							if(playlistExpander != null) {
								final String[] files = res.getStringArray(filesResId);
								final String[] titles = res.getStringArray(titlesResId);
								final String[] descriptions = res.getStringArray(descriptionsResId);
								final String[] trackTypes = res.getStringArray(trackTypesResId);
								playlistExpander.author = currentPlaylist.author;
								playlistExpander.imageUrl = currentPlaylist.imageUrl;
								playlistExpander.description = currentPlaylist.description;
								playlistExpander.infoUrl = currentPlaylist.infoUrl;
								expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					// A cancelled builder takes precedence even if build returned a playlist.
					if((playlistExpander != null) && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylistId);
					}
					else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the expanded playlist; it is only stored in
						// currentPlaylist afterwards.
						AudioService.onPlaylistExpanded(expandedPlaylist);

						if(expandedPlaylist != null){
							// Broadcast an intent to indicate that the playlist has been expanded
							final Intent broadcastPlaylistExpanded = new Intent();
							broadcastPlaylistExpanded.setAction("net.mivorio.dev260045.app515452.Radio131334.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcastPlaylistExpanded.addCategory(Intent.CATEGORY_DEFAULT);
							// The class name is needed here because the local variable
							// currentPlaylist hides the static field.
							Radio131334_PlaylistManager.currentPlaylist = expandedPlaylist;
							broadcastPlaylistExpanded.putExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.PLAYLIST_ID",expandedPlaylist.id);
							broadcastManager.sendBroadcast(broadcastPlaylistExpanded);
						}

						// Saving runs after the EXPANDED broadcast and moves the status on to
						// SAVING, then SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						// Reached when getResources returned null or the builder produced no
						// playlist.
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, currentPlaylistId);
					}
				}
			} else if ("net.mivorio.dev260045.app515452.Radio131334.PlaylistManager.action.SAVE".equals(action)) {
				// Indicate that playlist is saving
				setStatus(PlaylistStatus.SAVING);
				// Save the current playlist
				final Playlist currentPlaylist = getCurrentPlaylist();
				// SAVE writes the static current playlist. If either the playlist or the filename
				// is null, savePlaylist reports ERROR_SAVING.
				final String filename = intent.getStringExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.FILENAME");
				savePlaylist(currentPlaylist, filename);
			} else if ("net.mivorio.dev260045.app515452.Radio131334.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancelling is handled in onStartCommand()
			}
		}
	}
	// ****************************************************************************************
	// ****************************************************************************************
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// onStartCommand runs on the main thread as soon as the intent arrives. This lets a cancel
		// reach work already running on the worker thread, whereas onHandleIntent would only see
		// it after the current request finishes.
		if ((intent != null) && "net.mivorio.dev260045.app515452.Radio131334.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			cancelled = true;
			if (playlistLoader != null) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			stopSelf();
		}

		// The CANCEL intent is still queued here, and onHandleIntent ignores it.
		return (super.onStartCommand(intent, flags, startId));
	}
}
