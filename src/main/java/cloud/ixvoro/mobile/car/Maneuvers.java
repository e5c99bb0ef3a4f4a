package cloud.ixvoro.mobile.car;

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
        // Types that share a drawable are grouped. Any unlisted type, including the 0 that carType
        // returns for unknown steps, draws as straight.
        switch (carType) {
            case 1: return R.drawable.car_maneuver_depart;
            case 3:
            case 13:
            case 21:
            case 25:
                return R.drawable.car_maneuver_keep_left;
            case 4:
            case 14:
            case 22:
            case 26:
                return R.drawable.car_maneuver_keep_right;
            case 5: return R.drawable.car_maneuver_slight_left;
            case 6: return R.drawable.car_maneuver_slight_right;
            case 7: return R.drawable.car_maneuver_turn_left;
            case 8: return R.drawable.car_maneuver_turn_right;
            case 9: return R.drawable.car_maneuver_sharp_left;
            case 10: return R.drawable.car_maneuver_sharp_right;
            case 11: return R.drawable.car_maneuver_uturn_left;
            case 12: return R.drawable.car_maneuver_uturn_right;
            case 27:
            case 28:
            case 29:
                return R.drawable.car_maneuver_merge;
            // Clockwise drawables pair with the left-hand results of carType (32, 43, 44),
            // counter-clockwise with the right-hand ones (34, 45, 46). Both sides must change
            // together.
            case 32:
            case 43:
            case 44:
                return R.drawable.car_maneuver_roundabout_cw;
            case 34:
            case 45:
            case 46:
                return R.drawable.car_maneuver_roundabout_ccw;
            case 37: return R.drawable.car_maneuver_ferry;
            case 39:
            case 40:
            case 41:
            case 42:
                return R.drawable.car_maneuver_destination;
            default: return R.drawable.car_maneuver_straight;
        }
    }

    /** Car-app maneuver type (side-aware: roundabouts flip by handedness). */
    static int carType(int stepType, int exit, boolean leftHand) {
        // Unknown step types return 0, which icon draws as straight.
        switch (stepType) {
            case 1:
            case 2:
            case 3:
                return 1;
            case 4: return 39;
            case 5: return 42;
            case 6: return 41;
            case 7: return 2;
            case 8:
            case 17:
            case 22:
            case 29:
                return 36;
            case 9: return 6;
            case 10: return 8;
            case 11: return 10;
            case 12: return 12;
            case 13: return 11;
            case 14: return 9;
            case 15: return 7;
            case 16: return 5;
            case 18: return 14;
            case 19: return 13;
            case 20: return 22;
            case 21: return 21;
            case 23: return 4;
            case 24: return 3;
            case 25: return 29;
            case 26:
                // with an exit number the roundabout is entered and left; left-hand traffic circulates clockwise
                return exit > 0 ? (leftHand ? 32 : 34)
                        : (leftHand ? 43 : 45);
            // Only handedness matters here; the exit number is ignored.
            case 27:
                return leftHand ? 44 : 46;
            case 28: return 37;
            case 37: return 28;
            case 38: return 27;
            default: return 0;
        }
    }

    /** True when the maneuver takes a roundabout-exit number. */
    static boolean needsExit(int carType) {
        // This must match case 26 in carType, the only place that returns 32 or 34. step() sets
        // the exit number only when this is true.
        return carType == 32 || carType == 34;
    }
}
