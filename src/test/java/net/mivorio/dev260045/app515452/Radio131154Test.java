/*
 * Checks Radio131154's track-info dialog for a remote file item, first with tags that can be read
 * and then with tags that fail to load. Tags reach the screen through Robolectric's metadata
 * shadow, keyed by the item's URL. The helper picks the context item and waits on showingTrackInfo
 * before it reads the latest dialog. The failing case has to come second, because the exception
 * stays registered for that URL.
 */
package net.mivorio.dev260045.app515452;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_TITLE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Dialog;
import android.view.View;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/** Radio131154 opened from the home screen, against the stand-in station server: its own rules. */
@RunWith(RobolectricTestRunner.class)
public class Radio131154Test extends StationTest {
    /**
     * Base URL of the station's items. Item 1's URL is this plus the file name, and the shadow
     * matches tags only on that exact string.
     */
    private static final String STATION = "http://localhost:8765/radio131154/";

    /** The title is the item's, whatever the tags say; tags that can't be read still show the item. */
    @Test
    public void aFilesTrackInfoKeepsTheItemsTitleAndUnreadableTagsShowTheItemAlone() throws Exception {
        Radio131154 screen = open("Radio131154");
        DataSource remote = DataSource.toDataSource(STATION + "evening-news.mp3");
        // The tag title differs from the item's own title, so the title check below shows which
        // one the dialog used.
        ShadowMediaMetadataRetriever.addMetadata(remote, METADATA_KEY_TITLE, "News at Six");
        ShadowMediaMetadataRetriever.addMetadata(remote, METADATA_KEY_ARTIST, "Radio131154");

        Dialog dialog = trackInfo(screen, 1);
        assertEquals("Evening news", AppStart.dialogText(dialog, R.id.title_text));
        assertEquals("Radio131154", AppStart.dialogText(dialog, R.id.artist_text));
        AppStart.closeTrackInfo(dialog);

        // From here on, setting this data source throws, so the screen's tag read fails even
        // though the title and artist entries are still registered.
        ShadowMediaMetadataRetriever.addException(remote, new IllegalArgumentException("unreadable"));
        dialog = trackInfo(screen, 1);
        assertEquals("Evening news", AppStart.dialogText(dialog, R.id.title_text));
        assertEquals(View.GONE, dialog.findViewById(R.id.artist_text).getVisibility());
        assertEquals("Yesterday's evening news", AppStart.dialogText(dialog, R.id.description_text));
        // Both fields being null shows that the failed read left no lookup task and no pending
        // item behind.
        assertNull(screen.infoTask);
        assertNull(screen.pendingItem);
    }

    private Dialog trackInfo(Radio131154 screen, int position) throws InterruptedException {
        AppStart.contextItem(screen, position, "Track info");
        services.await(() -> screen.showingTrackInfo);
        return ShadowDialog.getLatestDialog();
    }
}
