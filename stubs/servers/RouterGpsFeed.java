/*
 * Stand-in for the WiFi router's NMEA feed (TCP port 60660 on the DHCP router, which here is this
 * machine). Each connection gets a few lines: one junk line, a $GPGGA without a fix, then a
 * $GPRMC and a $GPGGA with the fix for the given position; then the connection is closed.
 *
 * Run alone:   java stubs/servers/RouterGpsFeed.java [port (default 60660)] [lat lon]
 *              (decimal degrees, south and west negative; default 48.1173 11.516667)
 * From a test: RouterGpsFeed feed = new RouterGpsFeed(60660, 48.1173, 11.516667); ... feed.close();
 */
package stubs;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

public class RouterGpsFeed implements AutoCloseable {

    private final ServerSocket serverSocket;
    private final double lat;
    private final double lon;
    private final AtomicInteger connections = new AtomicInteger();
    private final Thread thread;

    /** Binds 127.0.0.1:port (0 for any free port) and serves on a daemon thread. */
    public RouterGpsFeed(int port, double lat, double lon) throws IOException {
        this.lat = lat;
        this.lon = lon;
        serverSocket = new ServerSocket();
        serverSocket.setReuseAddress(true);
        serverSocket.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        thread = new Thread(this::serve, "RouterGpsFeed-" + getPort());
        thread.setDaemon(true);
        thread.start();
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    /** How many connections were served so far. */
    public int getConnectionCount() {
        return connections.get();
    }

    @Override
    public void close() throws IOException {
        serverSocket.close();
        // the port is free only once the serving thread has left accept()
        try {
            thread.join(2000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** The lines each connection gets, each ending in CR LF. */
    public String[] lines() {
        ZonedDateTime utc = ZonedDateTime.now(ZoneOffset.UTC);
        String time = String.format(Locale.ROOT, "%02d%02d%02d.00",
                utc.getHour(), utc.getMinute(), utc.getSecond());
        String date = String.format(Locale.ROOT, "%02d%02d%02d",
                utc.getDayOfMonth(), utc.getMonthValue(), utc.getYear() % 100);
        String position = coordinate(lat, 2, 'N', 'S') + "," + coordinate(lon, 3, 'E', 'W');
        return new String[] {
            "router gps feed ready",
            withChecksum("GPGGA," + time + ",,,,,0,00,99.99,,,,,,"),
            withChecksum("GPRMC," + time + ",A," + position + ",0.0,0.0," + date + ",,,A"),
            withChecksum("GPGGA," + time + "," + position + ",1,08,0.9,100.0,M,47.0,M,,"),
        };
    }

    /** Decimal degrees to ddmm.mmmmm (or dddmm.mmmmm) and the hemisphere letter. */
    static String coordinate(double degrees, int degreeDigits, char positive, char negative) {
        // whole 1/100000 minutes, so rounding can never give 60 minutes
        long units = Math.round(Math.abs(degrees) * 60 * 100000);
        long whole = units / (60 * 100000);
        long minuteUnits = units % (60 * 100000);
        return String.format(Locale.ROOT, "%0" + degreeDigits + "d%02d.%05d,%c",
                whole, minuteUnits / 100000, minuteUnits % 100000,
                degrees < 0 ? negative : positive);
    }

    /** '$' + body + '*' + the XOR of the body's characters in two hex digits. */
    static String withChecksum(String body) {
        int sum = 0;
        for (int i = 0; i < body.length(); i++) {
            sum ^= body.charAt(i);
        }
        return String.format(Locale.ROOT, "$%s*%02X", body, sum);
    }

    private void serve() {
        while (!serverSocket.isClosed()) {
            try (Socket client = serverSocket.accept()) {
                OutputStream out = client.getOutputStream();
                for (String line : lines()) {
                    out.write((line + "\r\n").getBytes(StandardCharsets.US_ASCII));
                }
                out.flush();
                connections.incrementAndGet();
            } catch (IOException e) {
                if (!serverSocket.isClosed()) {
                    System.err.println("RouterGpsFeed: " + e);
                }
            }
        }
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 60660;
        double lat = args.length > 2 ? Double.parseDouble(args[1]) : 48.1173;
        double lon = args.length > 2 ? Double.parseDouble(args[2]) : 11.516667;
        RouterGpsFeed feed = new RouterGpsFeed(port, lat, lon);
        System.out.println("Router GPS feed stand-in on 127.0.0.1:" + feed.getPort() + " for "
                + lat + "," + lon);
        Thread.currentThread().join();
    }
}
