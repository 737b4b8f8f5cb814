/*
 * Tests the tasks that read a station's status page and a track's tags. StreamInfoTask runs
 * against a StationServer on a free port; StationInfo.parse and StreamInfoTask.statusPage are
 * called directly; MetadataTask and AssetInfoTask read tags or exceptions registered on
 * Robolectric's ShadowMediaMetadataRetriever for a given data source. Every task reports to an
 * Outcome, and finish blocks on the task and then idles the main looper so the callback has run
 * before assertions read the Outcome.
 */
package net.mivorio.dev260045.app515452;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_TITLE;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.os.Looper;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.URL;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;
import stationserver.StationServer;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest {
    /**
     * The tests that use this start no server; the tags come from metadata registered under this
     * exact string.
     */
    private static final String FILE = "http://localhost:8765/radio131125/morning-show.mp3";

    /** How a task ended. The methods take raw TrackInfoTask, as Radio131125's receivers do. */
    @SuppressWarnings("rawtypes")
    static final class Outcome implements StreamInfoTaskReceiver, MetadataReceiver {
        /**
         * Object because stream tasks give StationInfo and tag tasks give AudioInfo; stays null on
         * error.
         */
        Object result;
        boolean failed;

        @Override public void onError(StreamInfoTask task) { failed = true; }
        @Override public void onComplete(StreamInfoTask task, StationInfo info) { result = info; }
        @Override public void onError(TrackInfoTask task) { failed = true; }
        @Override public void onComplete(TrackInfoTask task, AudioInfo info) { result = info; }
    }

    /** Runs the task as the screens do, waits for its background work, then lets the main looper deliver. */
    private static <P> void finish(TrackInfoTask<P, ?> task, P[] sources) throws Exception {
        task.execute(sources);
        // Throws TimeoutException after 15 seconds, failing the test instead of hanging.
        task.get(15, TimeUnit.SECONDS);
        // The completion callback is delivered through the main looper, so the Outcome is empty
        // until it idles.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void streamInfoIsWhatTheStationServerReportsWithAListenerConnected() throws Exception {
        try (StationServer server = StationServer.start(0);
                InputStream listener = new URL(server.url("radio131125/live")).openStream()) {
            // Reading some audio means the server has already counted this listener, since it
            // counts before sending headers; one connection from one address gives 1 current, 1
            // unique and 1 peak, and the status field is always 1.
            listener.read(new byte[100]);
            Outcome outcome = new Outcome();
            finish(new StreamInfoTask(outcome), new String[] {server.url("radio131125/live")});
            StationInfo info = (StationInfo) outcome.result;
            assertEquals(Arrays.asList(1, 1, 1, 1, StationServer.MAX_LISTENERS, StationServer.BITRATE, server.nowPlaying("radio131125")),
                    Arrays.asList(info.serverStatus, info.currentListeners, info.uniqueListeners, info.peakListeners,
                            info.maxListeners, info.bitrate, info.getSongTitle()));
        }
    }

    @Test
    public void streamInfoFailsWhenTheServerIsDownOrHasNoStatusPageThere() throws Exception {
        int port;
        // Binding and then closing a socket yields a port with nothing listening, so the
        // connection is refused.
        try (ServerSocket closed = new ServerSocket(0)) {
            port = closed.getLocalPort();
        }
        Outcome down = new Outcome();
        finish(new StreamInfoTask(down), new String[] {"http://127.0.0.1:" + port + "/radio131125/live"});
        assertTrue(down.failed);
        try (StationServer server = StationServer.start(0)) {
            Outcome missing = new Outcome();
            // The server's path pattern allows only two segments, so this three-segment path gets
            // a 404.
            finish(new StreamInfoTask(missing), new String[] {server.url("radio131125/archive/live")});
            assertTrue(missing.failed);
            assertNull(missing.result);
        }
    }

    @Test
    public void statusPageIsBesideTheStream() throws Exception {
        assertEquals("http://h:8000/7.html", StreamInfoTask.statusPage("http://h:8000").toString());
        // The status page replaces the stream's last path segment, or is added at the root when
        // there is no path.
        assertEquals("http://h:8765/radio131125/7.html", StreamInfoTask.statusPage("http://h:8765/radio131125/live").toString());
    }

    @Test
    public void statusPageNeedsSixNumbersAndKeepsTheWholeSongTitle() {
        assertNull(StationInfo.parse("<html><body>Server full</body></html>"));
        // A non-number among the first six fields makes the whole page unreadable.
        assertNull(StationInfo.parse("<html><body>3,1,five,32,2,128,Song</body></html>"));
        // Fields are current, status, peak, max, unique, bitrate, then the title: here current 3,
        // peak 5, unique 2, and the title keeps its comma with &amp; decoded.
        StationInfo info = StationInfo.parse("<HTML><head><title>7</title></head><body>3,1,5,32,2,128,Ode &amp; Echo - One, Two</body></HTML>");
        assertEquals(Arrays.asList(3, 5, 2, "Ode & Echo - One, Two"),
                Arrays.asList(info.currentListeners, info.peakListeners, info.uniqueListeners, info.getSongTitle()));
    }

    @Test
    public void metadataTaskGivesTheFilesTagsAndEmptyForAMissingOne() throws Exception {
        DataSource file = DataSource.toDataSource(FILE);
        ShadowMediaMetadataRetriever.addMetadata(file, METADATA_KEY_TITLE, "Morning Show");
        ShadowMediaMetadataRetriever.addMetadata(file, METADATA_KEY_ARTIST, "Radio131125");
        ShadowMediaMetadataRetriever.addMetadata(file, METADATA_KEY_ALBUM, "Radio131125 shows");
        Outcome outcome = new Outcome();
        finish(new MetadataTask(outcome), new String[] {FILE});
        AudioInfo info = (AudioInfo) outcome.result;
        // Year was never registered, so it comes back as an empty string, not null.
        assertEquals(Arrays.asList("Morning Show", "Radio131125", "Radio131125 shows", ""),
                Arrays.asList(info.getTitle(), info.getArtist(), info.getAlbum(), info.getYear()));
    }

    @Test
    public void assetInfoTaskGivesTheAssetsTags() throws Exception {
        AssetFileDescriptor asset = RuntimeEnvironment.getApplication().getAssets().openFd("radio131125_jingle.wav");
        // The shadow matches on descriptor, offset and length together, so all three must equal
        // what AssetInfoTask passes to the retriever.
        DataSource source = DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_TITLE, "Jingle");
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_YEAR, "2024");
        Outcome outcome = new Outcome();
        finish(new AssetInfoTask(outcome), new AssetFileDescriptor[] {asset});
        AudioInfo info = (AudioInfo) outcome.result;
        assertEquals(Arrays.asList("Jingle", "", "2024"), Arrays.asList(info.getTitle(), info.getArtist(), info.getYear()));
    }

    @Test
    public void tagsThatCannotBeReadEndInError() throws Exception {
        // Any retriever given this source throws, which the task must report as an error.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(FILE), new IllegalArgumentException("unreadable"));
        Outcome file = new Outcome();
        finish(new MetadataTask(file), new String[] {FILE});
        AssetFileDescriptor asset = RuntimeEnvironment.getApplication().getAssets().openFd("radio131125_jingle.wav");
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(),
                asset.getLength()), new IllegalArgumentException("unreadable"));
        Outcome bundled = new Outcome();
        finish(new AssetInfoTask(bundled), new AssetFileDescriptor[] {asset});
        // Both tasks fail and neither records a result.
        assertEquals(Arrays.asList(true, null, true, null), Arrays.asList(file.failed, file.result, bundled.failed, bundled.result));
    }
}
