/*
 * Sends GET requests for place search and saved places on one background thread and hands the
 * status and parsed places back on the main thread. Each call reads the WebView cookie for its URL
 * and queues a task on the single-thread executor, so requests run one at a time in call order.
 * The task then posts the callback through the main-looper Handler. Only a 200 response is parsed,
 * through Place.parseList; every other outcome yields an empty list. Calls must come before
 * shutdown, after which the executor rejects new tasks.
 */
package cloud.ixvoro.mobile.car;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.webkit.CookieManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

// Minimal GET client for the place endpoints (geocode search, saved places),
// authenticated with the session cookies from the WebView's CookieManager.
final class PlacesApi {
    /**
     * Largest response body read, 1,048,576 bytes; read checks after each chunk, so up to one
     * 8192-byte buffer past it may be held before it throws.
     */
    private static final int MAX_BODY = 1024 * 1024;

    interface Callback {
        /** status is the HTTP status, or 0 when the request failed. */
        void done(int status, List<Place> places);
    }

    private final Handler main = new Handler(Looper.getMainLooper());
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final String base;
    private final String userAgent;

    PlacesApi(String base, String userAgent) {
        this.base = base;
        this.userAgent = userAgent;
    }

    /** Geocodes a query, optionally biased around |near| ({lat, lon}). */
    void search(String query, double[] near, int limit, Callback callback) {
        // path() replaces any path in base while keeping its scheme and host, and
        // appendQueryParameter percent-encodes the query.
        Uri.Builder uri = Uri.parse(base).buildUpon()
                .path("/api/geo/search").appendQueryParameter("q", query);
        // Locale.ROOT keeps '.' as the decimal mark; {48.8583701, 2.2944813} becomes
        // "48.85837,2.29448".
        if (near != null) uri.appendQueryParameter("near",
                String.format(Locale.ROOT, "%.5f,%.5f", near[0], near[1]));
        get(uri.appendQueryParameter("limit", String.valueOf(limit)).build().toString(), callback);
    }

    /** The account's saved places. */
    void saved(Callback callback) {
        get(Uri.parse(base).buildUpon().path("/api/places").build().toString(), callback);
    }

    void shutdown() {
        // Queued requests are dropped, so their callbacks never run.
        executor.shutdownNow();
    }

    private void get(String url, Callback callback) {
        // Cookies are read on the calling thread, before handing off to the executor.
        String cookie = CookieManager.getInstance().getCookie(url);
        executor.execute(() -> {
            int status = 0;
            List<Place> places = Collections.emptyList();
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setConnectTimeout(8000);
                connection.setReadTimeout(10000);
                // Redirects are not followed, so a 3xx comes back as its status with an empty
                // list.
                connection.setInstanceFollowRedirects(false);
                connection.setRequestProperty("Accept", "application/json");
                if (userAgent != null) {
                    connection.setRequestProperty("User-Agent", userAgent);
                }
                if (cookie != null) {
                    connection.setRequestProperty("Cookie", cookie);
                }
                // Any status other than 200, such as 401, is passed on with the empty list.
                status = connection.getResponseCode();
                if (status == 200) {
                    try (InputStream input = connection.getInputStream()) {
                        places = Place.parseList(read(input));
                    }
                }
            } catch (IOException | RuntimeException ignored) {
                // Reported as status 0.
                status = 0;
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
            // Effectively final copies, since the lambda cannot capture the reassigned locals.
            int finalStatus = status;
            List<Place> finalPlaces = places;
            main.post(() -> callback.done(finalStatus, finalPlaces));
        });
    }

    private static String read(InputStream input) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        // read returns -1 at end of stream, ending the loop; with a non-empty buffer it does not
        // return 0.
        for (int read; (read = input.read(buffer)) > 0; ) {
            out.write(buffer, 0, read);
            if (out.size() > MAX_BODY) throw new IOException("too large");
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
}
