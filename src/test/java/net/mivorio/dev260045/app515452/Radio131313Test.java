/*
 * Tests Radio131313's refresh through Radio131313_PlaylistManager and, with the server stopped,
 * three track-info asks whose lookups fail. The refresh test waits for the first background save
 * and removes it. It then uses identity of the playlist plus the file reappearing to know the
 * refresh finished, and checks that the manager and the screen hold the same list. The lookup test
 * runs a failed stream lookup, unreadable tags and an unopenable asset in order on one screen,
 * closing each dialog before the next ask.
 */
package net.mivorio.dev260045.app515452;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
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
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * Radio131313 from the home screen: a refresh goes through its own playlist manager, and with the
 * station server stopped its track-info helpers take the failed lookups.
 */
@RunWith(RobolectricTestRunner.class)
public class Radio131313Test extends StationTest {
    /**
     * Prefix of every item URI. The seeded DataSource and the expected stream address must be
     * built from the same text the screen reads.
     */
    private static final String STATION = "http://localhost:8765/radio131313/";

    @Test
    public void refreshExpandsTheArraysAnewAndSavesThemThroughItsManager() throws Exception {
        Radio131313 screen = open("Radio131313");
        File saved = screen.getFileStreamPath("Radio131313_playlist.json");
        // Waits for the save from opening to land before deleting, so only a save made by the
        // refresh can recreate the file.
        services.await(saved::exists);
        saved.delete();
        Playlist before = screen.playlist;

        shadowOf(screen).clickMenuItem(R.id.refresh);
        // Both checks are needed: a replaced list alone could be seen before its file is written.
        services.await(() -> screen.playlist != before && saved.exists());
        assertEquals(PlaylistStatus.SAVED, Radio131313_PlaylistManager.getStoredStatus(screen));
        // The screen holds the manager's current instance, not a copy.
        assertSame(Radio131313_PlaylistManager.getCurrentPlaylist(), screen.playlist);
        // The playlist file is expanded into the stream it lists.
        assertEquals(STATION + "live", screen.playlist.getItem(3).uri);
    }

    @Test
    public void failedLookupsTakeTheHelpersErrorPaths() throws Exception {
        Radio131313 screen = open("Radio131313");
        stopServer();

        // Radio131313StreamInfoListener marks the stream and the stream's own info shows, as when
        // asked again.
        AppStart.contextItem(screen, 2, "Track info");
        // Waiting on the recorded stream confirms the lookup failed before the dialog's title is
        // read.
        services.await(() -> (STATION + "live").equals(screen.lastBadHtml));
        assertTrue(screen.showingTrackInfo);
        assertEquals("Live", AppStart.dialogText(ShadowDialog.getLatestDialog(), R.id.title_text));
        AppStart.closeTrackInfo(ShadowDialog.getLatestDialog());
        // The second ask for the stream must show the same item text with the shoutcast row
        // hidden.
        Dialog dialog = trackInfo(screen, 2);
        assertEquals("Live", AppStart.dialogText(dialog, R.id.title_text));
        assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
        AppStart.closeTrackInfo(dialog);

        // Radio131313TrackInfoLoadedCallback hands tags that can't be read to
        // Radio131313DefaultTrackInfoRunnable: the item's own title and description.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(STATION + "morning-news.mp3"),
                new IllegalArgumentException("unreadable"));
        // Position 1 is the file just made to throw, so title and description must come from the
        // item and the artist row stays hidden.
        dialog = trackInfo(screen, 1);
        assertEquals("Morning news", AppStart.dialogText(dialog, R.id.title_text));
        assertEquals(View.GONE, dialog.findViewById(R.id.artist_text).getVisibility());
        assertEquals("This morning's news", AppStart.dialogText(dialog, R.id.description_text));
        // No track is left pending after the fallback has shown.
        assertNull(screen.pendingTrack);
        AppStart.closeTrackInfo(dialog);

        // Radio131313TrackInfoErrorRunnable: an asset that can't be opened closes the spinner with
        // a toast.
        screen.playlist.folder = "missing";
        // Checked with no wait: this error path raises its toast before contextItem returns.
        AppStart.contextItem(screen, 0, "Track info");
        assertEquals("Unable to get the track info", ShadowToast.getTextOfLatestToast());
        // Nothing is left registered under that dialog id after the error, so the toast is the
        // only result.
        assertNull(shadowOf(screen).getDialogById(3));
    }

    /**
     * Returns the last dialog opened. This is the track-info one only because nothing else opens a
     * dialog between the ask and the wait.
     */
    private Dialog trackInfo(Radio131313 screen, int position) throws InterruptedException {
        AppStart.contextItem(screen, position, "Track info");
        services.await(() -> screen.showingTrackInfo);
        return ShadowDialog.getLatestDialog();
    }
}
