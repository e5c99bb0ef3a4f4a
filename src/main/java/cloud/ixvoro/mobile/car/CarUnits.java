/*
 * Static math linking the car surface's device pixels to the page's CSS pixels, plus the rounding
 * rules for displayed distances. densityDpi picks the map density, and css and insets convert with
 * it. distance picks a unit and a step by country.
 */
package cloud.ixvoro.mobile.car;

import java.util.Locale;

// Unit math for the projected map: map density, CSS pixels, insets and shown distances.
// Everything here is static and Android-free.
final class CarUnits {
	private CarUnits() {
	}

	// Short side of the page's layout, in CSS pixels.
	static final float SHORT_SIDE_CSS = 360f;

	/**
	 * Scale is the larger of the device density factor and the short side over 360, clamped to
	 * 1..4, so the result ranges from 160 to 640. For example, an 800x480 surface at 160 dpi gives
	 * max(1, 1.333), which returns 213.
	 */
	static int densityDpi(int width, int height, int devicePixelDensityDpi) {
		float device = devicePixelDensityDpi > 0 ? devicePixelDensityDpi / 160f : 1f;
		float byShortSide = Math.min(width, height) / SHORT_SIDE_CSS;
		float scale = Math.max(1f, Math.min(4f, Math.max(device, byShortSide)));
		return Math.round(160f * scale);
	}

	/**
	 * For example, 10 px at 213 dpi: 16000 / 213 = 75.1, which rounds to 75 and returns 7.5.
	 */
	static double css(double pixels, int densityDpi) {
		// Device pixels to CSS pixels, rounded to one decimal.
		return Math.round(pixels * 1600d / densityDpi) / 10d;
	}

	// A distance as shown: the rounded value and its unit id.
	static final class Shown {
		final double value;
		final int unit;

		Shown(double value, int unit) {
			this.value = value;
			this.unit = unit;
		}

		@Override
		public String toString() {
			return value + "/" + unit;
		}
	}

	/**
	 * Uses the intersection of both areas, or whichever one is set, and returns top, right,
	 * bottom, left distances from the surface edges in CSS pixels. For example, on an 800-wide
	 * surface, visible {100,0,800,480} with stable null gives left = css(100) and 0 for the rest.
	 */
	static double[] insets(int[] visible, int[] stable, int width, int height, int densityDpi) {
		int[] areas = visible == null ? stable : stable == null ? visible : new int[] {
				Math.max(visible[0], stable[0]),
				Math.max(visible[1], stable[1]),
				Math.min(visible[2], stable[2]),
				Math.min(visible[3], stable[3])
		};
		// Neither area reported, or an empty or inverted intersection, means no insets.
		if (areas == null || areas[2] <= areas[0] || areas[3] <= areas[1]) {
			return new double[] {0, 0, 0, 0};
		}
		return new double[] {
				css(clamp(areas[1], height), densityDpi),
				css(clamp(width - areas[2], width), densityDpi),
				css(clamp(height - areas[3], height), densityDpi),
				css(clamp(areas[0], width), densityDpi)
		};
	}

	private static int clamp(int value, int limit) {
		return Math.max(0, Math.min(limit, value));
	}

	// Countries that show imperial distances.
	static boolean imperial(String country) {
		String code = country == null ? "" : country.toUpperCase(Locale.ROOT);
		return code.equals("US") || code.equals("GB") || code.equals("LR") || code.equals("MM");
	}

	// Unit ids of a shown distance.
	static final int UNIT_METERS = 1;
	static final int UNIT_KILOMETERS = 2;
	static final int UNIT_KILOMETERS_DECIMAL = 3;
	static final int UNIT_MILES = 4;
	static final int UNIT_MILES_DECIMAL = 5;
	static final int UNIT_FEET = 6;
	static final int UNIT_YARDS = 7;

	/**
	 * Negative input counts as 0. For example, 200 m in the US is 0.12 mi, which falls under 0.2,
	 * so 656 ft rounds to 650 ft; in GB it is 219 yd, which rounds to 220 yd.
	 */
	static Shown distance(double meters, String country) {
		meters = Math.max(0, meters);
		if (imperial(country)) {
			double miles = meters / 1609.344;
			if (miles >= 10) return new Shown(Math.round(miles), UNIT_MILES);
			if (miles >= 0.2) return new Shown(Math.round(miles * 10) / 10d, UNIT_MILES_DECIMAL);
			if ("GB".equalsIgnoreCase(country)) {
				return new Shown(Math.round(meters / 0.9144 / 10) * 10d, UNIT_YARDS);
			}
			return new Shown(Math.round(meters / 0.3048 / 50) * 50d, UNIT_FEET);
		} else {
			// Steps of 10 m below 300 m, then 50 m. For example, 980 m rounds to 1000, which is
			// not below 1000, so it goes on to kilometers.
			double shown = meters < 300 ? Math.round(meters / 10) * 10d : Math.round(meters / 50) * 50d;
			if (shown < 1000) return new Shown(shown, UNIT_METERS);
			double kilometers = meters / 1000;
			if (kilometers >= 10) return new Shown(Math.round(kilometers), UNIT_KILOMETERS);
			// The floor of 1 keeps values that rounded up to 1000 m from showing below 1.0 km; for
			// example, 980 m gives 1.0, and 1234 m gives 1.2.
			return new Shown(Math.max(1, Math.round(kilometers * 10) / 10d), UNIT_KILOMETERS_DECIMAL);
		}
	}
}
