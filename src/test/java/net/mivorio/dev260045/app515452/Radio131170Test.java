/*
 * Checks two cases of Radio131170's track-info dialog, each on a fresh screen. The first is a
 * remote file whose tags are read. The second is an asset at position 0 once the playlist folder
 * is changed so the asset can't be opened. Unlike the other helpers, this one also idles the main
 * looper after the wait, so work posted after showingTrackInfo is set runs before the dialog is
 * read.
 */
package net.mivorio.dev260045.app515452;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_TITLE;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/** What Radio131170's track info does unlike Radio131125's, opened from the home screen. */
@RunWith(RobolectricTestRunner.class)
public class Radio131170Test extends StationTest {
    /**
     * Base of the items' URLs; the tag entries below match only item 1's exact URL.
     */
    private static final String STATION = "http://localhost:8765/radio131170/";

    @Test
    public void aFilesInfoKeepsTheTracksOwnTitleWithItsTags() throws Exception {
        Radio131170 screen = open("Radio131170");
        DataSource remote = DataSource.toDataSource(STATION + "evening-news.mp3");
        ShadowMediaMetadataRetriever.addMetadata(remote, METADATA_KEY_TITLE, "News at Six");
        ShadowMediaMetadataRetriever.addMetadata(remote, METADATA_KEY_ARTIST, "Radio131170");

        Dialog dialog = trackInfo(screen, 1);
        // The item's own title is shown, not the tag title registered above.
        assertEquals("Evening news", AppStart.dialogText(dialog, R.id.title_text));
        assertEquals("Radio131170", AppStart.dialogText(dialog, R.id.artist_text));
    }

    @Test
    public void anAssetThatCannotBeOpenedStillShowsTheTrack() throws Exception {
        Radio131170 screen = open("Radio131170");
        // A folder the asset can't be found in, so opening item 0 fails.
        screen.playlist.folder = "missing";

        Dialog dialog = trackInfo(screen, 0);
        assertEquals("Station jingle", AppStart.dialogText(dialog, R.id.title_text));
        assertEquals("The station's jingle", AppStart.dialogText(dialog, R.id.description_text));
        assertEquals(View.GONE, dialog.findViewById(R.id.artist_text).getVisibility());
    }

    private Dialog trackInfo(Radio131170 screen, int position) throws InterruptedException {
        AppStart.contextItem(screen, position, "Track info");
        services.await(() -> screen.showingTrackInfo);
        // Runs the work posted to the main thread, so the dialog read next reflects it.
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getLatestDialog();
    }
}
