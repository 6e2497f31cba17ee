/*
 * Shows a full-screen digital clock whose hours, minutes and split seconds digits are redrawn by a
 * handler task that reschedules itself at times supplied by UtilitiesTime. The power-mode button
 * cycles a divisor that coarsens the seconds ones digit and broadcasts whether pinging should run.
 * Holding a touch for two seconds enters a rain mode in which touches mark spots on an overlay
 * until the finger lifts. Lifecycle callbacks keep this consistent: pause and stop cancel the
 * tick, while resume reapplies the typeface, rescales fonts once layout is known, restarts the
 * tick and resends the ping state.
 */
package com.selsavex.rcv4;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;

import java.util.Calendar;
import java.util.Locale;

public class ActivityClockOfficial extends FragmentActivity {
    /**
     * Width-to-height ratio constants for the clock font; only the practical one feeds the font
     * sizing below.
     */
    static final double FONT_RATIO_MEASURED=1.103;
    /**
     * Passed to UtilitiesMisc.CalculateFontHeight for the seconds digits and used as the
     * multiplier for the landscape hours and minutes size.
     */
    static final double FONT_RATIO_PRACTICAL=1.3;

    static final String TAG="NRS-OFF";

    TextView        hhView;
    TextView        colonView;
    TextView        mmView;
    TextView        secondsLeftView;
    TextView        secondsRightView;
    TextView        officialTime;
    ImageView       logoView;
    WifiManager     wifi;
    /**
     * Holds only 1, 2 or 10 through the button cycle; the seconds ones digit is rounded down to a
     * multiple of it on every tick.
     */
    int             powerModeDivisor;

    ImageView screenOverlayView;
    /**
     * 1 while rain mode is active, 0 otherwise; set by the long-press runnable and cleared when
     * the finger lifts.
     */
    private int flagInRainMode;
    /**
     * Updated on every touch event so the delayed long-press runnable marks the latest finger
     * position, not the one at touch-down.
     */
    int currentPressX;
    int currentPressY;
    private Handler touchHandler;
    private Runnable longTouchWarningRunnable;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_clock, menu);
        // Reads item 0, so the inflated menu must contain at least one item.
        Log.d(TAG, "ARRIVAL: menu title0: " + menu.getItem(0).getTitle());
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        switch (item.getItemId()) {

            case R.id.menuidupload:
                intent = new Intent(getBaseContext(), ActivityMenuUpload.class);
                startActivity(intent);
                return true;

            case R.id.menuidcalibrate:
                intent = new Intent(getBaseContext(), ActivityMenuCalibrate.class);
                startActivity(intent);
                return true;

            case R.id.menuidsettings:
                intent = new Intent(getBaseContext(), ActivityMenuSettings.class);
                startActivity(intent);
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Static, so the count is shared by every instance of this activity for the life of the
     * process.
     */
    static int layoutCount=0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        UtilitiesMisc.setThemeColor(this);

        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN
        );

        Log.d(TAG, "OFFICIAL: setup begins");
        // requestWindowFeature must run before setContentView, which is why the title is dropped
        // before the layout is inflated.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN
        );
        Log.d(TAG, "OFFICIAL: window set up");


        //bring up a virtual NRS clock
        setContentView(R.layout.activity_clockofficial);
        UtilitiesMisc.setLogoColor(this, (ImageView) findViewById(R.id.nrsLogo));
        Log.d(TAG, "OFFICIAL: view inflated");

        // The application context is used so the WifiManager is not bound to this activity's
        // lifetime.
        wifi = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        hhView = (TextView) findViewById(R.id.hhView);
        colonView = (TextView) findViewById(R.id.colonView);
        mmView = (TextView) findViewById(R.id.mmView);
        secondsLeftView = (TextView) findViewById(R.id.secTens);
        secondsRightView = (TextView) findViewById(R.id.secOnes);
        logoView = (ImageView) findViewById(R.id.nrsLogo);
        officialTime = (TextView) findViewById(R.id.officialTime);
        logoView.bringToFront();
        // Starts in high power mode, matching the button's initial label.
        powerModeDivisor = 1;

        Log.d(TAG, "OFFICIAL: views found");

        // Needs every view found above, since it sets the colon text and the typeface on them.
        prepScreenDisplay();

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Starts the first tick immediately; onResume, which follows onCreate, cancels it and
        // schedules it again.
        scheduleNextScreenUpdate();
        Log.d(TAG, "OFFICIAL: update scheduled");


        ImageButton buttonBack = (ImageButton) findViewById(R.id.buttonBack);
        buttonBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish(); //kills this activity
            }
        });


        final Button buttonPowerMode = (Button) findViewById(R.id.buttonPowerMode);
        buttonPowerMode.setText("High Power Mode");
        buttonPowerMode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                boolean onOrOff;
                // Cycles 1 -> 2 -> 10 -> 1; any unexpected value falls back to 1.
                switch (powerModeDivisor) {
                    case 1:
                        powerModeDivisor = 2;
                        break;
                    case 2:
                        powerModeDivisor = 10;
                        break;
                    case 10:
                        powerModeDivisor = 1;
                        break;
                    default:
                        powerModeDivisor = 1;
                        break;
                }

                // Only high power mode (divisor 1) reports true, so pinging is turned on only
                // there.
                switch (powerModeDivisor) {
                    case 1:
                        buttonPowerMode.setText("High Power Mode");
                        onOrOff = true;
                        break;
                    case 2:
                        buttonPowerMode.setText("Medium Power Mode (2)");
                        onOrOff = false;
                        break;
                    case 10:
                        buttonPowerMode.setText("Low Power Mode (10)");
                        onOrOff = false;
                        break;
                    default:
                        buttonPowerMode.setText("High Power Mode");
                        onOrOff=false;
                        break;
                }

                NotifyPingFragmentOfNewState(onOrOff);
            }
        });




        screenOverlayView=(ImageView) findViewById(R.id.screenOverlayForRain);
        flagInRainMode=0;
        Display display = getWindowManager().getDefaultDisplay();
        // Overlay sizing uses the raw display size in pixels, taken once at creation, so it is not
        // recomputed after a rotation within this instance.
        UtilitiesRain.RainOverlaySetup(display.getWidth(),display.getHeight());


        touchHandler = new Handler();
        // Fires only if no ACTION_UP cancels it within 2000 ms of a touch-down; it marks the first
        // spot and switches dispatchTouchEvent into rain mode.
        longTouchWarningRunnable = new Runnable() {

            public void run() {
                Log.d(TAG, "ZOMG long press!!!!");
                UtilitiesRain.MarkRainSpot(screenOverlayView, currentPressX, currentPressY);
                flagInRainMode=1;
            }
        };

        Log.d(TAG, "OFFICIAL: setup complete");
    }

    /**
     * Sends a local broadcast with action "update" and a boolean extra NEW_PING_STATE; only
     * receivers in this app registered for "update" get it.
     */
    private void NotifyPingFragmentOfNewState(boolean newState)
    {
        Intent intent = new Intent("update");
        // add data
        intent.putExtra("NEW_PING_STATE", newState);

        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(getApplicationContext());
        broadcastManager.sendBroadcast(intent);

        Log.d(TAG, ">>>INTENT sent");

    }

    /**
     * Watches every touch before the views do and always passes it on to super, so buttons keep
     * working in both modes.
     */
    public boolean dispatchTouchEvent(MotionEvent event) {
        int currentAction = event.getAction();

        currentPressX =(int)event.getX();
        currentPressY =(int)event.getY();

        // In rain mode each down or move redraws the spot under the finger, and lifting the finger
        // clears the overlay and leaves the mode.
        if(1==flagInRainMode)
        {
            switch (currentAction) {
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_MOVE:
                    UtilitiesRain.MarkRainSpot(screenOverlayView,currentPressX,currentPressY);
                    break;
                case MotionEvent.ACTION_UP:
                    UtilitiesRain.ClearRainSpot(screenOverlayView);
                    flagInRainMode=0;
                    break;
                default:
                    Log.d(TAG, "RAIN: OTHER TOUCH EVENT " + String.valueOf(currentAction));
                    break;
            }
        }
        else //NOT in rain mode so work the touchHandler
        {
            // Outside rain mode a touch-down restarts the 2-second long-press timer and a touch-up
            // cancels it, so only a press held still past 2 s, or one that moves without lifting,
            // triggers rain mode.
            switch (currentAction) {
                case MotionEvent.ACTION_DOWN:
                    if (touchHandler != null)touchHandler.removeCallbacks(longTouchWarningRunnable);
                    touchHandler.postDelayed(longTouchWarningRunnable, 2000);
                    break;
                case MotionEvent.ACTION_UP:
                    if (touchHandler != null)touchHandler.removeCallbacks(longTouchWarningRunnable);
                    break;
                case MotionEvent.ACTION_MOVE:
                    break;
                default:
                    Log.d(TAG, "RAIN: OTHER TOUCH EVENT " + String.valueOf(currentAction));
                    break;
            }
        }

        return super.dispatchTouchEvent(event);
    }




    public boolean onKeyDown(int keyCode, KeyEvent event) {

        switch (keyCode) {
            // The page-up key closes the clock just as the back button does.
            case KeyEvent.KEYCODE_PAGE_UP:
                finish();
                return true;

            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Analytics are skipped on Nook devices, mirroring onStart.
        if(!UtilitiesMisc.isNook()) EasyTracker.getInstance(this).activityStop(this);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Cancels the pending tick so the clock does not keep redrawing while invisible.
        mHandler.removeCallbacks(mUpdateTimeTask);
        Log.d(TAG, "OFFICIAL: stopped");
    }

    @Override
    protected void onPause() {
        super.onPause();
        mHandler.removeCallbacks(mUpdateTimeTask);
        Log.d(TAG, "OFFICIAL: paused");
    }

    @Override
    protected void onResume() {
        super.onResume();
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Counts resuming the screen as user activity, which restarts the 14-hour keep-awake
        // window tested in checkTimeOutDisable.
        UtilitiesTime.updateLastUserPress();
        // The ping is on again only in high power mode, as the power mode button sets it.
        NotifyPingFragmentOfNewState(1 == powerModeDivisor);

        prepScreenDisplay();
        // Font sizes depend on the current orientation and view sizes, so they are recalculated on
        // every resume.
        ScaleClockFonts();
        scheduleNextScreenUpdate();
        // WiFi is switched off only when the auto-kill setting is enabled; it is never switched
        // back on here.
        if (UtilitiesMisc.settingsGetAutoKillWiFi(this)) wifi.setWifiEnabled(false); //pull the plug on that WiFi
    }

    /**
     * The same handler both posts and cancels the tick, so removeCallbacks can find the pending
     * runnable.
     */
    private Handler mHandler=new Handler();

    private void scheduleNextScreenUpdate() {
        // Clearing first keeps at most one tick pending, even when called from onCreate, onResume
        // and the tick itself.
        mHandler.removeCallbacks(mUpdateTimeTask); //kill any callbacks pending
        // postAtTime measures time on SystemClock.uptimeMillis, so the computed next update time
        // must be on that clock.
        mHandler.postAtTime(mUpdateTimeTask, UtilitiesTime.calculateNextScreenUpdateTime());
    }

    /**
     * Each run draws, schedules the next run, then checks the inactivity timeout, forming a
     * self-sustaining loop until a pause or stop cancels it.
     */
    private Runnable mUpdateTimeTask = new Runnable() {
        public void run() {
            updateTimeOnScreen();
            scheduleNextScreenUpdate();
            checkTimeOutDisable();
        }
    };


    private void updateTimeOnScreen() {

        Calendar rightNow = Calendar.getInstance();
        // The displayed time is the system time plus the offset applied by UtilitiesTime, not the
        // raw device clock.
        rightNow.setTimeInMillis(UtilitiesTime.timeGetSystemTimeWithOffset());

        int hrs24=rightNow.get(Calendar.HOUR_OF_DAY);
        int hrs12=rightNow.get(Calendar.HOUR);
        int minutes = rightNow.get(Calendar.MINUTE);
        int seconds = rightNow.get(Calendar.SECOND);
        String hh;

        if (1 == ActivityMain.appSettingMilitaryTimeFlag) {
            hh = String.format(Locale.US, "%02d", hrs24);
        } else {
            // Calendar.HOUR reports noon and midnight as 0, which a 12-hour clock shows as 12;
            // "%2d" pads single hours with a space, so 9 becomes " 9".
            if (hrs12 == 0) hrs12 = 12;
            hh = String.format(Locale.US, "%2d", hrs12);
        }

        String mm = String.format(Locale.US, "%02d", minutes);
        // Seconds are split into two digits for the two separate views; 37 gives tens 3 and ones
        // 7.
        int secondsTens=seconds/10;
        int secondsOnes=seconds%10;

        // Rounds the ones digit down to a multiple of the divisor: at 37 s, divisor 2 shows 36 and
        // divisor 10 shows 30, so the display changes less often.
        secondsOnes=secondsOnes-(secondsOnes%powerModeDivisor);

        secondsLeftView.setText(String.format("%d", secondsTens));
        secondsRightView.setText(String.format("%d", secondsOnes));
        hhView.setText(hh);
        mmView.setText(mm);

    }

    private void prepScreenDisplay()
    {
        // Read fresh on every call, so a font changed in settings takes effect on the next resume.
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getBaseContext());

        if(UtilitiesMisc.isNook())
        {
            // On Nook devices the label is enlarged to a fixed 60 sp.
            officialTime.setTextSize(TypedValue.COMPLEX_UNIT_SP, 60);
        }

        // Anything other than portrait is treated as landscape.
        if(Configuration.ORIENTATION_PORTRAIT==UtilitiesMisc.getScreenOrientation(this))
        {
            colonView.setText(":");
        }
        else //landscape mode
        {
            colonView.setText("- -");
        }

        // The preference holds an asset file name; orbitron_black.ttf is used when it was never
        // set.
        String fontName = settings.getString("appSettingFont",  "orbitron_black.ttf");
        Typeface font = Typeface.createFromAsset(this.getAssets(), fontName);

        hhView      .setTypeface(font);
        mmView      .setTypeface(font);
        colonView   .setTypeface(font);
        secondsLeftView .setTypeface(font);
        secondsRightView.setTypeface(font);
        officialTime.setTypeface(font);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

    }

    private void checkTimeOutDisable()
    {
        // 50,400,000 ms is 14 hours; after that long without a recorded press the keep-screen-on
        // flag is dropped so the device may sleep, but the tick keeps running.
        if(ActivityMain.gLastUserPress + 50400000L < System.currentTimeMillis())
        {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }


    /**
     * Views have no size until laid out, so both calculations run inside global layout listeners
     * rather than directly.
     */
    private void ScaleClockFonts() {

        final TextView tvSecOns=(TextView) findViewById(R.id.secOnes);
        OnGlobalLayoutListener fontSizeHandlerSeconds = new OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {

                Log.v(TAG, "onGlobalLayout.secTens>>>");

                // Seconds digits are sized from the ones view's own box and applied to both digits
                // so they match.
                int height=tvSecOns.getHeight();
                int width=tvSecOns.getWidth();
                float heightForFont= UtilitiesMisc.CalculateFontHeight(height, width, FONT_RATIO_PRACTICAL);

                Log.v(TAG, "secTens raw height: " + height);
                Log.v(TAG, "secTens raw width :  " + width);
                Log.v(TAG, "scaled Height     : " + heightForFont);

                secondsLeftView.setTextSize(TypedValue.COMPLEX_UNIT_PX, heightForFont);
                secondsRightView.setTextSize(TypedValue.COMPLEX_UNIT_PX, heightForFont);

                layoutCount++;
                // layoutCount is static and never reset, so every instance and every listener
                // added on each resume share it. The listener is removed on any pass once it has
                // reached 3.
                if(3<=layoutCount) //only allow three passes
                {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        //noinspection deprecation
                        tvSecOns.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    } else {
                        tvSecOns.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    }

                    Log.v(TAG, "onGlobalLayout.secTens<<<");
                }

            }
        };
        tvSecOns.getViewTreeObserver().addOnGlobalLayoutListener(fontSizeHandlerSeconds);

        final LinearLayout TimeWrapperView=(LinearLayout) findViewById(R.id.TimeWrapper);

        OnGlobalLayoutListener fontSizeHandlerTime = new OnGlobalLayoutListener() {
            @SuppressLint("NewApi")
            @Override
            public void onGlobalLayout() {
                Log.v(TAG, "onGlobalLayout>>>");

                // Hours, minutes and colon are sized from the width of the wrapper that holds
                // them.
                int width=       TimeWrapperView.getWidth();
                int height=TimeWrapperView.getHeight();

                Log.v(TAG, "TimeWrapperView raw height: " + height);
                Log.v(TAG, "TimeWrapperView raw width:  " + width);


                if(Configuration.ORIENTATION_PORTRAIT==UtilitiesMisc.getScreenOrientation(getApplicationContext()))
                {
                    Log.v(TAG, "Screen orientation: portrait");

                    float scaleFactor; //generate okay screen for everything but GlowLight+
                    // Portrait size is width/5 times the factor: a 600 px wide wrapper gives
                    // 600/5*1.3 = 156 px, or 60 px with the 0.5 GlowLight Plus factor.
                    if(UtilitiesMisc.isNookGlowLightPlus())
                    {
                        scaleFactor=0.5f;
                    }
                    else //everything but GlowLight+
                    {
                        scaleFactor=1.3f;
                    }

                    int hhmmHeight = (int) (width/5f*scaleFactor);
                    int secHeight=(int)(width/2f*scaleFactor);
                    Log.v(TAG, "scaled hhmmHeight: " + hhmmHeight);
                    Log.v(TAG, "scaled secHeight:  " + secHeight);
                    Log.v(TAG, "scaleFactor: " +scaleFactor);

                    hhView.setTextSize(TypedValue.COMPLEX_UNIT_PX, hhmmHeight);
                    mmView.setTextSize(TypedValue.COMPLEX_UNIT_PX, hhmmHeight);
                    colonView.setTextSize(TypedValue.COMPLEX_UNIT_PX, hhmmHeight);
                }
                else
                {
                    Log.v(TAG, "Screen orientation: landscape");
                    // width/8 is integer division before the 1.3 multiplier: 800 px gives 100*1.3
                    // = 130 px, and 805 px gives the same.
                    int hhmmHeight = (int) (width/8*FONT_RATIO_PRACTICAL);
                    int secHeight=(int)(width/3*1.4);
                    Log.v(TAG, "scaled hhmmHeight: " + hhmmHeight);
                    Log.v(TAG, "scaled secHeight:  " + secHeight);

                    hhView.setTextSize(TypedValue.COMPLEX_UNIT_PX, hhmmHeight);
                    mmView.setTextSize(TypedValue.COMPLEX_UNIT_PX, hhmmHeight);
                    // In landscape the colon view shows the "- -" separator at a small fixed 20 dp
                    // instead of digit size.
                    colonView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
                }

                // This listener removes itself after the first layout pass, so the time sizes are
                // set once per resume.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    //noinspection deprecation
                    TimeWrapperView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    TimeWrapperView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }

                Log.v(TAG, "onGlobalLayout<<<");
            }
        };

        TimeWrapperView.getViewTreeObserver().addOnGlobalLayoutListener(fontSizeHandlerTime);




    }

    @Override
    public void onStart() {
        super.onStart();
        // Analytics start only on devices other than the Nook, paired with activityStop in onStop.
        if(!UtilitiesMisc.isNook()) EasyTracker.getInstance(this).activityStart(this);
    }


}
