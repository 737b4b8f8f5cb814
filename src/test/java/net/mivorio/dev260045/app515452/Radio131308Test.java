/*
 * Tests Radio131308's refresh through Radio131308_PlaylistManager and three failed track-info
 * lookups, all driven from the context menu under Robolectric. The refresh test waits for the
 * first save and deletes it, so the file reappearing proves the refresh saved again. The lookup
 * test stops the server, then asks for the live stream twice and the evening show once, in that
 * order on one screen.
 */
package net.mivorio.dev260045.app515452;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import java.io.File;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/** Radio131308's own playlist manager and track-info helpers, from the home screen. */
@RunWith(RobolectricTestRunner.class)
public class Radio131308Test extends StationTest {
    private static final String STATION = "http://localhost:8765/radio131308/";

    @Test
    public void refreshExpandsTheListAnewThroughItsManagerAndSavesIt() throws Exception {
        Radio131308 screen = open("Radio131308");
        File saved = screen.getFileStreamPath("Radio131308_playlist.json");
        // Deleting only after the first background save lands keeps that save from being taken for
        // the refresh's.
        services.await(saved::exists);
        saved.delete();
        Playlist before = screen.playlist;

        shadowOf(screen).clickMenuItem(R.id.refresh);
        // Both conditions together make sure the new list is in place and written before the
        // status is read.
        services.await(() -> saved.exists() && screen.playlist != before);
        // Read from the manager, not the screen, so it reflects what was persisted.
        assertEquals(PlaylistStatus.SAVED, Radio131308_PlaylistManager.getStatus(screen));
        // The playlist file is expanded into the stream it lists.
        assertEquals(STATION + "live", screen.playlist.getItem(3).uri);
    }

    @Test
    public void failedLookupsTakeTheHelpersErrorPaths() throws Exception {
        Radio131308 screen = open("Radio131308");
        stopServer();

        // The station lookup fails: Radio131308StreamInfoListener marks the stream, and the stream
        // shows alone.
        AppStart.contextItem(screen, 2, "Track info");
        // Unlike the other asks, no looper idle follows. The flag and dialog are read as soon as
        // the stream is recorded.
        services.await(() -> (STATION + "live").equals(screen.lastBadHtml));
        assertTrue(screen.showingTrackInfo);
        assertEquals("Live", AppStart.dialogText(ShadowDialog.getLatestDialog(), R.id.title_text));
        AppStart.closeTrackInfo(ShadowDialog.getLatestDialog());
        // Cleared after closing, so the next ask does not reuse the finished lookup.
        assertNull(screen.trackInfoTask);

        // Asked again, Radio131308DefaultTrackInfoRunnable shows the stream's own info without a
        // lookup.
        AppStart.contextItem(screen, 2, "Track info");
        // Asserted at once with no wait: with the stream already marked, this ask shows the item
        // without starting a lookup.
        assertTrue(screen.showingTrackInfo);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Live", AppStart.dialogText(dialog, R.id.title_text));
        assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
        assertEquals("The station on air", AppStart.dialogText(dialog, R.id.description_text));
        AppStart.closeTrackInfo(dialog);

        // Tags that can't be read: Radio131308TrackInfoLoadedCallback shows the file's own title
        // and description.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(STATION + "evening-show.mp3"),
                new IllegalArgumentException("unreadable"));
        // With this source made to throw, the dialog below can only take its text from the
        // playlist item, and the artist row is hidden.
        AppStart.contextItem(screen, 1, "Track info");
        services.await(() -> screen.showingTrackInfo);
        dialog = ShadowDialog.getLatestDialog();
        assertEquals("Evening show", AppStart.dialogText(dialog, R.id.title_text));
        assertEquals(View.GONE, dialog.findViewById(R.id.artist_text).getVisibility());
        assertEquals("Last week's evening show", AppStart.dialogText(dialog, R.id.description_text));
    }
}
