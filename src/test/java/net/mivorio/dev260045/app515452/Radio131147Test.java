/*
 * Exercises Radio131147 opened from the home screen. A refresh saves through
 * Radio131147_PlaylistManager, and track-info lookups fail on the station page, on unreadable tags
 * or on a missing asset. Dialog 3 is covered, and so is a cache file merged on opening whose
 * downloaded entry shows in the list after a restart. Waits go through the inherited services
 * helper; stopServer is called where a lookup has to fail.
 */
package net.mivorio.dev260045.app515452;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import java.io.File;
import java.nio.file.Files;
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

/**
 * Radio131147 from the home screen: a refresh goes through its own playlist manager, its list shows
 * what the audio cache holds and comes back on a restart, and its track-info helpers take the
 * lookups that fail.
 */
@RunWith(RobolectricTestRunner.class)
public class Radio131147Test extends StationTest {
    private static final String STATION = "http://localhost:8765/radio131147/";

    @Test
    public void refreshExpandsAndSavesThroughItsOwnManager() throws Exception {
        Radio131147 screen = open("Radio131147");
        // The file saved by the first opening is deleted, so that only the refresh can write it
        // again.
        File saved = screen.getFileStreamPath("Radio131147_playlist.json");
        services.await(saved::exists);
        saved.delete();

        shadowOf(screen).clickMenuItem(R.id.refresh);
        services.await(saved::exists);
        assertEquals(PlaylistStatus.SAVED, Radio131147_PlaylistManager.readStatus(screen));
        assertEquals(4, screen.playlist.size());
        // The fourth item is the live stream, under the station's base URL.
        assertEquals(STATION + "live", screen.playlist.getItem(3).uri);
    }

    @Test
    public void aFailedStationLookupAndTheNextAskShowTheItemsOwnInfo() throws Exception {
        Radio131147 screen = open("Radio131147");
        stopServer();

        AppStart.contextItem(screen, 2, "Track info");
        // Waits until the failed page lookup is recorded for the live URI, then idles the main
        // looper so that the dialog gets shown.
        services.await(() -> (STATION + "live").equals(screen.lastBadHtml));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen.showingTrackInfo);
        assertEquals("Live", AppStart.dialogText(ShadowDialog.getLatestDialog(), R.id.title_text));
        AppStart.closeTrackInfo(ShadowDialog.getLatestDialog());
        // The second ask must show the dialog straight away, with the station text hidden.
        AppStart.contextItem(screen, 2, "Track info");
        assertTrue(screen.showingTrackInfo);
        assertEquals("Live", AppStart.dialogText(ShadowDialog.getLatestDialog(), R.id.title_text));
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void unreadableTagsOrAnUnopenableAssetShowTheItemAndNoTrackEndsInAToast() throws Exception {
        Radio131147 screen = open("Radio131147");
        // Registers a failure for the remote file's tag read, so row 1 falls back to the item's
        // own title and description and shows no artist.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(STATION + "afternoon-show.mp3"),
                new IllegalArgumentException("unreadable"));

        Dialog dialog = trackInfo(screen, 1);
        assertEquals("Afternoon show", AppStart.dialogText(dialog, R.id.title_text));
        assertEquals(View.GONE, dialog.findViewById(R.id.artist_text).getVisibility());
        assertEquals("Last week's afternoon show", AppStart.dialogText(dialog, R.id.description_text));
        AppStart.closeTrackInfo(dialog);

        // With the folder pointed at "missing", row 0's asset cannot be opened; the dialog still
        // shows the item's title, and leaves no task, no pending track and no toast.
        screen.playlist.folder = "missing";
        dialog = trackInfo(screen, 0);
        assertEquals("Station jingle", AppStart.dialogText(dialog, R.id.title_text));
        assertNull(screen.trackInfoTask);
        assertNull(screen.pendingTrack);
        assertNull(ShadowToast.getLatestToast());

        // Dialog 3 is asked for directly: the screen must answer with the unable_to_get_track_info
        // toast and keep no dialog under id 3.
        screen.showDialog(3);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(screen).getDialogById(3));
    }

    @Test
    public void theListMarksACachedTrackAndARestartReloadsTheSavedList() throws Exception {
        // Writes a station cache with one DOWNLOADED entry backed by a real 3-byte file, then
        // opens the screen and waits until the merge has removed the cache file.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AudioCacheMap stationCache = new AudioCacheMap(null);
        File file = new File(stationCache.getDirectory(), "afternoon-show.mp3");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), new byte[]{1, 2, 3});
        stationCache.setPath(STATION + "afternoon-show.mp3", file.getPath());
        stationCache.setStatus(STATION + "afternoon-show.mp3", CacheItem.CacheState.DOWNLOADED);
        stationCache.save(RuntimeEnvironment.getApplication(), "Radio131147_cache.dat", new CancellationSignal());

        ActivityController<? extends Activity> controller = AppStart.station(AppStart.home().get(), "Radio131147");
        Radio131147 screen = (Radio131147) controller.get();
        services.await(() -> screen.playlist != null && !screen.getFileStreamPath("Radio131147_cache.dat").exists());

        // Back on the screen, the saved list comes again, and is checked against the merged cache.
        File saved = screen.getFileStreamPath("Radio131147_playlist.json");
        // Deleting the saved list and then pausing and stopping must make the screen save it
        // again; the wait checks both the file and the SAVED status.
        saved.delete();
        controller.pause().stop();
        services.await(() -> saved.exists() && Radio131147_PlaylistManager.readStatus(screen) == PlaylistStatus.SAVED);
        // Keeping the list shown lets the wait tell when a reloaded list, a different object,
        // replaces it, and the final assertion check that it isSameAs the old one.
        Playlist shown = screen.playlist;
        controller.restart().resume();
        // Row 1's status must read "Downloaded", taken from the merged cache.
        services.await(() -> screen.playlist != shown && AppStart.row(screen, 1) != null
                && "Downloaded".contentEquals(((TextView) AppStart.row(screen, 1).findViewById(R.id.status)).getText()));
        assertTrue(screen.playlist.isSameAs(shown));
    }

    private Dialog trackInfo(Radio131147 screen, int position) throws InterruptedException {
        AppStart.contextItem(screen, position, "Track info");
        services.await(() -> screen.showingTrackInfo);
        return ShadowDialog.getLatestDialog();
    }
}
