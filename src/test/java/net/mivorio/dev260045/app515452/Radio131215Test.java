/*
 * Checks Radio131215's track-info dialog across three tests. The first covers a remote file with
 * readable and then unreadable tags, followed by an asset that can't be opened. The second covers
 * a live item whose station lookup fails with the server stopped. The third shows dialog 3 with no
 * item picked. The cases in the first test share one screen, so each dialog is closed before the
 * next ask, and the tag exception stays once it is added. The helper waits on showingTrackInfo
 * before taking the latest dialog.
 */
package net.mivorio.dev260045.app515452;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_TITLE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * What Radio131215's track info does where Radio131125's differs: a file keeps the item's own
 * title, tags that can't be read and an asset that can't be opened still show the item, a failed
 * station lookup shows the item alone, and a lookup with no track ends in a toast.
 */
@RunWith(RobolectricTestRunner.class)
public class Radio131215Test extends StationTest {
    /**
     * Base URL; item 1 is this plus the night-show file, and item 2 is this plus "live".
     */
    private static final String STATION = "http://localhost:8765/radio131215/";

    @Test
    public void aFileKeepsItsOwnTitleAndUnreadableTagsOrAnUnopenableAssetStillShowTheItem() throws Exception {
        Radio131215 screen = open("Radio131215");
        DataSource remote = DataSource.toDataSource(STATION + "night-show.mp3");
        // A tag title unlike the item's own, so the title check shows which one won.
        ShadowMediaMetadataRetriever.addMetadata(remote, METADATA_KEY_TITLE, "Night Show Tag");
        ShadowMediaMetadataRetriever.addMetadata(remote, METADATA_KEY_ARTIST, "Radio131215");

        Dialog dialog = trackInfo(screen, 1);
        assertEquals("Night show", AppStart.dialogText(dialog, R.id.title_text));
        assertEquals("Radio131215", AppStart.dialogText(dialog, R.id.artist_text));
        AppStart.closeTrackInfo(dialog);

        // Setting this source throws from now on, so the tag read fails.
        ShadowMediaMetadataRetriever.addException(remote, new IllegalArgumentException("unreadable"));
        dialog = trackInfo(screen, 1);
        assertEquals("Night show", AppStart.dialogText(dialog, R.id.title_text));
        assertEquals(View.GONE, dialog.findViewById(R.id.artist_text).getVisibility());
        assertEquals("Last week's night show", AppStart.dialogText(dialog, R.id.description_text));
        AppStart.closeTrackInfo(dialog);

        // Item 0 is an asset; pointing the folder elsewhere makes it fail to open.
        screen.playlist.folder = "missing";
        dialog = trackInfo(screen, 0);
        assertEquals("Station jingle", AppStart.dialogText(dialog, R.id.title_text));
        assertEquals("The station's jingle", AppStart.dialogText(dialog, R.id.description_text));
        // Both fields are null and no toast was made after all three cases, so no lookup was left
        // pending and no failure fell back to a toast.
        assertNull(screen.pendingTask);
        assertNull(screen.pendingItem);
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void aFailedStationLookupAndTheNextAskShowTheItemsOwnInfo() throws Exception {
        Radio131215 screen = open("Radio131215");
        stopServer();

        AppStart.contextItem(screen, 2, "Track info");
        // A failed lookup is marked by lastBadHtml taking item 2's URL; the main looper is then
        // idled so the dialog gets shown.
        services.await(() -> (STATION + "live").equals(screen.lastBadHtml));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen.showingTrackInfo);
        assertEquals("Live", AppStart.dialogText(ShadowDialog.getLatestDialog(), R.id.title_text));
        AppStart.closeTrackInfo(ShadowDialog.getLatestDialog());
        assertNull(screen.pendingTask);
        // The second ask has no wait, so the dialog is expected to be up when the call returns;
        // pendingTask was null before it.
        AppStart.contextItem(screen, 2, "Track info");
        assertTrue(screen.showingTrackInfo);
        assertEquals("Live", AppStart.dialogText(ShadowDialog.getLatestDialog(), R.id.title_text));
    }

    @Test
    public void theProgressDialogWithNoTrackToLookUpClosesWithAToast() throws Exception {
        Radio131215 screen = open("Radio131215");

        screen.showDialog(3);
        shadowOf(Looper.getMainLooper()).idle();
        // The expected text is read from resources rather than typed in, so it follows the
        // string's text.
        assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(screen).getDialogById(3));
    }

    private Dialog trackInfo(Radio131215 screen, int position) throws InterruptedException {
        AppStart.contextItem(screen, position, "Track info");
        services.await(() -> screen.showingTrackInfo);
        return ShadowDialog.getLatestDialog();
    }
}
