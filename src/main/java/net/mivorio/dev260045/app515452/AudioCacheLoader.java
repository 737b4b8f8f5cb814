/*
 * Loads an audio cache map for a filename extra on the IntentService worker thread, stores it with
 * AudioCacheService.putCache and reports the outcome as a local broadcast carrying the request's
 * extras. A cancel action arriving through onStartCommand, or destruction of the service, signals
 * the in-flight load through the shared volatile Cancellable.
 */
package net.mivorio.dev260045.app515452;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class AudioCacheLoader extends IntentService {
	/**
	 * Volatile because it is written on the worker thread and read from the main thread in
	 * onStartCommand and onDestroy.
	 */
	private volatile Cancellable cancellation;
	private static final String BROADCAST_LOADED = "net.mivorio.dev260045.app515452.AudioCacheLoader.broadcast.LOADED";
	private static final String BROADCAST_ERROR = "net.mivorio.dev260045.app515452.AudioCacheLoader.broadcast.ERROR";
	private static final String BROADCAST_FILE_NOT_FOUND = "net.mivorio.dev260045.app515452.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
	private static final String BROADCAST_CANCELLED = "net.mivorio.dev260045.app515452.AudioCacheLoader.broadcast.CANCELLED";
	
 	private static final String ACTION_CANCEL = "net.mivorio.dev260045.app515452.AudioCacheLoader.action.CANCEL";
	private static final String EXTRA_FILENAME = "net.mivorio.dev260045.app515452.extra.FILENAME";
    private LocalBroadcastManager broadcaster;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onCreate() {
    	super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
    	if (cancellation != null) {
    		cancellation.cancel();
    		cancellation = null;
    	}
    	super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
        String file = intent.getStringExtra(EXTRA_FILENAME);
        if (file != null && file.length() > 0) {
        	// A fresh signal per request, so cancelling affects only the load currently running.
        	final Cancellable signal = new CancellationSignal();
        	cancellation = signal;
			try {
				AudioCacheMap map = new AudioCacheMap(null);
				map.load(this, file, signal);
				// The load can return normally after cancellation, so the map is checked here and
				// never cached when cancelled.
				if (signal.isCanceled()) {
					Intent bi = new Intent();
					bi.setAction(BROADCAST_CANCELLED);
					bi.addCategory(Intent.CATEGORY_DEFAULT);
					if (intent != null) {
						// Extras are non-null here because the filename extra was read from them.
						bi.putExtras(intent.getExtras());
					}
					bi.putExtra(EXTRA_FILENAME, file);
					broadcaster.sendBroadcast(bi);
					return;
				}
				AudioCacheService.putCache(file, map);
				Intent bi = new Intent();
				bi.setAction(BROADCAST_LOADED);
				bi.addCategory(Intent.CATEGORY_DEFAULT);
				if (intent != null) {
					bi.putExtras(intent.getExtras());
				}
				broadcaster.sendBroadcast(bi);
				return;
			} catch (FileNotFoundException e) {
				Intent bi = new Intent();
				bi.setAction(BROADCAST_FILE_NOT_FOUND);
				bi.addCategory(Intent.CATEGORY_DEFAULT);
				if (intent != null) {
					bi.putExtras(intent.getExtras());
				}
				broadcaster.sendBroadcast(bi);
				return;
			} catch (IOException e) {
				// Falls through to the error broadcast below.
				e.printStackTrace();
			}
		} 
        
        // Reached for a missing or empty filename, or after an IOException.
        Intent bi = new Intent();
		bi.setAction(BROADCAST_ERROR);
		bi.addCategory(Intent.CATEGORY_DEFAULT);
		if (intent != null && intent.getExtras() != null) {
			bi.putExtras(intent.getExtras());
		}
		broadcaster.sendBroadcast(bi);
		return;
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// Runs on the main thread before the intent is queued, so a cancel can interrupt a
			// load already running on the worker.
			if (action != null && action.equals(ACTION_CANCEL)) {
				if (cancellation != null) {
					cancellation.cancel();
				}
				stopSelf();
			}
		}
    	return super.onStartCommand(intent, flags, startId);
	}
}
