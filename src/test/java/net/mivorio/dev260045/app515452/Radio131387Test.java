/*
 * Checks Radio131387's track-info dialog under Robolectric. A remote file at position 1 carries
 * title, artist and year tags, and is then looked up again after its tag read is made to throw.
 * The jingle asset at position 0 is looked up once the playlist folder is changed. In every file
 * case, the description row holds the item's address or file name rather than a prose description.
 * A second test stops the server, looks up the live stream, closes the dialog, and then shows
 * dialog 3 with nothing pending.
 */
package net.mivorio.dev260045.app515452;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_TITLE;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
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
 * What Radio131387's track info does where Radio131125's differs: a file's dialog keeps the track's
 * own title over its tags and shows the track's address where Radio131125 shows its description;
 * tags that can't be read or an asset that can't be opened still show the item; a failed station
 * lookup shows the item alone, and the progress dialog with no track to look up closes with a
 * toast.
 */
@RunWith(RobolectricTestRunner.class)
public class Radio131387Test extends StationTest {
    /**
     * Prefix for the test URIs. The metadata below is keyed by the DataSource built from it, and
     * only applies when that equals the URI the screen opens.
     */
    private static final String STATION = "http://localhost:8765/radio131387/";

    @Test
    public void aFileKeepsItsOwnTitleShowsItsAddressAndWhatCantBeReadStillShowsTheItem() throws Exception {
        Radio131387 screen = open("Radio131387");
        DataSource remote = DataSource.toDataSource(STATION + "night-show.mp3");
        ShadowMediaMetadataRetriever.addMetadata(remote, METADATA_KEY_TITLE, "Night Show Tag");
        ShadowMediaMetadataRetriever.addMetadata(remote, METADATA_KEY_ARTIST, "Radio131387");
        // Three tags are registered. Only artist and year reach the dialog: the title row keeps
        // the item's "Night show" and ignores "Night Show Tag".
        ShadowMediaMetadataRetriever.addMetadata(remote, METADATA_KEY_YEAR, "2024");

        Dialog dialog = trackInfo(screen, 1);
        assertEquals("Night show", AppStart.dialogText(dialog, R.id.title_text));
        assertEquals("Radio131387", AppStart.dialogText(dialog, R.id.artist_text));
        assertEquals("2024", AppStart.dialogText(dialog, R.id.year_text));
        assertEquals(STATION + "night-show.mp3", AppStart.dialogText(dialog, R.id.description_text));
        AppStart.closeTrackInfo(dialog);

        // Tags that can't be read.
        ShadowMediaMetadataRetriever.addException(remote, new IllegalArgumentException("unreadable"));
        // Setting the source now throws, so no tags are read: the artist row is GONE, while the
        // title and the URI in the description are unchanged because they come from the item.
        dialog = trackInfo(screen, 1);
        assertEquals("Night show", AppStart.dialogText(dialog, R.id.title_text));
        assertEquals(View.GONE, dialog.findViewById(R.id.artist_text).getVisibility());
        assertEquals(STATION + "night-show.mp3", AppStart.dialogText(dialog, R.id.description_text));
        AppStart.closeTrackInfo(dialog);

        // An asset that can't be opened.
        screen.playlist.folder = "gone";
        // With the folder changed, the asset can't be opened. The dialog still appears, and its
        // description holds the asset's file name "radio131125_jingle.wav".
        dialog = trackInfo(screen, 0);
        assertEquals("Station jingle", AppStart.dialogText(dialog, R.id.title_text));
        assertEquals("radio131125_jingle.wav", AppStart.dialogText(dialog, R.id.description_text));
        // The loader and the in-progress field are both null after the dialog opens, and neither
        // failure produced a toast.
        assertNull(screen.infoLoader);
        assertNull(screen.gettingTrackInfo);
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void aFailedStationLookupShowsTheItemAndNoTrackToLookUpClosesWithAToast() throws Exception {
        Radio131387 screen = open("Radio131387");
        // Stopping the server makes the station lookup for position 2 fail.
        stopServer();

        // The wait is on lastBadHtml becoming the stream URI, which ties it to the failure path.
        // The idle then lets the dialog appear before showingTrackInfo and the title are checked.
        AppStart.contextItem(screen, 2, "Track info");
        services.await(() -> (STATION + "live").equals(screen.lastBadHtml));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen.showingTrackInfo);
        assertEquals("Live", AppStart.dialogText(ShadowDialog.getLatestDialog(), R.id.title_text));
        // After closing, both lookup fields are null, which is the state the showDialog(3) case
        // below needs.
        AppStart.closeTrackInfo(ShadowDialog.getLatestDialog());
        assertNull(screen.infoLoader);
        assertNull(screen.gettingTrackInfo);
        // With no track pending, dialog 3 closes itself with the toast, and the activity keeps no
        // dialog under that id.
        screen.showDialog(3);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Unable to get the track info", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(screen).getDialogById(3));
    }

    /**
     * Callers close each dialog before calling again. A still-true showingTrackInfo would end the
     * wait at once and return the previous dialog.
     */
    private Dialog trackInfo(Radio131387 screen, int position) throws InterruptedException {
        AppStart.contextItem(screen, position, "Track info");
        services.await(() -> screen.showingTrackInfo);
        return ShadowDialog.getLatestDialog();
    }
}
