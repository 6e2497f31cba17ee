package com.selsavex.rcv4;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import stubs.RouterGpsFeed;
import stubs.UploadReceiver;

/** Upload screen (ActivityMenuUpload): posting splits to the upload server, router GPS, WiFi buttons. */
@RunWith(RobolectricTestRunner.class)
public class UploadTest {

    private final Context ctx = RuntimeEnvironment.getApplication();
    /**
     * Each of these stays null unless a test creates it, which is why tearDown checks before
     * closing.
     */
    private UploadReceiver receiver;
    private HttpServer failingServer;
    private RouterGpsFeed feed;

    @Before
    public void setUp() {
        // Committed before any activity is built, so the screen and the recorded splits both see
        // these values.
        PreferenceManager.getDefaultSharedPreferences(ctx).edit()
                .putString("appSettingIntervalSize", "60")
                .putString("appSettingLocationTask", "SS")
                .putString("appSettingLocationDay", "2")
                .putString("appSettingLocationStage", "5")
                .putString("appUploadGroupingKey", "RALLY7")
                .commit();
        // as ActivityMain does at its start: the control abbreviation each split stores
        ActivityLocation.setLocationVariables(ctx);
    }

    @After
    public void tearDown() throws IOException {
        if (null != receiver) receiver.close();
        // stop(0) shuts the server down without waiting for open exchanges.
        if (null != failingServer) failingServer.stop(0);
        if (null != feed) feed.close();
    }

    // Counts, Upload posts every waiting split with the header, marks them uploaded
    @Test
    public void uploadPostsWaitingSplitsAndMarksThemUploaded() throws Exception {
        startReceiver();
        // Three splits with different clock modes, each with its own raw and intended time for
        // comparison below.
        UtilitiesTime.timeRecordCurrentTime(ctx, "starting");
        UtilitiesTime.timeRecordCurrentTime(ctx, "arrival");
        UtilitiesTime.timeRecordCurrentTime(ctx, "finish");
        // Read before the upload, while all three are still waiting.
        List<String[]> stored = storedWaitingSplits();

        ActivityMenuUpload activity = Robolectric.buildActivity(ActivityMenuUpload.class).setup().get();
        // Counts show on two lines, waiting then total, and the button text embeds the waiting
        // count.
        assertEquals("Waiting for upload: 3\nTotal stored: 3", text(activity, R.id.recordedDataCount));
        assertEquals("Upload 3 times now", text(activity, R.id.buttonUploadNow));
        ((EditText) activity.findViewById(R.id.recordingLocation)).setText("SS5 flying finish");

        // One request carries the header and all three splits together.
        assertEquals("Server responded with OK", upload(activity));
        assertEquals(1, receiver.getUploads().size());
        Map<String, Object> header = receiver.getUploads().get(0);
        assertEquals("AndroidApp", header.get("Tool"));
        assertEquals("RALLY7", header.get("EventCode"));
        assertEquals("SS5 flying finish", header.get("Location"));
        assertEquals("5", header.get("UploadVersion"));
        assertFalse(((String) header.get("BuildDate")).isEmpty());
        List<Map<String, Object>> splits = receiver.getLastSplits();
        assertEquals(3, splits.size());
        for (int i = 0; i < 3; i++) {
            // Splits arrive in stored order, with times as HH:mm:ss.SSS in local time, formatted
            // the way clock formats them.
            assertEquals(stored.get(i)[0], splits.get(i).get("mode"));
            assertEquals("D2-SS-5", splits.get(i).get("abrv"));
            assertEquals(stored.get(i)[1], splits.get(i).get("traw"));
            assertEquals(stored.get(i)[2], splits.get(i).get("tintended"));
        }

        // After 400 ms of looper time the three uploaded splits no longer count as waiting but
        // remain stored.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(400)); // periodic screen refresh
        assertEquals("Waiting for upload: 0\nTotal stored: 3", text(activity, R.id.recordedDataCount));
        assertEquals("Zero times to upload", text(activity, R.id.buttonUploadNow));
    }

    // Typed text with quotes, a backslash or the form's & + % = reaches the server unchanged
    @Test
    public void uploadKeepsTypedTextWithQuotesAndFormCharacters() throws Exception {
        startReceiver();
        // The key holds & and +, which carry meaning in a form body and must reach the server
        // unchanged.
        PreferenceManager.getDefaultSharedPreferences(ctx).edit().putString("appUploadGroupingKey", "R&D+7").commit();
        UtilitiesTime.timeRecordCurrentTime(ctx, "finish");
        DBAdapter db = new DBAdapter(ctx).open();
        // The newest split's race number gets a double quote, so quoting in the split data is
        // checked as well.
        db.updateRaceNumber(String.valueOf(db.getLastRecordID()), "12\"B");
        db.close();
        ActivityMenuUpload activity = Robolectric.buildActivity(ActivityMenuUpload.class).setup().get();
        // The literal holds quotes, %, +, =, a backslash and &, each of which must survive the
        // trip to the receiver.
        String location = "SS5 \"Col\" 50%+1=x\\y & z";
        ((EditText) activity.findViewById(R.id.recordingLocation)).setText(location);

        assertEquals("Server responded with OK", upload(activity));
        assertEquals(location, receiver.getUploads().get(0).get("Location"));
        assertEquals("R&D+7", receiver.getUploads().get(0).get("EventCode"));
        assertEquals("12\"B", receiver.getLastSplits().get(0).get("rnum"));
    }

    // A second upload carries only the split recorded after the first one
    @Test
    public void secondUploadSendsOnlyNewSplits() throws Exception {
        startReceiver();
        UtilitiesTime.timeRecordCurrentTime(ctx, "finish");
        UtilitiesTime.timeRecordCurrentTime(ctx, "finish");
        ActivityMenuUpload activity = Robolectric.buildActivity(ActivityMenuUpload.class).setup().get();
        assertEquals("Server responded with OK", upload(activity));
        // The first upload takes both finish splits and marks them, so none is waiting when the
        // arrival is recorded.
        assertEquals(2, receiver.getLastSplits().size());

        UtilitiesTime.timeRecordCurrentTime(ctx, "arrival");
        // Only the new arrival is waiting; its raw time must match what the server receives.
        List<String[]> stored = storedWaitingSplits();
        assertEquals(1, stored.size());
        assertEquals("Server responded with OK", upload(activity));
        assertEquals(2, receiver.getUploads().size());
        List<Map<String, Object>> splits = receiver.getLastSplits();
        assertEquals(1, splits.size());
        assertEquals("arrival", splits.get(0).get("mode"));
        assertEquals(stored.get(0)[1], splits.get(0).get("traw"));
    }

    // No server, then a server answering 500: the toast tells, the splits stay waiting
    @Test
    public void failedUploadsReportAndKeepSplitsWaiting() throws Exception {
        // No receiver is started, so nothing answers on the port and the upload fails outright.
        UtilitiesTime.timeRecordCurrentTime(ctx, "finish");
        ActivityMenuUpload activity = Robolectric.buildActivity(ActivityMenuUpload.class).setup().get();

        String noServer = upload(activity);
        assertTrue(noServer, noServer.startsWith("Total failure"));
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(400));
        // The failed upload leaves the split waiting, seen after the periodic refresh.
        assertEquals("Waiting for upload: 1\nTotal stored: 1", text(activity, R.id.recordedDataCount));

        AtomicInteger requests = new AtomicInteger();
        try {
            // A bare server on UploadReceiver's path that answers every post with 500.
            failingServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 80), 0);
        } catch (IOException e) {
            throw new AssertionError("port 80 on 127.0.0.1 is taken", e);
        }
        failingServer.createContext(UploadReceiver.PATH, exchange -> {
            // The body is drained before replying, and length -1 sends the 500 with no response
            // body.
            exchange.getRequestBody().readAllBytes();
            requests.incrementAndGet();
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
        });
        failingServer.start();
        assertEquals("Upload FAILED: Response Code 500", upload(activity));
        // Exactly one request arrives, so the 500 leads to no second attempt.
        assertEquals(1, requests.get());
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(400));
        assertEquals("Waiting for upload: 1\nTotal stored: 1", text(activity, R.id.recordedDataCount));
        // The button still offers the split, since a failed post does not mark it uploaded.
        assertEquals("Upload 1 times now", text(activity, R.id.buttonUploadNow));
    }

    // A connectivity broadcast reads the router's NMEA feed; the upload carries its position
    @Test
    public void routerGpsPositionGoesIntoTheUpload() throws Exception {
        startReceiver();
        // Port 60660 and these coordinates are handed to the stub feed; the upload header is later
        // expected to carry the same coordinates.
        feed = new RouterGpsFeed(60660, -33.8688, 151.2093);
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.serverAddress = 0x0100007F; // 127.0.0.1, first octet in the lowest byte
        shadowOf((WifiManager) ctx.getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(dhcp);
        assertEquals("127.0.0.1", UtilitiesMisc.getRouterIP(ctx));
        UtilitiesTime.timeRecordCurrentTime(ctx, "finish");
        ActivityMenuUpload activity = Robolectric.buildActivity(ActivityMenuUpload.class).setup().get();

        // A connectivity broadcast with no-connectivity false sets off the GPS read; the looper is
        // idled so the receiver runs.
        Intent connected = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
        connected.putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
        ctx.sendBroadcast(connected);
        shadowOf(getMainLooper()).idle();
        // Waits until the feed has seen a connection and gpsTask has finished, so the position is
        // in place before the upload reads it.
        waitFor(() -> feed.getConnectionCount() > 0 && null != activity.gpsTask
                && AsyncTask.Status.FINISHED == activity.gpsTask.getStatus());

        assertEquals("Server responded with OK", upload(activity));
        Map<String, Object> header = receiver.getUploads().get(0);
        // Coordinates arrive as strings and are compared within 0.00005, so rounding to four
        // decimals still passes.
        assertEquals(-33.8688, Double.parseDouble((String) header.get("GPSLat")), 0.00005);
        assertEquals(151.2093, Double.parseDouble((String) header.get("GPSLon")), 0.00005);
    }

    // Network status, WiFi toggle flips WifiManager and its label, settings button
    @Test
    public void networkStatusWifiToggleAndSettings() throws Exception {
        WifiManager wifi = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("RallyNet");
        shadowOf(info).setInetAddress(InetAddress.getByName("192.168.1.23"));
        shadowOf(wifi).setConnectionInfo(info);
        // A connected WifiInfo with an SSID and address, and WiFi on, is the state the screen
        // reports first.
        wifi.setWifiEnabled(true);
        ActivityMenuUpload activity = Robolectric.buildActivity(ActivityMenuUpload.class).setup().get();
        // Status lines: WiFi state with SSID, internet connection, then the IP address, each
        // ending in a newline.
        assertEquals("WiFi: On: RallyNet\nInternet Connection: Yes\n192.168.1.23\n",
                text(activity, R.id.networkStatus));

        Button toggle = activity.findViewById(R.id.buttonToggleWifi);
        assertEquals("Turn\nWiFi Off", toggle.getText().toString());
        // The click flips WifiManager and relabels the button at once; the status text changes
        // only after the periodic refresh below.
        toggle.performClick();
        assertFalse(wifi.isWifiEnabled());
        assertEquals("Turn\nWiFi On", toggle.getText().toString());
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(400));
        // With WiFi off the SSID and IP are dropped, while Internet Connection still reads Yes.
        assertEquals("WiFi: Off\nInternet Connection: Yes\n", text(activity, R.id.networkStatus));
        toggle.performClick();
        assertTrue(wifi.isWifiEnabled());
        assertEquals("Turn\nWiFi Off", toggle.getText().toString());

        // The settings button only records an intent here; its action must open the WiFi settings
        // screen.
        activity.findViewById(R.id.buttonConfigWifi).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertNotNull(started);
        assertEquals(Settings.ACTION_WIFI_SETTINGS, started.getAction());
    }

    private void startReceiver() {
        try {
            // An IOException means port 80 is busy and is reported as a failed assertion carrying
            // the cause.
            receiver = new UploadReceiver(80);
        } catch (IOException e) {
            throw new AssertionError("port 80 on 127.0.0.1 is taken", e);
        }
    }

    /** Clicks Upload, waits for the task's toast and returns its text. */
    private static String upload(ActivityMenuUpload activity) throws InterruptedException {
        // Counting before the click keeps a toast from an earlier upload in the same test from
        // being taken for this one's.
        int toasts = ShadowToast.shownToastCount();
        activity.findViewById(R.id.buttonUploadNow).performClick();
        waitFor(() -> ShadowToast.shownToastCount() > toasts);
        return ShadowToast.getTextOfLatestToast();
    }

    /**
     * Polls for up to 15 s: each pass drains the main looper so results posted from background
     * work are delivered, checks the condition, and sleeps 20 ms; it fails the test on timeout.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            if (System.currentTimeMillis() > deadline) fail("timed out");
            Thread.sleep(20);
        }
    }

    /** {clockmode, traw, tintended} of each waiting split, formatted as the upload formats them. */
    private List<String[]> storedWaitingSplits() {
        // Opens its own adapter so the check reads the table directly, independent of the screen.
        DBAdapter db = new DBAdapter(ctx);
        db.open();
        List<String[]> rows = new ArrayList<>();
        // try-with-resources closes the cursor before the adapter is closed.
        try (Cursor c = db.getAllRawRecords()) {
            while (c.moveToNext()) {
                rows.add(new String[] {c.getString(c.getColumnIndexOrThrow("clockmode")),
                        clock(c.getLong(c.getColumnIndexOrThrow("timeraw"))),
                        clock(c.getLong(c.getColumnIndexOrThrow("timeintended")))});
            }
        }
        db.close();
        return rows;
    }

    /**
     * Formats in the default time zone with Locale.US digits: 1 h 5 min 9 s 7 ms gives
     * "01:05:09.007".
     */
    private static String clock(long millis) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(millis);
        return String.format(Locale.US, "%02d:%02d:%02d.%03d", cal.get(Calendar.HOUR_OF_DAY),
                cal.get(Calendar.MINUTE), cal.get(Calendar.SECOND), cal.get(Calendar.MILLISECOND));
    }

    private static String text(ActivityMenuUpload activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
