package net.mivorio.dev260045.app515452;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import java.io.File;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import stationserver.StationServer;

/**
 * Radio131369's own playlist manager and track-info helpers: a refresh expands the list anew and
 * saves it; a failed station lookup shows the stream alone and is not tried again, a file's tags
 * come through the loaded callback, and a spinner with no track to look up closes with a toast.
 */
@RunWith(RobolectricTestRunner.class)
public class Radio131369Test extends StationTest {
    /**
     * Position 3 expands to this stream, and lastBadHtml takes this value when its status page
     * fails.
     */
    private static final String LIVE = "http://localhost:8765/radio131369/live";

    @Test
    public void refreshExpandsTheListAnewThroughItsManagerAndSavesIt() throws Exception {
        Radio131369 screen = open("Radio131369");
        // Waiting for the save from opening, then deleting it, lets the later exists() check pass
        // only on a new save by the refresh.
        File saved = screen.getFileStreamPath("Radio131369_playlist.json");
        services.await(saved::exists);
        saved.delete();
        // Kept so the wait can tell that the refresh replaced the playlist object.
        Playlist before = screen.playlist;

        shadowOf(screen).clickMenuItem(R.id.refresh);
        // The manager writes the file, then records that it has saved it.
        services.await(() -> saved.exists() && screen.playlist != before
                && Radio131369_PlaylistManager.readStatus(screen) == PlaylistStatus.SAVED);
        // The playlist file is expanded into the stream it lists.
        assertEquals(LIVE, screen.playlist.getItem(3).uri);
    }

    @Test
    public void aFailedStationLookupShowsTheStreamAloneAndIsNotTriedAgain() throws Exception {
        Radio131369 screen = open("Radio131369");
        // The server is stopped so the station lookup fails.
        stopServer();

        Dialog dialog = trackInfo(screen, 2);
        assertEquals("Live", AppStart.dialogText(dialog, R.id.title_text));
        // A failed lookup leaves no station row; the title and description are the item's own.
        assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
        assertEquals("The station on air", AppStart.dialogText(dialog, R.id.description_text));
        assertEquals(LIVE, screen.lastBadHtml);
        AppStart.closeTrackInfo(dialog);

        // With the server back, the second ask still shows no station info, so the stream marked
        // bad is not looked up again.
        server = StationServer.start(StationServer.DEFAULT_PORT);
        dialog = trackInfo(screen, 2);
        assertEquals("Live", AppStart.dialogText(dialog, R.id.title_text));
        assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
        AppStart.closeTrackInfo(dialog);

        // A file's tag lookup goes through the loaded callback, which shows the item's own text.
        dialog = trackInfo(screen, 1);
        assertEquals("Morning show", AppStart.dialogText(dialog, R.id.title_text));
        assertEquals("Last week's morning show", AppStart.dialogText(dialog, R.id.description_text));
        AppStart.closeTrackInfo(dialog);

        // Dialog 3 with no track to look up closes itself with a toast.
        screen.showDialog(3);
        shadowOf(Looper.getMainLooper()).idle();
        // Compared against the string resource rather than its literal text.
        assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(screen).getDialogById(3));
    }

    private Dialog trackInfo(Radio131369 screen, int position) throws InterruptedException {
        AppStart.contextItem(screen, position, "Track info");
        services.await(() -> screen.showingTrackInfo);
        return ShadowDialog.getLatestDialog();
    }
}
