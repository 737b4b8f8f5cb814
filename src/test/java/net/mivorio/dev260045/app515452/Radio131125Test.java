/*
 * Drives Radio131125 through its UI as a user would: each test opens the home screen, taps the
 * station and waits through the inherited services helper, by default until the playlist and its
 * first row exist. Assertions then read the bound AudioService, the screen's own fields (playlist,
 * showingTrackInfo, trackInfoTask, lastBadHtml), files in the app's private storage and
 * Robolectric's records of toasts, dialogs and started intents. Tests that need the network gone
 * call stopServer, and one starts StationServer again on the default port into the inherited
 * server field.
 */
package net.mivorio.dev260045.app515452;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_TITLE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import stationserver.StationServer;

/** Radio131125 opened from the home screen, against the stand-in station server. */
@RunWith(RobolectricTestRunner.class)
public class Radio131125Test extends StationTest {
    /**
     * Base of every remote item URI; its port matches StationServer.DEFAULT_PORT, 8765.
     */
    private static final String STATION = "http://localhost:8765/radio131125/";
    /**
     * File that the playlist manager writes under the app's files directory; the refresh tests
     * wait for it to appear.
     */
    private static final String PLAYLIST_FILE = "Radio131125_playlist.json";

    private AudioService audio;
    /**
     * Controller of the station screen opened last, kept so that a test can recreate the activity
     * and read the new instance.
     */
    private ActivityController<? extends Activity> controller;

    @Before
    public void setUp() {
        // The service instance is read directly so that play state and the service's playlist can
        // be asserted apart from the views.
        audio = services.get(AudioService.class);
        // The cache maps are kept for the process; each test starts as a new process would.
        AudioCacheService.putCache("audio_cache.dat", null);
        AudioCacheService.putCache("Radio131125_cache.dat", null);
    }

    @Test
    public void opensFromHomeWithItsPlaylistTitleAndNoAdAndUpGoesHome() throws Exception {
        Radio131125 screen = open();

        assertEquals("Radio 131125", screen.getSupportActionBar().getTitle().toString());
        assertEquals(4, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
        // The adapter counts 4 items but only 3 titles come back, because rowTitles stops at the
        // first position with no laid-out row.
        assertEquals(List.of("Station jingle", "Morning show", "Live"), rowTitles(screen));
        View adSlot = screen.findViewById(R.id.contentAdLayout);
        assertEquals(View.GONE, adSlot.getVisibility());

        // The Up arrow (android.R.id.home) must start HomeActivity and finish this screen.
        shadowOf(screen).clickMenuItem(android.R.id.home);
        assertEquals(HomeActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void controlsPlayPauseStepAndStopThroughTheService() throws Exception {
        Radio131125 screen = open();

        // Each control below is followed by services.deliver before anything on the service or the
        // views is asserted.
        AppStart.row(screen, 0).performClick();
        services.deliver();
        assertTrue(audio.isPlaying());
        assertEquals("Station jingle", text(screen, R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        // Advancing the main looper by 2.1 s of time shows as "0:02" in the m:ss position text.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        assertEquals("0:02", text(screen, R.id.time_current));

        screen.findViewById(R.id.pause).performClick();
        services.deliver();
        assertTrue(audio.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());

        screen.findViewById(R.id.next).performClick();
        services.deliver();
        // The next item is remote, so its URI is STATION plus the file name; stepping back returns
        // to the first item, whose URI is only the asset name.
        assertEquals(STATION + "morning-show.mp3", audio.getCurrentItem().uri);
        assertEquals("Morning show", text(screen, R.id.track_title));

        screen.findViewById(R.id.prev).performClick();
        services.deliver();
        assertEquals("radio131125_jingle.wav", audio.getCurrentItem().uri);

        screen.findViewById(R.id.stop).performClick();
        services.deliver();
        assertTrue(audio.isStopped());
        assertEquals("No track", text(screen, R.id.track_title));
        assertEquals("0:00", text(screen, R.id.time_current));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void shuffleAndRepeatChangeTheServiceListAndOutliveARestart() throws Exception {
        Radio131125 screen = open();
        // Captured before shuffle is turned on, so that the order afterwards can be compared with
        // it.
        List<Integer> sequential = audio.getPlaylist().playOrder();

        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        assertNotEquals(sequential, audio.getPlaylist().playOrder());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getPlaylist().repeatMode);

        // Recreating gives a new activity; after its playlist arrives, shuffle and repeat must
        // have survived, and its list must be the very object the service holds.
        controller.recreate();
        Radio131125 restarted = (Radio131125) controller.get();
        services.await(() -> restarted.playlist != null);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, restarted.playlist.shuffleMode);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, restarted.playlist.repeatMode);
        assertSame(restarted.playlist, audio.getPlaylist());
    }

    @Test
    public void refreshExpandsAndSavesAndALaterOpeningUsesTheSavedList() throws Exception {
        Radio131125 screen = open();
        // The first opening saves the list; the test waits for that save and then deletes the
        // file, so that only the refresh can write it again.
        File saved = screen.getFileStreamPath(PLAYLIST_FILE);
        services.await(saved::exists);
        saved.delete();

        shadowOf(screen).clickMenuItem(R.id.refresh);
        services.await(saved::exists);
        assertEquals(PlaylistStatus.SAVED, Radio131125_PlaylistManager.readStatus(screen));

        // With the server gone, the reopened screen can get its four items only from the saved
        // file, and the manager then reports FRESH instead of SAVED.
        stopServer();
        Radio131125 reopened = open();
        assertEquals(PlaylistStatus.FRESH, Radio131125_PlaylistManager.readStatus(reopened));
        assertEquals(4, reopened.playlist.size());
    }

    @Test
    public void aMissingOrBrokenPlaylistFileEndsInTheExpandErrorWithNoList() throws Exception {
        // Puts a bare HttpServer on the same port, once answering 404 with no body (body null) and
        // once with a playlist file that declares zero entries.
        stopServer();
        for (String body : new String[]{null, "[playlist]\nNumberOfEntries=0\n"}) {
            HttpServer station = HttpServer.create(new InetSocketAddress("127.0.0.1", StationServer.DEFAULT_PORT), 0);
            station.createContext("/", exchange -> {
                byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
                // A length of -1 tells HttpServer that there is no response body; any other value
                // is sent as the Content-Length.
                exchange.sendResponseHeaders(body == null ? 404 : 200, bytes.length == 0 ? -1 : bytes.length);
                exchange.close();
            });
            station.start();
            try {
                // The wait is on the manager reaching ERROR_EXPANDING instead of the default wait
                // for a playlist, since no playlist arrives in these cases.
                Radio131125 screen = open(() -> Radio131125_PlaylistManager.readStatus(RuntimeEnvironment.getApplication())
                        == PlaylistStatus.ERROR_EXPANDING);
                assertNull(screen.playlist);
                assertFalse(screen.getFileStreamPath(PLAYLIST_FILE).exists());
                // With no list loaded, pressing next must only give the "No playlist" toast.
                screen.findViewById(R.id.next).performClick();
                assertEquals("No playlist", ShadowToast.getTextOfLatestToast());
            } finally {
                // Stopping in finally frees the port for the next body and for the next test.
                station.stop(0);
            }
        }
    }

    @Test
    public void shareSendsTheNowPlayingOrTheItemText() throws Exception {
        Radio131125 screen = open();

        // Before anything plays, share sends only the first item's title; once row 1 plays, the
        // URI is added; the context menu's Share on row 2 shares that row even though row 1 is
        // playing.
        shadowOf(screen).clickMenuItem(R.id.share);
        assertEquals("Listening to Station jingle", sharedText(screen));

        AppStart.row(screen, 1).performClick();
        services.deliver();
        shadowOf(screen).clickMenuItem(R.id.share);
        assertEquals("Listening to Morning show " + STATION + "morning-show.mp3", sharedText(screen));

        AppStart.contextItem(screen, 2, "Share");
        assertEquals("Listening to Live " + STATION + "live", sharedText(screen));
    }

    @Test
    public void trackInfoOfTheLiveStreamShowsTheStationAndAfterAFailureSkipsTheNetwork() throws Exception {
        Radio131125 screen = open();
        // The song is read straight from the station's 7.html page, so that the dialog can be
        // compared with what the server reports at this moment.
        String song = AppStart.currentSong(STATION + "7.html");

        Dialog dialog = trackInfo(screen, 2);
        // For the live stream the title view shows the item title, a blank line and then the song.
        assertEquals("Live\n\n" + song, AppStart.dialogText(dialog, R.id.title_text));
        assertTrue(AppStart.dialogText(dialog, R.id.shoutcast_text).startsWith("The station is online\nListeners: "));
        assertTrue(AppStart.dialogText(dialog, R.id.shoutcast_text).endsWith("Bit rate: 128 kbit/s"));
        AppStart.closeTrackInfo(dialog);

        // After the server stops, the lookup fails: the dialog falls back to the item title, hides
        // the station text and leaves the URI in lastBadHtml.
        stopServer();
        dialog = trackInfo(screen, 2);
        assertEquals("Live", AppStart.dialogText(dialog, R.id.title_text));
        assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
        assertEquals(STATION + "live", screen.lastBadHtml);
        AppStart.closeTrackInfo(dialog);

        // With the server back, the test expects the same item to show its dialog at once, without
        // any task running, after the earlier failure.
        server = StationServer.start(StationServer.DEFAULT_PORT);
        AppStart.contextItem(screen, 2, "Track info");
        assertTrue(screen.showingTrackInfo);
        assertNull(screen.trackInfoTask);
        assertEquals("Live", AppStart.dialogText(ShadowDialog.getLatestDialog(), R.id.title_text));
    }

    @Test
    public void trackInfoOfTheAssetAndARemoteFileShowsTheirTagsAndUnreadableTagsAToast() throws Exception {
        Radio131125 screen = open();
        // Every opening of the asset gets a new descriptor: name them all by the asset's place.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        AssetFileDescriptor asset = screen.getAssets().openFd("radio131125_jingle.wav");
        // With the transform above, this source is keyed as "asset@" plus the start offset, the
        // same key that the app's own opening of the asset produces.
        DataSource assetSource = DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
        ShadowMediaMetadataRetriever.addMetadata(assetSource, METADATA_KEY_TITLE, "Jingle");
        DataSource remote = DataSource.toDataSource(STATION + "morning-show.mp3");
        ShadowMediaMetadataRetriever.addMetadata(remote, METADATA_KEY_TITLE, "Morning Show");
        ShadowMediaMetadataRetriever.addMetadata(remote, METADATA_KEY_ARTIST, "Radio131125");

        // The asset has a title tag only, so the artist view is hidden; the remote file has title
        // and artist, and its description is not one of the added tags.
        Dialog dialog = trackInfo(screen, 0);
        assertEquals("Jingle", AppStart.dialogText(dialog, R.id.title_text));
        assertEquals(View.GONE, dialog.findViewById(R.id.artist_text).getVisibility());
        AppStart.closeTrackInfo(dialog);
        dialog = trackInfo(screen, 1);
        assertEquals("Morning Show", AppStart.dialogText(dialog, R.id.title_text));
        assertEquals("Radio131125", AppStart.dialogText(dialog, R.id.artist_text));
        assertEquals("Last week's morning show", AppStart.dialogText(dialog, R.id.description_text));
        AppStart.closeTrackInfo(dialog);

        // An exception registered for the remote source makes its tag read fail; the test waits
        // for the task to clear and expects a toast that names the item.
        ShadowMediaMetadataRetriever.addException(remote, new IllegalArgumentException("unreadable"));
        AppStart.contextItem(screen, 1, "Track info");
        services.await(() -> screen.trackInfoTask == null);
        assertEquals("Unable to get the track info of Morning show", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theCacheFileIsMergedAndTheListShowsWhatIsCachedAsTheSyncRules() throws Exception {
        // Builds a station cache before opening, with two entries marked downloaded: one whose
        // 3-byte file exists and the asset, whose path points at a file that is never written.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AudioCacheMap screenCache = new AudioCacheMap(null);
        File file = new File(screenCache.getDirectory(), "morning-show.mp3");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), new byte[]{1, 2, 3});
        screenCache.setPath(STATION + "morning-show.mp3", file.getPath());
        screenCache.setDownloaded(STATION + "morning-show.mp3", true);
        screenCache.setPath("radio131125_jingle.wav", new File(screenCache.getDirectory(), "missing.wav").getPath());
        screenCache.setDownloaded("radio131125_jingle.wav", true);
        // Saved under the station's cache file name; opening the screen must merge it into
        // "audio_cache.dat" and delete the file, which is what the wait below watches for.
        screenCache.save(RuntimeEnvironment.getApplication(), "Radio131125_cache.dat", new CancellationSignal());

        Radio131125 screen = open();
        services.await(() -> !screen.getFileStreamPath("Radio131125_cache.dat").exists());
        AudioCacheMap merged = AudioCacheService.getCache("audio_cache.dat");

        // A refresh hands the list over again, and so syncs it, after the merge.
        shadowOf(screen).clickMenuItem(R.id.refresh);
        // After the sync, the entry without a file is dropped from the merged cache and the one
        // with a file stays; row 1 then reads "Downloaded" and row 0 shows nothing.
        services.await(() -> !merged.isCached("radio131125_jingle.wav"));
        assertTrue(merged.isCached(STATION + "morning-show.mp3"));
        services.await(() -> "Downloaded".equals(text(AppStart.row(screen, 1), R.id.status)));
        assertEquals("", text(AppStart.row(screen, 0), R.id.status));
    }

    /** Opens the station from the home screen and waits for its playlist. */
    private Radio131125 open() throws Exception {
        // Adds a wait for a laid-out first row on top of the playlist, so that callers can click
        // rows at once.
        Radio131125 screen = open(() -> true);
        services.await(() -> screen.playlist != null && AppStart.row(screen, 0) != null);
        return screen;
    }

    private Radio131125 open(java.util.function.BooleanSupplier ready) throws Exception {
        // Each call starts a fresh home screen, taps the station and replaces the stored
        // controller.
        controller = AppStart.station(AppStart.home().get(), "Radio131125");
        services.await(ready);
        return (Radio131125) controller.get();
    }

    private static List<String> rowTitles(Radio131125 screen) {
        List<String> titles = new ArrayList<>();
        // Collects titles up to the first position with no laid-out row, so only the rows on
        // screen are counted.
        for (int i = 0; AppStart.row(screen, i) != null; i++) {
            titles.add(text(AppStart.row(screen, i), R.id.title));
        }
        return titles;
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static String text(Activity activity, int id) {
        // The lookup starts at the window's decor view, so ids anywhere in the window are found.
        return text(activity.getWindow().getDecorView(), id);
    }

    /** Asks for a row's track info and returns the dialog that shows it. */
    private Dialog trackInfo(Radio131125 screen, int position) throws InterruptedException {
        AppStart.contextItem(screen, position, "Track info");
        services.await(() -> screen.showingTrackInfo);
        return ShadowDialog.getLatestDialog();
    }

    private static String sharedText(Activity screen) {
        // Takes the next started intent, so each call uses up the share intent just sent and
        // checks that it is an ACTION_SEND.
        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        return sent.getStringExtra(Intent.EXTRA_TEXT);
    }
}
