package net.mivorio.dev260045.app515452;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.ListView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    @Test
    public void launcherEntryOpensHomeScreenListingStations() throws Exception {
        Activity home = AppStart.home().get();
        assertTrue(home instanceof HomeActivity);
        ListView stations = home.findViewById(R.id.stations);
        assertEquals(home.getResources().getStringArray(R.array.station_classes).length,
                stations.getAdapter().getCount());
    }
}
