package com.selsavex.rcv4;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;

import java.util.Calendar;
import java.util.Locale;

public class ActivityClockFinish extends FragmentActivity {
   final static String TAG = "NRS-Finish";
   
   //wifi:
   WifiManager wifi;
   
   //clock tick vars
   private Handler mHandler = new Handler();
   TextView tickingClockView;
   
   /**
    * 1 by default, 2 after four idle minutes, 10 after ten; set only in checkTimeOutDisable.
    */
   int powerModeDivisor;    //only update every X seconds to save power on the Nook; non-Nook doesn't use this
   
   ImageView screenOverlayView;
   int currentPressX;  //mouse press X location
   int currentPressY;
   private int flagInRainMode;
   
   //handler for rain mode:
   private Handler touchHandler;
   private Runnable longTouchWarningRunnable;
   
   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      Intent i;
      
      // Handle item selection
      switch (item.getItemId()) {
      case R.id.menuidupload:
         //upload
         i = new Intent(getBaseContext(), ActivityMenuUpload.class);
         startActivity(i);
         return true;
      case R.id.menuidcalibrate:
         //calibrate
         i = new Intent(getBaseContext(), ActivityMenuCalibrate.class);
         startActivity(i);
         return true;
      case R.id.menuidsettings:
         //settings
         i = new Intent(getBaseContext(), ActivityMenuSettings.class);
         startActivity(i);
         return true;
      default:
         return super.onOptionsItemSelected(item);
      }
   }
   
   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      MenuInflater inflater = getMenuInflater();
      inflater.inflate(R.menu.menu_clock, menu);
      // The menu_clock resource needs at least one item, since getItem(0) is read here.
      Log.d(TAG,"menu title0: "+menu.getItem(0).getTitle());
      return true;
   }
   
   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      
      UtilitiesMisc.setThemeColor(this);
            
      this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
      
      Log.d(TAG,"setup begins");
            
      //Remove title bar
      this.requestWindowFeature(Window.FEATURE_NO_TITLE);
      this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
      Log.d(TAG,"window set up");

      //Layout creation
      setContentView(R.layout.activity_clockfinish);

      //set the NRS logo color
      UtilitiesMisc.setLogoColor(this, (ImageView)findViewById(R.id.nrsLogo));
            
      Log.d(TAG,"view inflated");
            
      //Multiplier for updating the digital clock.  1=update every second.
      powerModeDivisor = 1;
      
      //build the screen; first ticking digital clock
      tickingClockView = (TextView)findViewById(R.id.tickingClock);
      prepScreenDisplay();      

      // The clock view needs focus so that its key listener receives hardware keys.
      tickingClockView.requestFocus();
      
      wifi=(WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
      
      // read font pref from user settings, and apply to digital clock      
      String fontSetting = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getString("appSettingFont", "orbitron_black.ttf");
      Typeface font = Typeface.createFromAsset(getAssets(), fontSetting);
      tickingClockView.setTypeface(font);
      
      //START TOUCHABLE BUTTON: register split when the button is pressed down
      Button buttonSplit = (Button) findViewById(R.id.buttonSplit);
      buttonSplit.setOnTouchListener(new View.OnTouchListener(){
         @Override
         public boolean onTouch(View v, MotionEvent event) {
            // The split is recorded on press-down, not release. Returning true for every action
            // consumes the touch, so the button never sees a click.
            if(event.getAction() == MotionEvent.ACTION_DOWN){
               UtilitiesTime.timeRecordCurrentTime(ActivityClockFinish.this, "finish");
               UtilitiesTime.updateLastUserPress();
               // Observers of the splits URI are told to reload after each recorded finish time.
               getBaseContext().getContentResolver().notifyChange(ProviderSplitsDefinitions.CONTENT_URI, null);
               }
            return true;
         }
      });
      //END TOUCHABLE BUTTON      
      
      //go back to prev screen when back button pressed
      ImageButton buttonBack = (ImageButton) findViewById(R.id.buttonBack);
      buttonBack.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
             finish();
          }
      });
                  
      tickingClockView.setOnKeyListener(new View.OnKeyListener() {
         @Override
         public boolean onKey(View v, int keyCode, KeyEvent event) {
            Log.d(TAG,"-------------------------------HardKeyWoot  " + String.valueOf(keyCode) + ' ' + String.valueOf(event.getAction()));
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
               switch (keyCode) {
               // Each of these keys records a finish split. Returning true consumes the key, so
               // onKeyDown does not record it a second time.
               case KeyEvent.KEYCODE_ENTER:
               case KeyEvent.KEYCODE_SWITCH_CHARSET: //Nook finish press
               case KeyEvent.KEYCODE_PICTSYMBOLS: //Generic Android
               case KeyEvent.KEYCODE_S: //Nook, Generic Android
                  UtilitiesTime.timeRecordCurrentTime(ActivityClockFinish.this, "finish");
                  UtilitiesTime.updateLastUserPress();
                  getBaseContext().getContentResolver().notifyChange(ProviderSplitsDefinitions.CONTENT_URI, null);
                  return true;
               case KeyEvent.KEYCODE_PAGE_UP:
                  finish();
                  return true;
               case KeyEvent.KEYCODE_PAGE_DOWN: //Nook hardkey next
                  Log.d(TAG,"TEST");
                  Log.d(TAG,"TEST");
                  Log.d(TAG,"TEST");
                  Log.d(TAG,"TEST");
                  Log.d(TAG,"TEST");
                  return true;
               default:
                  // Unhandled keys return false and fall through to onKeyDown.
                  return false;
               }
            }
            return false;
         }
      });

      //Start TAP SCREEN HANDLER
      tickingClockView.setOnClickListener(new View.OnClickListener() {
         @Override
         //just update the timeout counter
         public void onClick(View v) {
            UtilitiesTime.updateLastUserPress();
            // A tap resets the idle time, so on the Nook the divisor goes back to 1 right away.
            checkTimeOutDisable();
         }
      });
      //END TAP SCREEN HANDLER

      //Get overlay for RAIN mode
      screenOverlayView = (ImageView)findViewById(R.id.screenOverlayForRain);
      flagInRainMode = 0;
      
      //One-time only setup for RAIN mode
      //Get the pixel size of the display, to prep the screen overlay
      Display display = getWindowManager().getDefaultDisplay();
      UtilitiesRain.RainOverlaySetup(display.getWidth(), display.getHeight());
      
      //Handler for detecting long presses on the screen, for RAIN mode
      touchHandler = new Handler();
      this.longTouchWarningRunnable = new Runnable() {
         @Override
         public void run() {
            Log.d(TAG, "ZOMG long press!!!!");
            UtilitiesRain.MarkRainSpot(screenOverlayView, currentPressX, currentPressY);        
            // Set after the first mark; from here on dispatchTouchEvent sends touches to the rain
            // branch.
            flagInRainMode = 1;
         }
      };
   }
         
   @Override
   public boolean dispatchTouchEvent(MotionEvent ev) {
      int action = ev.getAction();

      //time check for a long press, to enable RAIN mode
      currentPressX = (int)ev.getX();
      currentPressY = (int)ev.getY();
      // In rain mode, down and move redraw the spot and up clears it and leaves the mode; any
      // other action is only logged.
      if( 1 == flagInRainMode ){
         switch (action) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
               UtilitiesRain.MarkRainSpot(screenOverlayView, currentPressX, currentPressY);        
               break;
            case MotionEvent.ACTION_UP:
               UtilitiesRain.ClearRainSpot(screenOverlayView);
               flagInRainMode = 0;
               break;
            default: Log.d(TAG, "RAIN: OTHER TOUCH EVENT "+String.valueOf(action));
         }
      }else{
         switch (action) {
            case MotionEvent.ACTION_DOWN:
               if (touchHandler != null){
                  touchHandler.removeCallbacks(longTouchWarningRunnable);
               }
               // Only one long-press timer is pending at a time: the old one is dropped, then a
               // hold of 6000 ms triggers rain mode. ACTION_MOVE does not cancel it, so a finger
               // that slides still counts.
               touchHandler.postDelayed(longTouchWarningRunnable, 6000); //6 seconds to trigger
               break;
            case MotionEvent.ACTION_MOVE: //do nothing
               break;
            case MotionEvent.ACTION_UP:
               if (touchHandler != null){
                  touchHandler.removeCallbacks(longTouchWarningRunnable);
               }
               break;
            default: Log.d(TAG, "RAIN: OTHER TOUCH EVENT "+String.valueOf(action));
         }
      }

      //pass along event back to super class
      return super.dispatchTouchEvent(ev);
   }
   
   @Override
   public boolean onKeyDown(int keyCode, KeyEvent event) {
      Log.d(TAG,"-------------------------------HardKey");
      switch (keyCode) {
      case KeyEvent.KEYCODE_PAGE_UP:
         finish();
         return true;
      case KeyEvent.KEYCODE_PICTSYMBOLS: //Generic Android
      case KeyEvent.KEYCODE_SWITCH_CHARSET: //Nook
         UtilitiesTime.timeRecordCurrentTime(this, "finish");
         UtilitiesTime.updateLastUserPress();
         getBaseContext().getContentResolver().notifyChange(ProviderSplitsDefinitions.CONTENT_URI, null);
         return true;
      case KeyEvent.KEYCODE_PAGE_DOWN: //Nook hardkey next
         Log.d(TAG,"TEST");
         Log.d(TAG,"TEST");
         return true;
      default:
         return super.onKeyDown(keyCode, event);
      }
   }

   @Override
   protected void onPause() {
      super.onPause();

      // Stops the clock chain while hidden; onResume starts it again through
      // scheduleNextScreenUpdate.
      mHandler.removeCallbacks(mUpdateTimeTask);

      Log.d(TAG,"paused");
   }
   
   @Override
   protected void onStop() {
      super.onStop();
      
      if(!UtilitiesMisc.isNook()) {EasyTracker.getInstance(this).activityStop(this);}
      
      getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

      mHandler.removeCallbacks(mUpdateTimeTask);
      Log.d(TAG,"stopped");
   }
   
   @Override
   protected void onResume() {
      super.onResume();

      getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
      
      //Reset inactive screen turn-off clock
      UtilitiesTime.updateLastUserPress();
      
      UtilitiesMisc.NotifyPingFragmentOfNewState(true, getApplicationContext());
            
      // refresh the screen settings
      prepScreenDisplay();
      
      scheduleNextScreenUpdate();
      
      // Wi-Fi is turned off on every resume when the auto-kill setting is on.
      if(UtilitiesMisc.settingsGetAutoKillWiFi(this)) {wifi.setWifiEnabled(false);}
   }
   
   @Override
   public void onStart() {
      super.onStart();
      if(!UtilitiesMisc.isNook()) {EasyTracker.getInstance(this).activityStart(this);}
   }

   /*periodic clock tick: redraw time, schedule next tick, check for inactivity*/
   private Runnable mUpdateTimeTask = new Runnable() {
      @Override
      public void run() {
         updateTimeOnScreen();
         // The task schedules itself again; the chain stops only when onPause or onStop remove it.
         scheduleNextScreenUpdate();
         checkTimeOutDisable();
      }
   };

   private void scheduleNextScreenUpdate() {
      // Dropped first so that a tick from a tap, resume or the task itself never leaves two ticks
      // queued.
      mHandler.removeCallbacks(mUpdateTimeTask);
                  
      // postAtTime reads the time on the SystemClock.uptimeMillis base.
      mHandler.postAtTime(mUpdateTimeTask, UtilitiesTime.calculateNextScreenUpdateTime());
   }
   
   private void updateTimeOnScreen() {
      Calendar now = Calendar.getInstance();
         
      now.setTimeInMillis(UtilitiesTime.timeGetSystemTimeWithOffset());
            
      int hours24=now.get(Calendar.HOUR_OF_DAY);
      int hours12=now.get(Calendar.HOUR);
      int minutes=now.get(Calendar.MINUTE);
      int seconds=now.get(Calendar.SECOND);
            
      // The Nook shows seconds rounded down to a multiple of the divisor: divisor 10 and 47 s
      // shows 40, divisor 2 and 47 s shows 46.
      if(UtilitiesMisc.isNook()){seconds = seconds - (seconds % powerModeDivisor); }
      
      String textTime;
      if(1==ActivityMain.appSettingMilitaryTimeFlag) {
         //24-hour time
         textTime = String.format(Locale.US, "%02d:%02d:%02d", hours24, minutes, seconds);   
      }else{
         //am/pm time
         if(hours12 == 0) hours12 = 12;
         // %2d pads a one-digit hour with a space, so 9 shows as " 9:05:07" and the width stays
         // the same.
         textTime = String.format(Locale.US, "%2d:%02d:%02d", hours12, minutes, seconds);
      }
         
      //update ticking clock with current time:      
      tickingClockView.setText(textTime);
   }
   
   /*Do initial prep of screen*/
   private void prepScreenDisplay() {
      // read font pref from user settings, and apply to display      
      String fontSetting = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getString("appSettingFont", "orbitron_black.ttf");
      Typeface font = Typeface.createFromAsset(getAssets(), fontSetting);
      tickingClockView.setTypeface(font);
   
      if(UtilitiesMisc.isNook()){tickingClockView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 60);}
      
      getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
   }
   
   /*Check to see if need to disable screen due to inactive clock, also turn on or off power divisor*/
   private void checkTimeOutDisable() {
      if(UtilitiesMisc.isNook()){
         //Periodic screen video update in Nook, to save power:
         if(ActivityMain.gLastUserPress + AppConstants.MINUTES_TILL_LOW_POWER*60*1000 < System.currentTimeMillis()){
            powerModeDivisor = 10;   //ten minutes idle
            UtilitiesMisc.NotifyPingFragmentOfNewState(false, getApplicationContext());
         }else if(ActivityMain.gLastUserPress + AppConstants.MINUTES_TILL_MEDIUM_POWER*60*1000 < System.currentTimeMillis()){
            powerModeDivisor = 2;    //four minutes idle
            UtilitiesMisc.NotifyPingFragmentOfNewState(false, getApplicationContext());
         }else{
            powerModeDivisor = 1;    //one second intervals by default
            UtilitiesMisc.NotifyPingFragmentOfNewState(true, getApplicationContext());
         }
      }
      // Clears keep-screen-on after 20 idle minutes. Only prepScreenDisplay and onResume add the
      // flag back.
      if(ActivityMain.gLastUserPress + AppConstants.MINUTES_TILL_SLEEP_PREVENTION_DISABLED*60*1000 < System.currentTimeMillis()){
         getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);  //20 minutes
      }
   }
}
