/*
 * An IntentService that loads, expands and saves a Playlist on its worker thread in response to
 * intents, and reports each outcome through local broadcasts. Each step records a PlaylistStatus
 * both in the status field and in private SharedPreferences, so the static helpers can read it
 * from any ContextWrapper without a service instance. A loaded or expanded playlist is kept in the
 * static currentPlaylist, which expand and save read, so those requests depend on an earlier load
 * or a setCurrentPlaylist call. ACTION_CANCEL is acted on in onStartCommand on the main thread: it
 * marks the loader and expander cancelled, and onHandleIntent checks those marks around its work.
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

public class Radio131244_PlaylistManager extends IntentService {

	/**
	 * Request actions dispatched in onHandleIntent; ACTION_CANCEL is handled in onStartCommand
	 * before the intent is queued.
	 */
	private static final String ACTION_LOAD                      = "net.mivorio.dev260045.app515452.Radio131244.PlaylistManager.action.LOAD";
	private static final String ACTION_SAVE                      = "net.mivorio.dev260045.app515452.Radio131244.PlaylistManager.action.SAVE";
	private static final String ACTION_EXPAND					 = "net.mivorio.dev260045.app515452.Radio131244.PlaylistManager.action.EXPAND";
	private static final String ACTION_CANCEL					 = "net.mivorio.dev260045.app515452.Radio131244.PlaylistManager.action.CANCEL";

	/**
	 * Result actions sent through the local broadcaster; each carries EXTRA_STATUS, EXTRA_FILENAME
	 * or EXTRA_PLAYLIST_ID as set below.
	 */
	public  static final String BROADCAST_PLAYLIST_LOADED        = "net.mivorio.dev260045.app515452.Radio131244.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public  static final String BROADCAST_PLAYLIST_NOT_LOADED    = "net.mivorio.dev260045.app515452.Radio131244.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public  static final String BROADCAST_PLAYLIST_SAVED    	 = "net.mivorio.dev260045.app515452.Radio131244.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public  static final String BROADCAST_PLAYLIST_EXPANDED 	 = "net.mivorio.dev260045.app515452.Radio131244.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public  static final String BROADCAST_ERROR    	 			 = "net.mivorio.dev260045.app515452.Radio131244.PlaylistManager.broadcast.ERROR";

	public  static final String EXTRA_FILENAME  = "net.mivorio.dev260045.app515452.PlaylistManager.extra.FILENAME";
	public  static final String EXTRA_PLAYLIST_ID  = "net.mivorio.dev260045.app515452.PlaylistManager.extra.PLAYLIST_ID";
	public  static final String EXTRA_MAX_AGE_MILLISECS  = "net.mivorio.dev260045.app515452.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public  static final String EXTRA_STATUS = "net.mivorio.dev260045.app515452.PlaylistManager.extra.STATUS";

	/**
	 * The status is persisted under this preferences file and key so that readStatus can report it
	 * from outside the service.
	 */
	private static final String PREFS_NAME = "net.mivorio.dev260045.app515452.Radio131244.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";

	/**
	 * Array resource IDs read by ACTION_EXPAND; each defaults to 0 when the extra is absent.
	 */
	private static final String EXTRA_FILES_RES_ID = "net.mivorio.dev260045.app515452.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "net.mivorio.dev260045.app515452.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "net.mivorio.dev260045.app515452.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "net.mivorio.dev260045.app515452.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "net.mivorio.dev260045.app515452.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Static, so it outlives a service instance and is shared with setCurrentPlaylist and
	 * getCurrentPlaylist; a successful load or expansion replaces it.
	 */
	private static Playlist currentPlaylist = null;

	private LocalBroadcastManager broadcaster;

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	private volatile boolean cancelled;

	public Radio131244_PlaylistManager() {
		super("Radio131244_PlaylistManager");
	}

	/**
	 * A max age of 0 makes loadPlaylist accept a playlist of any age; an intent without this extra
	 * gets the 24-hour default in onHandleIntent instead.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio131244_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
    
    /**
     * Matches the start of the ACTION_ and BROADCAST_ strings, but not of the EXTRA_ strings,
     * which lack the Radio131244 segment.
     */
    public static String getActionPrefix() {
    	return "net.mivorio.dev260045.app515452.Radio131244.PlaylistManager.";
    }
    
    /**
     * Loads the playlist from the given file.
     * @param filename
     * @param maxAgeMillis maximum accepted age of the playlist, or 0 for any age
     * @return loaded playlist, or null if unable to load
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
    	Playlist playlist = null;
    	loader = new Playlist.PlaylistLoader();
    	if (loader != null) {
	        try {
	        	// The clock is read before loading, so the age is measured from the moment the
	        	// load began.
	        	long currentTimeMillis = System.currentTimeMillis();
	        	loader.load(this, filename);
	        	// Check if the loading failed or was cancelled...
	        	if (!loader.isCancelled() && !loader.hasFailed()) {
	        		boolean readFile = true;
	    	        if (maxAgeMillis > 0) {
	    	        	// Example: now 1,000,000, timestamp 400,000, max 500,000 gives an age of
	    	        	// 600,000, so the status is STALE and null is returned; a timestamp later
	    	        	// than now gives a negative age and is also treated as stale.
	    	        	long playlistAgeMillis = currentTimeMillis - loader.timestamp;
	    	        	if (playlistAgeMillis < 0 || playlistAgeMillis > maxAgeMillis) {
	    	        		// Playlist is too old.
	        	        	setStatus(PlaylistStatus.STALE);
	    	        		readFile = false;
	    	        	}
	    	        }
	    	        if (readFile) {
			        	// The playlist is built only when it is fresh enough, and AudioService is
			        	// told about it before it is returned.
			        	playlist = loader.getPlaylist(this);
			        	setStatus(PlaylistStatus.FRESH);
			        	AudioService.onPlaylistLoaded(playlist);
	    	        }
	        	} else if (loader.hasFailed()) {
	        		setStatus(PlaylistStatus.ERROR_LOADING);
	        	}
	        } catch (FileNotFoundException e) {
	        	setStatus(PlaylistStatus.NOT_FOUND);
	        } catch (IOException e) {
	        	e.printStackTrace();
	        	setStatus(PlaylistStatus.ERROR_LOADING);
	        }
    	}
    	return playlist;
    }
   
	/**
	 * Reads the current status from SharedPreferences.
	 * 
	 * It doesn't store it in the member variable.
	 * 
	 * @return Status.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		// Returns UNKNOWN when no status has been stored yet.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (settings != null && settings.contains(PREF_STATUS)) {
			status = PlaylistStatus.valueOf(settings.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

    /** Sends an error broadcast with the current status. */
    private void broadcastError(String filename, String playlistId) {
    	Intent broadcastIntent = new Intent();
    	broadcastIntent.setAction(BROADCAST_ERROR);
    	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    	// Sends the current value of the status field, so callers set the error status before
    	// calling this.
    	broadcastIntent.putExtra(EXTRA_STATUS, status.name());
    	if (filename != null)
    		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
    	if (playlistId != null)
    		broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    	broadcaster.sendBroadcast(broadcastIntent);
    }

	static void setCurrentPlaylist(Playlist playlist) {
	    currentPlaylist = playlist;
    }

	private void savePlaylist(Playlist playlist, String filename) {
		// A missing playlist or an empty or null filename fails at once with ERROR_SAVING and no
		// playlist ID in the broadcast.
		if (playlist == null || filename == null || "".equals(filename)) {
	    	setStatus(PlaylistStatus.ERROR_SAVING);
	    	broadcastError(filename, null);
		} else {
	        setStatus(PlaylistStatus.SAVING);
	        // The loader field now holds this saving loader, so onStartCommand and onDestroy see
	        // it; onDestroy leaves it alone while the status is SAVING.
	        loader = new Playlist.PlaylistLoader(playlist);
	        if (loader != null) {
		        try {
					loader.save(this, filename);
		        	setStatus(PlaylistStatus.SAVED);
	            	Intent broadcastIntent = new Intent(); 
		        	broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);	
			        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				    broadcaster.sendBroadcast(broadcastIntent);
				} catch (IOException e) {
					e.printStackTrace();
			    	setStatus(PlaylistStatus.ERROR_SAVING);
			    	broadcastError(filename, null);
				}
	        }
		}
	}
	
	/** Sets the status and stores it in SharedPreferences. */
    private void setStatus(PlaylistStatus status) {
    	// The field is updated first, then commit writes synchronously, so readStatus sees the new
    	// value as soon as this returns.
    	this.status = status;
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (settings != null) {
		    SharedPreferences.Editor editor = settings.edit();
		    if (editor != null) {
		    	editor.putString(PREF_STATUS, status.name());
		    	editor.commit();
		    }
		}
    }
    
    static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }

	/**
	 * These static checks read the persisted status, not the field, so they work from any context.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate() {
	    super.onCreate();
	    // The broadcaster is created here, before any intent reaches onHandleIntent.
	    broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Cancel an unfinished load unless a save is in progress,
		// and cancel an unfinished expansion.
		if (status != PlaylistStatus.SAVING 
				&& loader != null && (loader.isPending() || loader.isRunning())) {
			// Marks the load cancelled by setting its state directly, the same way onStartCommand
			// does.
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is recorded before the filename is checked, so an empty name moves from
				// LOADING to ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default max age is 24 h, that is 86,400,000 ms.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 3600 * 1000);				
				if (filename == null || "".equals(filename)) {
			    	setStatus(PlaylistStatus.ERROR_LOADING);
			    	broadcastError(filename, null);
			    	return; 
				}
				Playlist playlist = loadPlaylist(filename, maxAgeMillis);
				// Any of the three cancellation marks overrides the status that loadPlaylist set
				// and reports CANCELLED_LOADING.
				if (cancelled || (loader != null && loader.isCancelled())
						|| (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
			    	broadcastError(filename, null);
			    } else {
                    // A null playlist is reported with the status left by loadPlaylist, for
                    // example STALE, NOT_FOUND or ERROR_LOADING.
                    if (playlist == null) {
				    	Intent broadcastIntent = new Intent(); 
				        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				    	broadcastIntent.putExtra(EXTRA_STATUS, status.name());
				    	broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				    	broadcaster.sendBroadcast(broadcastIntent);
				    } else {
				    	if (playlist != null) {
					    	Intent broadcastIntent = new Intent(); 
		
					        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					        // currentPlaylist is set before the broadcast, so receivers that call
					        // getCurrentPlaylist get the new playlist.
					        currentPlaylist = playlist;
					        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					        broadcaster.sendBroadcast(broadcastIntent);
				    	}
				    }
			    }
			} else if (ACTION_EXPAND.equals(action)) {
					setStatus(PlaylistStatus.EXPANDING);
					// Copied to a local so that a concurrent setCurrentPlaylist cannot swap the
					// playlist partway through the expansion.
					Playlist loadedPlaylist = currentPlaylist;
					if (loadedPlaylist == null) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, null);
						return;
					}
					Playlist playlist = null;
					String playlistId = loadedPlaylist.id;
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this check; if a save follows, savePlaylist then
					// reports ERROR_SAVING for it.
					boolean saveAfterExpanding = (!"".equals(filename) 
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					 // Check for cancellation before calling the expansion.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				    	broadcastError(null, loadedPlaylist.id);
						playlist = null;
						return;
					} else if (loadedPlaylist != null) {
						Resources res = this.getResources();
						if (res != null) {
							// The builder takes the loaded playlist's id, title and metadata and
							// adds tracks from the four resource arrays.
							expander = new Playlist.PlaylistBuilder(loadedPlaylist.id, loadedPlaylist.title);
				    		if (expander != null) {
								String[] urls = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
					    		expander.description = loadedPlaylist.description;
					    		expander.imageUrl = loadedPlaylist.imageUrl;
					    		expander.author = loadedPlaylist.author;
					    		expander.infoUrl = loadedPlaylist.infoUrl;
					    		playlist = expander.addTracks(urls, titles, descriptions, trackTypes).build();
							} else {
								playlist = null;
							}
						} 
					} 
					// Cancellation is checked before the null result, so a cancelled build reports
					// CANCELLED_EXPANDING and not ERROR_EXPANDING.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				    	broadcastError(null, playlistId);
				    } else if (playlist == null) {
				    	setStatus(PlaylistStatus.ERROR_EXPANDING);
				    	broadcastError(null, playlistId);
				    } else {
				    	// Expanded OK
				    	setStatus(PlaylistStatus.EXPANDED);
				        // The audio service receives the expanded playlist, and currentPlaylist
				        // is then set to the same one.
				        AudioService.onPlaylistExpanded(playlist);
				    	// AudioService is notified first; currentPlaylist is then updated and the
				    	// expansion broadcast is sent.
				    	if (playlist != null) {
				    		Intent broadcastIntent = new Intent();

				    		broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
				    		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				    		currentPlaylist = playlist;
				    		broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
				    		broadcaster.sendBroadcast(broadcastIntent);
				    	}
				    	if (saveAfterExpanding) {
				    		// The save runs right after EXPANDED is set, so the status moves on to
				    		// SAVING and then SAVED or ERROR_SAVING.
				    		savePlaylist(playlist, filename);
				    	}
				    }
				} else if (ACTION_SAVE.equals(action)) {
						// Saves whatever currentPlaylist holds at this moment; a null playlist
						// makes savePlaylist report ERROR_SAVING.
						setStatus(PlaylistStatus.SAVING);
						Playlist loadedPlaylist = currentPlaylist;
						String filename = intent.getStringExtra(EXTRA_FILENAME);
						savePlaylist(loadedPlaylist, filename);
				} else if (ACTION_CANCEL.equals(action)) {
					// Cancelling is handled in onStartCommand.
				}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// The flag stays set for this service instance; onHandleIntent reads it after a
				// load and before and after an expansion.
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Stopping the service leads to onDestroy, which also cancels any loader or
				// expander still pending or running.
				stopSelf();
			}
		}
		// The cancel intent is still passed to super, which queues it for onHandleIntent, where
		// ACTION_CANCEL does nothing.
		return super.onStartCommand(intent, flags, startId);
	}

}
