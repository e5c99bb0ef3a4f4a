/*
 * Drives CarMap through CarHost: a session with location granted and an 800×480 surface loads the
 * car page into a WebView on a virtual display. Each test then feeds surface callbacks, bridge
 * calls or page-client events, and checks display metrics, loaded URLs, evaluated scripts and
 * navigation counts. Expected gesture numbers are in page units, which come from the density the
 * surface size yields.
 */
package cloud.ixvoro.mobile.car;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.Configuration;
import android.graphics.Rect;
import android.hardware.display.DisplayManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.MotionEvent;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Jobs 3 and 4: the map surface, and the page bridge. */
@RunWith(RobolectricTestRunner.class)
public class CarMapTest {

    /**
     * Looks up the virtual display by its name and reads its real metrics; returns null when there
     * is none, so a caller reading a field fails there.
     */
    private static DisplayMetrics mapDisplay(CarHost host) {
        for (Display display : host.app.getSystemService(DisplayManager.class).getDisplays()) {
            if (display.getName().equals("ixvoro-maps-car")) {
                DisplayMetrics metrics = new DisplayMetrics();
                display.getRealMetrics(metrics);
                return metrics;
            }
        }
        return null;
    }

    @Test
    public void theSurfaceShowsTheCarPageOnAVirtualDisplayThatFollowsResizes() {
        CarHost host = CarHost.granted();
        WebView first = CarHost.web();
        assertEquals("https://localhost:48443/car", shadowOf(first).getLastLoadedUrl());
        // 800×480 at 160 dpi yields density 213, the same value RulesTest pins for
        // CarUnits.densityDpi.
        assertEquals(213, mapDisplay(host).densityDpi);

        // A new size replaces the page: the display becomes 1280 wide at 320 dpi, a new WebView
        // takes over, and the old one is destroyed.
        host.attachSurface(1280, 720);
        assertEquals(1280, mapDisplay(host).widthPixels);
        assertEquals(320, mapDisplay(host).densityDpi);
        assertNotSame(first, CarHost.web());
        assertTrue(shadowOf(first).wasDestroyCalled());
    }

    @Test
    public void eventsWaitForThePageThenGesturesAreaAndThemeReachIt() throws Exception {
        CarHost host = CarHost.granted();
        CarMap map = host.map();
        // No script yet: events are held until the page reports ready.
        map.onScroll(100, 0);
        assertNull(CarHost.script());

        // The held scroll is replayed in page units: 100 px × 160 / 213 ≈ 75.1; the fling's −213
        // and the scale focus y of 213 become −160 and 160 the same way.
        host.page("ready");
        assertTrue(CarHost.script().contains("{\"type\":\"scroll\",\"dx\":75.1,\"dy\":0}"));
        map.onFling(0, -213);
        assertTrue(CarHost.script().contains("{\"type\":\"fling\",\"vx\":0,\"vy\":-160}"));
        map.onScale(-5, 213, 2);
        assertTrue(CarHost.script().contains("{\"type\":\"scale\",\"x\":-1,\"y\":160,\"factor\":2}"));
        // A visible area starting at x 213 leaves a 213 px strip on the left, which is sent as a
        // left inset of 160 units.
        map.onVisibleAreaChanged(new Rect(213, 0, 800, 480));
        assertTrue(CarHost.script().contains("{\"type\":\"area\",\"top\":0,\"right\":0,\"bottom\":0,\"left\":160}"));

        RuntimeEnvironment.setQualifiers("+night");
        host.session().onCarConfigurationChanged(new Configuration());
        assertTrue(CarHost.script().contains("{\"type\":\"theme\",\"dark\":true}"));

        List<Integer> touches = new ArrayList<>();
        CarHost.web().setOnTouchListener((view, event) -> touches.add(event.getAction()));
        map.onClick(400, 240);
        assertEquals(Arrays.asList(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP), touches);
    }

    @Test
    public void onlyThePageOnTheHomeHostReachesTheSession() throws Exception {
        CarHost host = CarHost.granted();
        WebView web = CarHost.web();
        // A host that merely begins like the home host is refused, so its state report starts no
        // navigation; the home host with another path and query is accepted.
        shadowOf(web).getWebViewClient().doUpdateVisitedHistory(web, "https://localhost.example/car", false);
        host.page("state", CarHost.ROUTE);
        assertEquals(0, host.navigation().getNavigationStartedCount());

        shadowOf(web).getWebViewClient().doUpdateVisitedHistory(web, "https://localhost:48443/car?route", false);
        host.page("state", CarHost.ROUTE);
        assertEquals(1, host.navigation().getNavigationStartedCount());
    }

    @Test
    public void aRendererCrashReopensThePage() {
        CarHost host = CarHost.granted();
        WebView crashed = CarHost.web();
        // After a crashed renderer, the old WebView must be destroyed and the car page loaded into
        // a new one once the looper settles.
        shadowOf(crashed).getWebViewClient().onRenderProcessGone(crashed, new RenderProcessGoneDetail() {
            @Override
            public boolean didCrash() {
                return true;
            }

            @Override
            public int rendererPriorityAtExit() {
                return 0;
            }
        });
        host.settle();
        assertTrue(shadowOf(crashed).wasDestroyCalled());
        assertNotSame(crashed, CarHost.web());
        assertEquals("https://localhost:48443/car", shadowOf(CarHost.web()).getLastLoadedUrl());
    }
}
