package net.mivorio.dev260045.app515452;

import java.io.IOException;
import org.junit.After;
import org.junit.Before;
import org.robolectric.shadows.ShadowMediaPlayer;
import stationserver.StationServer;

/**
 * What a station screen's test starts from: the stand-in station server on its port, the app's
 * services run as Android runs them, and a player that plays any track; afterwards the screens,
 * services and server are closed.
 */
abstract class StationTest {
    final ServiceRunner services = new ServiceRunner();
    StationServer server;

    @Before
    public void startStation() throws IOException {
        server = StationServer.start(StationServer.DEFAULT_PORT);
        services.bindStationServices();
        // Every source is 60 s long and prepares without delay, so any track can play.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
    }

    @After
    public void closeStation() {
        AppStart.closeAll();
        services.stop();
        stopServer();
    }

    void stopServer() {
        if (server != null) {
            server.close();
            // Cleared so that a later stopServer, as in closeStation after a test's own stop, does
            // nothing.
            server = null;
        }
    }

    /** Opens the station from the home screen and waits for its playlist to show. */
    @SuppressWarnings("unchecked")
    <T extends MivorioActivity> T open(String station) throws Exception {
        T screen = (T) AppStart.station(AppStart.home().get(), station).get();
        // The playlist loads in the background, so this waits for its first row to show.
        services.await(() -> screen.playlist != null && AppStart.row(screen, 0) != null);
        return screen;
    }
}
