/*
 * Stand-in for the push-installation (Parse) server, which can't be had: a small HTTP server on
 * 127.0.0.1 that takes the Parse SDK's REST object saves and keeps what it receives in memory:
 *   POST <root>classes/<Class>        creates an object from the JSON body (for _Installation, a
 *                                     body whose installationId is already stored updates that
 *                                     installation instead) and answers its objectId and createdAt
 *   PUT  <root>classes/<Class>/<id>   applies the JSON body to a stored object and answers updatedAt
 * Field values are kept as sent ({"__type":"Date",...} included); the operations {"__op":"Delete"}
 * and {"__op":"Increment","amount":n} are applied. Requests without X-Parse-Application-Id are
 * refused, as a Parse server does.
 * The app's Parse server URL is the string resource parse_server_url (Global1.initParse).
 * Start: java -cp target/classes:$(mvn -q -o dependency:build-classpath -Dmdep.outputFile=/dev/stdout)
 *        parseserver.ParseServer [port]
 */
package parseserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

public class ParseServer {

    private final HttpServer server;
    /** Objects by class name, then by objectId, in the order they were created. */
    private final Map<String, Map<String, JSONObject>> classes = new HashMap<>();

    public ParseServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.createContext("/parse/", this::handle);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /** The server URL the Parse SDK is configured with. */
    public String getServerUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/parse/";
    }

    /** Copies of the stored objects of a class (for example "_Installation"). */
    public synchronized List<JSONObject> getObjects(String className) {
        List<JSONObject> result = new ArrayList<>();
        Map<String, JSONObject> objects = classes.get(className);
        if (objects != null) {
            for (JSONObject object : objects.values()) {
                try {
                    result.add(new JSONObject(object.toString()));
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        return result;
    }

    public List<JSONObject> getInstallations() {
        return getObjects("_Installation");
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            if (exchange.getRequestHeaders().getFirst("X-Parse-Application-Id") == null) {
                send(exchange, 403, error(0, "unauthorized"));
                return;
            }
            // <root>classes/<Class>[/<objectId>]
            String path = exchange.getRequestURI().getPath().substring("/parse/".length());
            String[] parts = path.split("/");
            if (parts.length < 2 || parts.length > 3 || !"classes".equals(parts[0])) {
                send(exchange, 404, error(119, "unsupported path " + path));
                return;
            }
            JSONObject body;
            try {
                body = new JSONObject(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8));
            } catch (JSONException e) {
                send(exchange, 400, error(107, "invalid JSON"));
                return;
            }
            String method = exchange.getRequestMethod();
            if ("POST".equals(method) && parts.length == 2) {
                create(exchange, parts[1], body);
            } else if ("PUT".equals(method) && parts.length == 3) {
                update(exchange, parts[1], parts[2], body);
            } else {
                send(exchange, 405, error(0, method + " not supported on " + path));
            }
        } catch (JSONException e) {
            send(exchange, 400, error(111, e.getMessage()));
        } finally {
            exchange.close();
        }
    }

    private synchronized void create(HttpExchange exchange, String className, JSONObject body) throws IOException, JSONException {
        Map<String, JSONObject> objects = classes.get(className);
        if (objects == null) {
            objects = new LinkedHashMap<>();
            classes.put(className, objects);
        }
        String now = isoNow();
        if ("_Installation".equals(className) && body.has("installationId")) {
            for (JSONObject stored : objects.values()) {
                if (body.getString("installationId").equals(stored.optString("installationId"))) {
                    apply(stored, body);
                    stored.put("updatedAt", now);
                    send(exchange, 200, new JSONObject()
                            .put("objectId", stored.getString("objectId"))
                            .put("createdAt", stored.getString("createdAt"))
                            .put("updatedAt", now));
                    return;
                }
            }
        }
        String objectId = UUID.randomUUID().toString().replace("-", "").substring(0, 10);
        JSONObject object = new JSONObject();
        apply(object, body);
        object.put("objectId", objectId);
        object.put("createdAt", now);
        object.put("updatedAt", now);
        objects.put(objectId, object);
        send(exchange, 201, new JSONObject().put("objectId", objectId).put("createdAt", now));
    }

    private synchronized void update(HttpExchange exchange, String className, String objectId, JSONObject body) throws IOException, JSONException {
        Map<String, JSONObject> objects = classes.get(className);
        JSONObject stored = objects != null ? objects.get(objectId) : null;
        if (stored == null) {
            send(exchange, 404, error(101, "object not found for update"));
            return;
        }
        String now = isoNow();
        apply(stored, body);
        stored.put("updatedAt", now);
        send(exchange, 200, new JSONObject().put("updatedAt", now));
    }

    /** Applies the body's fields to the object: plain values are set, operations are carried out. */
    private static void apply(JSONObject object, JSONObject body) throws JSONException {
        Iterator<String> keys = body.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            if ("objectId".equals(key) || "createdAt".equals(key) || "updatedAt".equals(key)) {
                continue;
            }
            Object value = body.get(key);
            if (value instanceof JSONObject && ((JSONObject) value).has("__op")) {
                JSONObject op = (JSONObject) value;
                String name = op.getString("__op");
                if ("Delete".equals(name)) {
                    object.remove(key);
                } else if ("Increment".equals(name)) {
                    object.put(key, object.optDouble(key, 0) + op.getDouble("amount"));
                } else {
                    throw new JSONException("operation " + name + " not supported");
                }
            } else {
                object.put(key, value);
            }
        }
    }

    private static String isoNow() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date());
    }

    private static JSONObject error(int code, String message) {
        try {
            return new JSONObject().put("code", code).put("error", message);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void send(HttpExchange exchange, int status, JSONObject json) throws IOException {
        byte[] bytes = json.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
        return out.toByteArray();
    }

    public static void main(String[] args) throws IOException {
        ParseServer server = new ParseServer(args.length > 0 ? Integer.parseInt(args[0]) : 1337);
        server.start();
        System.out.println("Parse server stand-in at " + server.getServerUrl());
    }
}
