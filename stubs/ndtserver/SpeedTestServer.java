/*
 * Stand-in for the speed-test server, which can't be had: a small TCP server on 127.0.0.1 that
 * does what the SDK's speed-test client (com.pelmelix.sdk.utility.NetworkDiagnosticTools) asks of
 * it, one text line per request on one connection:
 *   PING <n>          answered "PONG <n>" at once (the latency round trips)
 *   DOWNLOAD <bytes>  answered by that many bytes
 *   UPLOAD <bytes>    followed by that many bytes, which it reads and counts, answered
 *                     "RECEIVED <count>"
 * It keeps the totals it served and received. The SDK is pointed at it with
 * NetworkDiagnosticTestConfig.serverHost = "127.0.0.1" and serverPort = getPort().
 * Start: java -cp target/classes ndtserver.SpeedTestServer [port]
 */
package ndtserver;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Random;

public class SpeedTestServer {

    private final ServerSocket serverSocket;
    private long bytesServed;
    private long bytesReceived;

    public SpeedTestServer(int port) throws IOException {
        serverSocket = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
    }

    public void start() {
        new Thread(this::accept, "SpeedTestServer").start();
    }

    public void stop() throws IOException {
        serverSocket.close();
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    public synchronized long getBytesServed() {
        return bytesServed;
    }

    public synchronized long getBytesReceived() {
        return bytesReceived;
    }

    private void accept() {
        while (!serverSocket.isClosed()) {
            try {
                final Socket socket = serverSocket.accept();
                socket.setTcpNoDelay(true);
                Thread connection = new Thread(() -> serve(socket), "SpeedTestConnection");
                connection.setDaemon(true);
                connection.start();
            } catch (IOException e) {
                // closed by stop()
            }
        }
    }

    private void serve(Socket socket) {
        try (Socket s = socket) {
            InputStream in = new BufferedInputStream(s.getInputStream());
            OutputStream out = new BufferedOutputStream(s.getOutputStream());
            byte[] buffer = new byte[64 * 1024];
            new Random().nextBytes(buffer);
            String line;
            while ((line = readLine(in)) != null) {
                String[] request = line.split(" ");
                if (request.length != 2) {
                    return;
                }
                if (request[0].equals("PING")) {
                    out.write(("PONG " + request[1] + "\n").getBytes(StandardCharsets.US_ASCII));
                } else if (request[0].equals("DOWNLOAD")) {
                    for (long left = Long.parseLong(request[1]); left > 0; ) {
                        int n = (int) Math.min(left, buffer.length);
                        out.write(buffer, 0, n);
                        left -= n;
                        synchronized (this) {
                            bytesServed += n;
                        }
                    }
                } else if (request[0].equals("UPLOAD")) {
                    long count = 0;
                    for (long size = Long.parseLong(request[1]); count < size; ) {
                        int n = in.read(buffer, 0, (int) Math.min(size - count, buffer.length));
                        if (n < 0) {
                            return;
                        }
                        count += n;
                        synchronized (this) {
                            bytesReceived += n;
                        }
                    }
                    out.write(("RECEIVED " + count + "\n").getBytes(StandardCharsets.US_ASCII));
                } else {
                    return;
                }
                out.flush();
            }
        } catch (IOException | NumberFormatException e) {
            // the client went away or sent what this server does not know; the connection ends
        }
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

    public static void main(String[] args) throws IOException {
        SpeedTestServer server = new SpeedTestServer(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        server.start();
        System.out.println("Speed-test server on 127.0.0.1:" + server.getPort());
    }
}
