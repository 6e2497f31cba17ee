package com.selsavex.rcv4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The WiFi trigger: ActivityMain's server on port 8080 records a finish for any TCP connection.
 * The port stays bound until that screen is destroyed, so the pom runs this class in a JVM of its own.
 */
@RunWith(RobolectricTestRunner.class)
public class WifiTriggerTest {

    private static final long OFFSET = 7_200_000L; // a calibration offset the reply must include

    // A connection to 8080 stores a "finish" split and gets HTTP 200 with the calibrated time
    @Test
    public void connectionRecordsFinishAndRepliesWithCalibratedTime() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putLong("appSettingCalOffset", OFFSET).commit();
        ActivityController<ActivityMain> screen = Robolectric.buildActivity(ActivityMain.class).setup();
        ActivityMain main = screen.get();
        awaitBound(main);

        long before = System.currentTimeMillis() + OFFSET;
        String reply = trigger();
        long after = System.currentTimeMillis() + OFFSET;

        assertTrue(reply, reply.startsWith("HTTP/1.1 200 OK\r\n"));
        Matcher body = Pattern.compile("<body>(\\d+)</body>").matcher(reply);
        assertTrue(reply, body.find());
        long replied = Long.parseLong(body.group(1));
        assertTrue(replied + " not in [" + before + ", " + after + "]", replied >= before && replied <= after);

        DBAdapter db = new DBAdapter(main).open();
        Cursor c = db.getAllRawRecords();
        assertEquals(1, c.getCount());
        assertTrue(c.moveToFirst());
        assertEquals("finish", c.getString(c.getColumnIndexOrThrow("clockmode")));
        long timeraw = c.getLong(c.getColumnIndexOrThrow("timeraw"));
        assertTrue(timeraw + " not calibrated", timeraw >= before && timeraw <= replied);
        c.close();

        // closing the main screen frees the port, and the next main screen serves the trigger
        screen.pause().stop().destroy();
        ActivityMain again = Robolectric.buildActivity(ActivityMain.class).setup().get();
        awaitBound(again);
        assertTrue(trigger().startsWith("HTTP/1.1 200 OK\r\n"));
        assertEquals(2, db.countSplits());
        db.close();
    }

    private static void awaitBound(ActivityMain main) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10_000;
        while (main.serverSocket == null || !main.serverSocket.isBound()) {
            assertTrue("port 8080 not bound by this ActivityMain (busy?)", System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    private static String trigger() throws Exception {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress("127.0.0.1", 8080), 5_000);
            socket.setSoTimeout(10_000);
            InputStream in = socket.getInputStream();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            in.transferTo(bytes); // the server closes the connection after its reply
            return bytes.toString(StandardCharsets.UTF_8);
        }
    }
}
