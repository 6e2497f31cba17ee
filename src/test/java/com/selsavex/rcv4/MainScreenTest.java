/*
 * Starts ActivityMain under Robolectric and follows each path it offers: launcher buttons, the
 * options menu, the interval toggle, help, the GPS service, crash reporting, the battery icon and
 * the theme setting. Preferences are read and written directly to set up cases and to check
 * results. setUp saves the JVM's default uncaught-exception handler and tearDown restores it along
 * with ShadowBuild, because tests replace both and those changes would otherwise carry into later
 * tests. assertStarted takes intents one at a time from the activity's started queue, so checking
 * right after each click ties each intent to the click that caused it.
 */
package com.selsavex.rcv4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

/** The main screen and what hangs off it: start, menu, interval, help, GPS, crash report, battery, theme. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    private Application app;
    private SharedPreferences prefs;
    private Thread.UncaughtExceptionHandler jvmHandler;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // ActivityMain installs its crash catcher as the JVM-wide default; put the JVM's back afterwards
        jvmHandler = Thread.getDefaultUncaughtExceptionHandler();
    }

    @After
    public void tearDown() {
        Thread.setDefaultUncaughtExceptionHandler(jvmHandler);
        // Clears the NOOK manufacturer and product set by one test.
        ShadowBuild.reset();
    }

    private static ActivityController<ActivityMain> startMain() {
        // setup runs the activity through to resumed, which is where the first-run defaults, the
        // dialog and the service start are checked.
        return Robolectric.buildActivity(ActivityMain.class).setup();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void assertStarted(Activity from, Class<?> screen) {
        // getNextStartedActivity removes the intent it returns, so repeated calls walk the started
        // screens in order. A null result fails with the name of the screen that was expected.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing started, expected " + screen.getSimpleName(), next);
        assertEquals(screen.getName(), next.getComponent().getClassName());
    }

    // The launcher start shows the buttons, defaults, version, "What's New" and the battery icon
    @Test
    public void startShowsMainScreenWithDefaultsVersionWhatsNewAndBattery() throws Exception {
        ActivityMain main = startMain().get();

        // The interval default is written on the first start.
        assertEquals("60", prefs.getString("appSettingIntervalSize", null));
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), 0);
        // The version label is "v" followed by the package's versionName.
        assertEquals("v" + info.versionName, text(main, R.id.appVersion));

        AlertDialog whatsNew = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(whatsNew);
        assertTrue(whatsNew.isShowing());
        assertEquals("What's New", shadowOf(whatsNew).getTitle().toString());
        // The dialog uses a custom layout; its body text view is textView1.
        assertTrue(((TextView) whatsNew.findViewById(R.id.textView1)).getText().toString().startsWith("In this version"));

        // The battery icon is a drawn bitmap rather than a vector or resource image.
        assertTrue(((ImageView) main.findViewById(R.id.svgBattery)).getDrawable() instanceof BitmapDrawable);

        // buttons and screens are parallel arrays: index i pairs each button with the screen it
        // should open.
        int[] buttons = {R.id.buttonClockStart, R.id.buttonClockArrival, R.id.buttonClockFinish,
                R.id.buttonLog, R.id.buttonLocation};
        Class<?>[] screens = {ActivityClockStart.class, ActivityClockArrival.class, ActivityClockFinish.class,
                ActivityLogViewer3.class, ActivityLocation.class};
        for (int i = 0; i < buttons.length; i++) {
            // performClick returns true only when a click listener is attached.
            assertTrue(main.findViewById(buttons[i]).performClick());
            assertStarted(main, screens[i]);
        }
    }

    // First-run defaults are written once; a later start keeps the user's choice
    @Test
    public void firstRunDefaultsDoNotOverwriteLaterChoice() {
        ActivityController<ActivityMain> first = startMain();
        // Zero would mean the first-start time was never recorded.
        long firstStart = prefs.getLong("appFirstStartTime", 0);
        assertTrue(firstStart > 0);
        // Moves the interval from the default 60 to 30.
        first.get().findViewById(R.id.button3060).performClick(); // the user picks 30 s
        first.pause().stop().destroy();

        ActivityMain again = startMain().get();
        assertEquals("30", prefs.getString("appSettingIntervalSize", null));
        // The first-start time is not rewritten on a later start.
        assertEquals(firstStart, prefs.getLong("appFirstStartTime", 0));
        assertEquals("Interval\n30 sec", text(again, R.id.button3060));
    }

    // "What's New" appears once per new versionCode, not on every start
    @Test
    public void whatsNewShownOncePerVersionCode() {
        startMain();
        // getShownDialogs collects every dialog shown during this test, so the count reflects all
        // starts so far.
        assertEquals(1, ShadowDialog.getShownDialogs().size());

        startMain();
        assertEquals("second start of the same version", 1, ShadowDialog.getShownDialogs().size());

        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        // Raising the version code by one mimics an upgrade and should bring the dialog back
        // exactly once.
        info.setLongVersionCode(info.getLongVersionCode() + 1); // an upgrade
        startMain();
        assertEquals(2, ShadowDialog.getShownDialogs().size());
        assertEquals("What's New", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

        startMain();
        assertEquals(2, ShadowDialog.getShownDialogs().size());
    }

    // The menu button is live; each item of the inflated options menu opens its screen
    @Test
    public void mainMenuItemsOpenTheirScreens() {
        ActivityMain main = startMain().get();
        View menuButton = main.findViewById(R.id.buttonMenu);
        assertEquals(View.VISIBLE, menuButton.getVisibility());
        // Only checks that the button has a listener; the menu itself is then inspected
        // separately.
        assertTrue(menuButton.performClick()); // calls openOptionsMenu
        // A RoboMenu is filled by calling onCreateOptionsMenu directly, so the inflated items can
        // be counted and looked up.
        Menu menu = new RoboMenu(main);
        assertTrue(main.onCreateOptionsMenu(menu));
        assertEquals(6, menu.size());

        int[] items = {R.id.menuidofficial, R.id.menuidmanage, R.id.menuidabout, R.id.menuidupload,
                R.id.menuidcalibrate, R.id.menuidsettings};
        Class<?>[] screens = {ActivityClockOfficial.class, ActivityMenuErase.class, ActivityMenuAbout.class,
                ActivityMenuUpload.class, ActivityMenuCalibrate.class, ActivityMenuSettings.class};
        for (int i = 0; i < items.length; i++) {
            // onMenuItemSelected with the options-panel feature is the path Activity uses for
            // options-menu selections.
            assertTrue(main.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(items[i])));
            assertStarted(main, screens[i]);
        }
    }

    // The Interval button toggles 30 <-> 60 s and its label
    @Test
    public void intervalButtonTogglesAndRelabels() {
        ActivityMain main = startMain().get();
        Button interval = main.findViewById(R.id.button3060);
        assertEquals("Interval\n60 sec", interval.getText().toString());

        // Each click flips the stored string between "60" and "30" and relabels the button to
        // match.
        interval.performClick();
        assertEquals("30", prefs.getString("appSettingIntervalSize", null));
        assertEquals("Interval\n30 sec", interval.getText().toString());

        interval.performClick();
        assertEquals("60", prefs.getString("appSettingIntervalSize", null));
        assertEquals("Interval\n60 sec", interval.getText().toString());
    }

    // The "hide interval" setting hides the button, at start and on return from the settings
    @Test
    public void hideIntervalSettingHidesButton() {
        ActivityController<ActivityMain> shown = startMain();
        assertEquals(View.VISIBLE, shown.get().findViewById(R.id.button3060).getVisibility());
        // The setting changes while the screen is showing; pause and resume alone must be enough
        // to apply it.
        prefs.edit().putBoolean("appSettingHideInterval", true).commit();
        shown.pause().resume();
        // The button is hidden as INVISIBLE, not GONE.
        assertEquals(View.INVISIBLE, shown.get().findViewById(R.id.button3060).getVisibility());

        ActivityController<ActivityMain> hidden = startMain();
        assertEquals(View.INVISIBLE, hidden.get().findViewById(R.id.button3060).getVisibility());
        // turned off again: the button shows and still toggles
        prefs.edit().putBoolean("appSettingHideInterval", false).commit();
        hidden.pause().resume();
        // Starts from the default 60, so one click must give 30.
        hidden.get().findViewById(R.id.button3060).performClick();
        assertEquals("30", prefs.getString("appSettingIntervalSize", null));
    }

    // Help opens ActivityMenuHelp; each topic button shows its own text
    @Test
    public void helpButtonsShowTheirTexts() {
        ActivityMain main = startMain().get();
        main.findViewById(R.id.buttonHelp).performClick();
        // The help intent is kept so the help screen can be built from it.
        Intent helpIntent = shadowOf(main).getNextStartedActivity();
        assertEquals(ActivityMenuHelp.class.getName(), helpIntent.getComponent().getClassName());

        ActivityMenuHelp help = Robolectric.buildActivity(ActivityMenuHelp.class, helpIntent).setup().get();
        int[] buttons = {R.id.buttonStartControl, R.id.buttonArrivalControl, R.id.buttonFinishControl, R.id.buttonClock};
        String[] headings = {"Start control", "Arrival control", "Finish control", "This clock"};
        for (int i = 0; i < buttons.length; i++) {
            help.findViewById(buttons[i]).performClick();
            String shown = text(help, R.id.statusArea);
            // Each topic must replace the status area text, not append to the previous topic.
            assertTrue(shown, shown.startsWith(headings[i])); // starts afresh, not after the previous topic
        }
        help.findViewById(R.id.buttonBack).performClick();
        assertTrue(help.isFinishing());
    }

    // With GPS on, ActivityMain starts the GPS service; a fix goes into the next split
    @Test
    public void gpsServiceFixIsStoredWithSplit() {
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // With the GPS provider enabled, ActivityMain is expected to start the listener service.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        ActivityController<ActivityMain> main = startMain();
        Intent started = shadowOf(app).getNextStartedService();
        assertNotNull("ActivityMain started no service", started);
        assertEquals(ServiceGpsListener.class.getName(), started.getComponent().getClassName());

        ServiceController<ServiceGpsListener> service =
                Robolectric.buildService(ServiceGpsListener.class, started).create().startCommand(0, 1);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(47.25);
        fix.setLongitude(-122.5);
        fix.setAccuracy(5f);
        fix.setTime(System.currentTimeMillis());
        // Both the wall-clock time and the elapsed-realtime stamp are set to now, as for a fix
        // that has just arrived.
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        // Delivers the fix to the location listeners registered while the service ran.
        shadowOf(lm).simulateLocation(fix);
        idle();

        UtilitiesTime.timeRecordCurrentTime(main.get(), "finish");
        DBAdapter db = new DBAdapter(app).open();
        Cursor c = db.getAllRawRecords();
        assertTrue(c.moveToLast());
        // Stored as latitude and longitude joined by a comma. These two values print exactly as
        // doubles.
        assertEquals("47.25,-122.5", c.getString(c.getColumnIndexOrThrow("gpslocation")));
        c.close();
        db.close();

        main.pause().stop().destroy();
        // Destroying ActivityMain stops the service it started.
        assertEquals(ServiceGpsListener.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        service.destroy();
    }

    // An uncaught exception leaves stacktrace.txt; the next start asks for email, then offers a chooser
    @Test
    public void crashReportSavedThenOfferedAtNextStart() throws Exception {
        AtomicReference<Throwable> handedOn = new AtomicReference<>();
        // Set before ActivityMain starts, so this is the earlier default that the crash catcher
        // passes exceptions on to.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> handedOn.set(e));
        startMain();

        // An exception thrown on a plain thread goes to the JVM-wide default handler.
        Thread crasher = new Thread(() -> {
            throw new IllegalStateException("test crash 4711");
        });
        crasher.start();
        // Waits up to 10 s for the handler to finish writing the report.
        crasher.join(10_000);
        assertEquals("test crash 4711", handedOn.get().getMessage()); // passed on to the earlier default
        File report = new File(app.getFilesDir(), "stacktrace.txt");
        assertTrue(report.exists());
        String written = new String(Files.readAllBytes(report.toPath()), StandardCharsets.UTF_8);
        assertTrue(written, written.contains("java.lang.IllegalStateException: test crash 4711"));
        // The report carries the package name as well as the stack trace.
        assertTrue(written, written.contains("App Package: com.selsavex.rcv4"));

        // no mail app: a toast, and the report stays for the next start
        ActivityMain noMail = startMain().get();
        assertTrue(ShadowToast.showedToast("Please set up email to send in the crash report"));
        assertTrue(report.exists());
        // With no app to send mail, nothing is started.
        assertNull(shadowOf(noMail).getNextStartedActivity());

        // a mail app installed: the chooser carries the report and the file is removed
        ComponentName mail = new ComponentName("com.example.mail", "com.example.mail.Compose");
        // Registers a fake activity with an ACTION_SEND filter for message/rfc822, so an intent
        // query for sending mail finds a handler.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(mail);
        IntentFilter send = new IntentFilter(Intent.ACTION_SEND);
        send.addCategory(Intent.CATEGORY_DEFAULT);
        send.addDataType("message/rfc822");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(mail, send);
        // Starting again now finds the stored report and a handler for it.
        ActivityMain withMail = startMain().get();
        Intent chooser = shadowOf(withMail).getNextStartedActivity();
        assertNotNull("no chooser started", chooser);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The send intent is wrapped inside the chooser as EXTRA_INTENT.
        Intent sendIntent = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals("message/rfc822", sendIntent.getType());
        assertTrue(sendIntent.getStringExtra(Intent.EXTRA_TEXT).contains("test crash 4711"));
        // The report file is deleted once it has been offered.
        assertFalse(report.exists());
    }

    private static Intent batteryIntent(int level, int status) {
        // With a scale of 100, the level is already a percentage; for example, 57 means 57 %.
        return new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level)
                .putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_STATUS, status);
    }

    private static String tapBattery(Activity activity) {
        // Idling lets the toast be posted before it is read.
        activity.findViewById(R.id.svgBattery).performClick();
        idle();
        // The toast uses a custom view, so its text is read from that view's R.id.text.
        View toastView = ShadowToast.getLatestToast().getView();
        return ((TextView) toastView.findViewById(R.id.text)).getText().toString();
    }

    // The battery broadcast redraws the icon at its level; a tap shows the level
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void batteryBroadcastDrawsIconAndTapShowsLevel() {
        ActivityMain main = startMain().get();
        app.sendBroadcast(batteryIntent(57, BatteryManager.BATTERY_STATUS_DISCHARGING));
        idle();

        // 57 % fills the body's hollow (x 6..78) up to x 41 in the battery colour, black on the main screen
        Bitmap icon = ((BitmapDrawable) ((ImageView) main.findViewById(R.id.svgBattery)).getDrawable()).getBitmap();
        // Row y 24 crosses the body. x 30 lies in the filled part (6 to 41) and x 60 in the empty
        // part (41 to 78).
        assertEquals(Color.BLACK, icon.getPixel(30, 24));
        assertEquals(Color.WHITE, icon.getPixel(60, 24));

        // The leading space is part of the toast text.
        assertEquals(" Battery: 57%", tapBattery(main));
    }

    // On a NOOK: first-run defaults for the NOOK, no "What's New", and a run-time estimate on tap
    @Test
    public void nookBatteryToastEstimatesRunTime() {
        // Both values are set before the start, because the first-run defaults depend on the
        // device.
        ShadowBuild.setManufacturer("BarnesAndNoble");
        ShadowBuild.setProduct("NOOK");
        ActivityMain main = startMain().get();
        assertEquals("0", prefs.getString("appSettingBlackBackground", null));
        assertEquals("NRS", prefs.getString("appUploadGroupingKey", null));
        // On this device, not even the first start shows a dialog.
        assertTrue(ShadowDialog.getShownDialogs().isEmpty());

        app.sendBroadcast(batteryIntent(55, BatteryManager.BATTERY_STATUS_DISCHARGING));
        idle();
        // While discharging, only the remaining run time is shown.
        assertEquals(" Battery: 55%\n5 hours and 30 minutes left", tapBattery(main));

        app.sendBroadcast(batteryIntent(55, BatteryManager.BATTERY_STATUS_CHARGING));
        idle();
        // At the same level, the charging status changes the wording and adds the time until full.
        assertEquals(" Battery: 55%\n 5:30 run time remaining  \n 3:00 till full charge", tapBattery(main));
    }

    // The background setting picks the theme and the logo on the clock and calibrate screens
    @Test
    public void backgroundSettingPicksThemeAndLogo() {
        // Checks the black setting first, then the white one.
        for (String background : new String[] {"1", "0"}) {
            boolean black = "1".equals(background);
            // Written before each screen is built, because the theme is chosen during creation.
            prefs.edit().putString("appSettingBlackBackground", background).commit();
            for (Class<? extends Activity> screen : Arrays.asList(ActivityClockOfficial.class, ActivityMenuCalibrate.class)) {
                ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen).setup();
                Activity activity = controller.get();
                TypedValue colour = new TypedValue();
                // colorBackground resolves through the theme the screen applied for itself.
                assertTrue(activity.getTheme().resolveAttribute(android.R.attr.colorBackground, colour, true));
                assertEquals(screen.getSimpleName() + " bg " + background, black ? Color.BLACK : Color.WHITE, colour.data);
                ImageView logo = activity.findViewById(R.id.nrsLogo);
                // getCreatedFromResId shows which logo resource the image view was loaded from.
                assertEquals(black ? R.drawable.nrslogo839_tw : R.drawable.nrslogo839_tb,
                        shadowOf(logo.getDrawable()).getCreatedFromResId());
                // Each screen is torn down before the next one is built.
                controller.pause().stop().destroy();
            }
        }
    }
}
