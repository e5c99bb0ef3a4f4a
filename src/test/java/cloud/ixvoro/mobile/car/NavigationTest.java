/*
 * Tests guidance through CarHost's TestNavigationManager. State reports from the page start
 * navigation and send trips, and an idle report, the host's stop callback or the Stop action end
 * it. Starting and ending guidance also start and stop NavigationService, whose foreground
 * notification is checked on its own.
 */
package cloud.ixvoro.mobile.car;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import androidx.car.app.navigation.model.NavigationTemplate;
import androidx.car.app.navigation.model.Trip;
import androidx.car.app.testing.navigation.TestNavigationManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Jobs 5 and 14: turn-by-turn navigation with the host, and the guidance notification. */
@RunWith(RobolectricTestRunner.class)
public class NavigationTest {

    @Test
    public void aReportedRouteStartsGuidanceSendsTripsAndIdleEndsIt() throws Exception {
        CarHost host = CarHost.granted();
        TestNavigationManager navigation = host.navigation();
        // Two identical route reports: navigation starts only once, but each report sends a trip.
        host.page("state", CarHost.ROUTE);
        host.page("state", CarHost.ROUTE);

        assertEquals(1, navigation.getNavigationStartedCount());
        assertEquals(2, navigation.getTripsSent().size());
        Trip trip = navigation.getTripsSent().get(1);
        assertEquals("Turn left", trip.getSteps().get(0).getCue().toString());
        assertEquals("Louvre Museum", trip.getDestinations().get(0).getName().toString());
        // Starting guidance also starts NavigationService, with the destination name as its extra.
        Intent started = shadowOf(host.app).getNextStartedService();
        assertEquals(NavigationService.class.getName(), started.getComponent().getClassName());
        assertEquals("Louvre Museum", started.getStringExtra("destination"));

        // An idle report ends navigation once and stops the service.
        host.page("state", "{\"navigating\":false}");
        assertEquals(1, navigation.getNavigationEndedCount());
        assertEquals(NavigationService.class.getName(),
                shadowOf(host.app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void theHostsStopAndTheStopButtonEndGuidanceAndTellThePage() throws Exception {
        CarHost host = CarHost.granted();
        TestNavigationManager navigation = host.navigation();
        // Ready comes first, so the stop event reaches the page as a script instead of waiting in
        // the queue.
        host.page("ready");
        host.page("state", CarHost.ROUTE);
        // The host's stop callback ends navigation and tells the page to stop; settle runs the
        // main looper before the checks.
        navigation.getNavigationManagerCallback().onStopNavigation();
        host.settle();
        assertEquals(1, navigation.getNavigationEndedCount());
        assertTrue(CarHost.script().contains("{\"type\":\"stop\"}"));

        // A new route restarts guidance, and the Stop action, fourth in the strip, ends it a
        // second time.
        host.page("state", CarHost.ROUTE);
        NavigationTemplate map = (NavigationTemplate) host.top().onGetTemplate();
        host.click(map.getActionStrip().getActions().get(3).getOnClickDelegate());
        assertEquals(2, navigation.getNavigationEndedCount());
    }

    @Test
    public void theGuidanceNotificationIsTitledWithTheDestination() {
        // Built directly, without any session: starting it with a destination extra must post a
        // foreground notification on the car_guidance channel, titled with that name.
        NavigationService service = Robolectric.buildService(NavigationService.class,
                new Intent().putExtra("destination", "Louvre Museum")).create().startCommand(0, 1).get();
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("Navigating to Louvre Museum", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("car_guidance", notification.getChannelId());
        assertEquals("Turn-by-turn guidance",
                service.getSystemService(NotificationManager.class).getNotificationChannel("car_guidance").getName());
    }
}
