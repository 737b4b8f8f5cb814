/*
 * Checks Radio131201's track-info dialog in two cases. The first is a remote file whose tags are
 * readable and then unreadable. The second is a live item whose station lookup fails because the
 * server is stopped. In that second test, the first ask waits until lastBadHtml holds the live URL
 * and then idles the main looper before the dialog is checked. The second ask is checked with no
 * wait, and trackInfoTask is null in between.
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

/** What Radio131201's track info does that Radio131125's doesn't, from the home screen. */
@RunWith(RobolectricTestRunner.class)
public class Radio131201Test extends StationTest {
    /**
     * Base URL; item 1 is this plus the show file, and item 2 is this plus "live".
     */
    private static final String STATION = "http://localhost:8765/radio131201/";

    @Test
    public void aFileKeepsItsOwnTitleOverItsTagsAndUnreadableTagsStillOpenTheDialog() throws Exception {
        Radio131201 screen = open("Radio131201");
        DataSource remote = DataSource.toDataSource(STATION + "evening-show.mp3");
        // The tag title differs from the item's own, so the check below can tell which one is
        // shown.
        ShadowMediaMetadataRetriever.addMetadata(remote, METADATA_KEY_TITLE, "Evening Show Tag");
        ShadowMediaMetadataRetriever.addMetadata(remote, METADATA_KEY_ARTIST, "Radio131201");

        Dialog dialog = trackInfo(screen, 1);
        assertEquals("Evening show", AppStart.dialogText(dialog, R.id.title_text));
        assertEquals("Radio131201", AppStart.dialogText(dialog, R.id.artist_text));
        AppStart.closeTrackInfo(dialog);

        // The exception stays registered for this source, so it is added only after the readable
        // case.
        ShadowMediaMetadataRetriever.addException(remote, new IllegalArgumentException("unreadable"));
        dialog = trackInfo(screen, 1);
        assertEquals("Evening show", AppStart.dialogText(dialog, R.id.title_text));
        assertEquals(View.GONE, dialog.findViewById(R.id.artist_text).getVisibility());
        assertEquals("Last week's evening show", AppStart.dialogText(dialog, R.id.description_text));
        assertNull(screen.trackInfoTask);
        // No toast here means the unreadable tags still ended in the dialog rather than a toast.
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void aFailedStationLookupAndTheNextAskShowTheItemsOwnInfo() throws Exception {
        Radio131201 screen = open("Radio131201");
        // With the server down, the station lookup for item 2 fails.
        stopServer();

        AppStart.contextItem(screen, 2, "Track info");
        // lastBadHtml taking the live URL is what marks the failed lookup, so the wait ends on it
        // rather than on showingTrackInfo.
        services.await(() -> (STATION + "live").equals(screen.lastBadHtml));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen.showingTrackInfo);
        assertEquals("Live", AppStart.dialogText(ShadowDialog.getLatestDialog(), R.id.title_text));
        AppStart.closeTrackInfo(ShadowDialog.getLatestDialog());
        assertNull(screen.trackInfoTask);
        // No wait here: the dialog must already be showing when the call returns.
        AppStart.contextItem(screen, 2, "Track info");
        assertTrue(screen.showingTrackInfo);
        assertEquals("Live", AppStart.dialogText(ShadowDialog.getLatestDialog(), R.id.title_text));
    }

    private Dialog trackInfo(Radio131201 screen, int position) throws InterruptedException {
        AppStart.contextItem(screen, position, "Track info");
        services.await(() -> screen.showingTrackInfo);
        return ShadowDialog.getLatestDialog();
    }
}
