/*
 * Exercises the Radio131421 screen through the shared StationTest harness, where open launches a
 * station from the home screen, services.await polls until a condition holds and stopServer takes
 * the station server down so lookups fail. The refresh test removes the file saved on open before
 * refreshing, so the file, the recorded status and the manager's current playlist can only pass
 * because of that refresh. The lookup test walks three failure paths in order, closing each dialog
 * before the next because every check reads the latest dialog.
 */
package net.mivorio.dev260045.app515452;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import java.io.File;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * Radio131421 from the home screen: a refresh expands and saves its list through its own playlist
 * manager, and failed track-info lookups take its helpers' error paths.
 */
@RunWith(RobolectricTestRunner.class)
public class Radio131421Test extends StationTest {
    /**
     * Playlist URIs are checked as this prefix plus a name, for example STATION + "live" for the
     * stream at row 3.
     */
    private static final String STATION = "http://localhost:8765/radio131421/";

    @Test
    public void refreshExpandsAndSavesThroughItsOwnManager() throws Exception {
        Radio131421 screen = open("Radio131421");
        File saved = screen.getFileStreamPath("Radio131421_playlist.json");
        // Waits for the save made on open, then deletes it, so the file existing later proves the
        // refresh wrote it again.
        services.await(saved::exists);
        saved.delete();
        // A refresh is detected by a new Playlist instance replacing this one, not by changed
        // contents.
        Playlist before = screen.playlist;

        shadowOf(screen).clickMenuItem(R.id.refresh);
        // All three must hold together: a new instance, the rewritten file and SAVED as the status
        // read back for this screen.
        services.await(() -> screen.playlist != before && saved.exists()
                && Radio131421_PlaylistManager.readStatus(screen) == PlaylistStatus.SAVED);
        // Screen and manager must share one instance, not two equal copies.
        assertSame(Radio131421_PlaylistManager.getCurrentPlaylist(), screen.playlist);
        // The station's .pls is expanded into the live stream it lists.
        assertEquals(STATION + "live", screen.playlist.getItem(3).uri);
    }

    @Test
    public void failedLookupsTakeTheHelpersErrorPaths() throws Exception {
        Radio131421 screen = open("Radio131421");
        // The server is stopped after open, so the playlist is loaded while status-page lookups
        // fail.
        stopServer();

        // Radio131421StreamInfoListener marks the stream whose status page failed, and the stream
        // shows alone; asked again, the stream shows its own title and description
        // (Radio131421DefaultTrackInfoRunnable).
        AppStart.contextItem(screen, 2, "Track info");
        // The stream marked bad is the live one, which is why its dialog shows only its own title.
        services.await(() -> (STATION + "live").equals(screen.lastBadHtml));
        assertTrue(screen.showingTrackInfo);
        assertEquals("Live", AppStart.dialogText(ShadowDialog.getLatestDialog(), R.id.title_text));
        AppStart.closeTrackInfo(ShadowDialog.getLatestDialog());
        // Closing the failed lookup's dialog leaves no track-info task behind.
        assertNull(screen.trackInfoTask);
        // With the stream already marked bad, this second request is served from the item's own
        // title and description.
        Dialog dialog = trackInfo(screen, 2);
        assertEquals("Live", AppStart.dialogText(dialog, R.id.title_text));
        assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
        assertEquals("The station on air", AppStart.dialogText(dialog, R.id.description_text));
        AppStart.closeTrackInfo(dialog);

        // Radio131421TrackInfoLoadedCallback hands tags that can't be read to
        // Radio131421DefaultTrackInfoRunnable.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(STATION + "morning-show.mp3"), new IllegalArgumentException("unreadable"));
        // Row 1 is the morning-show asset whose tags now throw, so its title comes from the item
        // and the artist line stays hidden.
        dialog = trackInfo(screen, 1);
        assertEquals("Morning show", AppStart.dialogText(dialog, R.id.title_text));
        assertEquals(View.GONE, dialog.findViewById(R.id.artist_text).getVisibility());
        assertNull(screen.pendingTrack);
        AppStart.closeTrackInfo(dialog);

        // Radio131421TrackInfoErrorRunnable: an asset that can't be opened ends with a toast.
        screen.playlist.folder = "missing";
        // Folder "missing" makes row 0's asset unopenable, so the lookup ends in a toast.
        AppStart.contextItem(screen, 0, "Track info");
        assertEquals("Unable to get the track info", ShadowToast.getTextOfLatestToast());
        // The error path leaves no dialog registered under id 3.
        assertNull(shadowOf(screen).getDialogById(3));
    }

    /**
     * Asks for a row's track info, waits until the screen reports it showing, and returns the
     * newest dialog.
     */
    private Dialog trackInfo(Radio131421 screen, int position) throws InterruptedException {
        AppStart.contextItem(screen, position, "Track info");
        services.await(() -> screen.showingTrackInfo);
        return ShadowDialog.getLatestDialog();
    }
}
