/*
 * The tests open Radio131294, request track info through trackInfo, and check the text fields of
 * the dialog that opens, along with the screen's pending fields and toasts. Tag values and read
 * failures for a file come from Robolectric's ShadowMediaMetadataRetriever, keyed by address, and
 * station failures come from the inherited stopServer. The first test makes three requests on one
 * screen in a fixed order: readable tags, unreadable tags, then an item whose folder was renamed.
 * Each dialog is closed before the next request, and the final assertions check that nothing was
 * left pending or toasted along the way.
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
 * What Radio131294's track info does where Radio131125's differs: a file's dialog keeps the
 * track's own title, and unreadable tags or a missing asset still open it with the item's own
 * info; a failed station lookup shows the item alone; the progress dialog with no track to look
 * up closes with a toast.
 */
@RunWith(RobolectricTestRunner.class)
public class Radio131294Test extends StationTest {
    /**
     * Station base address. Item 1 is STATION + "evening-show.mp3", and item 2's stream is STATION
     * + "live".
     */
    private static final String STATION = "http://localhost:8765/radio131294/";

    @Test
    public void aFileKeepsItsOwnTitleOverItsTagsAndUnreadableTagsOrAMissingAssetStillShowTheItem() throws Exception {
        Radio131294 screen = open("Radio131294");
        DataSource remote = DataSource.toDataSource(STATION + "evening-show.mp3");
        ShadowMediaMetadataRetriever.addMetadata(remote, METADATA_KEY_TITLE, "Evening Show Tag");
        ShadowMediaMetadataRetriever.addMetadata(remote, METADATA_KEY_ARTIST, "Radio131294");

        Dialog dialog = trackInfo(screen, 1);
        // Of the tags "Evening Show Tag" and "Radio131294", only the artist is used; the title
        // remains the item's "Evening show".
        assertEquals("Evening show", AppStart.dialogText(dialog, R.id.title_text));
        assertEquals("Radio131294", AppStart.dialogText(dialog, R.id.artist_text));
        AppStart.closeTrackInfo(dialog);

        // The same address now throws on read. The dialog falls back to the item's title and "Last
        // week's evening show" and hides the artist row.
        ShadowMediaMetadataRetriever.addException(remote, new IllegalArgumentException("unreadable"));
        dialog = trackInfo(screen, 1);
        assertEquals("Evening show", AppStart.dialogText(dialog, R.id.title_text));
        assertEquals(View.GONE, dialog.findViewById(R.id.artist_text).getVisibility());
        assertEquals("Last week's evening show", AppStart.dialogText(dialog, R.id.description_text));
        AppStart.closeTrackInfo(dialog);

        // Renaming the folder makes the asset for item 0 unavailable. The dialog still opens, with
        // "Station jingle" and its own description.
        screen.playlist.folder = "missing";
        dialog = trackInfo(screen, 0);
        assertEquals("Station jingle", AppStart.dialogText(dialog, R.id.title_text));
        assertEquals("The station's jingle", AppStart.dialogText(dialog, R.id.description_text));
        // No pending task or item remains after the three requests, and none of them produced a
        // toast.
        assertNull(screen.pendingTask);
        assertNull(screen.gettingTrackItem);
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void aFailedStationLookupMarksTheStreamAndShowsTheItemsOwnInfo() throws Exception {
        Radio131294 screen = open("Radio131294");
        // Stopping the server makes the station lookup for item 2 fail. The test waits for
        // lastBadHtml to hold the stream address, then idles the looper before reading the dialog.
        stopServer();

        AppStart.contextItem(screen, 2, "Track info");
        services.await(() -> (STATION + "live").equals(screen.lastBadHtml));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen.showingTrackInfo);
        assertEquals("Live", AppStart.dialogText(ShadowDialog.getLatestDialog(), R.id.title_text));
    }

    @Test
    public void theProgressDialogWithNoTrackToLookUpClosesWithAToast() throws Exception {
        Radio131294 screen = open("Radio131294");

        // Id 3 is shown without a chosen track, so the progress dialog closes itself with a toast
        // and leaves no dialog under that id.
        screen.showDialog(3);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Unable to get the track info", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(screen).getDialogById(3));
    }

    /**
     * Chooses "Track info" for the item at position, waits on showingTrackInfo, and returns the
     * newest dialog.
     */
    private Dialog trackInfo(Radio131294 screen, int position) throws InterruptedException {
        AppStart.contextItem(screen, position, "Track info");
        services.await(() -> screen.showingTrackInfo);
        return ShadowDialog.getLatestDialog();
    }
}
