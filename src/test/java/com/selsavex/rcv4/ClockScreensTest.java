/*
 * Drives the start, arrival, finish and official clock screens under Robolectric and checks the
 * digits they show, the splits stored through DBAdapter and the next activity they start. The
 * looper runs on virtual time, while the app reads the real clock plus the calibration offset. So
 * tests place the app's clock with setCalibratedNow, advance the looper to let clock ticks run,
 * and wrap timing-sensitive steps in clockStep, which repeats a step if too much real time passed.
 * setUp and tearDown reset the static offset and fix a 60 s interval. The static helpers are also
 * imported by ClockOverlayNookTest.
 */
package com.selsavex.rcv4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.widget.CursorAdapter;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.Locale;
import java.util.function.BooleanSupplier;

/** The start, arrival, finish and official clock screens. */
@RunWith(RobolectricTestRunner.class)
public class ClockScreensTest {

    private Context app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The slot arithmetic in the tests, such as % 60_000, assumes this 60 s interval.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("appSettingIntervalSize", "60").commit();
        // With a zero offset the app's clock equals the real clock until a test moves it.
        UtilitiesTime.timeSetCalibrationOffsetMillis(0);
        ActivityMain.appSettingMilitaryTimeFlag = 1;
        ActivityLocation.setLocationVariables(app);
    }

    @After
    public void tearDown() {
        // The offset is static and outlives the test, so it is reset for whichever test runs next.
        UtilitiesTime.timeSetCalibrationOffsetMillis(0);
    }

    static void idle() {
        // Runs only the main-looper tasks already due, without moving virtual time.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void advance(long millis) {
        // Moves virtual time forward by millis and runs every task that comes due, including clock
        // ticks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static String hhmmss(long millis) {
        return new SimpleDateFormat("HH:mm:ss", Locale.US).format(new Date(millis));
    }

    /** Moves the app's calibrated clock so that it reads {@code target} now. */
    static void setCalibratedNow(long target) {
        // The offset is target minus real now, so the app's clock then keeps running from target.
        // For example, a target of 12:00:07.050 set at 12:00:03.000 gives an offset of 4050.
        UtilitiesTime.timeSetCalibrationOffsetMillis(target - System.currentTimeMillis());
    }

    /**
     * Runs {@code step}, which sets the calibrated clock and advances the looper. The looper's clock is
     * virtual but the app reads real time, so the step is done again, at most five times, whenever
     * {@code windowMillis} or more of real time passed during it (a pause of this JVM).
     */
    static void clockStep(long windowMillis, Runnable step) {
        // If a step takes windowMillis or more, the values it read may belong to a different
        // second than the one it set up, so the step is run again.
        for (int attempt = 0; attempt < 5; attempt++) {
            long start = System.currentTimeMillis();
            step.run();
            if (System.currentTimeMillis() - start < windowMillis) {
                return;
            }
        }
        fail("five tries each took " + windowMillis + " ms or more of real time");
    }

    /** timeraw and timeintended of the newest split, after checking its clock mode. */
    private long[] latestSplit(String mode) {
        DBAdapter db = new DBAdapter(app).open();
        // Reads the newest split and checks its clockmode before returning its raw and intended
        // times.
        Cursor c = db.getLatestSplitRaw();
        assertNotNull("no split stored", c);
        long[] split = {c.getLong(c.getColumnIndexOrThrow("timeraw")),
                c.getLong(c.getColumnIndexOrThrow("timeintended"))};
        assertEquals(mode, c.getString(c.getColumnIndexOrThrow("clockmode")));
        c.close();
        db.close();
        return split;
    }

    private long lastId() {
        DBAdapter db = new DBAdapter(app).open();
        long id = db.getLastRecordID();
        db.close();
        return id;
    }

    private static void pollUntil(String what, BooleanSupplier condition) throws InterruptedException {
        // The deadline is in real time, because the list loads off the main thread; the sleep
        // gives that load time to finish between idles.
        long deadline = System.currentTimeMillis() + 10_000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > deadline) {
                fail("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }

    private static void assertOpened(Activity a, Class<?> screen) {
        // getNextStartedActivity removes the intent it returns, so each call checks the next
        // launch in order.
        assertEquals(screen.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    // The split button stores a "starting" split on the next slot, lists it, opens number entry.
    @Test
    public void startSplitButtonStoresNextSlotListsItAndOpensNumberEntry() {
        ActivityClockStart a = Robolectric.buildActivity(ActivityClockStart.class).setup().get();
        a.findViewById(R.id.buttonSplit).performClick();
        idle();

        long[] split = latestSplit("starting");
        // A start split rounds up to the next minute slot: a raw time of 12:00:37.5 gives
        // 12:01:00, and a raw time exactly on a slot still moves one slot on.
        assertEquals(split[0] - split[0] % 60_000 + 60_000, split[1]);
        assertOpened(a, EditSetNumberActivity.class);
        // Until a number is entered, the first status line shows the slot time followed by "#
        // ???".
        assertEquals(hhmmss(split[1]) + " # ???", text(a, R.id.statusArea).split("\n")[0]);
        assertEquals(hhmmss(split[1]), text(a, R.id.mostRecentArea));
    }

    // The two hardware keys record a split like the button.
    @Test
    public void startHardwareKeysRecordSplits() {
        ActivityClockStart a = Robolectric.buildActivity(ActivityClockStart.class).setup().get();
        long before = lastId();
        // Each of the two keys records a split and opens number entry, so the record id goes up by
        // exactly 2.
        for (int key : new int[] {KeyEvent.KEYCODE_PICTSYMBOLS, KeyEvent.KEYCODE_SWITCH_CHARSET}) {
            a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
            assertOpened(a, EditSetNumberActivity.class);
        }
        assertEquals(before + 2, lastId());
        latestSplit("starting");
    }

    // A split in the future makes the clock count down, show GO, then return to the time of day.
    @Test
    public void startCountdownShowsSecondsLeftThenGoThenTimeOfDay() {
        ActivityController<ActivityClockStart> c = Robolectric.buildActivity(ActivityClockStart.class).setup();
        ActivityClockStart a = c.get();
        a.findViewById(R.id.buttonSplit).performClick();
        idle();
        long zero = latestSplit("starting")[1];

        // back from number entry about 12.7 s before the launch slot, then 0.3 s before it.
        // "GO" stays until 2 s past the slot, so both are read within 2.3 s of real time.
        String[] shown = new String[5];
        clockStep(2300, () -> {
            c.pause();
            // The offset is changed while paused and the clock resumes about 12.7 s before the
            // slot. After 1.1 s about 11.6 s are left, so the hour and minute fields are blank and
            // the tens digit reads 1.
            setCalibratedNow(zero - 12_700);
            c.resume();
            advance(1100);
            shown[0] = text(a, R.id.hhView);
            shown[1] = text(a, R.id.mmView);
            shown[2] = text(a, R.id.secTens);

            // This is 0.3 s before the slot; after 1.1 s the clock is 0.8 s past it, inside the
            // window where GO shows.
            setCalibratedNow(zero - 300);
            advance(1100);
            shown[3] = text(a, R.id.secTens);
            shown[4] = text(a, R.id.secOnes);
        });
        assertEquals("", shown[0]);
        assertEquals("", shown[1]);
        assertEquals("1", shown[2]);
        assertEquals("G", shown[3]);
        assertEquals("O", shown[4]);

        // 2.5 s past the slot is beyond the 2 s GO window, so after two ticks the clock shows the
        // time of day in all four fields.
        setCalibratedNow(zero + 2500);
        advance(2100);
        assertTrue(text(a, R.id.hhView), text(a, R.id.hhView).matches("\\d\\d"));
        assertTrue(text(a, R.id.mmView).matches("\\d\\d"));
        assertTrue(text(a, R.id.secTens).matches("\\d"));
        assertTrue(text(a, R.id.secOnes).matches("\\d"));
    }

    // Arrival floors to the interval slot, start rounds up to the next one.
    @Test
    public void intendedTimeFloorsArrivalAndRoundsStartUpToTheIntervalSlot() {
        // With slot a multiple of 60 s, arrival floors slot + 1 and slot + 30.001 s down to slot.
        // Start moves slot itself up to slot + 60 s and slot - 1 up to slot. Finish keeps the raw
        // time.
        long slot = 1_700_000_040_000L;   // a multiple of 60 s (and of 30 s)
        long half = slot + 30_000;        // a 30 s slot only
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("appSettingIntervalSize", "60").commit();
        assertEquals(slot, UtilitiesTime.timeCalculateIntendedTime(app, slot, "arrival"));
        assertEquals(slot, UtilitiesTime.timeCalculateIntendedTime(app, slot + 1, "arrival"));
        assertEquals(slot, UtilitiesTime.timeCalculateIntendedTime(app, half + 1, "arrival"));
        assertEquals(slot + 60_000, UtilitiesTime.timeCalculateIntendedTime(app, slot, "starting"));
        assertEquals(slot, UtilitiesTime.timeCalculateIntendedTime(app, slot - 1, "starting"));
        assertEquals(slot + 60_000, UtilitiesTime.timeCalculateIntendedTime(app, half + 1, "starting"));
        assertEquals(slot + 1, UtilitiesTime.timeCalculateIntendedTime(app, slot + 1, "finish"));

        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("appSettingIntervalSize", "30").commit();
        assertEquals(half, UtilitiesTime.timeCalculateIntendedTime(app, half, "arrival"));
        assertEquals(half, UtilitiesTime.timeCalculateIntendedTime(app, half + 1, "arrival"));
        // With 30 s slots, half - 1 floors to half - 30 s, which is slot; starting at half moves
        // to half + 30 s.
        assertEquals(half - 30_000, UtilitiesTime.timeCalculateIntendedTime(app, half - 1, "arrival"));
        assertEquals(half + 30_000, UtilitiesTime.timeCalculateIntendedTime(app, half, "starting"));
        assertEquals(half + 30_000, UtilitiesTime.timeCalculateIntendedTime(app, half + 1, "starting"));
        assertEquals(half, UtilitiesTime.timeCalculateIntendedTime(app, half - 1, "starting"));
    }

    // Arrival split floored to the slot; +/- shift it by one interval; check-in time on the button.
    @Test
    public void arrivalSplitFloorsToSlotAndPlusMinusShiftByOneInterval() {
        ActivityClockArrival a = Robolectric.buildActivity(ActivityClockArrival.class).setup().get();
        // The shift persists between splits: one Up click in the second pass gives +1, and two
        // Down clicks in the third pass go from +1 through 0 to -1.
        long[] shifts = {0, 60_000, -60_000};
        for (long shift : shifts) {
            long before = System.currentTimeMillis();
            if (shift > 0) {
                a.findViewById(R.id.imageButtonUp).performClick();
            } else if (shift < 0) {
                a.findViewById(R.id.imageButtonDn).performClick();
                a.findViewById(R.id.imageButtonDn).performClick();
            }
            String button = text(a, R.id.buttonSplit);
            a.findViewById(R.id.buttonSplit).performClick();
            long after = System.currentTimeMillis();
            idle();

            long[] split = latestSplit("arrival");
            // The raw time is the real clock at the click plus the shift, so it must fall between
            // the before and after readings once the shift is removed.
            assertTrue("raw shifted by " + shift, split[0] - shift >= before && split[0] - shift <= after);
            assertEquals(split[0] - split[0] % 60_000, split[1]);
            assertOpened(a, EditSetNumberActivity.class);
            assertEquals(hhmmss(split[1]) + " # ???", text(a, R.id.statusArea).split("\n")[0]);
            if (shift != 0) {
                assertTrue(button, button.startsWith("Check-in\n"));
                assertTrue(button, button.contains(shift > 0 ? " (+1)" : " (-1)"));
                // The eight characters after "Check-in\n" are the shifted time floored to the
                // minute. Either the before or the after reading is accepted, because the minute
                // may turn during the click.
                String at = button.substring("Check-in\n".length(), "Check-in\n".length() + 8);
                assertTrue(button, at.equals(hhmmss(before + shift - (before + shift) % 60_000))
                        || at.equals(hhmmss(after + shift - (after + shift) % 60_000)));
            }
        }
    }

    private static ListView finishList(Activity a) {
        return (ListView) a.findViewById(android.R.id.list);
    }

    // Touch-down on the split button records a "finish" split and the finish list shows it.
    @Test
    public void finishTouchDownRecordsSplitAndListRefreshes() throws InterruptedException {
        ActivityClockFinish a = Robolectric.buildActivity(ActivityClockFinish.class).setup().get();
        long before = lastId();
        ListView list = finishList(a);
        // The adapter and its cursor arrive asynchronously, so the test waits for both before
        // counting rows.
        pollUntil("first load", () -> list.getAdapter() != null
                && ((CursorAdapter) list.getAdapter()).getCursor() != null);
        // The list is expected to hold as many rows as the last record id.
        assertEquals(before, list.getAdapter().getCount());

        long now = SystemClock.uptimeMillis();
        // Only a down event is sent; the split is expected to be stored on that down alone.
        a.findViewById(R.id.buttonSplit).dispatchTouchEvent(
                MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        assertEquals(before + 1, lastId());
        latestSplit("finish");
        pollUntil("reload", () -> list.getAdapter().getCount() == before + 1);
        // The newest split is expected at the top of the list.
        assertEquals(before + 1, list.getAdapter().getItemId(0));
    }

    // Keys 66, 94, 95 and 47 on the ticking clock each record a finish split.
    @Test
    public void finishKeysRecordSplits() {
        ActivityClockFinish a = Robolectric.buildActivity(ActivityClockFinish.class).setup().get();
        // These are KEYCODE_ENTER, KEYCODE_PICTSYMBOLS, KEYCODE_SWITCH_CHARSET and KEYCODE_S.
        for (int key : new int[] {66, 94, 95, 47}) {
            long before = lastId();
            a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
            assertEquals("key " + key, before + 1, lastId());
            latestSplit("finish");
        }
    }

    // The power-mode button cycles High -> Medium (2) -> Low (10) -> High and the seconds digit follows.
    @Test
    public void officialPowerModeButtonCyclesAndRoundsTheSecondsDigit() {
        ActivityClockOfficial a = Robolectric.buildActivity(ActivityClockOfficial.class).setup().get();
        String[] labels = {"High Power Mode", "Medium Power Mode (2)", "Low Power Mode (10)", "High Power Mode"};
        // With the seconds at x7, High shows 7, Medium rounds down to the even 6 and Low rounds
        // down to a multiple of 10, giving 0.
        String[] ones = {"7", "6", "0", "7"};
        for (int i = 0; i < labels.length; i++) {
            if (i > 0) {
                a.findViewById(R.id.buttonPowerMode).performClick();
            }
            assertEquals(labels[i], text(a, R.id.buttonPowerMode));
            clockStep(950, () -> {   // seconds end in 7 for 950 ms
                // Sets the app's clock to 7.050 s into its current 10 s block, so the ones digit
                // stays 7 for the next 950 ms, which is the clockStep window.
                setCalibratedNow(System.currentTimeMillis() / 10_000 * 10_000 + 7_050);
                advance(1100);
            });
            assertEquals(labels[i], ones[i], text(a, R.id.secOnes));
        }
    }
}
