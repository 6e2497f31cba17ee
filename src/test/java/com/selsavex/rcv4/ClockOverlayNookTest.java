package com.selsavex.rcv4;

import static com.selsavex.rcv4.ClockScreensTest.advance;
import static com.selsavex.rcv4.ClockScreensTest.idle;
import static com.selsavex.rcv4.ClockScreensTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.wifi.WifiManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowBuild;

import java.io.File;

/** The rain/dust overlay and NOOK mode. Native graphics, so drawn pixels can be read. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ClockOverlayNookTest {

    private Context app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("appSettingIntervalSize", "60").commit();
        UtilitiesTime.timeSetCalibrationOffsetMillis(0);
        ActivityMain.appSettingMilitaryTimeFlag = 1;
        ActivityLocation.setLocationVariables(app);
    }

    @After
    public void tearDown() {
        UtilitiesTime.timeSetCalibrationOffsetMillis(0);
        ShadowBuild.reset();
    }

    private static void beNook() {
        ShadowBuild.setManufacturer("BarnesAndNoble");
        ShadowBuild.setProduct("NOOK");
    }

    private static void touch(Activity a, int action, int x, int y) {
        long now = SystemClock.uptimeMillis();
        a.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    /** Alpha of the overlay's drawn bitmap at (x, y); 0 where nothing is marked. */
    private static int overlayAlpha(Activity a, int x, int y) {
        ImageView overlay = a.findViewById(R.id.screenOverlayForRain);
        return Color.alpha(((BitmapDrawable) overlay.getBackground()).getBitmap().getPixel(x, y));
    }

    private static int pingColor(Activity a) {
        ImageView ping = a.findViewById(R.id.nookPing);
        return ((BitmapDrawable) ping.getDrawable()).getBitmap().getPixel(0, 0);
    }

    // A 2 s press marks the spot, moving moves the mark, lifting clears it.
    @Test
    public void startLongPressMarksRainSpotMoveMovesItUpClearsIt() {
        Activity a = Robolectric.buildActivity(ActivityClockStart.class).setup().get();
        touch(a, MotionEvent.ACTION_DOWN, 100, 200);
        advance(1900);
        assertNull(a.findViewById(R.id.screenOverlayForRain).getBackground());
        advance(200);
        assertEquals(255, overlayAlpha(a, 100, 200));

        touch(a, MotionEvent.ACTION_MOVE, 200, 300);
        assertEquals(255, overlayAlpha(a, 200, 300));
        assertEquals(0, overlayAlpha(a, 100, 200));

        touch(a, MotionEvent.ACTION_UP, 200, 300);
        assertEquals(0, overlayAlpha(a, 200, 300));
    }

    // On the finish screen 2 s is not enough, 6 s is.
    @Test
    public void finishNeedsSixSecondPressForRainSpot() {
        Activity a = Robolectric.buildActivity(ActivityClockFinish.class).setup().get();
        touch(a, MotionEvent.ACTION_DOWN, 150, 420);
        advance(2100);
        assertNull(a.findViewById(R.id.screenOverlayForRain).getBackground());
        advance(4000);
        assertEquals(255, overlayAlpha(a, 150, 420));
    }

    // On a NOOK the ping pixel flips black/white every 85 ms, and stops once the clock is idle
    // or the screen is stopped.
    @Test
    public void nookPingPixelBlinksAndStopsWhenIdle() {
        beNook();
        ActivityController<ActivityClockArrival> c = Robolectric.buildActivity(ActivityClockArrival.class).setup();
        Activity a = c.get();
        // Each clock tick also flips the pixel. The screen resumes on a whole second of the app's clock,
        // which reads real time, so no tick comes in the next 170 ms of looper time unless 0.8 s of real time passes.
        int[] shown = new int[3];
        ClockScreensTest.clockStep(800, () -> {
            c.pause();
            ClockScreensTest.setCalibratedNow((System.currentTimeMillis() / 1000 + 1) * 1000);
            c.resume();
            idle();   // the ping-state broadcast that resuming sends
            shown[0] = pingColor(a);
            advance(85);
            shown[1] = pingColor(a);
            advance(85);
            shown[2] = pingColor(a);
        });
        int first = shown[0];
        assertTrue(first == Color.BLACK || first == Color.WHITE);
        assertEquals(first == Color.BLACK ? Color.WHITE : Color.BLACK, shown[1]);
        assertEquals(first, shown[2]);

        ActivityMain.gLastUserPress = System.currentTimeMillis() - 5 * 60_000;
        advance(1100);   // the next clock tick sees the idle time
        int idle = pingColor(a);
        for (int i = 0; i < 3; i++) {
            advance(85);
            assertEquals(idle, pingColor(a));
        }

        // once stopped, the screen's pixel is no longer drawn on the next clock screen's broadcasts
        c.pause().stop();
        ImageView ping = a.findViewById(R.id.nookPing);
        ping.setImageDrawable(null);
        Robolectric.buildActivity(ActivityClockArrival.class).setup();   // resuming broadcasts "ping on"
        advance(3 * 85);
        assertNull(ping.getDrawable());
    }

    // Idle over 4 minutes rounds the seconds digit down to even, over 10 minutes to 0.
    @Test
    public void nookIdleThresholdsSlowTheSecondsDigit() {
        beNook();
        Activity a = Robolectric.buildActivity(ActivityClockStart.class).setup().get();
        long[] idleSeconds = {3 * 60 + 50, 4 * 60 + 10, 9 * 60 + 50, 10 * 60 + 10};
        String[] ones = {"7", "6", "6", "0"};
        for (int i = 0; i < ones.length; i++) {
            long idle = idleSeconds[i] * 1000;
            ClockScreensTest.clockStep(950, () -> {   // seconds end in 7 for 950 ms
                long now = System.currentTimeMillis();
                ActivityMain.gLastUserPress = now - idle;
                ClockScreensTest.setCalibratedNow(now / 10_000 * 10_000 + 7_050);
                advance(2100);   // one tick picks the mode, the next one shows it
            });
            assertEquals("idle " + idleSeconds[i] + " s", ones[i], text(a, R.id.secOnes));
        }
    }

    // The main screen of a NOOK shows the WiFi state and follows it, and its CPU use.
    @Test
    public void nookMainShowsWifiStatus() {
        beNook();
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(false);
        Activity main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        assertEquals(View.VISIBLE, main.findViewById(R.id.textWiFiStatus).getVisibility());
        assertEquals("WiFi is off", text(main, R.id.textWiFiStatus));

        wifi.setWifiEnabled(true);
        advance(6100);
        assertEquals(">> WiFi IS ON <<", text(main, R.id.textWiFiStatus));
        wifi.setWifiEnabled(false);
        advance(6100);
        assertEquals("WiFi is off", text(main, R.id.textWiFiStatus));

        // each 6 s tick also reads /proc/stat for the CPU line, and leaves no file open
        int openFiles = new File("/proc/self/fd").list().length;
        advance(200 * 6000);
        assertTrue(text(main, R.id.cpuLoad), text(main, R.id.cpuLoad).startsWith("CPU "));
        assertTrue(new File("/proc/self/fd").list().length < openFiles + 100);
    }
}
