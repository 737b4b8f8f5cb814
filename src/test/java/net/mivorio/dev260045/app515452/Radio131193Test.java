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
 * Radio131193's own playlist manager and its track-info helpers: a refresh expands the list anew
 * and saves it, and a station lookup that fails shows the stream without station info, is not
 * tried again, and a progress dialog with no track to look up closes with a toast.
 */
@RunWith(RobolectricTestRunner.class)
public class Radio131193Test extends StationTest {
    /**
     * URI of the stream that the station's playlist file expands to.
     */
    private static final String LIVE = "http://localhost:8765/radio131193/live";

    @Test
    public void refreshExpandsTheListAnewThroughItsManagerAndSavesIt() throws Exception {
        Radio131193 screen = open("Radio131193");
        File saved = screen.getFileStreamPath("Radio131193_playlist.json");
        services.await(saved::exists);
        // The first save is deleted and the old list kept, so the wait below needs both a new file
        // and a new list object.
        saved.delete();
        Playlist before = screen.playlist;

        shadowOf(screen).clickMenuItem(R.id.refresh);
        services.await(() -> saved.exists() && screen.playlist != before);
        assertEquals(PlaylistStatus.SAVED, Radio131193_PlaylistManager.getStatus(screen));
        // The playlist file is expanded into the stream it lists.
        assertEquals(LIVE, screen.playlist.getItem(3).uri);
    }

    @Test
    public void aFailedStationLookupShowsTheStreamAloneAndIsNotTriedAgain() throws Exception {
        Radio131193 screen = open("Radio131193");
        // With the server down, the station lookup for row 2 fails.
        stopServer();

        Dialog dialog = trackInfo(screen, 2);
        assertEquals("Live", AppStart.dialogText(dialog, R.id.title_text));
        assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
        assertEquals("The station on air", AppStart.dialogText(dialog, R.id.description_text));
        // streamInfoMessage takes the URI of the stream whose lookup failed.
        assertEquals(LIVE, screen.streamInfoMessage);
        AppStart.closeTrackInfo(dialog);

        // Even with the server back, the second ask must start no lookup and show the same info.
        server = StationServer.start(StationServer.DEFAULT_PORT);
        dialog = trackInfo(screen, 2);
        assertNull(screen.trackInfoTask);
        assertEquals("Live", AppStart.dialogText(dialog, R.id.title_text));
        AppStart.closeTrackInfo(dialog);

        // Id 3 is the progress dialog. With no track to look up it must close and leave a toast.
        screen.showDialog(3);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Unable to get the track info", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(screen).getDialogById(3));
    }

    private Dialog trackInfo(Radio131193 screen, int position) throws InterruptedException {
        AppStart.contextItem(screen, position, "Track info");
        // This screen signals with trackInfoAvailable, not showingTrackInfo.
        services.await(() -> screen.trackInfoAvailable);
        return ShadowDialog.getLatestDialog();
    }
}
