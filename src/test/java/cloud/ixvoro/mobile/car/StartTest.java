/*
 * Robolectric tests for how the car session starts, each driving the app through the CarHost test
 * helper and checking the screens and templates it returns. A session with location already
 * granted opens straight onto MapScreen. Without location, a notice sits on top of the map and
 * gives way only after a grant. A third test checks that the service's host validator accepts
 * every host only once the app's ApplicationInfo carries FLAG_DEBUGGABLE.
 */
package cloud.ixvoro.mobile.car;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.ApplicationInfo;

import androidx.car.app.HostInfo;
import androidx.car.app.Screen;
import androidx.car.app.model.MessageTemplate;
import androidx.car.app.navigation.model.NavigationTemplate;
import androidx.car.app.testing.TestCarContext;
import androidx.car.app.validation.HostValidator;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 1: the host binds MapsCarAppService and the session shows its first screen. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void grantedSessionShowsTheMapWithPackagedResources() {
        CarHost host = CarHost.granted();

        Screen top = host.top();
        assertTrue(top instanceof MapScreen);
        NavigationTemplate template = (NavigationTemplate) top.onGetTemplate();
        // Both values are full-alpha ARGB ints; getColor holds the light variant and getColorDark
        // the variant for dark mode.
        assertEquals(0xFF1A73E8, template.getBackgroundColor().getColor());
        assertEquals(0xFF0B3D91, template.getBackgroundColor().getColorDark());
    }

    @Test
    public void withoutLocationTheNoticeAsksAndOnlyAGrantRevealsTheMap() {
        CarHost host = new CarHost().start(null);
        Screen notice = host.top();
        // The map is already on the stack at index 1 while the notice is on top, so a grant only
        // has to uncover it, not build it.
        assertTrue(host.stack().get(1) instanceof MapScreen);
        MessageTemplate template = (MessageTemplate) notice.onGetTemplate();
        assertEquals("Allow location access on your phone to see where you are and navigate",
                template.getMessage().toString());

        // The notice's first action is the one that sends the phone a request for both fine and
        // coarse location.
        host.click(template.getActions().get(0).getOnClickDelegate());
        TestCarContext.PermissionRequestInfo request = host.car.getLastPermissionRequestInfo();
        assertEquals(Arrays.asList(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION), request.getPermissionsRequested());

        // Refused on the phone: the notice stays.
        request.getListener().onRequestPermissionsResult(Collections.emptyList(), request.getPermissionsRequested());
        host.settle();
        // assertSame requires the very same notice instance, so a refusal must not replace the
        // notice with a fresh copy either.
        assertSame(notice, host.top());

        // The shadow grant makes the app's permission check pass, and the listener then reports
        // coarse as granted with nothing refused; coarse alone is enough to reach the map.
        shadowOf(host.app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        request.getListener().onRequestPermissionsResult(
                Collections.singletonList(Manifest.permission.ACCESS_COARSE_LOCATION), Collections.emptyList());
        host.settle();
        assertTrue(host.top() instanceof MapScreen);
    }

    @Test
    public void onlyDebuggableBuildsAllowEveryHost() {
        CarHost host = new CarHost();
        HostValidator release = host.service.createHostValidator();
        assertFalse(release.getAllowedHosts().isEmpty());
        // The release validator has a non-empty allow list, yet rejects a host with an arbitrary
        // package name and uid.
        assertFalse(release.isValidHost(new HostInfo("example.car.host", 12345)));

        // Only this flag changes between the two calls, so the switch to ALLOW_ALL_HOSTS_VALIDATOR
        // follows from the debuggable bit alone.
        host.app.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        assertSame(HostValidator.ALLOW_ALL_HOSTS_VALIDATOR, host.service.createHostValidator());
    }
}
