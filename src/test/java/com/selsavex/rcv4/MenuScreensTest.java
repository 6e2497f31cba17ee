/*
 * Drives the control-location, erase, settings and about screens under Robolectric and checks what
 * each one shows and stores. All tests share the application's default SharedPreferences through
 * prefs. saveLocation writes the four location keys that ActivityLocation and its static helpers
 * read, so it runs before an activity is built whose restored values are asserted. Spinner
 * selections and preference changes post their work to the main looper, so select and idle drain
 * that looper before any assertion on saved values, visibility or summaries. The erase test seeds
 * splits through DBAdapter and reopens the same adapter afterwards to count the rows left.
 */
package com.selsavex.rcv4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

/** The menu screens: control location, manage/erase, settings and about. */
@RunWith(RobolectricTestRunner.class)
public class MenuScreensTest {

    /**
     * Milliseconds in one day (24 × 60 × 60 × 1000 = 86,400,000), kept as a long and used to
     * back-date seeded splits.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Activities read this same store, so values committed here before setup are the ones they
     * restore.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

    /**
     * Runs the tasks queued on the main looper, so posted work such as a Spinner's selection
     * listener has happened before the next assertion.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Spinner reports a new selection to its listener through a posted message rather than inside
     * setSelection, hence the idle after it.
     */
    private static void select(Spinner spinner, int position) {
        spinner.setSelection(position);
        idle();
    }

    /**
     * Uses commit rather than apply, which writes synchronously, so the values are in place before
     * any activity or ActivityLocation.setLocationVariables reads them.
     */
    private void saveLocation(String task, String day, String stage, String service) {
        prefs.edit().putString("appSettingLocationTask", task).putString("appSettingLocationDay", day)
                .putString("appSettingLocationStage", stage)
                .putString("appSettingLocationService", service).commit();
    }

    // Main Location button -> ActivityLocation; choices saved, rows hidden per task, main button shows D2-SS-5
    @Test
    public void locationChoicesAreSavedAndShownOnTheMainButton() {
        // Day, stage and service start at 1, so each later stored value the test checks comes from
        // a spinner selection and not from the seed.
        saveLocation("SA", "1", "1", "1");
        ActivityController<ActivityMain> mainController = Robolectric.buildActivity(ActivityMain.class).setup();
        ActivityMain main = mainController.get();
        main.findViewById(R.id.buttonLocation).performClick();
        // In Robolectric the click does not start ActivityLocation; it only records the intent,
        // which the test then uses to build the activity itself.
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(ActivityLocation.class.getName(), next.getComponent().getClassName());
        // Main is taken to stopped so the later restart walks it back through start and resume,
        // where the button label is expected to change.
        mainController.pause().stop();

        ActivityLocation location = Robolectric.buildActivity(ActivityLocation.class, next).setup().get();
        idle();
        Spinner task = location.findViewById(R.id.spinner1);
        Spinner stage = location.findViewById(R.id.spinner3);
        Spinner service = location.findViewById(R.id.spinner4);

        select(task, 4); // Rally Finish (RF): neither stage nor service
        assertEquals("RF", prefs.getString("appSettingLocationTask", null));
        // INVISIBLE rather than GONE is expected, so hidden rows keep their space in the layout.
        assertEquals(View.INVISIBLE, stage.getVisibility());
        assertEquals(View.INVISIBLE, service.getVisibility());
        assertEquals(View.INVISIBLE, location.findViewById(R.id.instructions3).getVisibility());
        assertEquals(View.INVISIBLE, location.findViewById(R.id.instructions4).getVisibility());

        select(task, 5); // Service In (SI): service only
        assertEquals(View.INVISIBLE, stage.getVisibility());
        assertEquals(View.VISIBLE, service.getVisibility());
        assertEquals(View.VISIBLE, location.findViewById(R.id.instructions4).getVisibility());
        select(service, 2);
        // The stored value is the position plus one: service position 2 gives "3", as day position
        // 1 gives "2" and stage position 4 gives "5" below.
        assertEquals("3", prefs.getString("appSettingLocationService", null));

        select(task, 1); // Stage Start (SS): stage only
        assertEquals(View.VISIBLE, stage.getVisibility());
        assertEquals(View.INVISIBLE, service.getVisibility());
        select((Spinner) location.findViewById(R.id.spinner2), 1);
        select(stage, 4);
        assertEquals("SS", prefs.getString("appSettingLocationTask", null));
        assertEquals("2", prefs.getString("appSettingLocationDay", null));
        assertEquals("5", prefs.getString("appSettingLocationStage", null));

        // Back finishes the location screen; main is then brought back by hand through restart,
        // start and resume.
        location.findViewById(R.id.buttonBack).performClick();
        assertTrue(location.isFinishing());
        mainController.restart().start().resume();
        idle();
        // The label is "Location", a newline, then D<day>-<task>-<stage> built from the saved "2",
        // "SS" and "5".
        assertEquals("Location\nD2-SS-5", ((Button) main.findViewById(R.id.buttonLocation)).getText().toString());
    }

    // A saved task is restored on opening, with its rows shown or hidden
    @Test
    public void savedTaskIsRestoredWithItsRows() {
        saveLocation("RI", "3", "1", "4");
        ActivityLocation location = Robolectric.buildActivity(ActivityLocation.class).setup().get();
        idle();
        // Restoring inverts the plus-one rule: saved day "3" and service "4" come back as
        // positions 2 and 3, and task "RI" sits at position 7.
        assertEquals(7, ((Spinner) location.findViewById(R.id.spinner1)).getSelectedItemPosition());
        assertEquals(2, ((Spinner) location.findViewById(R.id.spinner2)).getSelectedItemPosition());
        assertEquals(3, ((Spinner) location.findViewById(R.id.spinner4)).getSelectedItemPosition());
        // For RI only the service row shows after restore, with no selection made in the test.
        assertEquals(View.INVISIBLE, location.findViewById(R.id.spinner3).getVisibility());
        assertEquals(View.VISIBLE, location.findViewById(R.id.spinner4).getVisibility());
    }

    /**
     * Checks the abbreviation with no activity: the static setLocationVariables loads the saved
     * keys, and the static getLocationAbbreviation formats them.
     */
    @Test
    public void locationAbbreviationPerTaskGroup() {
        // Each row is task, day, stage, service, expected. SS and SF append the stage (no padding,
        // so 12 stays "12"), RF and RS append nothing, SI and RO append the service, and an empty
        // task gives "unknown".
        String[][] cases = {
                {"SS", "2", "5", "7", "D2-SS-5"},
                {"SF", "1", "12", "7", "D1-SF-12"},
                {"RF", "1", "5", "7", "D1-RF"},
                {"RS", "4", "5", "7", "D4-RS"},
                {"SI", "1", "5", "3", "D1-SI-3"},
                {"RO", "2", "5", "9", "D2-RO-9"},
                {"", "1", "1", "1", "unknown"},
        };
        for (String[] c : cases) {
            saveLocation(c[0], c[1], c[2], c[3]);
            ActivityLocation.setLocationVariables(context);
            // The task code is the assertion message, so a failing row names itself.
            assertEquals(c[0], c[4], ActivityLocation.getLocationAbbreviation());
        }
    }

    // Counts of old and all splits; delete old; delete all only with the right password
    @Test
    public void eraseScreenCountsAndDeletesSplits() {
        // Splits are seeded 6 days old, 4 days old and now; against the 5-day cut-off only the
        // first counts as old.
        long now = System.currentTimeMillis();
        DBAdapter db = new DBAdapter(context).open();
        db.insertRecord(now - 6 * DAY, 0, now - 6 * DAY, "D1-SS-1", "", "starting");
        db.insertRecord(now - 4 * DAY, 0, now - 4 * DAY, "D1-SS-1", "", "starting");
        db.insertRecord(now, 0, now, "D1-SS-1", "", "finish");
        db.close();

        ActivityMenuErase erase = Robolectric.buildActivity(ActivityMenuErase.class).setup().get();
        TextView status1 = erase.findViewById(R.id.status1);
        TextView status2 = erase.findViewById(R.id.status2);
        assertEquals("Splits older than 5 days: 1", status1.getText().toString());
        assertEquals("Total count of all splits: 3", status2.getText().toString());

        // Delete removes only the 6-day-old split; the 4-day-old one stays, so the total falls
        // from 3 to 2.
        erase.findViewById(R.id.buttonDelete).performClick();
        assertEquals("Splits older than 5 days: 0", status1.getText().toString());
        assertEquals("Total count of all splits: 2", status2.getText().toString());

        EditText password = erase.findViewById(R.id.deleteMegaPassword);
        password.setText("qwer");
        erase.findViewById(R.id.buttonDeleteMega).performClick();
        idle();
        // The wrong password is reported by a toast quoting the typed text, and the total stays at
        // 2.
        assertEquals("Sorry,'qwer' is the wrong password for total delete", ShadowToast.getTextOfLatestToast());
        assertEquals("Total count of all splits: 2", status2.getText().toString());

        // The accepted password removes every split, old or not, and the total on screen drops at
        // once without idling.
        password.setText("asdf");
        erase.findViewById(R.id.buttonDeleteMega).performClick();
        assertEquals("Total count of all splits: 0", status2.getText().toString());
        // Reopening the adapter closed above counts the table itself, not only the screen text.
        db.open();
        assertEquals(0, db.countSplits());
        db.close();
    }

    // Summaries show the current values and follow changes; grouping key stored upper case; exit link
    @Test
    public void settingsSummariesFollowValuesAndGroupingKeyIsUpperCased() {
        // The grouping key is seeded in lower case to show that the screen, not the seed,
        // upper-cases it.
        prefs.edit().putString("appSettingBlackBackground", "0").putString("appSettingIntervalSize", "30")
                .putString("appSettingFont", "chunkfive.ttf").putString("appUploadGroupingKey", "rgb2015").commit();
        ActivityController<ActivityMenuSettings> controller = Robolectric.buildActivity(ActivityMenuSettings.class).setup();
        ActivityMenuSettings settings = controller.get();
        idle();
        ListPreference background = (ListPreference) settings.findPreference("appSettingBlackBackground");
        ListPreference interval = (ListPreference) settings.findPreference("appSettingIntervalSize");
        ListPreference font = (ListPreference) settings.findPreference("appSettingFont");
        EditTextPreference group = (EditTextPreference) settings.findPreference("appUploadGroupingKey");
        // Summaries map stored values to labels: "0" shows White, the file chunkfive.ttf shows
        // Chunk Five, and the interval shows its seconds.
        assertEquals("Currently: White", background.getSummary().toString());
        assertEquals("30 seconds between vehicles", interval.getSummary().toString());
        assertEquals("Currently: Chunk Five", font.getSummary().toString());
        // endsWith is used because the grouping key's summary has other text before the current
        // value.
        assertTrue(group.getSummary().toString().endsWith("Currently: 'RGB2015'"));

        // The new values go through the preference objects themselves; the summaries are expected
        // to follow after the looper is idled, without reopening the screen.
        background.setValue("1");
        interval.setValue("60");
        font.setValue("orbitron_black.ttf");
        group.setText("dakar16");
        idle();
        assertEquals("Currently: Black", background.getSummary().toString());
        assertEquals("60 seconds between vehicles", interval.getSummary().toString());
        assertEquals("Currently: Orbitron", font.getSummary().toString());
        assertTrue(group.getSummary().toString().endsWith("Currently: 'DAKAR16'"));

        controller.pause();
        // setText was given "dakar16", yet after pause the store holds "DAKAR16", so upper-casing
        // reaches the saved value and not only the summary.
        assertEquals("DAKAR16", prefs.getString("appUploadGroupingKey", null));
        controller.resume();
        idle();

        // The exit link is found by scanning the list adapter for the same Preference object,
        // since its list position depends on the entries before it.
        Preference exit = settings.findPreference("exitlink");
        ListView list = settings.getListView();
        ListAdapter adapter = list.getAdapter();
        int position = 0;
        while (adapter.getItem(position) != exit) {
            position++;
        }
        // performItemClick with a null view drives the preference's click handling, which is
        // expected to finish the settings screen.
        list.performItemClick(null, position, adapter.getItemId(position));
        assertTrue(settings.isFinishing());
    }

    // The about text carries the device's MAC address
    @Test
    public void aboutShowsTheMacAddress() {
        WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        // The shadow WifiManager hands this WifiInfo back from getConnectionInfo, so the about
        // screen reads the address set here.
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setMacAddress("0a:1b:2c:3d:4e:5f");
        shadowOf(wifi).setConnectionInfo(info);

        ActivityMenuAbout about = Robolectric.buildActivity(ActivityMenuAbout.class).setup().get();
        String text = ((TextView) about.findViewById(R.id.statusArea)).getText().toString();
        assertTrue(text, text.contains("This device's MAC address: 0a:1b:2c:3d:4e:5f"));
        // The placeholder MACADDRESS must not remain, so the address replaces it in the text
        // rather than being added beside it.
        assertFalse(text.contains("MACADDRESS"));

        // wireless off: no address reported
        shadowOf(info).setMacAddress(null);
        // A fresh screen is built so its text is composed from the changed WifiInfo.
        about = Robolectric.buildActivity(ActivityMenuAbout.class).setup().get();
        text = ((TextView) about.findViewById(R.id.statusArea)).getText().toString();
        assertTrue(text, text.contains("This device's MAC address: unavailable"));
    }
}
