/*
 * Checks the rules in CarUnits, Maneuvers, NavState, Place, CarEvents, CarLocation and Guidance by
 * calling them directly, outside any session, with the application context only where Guidance
 * needs it. Each test pins concrete inputs to outputs, including the edge cases the screen tests
 * rely on.
 */
package cloud.ixvoro.mobile.car;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import androidx.car.app.navigation.model.Maneuver;
import androidx.car.app.navigation.model.Trip;

import cloud.ixvoro.mobile.R;

import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the jobs rest on, grouped by the class that holds them. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    @Test
    public void carUnitsDensityPixelsInsetsAndDistancesByCountry() {
        // 800×480 at 160 gives 213; a source density of 0 still yields 160, and a 4000×3000
        // surface yields 640.
        assertEquals(213, CarUnits.densityDpi(800, 480, 160));
        assertEquals(160, CarUnits.densityDpi(300, 200, 0));
        assertEquals(640, CarUnits.densityDpi(4000, 3000, 160));
        // Page units: 100 px × 160 / 213 ≈ 75.1.
        assertEquals(75.1, CarUnits.css(100, 213), 0);

        int[] visible = {40, 0, 800, 450};
        int[] stable = {0, 10, 780, 480};
        // Insets come in top, right, bottom, left order, each the larger of the two rectangles':
        // top 10 from stable, right 800 − 780 = 20, bottom 480 − 450 = 30, left 40 from visible;
        // at 160 dpi pixels equal units.
        assertArrayEquals(new double[] {10, 20, 30, 40}, CarUnits.insets(visible, stable, 800, 480, 160), 0);
        // A zero-width visible area and a missing one both give no insets.
        assertArrayEquals(new double[] {0, 0, 0, 0}, CarUnits.insets(new int[] {100, 0, 100, 480}, null, 800, 480, 160), 0);
        assertArrayEquals(new double[] {0, 0, 0, 0}, CarUnits.insets(null, null, 800, 480, 160), 0);

        // Metric with rounding: 123 m shows as 120 m, 975 m as 1.0 km, 12345 m as 12 km, and a
        // negative distance as 0; the case of the country code is ignored, and empty or null codes
        // stay metric.
        assertEquals("120.0/1", CarUnits.distance(123, "FR").toString());
        assertEquals("1.0/3", CarUnits.distance(975, "fr").toString());
        assertEquals("12.0/2", CarUnits.distance(12345, "").toString());
        assertEquals("0.0/1", CarUnits.distance(-5, null).toString());
        // US uses feet and miles, GB yards: 100 m ≈ 328 ft shows as 350, ≈ 109 yd shows as 110,
        // 1000 m ≈ 0.62 mi shows as 0.6, and 20000 m ≈ 12.4 mi shows as 12.
        assertEquals("350.0/6", CarUnits.distance(100, "US").toString());
        assertEquals("110.0/7", CarUnits.distance(100, "gb").toString());
        assertEquals("0.6/5", CarUnits.distance(1000, "US").toString());
        assertEquals("12.0/4", CarUnits.distance(20000, "US").toString());
    }

    @Test
    public void maneuverTypesFollowHandednessWithIconsAndExitNumbers() {
        // The country code is trimmed before the left-hand check; null counts as right-hand.
        assertTrue(Maneuvers.leftHandTraffic(" GB "));
        assertFalse(Maneuvers.leftHandTraffic("FR"));
        assertFalse(Maneuvers.leftHandTraffic(null));

        // Page type 26 with an exit becomes enter-and-exit, clockwise only in left-hand traffic,
        // and just enter without one; 27 maps to an exit, 15 to a normal left turn, anything else
        // to unknown.
        assertEquals(Maneuver.TYPE_ROUNDABOUT_ENTER_AND_EXIT_CW, Maneuvers.carType(26, 2, true));
        assertEquals(Maneuver.TYPE_ROUNDABOUT_ENTER_AND_EXIT_CCW, Maneuvers.carType(26, 2, false));
        assertEquals(Maneuver.TYPE_ROUNDABOUT_ENTER_CW, Maneuvers.carType(26, 0, true));
        assertEquals(Maneuver.TYPE_ROUNDABOUT_EXIT_CCW, Maneuvers.carType(27, 2, false));
        assertEquals(Maneuver.TYPE_TURN_NORMAL_LEFT, Maneuvers.carType(15, 0, false));
        assertEquals(Maneuver.TYPE_UNKNOWN, Maneuvers.carType(99, 0, false));

        assertEquals(R.drawable.car_maneuver_roundabout_cw, Maneuvers.icon(Maneuver.TYPE_ROUNDABOUT_ENTER_CW));
        assertEquals(R.drawable.car_maneuver_roundabout_ccw, Maneuvers.icon(Maneuver.TYPE_ROUNDABOUT_EXIT_CCW));
        assertEquals(R.drawable.car_maneuver_keep_left, Maneuvers.icon(Maneuver.TYPE_OFF_RAMP_SLIGHT_LEFT));
        assertEquals(R.drawable.car_maneuver_straight, Maneuvers.icon(Maneuver.TYPE_UNKNOWN));
        assertFalse(Maneuvers.needsExit(Maneuver.TYPE_ROUNDABOUT_ENTER_CW));

        // Through Guidance for GB, the step's exit 3 is kept as the roundabout exit number.
        Maneuver exit = new Guidance(RuntimeEnvironment.getApplication(), "GB")
                .step(new NavState.Step(26, 3, "Take the third exit", null, 100)).getManeuver();
        assertEquals(Maneuver.TYPE_ROUNDABOUT_ENTER_AND_EXIT_CW, exit.getType());
        assertEquals(3, exit.getRoundaboutExitNumber());
    }

    @Test
    public void navStateParseKeepsOnlyValidParts() {
        // Null, non-JSON and reports without navigating parse to null; navigating false returns
        // the shared IDLE instance, whatever else the report holds.
        assertNull(NavState.parse(null));
        assertNull(NavState.parse("not json"));
        assertNull(NavState.parse("{\"step\":{}}"));
        assertSame(NavState.IDLE, NavState.parse("{\"navigating\":false,\"rerouting\":true}"));

        NavState state = NavState.parse("{\"navigating\":true,\"destination\":{\"name\":\"X\",\"lat\":91,\"lon\":2},"
                + "\"step\":{\"instruction\":\" \",\"distance\":5},"
                + "\"then\":{\"type\":15,\"instruction\":\" Left \",\"street\":null,\"distance\":10,\"exit\":-2},"
                + "\"remaining\":{\"distance\":-5,\"duration\":12.6},\"arrival\":-1,\"arrived\":true}");
        // Bad parts are dropped or clamped rather than failing the parse: latitude 91 drops the
        // destination, a blank instruction drops the step, a negative exit becomes 0, a negative
        // distance −1, a negative arrival 0, and a duration of 12.6 rounds to 13.
        assertNull(state.destination);
        assertNull(state.step);
        assertEquals("Left", state.then.instruction);
        assertNull(state.then.street);
        assertEquals(0, state.then.exit);
        assertEquals(-1, state.remainingDistance, 0);
        assertEquals(13, state.remainingDuration);
        assertEquals(0, state.arrival);
        assertFalse(state.guiding());
    }

    @Test
    public void placesFromGeoUrisJsonAndRemembering() throws Exception {
        // Coordinates in the geo path name the place; a q holding coordinates takes the label in
        // parentheses; a text q, a 0,0 point or latitude 91 give no place.
        Place path = Place.fromGeo("geo:48.1,11.5;u=30");
        assertEquals("48.1, 11.5", path.name);
        assertEquals(11.5, path.lon, 0);
        assertEquals("Office", Place.fromGeo("geo:0,0?q=48.1, 11.5 (Office)").name);
        assertNull(Place.fromGeo("geo:48.1,11.5?q=coffee"));
        assertNull(Place.fromGeo("geo:0,0"));
        assertNull(Place.fromGeo("geo:91,0"));
        // geoQuery finds q among other parameters, percent-decodes it and trims it; an empty q
        // gives null.
        assertEquals("café", Place.geoQuery("geo:0,0?z=3&q=caf%C3%A9%20"));
        assertNull(Place.geoQuery("geo:0,0?q="));

        List<Place> parsed = Place.parseList("{\"places\":[{\"name\":\" \",\"lat\":1,\"lon\":1},{\"name\":\"A\",\"lat\":1},"
                + "{\"name\":\"B\",\"address\":null,\"lat\":1,\"lon\":2,\"kind\":\"home\"}]}");
        // Entries with a blank name or no longitude are skipped, and a null address becomes empty.
        assertEquals(1, parsed.size());
        assertEquals("", parsed.get(0).address);
        assertEquals("home", parsed.get(0).kind);
        assertTrue(Place.parseList("oops").isEmpty());

        Place a = new Place("A", "", 1, 1, null);
        Place b = new Place("B", "", 2, 2, null);
        Place c = new Place("C", "", 3, 3, null);
        // B at 2.00001 is taken as the stored B: it moves to the front and keeps the stored
        // entry's null kind, while A and C keep their order.
        List<Place> remembered = Place.remember(Arrays.asList(a, b, c), new Place("B", "x", 2.00001, 2, "star"), 3);
        assertEquals(Arrays.asList("B", "A", "C"), Arrays.asList(remembered.get(0).name, remembered.get(1).name, remembered.get(2).name));
        assertNull(remembered.get(0).kind);
        assertEquals(1, Place.remember(Arrays.asList(a, b), c, 0).size());
        assertEquals("B", Place.parseList(Place.toJsonList(remembered)).get(0).name);
    }

    @Test
    public void carEventsHoldUntilReadyThenReplayStickyQueuedAndNewestLocation() {
        CarEvents events = new CarEvents();
        assertTrue(events.offer(CarEvents.zoom(3)).isEmpty());
        events.offer(CarEvents.theme(false));
        events.offer(CarEvents.location(1, 2, Double.NaN, null, 90.0, 5));
        events.offer(CarEvents.mute(true));
        events.offer(CarEvents.theme(true));
        JSONObject newest = CarEvents.location(3, 4, 5, 1.5, null, 6);
        events.offer(newest);
        events.offer(CarEvents.command("recenter"));
        // ready replays the latest theme and the mute first, then the queued events in order
        // (zoom(3) as delta 1, then recenter), and only the newest location last.
        assertEquals(Arrays.asList(CarEvents.theme(true).toString(), CarEvents.mute(true).toString(),
                "{\"type\":\"zoom\",\"delta\":1}", "{\"type\":\"recenter\"}", newest.toString()), events.ready());
        assertEquals("{\"type\":\"location\",\"lat\":1,\"lon\":2,\"accuracy\":null,\"speed\":null,\"bearing\":90,\"time\":5}",
                CarEvents.location(1, 2, Double.NaN, null, 90.0, 5).toString());

        // After ready, offer returns the script at once; zoom(0) is sent as delta −1.
        assertEquals(Arrays.asList("{\"type\":\"zoom\",\"delta\":-1}"), events.offer(CarEvents.zoom(0)));
        // reset drops the queued events but keeps the sticky theme and mute, which are replayed
        // before the scroll at the next ready.
        events.reset();
        events.offer(CarEvents.scroll(1, 2));
        assertEquals(Arrays.asList(CarEvents.theme(true).toString(), CarEvents.mute(true).toString(),
                CarEvents.scroll(1, 2).toString()), events.ready());
    }

    @Test
    public void networkFixesWaitTenSecondsAfterAGpsFix() {
        // A network fix is refused until more than 10 s after the last GPS fix: 60000 − 50000 is
        // exactly 10 s and refused, while 60001 passes; a GPS fix passes even 1 ms later.
        assertFalse(CarLocation.accept(false, 60000, 50000));
        assertTrue(CarLocation.accept(false, 60001, 50000));
        assertTrue(CarLocation.accept(true, 50001, 50000));
    }

    @Test
    public void guidanceTripsScaleTheStepTimeAndNameTheDestination() {
        Guidance guidance = new Guidance(RuntimeEnvironment.getApplication(), "FR");
        Trip trip = guidance.trip(NavState.parse(CarHost.ROUTE), 0);
        // The step's time is the remaining time scaled by distance: 600 s × 500 / 3000 = 100 s.
        assertEquals(100, trip.getStepTravelEstimates().get(0).getRemainingTimeSeconds());
        assertEquals("Louvre Museum", trip.getDestinations().get(0).getName().toString());

        String longStep = CarHost.ROUTE.replace("\"distance\":500", "\"distance\":5000");
        // A step longer than the remaining route gets the whole 600 s.
        assertEquals(600, guidance.trip(NavState.parse(longStep), 0).getStepTravelEstimates().get(0).getRemainingTimeSeconds());
        String unnamed = CarHost.ROUTE.replace("\"name\":\"Louvre Museum\",", "");
        assertEquals("48.8606, 2.3376", guidance.trip(NavState.parse(unnamed), 0).getDestinations().get(0).getAddress().toString());
        Trip unknown = guidance.trip(NavState.parse(CarHost.ROUTE.replace("\"remaining\"", "\"left\"")), 0);
        // Without remaining figures the step time is −1 and no destination is sent.
        assertEquals(-1, unknown.getStepTravelEstimates().get(0).getRemainingTimeSeconds());
        assertTrue(unknown.getDestinations().isEmpty());
        assertTrue(guidance.trip(NavState.parse(CarHost.ROUTE.replace("\"step\"", "\"later\"")), 0).isLoading());
    }
}
