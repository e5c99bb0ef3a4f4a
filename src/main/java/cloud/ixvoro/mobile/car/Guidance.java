/*
 * Turns navigation state into Android Auto navigation models for one country. The constructor
 * fixes the country and its traffic side once, so every maneuver and distance from an instance
 * uses the same roundabout direction and units. step builds a Step whose maneuver type and icon
 * come from Maneuvers. routing and trip build their panels from those steps and from distances
 * formatted through CarUnits. estimate supplies the destination arrival card, which trip reuses.
 */
package cloud.ixvoro.mobile.car;

import android.content.Context;

import androidx.car.app.model.CarColor;
import androidx.car.app.model.CarIcon;
import androidx.car.app.model.DateTimeWithZone;
import androidx.car.app.model.Distance;
import androidx.car.app.navigation.model.Destination;
import androidx.car.app.navigation.model.Maneuver;
import androidx.car.app.navigation.model.RoutingInfo;
import androidx.car.app.navigation.model.Step;
import androidx.car.app.navigation.model.TravelEstimate;
import androidx.car.app.navigation.model.Trip;
import androidx.core.graphics.drawable.IconCompat;

import java.util.TimeZone;

/** Builds Auto guidance models from navigation state. */
final class Guidance {

    private final Context context;
    private final String country;
    /**
     * Computed once from the country; roundabout steps pick clockwise types when true and
     * counter-clockwise otherwise.
     */
    private final boolean leftHand;

    Guidance(Context context, String country) {
        this.context = context;
        this.country = country;
        this.leftHand = Maneuvers.leftHandTraffic(country);
    }

    /** Icon for Auto models and buttons, optionally tinted with the default car color. */
    static CarIcon icon(Context context, int resource, boolean tint) {
        CarIcon.Builder builder = new CarIcon.Builder(IconCompat.createWithResource(context, resource));
        if (tint) {
            // Action-strip icons pass true for tint; maneuver and arrival images pass false and
            // keep their drawable colors.
            builder.setTint(CarColor.DEFAULT);
        }
        return builder.build();
    }

    /** Formats a (metric) distance in the units used for the country. */
    Distance distance(double meters) {
        CarUnits.Shown shown = CarUnits.distance(meters, country);
        return Distance.create(shown.value, shown.unit);
    }

    /** One navigation step as an Auto maneuver. */
    Step step(NavState.Step navStep) {
        int carType = Maneuvers.carType(navStep.type, navStep.exit, leftHand);
        Maneuver.Builder maneuver = new Maneuver.Builder(carType).setIcon(icon(context, Maneuvers.icon(carType), false));
        // The exit number is set only for the two enter-and-exit roundabout types, which carType
        // returns only when exit > 0.
        if (Maneuvers.needsExit(carType)) {
            maneuver.setRoundaboutExitNumber(navStep.exit);
        }
        Step.Builder step = new Step.Builder(navStep.instruction).setManeuver(maneuver.build());
        if (navStep.street != null) {
            step.setRoad(navStep.street);
        }
        return step.build();
    }

    /** Current + next maneuver panel. */
    RoutingInfo routing(NavState state) {
        RoutingInfo.Builder info = new RoutingInfo.Builder()
                .setCurrentStep(step(state.step), distance(state.step.distance));
        // The next-step preview is optional; without it the panel shows only the current maneuver.
        if (state.then != null) {
            info.setNextStep(step(state.then));
        }
        return info.build();
    }

    /** Remaining distance/time estimate for the route card. */
    TravelEstimate estimate(NavState state, long nowMs) {
        long secs = state.remainingDuration;
        // A positive arrival timestamp wins; otherwise arrival is now plus the remaining seconds,
        // with negatives counted as 0 (now 1,000,000 ms and 90 s give 1,090,000 ms).
        long arrivalMs = state.arrival > 0 ? state.arrival : nowMs + Math.max(0, secs) * 1000L;
        // Distance is clamped to 0, and a negative duration becomes -1 as the remaining time.
        return new TravelEstimate.Builder(distance(Math.max(0, state.remainingDistance)), DateTimeWithZone.create(arrivalMs, TimeZone.getDefault()))
                .setRemainingTimeSeconds(secs < 0 ? -1 : secs)
                .build();
    }

    /** Trip with the current step and the destination estimate; loading while rerouting or without a step. */
    Trip trip(NavState state, long nowMs) {
        // A rerouting or stepless state yields a loading trip with no steps or destinations.
        if (state.rerouting || state.step == null) {
            return new Trip.Builder().setLoading(true).build();
        }
        Trip.Builder trip = new Trip.Builder();

        long stepSecs = state.remainingDuration;
        // Step time is the total remaining time scaled by the step's share of the remaining
        // distance, capped at 1, so a step longer than the rest of the route gets the full
        // remaining time.
        if (stepSecs > 0 && state.remainingDistance > 0) {
            double frac = Math.min(1.0, state.step.distance / state.remainingDistance);
            stepSecs = Math.round(stepSecs * frac);
        } else {
            // Unknown total time or distance gives -1 seconds, and the step's arrival time is then
            // just now.
            stepSecs = -1;
        }
        TravelEstimate stepEstimate = new TravelEstimate.Builder(distance(state.step.distance),
                DateTimeWithZone.create(nowMs + Math.max(0, stepSecs) * 1000L, TimeZone.getDefault()))
                .setRemainingTimeSeconds(stepSecs).build();
        trip.addStep(step(state.step), stepEstimate);

        // A negative remaining distance skips the destination entry.
        if (state.remainingDistance >= 0) {
            // A missing name or destination becomes "", so the emptiness checks below need no
            // separate null tests.
            String name = state.destination != null && state.destination.name != null ? state.destination.name : "";
            Destination.Builder dest = new Destination.Builder();
            if (!name.isEmpty()) {
                dest.setName(name);
            }
            else if (state.destination != null) {
                // Without a name the coordinates are shown as the address, as "lat, lon".
                dest.setAddress(state.destination.lat + ", " + state.destination.lon);
            }
            // With neither a name nor a destination object the trip has no destination.
            if (!name.isEmpty() || state.destination != null) {
                trip.addDestination(dest.build(), estimate(state, nowMs));
            }
        }
        return trip.build();
    }
}
