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

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The WiFi trigger: ActivityMain's server on port 8080 records a finish for any TCP connection.
 * Its thread binds the port once per JVM, so the pom runs this class alone in a JVM of its own.
 */
@RunWith(RobolectricTestRunner.class)
public class WifiTriggerTest {

    private static final long OFFSET = 7_200_000L; // a calibration offset the reply must include

    // Job 21: a connection to 8080 stores a "finish" split and gets HTTP 200 with the calibrated time
    @Test
    public void connectionRecordsFinishAndRepliesWithCalibratedTime() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putLong("appSettingCalOffset", OFFSET).commit();
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();

        long deadline = System.currentTimeMillis() + 10_000;
        while (main.serverSocket == null || !main.serverSocket.isBound()) {
            assertTrue("port 8080 not bound by this JVM's ActivityMain (busy?)", System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }

        long before = System.currentTimeMillis() + OFFSET;
        String reply;
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress("127.0.0.1", 8080), 5_000);
            socket.setSoTimeout(10_000);
            InputStream in = socket.getInputStream();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            in.transferTo(bytes); // the server closes the connection after its reply
            reply = bytes.toString(StandardCharsets.UTF_8);
        }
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
        db.close();
    }
}
