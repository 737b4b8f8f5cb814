package net.mivorio.dev260045.app515452;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import stationserver.StationServer;

/**
 * Each station screen, opened from the home screen against the stand-in station server, lists its
 * playlist, plays a track through AudioService and shows the track info of its live stream.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class StationScreensTest {

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> stations() {
        return Arrays.asList(new Object[][]{
            {"Radio131170"},
            {"Radio131154"},
            {"Radio131140"},
            {"Radio131161"},
            {"Radio131201"},
            {"Radio131244"},
        });
    }

    private final String station;
    private final ServiceRunner services = new ServiceRunner();
    private StationServer server;

    public StationScreensTest(String station) {
        this.station = station;
    }

    @Before
    public void setUp() throws IOException {
        server = StationServer.start(StationServer.DEFAULT_PORT);
        services.bindStationServices();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
    }

    @After
    public void tearDown() {
        AppStart.closeAll();
        services.stop();
        server.close();
    }

    @Test
    public void listsPlaysAndShowsTheLiveStreamsInfo() throws Exception {
        MivorioActivity screen = (MivorioActivity) AppStart.station(AppStart.home().get(), station).get();
        services.await(() -> screen.playlist != null && AppStart.row(screen, 0) != null);
        assertEquals(screen.playlist.size(), ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());

        AppStart.row(screen, 0).performClick();
        services.deliver();
        AudioService audio = services.get(AudioService.class);
        assertTrue(audio.isPlaying());
        assertEquals(screen.playlist.getItem(0).uri, audio.getCurrentItem().uri);

        int live = 0;
        while (!screen.playlist.getItem(live).trackType.isLiveStream()) {
            live++;
        }
        String song = AppStart.currentSong(screen.playlist.getItem(live).uri.replaceFirst("[^/]*$", "7.html"));
        AppStart.contextItem(screen, live, "Track info");
        services.await(() -> ShadowDialog.getLatestDialog() != null && AppStart.text(
                ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(song));
    }
}
