/*
 * Stand-in for pool.ntp.org (stubs/hosts points that name at 127.0.0.1): an SNTP server on UDP
 * that answers each client request (mode 3) with a mode 4, stratum 2 reply whose times are this
 * machine's clock plus an optional offset in ms. Malformed packets get no answer.
 *
 * Run alone:   java stubs/servers/NtpServer.java [port (default 123)] [offsetMillis (default 0)]
 * From a test: NtpServer server = new NtpServer(123, 5000); ... server.close();
 */
package stubs;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.Instant;
import java.util.concurrent.atomic.AtomicInteger;

public class NtpServer implements AutoCloseable {

    private static final int PACKET_SIZE = 48;
    private static final long SECONDS_1900_TO_1970 = 2208988800L;

    private final DatagramSocket socket;
    private final long offsetMillis;
    private final AtomicInteger answered = new AtomicInteger();
    private final Thread thread;

    /** Binds 127.0.0.1:port (0 for any free port) and answers on a daemon thread. */
    public NtpServer(int port, long offsetMillis) throws IOException {
        this.offsetMillis = offsetMillis;
        socket = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        thread = new Thread(this::serve, "NtpServer-" + getPort());
        thread.setDaemon(true);
        thread.start();
    }

    public int getPort() {
        return socket.getLocalPort();
    }

    /** How many requests got a reply so far. */
    public int getRequestCount() {
        return answered.get();
    }

    @Override
    public void close() {
        socket.close();
        // the port is free only once the serving thread has left receive()
        try {
            thread.join(2000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private void serve() {
        byte[] buffer = new byte[512];
        while (!socket.isClosed()) {
            try {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                socket.receive(packet);
                Instant received = now();
                int mode = buffer[0] & 0x7;
                int version = (buffer[0] >> 3) & 0x7;
                if (packet.getLength() != PACKET_SIZE || mode != 3 || version < 1 || version > 4) {
                    continue;
                }
                byte[] reply = new byte[PACKET_SIZE];
                reply[0] = (byte) ((version << 3) | 4);  // leap 0, client's version, mode 4
                reply[1] = 2;                            // stratum
                reply[2] = buffer[2];                    // poll, as asked
                reply[3] = (byte) -20;                   // precision, about 1 us
                reply[5] = 1;                            // root delay 1/256 s
                reply[9] = 1;                            // root dispersion 1/256 s
                byte[] referenceId = InetAddress.getLoopbackAddress().getAddress();
                System.arraycopy(referenceId, 0, reply, 12, 4);
                writeTimestamp(reply, 16, received.minusSeconds(60));  // reference
                System.arraycopy(buffer, 40, reply, 24, 8);             // originate
                writeTimestamp(reply, 32, received);                    // receive
                writeTimestamp(reply, 40, now());                       // transmit
                socket.send(new DatagramPacket(reply, PACKET_SIZE, packet.getSocketAddress()));
                answered.incrementAndGet();
            } catch (IOException e) {
                if (!socket.isClosed()) {
                    System.err.println("NtpServer: " + e);
                }
            }
        }
    }

    private Instant now() {
        return Instant.now().plusMillis(offsetMillis);
    }

    private static void writeTimestamp(byte[] buffer, int offset, Instant time) {
        long seconds = time.getEpochSecond() + SECONDS_1900_TO_1970;
        long fraction = ((long) time.getNano() << 32) / 1_000_000_000L;
        for (int i = 0; i < 4; i++) {
            buffer[offset + i] = (byte) (seconds >> (24 - 8 * i));
            buffer[offset + 4 + i] = (byte) (fraction >> (24 - 8 * i));
        }
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 123;
        long offset = args.length > 1 ? Long.parseLong(args[1]) : 0;
        NtpServer server = new NtpServer(port, offset);
        System.out.println("NTP stand-in on 127.0.0.1:" + server.getPort() + "/udp, offset "
                + offset + " ms");
        Thread.currentThread().join();
    }
}
