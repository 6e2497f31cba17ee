package com.selsavex.rcv4;

import android.os.SystemClock;
import android.util.Log;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * A simple SNTP client (RFC 4330): one request over UDP port 123 per call to requestTime. After a
 * successful request, getNtpTime is the server's time at the moment the reply arrived and
 * getNtpTimeReference is SystemClock.elapsedRealtime() at that same moment.
 */
public class UtilitiesNTP {

    static final String TAG = "NRS-NTP";

    static final int NTP_PORT = 123;
    static final int NTP_PACKET_SIZE = 48;

    static final int NTP_VERSION = 3;
    static final int NTP_MODE_CLIENT = 3;
    static final int NTP_MODE_SERVER = 4;
    static final int NTP_MODE_BROADCAST = 5;
    static final int NTP_LEAP_NOT_SYNCHRONIZED = 3;

    // byte offsets of the fields within the packet
    static final int OFFSET_ORIGINATE_TIME = 24;
    static final int OFFSET_RECEIVE_TIME = 32;
    static final int OFFSET_TRANSMIT_TIME = 40;

    // seconds from 1 Jan 1900 (NTP era 0) to 1 Jan 1970 (Java time 0)
    static final long SECONDS_1900_TO_1970 = 2208988800L;
    // Java millis at the start of NTP era 1 (7 Feb 2036 06:28:16 UTC)
    static final long MILLIS_ERA_1_START = (0x100000000L - SECONDS_1900_TO_1970) * 1000L;

    private long ntpTime;
    private long ntpTimeReference;
    private long roundTripTime;

    public UtilitiesNTP() {
    }

    /**
     * Asks the host for its time. Returns true, and sets the values the getters give, only for a
     * valid reply within timeoutMillis; false on any failure.
     */
    public boolean requestTime(String host, int timeoutMillis) {
        DatagramSocket socket = null;
        try {
            InetAddress address = InetAddress.getByName(host);
            socket = new DatagramSocket();
            socket.setSoTimeout(timeoutMillis);
            // only the server asked may answer
            socket.connect(address, NTP_PORT);

            byte[] request = new byte[NTP_PACKET_SIZE];
            request[0] = (byte) ((NTP_VERSION << 3) | NTP_MODE_CLIENT);

            // the moment of sending, on both clocks
            long requestTicks = SystemClock.elapsedRealtime();
            long requestTime = System.currentTimeMillis();
            writeTimestamp(request, OFFSET_TRANSMIT_TIME, requestTime);
            socket.send(new DatagramPacket(request, request.length));

            byte[] reply = new byte[NTP_PACKET_SIZE];
            DatagramPacket replyPacket = new DatagramPacket(reply, reply.length);
            socket.receive(replyPacket);

            // the moment of the reply, measured on the monotonic clock from the request
            long responseTicks = SystemClock.elapsedRealtime();
            long responseTime = requestTime + (responseTicks - requestTicks);

            if (replyPacket.getLength() < NTP_PACKET_SIZE) {
                Log.d(TAG, "NTP: reply too short");
                return false;
            }
            int leap = (reply[0] >> 6) & 0x3;
            int mode = reply[0] & 0x7;
            int stratum = reply[1] & 0xff;
            if (mode != NTP_MODE_SERVER && mode != NTP_MODE_BROADCAST) {
                Log.d(TAG, "NTP: reply mode " + mode);
                return false;
            }
            if (leap == NTP_LEAP_NOT_SYNCHRONIZED || stratum == 0) {
                Log.d(TAG, "NTP: server not synchronized, leap " + leap + " stratum " + stratum);
                return false;
            }
            // the reply must echo our transmit time, bit for bit
            for (int i = 0; i < 8; i++) {
                if (reply[OFFSET_ORIGINATE_TIME + i] != request[OFFSET_TRANSMIT_TIME + i]) {
                    Log.d(TAG, "NTP: reply does not match the request");
                    return false;
                }
            }
            if (isZeroTimestamp(reply, OFFSET_TRANSMIT_TIME)) {
                Log.d(TAG, "NTP: reply without a transmit time");
                return false;
            }

            long receiveTime = readTimestamp(reply, OFFSET_RECEIVE_TIME);
            long transmitTime = readTimestamp(reply, OFFSET_TRANSMIT_TIME);

            // RFC 4330: delay d = (T4 - T1) - (T3 - T2), offset t = ((T2 - T1) + (T3 - T4)) / 2
            long clockOffset = ((receiveTime - requestTime) + (transmitTime - responseTime)) / 2;

            roundTripTime = (responseTime - requestTime) - (transmitTime - receiveTime);
            ntpTime = responseTime + clockOffset;
            ntpTimeReference = responseTicks;
            Log.d(TAG, "NTP: round trip " + roundTripTime + " ms, offset " + clockOffset + " ms");
            return true;
        } catch (Exception e) {
            // unknown host, timeout, no network, ...
            Log.d(TAG, "NTP: request failed: " + e);
            return false;
        } finally {
            if (null != socket) {
                socket.close();
            }
        }
    }

    /** Server time in ms at the moment of the last good reply. */
    public long getNtpTime() {
        return ntpTime;
    }

    /** SystemClock.elapsedRealtime() at the moment of the last good reply. */
    public long getNtpTimeReference() {
        return ntpTimeReference;
    }

    /** Round trip of the last good request in ms, without the server's own processing time. */
    public long getRoundTripTime() {
        return roundTripTime;
    }

    private static boolean isZeroTimestamp(byte[] buffer, int offset) {
        for (int i = 0; i < 8; i++) {
            if (buffer[offset + i] != 0) {
                return false;
            }
        }
        return true;
    }

    private static long readUnsigned32(byte[] buffer, int offset) {
        return ((buffer[offset] & 0xffL) << 24)
                | ((buffer[offset + 1] & 0xffL) << 16)
                | ((buffer[offset + 2] & 0xffL) << 8)
                | (buffer[offset + 3] & 0xffL);
    }

    private static void writeUnsigned32(byte[] buffer, int offset, long value) {
        buffer[offset] = (byte) (value >> 24);
        buffer[offset + 1] = (byte) (value >> 16);
        buffer[offset + 2] = (byte) (value >> 8);
        buffer[offset + 3] = (byte) value;
    }

    /**
     * NTP timestamp (32 bits of seconds since 1900, 32 bits of fraction) to Java millis. As RFC
     * 4330 suggests, a clear top bit of the seconds means era 1, from 7 Feb 2036.
     */
    static long readTimestamp(byte[] buffer, int offset) {
        long seconds = readUnsigned32(buffer, offset);
        long fraction = readUnsigned32(buffer, offset + 4);
        // rounded, so that millis written by writeTimestamp read back unchanged
        long millis = (fraction * 1000L + 0x80000000L) >>> 32;
        if (0 == (seconds & 0x80000000L)) {
            return MILLIS_ERA_1_START + seconds * 1000L + millis;
        }
        return (seconds - SECONDS_1900_TO_1970) * 1000L + millis;
    }

    /** Java millis to an NTP timestamp; the seconds wrap into era 1 after 2036. */
    static void writeTimestamp(byte[] buffer, int offset, long javaMillis) {
        long seconds = javaMillis / 1000L + SECONDS_1900_TO_1970;
        long fraction = ((javaMillis % 1000L) << 32) / 1000L;
        writeUnsigned32(buffer, offset, seconds & 0xffffffffL);
        writeUnsigned32(buffer, offset + 4, fraction);
    }
}
