/*
 * Checks Radio131208's playlist saving, and its track info for a live item whose station lookup
 * fails. The first test deletes the playlist file saved on opening, refreshes, and waits for the
 * file to come back. It then stops the server and opens a second screen, which reports FRESH and
 * four items. The second test asks twice for item 2's info with the server down, and only the
 * first ask waits.
 */
package net.mivorio.dev260045.app515452;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import java.io.File;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Radio131208's own playlist manager and track-info helpers, from the home screen. */
@RunWith(RobolectricTestRunner.class)
public class Radio131208Test extends StationTest {
    private static final String STATION = "http://localhost:8765/radio131208/";

    @Test
    public void refreshExpandsAndSavesThroughItsManagerAndALaterOpeningLoadsTheSavedList() throws Exception {
        Radio131208 screen = open("Radio131208");
        File saved = screen.getFileStreamPath("Radio131208_playlist.json");
        // The first opening writes the file, so deleting it makes its return after the refresh the
        // proof that the refresh saved it.
        services.await(saved::exists);
        saved.delete();

        shadowOf(screen).clickMenuItem(R.id.refresh);
        services.await(saved::exists);
        assertEquals(PlaylistStatus.SAVED, Radio131208_PlaylistManager.readStatus(screen));

        // Stopping the server before reopening keeps the second opening from reaching the station.
        stopServer();
        Radio131208 reopened = open("Radio131208");
        assertEquals(PlaylistStatus.FRESH, Radio131208_PlaylistManager.readStatus(reopened));
        assertEquals(4, reopened.playlist.size());
    }

    @Test
    public void aFailedStationLookupAndTheNextAskShowTheItemsOwnInfo() throws Exception {
        Radio131208 screen = open("Radio131208");
        stopServer();

        AppStart.contextItem(screen, 2, "Track info");
        // The wait ends when lastBadHtml holds item 2's live URL, which is the sign that the
        // lookup failed.
        services.await(() -> (STATION + "live").equals(screen.lastBadHtml));
        assertTrue(screen.showingTrackInfo);
        assertEquals("Live", AppStart.dialogText(ShadowDialog.getLatestDialog(), R.id.title_text));
        AppStart.closeTrackInfo(ShadowDialog.getLatestDialog());
        assertNull(screen.trackInfoTask);

        // Asked again with no wait, so the dialog must already be up when the call returns.
        AppStart.contextItem(screen, 2, "Track info");
        assertTrue(screen.showingTrackInfo);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Live", AppStart.dialogText(dialog, R.id.title_text));
        assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
        assertEquals("The station on air", AppStart.dialogText(dialog, R.id.description_text));
    }
}
