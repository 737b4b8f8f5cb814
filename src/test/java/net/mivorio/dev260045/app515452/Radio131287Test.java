/*
 * The tests open Radio131287 and ask for track info through the context-menu helper trackInfo,
 * then inspect the newest dialog, the pending fields and the toasts. Tags and read errors are
 * registered per address with Robolectric's ShadowMediaMetadataRetriever, and the inherited
 * stopServer makes station lookups fail. Two kinds of failure are covered. A file whose tags can't
 * be read, or a station lookup that fails, still opens the dialog with the item's info. An asset
 * in a renamed folder, or a progress dialog with nothing to look up, ends in a toast with no
 * dialog.
 */
package net.mivorio.dev260045.app515452;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_TITLE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
 * What Radio131287's track info does where Radio131125's differs: a file's dialog keeps the
 * track's own title and opens even when its tags can't be read, a failed station lookup shows
 * the item alone, and an asset that can't be opened or no track to look up closes the progress
 * dialog with a toast.
 */
@RunWith(RobolectricTestRunner.class)
public class Radio131287Test extends StationTest {
    /**
     * Station base. Item 1 is at STATION + "evening-show.mp3", and item 2's stream is recorded as
     * STATION + "live".
     */
    private static final String STATION = "http://localhost:8765/radio131287/";

    @Test
    public void aFileKeepsItsOwnTitleOverItsTagsAndUnreadableTagsStillOpenTheDialog() throws Exception {
        Radio131287 screen = open("Radio131287");
        DataSource remote = DataSource.toDataSource(STATION + "evening-show.mp3");
        ShadowMediaMetadataRetriever.addMetadata(remote, METADATA_KEY_TITLE, "Evening Show Tag");
        ShadowMediaMetadataRetriever.addMetadata(remote, METADATA_KEY_ARTIST, "Radio131287");

        Dialog dialog = trackInfo(screen, 1);
        // Only the tag artist "Radio131287" is used; the title stays the item's "Evening show"
        // rather than "Evening Show Tag".
        assertEquals("Evening show", AppStart.dialogText(dialog, R.id.title_text));
        assertEquals("Radio131287", AppStart.dialogText(dialog, R.id.artist_text));
        AppStart.closeTrackInfo(dialog);

        // The second read of the same address throws. The dialog keeps the item's title and
        // description and hides the artist row.
        ShadowMediaMetadataRetriever.addException(remote, new IllegalArgumentException("unreadable"));
        dialog = trackInfo(screen, 1);
        assertEquals("Evening show", AppStart.dialogText(dialog, R.id.title_text));
        assertEquals(View.GONE, dialog.findViewById(R.id.artist_text).getVisibility());
        assertEquals("Last week's evening show", AppStart.dialogText(dialog, R.id.description_text));
        // Both pending fields are cleared after the failed read, and neither lookup raised a
        // toast.
        assertNull(screen.pendingTrackTask);
        assertNull(screen.pendingTrackItem);
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void aFailedStationLookupMarksTheStreamAndShowsTheItemsOwnInfo() throws Exception {
        Radio131287 screen = open("Radio131287");
        // The stopped server makes the station lookup for item 2 fail. The wait ends when
        // lastBadHtml equals the stream address, and idling the looper lets the fallback dialog
        // open.
        stopServer();

        AppStart.contextItem(screen, 2, "Track info");
        services.await(() -> (STATION + "live").equals(screen.lastBadHtml));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen.showingTrackInfo);
        assertEquals("Live", AppStart.dialogText(ShadowDialog.getLatestDialog(), R.id.title_text));
    }

    @Test
    public void anAssetThatCantBeOpenedOrNoTrackToLookUpClosesTheProgressDialogWithAToast() throws Exception {
        Radio131287 screen = open("Radio131287");

        // Here a renamed folder does not fall back to the item's info. The request fails at once,
        // so the toast is checked right after the menu pick, without any wait.
        screen.playlist.folder = "gone";
        AppStart.contextItem(screen, 0, "Track info");
        assertEquals("Unable to get the track info", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(screen).getDialogById(3));
        // The failed start leaves track info unshown, no dialog with id 3 on the activity, and no
        // pending item.
        assertFalse(screen.showingTrackInfo);
        assertNull(screen.pendingTrackItem);

        // Showing id 3 with nothing chosen raises a second toast, so the count goes from 1 to 2,
        // and the dialog is again gone.
        screen.showDialog(3);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, ShadowToast.shownToastCount());
        assertNull(shadowOf(screen).getDialogById(3));
    }

    /**
     * Picks "Track info" for the item at position and waits for showingTrackInfo before taking the
     * newest dialog.
     */
    private Dialog trackInfo(Radio131287 screen, int position) throws InterruptedException {
        AppStart.contextItem(screen, position, "Track info");
        services.await(() -> screen.showingTrackInfo);
        return ShadowDialog.getLatestDialog();
    }
}
