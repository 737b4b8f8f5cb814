package net.mivorio.dev260045.app515452;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import stationserver.StationServer;

/**
 * The README's start command, not a test: opens the app from its launcher entry in Robolectric,
 * prints the home screen and saves a screenshot (target/home.png); with -Dstation=RadioNNNNNN it
 * then opens that station from the home screen's list, waits for its playlist, prints it and saves
 * target/RadioNNNNNN.png. The stand-in station server runs on port 8765 meanwhile, unless one
 * already does.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

    /**
     * Native graphics mode makes drawing produce real pixels for the screenshots.
     */
    @Test
    public void run() throws Exception {
        StationServer server = null;
        try {
            // An IOException here means the port is taken. That server is then used, and server
            // stays null so it is not closed.
            server = StationServer.start(StationServer.DEFAULT_PORT);
        } catch (IOException alreadyRunning) {
            System.out.println("station server: using the one on port " + StationServer.DEFAULT_PORT);
        }
        try {
            ServiceRunner services = new ServiceRunner().bindStationServices();
            Activity home = AppStart.home().get();
            show("home", home);
            // With no -Dstation, only the home screen is shown.
            String station = System.getProperty("station", "");
            if (!station.isEmpty()) {
                MivorioActivity screen = (MivorioActivity) AppStart.station(home, station).get();
                // The screen's playlist arrives asynchronously; it is printed only once it is set.
                services.await(() -> screen.playlist != null);
                show(station, screen);
            }
        } finally {
            if (server != null) {
                server.close();
            }
        }
    }

    private static void show(String name, Activity activity) throws Exception {
        // Width and height come from layout, so the activity must be visible: AppStart.start makes
        // it so. A size of 0 would make createBitmap throw.
        View root = activity.getWindow().getDecorView().getRootView();
        System.out.println("=== " + name + " ===\n" + AppStart.text(root));
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and target must already exist.
        try (OutputStream out = new FileOutputStream("target/" + name + ".png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: target/" + name + ".png");
    }
}
