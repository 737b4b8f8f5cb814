/*
 * Runs as an IntentService that loads, expands and saves the one shared playlist on a worker
 * thread, reports each outcome through local broadcasts, and stores a status name in shared
 * preferences so other components can poll it. LOAD reads a file through PlaylistLoader and
 * rejects it if too old. EXPAND builds a new playlist from the current one plus string-array
 * resources through PlaylistBuilder, and can then save it. SAVE writes the current playlist.
 * CANCEL is caught in onStartCommand on the main thread, where it sets a flag and cancels the
 * active loader or builder while the worker thread handles queued intents one at a time.
 */
package net.mivorio.dev260045.app515452;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import net.mivorio.dev260045.app515452.Playlist.PlaylistBuilder;
import net.mivorio.dev260045.app515452.Playlist.PlaylistLoader;
import net.mivorio.dev260045.app515452.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio131201_PlaylistManager extends IntentService {
	
	// Constants associated with broadcast receiver
	private final static String BROADCAST_BASE = "net.mivorio.dev260045.app515452.Radio131201.PlaylistManager.broadcast.";
	/**
	 * Receivers listen for these actions. The expanded broadcast is built inline in onHandleIntent
	 * as BROADCAST_BASE + "PLAYLIST_EXPANDED".
	 */
	private final static String PLAYLIST_LOADED_ACTION = BROADCAST_BASE + "PLAYLIST_LOADED";
	private final static String PLAYLIST_NOT_LOADED_ACTION = BROADCAST_BASE + "PLAYLIST_NOT_LOADED";
	private final static String PLAYLIST_SAVED_ACTION = BROADCAST_BASE + "PLAYLIST_SAVED";
	private final static String PLAYLIST_ERROR_ACTION = BROADCAST_BASE + "ERROR";

	private final static String ACTION_BASE = "net.mivorio.dev260045.app515452.Radio131201.PlaylistManager.action.";
	public final static String ACTION_CANCEL	= ACTION_BASE + "CANCEL";
	public final static String ACTION_SAVE 		= ACTION_BASE + "SAVE";
	public final static String ACTION_LOAD = ACTION_BASE + "LOAD";
	public final static String ACTION_EXPAND = ACTION_BASE + "EXPAND";
	private final static String EXTRA_BASE = "net.mivorio.dev260045.app515452.PlaylistManager.extra.";
	public final static String EXTRA_FILENAME = EXTRA_BASE + "FILENAME";
	public final static String EXTRA_MAX_AGE_MILLISECS = EXTRA_BASE + "MAX_AGE_MILLISECS";
	public final static String EXTRA_FILES_RES_ID = EXTRA_BASE + "FILES_RES_ID";
	public final static String EXTRA_TRACK_TYPES_RES_ID = EXTRA_BASE + "TRACK_TYPES_RES_ID";
	public final static String EXTRA_TITLES_RES_ID = EXTRA_BASE + "TITLES_RES_ID";
	public final static String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_BASE + "DESCRIPTIONS_RES_ID";
	public final static String EXTRA_STATUS = EXTRA_BASE + "STATUS";
	public final static String EXTRA_PLAYLIST_ID = EXTRA_BASE + "PLAYLIST_ID";
	public final static String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_BASE + "SAVE_AFTER_EXPANDING";

	/**
	 * Preferences file holding the last status under STATUS_PREF_NAME, stored as the enum
	 * constant's name.
	 */
	private final static String PLAYLIST_MGR_PREF_FNAME = "net.mivorio.dev260045.app515452." + "Radio131201.PlaylistManager";
	private final static String STATUS_PREF_NAME = "STATUS";

	// There is always one and only one loaded playlist.  To set a new playlist
	// you do so by loading or expanding another playlist.
	private static Playlist currentPlaylist;

	// The current status is cached locally; it is also stored in shared preferences.
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Volatile because the worker thread assigns these while onStartCommand and onDestroy read and
	 * cancel them on the main thread.
	 */
	private volatile PlaylistLoader loader;
	private volatile PlaylistBuilder builder;

	private LocalBroadcastManager broadcastManager;

	/**
	 * Set only by a CANCEL intent and never cleared here, so it stays true for the rest of this
	 * service instance.
	 */
	private volatile boolean cancelled;

	public Radio131201_PlaylistManager() {
		super("Radio131201_PlaylistManager");
	}

	// The following can be called by external entities

	static Intent buildLoadIntent(Context context, String fName) {
		
		// A max age of 0 turns off the staleness check in loadPlaylist. An intent without this
		// extra gets the 24-hour default instead.
		Intent result = new Intent(ACTION_LOAD, null, context, Radio131201_PlaylistManager.class);
		result.putExtra(EXTRA_FILENAME, fName);
		result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
		return result;
	}

	/**
	 * Matches the start of ACTION_BASE and BROADCAST_BASE, but not EXTRA_BASE.
	 */
	public static String getActionPrefix() {
		return "net.mivorio.dev260045.app515452.Radio131201.PlaylistManager.";
	}

	private Playlist loadPlaylist(String fName, long maxAgeMillis) {
		loader = new PlaylistLoader();
		Playlist result = null;
		
		if (loader != null) {
			try {
				
				// The time is taken before loading, so age is measured from when the request
				// started. With maxAgeMillis 86,400,000 and a file timestamp 90,000,000 ms before
				// now, age exceeds the limit, the status becomes STALE and null is returned. A
				// future timestamp, giving a negative age, is also stale.
				long now = System.currentTimeMillis();
				loader.load(this, fName);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long age = now - loader.timestamp;
					if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
						return result;
					}

					// The loader's playlist is only read after the failure, cancel and age checks
					// pass. currentPlaylist is not set here; onHandleIntent does that.
					result = loader.getPlaylist(this);	
					setStatus(PlaylistStatus.FRESH);
					
					// Replace items in library.
					AudioService.onPlaylistLoaded(result);
				} else if (loader.hasFailed()) {
					// A cancelled load sets no status here, leaving LOADING, and returns null.
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// Caught before IOException because it is a subclass, so a missing file gets
				// NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} 
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			} 
		}
		
		return result;
	}
	
	/**
	 * Sends whatever status is current, so callers must call setStatus before this.
	 */
	private void broadcastError(String fName, String plId) {
		Intent i = new Intent();
		i.setAction(PLAYLIST_ERROR_ACTION);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_STATUS, status.name());

		if (fName != null) {
			i.putExtra(EXTRA_FILENAME, fName);
		}
		if (plId != null) {
			i.putExtra(EXTRA_PLAYLIST_ID, plId);
		}
		
		broadcastManager.sendBroadcast(i);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Radio131201_PlaylistManager.currentPlaylist = currentPlaylist;
	}
	
	/**
	 * A null playlist, or a null or empty destination, skips saving and falls through to
	 * ERROR_SAVING plus an error broadcast, as an IOException does. It reuses the loader field,
	 * which onDestroy then leaves alone while the status is SAVING.
	 */
	private void savePlaylist(Playlist p, String dest) {
		if (p != null  && dest != null && !"".equals(dest)) {

			setStatus(PlaylistStatus.SAVING);
			loader = new PlaylistLoader(p);

			if (loader != null) {
				try {
					loader.save(this, dest);
					setStatus(PlaylistStatus.SAVED);
					
					Intent i = new Intent();
					i.setAction(PLAYLIST_SAVED_ACTION);
					i.addCategory(Intent.CATEGORY_DEFAULT);
					i.putExtra(EXTRA_FILENAME, dest);
					broadcastManager.sendBroadcast(i);

					return;
			
				} 
				catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(dest, null);
	}
	
	/**
	 * commit writes synchronously, so the new status is stored before the next step or broadcast
	 * runs.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;

		SharedPreferences mgrprefs = 
			this.getSharedPreferences(PLAYLIST_MGR_PREF_FNAME, MODE_PRIVATE);
		if (mgrprefs != null) {
			SharedPreferences.Editor editor = mgrprefs.edit();
			if (editor != null) {
				editor.putString(STATUS_PREF_NAME, newStatus.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Returns UNKNOWN when the key is absent. valueOf throws IllegalArgumentException if the
	 * stored string is not a PlaylistStatus name.
	 */
	static PlaylistStatus readStatus(ContextWrapper aContext) {
		
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences mgrprefs = 
			aContext.getSharedPreferences(PLAYLIST_MGR_PREF_FNAME, MODE_PRIVATE);
		if (mgrprefs != null) {

			if (mgrprefs.contains(STATUS_PREF_NAME)) {
				status = PlaylistStatus.valueOf(
						mgrprefs.getString(STATUS_PREF_NAME, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	/**
	 * Reads the stored status rather than the instance field, so any context can ask without
	 * holding the service.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper aContext) {
		PlaylistStatus status = readStatus(aContext);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper aContext) {
		PlaylistStatus status = readStatus(aContext);
		return (status == PlaylistStatus.EXPANDING);
	}
	static boolean isSavingOrExpanding(ContextWrapper aContext) {
		PlaylistStatus status = readStatus(aContext);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);		
	}

	@Override
	public void onDestroy() {
		// A loader busy saving is not cancelled on destroy. Any other running load, and any
		// pending or running build, is cancelled.
		if (this.status != PlaylistStatus.SAVING && loader != null) {
			if (loader.isRunning()) {
				loader.state = LoaderState.CANCELLED;
			}
		}
		if (builder != null && (builder.isPending() || builder.isRunning())) {
			builder.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				String fName;

				setStatus(PlaylistStatus.LOADING);

				fName = intent.getStringExtra(EXTRA_FILENAME);
				// The default of 24 * 60 * 60 * 1000 is 86,400,000 ms (one day), used only when
				// the extra is absent.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000l);
				if (fName != null && !"".equals(fName)) {
					Playlist p = loadPlaylist(fName, maxAgeMillis);
					
					// Cancellation from the CANCEL flag, the loader or the builder all take
					// precedence over the result and give CANCELLED_LOADING.
					if (!cancelled && (loader == null || !loader.isCancelled()) 
							&& (builder == null || !builder.isCancelled())) {
						
						if (p != null) {
	
							if (p != null) {
								Intent i = new Intent();
								i.setAction(PLAYLIST_LOADED_ACTION);
								i.addCategory(Intent.CATEGORY_DEFAULT);
								
								// The shared playlist is replaced only after a successful,
								// uncancelled load.
								currentPlaylist = p;
								
								i.putExtra(EXTRA_FILENAME, fName);
								i.putExtra(EXTRA_PLAYLIST_ID, p.id);
								broadcastManager.sendBroadcast(i);
							}
						}
						else {
							Intent i = new Intent();
							i.setAction(PLAYLIST_NOT_LOADED_ACTION);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							// Here status is STALE, NOT_FOUND or ERROR_LOADING, as set by
							// loadPlaylist.
							i.putExtra(EXTRA_STATUS, status.name());
							i.putExtra(EXTRA_FILENAME, fName);
							broadcastManager.sendBroadcast(i);
						}
					}
					else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fName, null);
					}
				}
				else {
					// Reached when the filename extra is missing or empty.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fName, null);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist p = null;
				// The current playlist supplies the id, title and metadata that the expanded
				// playlist keeps.
				Playlist spec = currentPlaylist;
				if (spec != null) {
					String originalPlaylistId = spec.id;
					// A missing resource id extra becomes 0, which getStringArray rejects with
					// Resources.NotFoundException.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String dest = intent.getStringExtra(EXTRA_FILENAME);
					// A missing destination (null) with the flag set still gives save true, and
					// savePlaylist then reports ERROR_SAVING.
					boolean save = !"".equals(dest) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelled) {						
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, spec.id);
						return;
					}
					else if (spec != null) {
						Resources res = getResources();
						if (res != null) {
							builder = new PlaylistBuilder(spec.id, spec.title);

							if (builder != null) {

								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypesAsStrings = res.getStringArray(trackTypesResId);

								builder.description = spec.description;
								builder.imageUrl = spec.imageUrl;
								builder.author = spec.author;
								builder.infoUrl = spec.infoUrl;

								// The four arrays are passed in parallel, one entry per track.
								p = builder.addTracks(files, titles, descriptions, trackTypesAsStrings).build();

							}
						}
					}
					// A cancelled builder wins over any playlist it produced, and the error
					// carries the original playlist's id.
					if (builder != null&& builder.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, originalPlaylistId);					
					}
					else {
						if (p != null) {
							setStatus(PlaylistStatus.EXPANDED);
							// AudioService is given the expanded playlist before the current
							// playlist is replaced.
							AudioService.onPlaylistExpanded(p);
							if (p != null) {
								Intent i = new Intent();
								i.setAction(BROADCAST_BASE + "PLAYLIST_EXPANDED");
								i.addCategory(Intent.CATEGORY_DEFAULT);
								
								currentPlaylist = p;
								
								i.putExtra(EXTRA_PLAYLIST_ID, p.id);
								broadcastManager.sendBroadcast(i);
							}
							// Saving runs after the expanded broadcast, so the status moves from
							// EXPANDED to SAVING to SAVED or ERROR_SAVING.
							if (save) {
								savePlaylist(p, dest);
							}
						}
						else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, originalPlaylistId);
						}
					}
				}
				
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);

				}
			}

			else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again itself, and overwrites it with ERROR_SAVING if
				// there is no playlist or destination.
				setStatus(PlaylistStatus.SAVING);
				String dest = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, dest);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		if (intent != null) {
			final String action = intent.getAction();
			// Handled here on the main thread, before the intent is queued, so running work is
			// cancelled at once instead of after it ends. The intent is still passed on to super,
			// and onHandleIntent ignores it.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = LoaderState.CANCELLED;
				}
				if (builder != null) {
					builder.cancel();
				}
				// Stopping the service leads to onDestroy, which cancels anything still running.
				stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
	
}
