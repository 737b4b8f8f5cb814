/*
 * Checks that the launcher entry opens HomeActivity and that tapping each station in its list
 * starts the screen class named by the station_classes array, titled by that station's
 * "_activity_title" string. AppStart records every controller it starts, so the @After step can
 * close them all before it stops the bound services.
 */
package net.mivorio.dev260045.app515452;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.ListView;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {
    private final ServiceRunner services = new ServiceRunner().bindStationServices();

    @After
    public void tearDown() {
        AppStart.closeAll();
        services.stop();
    }

    @Test
    public void launcherEntryOpensHomeScreenWhoseStationsOpenWhenTapped() throws Exception {
        Activity home = AppStart.home().get();
        assertTrue(home instanceof HomeActivity);
        String[] stations = home.getResources().getStringArray(R.array.station_classes);
        ListView list = home.findViewById(R.id.stations);
        assertEquals(stations.length, list.getAdapter().getCount());

        for (String station : stations) {
            Activity screen = AppStart.station(home, station).get();
            // The array holds simple class names, so the started class must be the package name
            // plus that name: "Radio131125" becomes the package, a dot, then "Radio131125".
            assertEquals(home.getPackageName() + "." + station, screen.getClass().getName());
            assertEquals(home.getString(home.getResources().getIdentifier(station + "_activity_title", "string",
                    home.getPackageName())), String.valueOf(screen.getTitle()));
        }
    }
}
