/*
 * Runs playlist work on the IntentService worker thread, one queued intent at a time. LOAD reads a
 * playlist file, EXPAND rebuilds the current playlist with tracks from string-array resources and
 * may then save it, and SAVE writes the current playlist to a file. Each step records a
 * PlaylistStatus in a field and in private SharedPreferences, so the static query methods can
 * report progress from any context. Each outcome is announced through LocalBroadcastManager.
 * CANCEL is handled early in onStartCommand, which flags the loader, builder and service so work
 * already running can stop.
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

public class Radio131215_PlaylistManager extends IntentService
{

	/**
	 * Static, so it is shared by every instance in the process. It is set by a successful LOAD or
	 * EXPAND or by setCurrentPlaylist, and read by EXPAND and SAVE.
	 */
	private static Playlist currentPlaylist; 
	private LocalBroadcastManager broadcastManager;
	/**
	 * Volatile because onStartCommand and onDestroy write these fields on the main thread while
	 * onHandleIntent reads them on the worker thread.
	 */
	private volatile boolean cancelled; 
	private volatile Playlist.PlaylistBuilder builder;
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * In-memory copy of the last status passed to setStatus; broadcasts read their STATUS extra
	 * from here.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    public Radio131215_PlaylistManager()
    {
    	super("Radio131215_PlaylistManager");
    }   
    
    static Intent createLoadIntent(Context context, String fileName)
    {
		Intent intent = new Intent("net.mivorio.dev260045.app515452.Radio131215.PlaylistManager.action.LOAD", null, context, Radio131215_PlaylistManager.class);
		intent.putExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.FILENAME", fileName);	
		// A max age of 0 turns off the staleness check in loadPlaylist, so a file of any age is
		// accepted; an intent without this extra gets the 24-hour default in onHandleIntent.
		intent.putExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.MAX_AGE_MILLISECS", 0l);	
		return intent;
    }

	public static String getActionPrefix()
	{
		// Common start of the action and broadcast names used in this class, for example the LOAD
		// action and the ERROR broadcast.
		return "net.mivorio.dev260045.app515452.Radio131215.PlaylistManager.";
	}

	private Playlist loadPlaylist(String fileName, long maxAgeMillis)
	{	
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();

		if(loader != null)
		{
			try
			{
				// Taken before loading starts, so the age is measured against the moment the load
				// began.
				long now = System.currentTimeMillis();
				loader.load(this, fileName);
						
				// A cancelled load sets no status here. onHandleIntent then sees the loader's
				// cancelled state and reports CANCELLED_LOADING.
				if( ! loader.isCancelled() && ! loader.hasFailed())
				{
					long age = now - loader.timestamp;

					// Example: maxAgeMillis 86400000 and a timestamp 25 hours old give an age of
					// 90000000, so the status is STALE and null is returned. A timestamp in the
					// future (age < 0) is also stale.
					if(maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis))
					{	
						setStatus(PlaylistStatus.STALE);
					}
					else
					{						
						playlist = loader.getPlaylist(this);	
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told before onHandleIntent stores the playlist in
						// currentPlaylist and broadcasts PLAYLIST_LOADED.
						AudioService.onPlaylistLoaded(playlist);
					}			
				}
				else if( ! loader.isCancelled())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException fnfe)
			{
				// This catch has to come before the IOException one because FileNotFoundException
				// is its subclass. A missing file is therefore reported as NOT_FOUND rather than
				// ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ioe)
			{
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}		
		}			
		return playlist;
	}

	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		String type = "";
		SharedPreferences prefs = context.getSharedPreferences("net.mivorio.dev260045.app515452.Radio131215.PlaylistManager", Context.MODE_PRIVATE);	 	
		
		// Reads the value that setStatus persisted, so callers need no reference to the running
		// service. With nothing stored, the result stays UNKNOWN.
		if(prefs != null && prefs.contains("STATUS"))
		{
			type = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(type);
		}			
		return status;
	}
	
	private void broadcastError(String filename, String playlistId)
	{
	    Intent intent = new Intent();
	    intent.setAction("net.mivorio.dev260045.app515452.Radio131215.PlaylistManager.broadcast.ERROR");
	    intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The current status name tells receivers which failure occurred, for example ERROR_SAVING
		// or CANCELLED_EXPANDING.
		intent.putExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.STATUS", this.status.name());

		if(filename != null)
	    {
			intent.putExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.FILENAME", filename);
	    }

		if( playlistId != null)
		{
		    intent.putExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.PLAYLIST_ID", playlistId);	    	
		}
		broadcastManager.sendBroadcast(intent);		
	}
	
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String fileName)
	{
		boolean failed = false;
		
		// If the playlist is null or the file name is null or empty, nothing is written and the
		// method falls through to ERROR_SAVING.
		if(playlist != null && fileName != null && ! "".equals(fileName))
		{
			setStatus(PlaylistStatus.SAVING);
	
			// Replacing the loader field lets a CANCEL in onStartCommand reach the save. onDestroy
			// leaves it alone while the status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			
			if(loader != null)
			{
				try
				{
					loader.save(this, fileName);	
					setStatus(PlaylistStatus.SAVED);					
					
					Intent intent = new Intent();
				    intent.setAction("net.mivorio.dev260045.app515452.Radio131215.PlaylistManager.broadcast.PLAYLIST_SAVED");
				    intent.addCategory(Intent.CATEGORY_DEFAULT);
				    intent.putExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.FILENAME", fileName);	    	
					broadcastManager.sendBroadcast(intent);					
				}
				catch (IOException ioe)
				{
					ioe.printStackTrace();
					failed = true;
				}		 
			}
		}
		else
		{
			failed = true;
		}
		
		// After an IOException the status is still SAVING; this step replaces it with ERROR_SAVING
		// and broadcasts the error.
		if(failed)
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
	}
	
	private void setStatus(PlaylistStatus status)
	{	
		this.status = status;
		SharedPreferences prefs = getSharedPreferences("net.mivorio.dev260045.app515452.Radio131215.PlaylistManager", Context.MODE_PRIVATE);	 

		if(prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit(); 
			
			if(editor != null)
			{
				editor.putString("STATUS", status.name());
				// commit writes synchronously, so a getStatus call made right afterwards already
				// sees the new value.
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
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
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
    	// A save in progress is left to finish; only a running load is marked cancelled.
    	if(this.status != PlaylistStatus.SAVING && this.loader != null && this.loader.isRunning())
    	{
    		this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;	
    	}   	

		if(this.builder != null && (this.builder.isRunning() || this.builder.isCancelled()))
		{
			this.builder.cancel();
		}	
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if(intent != null)
		{
			final String action = intent.getAction();

			if ("net.mivorio.dev260045.app515452.Radio131215.PlaylistManager.action.LOAD".equals(action))
			{ 
				// Stored first, so isLoadingOrExpanding returns true for the whole load.
				setStatus(PlaylistStatus.LOADING);
	
				String filename = intent.getStringExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.FILENAME");
				// defaults to 24 hours
				long maxAgeMillis = intent.getLongExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L); 			
				boolean failed = false;
				Playlist playlist = null;
				
				if(filename == null || "".equals(filename))
				{
					failed = true;
				}
				else
				{
					playlist = loadPlaylist(filename, maxAgeMillis);	
				
					// Checked after loadPlaylist returns, because a CANCEL handled in
					// onStartCommand during the load only sets these flags.
					if(this.cancelled || (loader != null && loader.isCancelled()) || (builder != null && builder.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);						
					}
					else
					{
						// A null playlist here means loadPlaylist left STALE, NOT_FOUND or
						// ERROR_LOADING, and that status goes out in the STATUS extra of
						// PLAYLIST_NOT_LOADED.
						if(playlist != null)
						{
					        Intent broadcastIntent = new Intent();
						    broadcastIntent.setAction("net.mivorio.dev260045.app515452.Radio131215.PlaylistManager.broadcast.PLAYLIST_LOADED");
						    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

							currentPlaylist = playlist;
							
							broadcastIntent.putExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.FILENAME", filename);     	
							broadcastIntent.putExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.PLAYLIST_ID", playlist.id);	
							broadcastManager.sendBroadcast(broadcastIntent);							
						}
						else
						{ 					
					        Intent broadcastIntent = new Intent();
						    broadcastIntent.setAction("net.mivorio.dev260045.app515452.Radio131215.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						    broadcastIntent.putExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.STATUS", this.status.name());
						    broadcastIntent.putExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.FILENAME", filename);     	
							broadcastManager.sendBroadcast(broadcastIntent);
					    }			
					}	
				}
				
				if(failed)
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} 
			else if ("net.mivorio.dev260045.app515452.Radio131215.PlaylistManager.action.EXPAND".equals(action))
			{ 
				setStatus(PlaylistStatus.EXPANDING);
				// Snapshot of the shared playlist. The static field is replaced only after a
				// successful build.
				Playlist fromPlaylist = currentPlaylist;
				boolean failed = false;
				
				if(fromPlaylist != null)
				{
					Playlist toPlaylist = null;
					String fromPlaylistId = fromPlaylist.id;
					// Each of the four resource ids falls back to 0 when its extra is absent.
					int filesResourceId = intent.getIntExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResourceId = intent.getIntExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResourceId = intent.getIntExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResourceId = intent.getIntExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String saveFilename = intent.getStringExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.FILENAME");
					// Both a non-empty file name and the flag are needed. "".equals(null) is
					// false, so a missing name passes this test, and savePlaylist then reports
					// ERROR_SAVING.
					boolean saveAfterExpanding =  ! "".equals(saveFilename) && intent.getBooleanExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					
					// A CANCEL received before this point ends the intent without building
					// anything.
					if(cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, fromPlaylist.id);	
						return;
					}
					else									
					{
						if(fromPlaylist != null)
						{
				    		Resources resources = getResources();
							
				    		if(resources != null)
				    		{
					    		// Stored in the field, not only a local variable, so
					    		// onStartCommand and onDestroy can cancel the build.
					    		builder = new Playlist.PlaylistBuilder(fromPlaylist.id, fromPlaylist.title);
					    		
					    		if(builder != null)
					    		{
					    	        String[] fileNames = resources.getStringArray(filesResourceId);
					                String[] titles = resources.getStringArray(titlesResourceId);
					                String[] descriptions = resources.getStringArray(descriptionsResourceId);
					                String[] trackTypeStrings = resources.getStringArray(trackTypesResourceId);
					                
					                Playlist.PlaylistBuilder currentBuilder = builder;
					                currentBuilder.description = fromPlaylist.description;
					                currentBuilder.imageUrl = fromPlaylist.imageUrl;
					                currentBuilder.author = fromPlaylist.author;
					                currentBuilder.infoUrl = fromPlaylist.infoUrl;
					                
					                // The four arrays go to addTracks together. Description,
					                // image, author and info URL are copied from the old playlist,
					                // so only the track list changes.
					                toPlaylist = currentBuilder.addTracks(fileNames, titles, descriptions, trackTypeStrings).build();		
					    		}
				    		}
						}	
					}
					
					// A cancelled build is reported as CANCELLED_EXPANDING, not as
					// ERROR_EXPANDING.
					if(builder != null && builder.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, fromPlaylistId);
					}
					else if(toPlaylist == null)
					{
						failed = true;
					}
					else
					{
						setStatus(PlaylistStatus.EXPANDED);
						// Notified with the expanded playlist, before currentPlaylist is replaced by
						// it.
						AudioService.onPlaylistExpanded(toPlaylist);
					            		
				        Intent broadcastIntent = new Intent();
					    broadcastIntent.setAction("net.mivorio.dev260045.app515452.Radio131215.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
					    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = toPlaylist;						
						broadcastIntent.putExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.PLAYLIST_ID", toPlaylist.id);	
						broadcastManager.sendBroadcast(broadcastIntent);

						if(saveAfterExpanding)
						{
							// The save uses the new playlist and broadcasts its own PLAYLIST_SAVED
							// or ERROR result after PLAYLIST_EXPANDED.
							savePlaylist(toPlaylist, saveFilename);
						}
					}		
				} 
				else
				{
					failed = true;
				}

				if(failed)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, fromPlaylist != null ? fromPlaylist.id : null);
				}			
			} 
			else if ("net.mivorio.dev260045.app515452.Radio131215.PlaylistManager.action.SAVE".equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra("net.mivorio.dev260045.app515452.PlaylistManager.extra.FILENAME"));
			}
			else if ("net.mivorio.dev260045.app515452.Radio131215.PlaylistManager.action.CANCEL".equals(action)) {}
		}
	}
	
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
    	if(intent != null)
    	{
			String action = intent.getAction();	
	
			// IntentService hands intents to onHandleIntent one at a time, so CANCEL is caught
			// here on the main thread to reach work already in progress. The intent still goes to
			// super and later reaches onHandleIntent, which does nothing with it.
			if("net.mivorio.dev260045.app515452.Radio131215.PlaylistManager.action.CANCEL".equals(action))
			{
				this.cancelled = true;	
				
				if(this.loader != null)
		    	{
		    		this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;	
		    	}						
					
				if(this.builder != null)
				{
					this.builder.cancel();
				}	
						
				// Requests shutdown, which leads to onDestroy and its cancellation of the loader
				// and builder.
				stopSelf();
			}
    	}
    	return super.onStartCommand(intent, flags, startId);
    }	
}
