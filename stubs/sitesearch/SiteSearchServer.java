/*
 * Stand-in for the best-signal site search, which can't be had: a small HTTP server on 127.0.0.1
 * that answers the best-signal overlay's (app.teldarix.TeldaRixMapManager) requests
 *   GET /network/teldaRix/findNearby?latitude=..&longitude=..&mcc=..&mnc=..&networkType=4G|2G3G
 *   Authorization: Bearer base64(certificateDigest|package|key|millis)
 * from the sites it holds (each: cell id, carrier, position, strongest signal seen, network type
 * and date). A request whose token does not decode to four fields, names another package or
 * carries an unknown key is refused with 401; the certificate digest is checked only when one was
 * set with requireCertificate (under Robolectric the app has no signing certificate). It answers
 *   {"range": metres, "location": {"lat","lon"} of the query point,
 *    "sites": [{cell_id, mnc, mcc, carrier_abbr, carrier_id, carrier_name,
 *               location {lat, lon}, max_strength, network_type, date}]}
 * with the held sites of that MCC/MNC and network type ("4G": LTE; "2G3G": GSM, UMTS, CDMA)
 * that lie within range of the query point.
 * The app is pointed at it by the string resources best_signal_url and best_signal_key.
 * Start: java -cp target/classes:$(mvn -q -o dependency:build-classpath -Dmdep.outputFile=/dev/stdout)
 *        sitesearch.SiteSearchServer [port [sites.json]]   (sites.json: a JSON array of sites)
 */
package sitesearch;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SiteSearchServer {

    /** One measured site. */
    public static class Site {
        public final String cellId;
        public final int mcc;
        public final int mnc;
        public final String carrierAbbr;
        public final int carrierId;
        public final String carrierName;
        public final double lat;
        public final double lon;
        public final double maxStrength;
        public final String networkType;
        public final String date;

        public Site(String cellId, int mcc, int mnc, String carrierAbbr, int carrierId, String carrierName,
                    double lat, double lon, double maxStrength, String networkType, String date) {
            this.cellId = cellId;
            this.mcc = mcc;
            this.mnc = mnc;
            this.carrierAbbr = carrierAbbr;
            this.carrierId = carrierId;
            this.carrierName = carrierName;
            this.lat = lat;
            this.lon = lon;
            this.maxStrength = maxStrength;
            this.networkType = networkType;
            this.date = date;
        }

        static Site fromJson(JSONObject o) throws JSONException {
            JSONObject location = o.getJSONObject("location");
            return new Site(o.getString("cell_id"), o.getInt("mcc"), o.getInt("mnc"), o.optString("carrier_abbr", ""),
                    o.optInt("carrier_id", 0), o.optString("carrier_name", ""), location.getDouble("lat"),
                    location.getDouble("lon"), o.getDouble("max_strength"), o.getString("network_type"),
                    o.optString("date", "1970-01-01"));
        }

        JSONObject toJson() throws JSONException {
            JSONObject o = new JSONObject();
            o.put("cell_id", cellId);
            o.put("mnc", mnc);
            o.put("mcc", mcc);
            o.put("carrier_abbr", carrierAbbr);
            o.put("carrier_id", carrierId);
            o.put("carrier_name", carrierName);
            JSONObject location = new JSONObject();
            location.put("lat", lat);
            location.put("lon", lon);
            o.put("location", location);
            o.put("max_strength", maxStrength);
            o.put("network_type", networkType);
            o.put("date", date);
            return o;
        }
    }

    public static final String PACKAGE = "com.melrotia.cellinfolite";

    private final HttpServer server;
    private final List<Site> sites = new ArrayList<>();
    private final Set<String> keys = new HashSet<>();
    private final Map<String, Integer> requestsPerKey = new HashMap<>();
    private final int range;
    private String certificateDigest;

    /**
     * range: how far from the query point (metres) a site may lie to be returned.
     */
    public SiteSearchServer(int port, int range) throws IOException {
        this.range = range;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.createContext("/network/teldaRix/findNearby", this::handle);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** The URL the app's best_signal_url names. */
    public String getUrl() {
        return "http://127.0.0.1:" + getPort() + "/network/teldaRix/findNearby";
    }

    public synchronized void addKey(String key) {
        keys.add(key);
    }

    /** From now on the token's certificate digest must be this one. */
    public synchronized void requireCertificate(String digest) {
        certificateDigest = digest;
    }

    public synchronized void addSite(Site site) {
        sites.add(site);
    }

    /** How many accepted requests carried this key. */
    public synchronized int getRequestCount(String key) {
        Integer n = requestsPerKey.get(key);
        return n == null ? 0 : n;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            if (!"GET".equals(exchange.getRequestMethod())) {
                send(exchange, 405, null);
                return;
            }
            String key = authorize(exchange.getRequestHeaders().getFirst("Authorization"));
            if (key == null) {
                send(exchange, 401, new JSONObject().put("error", "unauthorized"));
                return;
            }
            Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
            double lat, lon;
            int mcc, mnc;
            try {
                lat = Double.parseDouble(query.get("latitude"));
                lon = Double.parseDouble(query.get("longitude"));
                mcc = Integer.parseInt(query.get("mcc"));
                mnc = Integer.parseInt(query.get("mnc"));
            } catch (RuntimeException e) {
                send(exchange, 400, new JSONObject().put("error", "bad query"));
                return;
            }
            String networkType = query.get("networkType");
            JSONObject answer = new JSONObject();
            answer.put("range", range);
            JSONObject location = new JSONObject();
            location.put("lat", lat);
            location.put("lon", lon);
            answer.put("location", location);
            answer.put("sites", findNearby(key, lat, lon, mcc, mnc, networkType));
            send(exchange, 200, answer);
        } catch (JSONException e) {
            send(exchange, 500, null);
        } finally {
            exchange.close();
        }
    }

    private synchronized JSONArray findNearby(String key, double lat, double lon, int mcc, int mnc, String networkType)
            throws JSONException {
        requestsPerKey.put(key, getRequestCount(key) + 1);
        JSONArray found = new JSONArray();
        for (Site site : sites) {
            if (site.mcc != mcc || site.mnc != mnc || !typeMatches(site.networkType, networkType))
                continue;
            if (distance(lat, lon, site.lat, site.lon) <= range)
                found.put(site.toJson());
        }
        return found;
    }

    /** "4G" asks for LTE sites, "2G3G" for the others; no type asks for all. */
    private static boolean typeMatches(String siteType, String asked) {
        if (asked == null)
            return true;
        boolean lte = "LTE".equalsIgnoreCase(siteType) || "4G".equalsIgnoreCase(siteType);
        return "4G".equals(asked) ? lte : !lte;
    }

    /** The key of a valid token, or null. */
    private synchronized String authorize(String header) {
        if (header == null || !header.startsWith("Bearer "))
            return null;
        String token;
        try {
            token = new String(Base64.getDecoder().decode(header.substring(7).trim()), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return null;
        }
        String[] parts = token.split("\\|", -1);
        if (parts.length != 4 || !PACKAGE.equals(parts[1]) || !keys.contains(parts[2]))
            return null;
        try {
            Long.parseLong(parts[3]);
        } catch (NumberFormatException e) {
            return null;
        }
        if (certificateDigest != null && !certificateDigest.equals(parts[0]))
            return null;
        return parts[2];
    }

    /** Great-circle distance in metres. */
    static double distance(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 6371000.0 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    private static Map<String, String> parseQuery(String raw) {
        Map<String, String> map = new HashMap<>();
        if (raw == null)
            return map;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq <= 0)
                continue;
            try {
                map.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            } catch (java.io.UnsupportedEncodingException e) {
                throw new IllegalStateException(e);
            }
        }
        return map;
    }

    private static void send(HttpExchange exchange, int status, JSONObject body) throws IOException {
        if (body == null) {
            exchange.sendResponseHeaders(status, -1);
            return;
        }
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException, JSONException {
        SiteSearchServer server = new SiteSearchServer(args.length > 0 ? Integer.parseInt(args[0]) : 8091, 10000);
        server.addKey("maptab-local-key");
        if (args.length > 1) {
            JSONArray list = new JSONArray(new String(Files.readAllBytes(Paths.get(args[1])), StandardCharsets.UTF_8));
            for (int i = 0; i < list.length(); i++)
                server.addSite(Site.fromJson(list.getJSONObject(i)));
        }
        server.start();
        System.out.println("Best-signal site search stand-in at " + server.getUrl());
    }
}
