package com.pelmelix.sdk.utility;

import android.net.Network;

import com.pelmelix.sdk.interfaces.listener.ThroughputTestSystemListener;
import com.pelmelix.sdk.vo.BandwidthTestResults;
import com.pelmelix.sdk.vo.LatencyTestResults;
import com.pelmelix.sdk.vo.NetworkDiagnosticTestConfig;
import com.pelmelix.sdk.vo.NetworkDiagnosticTestResults;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * The speed-test client. One test at a time runs on its own thread over one TCP connection to the
 * server in NetworkDiagnosticTestConfig.serverHost and serverPort, one text line per request:
 * latency is LATENCY_SAMPLES "PING n" round trips, each answered "PONG n"; download asks
 * "DOWNLOAD bytes" and reads that many bytes; upload sends "UPLOAD bytes" and the bytes, and the
 * server answers "RECEIVED count". Round trips are in milliseconds, speeds in bytes per second.
 * Progress and results go to a ThroughputTestSystemListener; a stopped test reports nothing more.
 */
public class NetworkDiagnosticTools {
    private static final int LATENCY_SAMPLES = 10;
    // Bytes between two progress reports of a transfer
    private static final int REPORT_BYTES = 64 * 1024;
    private static final int TIMEOUT_MS = 10000;

    private static NetworkDiagnosticTools instance;

    // The running test's thread and connection, null when no test runs
    private Thread testThread;
    private Socket testSocket;

    public static synchronized NetworkDiagnosticTools getInstance() {
        if (instance == null) {
            instance = new NetworkDiagnosticTools();
        }
        return instance;
    }

    public synchronized boolean isTestRunning() {
        return testThread != null;
    }

    /**
     * Closes the running test's connection; that test ends without reporting anything more.
     */
    public synchronized void forceStopTest() {
        testThread = null;
        close(testSocket);
        testSocket = null;
    }

    /**
     * Runs the stages of config.testType (0 all three, 1 latency, 2 download, 3 upload), each
     * transfer of config.maxDataSize bytes, through network when one is given. The server's address
     * and the stage results are written into results, which goes to throughputTestComplete once all
     * stages are done. A connection that can't be made fails with error code 1, one that breaks
     * during a stage with code 2.
     */
    synchronized void startTest(final NetworkDiagnosticTestConfig config, final Network network,
                                final NetworkDiagnosticTestResults results, final ThroughputTestSystemListener listener) {
        testThread = new Thread(new Runnable() {
            @Override
            public void run() {
                runStages(config, network, results, listener);
            }
        }, "NetworkDiagnosticTest");
        testThread.start();
    }

    private void runStages(NetworkDiagnosticTestConfig config, Network network,
                           NetworkDiagnosticTestResults results, ThroughputTestSystemListener listener) {
        Socket socket = new Socket();
        boolean connected = false;
        try {
            if (!setTestSocket(socket)) {
                return;
            }
            if (network != null) {
                network.bindSocket(socket);
            }
            if (NetworkDiagnosticTestConfig.serverHost == null) {
                throw new UnknownHostException("No speed-test server set");
            }
            socket.connect(new InetSocketAddress(NetworkDiagnosticTestConfig.serverHost,
                    NetworkDiagnosticTestConfig.serverPort), TIMEOUT_MS);
            socket.setSoTimeout(TIMEOUT_MS);
            // Requests go out at once, not held back until the last one is acknowledged
            socket.setTcpNoDelay(true);
            connected = true;
            results.serverIp = socket.getInetAddress().getHostAddress();
            InputStream in = new BufferedInputStream(socket.getInputStream());
            OutputStream out = new BufferedOutputStream(socket.getOutputStream());
            listener.webSocketClientOpened();

            if (config.testType == 0 || config.testType == 1) {
                results.latencyResults = measureLatency(in, out, listener);
                listener.latencyTestComplete(results.latencyResults);
            }
            if (config.testType == 0 || config.testType == 2) {
                results.downloadTestResults = download(in, out, config.maxDataSize, listener);
                listener.downloadTestComplete(results.downloadTestResults);
            }
            if (config.testType == 0 || config.testType == 3) {
                results.uploadTestResults = upload(in, out, config.maxDataSize, listener);
                listener.uploadTestComplete(results.uploadTestResults);
            }
            if (endTest()) {
                listener.throughputTestComplete(results);
            }
        } catch (IOException e) {
            if (endTest()) {
                listener.testFailed(e.toString(), connected ? 2 : 1, !connected);
            }
        } finally {
            endTest();
            close(socket);
        }
    }

    private LatencyTestResults measureLatency(InputStream in, OutputStream out, ThroughputTestSystemListener listener) throws IOException {
        List<Double> rtts = new ArrayList<>();
        long start = System.nanoTime();
        for (int i = 1; i <= LATENCY_SAMPLES; i++) {
            long sent = System.nanoTime();
            writeLine(out, "PING " + i);
            String answer = readLine(in);
            double rtt = (System.nanoTime() - sent) / 1e6;
            if (!("PONG " + i).equals(answer)) {
                throw new IOException("Unexpected answer to PING " + i + ": " + answer);
            }
            rtts.add(rtt);
            listener.latencyUpdate((System.nanoTime() - start) / 1e6, i, i, rtt);
        }
        return latencyResults(rtts);
    }

    /**
     * Smallest, largest and average round trip, mdev (their standard deviation) and jitter (the
     * mean difference between consecutive round trips, 0 for a single one).
     */
    static LatencyTestResults latencyResults(List<Double> rtts) {
        LatencyTestResults results = new LatencyTestResults();
        double sum = 0, squares = 0, differences = 0;
        results.min = results.max = rtts.get(0);
        for (int i = 0; i < rtts.size(); i++) {
            double rtt = rtts.get(i);
            sum += rtt;
            squares += rtt * rtt;
            results.min = Math.min(results.min, rtt);
            results.max = Math.max(results.max, rtt);
            if (i > 0) {
                differences += Math.abs(rtt - rtts.get(i - 1));
            }
        }
        results.average = sum / rtts.size();
        results.mdev = Math.sqrt(Math.max(0, squares / rtts.size() - results.average * results.average));
        results.jitter = rtts.size() > 1 ? differences / (rtts.size() - 1) : 0.0;
        return results;
    }

    private BandwidthTestResults download(InputStream in, OutputStream out, long size, ThroughputTestSystemListener listener) throws IOException {
        Transfer transfer = new Transfer();
        writeLine(out, "DOWNLOAD " + size);
        byte[] buffer = new byte[REPORT_BYTES];
        long total = 0;
        while (total < size) {
            int n = in.read(buffer, 0, (int) Math.min(buffer.length, size - total));
            if (n < 0) {
                throw new EOFException("Download ended after " + total + " of " + size + " bytes");
            }
            total += n;
            if (total - transfer.markBytes >= REPORT_BYTES || total == size) {
                listener.downloadTestUpdate(1, total, total, transfer.interval(total));
            }
        }
        return transfer.result(total);
    }

    private BandwidthTestResults upload(InputStream in, OutputStream out, long size, ThroughputTestSystemListener listener) throws IOException {
        Transfer transfer = new Transfer();
        writeLine(out, "UPLOAD " + size);
        byte[] buffer = new byte[REPORT_BYTES];
        long sent = 0;
        double previousSpeed = 0;
        while (sent < size) {
            int n = (int) Math.min(buffer.length, size - sent);
            out.write(buffer, 0, n);
            out.flush();
            sent += n;
            double speed = transfer.interval(sent);
            listener.uploadTestUpdate(sent, size, speed, previousSpeed);
            previousSpeed = speed;
        }
        // The result counts what the server says it received, up to its answer.
        String answer = readLine(in);
        if (answer == null || !answer.matches("RECEIVED \\d+")) {
            throw new IOException("Unexpected answer to UPLOAD: " + answer);
        }
        return transfer.result(Long.parseLong(answer.substring("RECEIVED ".length())));
    }

    /**
     * Speeds of one transfer: over each stretch between two progress reports, and over the whole.
     */
    private static class Transfer {
        final long start = System.nanoTime();
        long mark = start;
        long markBytes;
        double min = Double.MAX_VALUE;
        double max;

        double interval(long bytes) {
            long now = System.nanoTime();
            double speed = (bytes - markBytes) * 1e9 / Math.max(1, now - mark);
            min = Math.min(min, speed);
            max = Math.max(max, speed);
            mark = now;
            markBytes = bytes;
            return speed;
        }

        BandwidthTestResults result(long bytes) {
            BandwidthTestResults results = new BandwidthTestResults();
            results.avg = bytes * 1e9 / Math.max(1, System.nanoTime() - start);
            results.min = min;
            results.max = max;
            results.dataUsed = bytes;
            return results;
        }
    }

    private synchronized boolean setTestSocket(Socket socket) {
        if (testThread != Thread.currentThread()) {
            return false;
        }
        testSocket = socket;
        return true;
    }

    /**
     * Ends the test of the calling thread; false when it was stopped or has already ended.
     */
    private synchronized boolean endTest() {
        if (testThread != Thread.currentThread()) {
            return false;
        }
        testThread = null;
        testSocket = null;
        return true;
    }

    private static void writeLine(OutputStream out, String line) throws IOException {
        out.write((line + "\n").getBytes(StandardCharsets.US_ASCII));
        out.flush();
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int b = in.read(); b != '\n'; b = in.read()) {
            if (b < 0) {
                return null;
            }
            line.write(b);
        }
        return line.toString("US-ASCII");
    }

    private static void close(Socket socket) {
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (IOException e) {
            // already closed
        }
    }
}
