// Stand-in for the places backend that PlacesApi calls, which can't be had here: a small HTTPS
// server on localhost serving the places in stubs/places/places.tsv. It answers
//   GET /api/geo/search?q=&near=lat,lon&limit=  places whose name or address contains q, nearest first
//   GET /api/places                             the saved places of the session cookie's account, else 401
// Its key is the one keytool makes at build time (target/places.p12), which the test JVM trusts.
package places;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class PlacesServer {

    private static HttpsServer server;

    private PlacesServer() {
    }

    /** Starts the server on localhost at port, once per JVM. */
    public static synchronized void start(int port) throws IOException, GeneralSecurityException {
        if (server != null) return;
        // The store the JVM trusts (javax.net.ssl.trustStore) is the one holding the server's key.
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            store.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);

        List<String[]> rows = new ArrayList<>();
        for (String line : Files.readAllLines(Paths.get("stubs/places/places.tsv"), StandardCharsets.UTF_8)) {
            if (!line.startsWith("#") && !line.isBlank()) rows.add(line.split("\t"));
        }
        server = HttpsServer.create(new InetSocketAddress("localhost", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/api/geo/search", exchange -> search(exchange, rows));
        server.createContext("/api/places", exchange -> saved(exchange, rows));
        server.start();
    }

    /** Stops the server, as when the backend is unreachable. */
    public static synchronized void stop() {
        if (server != null) server.stop(0);
        server = null;
    }

    private static void search(HttpExchange exchange, List<String[]> rows) throws IOException {
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        String text = query.getOrDefault("q", "").trim().toLowerCase(Locale.ROOT);
        List<String[]> found = new ArrayList<>();
        for (String[] row : rows) {
            if (row[5].equals("-") && (row[0].toLowerCase(Locale.ROOT).contains(text)
                    || row[1].toLowerCase(Locale.ROOT).contains(text))) {
                found.add(row);
            }
        }
        if (query.containsKey("near")) {
            String[] near = query.get("near").split(",");
            double lat = Double.parseDouble(near[0]);
            double lon = Double.parseDouble(near[1]);
            found.sort(Comparator.comparingDouble(row -> meters(lat, lon, row)));
        }
        int limit = query.containsKey("limit") ? Integer.parseInt(query.get("limit")) : found.size();
        send(exchange, 200, found.subList(0, Math.min(limit, found.size())));
    }

    private static void saved(HttpExchange exchange, List<String[]> rows) throws IOException {
        String cookie = exchange.getRequestHeaders().getFirst("Cookie");
        List<String[]> found = new ArrayList<>();
        for (String part : cookie == null ? new String[0] : cookie.split(";")) {
            String[] pair = part.trim().split("=", 2);
            if (!pair[0].equals("session") || pair.length < 2) continue;
            for (String[] row : rows) if (row[5].equals(pair[1])) found.add(row);
        }
        send(exchange, found.isEmpty() ? 401 : 200, found);
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> values = new HashMap<>();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] parts = pair.split("=", 2);
            values.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8),
                    parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
        }
        return values;
    }

    // Equirectangular distance, close enough to order places near each other.
    private static double meters(double lat, double lon, String[] row) {
        double x = Math.toRadians(Double.parseDouble(row[3]) - lon) * Math.cos(Math.toRadians(lat));
        double y = Math.toRadians(Double.parseDouble(row[2]) - lat);
        return Math.hypot(x, y) * 6371000;
    }

    private static void send(HttpExchange exchange, int status, List<String[]> places) throws IOException {
        StringBuilder json = new StringBuilder("{\"places\":[");
        for (String[] row : places) {
            if (json.charAt(json.length() - 1) == '}') json.append(',');
            json.append(String.format(Locale.ROOT,
                    "{\"name\":\"%s\",\"address\":\"%s\",\"lat\":%s,\"lon\":%s,\"kind\":\"%s\"}",
                    escape(row[0]), escape(row[1]), row[2], row[3], escape(row[4])));
        }
        byte[] body = json.append("]}").toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String escape(String text) {
        return text.replace("\\", "\\\\").replace("\"", "\\\"");
    }
}
