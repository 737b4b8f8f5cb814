/*
 * Checks two track-info cases of Radio131140, opened from the home screen through the inherited
 * open helper. For a remote file the dialog keeps the playlist item's own title but shows the
 * artist tag. For an asset under a folder that does not exist it shows the item's own title and
 * description with no artist. Both tests also assert that the screen's loading fields are cleared
 * once the dialog is up.
 */
package net.mivorio.dev260045.app515452;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_TITLE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/** What Radio131140's track info does that Radio131125's doesn't, against the stand-in station server. */
@RunWith(RobolectricTestRunner.class)
public class Radio131140Test extends StationTest {
    private static final String STATION = "http://localhost:8765/radio131140/";

    @Test
    public void theTagsOfARemoteFileShowUnderTheItemsOwnTitle() throws Exception {
        Radio131140 screen = open("Radio131140");
        DataSource remote = DataSource.toDataSource(STATION + "evening-show.mp3");
        // The tag title differs from the item title "Evening show", so the assertion below tells
        // which of the two the dialog uses.
        ShadowMediaMetadataRetriever.addMetadata(remote, METADATA_KEY_TITLE, "Evening Show 12");
        ShadowMediaMetadataRetriever.addMetadata(remote, METADATA_KEY_ARTIST, "Radio131140");

        Dialog dialog = trackInfo(screen, 1);
        assertEquals("Evening show", AppStart.dialogText(dialog, R.id.title_text));
        assertEquals("Radio131140", AppStart.dialogText(dialog, R.id.artist_text));
        assertNull(screen.loadTask);
        assertNull(screen.pendingTrack);
    }

    @Test
    public void anAssetThatCannotBeOpenedShowsTheItemsOwnInfo() throws Exception {
        Radio131140 screen = open("Radio131140");
        // Pointing the playlist's folder at "missing" means the asset at row 0 cannot be opened.
        screen.playlist.folder = "missing";

        Dialog dialog = trackInfo(screen, 0);
        assertEquals("Station jingle", AppStart.dialogText(dialog, R.id.title_text));
        assertEquals("The station's jingle", AppStart.dialogText(dialog, R.id.description_text));
        assertEquals(View.GONE, dialog.findViewById(R.id.artist_text).getVisibility());
        assertNull(screen.loadTask);
    }

    /** Asks for a row's track info and returns the dialog that shows it. */
    private Dialog trackInfo(Radio131140 screen, int position) throws InterruptedException {
        AppStart.contextItem(screen, position, "Track info");
        services.await(() -> screen.showingTrackInfo);
        // Besides the flag, the dialog must actually be showing, not only created.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }
}
