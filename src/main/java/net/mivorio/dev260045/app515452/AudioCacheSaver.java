package net.mivorio.dev260045.app515452;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Saves the audio cache map registered under the FILENAME extra into that file on a worker thread,
 * and reports SAVED, CANCELLED or ERROR through local broadcasts, echoing the request extras.
 */
public class AudioCacheSaver extends IntentService {
    private static final String BROADCAST_SAVED = "net.mivorio.dev260045.app515452.AudioCacheSaver.broadcast.SAVED";
    private static final String BROADCAST_CANCELLED = "net.mivorio.dev260045.app515452.AudioCacheSaver.broadcast.CANCELLED";
    private static final String BROADCAST_ERROR = "net.mivorio.dev260045.app515452.AudioCacheSaver.broadcast.ERROR";
    private static final String EXTRA_FILENAME = "net.mivorio.dev260045.app515452.extra.FILENAME";

    private Cancellable cancellation;
    private LocalBroadcastManager broadcaster;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Started with startForegroundService, so every start goes to the foreground at once.
        startForeground(R.id.audio_cache_saver_notification, new NotificationCompat.Builder(this, "audio_cache")
                .setContentTitle(getString(R.string.status_saving_cache))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setShowWhen(false)
                .build());
        // The super call queues the intent for onHandleIntent on the worker thread.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // A save cut short leaves the old file and reports CANCELLED.
        if (cancellation != null) {
            cancellation.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String file = intent.getStringExtra(EXTRA_FILENAME);
        // null when no map is registered for this file. Then ERROR is reported and the file is not
        // touched.
        AudioCacheMap map = AudioCacheService.getCache(file);
        String action = BROADCAST_ERROR;
        if (map != null) {
            cancellation = new CancellationSignal();
            try {
                map.save(this, file, cancellation);
                // A save cancelled midway writes nothing, so CANCELLED means the file still holds
                // its previous records.
                action = cancellation.isCanceled() ? BROADCAST_CANCELLED : BROADCAST_SAVED;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent bi = new Intent(action);
        // With this category on the intent, a receiver's filter must list CATEGORY_DEFAULT to
        // match.
        bi.addCategory(Intent.CATEGORY_DEFAULT);
        // Every request extra is echoed, so a listener can match the broadcast to its request, for
        // example by file name.
        bi.putExtras(intent.getExtras());
        broadcaster.sendBroadcast(bi);
    }
}
