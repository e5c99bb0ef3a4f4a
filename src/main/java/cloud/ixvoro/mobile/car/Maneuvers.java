package cloud.ixvoro.mobile.car;

import androidx.car.app.navigation.model.Maneuver;

import cloud.ixvoro.mobile.R;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Maps a {@link NavState} step type to a car-app maneuver type and its icon.
 * Roundabout direction depends on driving handedness: left-hand traffic
 * circulates clockwise, right-hand traffic counter-clockwise.
 */
final class Maneuvers {

    /** ISO country (or dependency) codes with left-hand traffic. */
    private static final Set<String> LEFT_HAND = new HashSet<>(Arrays.asList(
            "gb", "ie", "mt", "cy", "im", "je", "gg",
            "jp", "au", "nz", "in", "za", "hk", "mo", "sg", "my", "th", "id",
            "ke", "pk", "lk", "bd", "np", "bt", "tz", "ug", "zm", "zw", "mw",
            "mz", "bw", "na", "ls", "sz",
            "jm", "tt", "bb", "bs", "gy", "sr",
            "fj", "pg", "ws", "to", "mu", "sc",
            "bn", "tl",
            "ag", "dm", "gd", "kn", "lc", "vc", "vg", "vi", "ky", "bm", "tc",
            "ai", "ms", "fk", "sh", "ck", "nu", "tv", "ki", "nr", "sb", "mv"));

    private Maneuvers() {}

    /** True when the set marks this country as left-hand traffic. */
    static boolean leftHandTraffic(String country) {
        // Trimming and lowercasing with Locale.ROOT lets " GB" match "gb". It also keeps casing
        // stable under locales such as Turkish, where "IN" would otherwise lowercase to a dotless
        // i. A null country counts as right-hand traffic.
        return country != null && LEFT_HAND.contains(country.trim().toLowerCase(Locale.ROOT));
    }

    /** Drawable for a car-app maneuver type. */
    static int icon(int carType) {
        // Types that share a drawable are grouped. Any unlisted type, including the TYPE_UNKNOWN
        // that carType returns for unknown steps, draws as straight.
        switch (carType) {
            case Maneuver.TYPE_DEPART: return R.drawable.car_maneuver_depart;
            case Maneuver.TYPE_KEEP_LEFT:
            case Maneuver.TYPE_ON_RAMP_SLIGHT_LEFT:
            case Maneuver.TYPE_OFF_RAMP_SLIGHT_LEFT:
            case Maneuver.TYPE_FORK_LEFT:
                return R.drawable.car_maneuver_keep_left;
            case Maneuver.TYPE_KEEP_RIGHT:
            case Maneuver.TYPE_ON_RAMP_SLIGHT_RIGHT:
            case Maneuver.TYPE_OFF_RAMP_SLIGHT_RIGHT:
            case Maneuver.TYPE_FORK_RIGHT:
                return R.drawable.car_maneuver_keep_right;
            case Maneuver.TYPE_TURN_SLIGHT_LEFT: return R.drawable.car_maneuver_slight_left;
            case Maneuver.TYPE_TURN_SLIGHT_RIGHT: return R.drawable.car_maneuver_slight_right;
            case Maneuver.TYPE_TURN_NORMAL_LEFT: return R.drawable.car_maneuver_turn_left;
            case Maneuver.TYPE_TURN_NORMAL_RIGHT: return R.drawable.car_maneuver_turn_right;
            case Maneuver.TYPE_TURN_SHARP_LEFT: return R.drawable.car_maneuver_sharp_left;
            case Maneuver.TYPE_TURN_SHARP_RIGHT: return R.drawable.car_maneuver_sharp_right;
            case Maneuver.TYPE_U_TURN_LEFT: return R.drawable.car_maneuver_uturn_left;
            case Maneuver.TYPE_U_TURN_RIGHT: return R.drawable.car_maneuver_uturn_right;
            case Maneuver.TYPE_MERGE_LEFT:
            case Maneuver.TYPE_MERGE_RIGHT:
            case Maneuver.TYPE_MERGE_SIDE_UNSPECIFIED:
                return R.drawable.car_maneuver_merge;
            // Clockwise drawables pair with the left-hand roundabout results of carType,
            // counter-clockwise with the right-hand ones. Both sides must change together.
            case Maneuver.TYPE_ROUNDABOUT_ENTER_AND_EXIT_CW:
            case Maneuver.TYPE_ROUNDABOUT_ENTER_CW:
            case Maneuver.TYPE_ROUNDABOUT_EXIT_CW:
                return R.drawable.car_maneuver_roundabout_cw;
            case Maneuver.TYPE_ROUNDABOUT_ENTER_AND_EXIT_CCW:
            case Maneuver.TYPE_ROUNDABOUT_ENTER_CCW:
            case Maneuver.TYPE_ROUNDABOUT_EXIT_CCW:
                return R.drawable.car_maneuver_roundabout_ccw;
            case Maneuver.TYPE_FERRY_BOAT: return R.drawable.car_maneuver_ferry;
            case Maneuver.TYPE_DESTINATION:
            case Maneuver.TYPE_DESTINATION_STRAIGHT:
            case Maneuver.TYPE_DESTINATION_LEFT:
            case Maneuver.TYPE_DESTINATION_RIGHT:
                return R.drawable.car_maneuver_destination;
            default: return R.drawable.car_maneuver_straight;
        }
    }

    /** Car-app maneuver type (side-aware: roundabouts flip by handedness). */
    static int carType(int stepType, int exit, boolean leftHand) {
        // Unknown step types return TYPE_UNKNOWN, which icon draws as straight.
        switch (stepType) {
            case 1:
            case 2:
            case 3:
                return Maneuver.TYPE_DEPART;
            case 4: return Maneuver.TYPE_DESTINATION;
            case 5: return Maneuver.TYPE_DESTINATION_RIGHT;
            case 6: return Maneuver.TYPE_DESTINATION_LEFT;
            case 7: return Maneuver.TYPE_NAME_CHANGE;
            case 8:
            case 17:
            case 22:
            case 29:
                return Maneuver.TYPE_STRAIGHT;
            case 9: return Maneuver.TYPE_TURN_SLIGHT_RIGHT;
            case 10: return Maneuver.TYPE_TURN_NORMAL_RIGHT;
            case 11: return Maneuver.TYPE_TURN_SHARP_RIGHT;
            case 12: return Maneuver.TYPE_U_TURN_RIGHT;
            case 13: return Maneuver.TYPE_U_TURN_LEFT;
            case 14: return Maneuver.TYPE_TURN_SHARP_LEFT;
            case 15: return Maneuver.TYPE_TURN_NORMAL_LEFT;
            case 16: return Maneuver.TYPE_TURN_SLIGHT_LEFT;
            case 18: return Maneuver.TYPE_ON_RAMP_SLIGHT_RIGHT;
            case 19: return Maneuver.TYPE_ON_RAMP_SLIGHT_LEFT;
            case 20: return Maneuver.TYPE_OFF_RAMP_SLIGHT_RIGHT;
            case 21: return Maneuver.TYPE_OFF_RAMP_SLIGHT_LEFT;
            case 23: return Maneuver.TYPE_KEEP_RIGHT;
            case 24: return Maneuver.TYPE_KEEP_LEFT;
            case 25: return Maneuver.TYPE_MERGE_SIDE_UNSPECIFIED;
            case 26:
                // with an exit number the roundabout is entered and left; left-hand traffic circulates clockwise
                return exit > 0
                        ? (leftHand ? Maneuver.TYPE_ROUNDABOUT_ENTER_AND_EXIT_CW : Maneuver.TYPE_ROUNDABOUT_ENTER_AND_EXIT_CCW)
                        : (leftHand ? Maneuver.TYPE_ROUNDABOUT_ENTER_CW : Maneuver.TYPE_ROUNDABOUT_ENTER_CCW);
            // Only handedness matters here; the exit number is ignored.
            case 27:
                return leftHand ? Maneuver.TYPE_ROUNDABOUT_EXIT_CW : Maneuver.TYPE_ROUNDABOUT_EXIT_CCW;
            case 28: return Maneuver.TYPE_FERRY_BOAT;
            case 37: return Maneuver.TYPE_MERGE_RIGHT;
            case 38: return Maneuver.TYPE_MERGE_LEFT;
            default: return Maneuver.TYPE_UNKNOWN;
        }
    }

    /** True when the maneuver takes a roundabout-exit number. */
    static boolean needsExit(int carType) {
        // This must match case 26 in carType, the only place that returns these two types. step()
        // sets the exit number only when this is true.
        return carType == Maneuver.TYPE_ROUNDABOUT_ENTER_AND_EXIT_CW
                || carType == Maneuver.TYPE_ROUNDABOUT_ENTER_AND_EXIT_CCW;
    }
}
