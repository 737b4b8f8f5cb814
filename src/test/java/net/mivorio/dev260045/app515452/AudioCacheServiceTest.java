/*
 * Runs the audio cache service and its helper services under Robolectric against a local HTTP
 * server, checking their broadcasts, cache states, files and notifications. Each test starts the
 * cache service, sends it a command intent, then pulls the intent that service started for a
 * helper (downloader, saver, loader or updater) from the shadow application's queue and runs that
 * helper by hand. Worker threads report back through local broadcasts posted to the main looper,
 * so `waitFor` idles that looper until a condition holds. Broadcasts land in one shared list that
 * `received` and `count` search, and `tearDown` destroys every started service and clears every
 * cache file name used.
 */
package net.mivorio.dev260045.app515452;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** The audio cache service with its downloader, loader, saver and updater, as the system runs them. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefix shared by every action and extra name the services use; `ACTIONS` and the lookups
     * below only hold the suffixes.
     */
    private static final String P = "net.mivorio.dev260045.app515452.";
    /**
     * The broadcast actions the collector listens for; a broadcast whose suffix is not listed
     * never reaches `broadcasts`, so `received` and `count` cannot see it.
     */
    private static final String[] ACTIONS = {
            "AudioCache.broadcast.DOWNLOADED", "AudioCache.broadcast.ERROR", "AudioCache.broadcast.DELETED",
            "AudioCache.broadcast.SAVED", "AudioCache.broadcast.LOADED", "AudioCache.broadcast.STATUS_CHANGE",
            "FileDownloader.broadcast.CANCELLED", "FileDownloader.broadcast.DOWNLOADED", "AudioCacheLoader.broadcast.LOADED"};

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every collected broadcast in arrival order; `received` returns the last match and `count`
     * counts all matches.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private final BroadcastReceiver collector = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };
    /**
     * Every controller that `start` built, so `tearDown` can destroy them all; a test that
     * destroys one itself removes it to avoid a second destroy.
     */
    private final List<ServiceController<? extends Service>> services = new ArrayList<>();
    /**
     * Cache file names used by a test, so `tearDown` can drop their entries from the static
     * registry.
     */
    private final List<String> cacheFiles = new ArrayList<>();
    /**
     * Payload the server sends for every path; at 30000 bytes the slow path stalls after 15000.
     */
    private final byte[] body = new byte[30000];
    /**
     * Counted down by the server once half of a slow response is written, so a test knows the
     * download is under way.
     */
    private final CountDownLatch stalled = new CountDownLatch(1);
    /**
     * Holds back the second half of a slow response until the test, or `tearDown`, counts it down.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * Notification snapshots taken on each progress broadcast; the last one reflects the final
     * progress.
     */
    private final List<Notification> progress = new ArrayList<>();
    /** Registered after the service's own receiver, so it sees the notification just updated. */
    private final BroadcastReceiver progressWatcher = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Reads the download notification as it stands when the progress broadcast arrives,
            // not as it ends up.
            progress.add(shadowOf(app.getSystemService(NotificationManager.class)).getNotification(R.id.audio_download_notification));
        }
    };
    private HttpServer server;
    private int startId;

    @Before
    public void setUp() throws IOException {
        // A fixed seed gives the same bytes on every run, so a failing content comparison can be
        // reproduced.
        new Random(5).nextBytes(body);
        // Port 0 lets the system choose a free port; `url` reads the chosen port back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A cached pool serves each request on its own thread, so a stalled slow response does not
        // block other requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Paths ending in `.html` are served as a web page; every other path is served as
            // audio.
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
            // The length is declared before writing, so the client sees the full 30000 bytes as
            // expected even while a slow response is stalled.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                if (path.startsWith("/slow")) {
                    // Half the file, then nothing until the test lets the rest go.
                    out.write(body, 0, body.length / 2);
                    out.flush();
                    stalled.countDown();
                    // Waits at most ten seconds, so the handler thread ends even if a test never
                    // releases it.
                    release.await(10, TimeUnit.SECONDS);
                    out.write(body, body.length / 2, body.length - body.length / 2);
                } else {
                    out.write(body);
                }
            } catch (InterruptedException e) {
                // The exchange handler may only throw `IOException`, so an interrupt while stalled
                // is wrapped in one.
                throw new IOException(e);
            }
        });
        server.start();
        IntentFilter filter = new IntentFilter();
        for (String action : ACTIONS) {
            filter.addAction(P + action);
        }
        // An intent matches a filter only if the filter holds all the intent's categories, so
        // broadcasts sent with the default category need it here.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(collector, filter);
    }

    @After
    public void tearDown() {
        // Frees any handler still stalled on a slow path before the server stops.
        release.countDown();
        server.stop(0);
        LocalBroadcastManager.getInstance(app).unregisterReceiver(collector);
        LocalBroadcastManager.getInstance(app).unregisterReceiver(progressWatcher);
        // Receivers of live services would hear the next test's broadcasts, and the cache
        // registry is static.
        for (ServiceController<? extends Service> service : services) {
            service.destroy();
        }
        for (String file : cacheFiles) {
            // Setting each used name to null drops its map, so the next test cannot find records
            // left from this one.
            AudioCacheService.putCache(file, null);
        }
    }

    @Test
    public void downloadIntentFetchesTheFileIntoTheCacheWithAProgressNotification() throws Exception {
        ServiceController<AudioCacheService> controller = startCache();
        AudioCacheService cache = controller.get();
        String uri = url("/track.mp3");
        IntentFilter filter = new IntentFilter(P + "FileDownloader.broadcast.PROGRESS");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered only now, after the cache service was created, so it runs after the service's
        // own progress receiver.
        LocalBroadcastManager.getInstance(app).registerReceiver(progressWatcher, filter);

        // The download command puts the service in the foreground and queues the track; the
        // downloader has not run yet.
        command(controller, download(uri));
        assertNotNull(shadowOf(cache).getLastForegroundNotification());
        assertEquals(CacheItem.CacheState.QUEUED, cache.getItem(uri).state);
        // The cache service asked for a downloader start; taking that intent from the queue and
        // running it begins the real fetch from the local server.
        start(FileDownloader.class, next(FileDownloader.class));
        waitFor(() -> received("AudioCache.broadcast.DOWNLOADED") != null);

        assertTrue(cache.isCached(uri));
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getItem(uri).state);
        assertEquals(cache.getCachePath(uri), received("AudioCache.broadcast.DOWNLOADED").getStringExtra(P + "extra.TO_PATH"));
        assertArrayEquals(body, Files.readAllBytes(new File(cache.getCachePath(uri)).toPath()));
        // The last progress snapshot must show all 30000 of 30000 bytes and name the saved file as
        // its text.
        Notification last = progress.get(progress.size() - 1);
        assertEquals(body.length, last.extras.getInt(Notification.EXTRA_PROGRESS));
        assertEquals(body.length, last.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        assertEquals(new File(cache.getCachePath(uri)).getName(), last.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertTrue(shadowOf(cache).isForegroundStopped());

        // Asked again, the cached file is used and the service leaves the foreground at once.
        command(controller, download(uri));
        // The second request finds the file already cached, so the item goes to READY without
        // another download.
        assertEquals(CacheItem.CacheState.READY, cache.getItem(uri).state);
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void cancelledDownloadLeavesNoFileAndEndsCancelled() throws Exception {
        ServiceController<AudioCacheService> controller = startCache();
        AudioCacheService cache = controller.get();
        String uri = url("/slow.mp3");
        command(controller, download(uri));
        ServiceController<FileDownloader> downloader = start(FileDownloader.class, next(FileDownloader.class));
        assertTrue(stalled.await(10, TimeUnit.SECONDS));
        // The server has sent half the body, but the state may not have changed yet, so the looper
        // is run until DOWNLOADING shows.
        waitFor(() -> cache.getItem(uri).state == CacheItem.CacheState.DOWNLOADING);

        cache.cancelDownload(uri);
        // Cancelling started the downloader again with a cancel intent; delivering it makes the
        // downloader stop itself.
        downloader.withIntent(next(FileDownloader.class)).startCommand(0, ++startId);
        assertTrue(shadowOf(downloader.get()).isStoppedBySelf());
        // What the system does after stopSelf; the copy loop then stops once data comes again.
        downloader.destroy();
        release.countDown();
        // The test expects the cancel broadcast twice before it checks the end state.
        waitFor(() -> count("FileDownloader.broadcast.CANCELLED") == 2);

        assertEquals(CacheItem.CacheState.CANCELLED, cache.getItem(uri).state);
        assertFalse(cache.isCached(uri));
        // A partially written file must not be left at the cache path.
        assertFalse(new File(cache.getCachePath(uri)).exists());
        assertEquals("CANCELLED", lastStatus());
        assertNull(received("AudioCache.broadcast.DOWNLOADED"));
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void failedDownloadsEndInErrorAndTheServiceLeavesTheForegroundAfterTheLast() throws Exception {
        ServiceController<AudioCacheService> controller = startCache();
        AudioCacheService cache = controller.get();
        // Starting and stopping a server leaves a port number that nothing listens on, so the
        // first download fails to connect.
        HttpServer gone = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        String goneUri = "http://127.0.0.1:" + gone.getAddress().getPort() + "/track.mp3";
        gone.start();
        gone.stop(0);
        // Has no scheme, so the second download fails while the URL is parsed rather than while
        // connecting.
        String badUri = "not a url";
        command(controller, download(goneUri));
        command(controller, download(badUri));
        // Both downloader starts are taken from the queue before either runs, so the two failures
        // can be delivered one at a time.
        Intent first = next(FileDownloader.class);
        Intent second = next(FileDownloader.class);

        ServiceController<FileDownloader> downloader = start(FileDownloader.class, first);
        waitFor(() -> count("AudioCache.broadcast.ERROR") == 1);
        assertEquals(CacheItem.CacheState.ERROR, cache.getItem(goneUri).state);
        // The foreground stays while the second download is still pending after the first error.
        assertFalse(shadowOf(cache).isForegroundStopped());

        downloader.withIntent(second).startCommand(0, ++startId);
        waitFor(() -> count("AudioCache.broadcast.ERROR") == 2);
        assertEquals(CacheItem.CacheState.ERROR, cache.getItem(badUri).state);
        // `java.net.URL` rejects a string without a scheme with a message containing "no
        // protocol", and the error broadcast carries that text.
        assertTrue(received("AudioCache.broadcast.ERROR").getStringExtra(P + "extra.FILE").contains("no protocol"));
        assertFalse(new File(cache.getCachePath(goneUri)).exists());
        // Only after the last pending download has failed does the service leave the foreground.
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void anHtmlPageIsNotTakenForTheTrack() throws Exception {
        ServiceController<AudioCacheService> controller = startCache();
        AudioCacheService cache = controller.get();
        // The server answers this path with a `text/html` content type, which the downloader must
        // refuse.
        String uri = url("/episode.html");
        command(controller, download(uri));
        start(FileDownloader.class, next(FileDownloader.class));
        waitFor(() -> received("AudioCache.broadcast.ERROR") != null);

        assertEquals("Unacceptable content-type.", received("AudioCache.broadcast.ERROR").getStringExtra(P + "extra.FILE"));
        assertEquals(CacheItem.CacheState.ERROR, cache.getItem(uri).state);
        assertFalse(new File(cache.getCachePath(uri)).exists());
    }

    @Test
    public void savedCacheLoadsBackInANewServiceInstance() throws Exception {
        // Registered in `cacheFiles`, so `tearDown` drops this name from the static registry.
        String file = cacheFile("saved_cache.dat");
        ServiceController<AudioCacheService> first = startCache();
        AudioCacheService cache = first.get();
        cache.setDownloaded("http://a/1.mp3", true);
        cache.setStatus("http://a/1.mp3", CacheItem.CacheState.DOWNLOADED);
        // The progress value comes back as the item's `position` after loading, which checks that
        // it was saved.
        cache.setProgress2("http://a/1.mp3", 4200);
        cache.setStatus("http://a/2.mp3", CacheItem.CacheState.QUEUED);
        command(first, new Intent(P + "AudioCache.action.SAVE_CACHE").putExtra(P + "extra.FILENAME", file));
        // The save command started a saver; running it writes the file and broadcasts SAVED.
        ServiceController<AudioCacheSaver> saver = start(AudioCacheSaver.class, next(AudioCacheSaver.class));
        waitFor(() -> received("AudioCache.broadcast.SAVED") != null);
        assertNotNull(shadowOf(saver.get()).getLastForegroundNotification());
        first.destroy();
        // Already destroyed here, so it is taken out of the list `tearDown` destroys.
        services.remove(first);
        // The registry outlives the instance: drop the map, so the items can only come from the file.
        AudioCacheService.putCache(file, null);

        ServiceController<AudioCacheService> second = startCache();
        command(second, new Intent(P + "AudioCache.action.LOAD_CACHE").putExtra(P + "extra.FILENAME", file));
        // The load command started a loader; its LOADED broadcast means the file has been read.
        start(AudioCacheLoader.class, next(AudioCacheLoader.class));
        waitFor(() -> received("AudioCacheLoader.broadcast.LOADED") != null);
        AudioCacheService loaded = second.get();
        // Switching to the loaded file makes the checks below read from that file's map.
        loaded.switchFile(file);

        assertTrue(loaded.isCached("http://a/1.mp3"));
        assertEquals(CacheItem.CacheState.DOWNLOADED, loaded.getItem("http://a/1.mp3").state);
        assertEquals(4200, loaded.getItem("http://a/1.mp3").position);
        assertEquals(CacheItem.CacheState.QUEUED, loaded.getItem("http://a/2.mp3").state);
        // A queued track comes back queued but not cached, so the two flags are saved apart.
        assertFalse(loaded.isCached("http://a/2.mp3"));
    }

    @Test
    public void deleteRemovesTheFileAndMarksTheTrackNotDownloaded() throws Exception {
        ServiceController<AudioCacheService> controller = startCache();
        AudioCacheService cache = controller.get();
        String uri = "http://a/track.mp3";
        // Records the track as downloaded before any bytes exist; the write below gives the path a
        // real file.
        File file = cached(cache, uri);
        Files.write(file.toPath(), body);
        command(controller, new Intent(P + "AudioCache.action.DELETE").putExtra(P + "extra.FROM_URI", uri));
        waitFor(() -> received("AudioCache.broadcast.DELETED") != null);

        assertFalse(file.exists());
        assertFalse(cache.isCached(uri));
        // A deleted track goes back to READY, not to an error or a missing item.
        assertEquals(CacheItem.CacheState.READY, cache.getItem(uri).state);
        assertEquals(file.getAbsolutePath(), received("AudioCache.broadcast.DELETED").getStringExtra(P + "extra.TO_PATH"));
    }

    @Test
    public void aFileThatCannotBeDeletedGivesAnError() throws Exception {
        ServiceController<AudioCacheService> controller = startCache();
        AudioCacheService cache = controller.get();
        String uri = "http://a/track.mp3";
        // A folder with something in it: delete() fails for it, even for root.
        File file = cached(cache, uri);
        assertTrue(new File(file, "inside").mkdirs());
        command(controller, new Intent(P + "AudioCache.action.DELETE").putExtra(P + "extra.FROM_URI", uri));
        waitFor(() -> received("AudioCache.broadcast.ERROR") != null);

        assertEquals(app.getString(R.string.unable_to_delete_file, file.getAbsolutePath()),
                received("AudioCache.broadcast.ERROR").getStringExtra(P + "extra.ERROR_MESSAGE"));
        assertTrue(file.exists());
        // A failed delete leaves the record cached as well as the file.
        assertTrue(cache.isCached(uri));
    }

    @Test
    public void downloadFinishedAfterASwitchIsRecordedInItsOwnCacheFileByTheUpdater() throws Exception {
        String firstFile = cacheFile("first_cache.dat");
        String secondFile = cacheFile("second_cache.dat");
        ServiceController<AudioCacheService> controller = startCache();
        AudioCacheService cache = controller.get();
        String uri = url("/track.mp3");
        cache.switchFile(firstFile);
        command(controller, download(uri));
        // The downloader intent is taken while the first file is current, then the service is
        // switched before the download runs.
        Intent downloadIntent = next(FileDownloader.class);
        cache.switchFile(secondFile);
        start(FileDownloader.class, downloadIntent);
        waitFor(() -> received("FileDownloader.broadcast.DOWNLOADED") != null);
        // The finished download made the cache service start an updater, which writes the result
        // into the file the download began under.
        ServiceController<AudioCacheUpdater> updater = start(AudioCacheUpdater.class, next(AudioCacheUpdater.class));
        waitFor(() -> received("AudioCache.broadcast.DOWNLOADED") != null);

        assertNotNull(shadowOf(updater.get()).getLastForegroundNotification());
        // The now-current map for the second file never got the track.
        assertFalse(cache.hasItem(uri));
        assertTrue(AudioCacheService.getCache(firstFile).isCached(uri));
        // A separate map loaded from disk shows that the record was saved to the first file, not
        // only held in memory.
        AudioCacheMap saved = new AudioCacheMap(null);
        saved.load(app, firstFile, new CancellationSignal());
        assertTrue(saved.isCached(uri));
        assertEquals(CacheItem.CacheState.DOWNLOADED, saved.getItem(uri).state);
        assertTrue(new File(saved.getPath(uri)).exists());
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void mergedFileTakesInTheCurrentRecordsKeepsDownloadsAndIsDeleted() throws Exception {
        String shared = cacheFile("shared_cache.dat");
        String screen = cacheFile("screen_cache.dat");
        // Builds the file to be merged: one downloaded track, one queued track and one downloaded
        // track that the current map will also hold under another file.
        AudioCacheMap old = new AudioCacheMap(null);
        File kept = downloaded(old, "http://a/kept.mp3", "kept.mp3");
        old.setStatus("http://a/queued.mp3", CacheItem.CacheState.QUEUED);
        File replaced = downloaded(old, "http://a/moved.mp3", "old_moved.mp3");
        old.save(app, screen, new CancellationSignal());

        ServiceController<AudioCacheService> controller = startCache();
        AudioCacheService cache = controller.get();
        cache.switchFile(shared);
        // Clears the starts made so far, so `next` finds the loader that the merge starts and the
        // last check sees only what the second merge starts.
        shadowOf(app).clearStartedServices();
        // The current map holds different records for the same tracks, so the checks below show
        // which side wins for each one.
        cache.setStatus("http://a/kept.mp3", CacheItem.CacheState.QUEUED);
        cache.setStatus("http://a/queued.mp3", CacheItem.CacheState.DOWNLOADING);
        cache.setStatus("http://a/new.mp3", CacheItem.CacheState.QUEUED);
        File moved = downloaded(cache.cacheMap, "http://a/moved.mp3", "new_moved.mp3");
        cache.mergeFile(screen);
        start(AudioCacheLoader.class, next(AudioCacheLoader.class));
        // The merge counts as finished only when the loaded broadcast, the delete broadcast and
        // the removal of the merged file have all happened.
        waitFor(() -> received("AudioCache.broadcast.LOADED") != null && received("AudioCache.broadcast.DELETED") != null
                && !app.getFileStreamPath(screen).exists());

        // The file's downloaded record wins over the current QUEUED one, and its audio file is
        // kept.
        assertTrue(cache.isCached("http://a/kept.mp3"));
        assertTrue(kept.exists());
        // For tracks not downloaded in the file, the current state stays, both for a track the
        // file has and for one it lacks.
        assertEquals(CacheItem.CacheState.DOWNLOADING, cache.getItem("http://a/queued.mp3").state);
        assertEquals(CacheItem.CacheState.QUEUED, cache.getItem("http://a/new.mp3").state);
        // Both sides have the track downloaded; the current path stays and the file's copy is
        // deleted, with a DELETED broadcast naming it.
        assertEquals(moved.getAbsolutePath(), cache.getCachePath("http://a/moved.mp3"));
        assertFalse(replaced.exists());
        assertEquals(replaced.getAbsolutePath(), received("AudioCache.broadcast.DELETED").getStringExtra(P + "extra.TO_PATH"));
        assertFalse(app.getFileStreamPath(screen).exists());
        // The registry's entry for the shared name is still the service's own map object, not a
        // copy.
        assertSame(cache.cacheMap, AudioCacheService.getCache(shared));
        // Marked as not found, so it is never loaded again.
        cache.mergeFile(screen);
        assertNull(shadowOf(app).peekNextStartedService());
    }

    private ServiceController<AudioCacheService> startCache() {
        return start(AudioCacheService.class, null);
    }

    /**
     * Creates the service; a start command is sent only when an intent is given, so `startCache`
     * gets a created service that has handled no command.
     */
    private <T extends Service> ServiceController<T> start(Class<T> type, Intent intent) {
        ServiceController<T> controller = Robolectric.buildService(type, intent).create();
        services.add(controller);
        if (intent != null) {
            // Each command gets a new start id, so ids never repeat within a test.
            controller.startCommand(0, ++startId);
        }
        return controller;
    }

    private void command(ServiceController<? extends Service> controller, Intent intent) {
        controller.withIntent(intent).startCommand(0, ++startId);
    }

    /** The next intent started for the given service; those started for others go by. */
    private Intent next(Class<? extends Service> type) {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (intent.getComponent().getClassName().equals(type.getName())) {
                return intent;
            }
        }
        throw new AssertionError("no start of " + type.getSimpleName());
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private Intent download(String uri) {
        return new Intent(P + "AudioCache.action.DOWNLOAD").putExtra(P + "extra.FROM_URI", uri);
    }

    private String cacheFile(String name) {
        cacheFiles.add(name);
        return name;
    }

    /** Records the track as downloaded to its file in the cache folder, which is made. */
    private File cached(AudioCacheService cache, String uri) {
        // The path comes from the map's own naming, so it is where the service expects to find the
        // track.
        String path = cache.cacheMap.createPath(uri);
        // The parent folder may not exist yet; making it lets the caller create a file or folder
        // at the path.
        new File(path).getParentFile().mkdirs();
        cache.cacheMap.setPath(uri, path);
        cache.setDownloaded(uri, true);
        return new File(path);
    }

    private File downloaded(AudioCacheMap map, String uri, String name) throws IOException {
        // The file sits in the map's own directory under the given name, so two records can point
        // at different files for one track.
        File file = new File(map.getDirectory(), name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), body);
        map.setPath(uri, file.getPath());
        map.setDownloaded(uri, true);
        return file;
    }

    /** The last broadcast of that action, or null. */
    private Intent received(String action) {
        Intent found = null;
        for (Intent intent : broadcasts) {
            if ((P + action).equals(intent.getAction())) {
                found = intent;
            }
        }
        return found;
    }

    private int count(String action) {
        int count = 0;
        for (Intent intent : broadcasts) {
            count += (P + action).equals(intent.getAction()) ? 1 : 0;
        }
        return count;
    }

    private String lastStatus() {
        // Reads the status of the last status-change broadcast; it assumes at least one was
        // received.
        return received("AudioCache.broadcast.STATUS_CHANGE").getStringExtra(P + "extra.STATUS");
    }

    /** Runs the main looper until the worker threads' results have come in. */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                // `fail` throws, which ends the loop once the deadline has passed.
                fail("timed out");
            }
            // A short sleep gives worker threads time to post results before the next pass.
            Thread.sleep(10);
        }
    }
}
