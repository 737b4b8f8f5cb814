/*
 * Covers two paths of Radio131279: a menu refresh that must rebuild and save the playlist through
 * Radio131279_PlaylistManager, and track-info asks whose lookups fail. The refresh test deletes
 * the saved JSON first, so that the file coming back proves a new save. It then reopens the screen
 * with the server down to show that the saved list loads. The lookup test runs three failures in
 * order on one screen, closing each dialog before the next ask so that trackInfo waits on a fresh
 * showing flag.
 */
package net.mivorio.dev260045.app515452;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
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
 * Radio131279 from the home screen: a refresh goes through its own playlist manager, and its
 * track-info helpers take the failed lookups.
 */
@RunWith(RobolectricTestRunner.class)
public class Radio131279Test extends StationTest {
    private static final String STATION = "http://localhost:8765/radio131279/";

    @Test
    public void refreshExpandsAndSavesThroughItsOwnManagerAndALaterOpeningLoadsTheSavedList() throws Exception {
        Radio131279 screen = open("Radio131279");
        File saved = screen.getFileStreamPath("Radio131279_playlist.json");
        // The first open saves in the background. Waiting for the file before deleting it keeps
        // that save from landing after the delete and passing for the refresh's.
        services.await(saved::exists);
        saved.delete();
        // The old reference lets the wait detect the refresh by identity, since the new list may
        // hold equal content.
        Playlist before = screen.playlist;

        shadowOf(screen).clickMenuItem(R.id.refresh);
        // All three conditions are needed, or the asserts could run after the playlist swap but
        // before the manager has written the file and status.
        services.await(() -> screen.playlist != before && saved.exists()
                && Radio131279_PlaylistManager.readStatus(screen) == PlaylistStatus.SAVED);
        // Same instance, not an equal copy: the screen shows exactly what the manager holds.
        assertSame(Radio131279_PlaylistManager.getCurrentPlaylist(), screen.playlist);
        assertEquals(STATION + "live", screen.playlist.getItem(3).uri);

        stopServer();
        // The server is down here, so the four items and the FRESH status come from what the
        // refresh saved rather than from a fetch.
        Radio131279 reopened = open("Radio131279");
        assertEquals(PlaylistStatus.FRESH, Radio131279_PlaylistManager.readStatus(reopened));
        assertEquals(4, reopened.playlist.size());
    }

    @Test
    public void failedLookupsGoToTheHelpers() throws Exception {
        Radio131279 screen = open("Radio131279");
        stopServer();

        // Radio131279StreamInfoListener: the stream is marked and the item's own info shows, as
        // when asked again.
        AppStart.contextItem(screen, 2, "Track info");
        // The recorded stream shows that the lookup failed before the dialog is checked.
        services.await(() -> (STATION + "live").equals(screen.lastBadHtml));
        // Runs the main-thread work the failure posted, which is what shows the dialog read next.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen.showingTrackInfo);
        assertEquals("Live", AppStart.dialogText(ShadowDialog.getLatestDialog(), R.id.title_text));
        AppStart.closeTrackInfo(ShadowDialog.getLatestDialog());
        assertNull(screen.trackInfoTask);
        Dialog dialog = trackInfo(screen, 2);
        assertEquals("Live", AppStart.dialogText(dialog, R.id.title_text));
        assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
        AppStart.closeTrackInfo(dialog);

        // Radio131279TrackInfoLoadedCallback then Radio131279DefaultTrackInfoRunnable: unreadable
        // tags show the item's own title and description.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(STATION + "late-show.mp3"), new IllegalArgumentException("unreadable"));
        dialog = trackInfo(screen, 1);
        assertEquals("Late show", AppStart.dialogText(dialog, R.id.title_text));
        assertEquals(View.GONE, dialog.findViewById(R.id.artist_text).getVisibility());
        assertEquals("Last week's late show", AppStart.dialogText(dialog, R.id.description_text));
        // No track is left pending once the fallback dialog has opened.
        assertNull(screen.pendingTrack);
        AppStart.closeTrackInfo(dialog);

        // Radio131279TrackInfoErrorRunnable: an asset that can't be opened ends with a toast.
        screen.playlist.folder = "missing";
        // Checked with no wait, so this error path ends its toast before contextItem returns.
        AppStart.contextItem(screen, 0, "Track info");
        assertEquals("Unable to get the track info", ShadowToast.getTextOfLatestToast());
        // No dialog is kept under that id after the error, so only the toast remains.
        assertNull(shadowOf(screen).getDialogById(3));
    }

    private Dialog trackInfo(Radio131279 screen, int position) throws InterruptedException {
        AppStart.contextItem(screen, position, "Track info");
        services.await(() -> screen.showingTrackInfo);
        return ShadowDialog.getLatestDialog();
    }
}
