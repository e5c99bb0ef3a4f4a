/*
 * Reads the NavigationTemplate of the top screen in a granted CarHost session and checks its
 * action strips and navigation info, first idle and then after the page reports CarHost.ROUTE or
 * variants of it. Actions are found by icon resource through the icons helper and by position:
 * while guiding, the fourth main action is Stop and the third map action switches between overview
 * and recenter.
 */
package cloud.ixvoro.mobile.car;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.car.app.OnDoneCallback;
import androidx.car.app.model.Action;
import androidx.car.app.model.ActionStrip;
import androidx.car.app.navigation.model.MessageInfo;
import androidx.car.app.navigation.model.NavigationTemplate;
import androidx.car.app.navigation.model.RoutingInfo;

import cloud.ixvoro.mobile.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Jobs 2 and 12: the map screen's template, and its map controls reaching the page. */
@RunWith(RobolectricTestRunner.class)
public class MapScreenTest {

    /**
     * The cast is unchecked, so this only suits states where the map screen is on top.
     */
    private static NavigationTemplate map(CarHost host) {
        return (NavigationTemplate) host.top().onGetTemplate();
    }

    /** Each action's icon resource, or its type for a standard action such as PAN. */
    private static List<Integer> icons(ActionStrip strip) {
        List<Integer> icons = new ArrayList<>();
        for (Action action : strip.getActions()) {
            // Standard actions such as PAN carry no icon, so their type is used instead; the list
            // can therefore mix resource ids with action types.
            icons.add(action.getIcon() == null ? action.getType() : action.getIcon().getIcon().getResId());
        }
        return icons;
    }

    @Test
    public void idleMapOffersSearchFavoritesVoiceAndMapControls() {
        NavigationTemplate idle = map(CarHost.granted());
        assertEquals(Arrays.asList(R.drawable.car_search, R.drawable.car_star, R.drawable.car_voice_on),
                icons(idle.getActionStrip()));
        assertEquals(Arrays.asList(R.drawable.car_zoom_in, R.drawable.car_zoom_out, R.drawable.car_recenter,
                Action.PAN.getType()), icons(idle.getMapActionStrip()));
        assertEquals(null, idle.getNavigationInfo());
    }

    @Test
    public void guidingMapShowsStopTheNextTurnAndTheEstimate() throws Exception {
        CarHost host = CarHost.granted();
        // The reported route switches the template to guiding: Stop appears at index 3 and the
        // third map control shows the overview icon.
        host.page("state", CarHost.ROUTE);

        NavigationTemplate guiding = map(host);
        Action stop = guiding.getActionStrip().getActions().get(3);
        assertEquals("Stop", stop.getTitle().toString());
        assertEquals(R.drawable.car_overview, (int) icons(guiding.getMapActionStrip()).get(2));
        RoutingInfo routing = (RoutingInfo) guiding.getNavigationInfo();
        assertEquals("Turn left", routing.getCurrentStep().getCue().toString());
        // The default locale is the US's: miles.
        assertEquals(0.3, routing.getCurrentDistance().getDisplayDistance(), 0);
        // Under the miles rule, the step's 500 m shows as 0.3 and the 3000 m remaining (about 1.86
        // mi) as 1.9; the 600 s duration passes through unchanged.
        assertEquals(1.9, guiding.getDestinationTravelEstimate().getRemainingDistance().getDisplayDistance(), 0);
        assertEquals(600, guiding.getDestinationTravelEstimate().getRemainingTimeSeconds());
    }

    @Test
    public void bannersForReroutingAMissingStepAndArrival() throws Exception {
        CarHost host = CarHost.granted();
        // Adding rerouting to a guiding report replaces the routing info with a Rerouting…
        // message.
        host.page("state", CarHost.ROUTE.replace("\"navigating\":true", "\"navigating\":true,\"rerouting\":true"));
        assertEquals("Rerouting…", ((MessageInfo) map(host).getNavigationInfo()).getTitle().toString());

        // Renaming the instruction key leaves the step without text; the map then shows loading
        // routing info instead of dropping guidance.
        host.page("state", CarHost.ROUTE.replace("\"instruction\"", "\"missing\""));
        assertTrue(((RoutingInfo) map(host).getNavigationInfo()).isLoading());

        // On arrival the banner names the destination and the travel estimate is removed.
        host.page("state", CarHost.ROUTE.replace("\"navigating\":true", "\"navigating\":true,\"arrived\":true"));
        MessageInfo arrived = (MessageInfo) map(host).getNavigationInfo();
        assertEquals("You have arrived", arrived.getTitle().toString());
        assertEquals("Louvre Museum", arrived.getText().toString());
        assertEquals(null, map(host).getDestinationTravelEstimate());
    }

    @Test
    public void mapControlsReachThePageAndSwitchFollowing() throws Exception {
        CarHost host = CarHost.granted();
        // Ready comes first, or the clicks below would be held and no script evaluated.
        host.page("ready");
        host.page("state", CarHost.ROUTE);

        host.click(map(host).getMapActionStrip().getActions().get(0).getOnClickDelegate());
        assertTrue(CarHost.script().contains("{\"type\":\"zoom\",\"delta\":1}"));
        host.click(map(host).getMapActionStrip().getActions().get(1).getOnClickDelegate());
        assertTrue(CarHost.script().contains("{\"type\":\"zoom\",\"delta\":-1}"));

        // The first click sends overview and turns the control into recenter; the second click
        // sends recenter and restores overview.
        host.click(map(host).getMapActionStrip().getActions().get(2).getOnClickDelegate());
        assertTrue(CarHost.script().contains("{\"type\":\"overview\"}"));
        assertEquals(R.drawable.car_recenter, (int) icons(map(host).getMapActionStrip()).get(2));

        host.click(map(host).getMapActionStrip().getActions().get(2).getOnClickDelegate());
        assertTrue(CarHost.script().contains("{\"type\":\"recenter\"}"));
        assertEquals(R.drawable.car_overview, (int) icons(map(host).getMapActionStrip()).get(2));

        // Pan mode entered from the host also leaves following, so the control shows recenter
        // again; settle lets the template update first.
        map(host).getPanModeDelegate().sendPanModeChanged(true, new OnDoneCallback() { });
        host.settle();
        assertEquals(R.drawable.car_recenter, (int) icons(map(host).getMapActionStrip()).get(2));
    }
}
