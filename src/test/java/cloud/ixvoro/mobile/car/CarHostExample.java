package cloud.ixvoro.mobile.car;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.ApplicationInfo;
import android.os.Process;

import androidx.car.app.HostInfo;
import androidx.car.app.Screen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: an example car host. Android Auto can't be had here, so this does its part under
 * Robolectric and prints the screens the car would show. `mvn test` leaves it out; the README has
 * its command, which takes the navigation intent as -Dexample.intent=geo:...
 */
@RunWith(RobolectricTestRunner.class)
public class CarHostExample {

    @Test
    public void run() throws Exception {
        // The phone's user allows location; the app is the debug build, as run on a desktop head
        // unit, which accepts every host.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        RuntimeEnvironment.getApplication().getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        CarHost.startPlaces();

        CarHost host = new CarHost();
        if (!host.service.createHostValidator().isValidHost(new HostInfo("example.car.host", Process.myUid()))) {
            throw new IllegalStateException("the car app refused the host");
        }
        String geo = System.getProperty("example.intent", "");
        host.start(geo.isEmpty() ? null : geo).attachSurface(800, 480);
        for (Screen screen : host.stack()) {
            System.out.println(screen.getClass().getSimpleName() + ": "
                    + screen.onGetTemplate().getClass().getSimpleName());
            for (String row : CarHost.rows(screen.onGetTemplate())) System.out.println("  " + row);
        }
    }
}
