/*
 * Checks Radio131229's track-info dialog across three tests, each on its own screen. The first
 * covers a remote file with readable and then unreadable tags, followed by an asset that can't be
 * opened. The second covers a live item whose station lookup fails with the server stopped and is
 * then asked for again. The third shows dialog 3 with no item picked. The helper picks the context
 * item, waits for showingTrackInfo and takes the latest dialog.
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
 * What Radio131229's track info does where Radio131125's differs: a file keeps its own title over
 * its tags, tags that can't be read and an asset that can't be opened still show the dialog, a
 * failed station lookup shows the item alone, and the spinner with no track closes with a toast.
 */
@RunWith(RobolectricTestRunner.class)
public class Radio131229Test extends StationTest {
    /**
     * Base URL; item 1 is this plus the afternoon-show file, and item 2 is this plus "live".
     */
    private static final String STATION = "http://localhost:8765/radio131229/";

    @Test
    public void aFileKeepsItsOwnTitleAndUnreadableTagsOrAnUnopenableAssetStillShowTheDialog() throws Exception {
        Radio131229 screen = open("Radio131229");
        DataSource remote = DataSource.toDataSource(STATION + "afternoon-show.mp3");
        // A tag title unlike the item's own, so the title check shows that the item's title wins.
        ShadowMediaMetadataRetriever.addMetadata(remote, METADATA_KEY_TITLE, "Afternoon Show Tag");
        ShadowMediaMetadataRetriever.addMetadata(remote, METADATA_KEY_ARTIST, "Radio131229");

        Dialog dialog = trackInfo(screen, 1);
        assertEquals("Afternoon show", AppStart.dialogText(dialog, R.id.title_text));
        assertEquals("Radio131229", AppStart.dialogText(dialog, R.id.artist_text));
        AppStart.closeTrackInfo(dialog);

        // This stays registered for this source, so the readable case has to run first.
        ShadowMediaMetadataRetriever.addException(remote, new IllegalArgumentException("unreadable"));
        dialog = trackInfo(screen, 1);
        assertEquals("Afternoon show", AppStart.dialogText(dialog, R.id.title_text));
        assertEquals(View.GONE, dialog.findViewById(R.id.artist_text).getVisibility());
        assertEquals("Last week's afternoon show", AppStart.dialogText(dialog, R.id.description_text));
        AppStart.closeTrackInfo(dialog);

        // Sends item 0's asset lookup to a folder it isn't in, so the asset can't be opened.
        screen.playlist.folder = "gone";
        dialog = trackInfo(screen, 0);
        assertEquals("Station jingle", AppStart.dialogText(dialog, R.id.title_text));
        assertEquals("The station's jingle", AppStart.dialogText(dialog, R.id.description_text));
        // infoLoader and gettingTrackInfo are null and no toast was made, so the three cases left
        // nothing pending and none ended in a toast.
        assertNull(screen.infoLoader);
        assertNull(screen.gettingTrackInfo);
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void aFailedStationLookupAndTheNextAskShowTheItemsOwnInfo() throws Exception {
        Radio131229 screen = open("Radio131229");
        stopServer();

        AppStart.contextItem(screen, 2, "Track info");
        // Waits on lastBadHtml rather than showingTrackInfo, since that field taking item 2's URL
        // marks the failed lookup; the looper idle then lets the dialog show.
        services.await(() -> (STATION + "live").equals(screen.lastBadHtml));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen.showingTrackInfo);
        assertEquals("Live", AppStart.dialogText(ShadowDialog.getLatestDialog(), R.id.title_text));
        AppStart.closeTrackInfo(ShadowDialog.getLatestDialog());
        assertNull(screen.infoLoader);
        // Asked again without a wait, so the dialog must be up as soon as the call returns.
        AppStart.contextItem(screen, 2, "Track info");
        assertTrue(screen.showingTrackInfo);
        assertEquals("Live", AppStart.dialogText(ShadowDialog.getLatestDialog(), R.id.title_text));
    }

    @Test
    public void theSpinnerWithNoTrackToLookUpClosesWithAToast() throws Exception {
        Radio131229 screen = open("Radio131229");

        // Shown straight after opening, so no item was picked to look up.
        screen.showDialog(3);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Unable to get the track info", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(screen).getDialogById(3));
    }

    private Dialog trackInfo(Radio131229 screen, int position) throws InterruptedException {
        AppStart.contextItem(screen, position, "Track info");
        services.await(() -> screen.showingTrackInfo);
        return ShadowDialog.getLatestDialog();
    }
}
