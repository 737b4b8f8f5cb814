package net.mivorio.dev260045.app515452;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous radio playlist task requests.
 * Request types are defined by {@link Action Action} and have actions with this pattern:
 * <br>
 * <code><strong>"net.mivorio.dev260045.app515452.Radio131251.PlaylistManager.action.XYZ"</strong></code><br>
 * 
 * Optional data is contained in {@link Intent#getExtras() extras}:<br>
 * Extras such as 'FILENAME' are prefixed with
 * '<code><strong>net.mivorio.dev260045.app515452.PlaylistManager.</strong></code>' to create keys.
 * <br>
 * This service can receive the following requests: {@link Action Action}
 * <br>
 * This service broadcasts the following information: {@link BroadcastAction BroadcastAction}
 * <br>
 * 
 * @see IntentService
 */
public class Radio131251_PlaylistManager extends IntentService {
	
	private static final String ACTION_PREFIX = "net.mivorio.dev260045.app515452.Radio131251.PlaylistManager.";
	
	private static final String EXTRA_PREFIX = "net.mivorio.dev260045.app515452.PlaylistManager.";
	
	private static final String PREFS_NAME = "net.mivorio.dev260045.app515452.Radio131251.PlaylistManager";
	
	
	
	static final class Action {
		static final String LOAD = ACTION_PREFIX + "action.LOAD";
		static final String EXPAND = ACTION_PREFIX + "action.EXPAND";
		static final String SAVE = ACTION_PREFIX + "action.SAVE";
		static final String CANCEL = ACTION_PREFIX + "action.CANCEL";
		private Action(){}
	}
	
	
	
	static final class Extra {
		static final String FILENAME = EXTRA_PREFIX + "extra.FILENAME";
		static final String MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
		static final String FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
		static final String TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
		static final String DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
		static final String TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
		static final String PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
		static final String SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
		static final String STATUS = EXTRA_PREFIX + "extra.STATUS";
		private Extra(){}
	}
	
	
	
	static final class BroadcastAction {
		static final String PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
		static final String PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
		static final String PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
		static final String PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
		static final String ERROR = ACTION_PREFIX + "broadcast.ERROR";
		private BroadcastAction(){}
	}
	
	
	
	/** Keeps track of whether playlist can be loaded or is being loaded, expanded or saved */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	private static Playlist currentPlaylist;
	
	/** Local broadcast manager used to report results and errors */
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	
	/** Keeps track of whether the current task was cancelled or not.
	 * Cancelled means the current task was either not started or was stopped without completing. */
	private volatile boolean cancelled = false;
	
	/** Playlist Loader to load or save a playlist file */
	private volatile Playlist.PlaylistLoader playlistFile;
	
	/** Playlist Builder to expand an existing playlist */
	private volatile Playlist.PlaylistBuilder playlistExpander;

	
	
	
	public Radio131251_PlaylistManager() {
		super("Radio131251_PlaylistManager");
	}

	
	
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	
	
	static Intent createLoadIntent(Context ctx, String filename) {
		Intent i = new Intent(Action.LOAD, null, ctx, Radio131251_PlaylistManager.class);
		i.putExtra(Extra.FILENAME, filename);
		i.putExtra(Extra.MAX_AGE_MILLISECS, 0L); // don't check the age of the file
		return i;
	}
	
	
	
	/**
	 * This reads the persisted status, so it works from other components without a reference to
	 * the service.
	 */
	static boolean isExpanding(ContextWrapper ctx) {
		return (readStatus(ctx) == PlaylistStatus.EXPANDING);
	}
	
	
	
	/**
	 * EXPANDING counts as loading, and also as saving in isSaving, so callers that check either
	 * one see an expansion as busy.
	 */
	static boolean isLoading(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}
	
	
	
	static boolean isSaving(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}
	
	
	
	/** Loads a playlist from a file.
	 * 
	 * @param filename name of the playlist file
	 * @param maxAge maximum age in milliseconds, 0 or less to skip the age check
	 * @return the loaded playlist, or null if it could not be loaded
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		
		Playlist playlist = null;
		
		// create a PlaylistFile
		playlistFile = new Playlist.PlaylistLoader();
		if (playlistFile == null) return playlist;
		try {
			// get the system time to check the age of the loaded playlist
			long now = System.currentTimeMillis();
			
			// load the playlist from the file
			playlistFile.load(this, filename);
			// A cancelled load returns null without changing the status; the caller reports the
			// cancellation. A failed load sets ERROR_LOADING before returning null.
			if (playlistFile.isCancelled()) return playlist;
			if (playlistFile.hasFailed()) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				return playlist;
			}
			
			// if a playlist was loaded, check the age
			long age = (now - playlistFile.timestamp);
			// An age check runs only for a positive maxAge; a negative age means the file's
			// modification time is later than the clock and is treated as stale too.
			if ((maxAge > 0)
					&& ((age < 0) || (age > maxAge))) { // if stale, set status and exit here
				setStatus(PlaylistStatus.STALE);
				return playlist;
			}
			
			// playlist is at least present and not stale if we got this far
			playlist = playlistFile.getPlaylist(this);
			
			// all good
			setStatus(PlaylistStatus.FRESH);
			
			// The audio service is told about the playlist before the caller checks for
			// cancellation, so it can see a playlist that is then reported as cancelled.
			AudioService.onPlaylistLoaded(playlist);
			
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		
		return playlist;
	}
	
	
	
	static PlaylistStatus readStatus(ContextWrapper ctx) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// get the settings
		final SharedPreferences sp = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		// The status is stored under its enum name; an unknown stored name makes valueOf throw.
		if ((sp != null) && sp.contains("STATUS")) {
			// read the saved status if available
			status = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	
	
	private void broadcastError(String filename, String playlistId) {
		// report errors and the last known playlist status back to the main activity
		final Intent bi = new Intent();
		bi.setAction(BroadcastAction.ERROR);
		bi.addCategory(android.content.Intent.CATEGORY_DEFAULT);
		bi.putExtra(Extra.STATUS, status.name());
		if (filename != null) {
			bi.putExtra(Extra.FILENAME, filename);
		}
		if (playlistId != null) {
			bi.putExtra(Extra.PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(bi);
	}

	
	
	static void setCurrentPlaylist(Playlist p) {
		currentPlaylist = p;
	}
	
	
	
	private void savePlaylist(Playlist p, String filename) {
		if ((p == null)
				|| (filename == null)
				|| "".equals(filename)){
			// error and exit here
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
		
		// save the playlist
		playlistFile = new Playlist.PlaylistLoader(p);
		if (playlistFile == null) return;
		try {
			playlistFile.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			// report success back to main activity
			final Intent bi = new Intent();
			bi.setAction(BroadcastAction.PLAYLIST_SAVED);
			bi.addCategory(android.content.Intent.CATEGORY_DEFAULT);
			bi.putExtra(Extra.FILENAME, filename);
			broadcastManager.sendBroadcast(bi);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	
	
	/**
	 * The field and the stored preference are kept in step so that other components can read the
	 * status through readStatus while this service runs.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		
		// save the current status
		final SharedPreferences sp = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (sp != null) {
			final SharedPreferences.Editor editor = sp.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				// commit writes synchronously, so the status is visible to readStatus before the
				// next step runs.
				editor.commit();
			}
		}
	}

	
	
	/** Returns the current playlist */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	
	
	@Override
	public void onDestroy() {
		// A save in progress is left running so that the file is not abandoned partway through
		// writing.
		if ((status != PlaylistStatus.SAVING) && (playlistFile != null) 
				&& (playlistFile.isPending() || playlistFile.isRunning())) playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if ((playlistExpander != null) && (playlistExpander.isPending() || playlistExpander.isRunning())) playlistExpander.cancel();
		
		super.onDestroy();
	}

	
	
	/**
	 * Handle action in the provided background thread with the provided
	 * parameters.
	 * <pre>
	 * possible actions  parameters
	 * ======================================================================
	 * Action.LOAD       Extra.FILENAME
	 *                   Extra.MAX_AGE_MILLISECS Optional, defaults to one day
	 * Cancellation indicated by Radio131251_PlaylistManager.cancelled flag.
	 * 
	 * Action.EXPAND     Extra.FILES_RES_ID
	 *                   Extra.TITLES_RES_ID
	 *                   Extra.DESCRIPTIONS_RES_ID
	 *                   Extra.TRACK_TYPES_RES_ID
	 *                   Extra.SAVE_AFTER_EXPANDING OPTIONAL, Extra.FILENAME (must be present and not be empty)
	 * Cancellation indicated by Radio131251_PlaylistManager.cancelled flag.
	 * 
	 * Action.SAVE       Extra.FILENAME
	 * 
	 * Action.CANCEL     X
	 * </pre>
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) return;
		
		final String action = intent.getAction();
		if (Action.LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			
			String filename = intent.getStringExtra(Extra.FILENAME);
			// The one-day default applies only when the extra is absent; createLoadIntent always
			// passes 0, which disables the age check.
			final long maxAgeMillisec = intent.getLongExtra(Extra.MAX_AGE_MILLISECS, 86400000L); // one day
			
			// load the playlist
			if ((filename == null) || "".equals(filename)) { // error and exit here
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			Playlist p = loadPlaylist(filename, maxAgeMillisec);
			// The cancel flags are checked after loading, so a cancel that arrives mid-load is
			// reported as CANCELLED_LOADING even if a playlist was returned.
			if (cancelled
					|| ((playlistFile != null) && playlistFile.isCancelled()) 
					|| ((playlistExpander != null) && playlistExpander.isCancelled())) { // we got cancelled while loading
				// cancel and do nothing if the task was cancelled
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			
			// success or error, report back to the main activity
			if (p != null) {
				final Intent bi = new Intent();
				bi.setAction(BroadcastAction.PLAYLIST_LOADED);
				bi.addCategory(Intent.CATEGORY_DEFAULT);
				if (p != null) {
					currentPlaylist = p;
					bi.putExtra(Extra.FILENAME, filename);
					bi.putExtra(Extra.PLAYLIST_ID, p.id);
					broadcastManager.sendBroadcast(bi);
				}
			} else {
				final Intent bi = new Intent();
				bi.setAction(BroadcastAction.PLAYLIST_NOT_LOADED);
				bi.addCategory(Intent.CATEGORY_DEFAULT);
				bi.putExtra(Extra.STATUS, status.name());
				bi.putExtra(Extra.FILENAME, filename);
				broadcastManager.sendBroadcast(bi);
			}
			
		} else if (Action.EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			
			// load the current playlist to get its generated ID
			final Playlist p = currentPlaylist;
			if (p == null) { // nothing to expand, error and exit here
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			final String playlistId = p.id;
			
			// get the extras needed to build a new playlist
			final int filesResId = intent.getIntExtra(Extra.FILES_RES_ID, 0);
			final int titlesResId = intent.getIntExtra(Extra.TITLES_RES_ID, 0);
			final int descriptionsResId = intent.getIntExtra(Extra.DESCRIPTIONS_RES_ID, 0);
			final int trackTypesResId = intent.getIntExtra(Extra.TRACK_TYPES_RES_ID, 0);
			final String filename = intent.getStringExtra(Extra.FILENAME);
			// A null filename passes this test, so saving can be requested with no name;
			// savePlaylist then reports ERROR_SAVING.
			final boolean saveAfterExpanding = ( ("".equals(filename) == false) 
					&& intent.getBooleanExtra(Extra.SAVE_AFTER_EXPANDING, false) );
			
			// build the extended playlist
			Playlist newP = null;
			// A CANCEL handled in onStartCommand before this intent ran skips the expansion.
			if (cancelled) { // cancelled before starting the expansion
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, p.id);
				return;
			} else {
				// expand the playlist using its ID
				final Resources res = getResources();
				if (res != null) {
					playlistExpander = new Playlist.PlaylistBuilder(p.id, p.title);
					if (playlistExpander != null) {
						// A resource id left at its default of 0 makes getStringArray throw.
						String[] files = res.getStringArray(filesResId);
						String[] titles = res.getStringArray(titlesResId);
						String[] descriptions = res.getStringArray(descriptionsResId);
						String[] trackTypes = res.getStringArray(trackTypesResId);
						playlistExpander.description = p.description;
						playlistExpander.author = p.author;
						playlistExpander.imageUrl = p.imageUrl;
						newP = playlistExpander.addTracks(files, titles, descriptions, trackTypes)
								.build(); // expand the playlist
					}
				}
			}
			
			if ((playlistExpander != null) && playlistExpander.isCancelled()) {
				// if the playlist expander was cancelled
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			
			if (newP != null) {
				// if the playlist was expanded
				setStatus(PlaylistStatus.EXPANDED);
				// The audio service receives the expanded playlist.
				AudioService.onPlaylistExpanded(newP);
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				// report errors and the last loaded playlist back to the main activity
				broadcastError(null, playlistId);
				return;
			}
			
			// report success back to main activity
			if (newP != null) {
				final Intent bi = new Intent();
				bi.setAction(BroadcastAction.PLAYLIST_EXPANDED);
				bi.addCategory(android.content.Intent.CATEGORY_DEFAULT);
				if (newP != null) {
					// The expanded playlist replaces the current one only after the service is
					// notified and before the broadcast.
					currentPlaylist = newP;
					bi.putExtra(Extra.PLAYLIST_ID, newP.id);
					broadcastManager.sendBroadcast(bi);
				}
			}
			
			if (saveAfterExpanding) {
				savePlaylist(newP, filename);
			}
			
		} else if (Action.SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			
			savePlaylist(currentPlaylist, intent.getStringExtra(Extra.FILENAME));
		} else if (Action.CANCEL.equals(action)) {
			// cancellation is handled in onStartCommand
		}
	}

	
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// CANCEL is handled here on the caller's thread, because onHandleIntent runs queued
		// intents one at a time and would only see it after the current task ends.
		if ((intent != null)
				&& Action.CANCEL.equals(intent.getAction())) {
			// cancel the playlist loaded task if it is running
			cancelled = true;
			// notify the playlist loading and expanding objects in case we're not executing
			if (playlistFile != null) {
				playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			// stopSelf leads to onDestroy, which cancels any loader or expander that is still
			// active.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
