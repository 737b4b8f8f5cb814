/*
 * Runs the same checks against every station screen, one test instance per name from stations().
 * open takes a station name and gives back the screen, which every station shares as
 * MivorioActivity, so the tests read playlist rows, dialogs and AudioService without knowing the
 * station. The live stream is found by scanning the playlist, not by a fixed position, since its
 * row differs per station. The failure test relies on the screen remembering a failed stream
 * lookup across a server restart; the rotation test holds AsyncTask work back so a lookup outlives
 * the activity it started in.
 */
package net.mivorio.dev260045.app515452;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import stationserver.StationServer;

/**
 * Each station screen, opened from the home screen against the stand-in station server, hides the
 * empty ad slot, lists its playlist, plays a track through AudioService and shows the track info
 * of its live stream; with the server stopped, the stream's failed lookup shows the item's own
 * info once, and is not tried again; an asset's info asked for before a rotation shows after it.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class StationScreensTest extends StationTest {

    /**
     * name = "{0}" labels each run with its station name.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> stations() {
        // Each row is one constructor argument, so covering another station means adding a row
        // here.
        return Arrays.asList(new Object[][]{
            {"Radio131125"},
            {"Radio131170"},
            {"Radio131154"},
            {"Radio131140"},
            {"Radio131161"},
            {"Radio131201"},
            {"Radio131208"},
            {"Radio131215"},
            {"Radio131229"},
            {"Radio131222"},
            {"Radio131265"},
            {"Radio131251"},
            {"Radio131258"},
            {"Radio131272"},
            {"Radio131244"},
            {"Radio131341"},
            {"Radio131334"},
            {"Radio131320"},
            {"Radio131287"},
            {"Radio131294"},
            {"Radio131301"},
            {"Radio131348"},
            {"Radio131355"},
            {"Radio131147"},
            {"Radio131387"},
            {"Radio131362"},
            {"Radio131416"},
            {"Radio131425"},
            {"Radio131279"},
            {"Radio131193"},
            {"Radio131308"},
            {"Radio131421"},
            {"Radio131313"},
            {"Radio131402"},
            {"Radio131369"},
        });
    }

    private final String station;

    public StationScreensTest(String station) {
        this.station = station;
    }

    @Test
    public void listsPlaysAndShowsTheLiveStreamsInfo() throws Exception {
        MivorioActivity screen = open(station);
        // Every playlist item must have exactly one row in the adapter.
        assertEquals(screen.playlist.size(), ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertEquals(View.GONE, screen.findViewById(R.id.contentAdLayout).getVisibility());

        // Clicking row 0 queues playback; deliver passes it to AudioService before the checks read
        // the service.
        AppStart.row(screen, 0).performClick();
        services.deliver();
        AudioService audio = services.get(AudioService.class);
        assertTrue(audio.isPlaying());
        assertEquals(screen.playlist.getItem(0).uri, audio.getCurrentItem().uri);

        int live = liveRow(screen);
        // The expected song comes from the page beside the stream, its last path segment swapped
        // for 7.html, e.g. STATION + "live" becomes STATION + "7.html".
        String song = AppStart.currentSong(screen.playlist.getItem(live).uri.replaceFirst("[^/]*$", "7.html"));
        AppStart.contextItem(screen, live, "Track info");
        // Polls because the lookup is asynchronous; it passes once any text in the latest dialog
        // contains the song.
        services.await(() -> ShadowDialog.getLatestDialog() != null && AppStart.text(
                ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(song));
    }

    @Test
    public void aFailedStationLookupShowsTheItemsOwnInfoOnceAndIsNotTriedAgain() throws Exception {
        MivorioActivity screen = open(station);
        int live = liveRow(screen);
        // The first pass sees the lookup fail with the server down.
        stopServer();
        showsTheItemsOwnInfoOnce(screen, live);
        // Restarted on the default port, the server is reachable again, yet the second pass must
        // still show the item's own info, proving the failure is remembered.
        server = StationServer.start(StationServer.DEFAULT_PORT);
        showsTheItemsOwnInfoOnce(screen, live);
    }

    @Test
    public void theAssetsInfoAskedForBeforeARotationShowsAfterIt() throws Exception {
        // A controller is used instead of open so the activity can be recreated mid-lookup.
        ActivityController<? extends Activity> controller = AppStart.station(AppStart.home().get(), station);
        MivorioActivity screen = (MivorioActivity) controller.get();
        // Waits until the list is loaded and row 0 is bound before using it.
        services.await(() -> screen.playlist != null && AppStart.row(screen, 0) != null);
        // The test needs row 0 to be an asset in every station.
        assertTrue(screen.playlist.getItem(0).isAsset());
        List<Runnable> lookups = new ArrayList<>();
        // Queued AsyncTask work is collected instead of run, so the lookup is still pending when
        // the activity is rebuilt.
        ShadowPausedAsyncTask.overrideExecutor(lookups::add);
        AppStart.contextItem(screen, 0, "Track info");

        // Android prepares the progress dialog that it restores, which asks again while the new
        // screen has no list yet; Robolectric restores no dialog.
        controller.recreate();
        // Does by hand what Android does on restore: asking for dialog 3 requests the info again
        // while the new screen has no list yet.
        controller.get().showDialog(3);
        // The default executor is restored first, then the held lookups run against the recreated
        // screen.
        ShadowPausedAsyncTask.overrideExecutor(null);
        lookups.forEach(Runnable::run);
        services.await(() -> ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
    }

    /**
     * One list assertion checks title, hidden shoutcast line, description, absence of dialog 3 and
     * that the dialog was shown exactly once, so a failure reports all five together.
     */
    private void showsTheItemsOwnInfoOnce(MivorioActivity screen, int live) throws Exception {
        AudioItem item = screen.playlist.getItem(live);
        AppStart.contextItem(screen, live, "Track info");
        services.await(() -> ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(Arrays.asList(item.title, View.GONE, item.description, null, 1),
                Arrays.asList(AppStart.dialogText(dialog, R.id.title_text), dialog.findViewById(R.id.shoutcast_text).getVisibility(),
                        AppStart.dialogText(dialog, R.id.description_text), shadowOf(screen).getDialogById(3),
                        Collections.frequency(ShadowDialog.getShownDialogs(), dialog)));
        AppStart.closeTrackInfo(dialog);
    }

    /**
     * Returns the index of the first live stream; every station's playlist is expected to contain
     * one.
     */
    private static int liveRow(MivorioActivity screen) {
        int live = 0;
        while (!screen.playlist.getItem(live).trackType.isLiveStream()) {
            live++;
        }
        return live;
    }
}
