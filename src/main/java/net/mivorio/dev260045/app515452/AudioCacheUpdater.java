package net.mivorio.dev260045.app515452;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download (KEY, PATH) in a cache file other than the service's current one
 * (AUDIO_CACHE_FILENAME): in the map registered for that file if there is one, else in the file
 * alone. Reports SAVED, CANCELLED or ERROR through local broadcasts, echoing the request extras.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String BROADCAST_SAVED = "net.mivorio.dev260045.app515452.AudioCacheUpdater.broadcast.SAVED";
    private static final String BROADCAST_CANCELLED = "net.mivorio.dev260045.app515452.AudioCacheUpdater.broadcast.CANCELLED";
    private static final String BROADCAST_ERROR = "net.mivorio.dev260045.app515452.AudioCacheUpdater.broadcast.ERROR";
    private static final String EXTRA_AUDIO_CACHE_FILENAME = "net.mivorio.dev260045.app515452.extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_KEY = "net.mivorio.dev260045.app515452.extra.KEY";
    private static final String EXTRA_PATH = "net.mivorio.dev260045.app515452.extra.PATH";

    private Cancellable cancellation;
    private LocalBroadcastManager broadcaster;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Started with startForegroundService, so every start goes to the foreground at once.
        startForeground(R.id.audio_cache_updater_notification, new NotificationCompat.Builder(this, "audio_cache")
                .setContentTitle(getString(R.string.status_saving_cache))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setShowWhen(false)
                .build());
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        if (cancellation != null) {
            cancellation.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String file = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(EXTRA_KEY);
        // A new signal for each request, made before the load, so a cancel also stops the loading.
        cancellation = new CancellationSignal();
        String action = BROADCAST_ERROR;
        try {
            AudioCacheMap map = AudioCacheService.getCache(file);
            // No map is registered for this file, so a private one is read from it. The service's
            // own maps stay untouched.
            if (map == null) {
                map = new AudioCacheMap(null);
                try {
                    map.load(this, file, cancellation);
                } catch (FileNotFoundException e) {
                    // No file yet: it starts with this record.
                }
            }
            // Each setter creates or updates the record. On a registered map, each change also
            // reaches that map's statusListener.
            map.setPath(key, intent.getStringExtra(EXTRA_PATH));
            map.setDownloaded(key, true);
            map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
            // A cancelled load or save writes nothing, so a part-read map never replaces the file.
            map.save(this, file, cancellation);
            action = cancellation.isCanceled() ? BROADCAST_CANCELLED : BROADCAST_SAVED;
        } catch (IOException e) {
            e.printStackTrace();
        }
        Intent bi = new Intent(action);
        // With this category, a receiver's filter must list CATEGORY_DEFAULT to match.
        bi.addCategory(Intent.CATEGORY_DEFAULT);
        // Every request extra is echoed, so a listener can tell which key and file the result is
        // for.
        bi.putExtras(intent.getExtras());
        broadcaster.sendBroadcast(bi);
    }
}
