/*
 * Holds an immutable snapshot of guidance parsed from the page's JSON report. parse() never throws
 * on bad input: unreadable values become sentinels (-1 for unknown distance or duration, 0 for
 * unknown arrival, null for an absent destination, step or text). The session uses guiding() to
 * decide transitions, and any report with navigating false collapses to the shared IDLE instance.
 */
package cloud.ixvoro.mobile.car;

import org.json.JSONObject;

/** The navigation state the guidance page reports, parsed Android-side. */
final class NavState {

  final boolean navigating;
  final Destination destination;
  final Step step;
  final Step then;
  final double remainingDistance; // -1 if unknown
  final long remainingDuration; // -1 if unknown
  final long arrival; // 0 if unknown
  final boolean rerouting;
  final boolean arrived;

  /**
   * Shared idle instance, also the session's initial state.
   */
  static final NavState IDLE = new NavState(false, null, null, null, -1, -1, 0, false, false);

  NavState(boolean navigating, Destination destination, Step step, Step then,
           double remainingDistance, long remainingDuration, long arrival, boolean rerouting,
           boolean arrived) {
    this.navigating = navigating;
    this.destination = destination;
    this.step = step;
    this.then = then;
    this.remainingDistance = remainingDistance;
    this.remainingDuration = remainingDuration;
    this.arrival = arrival;
    this.rerouting = rerouting;
    this.arrived = arrived;
  }

  /**
   * An arrived state counts as not guiding even while navigating is true, so arrival ends
   * guidance.
   */
  boolean guiding() {
    return navigating && !arrived;
  }

  /** @return the parsed state, null if the report is not a navigation state */
  static NavState parse(String json) {
    // Three outcomes: null for invalid JSON or a report without "navigating", IDLE, or a full
    // navigating state.
    if (json == null) {
      return null;
    }
    JSONObject report;
    try {
      report = new JSONObject(json);
    } catch (Exception e) {
      return null;
    }
    if (!report.has("navigating")) {
      return null;
    }
    // A false or unreadable "navigating" returns IDLE and ignores all other fields.
    if (!report.optBoolean("navigating", false)) {
      return IDLE;
    }

    Destination destination = null;
    JSONObject d = report.optJSONObject("destination");
    if (d != null) {
      double lat = d.optDouble("lat", Double.NaN);
      double lon = d.optDouble("lon", Double.NaN);
      // Missing or out-of-range coordinates drop the destination, but the state still counts as
      // navigating.
      if (validLatLon(lat, lon)) {
        // A destination may have no name.
        destination = new Destination(text(d, "name"), lat, lon);
      }
    }

    JSONObject remaining = report.optJSONObject("remaining");
    double distance = remaining == null ? -1 : nonNegative(remaining.optDouble("distance", -1));
    double seconds = remaining == null ? -1 : nonNegative(remaining.optDouble("duration", -1));
    // An absent or malformed arrival becomes 0.
    double arrival = report.optDouble("arrival", 0);
    if (Double.isNaN(arrival) || arrival < 0) {
      arrival = 0;
    }

    // Duration is rounded to whole seconds, so 89.6 becomes 90, and arrival is truncated to a
    // long.
    return new NavState(true, destination,
        step(report.optJSONObject("step")), step(report.optJSONObject("then")),
        distance, seconds < 0 ? -1 : Math.round(seconds), (long) arrival,
        report.optBoolean("rerouting", false), report.optBoolean("arrived", false));
  }

  private static Step step(JSONObject o) {
    if (o == null) {
      return null;
    }
    String instruction = text(o, "instruction");
    double distance = o.optDouble("distance", Double.NaN);
    // A step without an instruction or with a negative or missing distance is dropped as a whole.
    if (instruction == null || Double.isNaN(distance) || distance < 0) {
      return null;
    }
    // An explicit null or a negative exit becomes 0.
    int exit = o.isNull("exit") ? 0 : Math.max(0, o.optInt("exit", 0));
    return new Step(o.optInt("type", 0), exit, instruction,
        text(o, "street"), distance);
  }

  private static String text(JSONObject o, String key) {
    // JSON null, empty and whitespace-only values all become null; other values are trimmed.
    if (o.isNull(key)) {
      return null;
    }
    String value = o.optString(key, "").trim();
    return value.isEmpty() ? null : value;
  }

  private static double nonNegative(double value) {
    return Double.isNaN(value) || value < 0 ? -1 : value;
  }

  /**
   * Bounds are inclusive, so ±90 and ±180 are accepted.
   */
  static boolean validLatLon(double lat, double lon) {
    return !Double.isNaN(lat) && !Double.isNaN(lon)
        && lat >= -90 && lat <= 90 && lon >= -180 && lon <= 180;
  }

  static final class Destination {
    final String name; // null when the web carries none
    final double lat;
    final double lon;

    Destination(String name, double lat, double lon) {
      this.name = name;
      this.lat = lat;
      this.lon = lon;
    }
  }

  static final class Step {
    final int type;
    final int exit;
    final String instruction;
    final String street;
    final double distance;

    Step(int type, int exit, String instruction, String street, double distance) {
      this.type = type;
      this.exit = exit;
      this.instruction = instruction;
      this.street = street;
      this.distance = distance;
    }
  }
}
