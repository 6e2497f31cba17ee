/*
 * Drives the race-number entry screen, the split edit screen and the two log screens under
 * Robolectric against the app's real database. Each test first writes the two preferences through
 * settings, creates splits with record, then builds a screen, clicks its views and reads the
 * stored columns back through raw. Opening a fresh DBAdapter in each helper and closing it again
 * means every assertion sees what the screen has already committed. click idles the main looper
 * after each click, so work the screen posts is finished before the test asserts anything.
 */
package com.selsavex.rcv4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Race number entry, editing a split and the split log. */
@RunWith(RobolectricTestRunner.class)
public class EditAndLogTest {

    /**
     * Shared by every helper. The count assertions expect the database to start empty in each
     * test.
     */
    private final Context ctx = RuntimeEnvironment.getApplication();

    /**
     * Keys are used exactly as the app stores them. commit writes synchronously, so both values
     * are in place before setLocationVariables runs.
     */
    private void settings(boolean numericOnly, String interval) {
        PreferenceManager.getDefaultSharedPreferences(ctx).edit()
                .putBoolean("appSettingFlagOnlyNumbericCarNumbers", numericOnly)
                .putString("appSettingIntervalSize", interval).commit();
        ActivityLocation.setLocationVariables(ctx);   // as ActivityMain does at start
    }

    /** Records a split as the clock screens do and returns its row id. */
    private long record(String mode) {
        // Records the split the same way the clock screens do. The next lines then take its id as
        // the database's last record, which holds only because nothing else inserts in between.
        UtilitiesTime.timeRecordCurrentTime(ctx, mode);
        DBAdapter db = new DBAdapter(ctx).open();
        long id = db.getLastRecordID();
        db.close();
        return id;
    }

    /**
     * Total number of split rows. The arrow and split-button tests use it to tell editing an
     * existing row apart from adding a new one.
     */
    private long count() {
        DBAdapter db = new DBAdapter(ctx).open();
        long n = db.countSplits();
        db.close();
        return n;
    }

    /** Column of the raw row: "racenumber", "timeintended" or "clockmode". */
    private String raw(long id, String column) {
        // Returns the column as a String. A race number that was never set comes back null, which
        // the tests use to show a row was left untouched. getColumnIndexOrThrow fails at once on a
        // misspelled column name.
        DBAdapter db = new DBAdapter(ctx).open();
        Cursor c = db.getRawRecord(id);
        String value = c.getString(c.getColumnIndexOrThrow(column));
        c.close();
        db.close();
        return value;
    }

    /**
     * Formats in the default time zone, as a screen running in the same JVM would. For example,
     * millis 0 under UTC gives "00:00:00".
     */
    private static String hms(long millis) {
        return new SimpleDateFormat("HH:mm:ss").format(new Date(millis));
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        // Without idling, anything the click posts to the main looper would run only after the
        // assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The row id travels as a String extra, not a long. setup runs the activity through to
     * resumed, and the controller is returned so a test can drive further lifecycle steps.
     */
    private static ActivityController<EditActivity> editScreen(long id) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), EditActivity.class)
                .putExtra("databaseKeyID", String.valueOf(id));
        return Robolectric.buildActivity(EditActivity.class, i).setup();
    }

    private static EditActivity edit(long id) {
        return editScreen(id).get();
    }

    // Keypad digits and backspace write the latest split at once; Cancel closes.
    @Test
    public void keypadWritesLatestSplitAtOnceAndCancelCloses() {
        // Two splits are made so the test can show the keypad targets only the newest one.
        settings(true, "60");
        long older = record("starting");
        long latest = record("starting");
        EditSetNumberActivity a = Robolectric.buildActivity(EditSetNumberActivity.class).setup().get();
        // This screen shows the intended time to the second only, with no milliseconds part.
        assertEquals(hms(Long.parseLong(raw(latest, "timeintended"))), text(a, R.id.timeIntended));

        click(a, R.id.backspace);   // on the empty field: stays empty, "" stored
        assertEquals("", text(a, R.id.editRaceNumber));
        assertEquals("", raw(latest, "racenumber"));
        click(a, R.id.b1);
        // Each key press is stored at once, with no Save needed.
        assertEquals("1", raw(latest, "racenumber"));
        click(a, R.id.b2);
        assertEquals("12", raw(latest, "racenumber"));
        click(a, R.id.backspace);
        assertEquals("1", text(a, R.id.editRaceNumber));
        assertEquals("1", raw(latest, "racenumber"));
        // The earlier split keeps its null number.
        assertNull(raw(older, "racenumber"));

        // Cancel closes the screen but does not undo what the keys already wrote.
        click(a, R.id.editButtonCancel);
        assertTrue(a.isFinishing());
        assertEquals("1", raw(latest, "racenumber"));
    }

    // With numeric-only off the keypad is gone; Save and IME Done store the typed text.
    @Test
    public void freeTextModeHidesKeypadAndSaveOrDoneStores() {
        // With numeric-only off, the keypad buttons are GONE, so the field is typed into directly.
        settings(false, "60");
        long id = record("arrival");
        EditSetNumberActivity a = Robolectric.buildActivity(EditSetNumberActivity.class).setup().get();
        assertEquals(View.GONE, a.findViewById(R.id.b1).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.backspace).getVisibility());
        ((EditText) a.findViewById(R.id.editRaceNumber)).setText("A7");
        click(a, R.id.editButtonSave);
        assertTrue(a.isFinishing());
        assertEquals("A7", raw(id, "racenumber"));

        // A second instance opens on the same latest split and is prefilled with its stored
        // number.
        a = Robolectric.buildActivity(EditSetNumberActivity.class).setup().get();
        EditText field = a.findViewById(R.id.editRaceNumber);
        assertEquals("A7", field.getText().toString());
        field.setText("B8");
        // The IME Done action stores and closes just as Save does.
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertTrue(a.isFinishing());
        assertEquals("B8", raw(id, "racenumber"));
    }

    // EditActivity shows the chosen split, its keypad writes that split (not the latest),
    // Save stores the field.
    @Test
    public void editShowsSplitAndStoresNumberOnThatRow() {
        settings(true, "60");
        long id = record("arrival");
        long latest = record("arrival");
        // Read back before the screen opens, so the display can be checked against the stored
        // value.
        long intended = Long.parseLong(raw(id, "timeintended"));
        EditActivity a = edit(id);
        // This screen adds milliseconds. For example, intended ending in 1234 gives ".234", and
        // ending in 5 gives ".005".
        assertEquals(hms(intended) + String.format(".%03d", intended % 1000), text(a, R.id.timeIntended));
        assertEquals("Type: arrival", text(a, R.id.clockMode));

        // The keypad writes the row passed in the intent, not the latest split.
        click(a, R.id.b4);
        click(a, R.id.b2);
        assertEquals("42", raw(id, "racenumber"));
        assertNull(raw(latest, "racenumber"));
        ((EditText) a.findViewById(R.id.editRaceNumber)).setText("420");
        click(a, R.id.editButtonSave);
        assertTrue(a.isFinishing());
        assertEquals("420", raw(id, "racenumber"));
        assertNull(raw(latest, "racenumber"));
    }

    // After leaving the edit screen and coming back, its keys still write the split.
    @Test
    public void editKeysStillStoreAfterLeavingAndReturning() {
        settings(true, "60");
        long id = record("arrival");
        ActivityController<EditActivity> screen = editScreen(id);
        // Puts the screen through a full leave-and-return before any key is pressed.
        screen.pause().stop().restart().resume();
        click(screen.get(), R.id.b4);
        assertEquals("4", raw(id, "racenumber"));
    }

    // A non-finish split's arrows move its intended time by exactly one interval.
    @Test
    public void arrowsShiftIntendedTimeByOneInterval() {
        // An interval of "30" means each arrow step is 30000 ms.
        settings(true, "30");
        long id = record("starting");
        long intended = Long.parseLong(raw(id, "timeintended"));
        EditActivity a = edit(id);
        assertEquals(View.VISIBLE, a.findViewById(R.id.imageButtonUp).getVisibility());
        // The split button is hidden on a non-finish split.
        assertEquals(View.INVISIBLE, a.findViewById(R.id.buttonSplit).getVisibility());

        click(a, R.id.imageButtonUp);
        assertEquals(intended + 30000, Long.parseLong(raw(id, "timeintended")));
        // The expected ".000" holds only if the recorded starting split's intended time falls on a
        // whole second.
        assertEquals(hms(intended + 30000) + ".000", text(a, R.id.timeIntended));
        click(a, R.id.imageButtonDn);
        click(a, R.id.imageButtonDn);
        // One up and two downs leave the time at intended minus one step: +30000 − 30000 − 30000.
        assertEquals(intended - 30000, Long.parseLong(raw(id, "timeintended")));
        // The arrows rewrite the existing row and never add one.
        assertEquals(1, count());
    }

    // A finish split hides the arrows and its split button records another finish.
    @Test
    public void finishSplitHidesArrowsAndSplitButtonRecordsFinish() {
        settings(true, "60");
        long id = record("finish");
        EditActivity a = edit(id);
        assertEquals(View.INVISIBLE, a.findViewById(R.id.imageButtonUp).getVisibility());
        assertEquals(View.INVISIBLE, a.findViewById(R.id.imageButtonDn).getVisibility());
        View split = a.findViewById(R.id.buttonSplit);
        assertEquals(View.VISIBLE, split.getVisibility());
        // The tap is sent as raw touch events, a down and then an up 50 ms later, rather than
        // through performClick.
        long t = SystemClock.uptimeMillis();
        split.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        split.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 5, 5, 0));
        shadowOf(Looper.getMainLooper()).idle();
        // One recorded split plus the one added by the button.
        assertEquals(2, count());
        DBAdapter db = new DBAdapter(ctx).open();
        long latest = db.getLastRecordID();
        db.close();
        // The new row has a higher id than the split being edited.
        assertTrue(latest > id);
        assertEquals("finish", raw(latest, "clockmode"));
    }

    // The log lists all splits newest first; a row tap opens EditActivity for that row;
    // the return button closes the log.
    @Test
    public void logViewerListsNewestFirstAndRowOpensEdit() throws Exception {
        settings(true, "60");
        long first = record("starting");
        long second = record("finish");
        DBAdapter db = new DBAdapter(ctx).open();
        // Race numbers are set so each row's number can be checked.
        db.updateRaceNumber(String.valueOf(first), "11");
        db.updateRaceNumber(String.valueOf(second), "22");
        db.close();

        ActivityLogViewer3 a = Robolectric.buildActivity(ActivityLogViewer3.class).setup().get();
        ListView list = a.findViewById(android.R.id.list);
        // Rows may arrive after setup, so the test sleeps and idles for up to 10 s until two
        // children exist. If time runs out, the next assertion reports the real count.
        long deadline = System.currentTimeMillis() + 10000;
        while (list.getChildCount() < 2 && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(2, list.getChildCount());
        // Newest first: the second split is at position 0.
        checkRows(list, second, first);

        // Position 1 is the older split, so its id must be the one passed on.
        list.performItemClick(list.getChildAt(1), 1, list.getItemIdAtPosition(1));
        Intent started = shadowOf(a).getNextStartedActivity();
        assertEquals(EditActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(String.valueOf(first), started.getStringExtra("databaseKeyID"));

        click(a, R.id.buttonReturnFromLog);
        assertTrue(a.isFinishing());
    }

    // LogViewActivity shows the same list straight from DBAdapter; its rows open EditActivity.
    @Test
    public void logViewActivityListsFromDatabaseAndRowOpensEdit() {
        settings(true, "60");
        long first = record("arrival");
        long second = record("starting");
        DBAdapter db = new DBAdapter(ctx).open();
        db.updateRaceNumber(String.valueOf(first), "11");
        db.updateRaceNumber(String.valueOf(second), "22");
        db.close();

        LogViewActivity a = Robolectric.buildActivity(LogViewActivity.class).setup().get();
        // A single idle is enough here; no polling is needed.
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = a.findViewById(R.id.listView1);
        assertEquals(2, list.getChildCount());
        checkRows(list, second, first);

        // Position 0 is the newest split.
        list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
        Intent started = shadowOf(a).getNextStartedActivity();
        assertEquals(EditActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(String.valueOf(second), started.getStringExtra("databaseKeyID"));

        click(a, R.id.buttonReturnFromLog);
        assertTrue(a.isFinishing());
    }

    /** Rows show number, HH:MM:SS and ".mmm" of the intended time, in the given id order. */
    private void checkRows(ListView list, long... ids) {
        // ids are given in display order. The list's item id at each position must equal the
        // database row id, which is what the item clicks pass on to EditActivity.
        for (int i = 0; i < ids.length; i++) {
            long intended = Long.parseLong(raw(ids[i], "timeintended"));
            View row = list.getChildAt(i);
            assertEquals(raw(ids[i], "racenumber"), text(row, R.id.fieldCarNumber));
            assertEquals(hms(intended), text(row, R.id.fieldTime));
            assertEquals(String.format(".%03d", intended % 1000), text(row, R.id.fieldMillis));
            assertEquals(ids[i], list.getItemIdAtPosition(i));
        }
    }
}
