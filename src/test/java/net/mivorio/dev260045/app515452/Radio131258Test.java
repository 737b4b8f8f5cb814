/*
 * Each test opens a Radio131258 screen through the inherited open helper and asks for track info
 * the way a user would, by picking "Track info" from an item's context menu through trackInfo. It
 * then reads the fields of the newest dialog and checks the latest toast. Tag values are
 * registered with Robolectric's ShadowMediaMetadataRetriever, keyed by the track's address, so the
 * screen's retriever finds them without a real file. The first test reuses one screen for two
 * lookups and closes the first dialog before asking again. The two lookups differ only by the
 * exception registered between them.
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
 * What Radio131258's track info does where Radio131125's differs: a file's dialog shows its tags'
 * title, with the item's own title as the station and its address as the description, and tags
 * that can't be read still open the dialog; with no track to look up, a toast says so.
 */
@RunWith(RobolectricTestRunner.class)
public class Radio131258Test extends StationTest {
    /**
     * Address of item 1. It is both the key the metadata is registered under and the text expected
     * in the description field, so the two must stay the same string.
     */
    private static final String SHOW = "http://localhost:8765/radio131258/evening-show.mp3";

    @Test
    public void aFileShowsItsTagsTitleUnderTheStationAndUnreadableTagsStillOpenTheDialog() throws Exception {
        Radio131258 screen = open("Radio131258");
        DataSource remote = DataSource.toDataSource(SHOW);
        ShadowMediaMetadataRetriever.addMetadata(remote, METADATA_KEY_TITLE, "Tagged title");
        ShadowMediaMetadataRetriever.addMetadata(remote, METADATA_KEY_ARTIST, "Radio131258");

        Dialog dialog = trackInfo(screen, 1);
        assertEquals("Tagged title", AppStart.dialogText(dialog, R.id.title_text));
        assertEquals("Radio131258", AppStart.dialogText(dialog, R.id.artist_text));
        // The item's own title goes to the station field, while the tag's "Tagged title" fills the
        // title field.
        assertEquals("Evening show", AppStart.dialogText(dialog, R.id.shoutcast_text));
        assertEquals(SHOW, AppStart.dialogText(dialog, R.id.description_text));
        AppStart.closeTrackInfo(dialog);

        // Registered for the same source after the metadata, this exception makes the next read of
        // that address throw. The second lookup therefore gets no tags: the title falls back to
        // "(no title)", the artist row is hidden, and the station and description still come from
        // the item.
        ShadowMediaMetadataRetriever.addException(remote, new IllegalArgumentException("unreadable"));
        dialog = trackInfo(screen, 1);
        assertEquals("(no title)", AppStart.dialogText(dialog, R.id.title_text));
        assertEquals(View.GONE, dialog.findViewById(R.id.artist_text).getVisibility());
        assertEquals("Evening show", AppStart.dialogText(dialog, R.id.shoutcast_text));
        assertEquals(SHOW, AppStart.dialogText(dialog, R.id.description_text));
        // After the failed read, the screen holds neither a loader nor an in-progress marker.
        assertNull(screen.infoLoader);
        assertNull(screen.gettingTrackInfo);
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void withNoTrackToLookUpAToastSaysSo() throws Exception {
        Radio131258 screen = open("Radio131258");

        // Dialog id 3 is shown without choosing a track first, so there is nothing to look up.
        // Idling the main looper runs anything that was posted before the toast is read.
        screen.showDialog(3);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Can't find track to look up info", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Picks "Track info" for the item at position and passes a showingTrackInfo condition to
     * services.await before taking the newest dialog. Without that wait, the latest dialog could
     * be one shown before the track info.
     */
    private Dialog trackInfo(Radio131258 screen, int position) throws InterruptedException {
        AppStart.contextItem(screen, position, "Track info");
        services.await(() -> screen.showingTrackInfo);
        return ShadowDialog.getLatestDialog();
    }
}
