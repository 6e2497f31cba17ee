package com.selsavex.rcv4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;
import java.net.BindException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.TimeUnit;
import java.util.function.BiFunction;

import stubs.NtpServer;

/** The Calibrate screen (taps, manual steps, reset, NTP sync) and the SNTP client. */
@RunWith(RobolectricTestRunner.class)
public class CalibrateTest {

    /**
     * The application context, used to read what the screen writes to the settings.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Sets the process-wide offset before the activity is built, so the screen starts from a known
     * value; setup() takes the activity through create, start and resume.
     */
    private static ActivityMenuCalibrate openCalibrate(long offsetInUse) {
        UtilitiesTime.timeSetCalibrationOffsetMillis(offsetInUse);
        return Robolectric.buildActivity(ActivityMenuCalibrate.class).setup().get();
    }

    private static String text(ActivityMenuCalibrate screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * Joins the four digit fields with '|', so an offset of 865 ms reads "0|8|6|5" and 1234 ms
     * reads "1|2|3|4".
     */
    private static String digits(ActivityMenuCalibrate screen) {
        return text(screen, R.id.textSeconds) + "|" + text(screen, R.id.textTenths) + "|"
                + text(screen, R.id.textHundredths) + "|" + text(screen, R.id.textThousandths);
    }

    /**
     * Sends a down event and then an up event, with the same time and position, straight to the
     * split button; the test below expects each such pair to count as one tap.
     */
    private static void tap(ActivityMenuCalibrate screen) {
        long now = SystemClock.uptimeMillis();
        MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0);
        screen.findViewById(R.id.buttonSplit).dispatchTouchEvent(down);
        MotionEvent up = MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 10, 10, 0);
        screen.findViewById(R.id.buttonSplit).dispatchTouchEvent(up);
    }

    // Six taps set offset = 1000 - average of the middle four sub-second deltas, saved and applied at the next start.
    // The app package is instrumented so its System.currentTimeMillis() is Robolectric's clock and the deltas are exact.
    @Test
    @Config(instrumentedPackages = "com.selsavex.rcv4")
    public void sixTapsSetTheOffsetAppliedAtTheNextStart() {
        ActivityMenuCalibrate screen = openCalibrate(0);
        assertEquals("6 taps to sync", text(screen, R.id.buttonSplit));
        // These are the sub-second parts of the clock at the six taps. Sorted they are
        // 100,120,130,140,150,900, and the middle four average 135, so both extremes are dropped
        // and 1000 - 135 gives the expected 865.
        long[] deltas = {900, 120, 100, 130, 150, 140};  // middle four average 135
        for (int i = 0; i < deltas.length; i++) {
            long now = SystemClock.uptimeMillis();  // what the app's System.currentTimeMillis() gives here
            // Idles just long enough for the clock's millisecond part to reach deltas[i]: with
            // now%1000 = 300 and a delta of 120, (120 - 300 + 1000) % 1000 = 820 ms. The +1000
            // keeps the remainder non-negative.
            ShadowLooper.idleMainLooper((deltas[i] - now % 1000 + 1000) % 1000, TimeUnit.MILLISECONDS);
            tap(screen);
            // After tap i the button shows 5 - i taps left; after the sixth it is back at "6 taps
            // to sync", which is checked after the loop.
            if (i < 5) {
                assertEquals((5 - i) + " taps to sync", text(screen, R.id.buttonSplit));
            }
        }
        assertEquals("6 taps to sync", text(screen, R.id.buttonSplit));
        assertEquals("0|8|6|5", digits(screen));
        assertEquals(865, UtilitiesMisc.settingsGetCalibrationOffset(context));
        assertEquals("Tapping", UtilitiesMisc.settingsGetCalibrationHow(context));

        // Clearing the in-process offset and then starting ActivityMain checks that startup reads
        // the saved 865 back from the settings.
        UtilitiesTime.timeSetCalibrationOffsetMillis(0);  // a new process starts with 0
        Robolectric.buildActivity(ActivityMain.class).setup();
        assertEquals(865, UtilitiesTime.timeGetCalibrationOffsetMillis());
    }

    // The +/- buttons step 1000/100/10/1 ms, the four digit fields follow, reset gives 0 and restarts the tap count
    @Test
    public void manualStepsAndReset() {
        ActivityMenuCalibrate screen = openCalibrate(0);
        int[] ups = {R.id.imageButtonUpSeconds, R.id.imageButtonUpTenths, R.id.imageButtonUpHundredths,
                R.id.imageButtonUpThousandths};
        int[] downs = {R.id.imageButtonDnSeconds, R.id.imageButtonDnTenths, R.id.imageButtonDnHundredths,
                R.id.imageButtonDnThousandths};
        // Clicks the up button of field i exactly i + 1 times, so the seconds, tenths, hundredths
        // and thousandths end at 1, 2, 3 and 4, which is 1234 ms.
        for (int i = 0; i < 4; i++) {
            for (int n = 0; n <= i; n++) {
                screen.findViewById(ups[i]).performClick();
            }
        }
        assertEquals("1|2|3|4", digits(screen));
        assertEquals(1234, UtilitiesMisc.settingsGetCalibrationOffset(context));
        // One click on each down button subtracts 1000 + 100 + 10 + 1 = 1111, leaving 123.
        for (int id : downs) {
            screen.findViewById(id).performClick();
        }
        assertEquals("0|1|2|3", digits(screen));
        assertEquals(123, UtilitiesMisc.settingsGetCalibrationOffset(context));
        assertEquals(123, UtilitiesTime.timeGetCalibrationOffsetMillis());
        assertEquals("Manual", UtilitiesMisc.settingsGetCalibrationHow(context));

        // A single tap first moves the tap count, so the reset below is shown to restart the count
        // as well as clear the offset.
        tap(screen);
        assertEquals("5 taps to sync", text(screen, R.id.buttonSplit));
        screen.findViewById(R.id.buttonReset).performClick();
        assertEquals("6 taps to sync", text(screen, R.id.buttonSplit));
        assertEquals("0|0|0|0", digits(screen));
        assertEquals(0, UtilitiesMisc.settingsGetCalibrationOffset(context));
        assertEquals(0, UtilitiesTime.timeGetCalibrationOffsetMillis());
        assertEquals("Reset", UtilitiesMisc.settingsGetCalibrationHow(context));
    }

    // NTP sync against pool.ntp.org (the stand-in on 127.0.0.1:123, 5 s ahead)
    @Test
    public void ntpSyncSavesTheServerOffset() throws Exception {
        ActivityMenuCalibrate screen = openCalibrate(0);
        // bindPort123 turns a busy port into a clear assertion. The try block closes the server
        // before the saved values are read, so later tests can bind the port again.
        try (NtpServer ignored = bindPort123(() -> new NtpServer(123, 5000))) {
            screen.findViewById(R.id.buttonNTP).performClick();
            assertEquals("Sync Complete", awaitSyncEnd(screen));
        }
        long saved = UtilitiesMisc.settingsGetCalibrationOffset(context);
        // The 200 ms tolerance covers the round trip and real-clock timing, since the sync runs
        // over real sockets.
        assertTrue("offset " + saved, Math.abs(saved - 5000) <= 200);
        assertEquals(saved, UtilitiesTime.timeGetCalibrationOffsetMillis());
        assertEquals("NTP", UtilitiesMisc.settingsGetCalibrationHow(context));
    }

    // 7 good replies before 10 bad ones leave the offset alone; 8 give "Marginal Connection" with the
    // average of the upper 60% of the sorted offsets (here 1..8 s: 4..8 s, so 6 s)
    @Test
    public void ntpSyncNeedsEightGoodRepliesAndAveragesTheUpperOffsets() throws Exception {
        UtilitiesMisc.settingsSetCalibrationOffset(context, 250);
        UtilitiesMisc.settingsSetCalibrationHow(context, "Manual");
        ActivityMenuCalibrate screen = openCalibrate(250);
        // Requests 0 to 6 get good replies 1 s ahead; every later request gets a client-mode reply
        // (offset -1), which UtilitiesNTP rejects. Seven good answers are expected to leave the
        // offset, the settings and the "Manual" label unchanged.
        try (FakeSntp ignored = new FakeSntp((n, request) -> reply(request, n < 7 ? 1000 : -1))) {
            screen.findViewById(R.id.buttonNTP).performClick();
            assertEquals("Poor NTP Connection, Retry", awaitSyncEnd(screen));
        }
        assertEquals(250, UtilitiesMisc.settingsGetCalibrationOffset(context));
        assertEquals(250, UtilitiesTime.timeGetCalibrationOffsetMillis());
        assertEquals("Manual", UtilitiesMisc.settingsGetCalibrationHow(context));

        // Requests 0 to 7 get offsets of 1 to 8 s. The upper five, 4 to 8 s, average (4+5+6+7+8)/5
        // = 6 s, which is the expected saved offset.
        try (FakeSntp ignored = new FakeSntp((n, request) -> reply(request, n < 8 ? (n + 1) * 1000 : -1))) {
            screen.findViewById(R.id.buttonNTP).performClick();
            assertEquals("Marginal Connection", awaitSyncEnd(screen));
        }
        long saved = UtilitiesMisc.settingsGetCalibrationOffset(context);
        assertTrue("offset " + saved, Math.abs(saved - 6000) <= 200);
        assertEquals("NTP", UtilitiesMisc.settingsGetCalibrationHow(context));
    }

    // SNTP reply validation: only a server-mode, synchronized reply echoing our transmit time counts
    @Test
    public void ntpClientRejectsBadReplies() throws Exception {
        UtilitiesNTP client = new UtilitiesNTP();
        // Nothing is listening on the port yet, so the request fails and requestTime returns
        // false.
        assertFalse("nothing on port 123", client.requestTime("127.0.0.1", 2000));
        // The .invalid top-level domain is reserved and never resolves, so the name lookup throws
        // and requestTime returns false.
        assertFalse("unknown host", client.requestTime("no-such-host.invalid", 2000));

        String[] cases = {"good", "broadcast", "client mode", "stratum 0", "not synchronized",
                "originate not echoed", "no transmit time", "short"};
        // Indexed like cases. Broadcast replies pass because UtilitiesNTP accepts mode 5 as well
        // as mode 4.
        boolean[] expected = {true, true, false, false, false, false, false, false};
        for (int i = 0; i < cases.length; i++) {
            final String kind = cases[i];
            // Each case gets its own responder, closed before the next one binds the port.
            try (FakeSntp ignored = new FakeSntp((n, request) -> badReply(request, kind))) {
                assertEquals(kind, expected[i], client.requestTime("pool.ntp.org", 2000));
            }
        }
    }

    /** Polls the screen (idling the main looper) until the NTP task shows its final report. */
    private static String awaitSyncEnd(ActivityMenuCalibrate screen) throws InterruptedException {
        // The deadline is on real time because the sync runs on a background thread with real
        // sockets; idling the looper only runs work posted to the main thread.
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(30);
        while (System.nanoTime() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            String progress = text(screen, R.id.textSyncProgress);
            // The three endings match the final reports the tests expect: "Sync Complete",
            // "Marginal Connection" and "Poor NTP Connection, Retry".
            if (progress.endsWith("Complete") || progress.endsWith("Connection") || progress.endsWith("Retry")) {
                return progress;
            }
            Thread.sleep(20);
        }
        fail("NTP sync did not end: " + text(screen, R.id.textSyncProgress));
        // fail always throws, so this line never runs, but the method still needs a return.
        return null;
    }

    /**
     * A functional interface whose open may throw IOException, which lets socket-opening lambdas
     * be passed to bindPort123.
     */
    interface Bind<T> {
        T open() throws IOException;
    }

    private static <T> T bindPort123(Bind<T> bind) throws IOException {
        try {
            return bind.open();
        } catch (BindException e) {
            throw new AssertionError("UDP port 123 on 127.0.0.1 is taken: is an NtpServer stand-in still running?", e);
        }
    }

    /** A good SNTP reply offsetMillis ahead of this machine, or (offsetMillis < 0) one in client mode. */
    private static byte[] reply(byte[] request, long offsetMillis) {
        // Byte 0 holds version 3 in bits 3 to 5 and mode 4 (server) or 3 (client), with the leap
        // bits clear; byte 1 is a non-zero stratum.
        byte[] reply = new byte[48];
        reply[0] = (byte) ((3 << 3) | (offsetMillis < 0 ? 3 : 4));
        reply[1] = 2;
        // Copies the request's transmit time (bytes 40 to 47) into the originate field (bytes 24
        // to 31), which UtilitiesNTP compares byte for byte.
        System.arraycopy(request, 40, reply, 24, 8);
        long now = System.currentTimeMillis() + offsetMillis;
        // Receive and transmit times are equal, so the reply shows no server processing time and
        // the whole offset is offsetMillis.
        UtilitiesNTP.writeTimestamp(reply, 32, now);
        UtilitiesNTP.writeTimestamp(reply, 40, now);
        return reply;
    }

    private static byte[] badReply(byte[] request, String kind) {
        // Each case starts from a good reply with no offset and breaks exactly one thing.
        // Incrementing byte 31 changes the echoed originate time; 0xC0 sets the leap bits to 3; 47
        // bytes is one byte short of a full packet.
        byte[] reply = reply(request, 0);
        switch (kind) {
            case "broadcast": reply[0] = (byte) ((3 << 3) | 5); break;
            case "client mode": reply[0] = (byte) ((3 << 3) | 3); break;
            case "stratum 0": reply[1] = 0; break;
            case "not synchronized": reply[0] |= (byte) 0xC0; break;
            case "originate not echoed": reply[31]++; break;
            case "no transmit time": java.util.Arrays.fill(reply, 40, 48, (byte) 0); break;
            case "short": return java.util.Arrays.copyOf(reply, 47);
            default: break;
        }
        return reply;
    }

    /** Answers each request on 127.0.0.1:123 with answer.apply(request number, request). */
    private static final class FakeSntp implements AutoCloseable {
        private final DatagramSocket socket;
        private final Thread thread;

        FakeSntp(BiFunction<Integer, byte[], byte[]> answer) throws IOException {
            // Binds on loopback only, on the port UtilitiesNTP sends to.
            socket = bindPort123(() -> new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), 123)));
            thread = new Thread(() -> {
                // Request counter starting at 0, passed to answer so that replies can depend on
                // the order of requests.
                int n = 0;
                while (!socket.isClosed()) {
                    try {
                        // A fresh buffer for each request, because answer receives the buffer
                        // itself.
                        DatagramPacket packet = new DatagramPacket(new byte[48], 48);
                        // The socket has no timeout, so this blocks until a request arrives or
                        // close() makes it throw; after that, isClosed ends the loop.
                        socket.receive(packet);
                        byte[] out = answer.apply(n++, packet.getData());
                        socket.send(new DatagramPacket(out, out.length, packet.getSocketAddress()));
                    } catch (IOException e) {
                        // closed
                    }
                }
            });
            // A daemon thread cannot keep the JVM alive if it is stuck.
            thread.setDaemon(true);
            thread.start();
        }

        @Override
        public void close() throws InterruptedException {
            // Closing the socket unblocks receive; join then waits at most 2 s for the thread to
            // finish.
            socket.close();
            thread.join(2000);
        }
    }
}
