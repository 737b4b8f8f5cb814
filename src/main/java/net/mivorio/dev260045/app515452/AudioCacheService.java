/*
 * Runs an Android service that holds an in-memory map of cached audio items for one current cache
 * file, and hands loading, saving, downloading and per-file download updates to the
 * AudioCacheLoader, AudioCacheSaver, FileDownloader and AudioCacheUpdater services through
 * intents. Their local broadcasts come back to four inner receivers, which update the map,
 * re-announce results as AudioCache broadcasts, and release the foreground notification when no
 * downloads remain. A static table of maps keyed by cache filename lets a map outlive one service
 * instance and be found again by filename. The string guards savingFilename and loadingFilename,
 * the pendingDownloads set, the activeDownloads counter and the change/save timestamps are shared
 * state that every receiver reads and updates. onCreate must register the receivers before any
 * command runs; onDestroy unregisters them, saves the current map if it changed, and detaches its
 * listeners.
 */
package net.mivorio.dev260045.app515452;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheApi  {
    /**
     * Static table of maps keyed by cache filename, shared by every instance of the service. It
     * stays null until the first putCache, so getCache returns null until then. putCache creates
     * it as a ConcurrentHashMap.
     */
    private static Map<String, AudioCacheMap> caches;

    /**
     * Cache file that cacheMap belongs to. It starts empty, so the first switchFile takes the
     * merge path. Its value at request time is sent with each download as AUDIO_CACHE_FILENAME,
     * and the receivers compare it against that extra to decide whether a broadcast concerns the
     * current file.
     */
    private String currentFilename = "";
    /**
     * Filename of the save request in flight. saveCache drops a second request for the same name
     * until a SAVED, CANCELLED or ERROR broadcast for it resets this to empty. A request for
     * another name replaces it, and after that the earlier save's broadcasts no longer match and
     * are ignored.
     */
    private String savingFilename;
    /**
     * Filename of the plain load in flight, used the same way as savingFilename. Only loadFile
     * sets it. The loader receiver clears it on LOADED for the current file, on CANCELLED, and on
     * non-merge FILE_NOT_FOUND or ERROR.
     */
    private String loadingFilename;
    /**
     * A file to load once the running save ends. Each saver outcome loads it and resets it to
     * empty. loadFile also resets it when it loads that file directly, so the file is not loaded
     * twice.
     */
    private String pendingFilename = "";
    /**
     * Together with lastSaveTime, marks the map as changed by timestamp. It is set on each status
     * change and after each load or merge.
     */
    private long lastChangeTime;
    /**
     * Set only when a matching SAVED broadcast arrives, not when the save is requested. A change
     * made before that moment therefore counts as saved. Failed or cancelled saves leave it
     * unchanged, so the map stays marked as changed.
     */
    private long lastSaveTime;

    /**
     * Number of accepted download requests that have not finished yet. The service stays in the
     * foreground while it is above zero. Every decrement clamps it at 0, and the first decrement
     * that reaches zero triggers a save-if-changed and stopForeground.
     */
    private int activeDownloads;
    /**
     * Source URIs handed to FileDownloader or reported as DOWNLOADING. download uses it to skip
     * duplicates. Each removal puts it back to null when it becomes empty, so null means that
     * nothing is pending.
     */
    private Set<String> pendingDownloads;

    /**
     * When non-null, receives every status change after statusListener has broadcast it.
     */
    private AudioCacheApi.AudioCacheListener listener;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Package-visible and set in onCreate. Every broadcast helper and every receiver registration
     * goes through it, so none of them may run before onCreate.
     */
    LocalBroadcastManager broadcastManager;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Given to every map this service adopts. It turns a deletion outcome into a DELETED
     * broadcast, or into an ERROR broadcast whose message names the path that could not be
     * deleted.
     */
    private AudioCacheMap.FileDeleteListener fileDeleteListener = new AudioCacheMap.FileDeleteListener() {
        @Override
        public void onFileDeleted(String uri, String path, boolean success) {
            if (success) {
                broadcastDeleted(uri, path);
            } else {
                broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Map for currentFilename. setCurrentFile and the merge branch of the loader receiver replace
     * it, and onDestroy sets it to null, which is why the public accessors below check it for
     * null.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(fileDeleteListener);

   /**
     * Returns an active AudioCacheMap for the given file
     *
     * @param filename  Filename
     * @return The AudioCacheMap, or null if not found
     */
    public static AudioCacheMap getCache(String filename) {
        // A null or empty filename returns null without touching the table.
        if ((filename != null) && (filename.length() > 0) && (caches != null)) {
            return caches.get(filename);
        }
        return null;
    }

    /**
     * Stores an active AudioCacheMap for the given file
     *
     * @param filename  Filename
     * @param cache     The AudioCacheMap, or null to remove the stored one
     */
    public static void putCache(String filename, AudioCacheMap cache) {
        // An empty or null filename is ignored. A null cache removes the stored entry instead of
        // storing one.
        if ((filename != null) && (filename.length() > 0)) {
            if (caches == null) {
                caches = new ConcurrentHashMap<String, AudioCacheMap>();
            }
            if (caches != null) {
                if (cache != null) {
                    caches.put(filename, cache);
                } else {
                    caches.remove(filename);
                }
            }
        }
    }

    /**
     * Called when the download count reaches zero and in onDestroy. It requests a save of the
     * current map only if isChanged reports a change.
     */
    private void saveCurrentIfChanged() {
        if (isChanged()) {
            saveCache(currentFilename, cacheMap);
        }
    }

    /**
     * Writes a "notfound_" + filename flag into the private preferences file "AudioCacheService";
     * mergeFile reads this flag to skip the file. apply writes asynchronously. Nothing in this
     * class ever resets the flag.
     */
    private static void markNotFound(Context context, String filename) {
        if ((filename != null) && (filename.length() > 0)) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {

                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Stores the map in the static table under filename before starting the saver, so the map can
     * be found with getCache by the FILENAME extra of the intent. The saver is started through
     * ContextCompat.startForegroundService, which uses startForegroundService on API 26 and later.
     * A request for the filename already being saved is dropped.
     */
    private void saveCache(String filename, AudioCacheMap cache) {
        if ((filename != null) && (filename.length() > 0) && (cache != null) && (!filename.equals(savingFilename))) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            putCache(filename, cache); // Store existing cache
            intent.putExtra("net.mivorio.dev260045.app515452.extra.FILENAME", filename);
            savingFilename = filename;
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Set the current file for this instance.
     * Note: The file is only loaded if no cache exists for it yet; every subsequent operation is relative to this current file.
     *
     * @param filename  Cache key
     * @param merge     True if existing changes should be merged into the map for this new file
     */
    private void setCurrentFile(String filename, boolean merge) {
        AudioCacheMap cache = getCache(filename);
        if (cache == null) {
            // With no stored cache, a fresh map, holding any merged entries, becomes current right
            // away and is registered before the load is queued. The LOADED broadcast then finds it
            // through getCache.
            AudioCacheMap previous = cacheMap;
            cacheMap = new AudioCacheMap(fileDeleteListener); // We didn't have an existing cache for the current file, so create one
            cacheMap.statusListener = statusListener;
            if (merge && (previous != null)) {
                cacheMap.mergeFrom(previous);
            }
            putCache(filename, cacheMap);
            loadFile(filename);
        } else { // We have an existing cache for this file
            // Listeners are attached again because onDestroy of an earlier instance may have
            // detached them from a map that stayed in the static table.
            cache.fileDeleteListener = fileDeleteListener;
            cache.statusListener = statusListener;
            // Merges only when the stored map is a different object from the current one. The
            // current entries are copied into the stored map, which then becomes current.
            if (merge && (cacheMap != null) && (cache != cacheMap)) {
                cache.mergeFrom(cacheMap);
            }
            cacheMap = cache;
        }
        currentFilename = filename;
    }

    /**
     * Example: a status change at 5000 ms and a last SAVED at 4000 ms gives true; a later SAVED at
     * 6000 ms gives false until the next change.
     */
    private boolean isChanged() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Built once and reused for the foreground notification and for progress updates. It uses
     * channel id "audio_cache", which onCreate creates on API 26 and later. Callers set the
     * content text on each use.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))  // Title expanded
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download) // Icon collapsed
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Saves cacheMap under key whether or not key is currentFilename. switchFile relies on this to
     * save the outgoing map under its own name before the switch.
     */
    private void saveFile(String key) {
        saveCache(key, cacheMap);
    }

    /**
     * Creates the set lazily. Adding a URI that is already present has no effect.
     */
    private void addPendingDownload(String key) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<String>();
        }
        pendingDownloads.add(key);
    }

    /**
     * Queue a file to load.
     *
     * @param path  Filename without slash
     */
    final void loadFile(String path) {
        // A request for the file already loading is dropped. A plain startService is used here,
        // unlike saves. Clearing pendingFilename when it names this file stops the saver receiver
        // from queuing the same load again.
        if ((path != null) && (path.length() > 0) && (!path.equals(loadingFilename))) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("net.mivorio.dev260045.app515452.extra.FILENAME", path);
            loadingFilename = path;

            startService(intent);

            if (path.equals(pendingFilename)) {
                pendingFilename = "";
            }
        }
    }

    /**
     * Loads the given file in order to merge it into the current cache and delete it,
     * unless it was already marked as not found or is the current file.
     *
     * @param filename  Filename
     */
    public final void mergeFile(String filename) {
        // filename must be non-null. Files flagged as not found, and the current file, are
        // skipped. The loader is started with MERGE_AND_DELETE, and the merge branch of the loader
        // receiver handles the result. No in-flight guard applies here, so repeated calls start
        // repeated loads.
        if (filename.length() > 0) {
            boolean notFound = false;
            if (filename.length() > 0) {
                SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if (prefs != null) {
                    notFound = prefs.getBoolean("notfound_" + filename, false);
                }
            }
            if (!notFound && !filename.equals(currentFilename)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("net.mivorio.dev260045.app515452.extra.FILENAME", filename);
                intent.putExtra("net.mivorio.dev260045.app515452.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    /**
     * Makes the given file the current one, storing and saving the previous current file first.
     *
     * @param filename  Filename
     */
    public final void switchFile(String filename) {
        // filename must be non-null. Example: with currentFilename "" and two items already in the
        // map, switchFile("a") takes the merge branch: those items go into the map for "a",
        // nothing is saved, and if no map for "a" is stored, a load of "a" is queued. Once a
        // current file is set, switching stores and saves it, then moves on without merging.
        if (filename.length() > 0) {
            if (cacheMap != null) {
                if (filename.equals(currentFilename)) {
                    return;
                }
                if ((currentFilename == null) || (currentFilename.length() <= 0)) {
                    setCurrentFile(filename, true);
                    return;
                }
                putCache(currentFilename, cacheMap);
                saveFile(currentFilename);
            }
            // Also reached when cacheMap is null, in which case nothing is stored or saved first.
            setCurrentFile(filename, false);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Both managers are set first, because the channel setup and every receiver registration
        // below use them.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // From API 26 on, a channel must exist before a notification with id "audio_cache" can be
        // posted. This one has low importance and is hidden on the lock screen, with no badge,
        // lights or vibration.
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Attach this service instance's listener
        if ((cacheMap == null) || (cacheMap == AudioCacheMap.emptyMap)) {
            cacheMap = new AudioCacheMap(fileDeleteListener);
        }
        cacheMap.statusListener = statusListener;

        // Listen for progress and completion from FileDownloader
        if (downloaderReceiver == null) {
            // All receivers register with LocalBroadcastManager, so they only see broadcasts sent
            // within this process through the same manager, with the DEFAULT category.
            IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app515452.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("net.mivorio.dev260045.app515452.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("net.mivorio.dev260045.app515452.FileDownloader.broadcast.PROGRESS");
            filter.addAction("net.mivorio.dev260045.app515452.FileDownloader.broadcast.CANCELLED");
            filter.addAction("net.mivorio.dev260045.app515452.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        // Listen for completion from AudioCacheSaver
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app515452.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("net.mivorio.dev260045.app515452.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("net.mivorio.dev260045.app515452.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // Resetting the guard at registration means no stale filename blocks the first
                // save.
                savingFilename = "";
            }
        }

        if (loaderReceiver == null) {
            // Listen for completion from AudioCacheLoader
            IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app515452.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("net.mivorio.dev260045.app515452.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("net.mivorio.dev260045.app515452.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("net.mivorio.dev260045.app515452.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                // Likewise, no stale filename blocks the first load.
                loadingFilename = "";
            }
        }

        if (updaterReceiver == null) {
            // Listen for completion from AudioCacheUpdater
            IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app515452.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("net.mivorio.dev260045.app515452.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("net.mivorio.dev260045.app515452.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // The receivers are removed before the final save below. That save's SAVED broadcast
        // therefore reaches no receiver here, and resetting savingFilename first keeps saveCache
        // from dropping it as a duplicate.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }

        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }

        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Save the current file if it has changed, then detach the listeners
        saveCurrentIfChanged();

        // The map may stay in the static table after this instance is gone, so its listeners are
        // detached here. setCurrentFile and the merge branch of the loader receiver attach them
        // again.
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.fileDeleteListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // intent and its action must be non-null. Each command is picked by its exact action
        // string. START_NOT_STICKY means the system does not restart the service after a kill
        // unless intents are still pending.
        String action = intent.getAction();
        if (action.equals("net.mivorio.dev260045.app515452.AudioCache.action.START")) {
            // Nothing to do, just starts and waits for commands
        } else if (action.equals("net.mivorio.dev260045.app515452.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("net.mivorio.dev260045.app515452.extra.FILENAME");
            // An empty or missing FILENAME falls back to the current file. If both are empty,
            // saveCache ignores the request.
            if (((filename == null) || (filename.length() == 0)) && (currentFilename != null) && (currentFilename.length() > 0)) {
                filename = currentFilename;
            }
            // Optionally only save when the cache has changed since the last save
            if ((!intent.getBooleanExtra("net.mivorio.dev260045.app515452.extra.ONLY_IF_CHANGED", false)) || (isChanged())) {
                saveFile(filename);
            }
        } else if (action.equals("net.mivorio.dev260045.app515452.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("net.mivorio.dev260045.app515452.extra.FILENAME");
            if (((filename == null) || (filename.length() == 0)) && (currentFilename != null) && (currentFilename.length() > 0)) {
                filename = currentFilename;
            }
            loadFile(filename);
        } else if (action.equals("net.mivorio.dev260045.app515452.AudioCache.action.SET_ITEM")) {

        } else if (action.equals("net.mivorio.dev260045.app515452.AudioCache.action.DOWNLOAD")) {
            // A missing OVERWRITE or AUTOPLAY extra reads as false, and a missing AUTOPLAY_INTENT
            // as null.
            download(intent.getStringExtra("net.mivorio.dev260045.app515452.extra.FROM_URI"),
                    intent.getBooleanExtra("net.mivorio.dev260045.app515452.extra.OVERWRITE", false),
                    intent.getBooleanExtra("net.mivorio.dev260045.app515452.extra.AUTOPLAY", false),
                    (PendingIntent) intent.getParcelableExtra("net.mivorio.dev260045.app515452.extra.AUTOPLAY_INTENT"));
        } else if (action.equals("net.mivorio.dev260045.app515452.AudioCache.action.DELETE")) {
            deleteCachedFile(intent.getStringExtra("net.mivorio.dev260045.app515452.extra.FROM_URI"));
        }
        return Service.START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder around this instance. Returning true from onUnbind
        // asks Android to call onRebind when a client binds again.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Handles FileDownloader broadcasts. A broadcast is acted on when its AUDIO_CACHE_FILENAME is
     * the current file, or when the current map already holds the URI, even if the download was
     * started for another file.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename = intent.getStringExtra("net.mivorio.dev260045.app515452.extra.AUDIO_CACHE_FILENAME");
            boolean isCurrent = (filename != null) && (filename.equals(currentFilename));
            if ("net.mivorio.dev260045.app515452.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String uri = intent.getStringExtra("net.mivorio.dev260045.app515452.extra.FROM_URI");
                if ((uri != null) && (uri.length() > 0)) { // Valid key
                    if (isCurrent || (cacheMap.hasItem(uri))) {
                        String targetPath = intent.getStringExtra("net.mivorio.dev260045.app515452.extra.TO_PATH");
                        cacheMap.setStatus(uri, CacheItem.CacheState.DOWNLOADING);
                        // Recording the URI as pending here lets download() skip a second request
                        // for it while it is running.
                        addPendingDownload(uri);
                        broadcastDownloading(uri, targetPath);
                    }
                }
            } else if ("net.mivorio.dev260045.app515452.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String uri = intent.getStringExtra("net.mivorio.dev260045.app515452.extra.FROM_URI");
                boolean hasEntry = (uri != null) && (uri.length() > 0);
                if (hasEntry) { // Valid key
                    if (isCurrent || (cacheMap.hasItem(uri))) {
                        String targetPath = intent.getStringExtra("net.mivorio.dev260045.app515452.extra.TO_PATH");
                        // The downloaded flag is set before the status, so status listeners
                        // already see the item as downloaded.
                        cacheMap.setDownloaded(uri, true);
                        cacheMap.setStatus(uri, CacheItem.CacheState.DOWNLOADED);

                        // See if we need to autoplay
                        if (intent.getBooleanExtra("net.mivorio.dev260045.app515452.extra.AUTOPLAY", false)) {
                            // The autoplay PendingIntent is fired once the file is present. A
                            // cancelled PendingIntent is ignored.
                            PendingIntent pendingIntent = (PendingIntent) intent.getParcelableExtra("net.mivorio.dev260045.app515452.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }

                        // The decision is taken before the URI leaves the pending set, because
                        // isPendingDownload would return false afterwards.
                        boolean decrement = isCurrent || (isPendingDownload(uri));
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        // Sent before a possible save and stopForeground, so listeners hear of the
                        // file first.
                        broadcastDownloaded(uri, targetPath);
                        if (decrement) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrentIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // Not for the current file: let AudioCacheUpdater record the download in its own cache file
                    if (!isCurrent) {
                        String target = intent.getStringExtra("net.mivorio.dev260045.app515452.extra.TO_PATH");
                        if ((filename != null) && (filename.length() > 0) && (uri != null) && (uri.length() > 0) && (target != null) && (target.length() > 0)) {
                            Intent updateIntent = new Intent("net.mivorio.dev260045.app515452.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                updateIntent.putExtras(intent.getExtras());
                            }
                            updateIntent.putExtra("net.mivorio.dev260045.app515452.extra.AUDIO_CACHE_FILENAME", filename);
                            updateIntent.putExtra("net.mivorio.dev260045.app515452.extra.KEY", uri);
                            updateIntent.putExtra("net.mivorio.dev260045.app515452.extra.PATH", target);
                            ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                        }
                    }
                }
            } else if ("net.mivorio.dev260045.app515452.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String uri = intent.getStringExtra("net.mivorio.dev260045.app515452.extra.FROM_URI");
                if ((uri != null) && (uri.length() > 0)) { // Valid key
                    if (isCurrent || (cacheMap.hasItem(uri))) {
                        // Missing byte counts read as 0. Both are cast to int for the notification
                        // progress, with total as the maximum.
                        long sofar = intent.getLongExtra("net.mivorio.dev260045.app515452.extra.PROGRESS_BYTES", 0L);
                        long total = intent.getLongExtra("net.mivorio.dev260045.app515452.extra.TOTAL_BYTES", 0L);
                        String path = intent.getStringExtra("net.mivorio.dev260045.app515452.extra.TO_PATH");
                        path = (path != null) ? path : "";
                        // Show only the file name of the target path
                        String cleanPath = path;
                        // Example: "/data/a/b/track.mp3" gives "track.mp3". A backslash is
                        // searched only when there is no forward slash, and a path with neither is
                        // shown whole.
                        int slash = cleanPath.lastIndexOf('/');
                        if (slash < 0) {
                            slash = cleanPath.lastIndexOf('\\');
                        }
                        if (slash >= 0) {
                            cleanPath = cleanPath.substring(slash + 1); // Skip slash
                        }
                        Notification notification = getNotificationBuilder()
                                .setContentText(cleanPath)
                                .setProgress((int) total, (int) sofar, false)
                                .build();
                        // Uses the same id as startForeground, so this updates the foreground
                        // notification in place.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            } else if ("net.mivorio.dev260045.app515452.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("net.mivorio.dev260045.app515452.extra.FROM_URI");
                if ((uri != null) && (uri.length() > 0)) { // Valid key
                    if (isCurrent || cacheMap.hasItem(uri)) {
                        // Unlike DOWNLOADED, the URI leaves the pending set only when the counter
                        // is also decremented.
                        cacheMap.setStatus(uri, CacheItem.CacheState.CANCELLED);
                        boolean decrement = isCurrent || (isPendingDownload(uri));
                        if (decrement) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(uri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrentIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            } else if ("net.mivorio.dev260045.app515452.FileDownloader.broadcast.ERROR".equals(action)) {
                String filenameOrKey = intent.getStringExtra("net.mivorio.dev260045.app515452.extra.FROM_URI");
                if ((filenameOrKey != null) && (filenameOrKey.length() > 0)) { // Valid key
                    if (isCurrent || cacheMap.hasItem(filenameOrKey)) {
                        cacheMap.setStatus(filenameOrKey, CacheItem.CacheState.ERROR);
                        // A non-empty ERROR_MESSAGE goes out through the one-argument helper.
                        // Without one, the error carries an empty FILE extra.
                        String message = intent.getStringExtra("net.mivorio.dev260045.app515452.extra.ERROR_MESSAGE");
                        if ((message != null) && (message.length() > 0)) {
                            broadcastErrorMessage(message);
                        } else {
                            broadcastError();
                        }
                        boolean decrement = isCurrent || (isPendingDownload(filenameOrKey));
                        if (decrement) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(filenameOrKey);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrentIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader broadcasts. Merge-and-delete loads and plain loads of the current
     * file take separate paths, and results for other files are ignored.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.mivorio.dev260045.app515452.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("net.mivorio.dev260045.app515452.extra.FILENAME");
                if ((filename != null) && (filename.length() > 0)) {
                    if (intent.getBooleanExtra("net.mivorio.dev260045.app515452.extra.MERGE_AND_DELETE", false)) {
                        boolean merged = false;
                        // The merge only proceeds when a map for the loaded file is stored in the
                        // static table. Otherwise nothing changes and no LOADED broadcast is sent.
                        if ((filename != null) && (filename.length() > 0) && (!filename.equals(currentFilename))) {
                            AudioCacheMap cache = getCache(filename);
                            if (cache != null) {
                                if (cache != null) {
                                    cache.fileDeleteListener = fileDeleteListener;
                                    cache.statusListener = statusListener;
                                    if ((cache != cacheMap) && (cacheMap != null)) {
                                        // The current entries are merged into the loaded map,
                                        // which becomes current and is stored under
                                        // currentFilename. The loaded file's own name is removed
                                        // from the table below.
                                        cache.mergeFrom(cacheMap);
                                    }
                                    cacheMap = cache;
                                    putCache(currentFilename, cacheMap);
                                }
                                // Now delete the merged cache file, if one exists
                                File file = getFileStreamPath(filename);
                                final String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                                        @Override
                                        public void onResult(boolean result) {
                                        }
                                    });
                                    task.execute(path);
                                }
                                // The file is flagged as not found, so later mergeFile calls skip
                                // it whether or not the delete succeeds.
                                markNotFound(AudioCacheService.this, filename);
                                if ((filename != null) && (filename.length() > 0) && (caches != null)) {
                                    caches.remove(filename);
                                }
                                merged = true;
                            }
                        }

                        if (merged) {
                            // Marking the map as changed makes the next save-if-changed write the
                            // merged entries.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else if (filename.equals(currentFilename)) {
                        AudioCacheService.this.setCurrentFile(filename, true);

                        if (filename.equals(pendingFilename)) {
                            pendingFilename = "";
                        }

                        // A completed load counts as a change, so isChanged stays true until the
                        // next successful save.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loadingFilename = "";
                    }
                }
            } else if ("net.mivorio.dev260045.app515452.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("net.mivorio.dev260045.app515452.extra.FILENAME");
                // Only the load this service is waiting for is reported; other cancellations are
                // ignored.
                if ((filename != null) && (filename.equals(loadingFilename))) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            } else if ("net.mivorio.dev260045.app515452.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("net.mivorio.dev260045.app515452.extra.FILENAME");
                // A missing merge source is flagged so that mergeFile stops requesting it. A
                // missing plain load is reported as an error only when it is the one in flight.
                if (intent.getBooleanExtra("net.mivorio.dev260045.app515452.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, filename);
                } else if ((filename != null) && (filename.equals(loadingFilename))) {
                    broadcastError();
                    loadingFilename = "";
                }
            } else if ("net.mivorio.dev260045.app515452.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("net.mivorio.dev260045.app515452.extra.FILENAME");
                // Errors from merge-and-delete loads are not reported.
                if (!intent.getBooleanExtra("net.mivorio.dev260045.app515452.extra.MERGE_AND_DELETE", false)) {
                    if ((filename != null) && (filename.equals(loadingFilename))) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheSaver broadcasts. Only an outcome for savingFilename counts; a superseded
     * save is ignored. Each of the three outcomes resets the guard and starts any pending load,
     * but only SAVED advances lastSaveTime.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.mivorio.dev260045.app515452.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("net.mivorio.dev260045.app515452.extra.FILENAME");
                if ((filename != null) && (filename.equals(savingFilename))) {
                    lastSaveTime = System.currentTimeMillis();
                    broadcastSaved(filename);
                    savingFilename = "";
                    if ((pendingFilename != null) && (pendingFilename.length() > 0)) {
                        loadFile(pendingFilename);
                        pendingFilename = "";
                    }
                }
            } else if ("net.mivorio.dev260045.app515452.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("net.mivorio.dev260045.app515452.extra.FILENAME");
                if ((filename != null) && (filename.equals(savingFilename))) {
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if ((pendingFilename != null) && (pendingFilename.length() > 0)) {
                        loadFile(pendingFilename);
                        pendingFilename = "";
                    }
                }
            } else if ("net.mivorio.dev260045.app515452.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("net.mivorio.dev260045.app515452.extra.FILENAME");
                if ((filename != null) && (filename.equals(savingFilename))) {
                    broadcastError();
                    savingFilename = "";
                    if ((pendingFilename != null) && (pendingFilename.length() > 0)) {
                        loadFile(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Attached to every map this service adopts. Any change marks the map as changed, then a
     * STATUS_CHANGE broadcast carries the enum name of the status and the first argument in the
     * FILE extra, and the same call goes to listener if one is set.
     */
    private AudioCacheApi.AudioCacheListener statusListener = new AudioCacheApi.AudioCacheListener() {
        @Override
        public void onStatusChanged(String filename, CacheItem.CacheState status) {
            lastChangeTime = System.currentTimeMillis(); // Any status update marks the cache as changed
            Intent intent =  new Intent();
            intent.setAction("net.mivorio.dev260045.app515452.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("net.mivorio.dev260045.app515452.extra.STATUS", status.name());
            intent.putExtra("net.mivorio.dev260045.app515452.extra.FILE", filename);
            broadcastManager.sendBroadcast(intent);
            if (listener != null) {
                listener.onStatusChanged(filename, status);
            }
        }
    };

    /**
     * Passes progress to the map without touching the counters or the notification.
     */
    @Override
    public void setProgress2(String uri, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(uri, progress);
        }
    }

    @Override
    public boolean downloadFile(String uri) {
        // A plain request: no overwrite, no autoplay and no PendingIntent.
        return download(uri, false, false, null);
    }

    final boolean isPendingDownload(String uri) {
        // Null-safe: a null set or a null URI gives false.
        return (pendingDownloads != null) && (uri != null) && (pendingDownloads.contains(uri));
    }

    /**
     * All AudioCache broadcasts carry the DEFAULT category, so listeners need a filter with that
     * category to receive them.
     */
    void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("net.mivorio.dev260045.app515452.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("net.mivorio.dev260045.app515452.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("net.mivorio.dev260045.app515452.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("net.mivorio.dev260045.app515452.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("net.mivorio.dev260045.app515452.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("net.mivorio.dev260045.app515452.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("net.mivorio.dev260045.app515452.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("net.mivorio.dev260045.app515452.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Unlike the one-argument form, this puts the message in ERROR_MESSAGE and the key in FILE.
     */
    void broadcastErrorMessage(String filename, String msg) {
        Intent intent = new Intent();
        intent.setAction("net.mivorio.dev260045.app515452.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("net.mivorio.dev260045.app515452.extra.ERROR_MESSAGE", msg);
        intent.putExtra("net.mivorio.dev260045.app515452.extra.FILE", filename);
        broadcastManager.sendBroadcast(intent);
    }

    void broadcastErrorMessage(String msg) {
        // The message is sent in the FILE extra
        Intent intent = new Intent();
        intent.setAction("net.mivorio.dev260045.app515452.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("net.mivorio.dev260045.app515452.extra.FILE", msg);
        broadcastManager.sendBroadcast(intent);
    }

    void broadcastDownloading(String uri, String targetPath) {
        Intent intent = new Intent();
        intent.setAction("net.mivorio.dev260045.app515452.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("net.mivorio.dev260045.app515452.extra.FROM_URI", uri);
        intent.putExtra("net.mivorio.dev260045.app515452.extra.TO_PATH", targetPath);
        broadcastManager.sendBroadcast(intent);
    }

    void broadcastDownloaded(String uri, String targetPath) {
        Intent intent = new Intent();
        intent.setAction("net.mivorio.dev260045.app515452.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("net.mivorio.dev260045.app515452.extra.FROM_URI", uri);
        intent.putExtra("net.mivorio.dev260045.app515452.extra.TO_PATH", targetPath);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String uri, String targetPath) {
        Intent intent = new Intent();
        intent.setAction("net.mivorio.dev260045.app515452.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("net.mivorio.dev260045.app515452.extra.FROM_URI", uri);
        intent.putExtra("net.mivorio.dev260045.app515452.extra.TO_PATH", targetPath);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public String getCachePath(String uri) {
        // With no map, the result is an empty path rather than null.
        return (cacheMap != null) ? cacheMap.getPath(uri) : "";
    }

    @Override
    public boolean hasItem(String src) {
        return (cacheMap != null) ? cacheMap.hasItem(src) : false;
    }

    @Override
    public boolean isCached(String src) {
        return (cacheMap != null) ? cacheMap.isCached(src) : false;
    }

    @Override
    public void setDownloaded(String src, boolean downloaded) {
        if (cacheMap != null) {
            cacheMap.setDownloaded(src, downloaded);
        }
    }

    @Override
    public void setStatus(String src, CacheItem.CacheState status) {
        if (cacheMap != null) {
            cacheMap.setStatus(src, status);
        }
    }

    @Override
    public CacheItem getItem(String src) {
        // With no map, this returns CacheItem.empty() rather than null.
        return (cacheMap != null) ? cacheMap.getItem(src) : CacheItem.empty();
    }

    @Override
    public boolean download(String filename, boolean overwrite, boolean autoplay, PendingIntent intent) {
        // Check if we are already queued and downloading this source item...
        if (isPendingDownload(filename)) {
            return true; // Return true because it is already queued or downloading
        }

        // Immediately show a temp notification and prepare for queuing, even before we look at cache status...
        Notification notification = getNotificationBuilder()
                .setContentText("")
                .build();

        // The counter goes up before any cache or network check, so every accepted request must
        // be matched by one decrement, at once for an entry already in cache or later from a
        // DOWNLOADED, CANCELLED or ERROR broadcast. Only
        // when the count reaches zero does a receiver save the cache and leave the foreground.
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);

        if ((cacheMap != null) && (filename != null) && (filename.length() > 0)) {

            if (!overwrite) {
                // A cache hit requires both the cached flag and a file that exists. A cached entry
                // whose file is gone falls through to a new download.
                if (cacheMap.isCached(filename)) {
                    String targetPath = cacheMap.getPath(filename);
                    File file = new File(targetPath);
                    if (file.exists()) {
                        cacheMap.setStatus(filename, CacheItem.CacheState.READY);
                        Intent broadcast = new Intent();
                        broadcast.setAction("net.mivorio.dev260045.app515452.AudioCache.broadcast.ALREADY_IN_CACHE");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra("net.mivorio.dev260045.app515452.extra.FROM_URI", filename);
                        broadcast.putExtra("net.mivorio.dev260045.app515452.extra.TO_PATH", targetPath);

                        broadcastManager.sendBroadcast(broadcast);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentIfChanged();
                            stopForeground(true);
                        }
                        return true;
                    }
                }
            }
            // When offline, nothing is queued and false is returned.
            if (NetworkUtils.isOnline()) {
                // File doesn't exist, now we have to start the download service
                cacheMap.setStatus(filename, CacheItem.CacheState.QUEUED);
                File dir = new File(cacheMap.getDirectory());
                // The cache directory is created before the target path is built. The result of
                // mkdirs is not checked.
                dir.mkdirs();

                String targetPath = cacheMap.createPath(filename);
                // The target path is stored in the map, and the downloader receives it read back
                // through getPath.
                cacheMap.setPath(filename, targetPath);
                Intent downloadIntent = new Intent(this, FileDownloader.class);
                downloadIntent.putExtra("net.mivorio.dev260045.app515452.extra.FROM_URI", filename);
                downloadIntent.putExtra("net.mivorio.dev260045.app515452.extra.TO_PATH", cacheMap.getPath(filename));
                downloadIntent.putExtra("net.mivorio.dev260045.app515452.extra.ACCEPT_HEADER", "audio/*");
                downloadIntent.putExtra("net.mivorio.dev260045.app515452.extra.AUTOPLAY", autoplay);

                // The cache file at request time goes with the download, so later broadcasts can
                // be matched against currentFilename even after a file switch.
                downloadIntent.putExtra("net.mivorio.dev260045.app515452.extra.AUDIO_CACHE_FILENAME", currentFilename);
                downloadIntent.putExtra("net.mivorio.dev260045.app515452.extra.TIMESTAMP", System.currentTimeMillis());
                if (intent != null) {
                    downloadIntent.putExtra("net.mivorio.dev260045.app515452.extra.AUTOPLAY_INTENT", intent);
                }

                // FileDownloader is always told not to overwrite. The overwrite argument only
                // decides whether the cache check above is skipped.
                downloadIntent.putExtra("net.mivorio.dev260045.app515452.extra.OVERWRITE", false);

                // Content types that are not accepted as audio
                String[] blacklisted = new String[]{"text/html"};

                // null entries are dropped. The list must be an ArrayList because
                // putStringArrayListExtra requires one.
                ArrayList<String> mimeTypes = new ArrayList<String>();
                for (String type : blacklisted) {
                    if (type != null) {
                        mimeTypes.add(type);
                    }
                }

                downloadIntent.putStringArrayListExtra("net.mivorio.dev260045.app515452.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);

                startService(downloadIntent);
                // Added after the service start. The DOWNLOADING broadcast adds it again, which
                // has no effect on a set.
                addPendingDownload(filename);

                return true;
            }
        }

        return false;
    }

    /**
     * Asks FileDownloader to cancel the download of the given source if it is queued or downloading.
     *
     * @param uri  Source URI
     */
    public final void cancelDownload(String uri) {
        // Only QUEUED or DOWNLOADING items are cancelled. FileDownloader answers with a CANCELLED
        // broadcast, which FileDownloaderReceiver uses to set the status and release the counter.
        if ((cacheMap != null) && (uri != null) && (uri.length() > 0)) {
            CacheItem.CacheState status = cacheMap.getActiveStatus(uri);
            if ((status == CacheItem.CacheState.QUEUED) || (status == CacheItem.CacheState.DOWNLOADING)) {
                Intent intent = new Intent("net.mivorio.dev260045.app515452.FileDownloader.action.CANCEL", null,
                        getApplicationContext(), FileDownloader.class);
                intent.putExtra("net.mivorio.dev260045.app515452.extra.FROM_URI", uri);
                intent.putExtra("net.mivorio.dev260045.app515452.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("net.mivorio.dev260045.app515452.extra.AUDIO_CACHE_FILENAME", currentFilename);
                startService(intent);
            }
        }
    }

    public final boolean deleteCachedFile(String filename) {
        // Returns false when there is no map, the key is empty, the device is offline, or the item
        // is not cached.
        if ((cacheMap != null) && (filename != null) && (filename.length() > 0) && (NetworkUtils.isOnline())) {
            boolean isInCache = cacheMap.isCached(filename);
            if (isInCache) {
                final String path = cacheMap.getPath(filename);
                final String key = filename;
                if ((path != null) && (path.length() > 0)) {
                    File cacheFile = new File(path);
                    if (cacheFile.exists()) {
                        // The callback runs after the delete finishes and updates whatever map
                        // cacheMap refers to at that time, then broadcasts DELETED or an error
                        // that names the path.
                        FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                            @Override
                            public void onResult(boolean result) {
                                if (result) {
                                    cacheMap.setDownloaded(filename, false);
                                    cacheMap.setStatus(filename, CacheItem.CacheState.READY);
                                    broadcastDeleted(filename, path);
                                } else {
                                    broadcastErrorMessage(filename, getString(R.string.unable_to_delete_file, path));
                                }
                            }
                        });
                        task.execute(path);
                        return true;
                    } else {
                        // With no file on disk, the item is reset at once and true is still
                        // returned. The same holds for an empty path, which skips both resets.
                        cacheMap.setDownloaded(key, false);
                        cacheMap.setStatus(key, CacheItem.CacheState.READY);
                    }
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Handles AudioCacheUpdater outcomes for downloads forwarded for another cache file. Only a
     * key still in the pending set releases the counter. SAVED always re-broadcasts DOWNLOADED,
     * and CANCELLED and ERROR send nothing.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.mivorio.dev260045.app515452.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("net.mivorio.dev260045.app515452.extra.KEY");
                if ((key != null) && (key.length() > 0)) {
                    String path = intent.getStringExtra("net.mivorio.dev260045.app515452.extra.PATH");
                    // See if we need to autoplay
                    if (intent.getBooleanExtra("net.mivorio.dev260045.app515452.extra.AUTOPLAY", false)) {
                        PendingIntent pendingIntent = (PendingIntent) intent.getParcelableExtra("net.mivorio.dev260045.app515452.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    if (isPendingDownload(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        // The download was already released elsewhere, so listeners are still told
                        // that it finished, but the counter is left unchanged.
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("net.mivorio.dev260045.app515452.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("net.mivorio.dev260045.app515452.extra.KEY");
                if ((key != null) && (key.length() > 0)) {
                    if (isPendingDownload(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("net.mivorio.dev260045.app515452.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("net.mivorio.dev260045.app515452.extra.KEY");
                if ((key != null) && (key.length() > 0)) {
                    if (isPendingDownload(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }
}
