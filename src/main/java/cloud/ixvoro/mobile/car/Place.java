/*
 * Holds one destination (name, address, coordinates, optional kind) and converts it to and from
 * the app's JSON form and geo: URIs. parseList and parse read a "places" array and drop entries
 * lacking a name or valid coordinates, while toJson and toJsonList write the same array back
 * without kind. remember keeps a most-recent-first list without repeats. fromGeo reads coordinates
 * from a geo: URI through geoQuery, the LAT_LON pattern and point.
 */
package cloud.ixvoro.mobile.car;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

final class Place {
    final String name;
    final String address;
    final double lat;
    final double lon;
    final String kind;

    Place(String name, String address, double lat, double lon, String kind) {
        this.name = name;
        this.address = address;
        this.lat = lat;
        this.lon = lon;
        this.kind = kind;
    }

    /**
     * Two places match when both coordinates differ by less than 0.0001 degree and the names are
     * equal; String.valueOf makes two null names compare equal, both as the text "null".
     */
    boolean same(Place other) {
        return Math.abs(lat - other.lat) < 0.0001
                && Math.abs(lon - other.lon) < 0.0001
                && String.valueOf(name).equals(String.valueOf(other.name));
    }

    static List<Place> parseList(String body) {
        List<Place> places = new ArrayList<>();
        try {
            // A missing or non-array "places" key gives null, which the loop condition turns into
            // an empty result; a body that is not a JSON object throws and also yields an empty
            // list.
            JSONArray array = new JSONObject(body).optJSONArray("places");
            for (int i = 0; array != null && i < array.length(); i++) {
                Place place = parse(array.optJSONObject(i));
                if (place != null) places.add(place);
            }
        } catch (Exception ignored) {
            // Malformed data is treated as empty here.
        }
        return places;
    }

    static Place parse(JSONObject object) {
        if (object == null) return null;
        // Missing or non-numeric coordinates become NaN and are left to validLatLon; a blank or
        // JSON-null name rejects the entry.
        double lat = object.optDouble("lat", Double.NaN);
        double lon = object.optDouble("lon", Double.NaN);
        String name = object.isNull("name") ? "" : object.optString("name", "").trim();
        if (name.isEmpty() || !NavState.validLatLon(lat, lon)) return null;
        // Address falls back to empty; kind stays null when absent or JSON null, and it is the one
        // field toJson does not write back.
        return new Place(name,
                object.isNull("address") ? "" : object.optString("address", "").trim(),
                lat,
                lon,
                object.isNull("kind") ? null : object.optString("kind", null));
    }

    JSONObject toJson() {
        JSONObject object = new JSONObject();
        try {
            object.put("name", name).put("address", address).put("lat", lat).put("lon", lon);
        } catch (Exception ignored) {
            // A failed put leaves the object partially filled.
        }
        return object;
    }

    /**
     * Puts a copy of destination first with kind cleared, then fills from recent in order,
     * skipping entries that match it by same(), until max entries. With max 3, recent [A, B, C]
     * and a destination matching B, the result is [B', A, C]. The destination is added even when
     * max is 0 or 1.
     */
    static List<Place> remember(List<Place> recent, Place destination, int max) {
        List<Place> result = new ArrayList<>();
        result.add(new Place(destination.name, destination.address, destination.lat, destination.lon, null));
        for (Place place : recent) {
            if (result.size() >= max) break;
            if (!place.same(destination)) result.add(place);
        }
        return result;
    }
    /**
     * Matches "lat,lon" with optional minus signs, one to three integer digits and optional
     * decimals, whitespace allowed around the comma, and an optional parenthesized label captured
     * as group 3.
     */
    private static final Pattern LAT_LON = Pattern
            .compile("^\\s*(-?\\d{1,3}(?:\\.\\d+)?)\\s*,\\s*(-?\\d{1,3}(?:\\.\\d+)?)\\s*(?:\\((.*)\\))?\\s*$");

    /**
     * A q= parameter takes precedence over the coordinates after "geo:" and must itself be
     * "lat,lon(label)", so "geo:0,0?q=48.85,2.35(Home)" gives a place named Home, and a plain text
     * query yields null. Without q=, anything from '?' or ';' on is cut, so "geo:48.85,2.35;u=20"
     * gives 48.85, 2.35 with no label.
     */
    static Place fromGeo(String uri) {
        if (uri == null || !uri.startsWith("geo:")) return null;
        String body = uri.substring(4);
        int queryAt = body.indexOf('?');
        String query = geoQuery(uri);
        if (query != null) {
            Matcher match = LAT_LON.matcher(query);
            return match.matches() ? point(match.group(1), match.group(2), match.group(3)) : null;
        }
        if (queryAt >= 0) body = body.substring(0, queryAt);
        int paramsAt = body.indexOf(';');
        Matcher match = LAT_LON.matcher(paramsAt >= 0 ? body.substring(0, paramsAt) : body);
        return match.matches() ? point(match.group(1), match.group(2), null) : null;
    }

    // Returns the decoded, non-empty q= parameter of a geo: URI, or null.
    static String geoQuery(String uri) {
        if (uri == null || !uri.startsWith("geo:")) return null;
        int queryAt = uri.indexOf('?');
        if (queryAt < 0) return null;
        // Only the first q= parameter counts: if it decodes to blank or fails to decode, null is
        // returned without looking further. URLDecoder turns '+' into a space and %XX sequences
        // into UTF-8 characters.
        for (String parameter : uri.substring(queryAt + 1).split("&")) {
            if (!parameter.startsWith("q=")) continue;
            try {
                String query = URLDecoder.decode(parameter.substring(2), "UTF-8").trim();
                return query.isEmpty() ? null : query;
            } catch (Exception error) {
                return null;
            }
        }
        return null;
    }

    private static Place point(String latText, String lonText, String rawName) {
        // The LAT_LON groups always hold plain decimals, so parsing cannot fail here.
        double lat = Double.parseDouble(latText);
        double lon = Double.parseDouble(lonText);
        // Besides the range check, the exact point 0,0 is rejected.
        if (!NavState.validLatLon(lat, lon) || (lat == 0 && lon == 0)) return null;
        // With no label the name is the coordinate text as written, e.g. "48.85, 2.35".
        String name = rawName == null || rawName.trim().isEmpty() ? latText + ", " + lonText : rawName.trim();
        return new Place(name, "", lat, lon, null);
    }

    static String toJsonList(List<Place> places) {
        JSONArray array = new JSONArray();
        for (Place place : places) array.put(place.toJson());
        try {
            // If building the wrapper object throws, an empty "places" list is returned rather
            // than partial JSON.
            return new JSONObject().put("places", array).toString();
        } catch (Exception ignored) {
            return "{\"places\":[]}";
        }
    }
}
