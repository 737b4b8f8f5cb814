package net.mivorio.dev260045.app515452;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import java.io.File;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Radio131402's own playlist manager and its track-info helpers: a refresh expands the list anew
 * and saves it; a progress dialog with no track to look up closes with a toast, and a failed
 * station lookup marks the stream and shows it without station info, as the next ask does, in a
 * dialog that closes by itself.
 */
@RunWith(RobolectricTestRunner.class)
public class Radio131402Test extends StationTest {
    /**
     * Position 3 expands to this stream, which is also what lastBadHtml holds after a failed
     * lookup.
     */
    private static final String LIVE = "http://localhost:8765/radio131402/live";

    @Test
    public void refreshExpandsTheListAnewThroughItsManagerAndSavesIt() throws Exception {
        Radio131402 screen = open("Radio131402");
        File saved = screen.getFileStreamPath("Radio131402_playlist.json");
        // Waiting for the save from opening, then deleting it, lets the later wait pass only on a
        // save made by the refresh.
        services.await(saved::exists);
        saved.delete();
        Playlist before = screen.playlist;

        shadowOf(screen).clickMenuItem(R.id.refresh);
        services.await(() -> saved.exists() && screen.playlist != before);
        // Checked after the wait, not in it, so the status must already read SAVED once the file
        // exists and the playlist is new.
        assertEquals(PlaylistStatus.SAVED, Radio131402_PlaylistManager.readStoredStatus(screen));
        // The playlist file is expanded into the stream it lists.
        assertEquals(LIVE, screen.playlist.getItem(3).uri);
    }

    @Test
    public void aFailedStationLookupMarksTheStreamWhichThenShowsAloneUntilItsDialogTimesOut() throws Exception {
        Radio131402 screen = open("Radio131402");
        stopServer();

        // Before any track was asked for, dialog 3 closes with a toast and is left unregistered.
        screen.showDialog(3);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Unable to get the track info", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(screen).getDialogById(3));

        AppStart.contextItem(screen, 2, "Track info");
        // The stream is marked as the failed lookup before the dialog flag is checked.
        services.await(() -> LIVE.equals(screen.lastBadHtml));
        assertTrue(screen.showingTrackInfo);
        assertEquals("Live", AppStart.dialogText(ShadowDialog.getLatestDialog(), R.id.title_text));
        AppStart.closeTrackInfo(ShadowDialog.getLatestDialog());

        // Asked again, the marked stream shows its own title and description with no station row.
        AppStart.contextItem(screen, 2, "Track info");
        services.await(() -> screen.showingTrackInfo);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Live", AppStart.dialogText(dialog, R.id.title_text));
        assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
        assertEquals("The station on air", AppStart.dialogText(dialog, R.id.description_text));
        // Thirty seconds of main-looper time are enough for the dialog to close itself, which also
        // clears the flag.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertFalse(dialog.isShowing());
        assertFalse(screen.showingTrackInfo);
    }
}
