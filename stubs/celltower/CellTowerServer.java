/*
 * Stand-in for the cell-tower location lookup (a geolocate service), which can't be had: a small
 * HTTP server on 127.0.0.1 that answers the map tab's lookups (MapTabFragment.MlsLookupTask, body
 * from CellRecord.toRequestJson)
 *   POST /v1/geolocate?key=KEY
 *   {"homeMobileCountryCode", "homeMobileNetworkCode", "radioType", "carrier", "considerIp",
 *    "cellTowers": [{"cellId", "locationAreaCode", "mobileCountryCode", "mobileNetworkCode"}]}
 * from the towers it holds (radio, MCC, MNC, area code, cell id, position and range). For the
 * towers of the request that it knows it answers
 *   {"location": {"lat", "lng"}, "accuracy": metres}
 * (one tower: its position and range; several: their mean position, accuracy the largest range
 * plus the spread), else 404 {"error": {"code": 404, "message": "Not found", ...}}. An unknown or
 * missing key gets 400 (keyInvalid), a body that is not such JSON 400 (parseError).
 * The app is pointed at it by the string resources url_main_mozilla_mls, mls_geolocate1 and
 * my_mozilla_mls_API_key.
 * Start: java -cp target/classes:$(mvn -q -o dependency:build-classpath -Dmdep.outputFile=/dev/stdout)
 *        celltower.CellTowerServer [port [towers.json]]
 *        (towers.json: a JSON array of {radio, mcc, mnc, lac, cid, lat, lon, range})
 */
package celltower;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CellTowerServer {

    /** One tower with its known position. radio is lower case ("gsm", "wcdma", "lte", ...) or null for any. */
    public static class Tower {
        public final String radio;
        public final int mcc;
        public final int mnc;
        public final int lac;
        public final long cid;
        public final double lat;
        public final double lon;
        public final int range;

        public Tower(String radio, int mcc, int mnc, int lac, long cid, double lat, double lon, int range) {
            this.radio = radio == null ? null : radio.toLowerCase();
            this.mcc = mcc;
            this.mnc = mnc;
            this.lac = lac;
            this.cid = cid;
            this.lat = lat;
            this.lon = lon;
            this.range = range;
        }

        static Tower fromJson(JSONObject o) throws JSONException {
            return new Tower(o.optString("radio", null), o.getInt("mcc"), o.getInt("mnc"), o.getInt("lac"),
                    o.getLong("cid"), o.getDouble("lat"), o.getDouble("lon"), o.optInt("range", 1000));
        }

        boolean matches(String radioType, int mcc, int mnc, int lac, long cid) {
            return this.mcc == mcc && this.mnc == mnc && this.lac == lac && this.cid == cid
                    && (radio == null || radioType == null || radio.equals(radioType.toLowerCase()));
        }
    }

    private final HttpServer server;
    private final List<Tower> towers = new ArrayList<>();
    private final Set<String> keys = new HashSet<>();
    private final List<JSONObject> requests = new ArrayList<>();

    public CellTowerServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.createContext("/v1/geolocate", this::handle);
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

    /** What the app's url_main_mozilla_mls names. */
    public String getRoot() {
        return "http://127.0.0.1:" + getPort() + "/";
    }

    public synchronized void addKey(String key) {
        keys.add(key);
    }

    public synchronized void addTower(Tower tower) {
        towers.add(tower);
    }

    /** The lookups accepted so far, oldest first. */
    public synchronized List<JSONObject> getRequests() {
        return new ArrayList<>(requests);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            if (!"POST".equals(exchange.getRequestMethod())) {
                send(exchange, 405, null);
                return;
            }
            String key = parseQuery(exchange.getRequestURI().getRawQuery()).get("key");
            if (!knownKey(key)) {
                send(exchange, 400, error(400, "keyInvalid", "Missing or invalid API key."));
                return;
            }
            JSONObject request;
            try {
                request = new JSONObject(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8));
            } catch (JSONException e) {
                send(exchange, 400, error(400, "parseError", "Parse Error"));
                return;
            }
            JSONObject answer = locate(request);
            if (answer == null)
                send(exchange, 404, error(404, "notFound", "Not found"));
            else
                send(exchange, 200, answer);
        } catch (JSONException e) {
            send(exchange, 500, null);
        } finally {
            exchange.close();
        }
    }

    private synchronized boolean knownKey(String key) {
        return key != null && keys.contains(key);
    }

    /** The position of the request's known towers, or null when it names none that is held. */
    synchronized JSONObject locate(JSONObject request) throws JSONException {
        requests.add(request);
        String radioType = request.optString("radioType", null);
        JSONArray asked = request.optJSONArray("cellTowers");
        List<Tower> found = new ArrayList<>();
        for (int i = 0; asked != null && i < asked.length(); i++) {
            JSONObject t = asked.getJSONObject(i);
            String radio = t.optString("radioType", radioType);
            int mcc = t.optInt("mobileCountryCode", request.optInt("homeMobileCountryCode", -1));
            int mnc = t.optInt("mobileNetworkCode", request.optInt("homeMobileNetworkCode", -1));
            for (Tower tower : towers) {
                if (tower.matches(radio, mcc, mnc, t.optInt("locationAreaCode", -1), t.optLong("cellId", -1))) {
                    found.add(tower);
                    break;
                }
            }
        }
        if (found.isEmpty())
            return null;

        double lat = 0, lon = 0;
        for (Tower tower : found) {
            lat += tower.lat;
            lon += tower.lon;
        }
        lat /= found.size();
        lon /= found.size();
        double accuracy = 0;
        for (Tower tower : found)
            accuracy = Math.max(accuracy, tower.range + distance(lat, lon, tower.lat, tower.lon));

        JSONObject location = new JSONObject();
        location.put("lat", lat);
        location.put("lng", lon);
        JSONObject answer = new JSONObject();
        answer.put("location", location);
        answer.put("accuracy", (int) Math.round(accuracy));
        return answer;
    }

    private static JSONObject error(int code, String reason, String message) throws JSONException {
        JSONObject detail = new JSONObject();
        detail.put("domain", reason.equals("notFound") ? "geolocation" : "usageLimits");
        detail.put("reason", reason);
        detail.put("message", message);
        JSONObject error = new JSONObject();
        error.put("errors", new JSONArray().put(detail));
        error.put("code", code);
        error.put("message", message);
        return new JSONObject().put("error", error);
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

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0)
            out.write(buffer, 0, n);
        return out.toByteArray();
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
        CellTowerServer server = new CellTowerServer(args.length > 0 ? Integer.parseInt(args[0]) : 8092);
        server.addKey("maptab-local-key");
        if (args.length > 1) {
            JSONArray list = new JSONArray(new String(Files.readAllBytes(Paths.get(args[1])), StandardCharsets.UTF_8));
            for (int i = 0; i < list.length(); i++)
                server.addTower(Tower.fromJson(list.getJSONObject(i)));
        }
        server.start();
        System.out.println("Cell-tower lookup stand-in at " + server.getRoot() + "v1/geolocate");
    }
}
