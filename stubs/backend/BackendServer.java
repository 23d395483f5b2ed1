/*
 * Stand-in for the SDK backend, which can't be had: a small HTTP server on 127.0.0.1 that takes
 * the SDK's protobuf POSTs (ApiRequestMessage, gzip-compressed when Content-Encoding says so),
 * keeps what it receives in memory and answers ApiResponseMessages from it:
 *   verify_api_key           a company id per API key (a missing key is refused)
 *   sync_device              a device id per device GUID (m2_id), for a company id it issued
 *   process_network_logs     stores the signal, Wi-Fi, no-signal and speed-test rows of a device
 *                            id it issued and acknowledges how many it stored
 *   process_monitoring_stats stores a monitoring stats report by device id and report date
 * The SDK is pointed at it with M2Sdk.setApiRoot(getApiRoot()), before M2Sdk.initialize (the SDK
 * verifies its API key when it is set up).
 * Start: java -cp target/classes:$(mvn -q -o dependency:build-classpath -Dmdep.outputFile=/dev/stdout)
 *        backend.BackendServer [port]
 */
package backend;

import com.pelmelix.sdk.messages.ApiRequestMessage;
import com.pelmelix.sdk.messages.ApiResponseMessage;
import com.pelmelix.sdk.messages.MonitoringStatsMessage;
import com.pelmelix.sdk.messages.NetworkInfoMessage;
import com.pelmelix.sdk.messages.SyncDeviceResponseMessage;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

public class BackendServer {

    private final HttpServer server;
    private final Map<String, Integer> companyIds = new HashMap<>();
    private final Map<String, Integer> deviceIds = new HashMap<>();
    private final Map<Integer, List<NetworkInfoMessage>> networkLogs = new HashMap<>();
    private final Map<Integer, Map<String, MonitoringStatsMessage>> stats = new HashMap<>();

    public BackendServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.createContext("/", this::handle);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * The root the SDK appends its endpoint names to.
     */
    public String getApiRoot() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/api/";
    }

    public synchronized Integer getDeviceId(String m2Id) {
        return deviceIds.get(m2Id);
    }

    /**
     * The network logs stored for a device, one per accepted submission.
     */
    public synchronized List<NetworkInfoMessage> getNetworkLogs(int deviceId) {
        List<NetworkInfoMessage> logs = networkLogs.get(deviceId);
        return logs != null ? new ArrayList<>(logs) : new ArrayList<NetworkInfoMessage>();
    }

    public synchronized MonitoringStatsMessage getStats(int deviceId, String reportDate) {
        Map<String, MonitoringStatsMessage> reports = stats.get(deviceId);
        return reports != null ? reports.get(reportDate) : null;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            if (!"POST".equals(exchange.getRequestMethod())) {
                exchange.sendResponseHeaders(405, -1);
                return;
            }
            String encoding = exchange.getRequestHeaders().getFirst("Content-Encoding");
            if (encoding != null && !"gzip".equalsIgnoreCase(encoding) && !"identity".equalsIgnoreCase(encoding)) {
                exchange.sendResponseHeaders(415, -1);
                return;
            }
            ApiRequestMessage request;
            try {
                InputStream body = exchange.getRequestBody();
                if ("gzip".equalsIgnoreCase(encoding)) {
                    body = new GZIPInputStream(body);
                }
                request = ApiRequestMessage.ADAPTER.decode(readAll(body));
            } catch (IOException e) {
                exchange.sendResponseHeaders(400, -1);
                return;
            }
            String path = exchange.getRequestURI().getPath();
            String endpoint = path.substring(path.lastIndexOf('/') + 1);
            ApiResponseMessage response;
            switch (endpoint) {
                case "verify_api_key":
                    response = verifyApiKey(request);
                    break;
                case "sync_device":
                    response = syncDevice(request);
                    break;
                case "process_network_logs":
                    response = processNetworkLogs(request);
                    break;
                case "process_monitoring_stats":
                    response = processMonitoringStats(request);
                    break;
                default:
                    exchange.sendResponseHeaders(404, -1);
                    return;
            }
            byte[] bytes = ApiResponseMessage.ADAPTER.encode(response);
            exchange.getResponseHeaders().set("Content-Type", "application/x-protobuf");
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        } finally {
            exchange.close();
        }
    }

    private synchronized ApiResponseMessage verifyApiKey(ApiRequestMessage request) {
        if (request.api_key == null || request.api_key.isEmpty()) {
            return refuse("Missing API key");
        }
        Integer companyId = companyIds.get(request.api_key);
        if (companyId == null) {
            companyId = companyIds.size() + 1;
            companyIds.put(request.api_key, companyId);
        }
        return new ApiResponseMessage.Builder().success(true).company_id(companyId).build();
    }

    private synchronized ApiResponseMessage syncDevice(ApiRequestMessage request) {
        if (request.company_id == null || !companyIds.containsValue(request.company_id)) {
            return refuse("Unknown company id");
        }
        if (request.device_info == null || request.device_info.m2_id == null) {
            return refuse("Missing device info");
        }
        Integer deviceId = deviceIds.get(request.device_info.m2_id);
        if (deviceId == null) {
            deviceId = deviceIds.size() + 1;
            deviceIds.put(request.device_info.m2_id, deviceId);
        }
        return new ApiResponseMessage.Builder().success(true)
                .sync_device_response(new SyncDeviceResponseMessage.Builder().device_id(deviceId).build())
                .build();
    }

    private synchronized ApiResponseMessage processNetworkLogs(ApiRequestMessage request) {
        if (request.device_id == null || !deviceIds.containsValue(request.device_id)) {
            return refuse("Unknown device id");
        }
        NetworkInfoMessage logs = request.network_info;
        if (logs == null) {
            return refuse("No network logs");
        }
        List<NetworkInfoMessage> stored = networkLogs.get(request.device_id);
        if (stored == null) {
            stored = new ArrayList<>();
            networkLogs.put(request.device_id, stored);
        }
        stored.add(logs);
        return new ApiResponseMessage.Builder().success(true)
                .details("Stored MNSI: " + logs.mobileNetworkSignalInfoLogs.size()
                        + " WNI: " + logs.wifi_network_info.size()
                        + " NNSI: " + logs.noNetworkSignalInfoLogs.size()
                        + " NDT: " + logs.networkDiagnosticTestResults.size())
                .build();
    }

    private synchronized ApiResponseMessage processMonitoringStats(ApiRequestMessage request) {
        if (request.monitoring_stats == null || request.monitoring_stats.report_date == null) {
            return refuse("No monitoring stats");
        }
        int deviceId = request.device_id != null ? request.device_id : 0;
        Map<String, MonitoringStatsMessage> reports = stats.get(deviceId);
        if (reports == null) {
            reports = new HashMap<>();
            stats.put(deviceId, reports);
        }
        reports.put(request.monitoring_stats.report_date, request.monitoring_stats);
        return new ApiResponseMessage.Builder().success(true)
                .details("Stats accepted for " + request.monitoring_stats.report_date)
                .build();
    }

    private static ApiResponseMessage refuse(String details) {
        return new ApiResponseMessage.Builder().success(false).details(details).build();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
        return out.toByteArray();
    }

    public static void main(String[] args) throws IOException {
        BackendServer server = new BackendServer(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        server.start();
        System.out.println("SDK backend stand-in at " + server.getApiRoot());
    }
}
