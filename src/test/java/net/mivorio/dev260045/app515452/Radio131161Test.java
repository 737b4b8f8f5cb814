/*
 * Checks Radio131161's track-info dialog for three cases in a row on one screen. The cases are a
 * remote file with readable tags, the same file once its tags fail, and an asset at position 0
 * after the playlist folder is changed so the asset can't be opened. A second test shows dialog 3
 * with no item chosen and expects a toast and no dialog kept under that id. The helper chooses the
 * context item, waits for showingTrackInfo and reads the latest dialog.
 */
package net.mivorio.dev260045.app515452;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_TITLE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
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
 * What Radio131161's track info does where Radio131125's differs: a file's dialog keeps the track's
 * own title, and a lookup that fails or can't start still shows the dialog instead of a toast.
 */
@RunWith(RobolectricTestRunner.class)
public class Radio131161Test extends StationTest {
    /**
     * This must equal item 1's URL exactly, because the metadata shadow keys both its tags and its
     * exceptions on this string.
     */
    private static final String SHOW = "http://localhost:8765/radio131161/evening-show.mp3";

    @Test
    public void fileInfoKeepsTheTracksTitleAndAFailedOrUnstartedLookupStillShowsTheDialog() throws Exception {
        Radio131161 screen = open("Radio131161");
        DataSource remote = DataSource.toDataSource(SHOW);
        ShadowMediaMetadataRetriever.addMetadata(remote, METADATA_KEY_TITLE, "Tagged title");
        ShadowMediaMetadataRetriever.addMetadata(remote, METADATA_KEY_ARTIST, "Radio131161");

        Dialog dialog = trackInfo(screen, 1);
        // The track's own title wins over the tag title set above, while the tag artist is still
        // shown.
        assertEquals("Evening show", AppStart.dialogText(dialog, R.id.title_text));
        assertEquals("Radio131161", AppStart.dialogText(dialog, R.id.artist_text));
        AppStart.closeTrackInfo(dialog);

        // This is registered after the readable case because it stays in force for this source for
        // the rest of the test.
        ShadowMediaMetadataRetriever.addException(remote, new IllegalArgumentException("unreadable"));
        dialog = trackInfo(screen, 1);
        assertEquals("Evening show", AppStart.dialogText(dialog, R.id.title_text));
        assertEquals(View.GONE, dialog.findViewById(R.id.artist_text).getVisibility());
        assertEquals("Last week's evening show", AppStart.dialogText(dialog, R.id.description_text));
        AppStart.closeTrackInfo(dialog);

        // An asset that can't be opened shows its own info, and its name is kept as the last failure.
        screen.playlist.folder = "gone";
        dialog = trackInfo(screen, 0);
        assertEquals("Station jingle", AppStart.dialogText(dialog, R.id.title_text));
        assertEquals("radio131125_jingle.wav", screen.lastBadHtml);
        assertNull(screen.infoLoader);
        // No toast was made in any of the cases above, so none of the failures fell back to one.
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void theProgressDialogWithNoTrackToLookUpClosesWithAToast() throws Exception {
        Radio131161 screen = open("Radio131161");

        // This is called straight after opening, so no item was picked for the lookup.
        screen.showDialog(3);
        // Runs the tasks posted to the main looper, so their toast and dialog changes are in place
        // before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Unable to get the track info", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(screen).getDialogById(3));
    }

    private Dialog trackInfo(Radio131161 screen, int position) throws InterruptedException {
        AppStart.contextItem(screen, position, "Track info");
        services.await(() -> screen.showingTrackInfo);
        return ShadowDialog.getLatestDialog();
    }
}
