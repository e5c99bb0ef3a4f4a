/*
 * Builds JSON event objects for a car map page and holds them back until the page is ready. Each
 * factory starts from obj(), which sets the "type" key, and fills fields through
 * Builder.putQuietly; script() wraps one serialized event as the detail of a window CustomEvent
 * named EVENT. offer(), ready() and reset() share the sticky map, the queue and the held location:
 * before ready() events are buffered, ready() flushes them once, and reset() goes back to
 * buffering while keeping sticky values.
 */
package cloud.ixvoro.mobile.car;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

final class CarEvents {
    static final String EVENT = "ixvoro-car";
    private String location;
    private boolean ready;
    /**
     * Keyed by type, so repeated area, theme or mute events keep one entry with the latest JSON;
     * the order of each type's first arrival sets replay order.
     */
    private final Map<String, String> sticky = new LinkedHashMap<>();
    private final List<String> queue = new ArrayList<>();

    // Returns the events to dispatch now; until ready, events are held back
    // (sticky types keep only their latest value, location only the newest fix).
    List<String> offer(JSONObject event) {
        String type = event.optString("type");
        String js = event.toString();
        List<String> dispatch = new ArrayList<>();
        // Stored even while ready, so a later reset() and ready() replays the current value;
        // because the put comes before the checks below, containsKey is true for these types and
        // they never enter the queue.
        if (type.equals("area") || type.equals("theme") || type.equals("mute")) {
            this.sticky.put(type, js);
        }
        if (this.ready) {
            dispatch.add(js);
        } else if (type.equals("location")) {
            this.location = js;
        } else if (!this.sticky.containsKey(type)) {
            this.queue.add(js);
        }
        return dispatch;
    }

    /**
     * Flush order is sticky values, then queued events in arrival order, then the newest location;
     * since queue and location are cleared, a second call only replays sticky values.
     */
    List<String> ready() {
        List<String> out = new ArrayList<>(this.sticky.values());
        out.addAll(this.queue);
        this.queue.clear();
        if (this.location != null) {
            out.add(this.location);
        }
        this.location = null;
        this.ready = true;
        return out;
    }

    /**
     * Sticky entries survive, so the next ready() sends them again.
     */
    void reset() {
        this.ready = false;
    }

    boolean isReady() {
        return this.ready;
    }

    static String script(String js) {
        return "window.dispatchEvent(new CustomEvent(\"" + EVENT + "\",{detail:" + js + "}));";
    }

    /**
     * The array is read as top, right, bottom, left at indexes 0 to 3; a shorter array throws.
     */
    static JSONObject area(double[] bounds) {
        Builder builder = obj("area");
        builder.putQuietly("top", bounds[0]);
        builder.putQuietly("right", bounds[1]);
        builder.putQuietly("bottom", bounds[2]);
        builder.putQuietly("left", bounds[3]);
        return builder.json;
    }

    static JSONObject location(double lat, double lon, double accuracy, Double speed, Double bearing, long time) {
        Builder builder = obj("location");
        builder.putQuietly("lat", lat);
        builder.putQuietly("lon", lon);
        builder.putQuietly("accuracy", accuracy);
        // A missing speed or bearing becomes JSON null instead of an absent key.
        builder.putQuietly("speed", speed == null ? JSONObject.NULL : speed);
        builder.putQuietly("bearing", bearing == null ? JSONObject.NULL : bearing);
        builder.putQuietly("time", time);
        return builder.json;
    }

    static JSONObject scroll(double dx, double dy) {
        Builder builder = obj("scroll");
        builder.putQuietly("dx", dx);
        builder.putQuietly("dy", dy);
        return builder.json;
    }

    static JSONObject scale(double focusX, double focusY, double factor) {
        Builder builder = obj("scale");
        builder.putQuietly("x", focusX);
        builder.putQuietly("y", focusY);
        builder.putQuietly("factor", factor);
        return builder.json;
    }

    static JSONObject fling(double vx, double vy) {
        Builder builder = obj("fling");
        builder.putQuietly("vx", vx);
        builder.putQuietly("vy", vy);
        return builder.json;
    }

    static JSONObject zoom(int delta) {
        Builder builder = obj("zoom");
        // Only the sign is kept: a delta of 3 becomes 1, while -2 and 0 both become -1.
        builder.putQuietly("delta", delta > 0 ? 1 : -1);
        return builder.json;
    }

    static JSONObject navigate(double lat, double lon, String label) {
        Builder builder = obj("navigate");
        builder.putQuietly("lat", lat);
        builder.putQuietly("lon", lon);
        builder.putQuietly("name", label == null ? "" : label);
        return builder.json;
    }

    static JSONObject mute(boolean on) {
        Builder builder = obj("mute");
        builder.putQuietly("on", on);
        return builder.json;
    }

    static JSONObject theme(boolean dark) {
        Builder builder = obj("theme");
        builder.putQuietly("dark", dark);
        return builder.json;
    }

    static JSONObject command(String type) {
        return obj(type).json;
    }

    private static Builder obj(String type) {
        Builder builder = new Builder();
        builder.putQuietly("type", type);
        return builder;
    }

    private static final class Builder {
        final JSONObject json;

        private Builder() {
            this.json = new JSONObject();
        }

        // Non-finite doubles are not valid JSON, so they are written as null.
        Builder putQuietly(String key, Object value) {
            // A JSONException is swallowed, leaving the key absent; primitive doubles from the
            // factories arrive boxed as Double, so the non-finite check covers every one.
            try {
                if ((value instanceof Double) && (((Double) value).isNaN() || ((Double) value).isInfinite())) {
                    this.json.put(key, JSONObject.NULL);
                } else {
                    this.json.put(key, value);
                }
            } catch (JSONException e) {
            }
            return this;
        }
    }
}
