/*
 * Tests what the "Track info" action on Radio131251 shows when a file's tags, a stream lookup or
 * an asset give it nothing usable. Each ask opens the context item for one playlist position and
 * waits on services until mShowingTrackInfo is true. It then reads the dialog through AppStart and
 * closes it before the next ask. The two tests run several asks in order on one screen, so a later
 * ask sees the state an earlier one left behind, such as registered tag data or a failed stream.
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

/** What Radio131251's track info does that Radio131125's doesn't, from the home screen. */
@RunWith(RobolectricTestRunner.class)
public class Radio131251Test extends StationTest {
    /**
     * Prefix of every item URI. ShadowMediaMetadataRetriever matches data by DataSource, so a file
     * address built from it must equal the URI the screen reads, or the seeded tags are never
     * used.
     */
    private static final String STATION = "http://localhost:8765/radio131251/";

    @Test
    public void aFileKeepsItsOwnTitleOverItsTagsAndUnreadableTagsOrAMissingAssetStillShowTheItem() throws Exception {
        Radio131251 screen = open("Radio131251");
        DataSource remote = DataSource.toDataSource(STATION + "afternoon-show.mp3");
        // Registered before the first ask, so the first dialog has both a tag title and an artist
        // to choose from.
        ShadowMediaMetadataRetriever.addMetadata(remote, METADATA_KEY_TITLE, "Afternoon Show Tag");
        ShadowMediaMetadataRetriever.addMetadata(remote, METADATA_KEY_ARTIST, "Radio131251");

        Dialog dialog = trackInfo(screen, 1);
        // The title comes from the item even though the tag says otherwise, while the artist still
        // comes from the tags.
        assertEquals("Afternoon show", AppStart.dialogText(dialog, R.id.title_text));
        assertEquals("Radio131251", AppStart.dialogText(dialog, R.id.artist_text));
        AppStart.closeTrackInfo(dialog);

        // A later exception on the same source makes the retriever fail for position 1, so this
        // second dialog must fall back to the item's own fields.
        ShadowMediaMetadataRetriever.addException(remote, new IllegalArgumentException("unreadable"));
        dialog = trackInfo(screen, 1);
        assertEquals("Afternoon show", AppStart.dialogText(dialog, R.id.title_text));
        assertEquals(View.GONE, dialog.findViewById(R.id.artist_text).getVisibility());
        assertEquals("Last week's afternoon show", AppStart.dialogText(dialog, R.id.description_text));
        AppStart.closeTrackInfo(dialog);

        // Pointing the playlist at a folder with no such asset makes position 0's file unreadable.
        screen.playlist.folder = "missing";
        dialog = trackInfo(screen, 0);
        assertEquals("Station jingle", AppStart.dialogText(dialog, R.id.title_text));
        assertEquals("The station's jingle", AppStart.dialogText(dialog, R.id.description_text));
        // No task is left running and no toast was raised, so the item's own title and description
        // came straight from the playlist.
        assertNull(screen.mTrackInfoTask);
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void aFailedStationLookupAndTheNextAskShowTheItemsOwnInfo() throws Exception {
        Radio131251 screen = open("Radio131251");
        stopServer();

        AppStart.contextItem(screen, 2, "Track info");
        // Waiting on mLastBadHtml rather than the showing flag makes sure the failed lookup has
        // recorded the stream before anything is checked.
        services.await(() -> (STATION + "live").equals(screen.mLastBadHtml));
        // Runs what the failed lookup posted to the main thread, so the dialog is up before the
        // flag and its text are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen.mShowingTrackInfo);
        assertEquals("Live", AppStart.dialogText(ShadowDialog.getLatestDialog(), R.id.title_text));
        AppStart.closeTrackInfo(ShadowDialog.getLatestDialog());
        assertNull(screen.mTrackInfoTask);
        Dialog dialog = trackInfo(screen, 2);
        assertEquals("Live", AppStart.dialogText(dialog, R.id.title_text));
        assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
    }

    /**
     * Returns whatever dialog opened last, which is the track-info dialog only because nothing
     * else opens one between the ask and the wait.
     */
    private Dialog trackInfo(Radio131251 screen, int position) throws InterruptedException {
        AppStart.contextItem(screen, position, "Track info");
        services.await(() -> screen.mShowingTrackInfo);
        return ShadowDialog.getLatestDialog();
    }
}
