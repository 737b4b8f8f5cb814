/*
 * Exercises Radio131416's track-info dialog under Robolectric. The file "weekend-show.mp3" at
 * position 1 is looked up with tags registered in ShadowMediaMetadataRetriever, then with its tag
 * read made to throw. The jingle at position 0 is looked up after the playlist folder is changed,
 * and afterwards trackInfoTask and trackInfoItem must be null with no toast. A separate test shows
 * dialog 3 with no item chosen.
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
 * What Radio131416's track info does where Radio131125's differs: a file's dialog keeps the track's
 * own title over its tags, tags that can't be read and an asset that can't be opened still show
 * the dialog instead of a toast, and the progress dialog with no track to look up closes with one.
 */
@RunWith(RobolectricTestRunner.class)
public class Radio131416Test extends StationTest {
    /**
     * Used as the DataSource key for the tags. If it differed from the URI the screen opens for
     * position 1, the registered metadata would be ignored and the first dialog would have no
     * artist.
     */
    private static final String SHOW = "http://localhost:8765/radio131416/weekend-show.mp3";

    @Test
    public void fileInfoKeepsTheTracksTitleAndUnreadableTagsOrAMissingAssetStillShowTheDialog() throws Exception {
        Radio131416 screen = open("Radio131416");
        DataSource remote = DataSource.toDataSource(SHOW);
        ShadowMediaMetadataRetriever.addMetadata(remote, METADATA_KEY_TITLE, "Tagged title");
        ShadowMediaMetadataRetriever.addMetadata(remote, METADATA_KEY_ARTIST, "Radio131416");

        // The item's "Weekend show" is kept over the tag title "Tagged title"; only the artist,
        // "Radio131416", comes from the tags.
        Dialog dialog = trackInfo(screen, 1);
        assertEquals("Weekend show", AppStart.dialogText(dialog, R.id.title_text));
        assertEquals("Radio131416", AppStart.dialogText(dialog, R.id.artist_text));
        AppStart.closeTrackInfo(dialog);

        // From here the retriever throws for this source. The dialog still opens, with the artist
        // row GONE and the item's description "Last weekend's show".
        ShadowMediaMetadataRetriever.addException(remote, new IllegalArgumentException("unreadable"));
        dialog = trackInfo(screen, 1);
        assertEquals("Weekend show", AppStart.dialogText(dialog, R.id.title_text));
        assertEquals(View.GONE, dialog.findViewById(R.id.artist_text).getVisibility());
        assertEquals("Last weekend's show", AppStart.dialogText(dialog, R.id.description_text));
        AppStart.closeTrackInfo(dialog);

        // The folder change leaves the jingle asset unopenable. The dialog shows the item's title
        // and description rather than a toast.
        screen.playlist.folder = "gone";
        dialog = trackInfo(screen, 0);
        assertEquals("Station jingle", AppStart.dialogText(dialog, R.id.title_text));
        assertEquals("The station's jingle", AppStart.dialogText(dialog, R.id.description_text));
        // Both fields used during the lookup are null once the dialog is showing.
        assertNull(screen.trackInfoTask);
        assertNull(screen.trackInfoItem);
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void theProgressDialogWithNoTrackToLookUpClosesWithAToast() throws Exception {
        Radio131416 screen = open("Radio131416");

        // With no track picked, showing dialog 3 leads, after the looper idles, to the toast and
        // to no dialog stored under id 3.
        screen.showDialog(3);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Unable to get the track info", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(screen).getDialogById(3));
    }

    /**
     * Returns the latest dialog once showingTrackInfo is true. The previous dialog must be closed
     * first, or the wait could return it again.
     */
    private Dialog trackInfo(Radio131416 screen, int position) throws InterruptedException {
        AppStart.contextItem(screen, position, "Track info");
        services.await(() -> screen.showingTrackInfo);
        return ShadowDialog.getLatestDialog();
    }
}
