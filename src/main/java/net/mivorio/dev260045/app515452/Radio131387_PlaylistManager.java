package net.mivorio.dev260045.app515452;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/** A service for loading/expanding playlists asynchronously. */
public class Radio131387_PlaylistManager extends IntentService {
	
	/** The base for action scoping which is used for all the class's broadcast intents. */
	public static String getActionPrefix() { return "net.mivorio.dev260045.app515452.Radio131387.PlaylistManager."; }
	/** Intent action to load a playlist. */
	private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	/** Intent action to expand a playlist. */
	private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	/** Intent action to save a playlist. */
	private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	/** Intent action to cancel loading or expanding. */
	private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
	/** Intent broadcast action that a playlist has been loaded. */
	static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	/** Intent broadcast action that a playlist was not loaded. */
	static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	/** Intent broadcast action that a playlist has been expanded. */
	static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	/** Intent broadcast action that a playlist has been saved. */
	static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	/** Intent broadcast action that an error occurred. */
	static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";
	/** The name of the file containing the playlist. */
    private static final String EXTRA_FILENAME = "net.mivorio.dev260045.app515452.PlaylistManager.extra.FILENAME";
    /** Extra specifying the maximum age (in milliseconds) of the cached playlist. Defaults to one day. */
    private static final String EXTRA_MAX_AGE_MILLISECS = "net.mivorio.dev260045.app515452.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /** The ID of the playlist. */
    static final String EXTRA_PLAYLIST_ID = "net.mivorio.dev260045.app515452.PlaylistManager.extra.PLAYLIST_ID";
    /** The string array resource ID of the files to expand in the playlist. */
    private static final String EXTRA_FILES_RES_ID = "net.mivorio.dev260045.app515452.PlaylistManager.extra.FILES_RES_ID";
    /** The string array resource ID of the titles to expand in the playlist. */
    private static final String EXTRA_TITLES_RES_ID = "net.mivorio.dev260045.app515452.PlaylistManager.extra.TITLES_RES_ID";
    /** The string array resource ID of the descriptions to expand in the playlist. */
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "net.mivorio.dev260045.app515452.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    /** The string array resource ID of the track types to expand in the playlist. */
    private static final String EXTRA_TRACK_TYPES_RES_ID = "net.mivorio.dev260045.app515452.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /** If set the playlist is saved after expanding. */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "net.mivorio.dev260045.app515452.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /** The playlist status at the time the broadcast was sent. */
    static final String EXTRA_STATUS = "net.mivorio.dev260045.app515452.PlaylistManager.extra.STATUS";
    /** The name of the shared preferences holding the playlist status. */
    private static final String PREFS_NAME = "net.mivorio.dev260045.app515452.Radio131387.PlaylistManager";
    /** The key used to save the playlist load/expand status into shared preferences. */
    final static String PREF_STATUS = "STATUS";
    /** Object which loads the playlist as needed. */
    private volatile Playlist.PlaylistLoader loader;
    /** Object which expands a playlist as needed. */
    private volatile Playlist.PlaylistBuilder expander;
    /** The current load/expand status. */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /** Set to true to cancel the loading or expanding. */
    private volatile boolean cancelled;
	/** Our instance of the Android Support Library local broadcast manager */
	private android.support.v4.content.LocalBroadcastManager localBroadcastManager;
	 /** The current playlist. */
    private static Playlist currentPlaylist;

	/**
	 * IntentService runs queued intents one at a time on a single worker thread, so load, expand
	 * and save never overlap each other.
	 */
	public Radio131387_PlaylistManager() { super("Radio131387_PlaylistManager"); }
	
	/**
	 * A max age of 0 makes loadPlaylist accept the stored playlist however old it is, so this
	 * intent never yields a STALE status.
	 */
	static Intent createLoadIntent(Context context, String filename) {
    	Intent intent = new Intent(ACTION_LOAD, null, context, Radio131387_PlaylistManager.class);
    	intent.putExtra(EXTRA_FILENAME, filename);
    	intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
	}
	
    /** Loads the playlist, synchronously, optionally ensuring that it is not stale.
     * Returns the playlist, if loaded, else null.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
    	loader = new Playlist.PlaylistLoader();
    	if (loader != null) {
			try {
	    		long startMillisecs = System.currentTimeMillis();
	    		loader.load(this, filename);
	    		if (loader.isCancelled() || loader.hasFailed()) {
	    			if (!loader.isCancelled()) setStatus(PlaylistStatus.ERROR_LOADING);
	    			return null;
	    		}
	    		// Age is measured from before the read started. A negative age (stored timestamp
	    		// in the future) counts as stale unless max age is 0 or less.
	    		long ageMillisecs = startMillisecs - loader.timestamp;
	    		// For example, with the one-day default of 86,400,000 ms, a playlist saved
	    		// 90,000,000 ms ago is stale and returns null with STALE.
	    		if (maxAgeMillisecs <= 0 || (ageMillisecs >= 0 && ageMillisecs <= maxAgeMillisecs)) {
		    		Playlist playlist = loader.getPlaylist(this);
		    		setStatus(PlaylistStatus.FRESH);
		    	    // Notify the audio service of the loaded playlist.
		    		AudioService.onPlaylistLoaded(playlist);
		    		return playlist;
	    		}
	    		// Stale, missing and unreadable playlists all return null; the caller reports them
	    		// using the status set here.
	    		setStatus(PlaylistStatus.STALE);
			} catch (FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
    	}
    	return null;
    }
    
    static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }
    
	/**
	 * Reads the persisted status rather than the field, so callers that are not this instance
	 * still see the latest state.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// If the status was saved to preferences correctly, return it, otherwise return UNKNOWN.
		SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_STATUS)) {
			// valueOf throws if the stored name matches no PlaylistStatus constant.
			status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
    
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
    
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
    /** Called when our service is created. */
    @Override
    public void onCreate () {
    	super.onCreate();
		localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }
      
    /** Called when our service is destroyed. */
    @Override
    public void onDestroy () {
    	// Stop the loading if it's running (but not if we're saving), and stop any running expansion.
    	if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
    		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    	}
    	if (expander != null && (expander.isRunning() || expander.isPending())) {
    		expander.cancel();
    	}
    	super.onDestroy();
    }
	
	/** Called by startService to handle the intent. Performs the actual loading or expansion. */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Mark the playlist as loading.
        		setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A missing extra defaults to one day, 1000 * 3600 * 24 = 86,400,000 ms; it fits
				// in an int before widening to long.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 3600 * 24);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
	    		Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);
				// Bail out if we've been cancelled.
				if (cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				if (loadedPlaylist != null) {
					if (loadedPlaylist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The static current playlist is replaced only on a successful,
						// uncancelled load.
						currentPlaylist = loadedPlaylist;
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
						localBroadcastManager.sendBroadcast(broadcastIntent);
					}
					return;
				}
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// This carries the status loadPlaylist left behind: STALE, NOT_FOUND or
				// ERROR_LOADING.
				broadcastIntent.putExtra(EXTRA_STATUS, status.name());
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				localBroadcastManager.sendBroadcast(broadcastIntent);
			} else if (ACTION_EXPAND.equals(action)) {
				// Mark the playlist as expanding.
        		setStatus(PlaylistStatus.EXPANDING);
				// Get the source playlist.
				Playlist source = currentPlaylist;
				if (source == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				Playlist expandedPlaylist = null;
				// The id is kept separately so cancel and error broadcasts can carry it even if
				// the expansion produced nothing.
				String playlistId = source.id;
				// A resource ID of 0 is what getIntExtra returns for a missing extra;
				// getStringArray then throws for it.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final boolean saveAfterExpanding =
						!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				// Bail out if we've been cancelled.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, source.id);
					return;
				} else if (source != null) {
					// Build the playlist from the list of file, titles and descriptions.
					final Resources resources = getResources();
					if (resources != null) {
						expander = new Playlist.PlaylistBuilder(source.id, source.title);
						final Playlist.PlaylistBuilder builder = expander;
						if (builder != null) {
							final String[] files = resources.getStringArray(filesResId);
							final String[] titles = resources.getStringArray(titlesResId);
							final String[] descriptions = resources.getStringArray(descriptionsResId);
							final String[] trackTypes = resources.getStringArray(trackTypesResId);
							builder.description = source.description;
							builder.infoUrl = source.infoUrl;
							builder.author = source.author;
							builder.imageUrl = source.imageUrl;
							expandedPlaylist = builder.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				// Bail out if we've been cancelled.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// Notify the audio service that the source playlist has been expanded.
					AudioService.onPlaylistExpanded(expandedPlaylist);
					if (expandedPlaylist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The expanded playlist replaces the source as current before listeners
						// are notified and before any save.
						currentPlaylist = expandedPlaylist;
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						localBroadcastManager.sendBroadcast(broadcastIntent);
						if (saveAfterExpanding) {
							// Save the expanded playlist.
							savePlaylist(expandedPlaylist, filename);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
	    		return;
			} else if (ACTION_SAVE.equals(action)) {
				// Mark the playlist as saving.
        		setStatus(PlaylistStatus.SAVING);
				// Save the playlist.
        		savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
	    		return;
			} else if (ACTION_CANCEL.equals(action)) {
				// Nothing to do. Already processed by onStartCommand.
	    		return;
			}
		}
	}
	
	/** Saves the playlist to the given file; sets an "error saving" status if the playlist or filename is missing or saving fails. */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// Create the loader with the specified playlist so we have something to call save on.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}
		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
			localBroadcastManager.sendBroadcast(broadcastIntent);
			return;
		} catch (IOException ioe) {
			ioe.printStackTrace();
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/** Handles a cancel request as soon as it arrives, before queued intents are processed. */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
    	if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
        	cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			// stopSelf triggers onDestroy, which cancels any running load or expansion once more.
			stopSelf();
    		return super.onStartCommand(intent, flags, startId);
    	}
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * The field is updated first, so broadcastError sends the status that was just set.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// Save the status to preferences so we can send the status code to other processes.
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS, status.name());
				// commit writes synchronously, so the status is on disk before any broadcast that
				// follows.
				editor.commit();
			}
		}		
	}

	/**
	 * Extras are added only when not null; receivers must allow for a missing filename or playlist
	 * id.
	 */
	private void broadcastError(String filename, String playlistId) {
		// The intent that we'll use to broadcast the error.
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		localBroadcastManager.sendBroadcast(broadcastIntent);		
	}
	
	/** Sets the current playlist. */
	static void setCurrentPlaylist(Playlist newPlaylist) { currentPlaylist = newPlaylist; }
}
