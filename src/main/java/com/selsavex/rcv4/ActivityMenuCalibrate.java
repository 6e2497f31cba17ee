/*
 * Provides a screen where the user calibrates a clock offset in milliseconds, watches a ticking
 * clock with that offset applied, and sees Wi-Fi and internet status. The offset in offsetInMillis
 * can change in four ways: six timed taps on the sync button, the eight digit up/down buttons, the
 * reset button, or an NTP round run off the UI thread in AsyncTaskNTP. Each change pushes the
 * value to UtilitiesTime, persists it through UtilitiesMisc with when and how it was set, and
 * redraws the four offset digits. A Handler runnable redraws the clock and network status and
 * reposts itself; onCreate and onResume start it, and onPause and onStop cancel it.
 */
package com.selsavex.rcv4;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.SimpleCursorAdapter;
import android.util.Log;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Locale;

public class ActivityMenuCalibrate extends FragmentActivity {

	// database related variables
	private DBAdapter dbHelper;
	private SimpleCursorAdapter dataAdapter;

	TextView tickingClockView;
	TextView offset0001;
	TextView offset0010;
	TextView offset0100;
	TextView offset1000;
	TextView syncProgressView;
	TextView	wifiStatusView;

	ImageButton	up1000;
	ImageButton	up0100;
	ImageButton	up0010;
	ImageButton	up0001;

	ImageButton	dn1000;
	ImageButton	dn0100;
	ImageButton	dn0010;
	ImageButton	dn0001;

	Button resetButton;
	Button syncButton;
	Button ntpButton;
	Button wifiButton;

    ImageButton wifiSettingsButton;

	WifiManager wifi;

	/**
	 * Current calibration offset in milliseconds, loaded from UtilitiesTime in onCreate; the tap,
	 * digit, reset and NTP handlers write it, the NTP one from AsyncTaskNTP's worker thread.
	 */
	long	offsetInMillis;
	Context ctx;

	private static final int	MAX_CALIBRATION_SAMPLES	= 6;
	/**
	 * Tap samples: each slot holds the millisecond part, 0 to 999, of the system clock at one
	 * press of the sync button.
	 */
	long[] aDeltas = new long[MAX_CALIBRATION_SAMPLES];
	/**
	 * Index of the next free slot in aDeltas, kept in 0..5 between touches; it returns to zero
	 * after the sixth tap and on reset, so reset throws away a partial round.
	 */
	int	currentCalibrationSample;

	static final String TAG = "NRS-Clock";
	/**
	 * An NTP round stops after NTP_SAMPLE_SIZE replies or NTP_MAX_FAIL_COUNT failed requests,
	 * whichever comes first; when it stops on failures, MIN_NTP_SAMPLES replies are still enough
	 * to apply the result.
	 */
	static final int MIN_NTP_SAMPLES = 8;
	static final int NTP_MAX_FAIL_COUNT	= 10;
	static final int NTP_SAMPLE_SIZE	= 20;

	private Handler mHandler = new Handler();
	/**
	 * Periodic refresh: redraws the clock and network status, then posts itself again, so one run
	 * keeps the loop going until removeCallbacks cancels the pending post.
	 */
	private Runnable mUpdateTimeTask = new Runnable() {public void run() {
		updateTimeOnScreen();
		updateWifiStatus();
		scheduleNextScreenUpdate();
	}};

	@Override public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		UtilitiesMisc.setThemeColor(this);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
        //  request no title area
		Log.d(TAG, "CALIBRATE: setup begins");
		// requestWindowFeature must run before setContentView, or the framework throws because
		// content has already been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		Log.d(TAG, "CALIBRATE: window set up");
		
	      //  set the view (layout) for our calibrator
	      setContentView(R.layout.activity_calibrate);
	      UtilitiesMisc.setLogoColor(this, (ImageView)findViewById(R.id.nrsLogo));
	      Log.d(TAG, "CALIBRATE: view inflated");

	      //	set up a few variables
	      ctx = this;
	      currentCalibrationSample = 0;

	      //	get reference to edit view used to display "ticking" time
	      tickingClockView = (TextView) findViewById(R.id.tickingClock);

	      up1000 = (ImageButton)findViewById(R.id.imageButtonUpSeconds);
	      up0100 = (ImageButton)findViewById(R.id.imageButtonUpTenths);
	      up0010 = (ImageButton)findViewById(R.id.imageButtonUpHundredths);
	      up0001 = (ImageButton)findViewById(R.id.imageButtonUpThousandths);

	      dn1000 = (ImageButton)findViewById(R.id.imageButtonDnSeconds);
	      dn0100 = (ImageButton)findViewById(R.id.imageButtonDnTenths);
	      dn0010 = (ImageButton)findViewById(R.id.imageButtonDnHundredths);
	      dn0001 = (ImageButton)findViewById(R.id.imageButtonDnThousandths);

	      offset0001 = (TextView) findViewById(R.id.textThousandths);
	      offset0010 = (TextView) findViewById(R.id.textHundredths);
	      offset0100 = (TextView) findViewById(R.id.textTenths);
	      offset1000 = (TextView) findViewById(R.id.textSeconds);

	      syncProgressView = (TextView) findViewById(R.id.textSyncProgress);

	      wifiStatusView = (TextView) findViewById(R.id.networkStatus);

	      resetButton = (Button)findViewById(R.id.buttonReset);
	      syncButton = (Button)findViewById(R.id.buttonSplit);
	      ntpButton = (Button)findViewById(R.id.buttonNTP);
	      wifiButton = (Button)findViewById(R.id.buttonWiFi);

        wifiSettingsButton = (ImageButton)this.findViewById(R.id.buttonWiFiSettings);

	      // Start from the offset UtilitiesTime already holds, so the digits show the current
	      // calibration before any button is touched.
	      offsetInMillis = UtilitiesTime.timeGetCalibrationOffsetMillis();
	      updateOffsetOnScreen();
	      prepScreenDisplay();

	      tickingClockView.requestFocus();

	      String buttonText;
	      // Label counts the taps still needed: 6 at the start, 1 before the last tap.
	      buttonText = String.valueOf(MAX_CALIBRATION_SAMPLES - currentCalibrationSample) + " " + getString(R.string.button_text_taps_to_sync);
	      syncButton.setText(buttonText);

	      //	and set up a widget to control wifi
	      wifi = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
	      // Label names the action a press will take, so an enabled radio offers to turn it off.
	      if(wifiIsEnabled()) {
	    	  wifiButton.setText("Wifi > Off");
	      } else {
	    	  wifiButton.setText("Wifi > On");
	      }

		  //	set font for ticking clock
		  SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		  String fontName = prefs.getString("appSettingFont", "orbitron_black.ttf");
	      Typeface	font = Typeface.createFromAsset(getAssets(), fontName);
	      tickingClockView.setTypeface(font);

	      //  and schedule the next update
	      scheduleNextScreenUpdate();

        //  set up the listener for the wifi settings button
        wifiSettingsButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                //  see if this is the nook and act accordingly
                Log.d(TAG, "UPLOAD: open wifi settings");
                // When UtilitiesMisc.isNook() is true the settings screen is opened by explicit
                // component name instead of the generic Wi-Fi settings action.
                if (UtilitiesMisc.isNook()) {
                    Intent intent = new Intent(Intent.ACTION_MAIN);
                    intent.setClassName("com.android.settings", "com.android.settings.wifi.Settings_Wifi_Settings");
                    startActivity(intent);
                } else {
                    startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
                }
            }
        });

        //	set up the touch listener for the sync button
        syncButton.setOnTouchListener(new View.OnTouchListener() {
              @Override
              public boolean onTouch(View v, MotionEvent event) {
                  // Only the press-down is sampled, so a tap is timed at finger contact, not
                  // release; the true returned below consumes every event, so the button never
                  // gets an ordinary click.
                  if (event.getAction() == MotionEvent.ACTION_DOWN) {

                	  //	get system time and save offset from this tick
                	  long deltaToSecond;
                	  // Only the position within the second is kept, so whole seconds drop out and
                	  // the taps do not need to fall in consecutive seconds.
                	  deltaToSecond = System.currentTimeMillis() % 1000;
                	  Log.d(TAG, "Calibrate: deltaToSecond: " + String.valueOf(deltaToSecond));

                	  //	and save it in the correct "sample" slot
                	  aDeltas[currentCalibrationSample] = deltaToSecond;
                	  currentCalibrationSample++;

                	  //	when we have all our tap samples, calculate the average and adjust the calibration time
                	  if (MAX_CALIBRATION_SAMPLES == currentCalibrationSample) {
                		  long	smallest;
                		  long	largest;
                		  long	totalDeltas;
                		  long	adjustedDeltas;

                		  //	when full, set back to zero
                		  currentCalibrationSample = 0;

                		  //	init vars
                		  smallest = 9999;
                		  largest = -9999;
                		  totalDeltas = 0;

                		  //	go through samples, getting highest and lowest
                		  for (int i = 0; i < MAX_CALIBRATION_SAMPLES; i++) {

                			  //	while here, add delta to total
                			  totalDeltas += aDeltas[i];

                			  //	and check delta against high/low and reset if necessary
                			  if (smallest > aDeltas[i]) {smallest = aDeltas[i];}
                			  if (largest < aDeltas[i]) {largest = aDeltas[i];}
                		  }

                		  //	calculate average of deltas, dropping the highest and lowest sample,
                		  //	as the interval left until the next full second
                		  adjustedDeltas = totalDeltas - (largest + smallest);
                		  // Drops one highest and one lowest sample and averages the other four
                		  // with integer division. Example taps 120, 130, 110, 140, 200 and 100:
                		  // the total is 800, minus 200 and 100 leaves 500, 500 / 4 = 125, and the
                		  // offset becomes 1000 - 125 = 875. A repeated extreme value loses only
                		  // one copy.
                		  offsetInMillis = 1000 - adjustedDeltas / (MAX_CALIBRATION_SAMPLES - 2);

                		  //	the calc above can allow a negative offset. that isn't the intent
                		  //	so we need to add 1000 (one second) to correct this if negative
                		  if (0 > offsetInMillis) {offsetInMillis += 1000;}

                		  //	trace output
                		  Log.d(TAG, "Calibrate: smallest: " + String.valueOf(smallest));
                		  Log.d(TAG, "Calibrate: largest: " + String.valueOf(largest));

                		  //	save the new offset
                		  Log.d(TAG, "Calibrate: average: " + String.valueOf(offsetInMillis));
                		  // Same save order as the digit buttons, tagged Tapping: the live value
                		  // goes to UtilitiesTime, the digits are redrawn, then the value, time
                		  // and method are persisted.
                		  UtilitiesTime.timeSetCalibrationOffsetMillis(offsetInMillis);
                		  updateOffsetOnScreen();
                		  UtilitiesMisc.settingsSetCalibrationOffset(ctx, offsetInMillis);
                		  UtilitiesMisc.settingsSetCalibrationWhen(ctx);
                		  UtilitiesMisc.settingsSetCalibrationHow(ctx, "Tapping");
                	  }

                	  //	and decrement the button's "number remaining" counter
                	  String buttonText;
                	  // After a completed round currentCalibrationSample is back at zero, so the
                	  // label shows the full count again.
                	  buttonText = String.valueOf(MAX_CALIBRATION_SAMPLES - currentCalibrationSample) + " " + getString(R.string.button_text_taps_to_sync);
                	  syncButton.setText(buttonText);
                  }
        	  return true;
              }
      });

      //	and set up a listener for the "back" button
      ImageButton buttonBack = (ImageButton)findViewById(R.id.buttonBack);
      buttonBack.setOnClickListener( new View.OnClickListener() {
		public void onClick(View v) {
			finish();
		}
      });

      //	and set up listeners for the up and down buttons
      up1000.setOnClickListener( new View.OnClickListener() {public void onClick(View v) {
		// Each up button adds one place value to the offset with no limit, applies it live,
		// redraws, and persists it tagged Manual.
		offsetInMillis += 1000;
		UtilitiesTime.timeSetCalibrationOffsetMillis(offsetInMillis);
		updateOffsetOnScreen();
		UtilitiesMisc.settingsSetCalibrationOffset(ctx, offsetInMillis);
		UtilitiesMisc.settingsSetCalibrationWhen(ctx);
		UtilitiesMisc.settingsSetCalibrationHow(ctx, "Manual");
      }});

      up0100.setOnClickListener( new View.OnClickListener() {public void onClick(View v) {
  		offsetInMillis += 100;
  		UtilitiesTime.timeSetCalibrationOffsetMillis(offsetInMillis);
  		updateOffsetOnScreen();
		UtilitiesMisc.settingsSetCalibrationOffset(ctx, offsetInMillis);
		UtilitiesMisc.settingsSetCalibrationWhen(ctx);
		UtilitiesMisc.settingsSetCalibrationHow(ctx, "Manual");
      }});

      up0010.setOnClickListener( new View.OnClickListener() {public void onClick(View v) {
    		offsetInMillis += 10;
    		UtilitiesTime.timeSetCalibrationOffsetMillis(offsetInMillis);
    		updateOffsetOnScreen();
			UtilitiesMisc.settingsSetCalibrationOffset(ctx, offsetInMillis);
			UtilitiesMisc.settingsSetCalibrationWhen(ctx);
			UtilitiesMisc.settingsSetCalibrationHow(ctx, "Manual");
      }});

      up0001.setOnClickListener( new View.OnClickListener() {public void onClick(View v) {
    		offsetInMillis += 1;
    		UtilitiesTime.timeSetCalibrationOffsetMillis(offsetInMillis);
    		updateOffsetOnScreen();
			UtilitiesMisc.settingsSetCalibrationOffset(ctx, offsetInMillis);
			UtilitiesMisc.settingsSetCalibrationWhen(ctx);
			UtilitiesMisc.settingsSetCalibrationHow(ctx, "Manual");
      }});

      // Down buttons mirror the up buttons, subtracting the same steps and saving in the same
      // order.
      dn1000.setOnClickListener( new View.OnClickListener() {public void onClick(View v) {
    		offsetInMillis -= 1000;
    		UtilitiesTime.timeSetCalibrationOffsetMillis(offsetInMillis);
    		updateOffsetOnScreen();
			UtilitiesMisc.settingsSetCalibrationOffset(ctx, offsetInMillis);
			UtilitiesMisc.settingsSetCalibrationWhen(ctx);
			UtilitiesMisc.settingsSetCalibrationHow(ctx, "Manual");
      }});

      dn0100.setOnClickListener( new View.OnClickListener() {public void onClick(View v) {
    		offsetInMillis -= 100;
    		UtilitiesTime.timeSetCalibrationOffsetMillis(offsetInMillis);
    		updateOffsetOnScreen();
			UtilitiesMisc.settingsSetCalibrationOffset(ctx, offsetInMillis);
			UtilitiesMisc.settingsSetCalibrationWhen(ctx);
			UtilitiesMisc.settingsSetCalibrationHow(ctx, "Manual");
      }});

      dn0010.setOnClickListener( new View.OnClickListener() {public void onClick(View v) {
    		offsetInMillis -= 10;
    		UtilitiesTime.timeSetCalibrationOffsetMillis(offsetInMillis);
    		updateOffsetOnScreen();
			UtilitiesMisc.settingsSetCalibrationOffset(ctx, offsetInMillis);
			UtilitiesMisc.settingsSetCalibrationWhen(ctx);
			UtilitiesMisc.settingsSetCalibrationHow(ctx, "Manual");
      }});

      dn0001.setOnClickListener( new View.OnClickListener() {public void onClick(View v) {
    		offsetInMillis -= 1;
    		UtilitiesTime.timeSetCalibrationOffsetMillis(offsetInMillis);
    		updateOffsetOnScreen();
			UtilitiesMisc.settingsSetCalibrationOffset(ctx, offsetInMillis);
			UtilitiesMisc.settingsSetCalibrationWhen(ctx);
			UtilitiesMisc.settingsSetCalibrationHow(ctx, "Manual");
      }});

      resetButton.setOnClickListener( new View.OnClickListener() {public void onClick(View v) {
    		String buttonText;

    		//	reset now
    		Log.d(TAG, "1");
    		// Reset also zeroes the tap counter, so taps already made in the current round are
    		// thrown away and the next round needs all six again.
    		offsetInMillis = 0;
    		UtilitiesTime.timeSetCalibrationOffsetMillis(offsetInMillis);
    		currentCalibrationSample = 0;

    		//	reset the button's "number remaining" counter
    		buttonText = String.valueOf(MAX_CALIBRATION_SAMPLES - currentCalibrationSample) + " " + getString(R.string.button_text_taps_to_sync);
    		syncButton.setText(buttonText);
    		updateOffsetOnScreen();
			UtilitiesMisc.settingsSetCalibrationOffset(ctx, offsetInMillis);
			UtilitiesMisc.settingsSetCalibrationWhen(ctx);
			UtilitiesMisc.settingsSetCalibrationHow(ctx, "Reset");
      }});

      ntpButton.setOnClickListener( new View.OnClickListener() {public void onClick(View v) {
  		Log.d(TAG, "CALIBRATE: NTP Sync Requested");
  			Log.d(TAG, "UPLOAD: launching upload task");
  			// getNTPSync returns as soon as the task starts, so this redraw still shows the old
  			// offset; AsyncTaskNTP.onPostExecute draws the new one.
  			getNTPSync();
  			Log.d(TAG, "UPLOAD: launched");
  			updateOffsetOnScreen();
      }});

      wifiButton.setOnClickListener( new View.OnClickListener() {public void onClick(View v) {
    	 // Flips the radio to the opposite of its current state; updateWifiStatus then shows
    	 // whatever WifiManager reports at that instant, and the periodic refresh picks up later
    	 // changes.
    	 wifi.setWifiEnabled(!wifi.isWifiEnabled());
    	 updateWifiStatus();
  		 Log.d(TAG, "UPLOAD: toggling wifi");
      }});
	}
	
	/**
	 * True only when an active network exists and reports itself connected; with no active network
	 * the result is false.
	 */
	public boolean isOnline() {
	    ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo netInfo = cm.getActiveNetworkInfo();
	    if (netInfo != null && netInfo.isConnected()) {
	        return true;
	    }
	    return false;
	}
	
	public boolean wifiIsEnabled() {
		  return wifi.isWifiEnabled();
	}
	
	/**
	 * Builds the multi-line status from radio state, SSID and connectivity, and relabels the Wi-Fi
	 * button, so the label follows radio changes made elsewhere. With Wi-Fi on, being online
	 * counts as an internet connection only if UtilitiesMisc.ipNumberToString gives a non-empty
	 * address for the Wi-Fi interface.
	 */
	private void updateWifiStatus() {
	      String	networkStatusString	= "";

	      WifiInfo	wfInfo = wifi.getConnectionInfo();
	      if (wifi.isWifiEnabled()) {
	    	   String	wifiNetwork	= wfInfo.getSSID();
	    	   networkStatusString += "WiFi: On: " + wifiNetwork + "\n";
				wifiButton.setText("Wifi > Off");
                if (isOnline()) {
          	      int	ipAddrNumber = wfInfo.getIpAddress();
            	  String	ipAddress = UtilitiesMisc.ipNumberToString(ipAddrNumber);
            	  if (0 == ipAddress.length()) {
            			  networkStatusString	+= "Internet Connection: No\n";
            	  } else {
            			  networkStatusString	+= "Internet Connection: Yes\n" + ipAddress + "\n";
            	  }
                } else {
          		  networkStatusString	+= "Internet Connection: No\n";
                }
	      } else {
	    	   networkStatusString += "WiFi: Off\n";
				wifiButton.setText("Wifi > On");
        	      // With Wi-Fi off, any connected network counts as an internet connection, and no
        	      // address is shown.
        	      if (isOnline()) {
          		  networkStatusString	+= "Internet Connection: Yes\n";
              } else {
          		  networkStatusString	+= "Internet Connection: No\n";
              }
	      }

		  //  update the screen info
		  wifiStatusView.setText(networkStatusString);
	}

	//	define an asynctask class to get ntp time off the UI thread so it doesn't interfere with the ticking clock
	public class AsyncTaskNTP extends AsyncTask< String,String,String> {

	  /**
	   * Holds the final report or an exception message; doInBackground returns it to
	   * onPostExecute, which does not read it.
	   */
	  private String resp;

	  @Override
	  protected String doInBackground(String... params) {
	    // doInBackground runs on a worker thread, so all screen text goes through publishProgress
	    // and reaches syncProgressView in onProgressUpdate on the UI thread.
	    publishProgress("Initiating NTP Sync");

	    try {

	      Log.d(TAG, "NTP: inner launch");

	      long	now;
	      long	thisOffsetInMillis;
	      long	currentSystemMillis;
	      // One row per reply: column 0 is the round-trip time, column 1 the server-minus-system
	      // offset in ms; rows from successCount on stay zero and are not read.
	      long[][] arrayLookupResults  = new long [NTP_SAMPLE_SIZE][2];
	      int successCount;
	      long averageDelta;

	      UtilitiesNTP client = new UtilitiesNTP();
	      boolean ntpSuccess;
	      successCount = 0;
	      int failCount = 0;
	      String syncStatus= "";
	      // Each pass makes one request, so a round makes at most 29: 19 replies plus 10 failures
	      // is the most possible before one of the limits is hit.
	      while (successCount < NTP_SAMPLE_SIZE && failCount < NTP_MAX_FAIL_COUNT) {

	        //	update status string and flash onscreen status
	        syncStatus += "_ ";
	        // The trailing "_ " marks the request in flight; it is then cut off and replaced by "-
	        // " for a reply or "x " for a failure, so one reply then one failure reads "- x ".
	        publishProgress(syncStatus);

	        // Queries the pool.ntp.org server name, passing 2500 as the timeout argument; each
	        // false return counts one failure.
	        ntpSuccess = client.requestTime("pool.ntp.org", 2500);
	        if (ntpSuccess) {
	            // Server time moved forward by the SystemClock.elapsedRealtime time that has
	            // passed since the reference point from getNtpTimeReference, giving the server
	            // time for this moment.
	            now = (client.getNtpTime() + SystemClock.elapsedRealtime() - client.getNtpTimeReference() );

	            //	get the system time and calculate the delta
		  	    currentSystemMillis = System.currentTimeMillis();
		  	    // Positive when the system clock is behind the server: a server time of
		  	    // 10:00:00.500 against a system time of 10:00:00.200 gives +300.
		  	    thisOffsetInMillis = (now - currentSystemMillis);
	            arrayLookupResults[successCount][0] = client.getRoundTripTime();
	            arrayLookupResults[successCount][1] = thisOffsetInMillis;

	            //	increment success count, update status, and flash
	            successCount++;
	            syncStatus = syncStatus.substring(0, syncStatus.length() - 2);
	            syncStatus += "- ";
	        } else {
	            failCount++;
	            syncStatus = syncStatus.substring(0, syncStatus.length() - 2);
	            syncStatus += "x ";
	        }
            publishProgress(syncStatus);
	      }

	      //	success unless the maximum number of failures was reached
	      boolean success = (NTP_MAX_FAIL_COUNT == failCount) ? false : true;

	      //	sort the collected samples by time delta
	      Arrays.sort(arrayLookupResults, 0, successCount, new Comparator<long[]>() {public int compare(long[] number1, long[] number2) {
	          long delta1 = number1[1];
	          long delta2 = number2[1];

	          int compareResult;
	          if (delta1 > delta2) {
	              compareResult = 1;
	          } else if (delta1 < delta2) {
	              compareResult = -1;
	          } else {
	              compareResult = 0;
	          }
	          return (compareResult);
	      }});

	      //	average the time deltas, skipping the lowest 40% of the sorted samples
	      long	preAverageSum = 0;
	      int		sampleCount	= 0;
	      // The start index is 40% of the count, truncated: with 20 samples the sum covers indices
	      // 8 to 19, twelve values; with 8 samples it covers indices 3 to 7, five values. The
	      // largest offsets are always kept.
	      for (int i = (int)(0.4 * successCount); i < successCount; i++) {
	          preAverageSum	+= arrayLookupResults[i][1];
	          sampleCount++;
	      }
	      // With no replies sampleCount is zero and the average is 0, but that case is never
	      // applied, because it falls below MIN_NTP_SAMPLES.
	      averageDelta = (0 < sampleCount) ? preAverageSum / sampleCount : 0;
	      Log.d(TAG, "Average: " +  String.valueOf(averageDelta));

	      //	determine status update and set average if successful
	      String syncReport = "";
	      if (true == success) {
	        syncReport = "Sync Complete";
	        // When UtilitiesMisc.isNook() is true the report adds a note about display lag; the
	        // offset itself is not adjusted for it.
	        if (UtilitiesMisc.isNook()) {
	          syncReport +=  ". Note: eInk screens are 0.2 seconds slow/behind.";
	        }
		    // Writes the outer field from the worker thread; the digits show the new value only
		    // when onPostExecute redraws them.
		    ActivityMenuCalibrate.this.offsetInMillis = averageDelta;
		    UtilitiesTime.timeSetCalibrationOffsetMillis(averageDelta);
		    UtilitiesMisc.settingsSetCalibrationOffset(ctx, averageDelta);
		    UtilitiesMisc.settingsSetCalibrationWhen(ctx);
		    UtilitiesMisc.settingsSetCalibrationHow(ctx, "NTP");
	      } else {

	        //	even if not enough samples, set if marginal success
	        if (MIN_NTP_SAMPLES <= successCount) {
			    // The round stopped on 10 failures but got at least 8 replies: the trimmed average
			    // is still applied, and only the report differs.
			    ActivityMenuCalibrate.this.offsetInMillis = averageDelta;
			    UtilitiesTime.timeSetCalibrationOffsetMillis(averageDelta);
			    UtilitiesMisc.settingsSetCalibrationOffset(ctx, averageDelta);
		  	    UtilitiesMisc.settingsSetCalibrationWhen(ctx);
			    UtilitiesMisc.settingsSetCalibrationHow(ctx, "NTP");
			    syncReport = "Marginal Connection";
		        if (UtilitiesMisc.isNook()) {
		          syncReport +=  ". Note: eInk screens are 0.2 seconds slow/behind.";
		        }
	        } else {
	          // Fewer than 8 replies: nothing is changed and the offset stays as it was.
	          syncReport = "Poor NTP Connection, Retry";
	        }
	      }

	      //	publish the final status
	      publishProgress(syncReport);
	      resp = syncReport;
	    } catch (Exception e) {
	      // Any exception ends the round without applying an offset; its message becomes the
	      // result, and no final status is published.
	      e.printStackTrace();
	      resp = e.getMessage();
	    }

	    return resp;
	  }

	  @Override
	  protected void onPostExecute(String result) {
	    // Runs on the UI thread after doInBackground, so an NTP-derived offset first shows in the
	    // digits here.
	    updateOffsetOnScreen();
	  }

	  @Override
	  protected void onPreExecute() {}

	  @Override
	  protected void onProgressUpdate(String... text) {
	    // Only the first string of each update is used; every publishProgress call in this task
	    // passes exactly one.
	    Log.d(TAG, text[0]);
	    syncProgressView.setText(text[0]);
	  }
	}
	
	/**
	 * Creates a new AsyncTaskNTP on each call, since an AsyncTask instance can be executed only
	 * once.
	 */
	public void getNTPSync() {

	      //	create the task
	      AsyncTaskNTP ntpTask = new AsyncTaskNTP();


	      Log.d(TAG, "NTP: launching task");

	      //	execute the task
	      ntpTask.execute(new String[0]);

	      Log.d(TAG, "NTP: launched");
		}
		
	
	@Override
    protected void onStop() {
        super.onStop();
        
        // Analytics stop is skipped when UtilitiesMisc.isNook() is true, as in onStart, so start
        // and stop calls pair up.
        if (!UtilitiesMisc.isNook()) {
           EasyTracker.getInstance(this).activityStop(this);
        }

        // Screen stays on only while this screen is visible; onResume and prepScreenDisplay set
        // the flag again.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		//	stop clock-related screen updating
		mHandler.removeCallbacks(mUpdateTimeTask);

        Log.d(TAG, "CALIBRATE: stopped");
    }

	@Override
	protected void onPause() {
		super.onPause();

		//	stop ticking clock-related screen updates
		mHandler.removeCallbacks(mUpdateTimeTask);

		//	shut off the wifi if autokill is set
		if (UtilitiesMisc.settingsGetAutoKillWiFi(this)) {
			// With auto-kill set, the Wi-Fi radio is turned off whenever this screen leaves the
			// foreground, whatever its state before the screen opened.
			wifi.setWifiEnabled(false);
		}

        Log.d(TAG, "CALIBRATE: paused");
	}

	@Override
	protected void onResume() {
		super.onResume();

        // Restarts the refresh loop cancelled in onPause, reloads the font in case the setting
        // changed, and records a user press through UtilitiesTime.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		//	record the latest user interaction
      	UtilitiesTime.updateLastUserPress();

		//	set a few display parameters
		prepScreenDisplay();

		//	schedule the next screen update
		scheduleNextScreenUpdate();
	}

	/**
	 * Removing pending posts first keeps at most one refresh queued, so calls from onCreate,
	 * onResume and the runnable never stack up; postAtTime reads its target time on the
	 * SystemClock.uptimeMillis clock.
	 */
	private void scheduleNextScreenUpdate() {
		//  first kill any scheduled runs just in case
		mHandler.removeCallbacks(mUpdateTimeTask);

		//  and schedule the next update
		mHandler.postAtTime(mUpdateTimeTask, UtilitiesTime.calculateNextScreenUpdateTime());
	}

	private void updateOffsetOnScreen() {
		String	offsetText;
		int		digitCount;

	    // Zero-pads to at least four digits and splits from the right: 875 becomes 0875, shown as
	    // seconds 0, tenths 8, hundredths 7 and thousandths 5; 12345 has five digits, so the
	    // seconds field takes everything left of the last three, 12.
	    offsetText = String.format("%04d", offsetInMillis);
	    digitCount = offsetText.length();
	    offset0001.setText(offsetText.substring((digitCount -1), digitCount + 0));
	    offset0010.setText(offsetText.substring((digitCount -2), digitCount -1));
	    offset0100.setText(offsetText.substring((digitCount -3), digitCount -2));
	    offset1000.setText(offsetText.substring(0, (digitCount -3)));
	}

	private void updateTimeOnScreen() {
		//  display the sync'ed time
		Calendar calendar = Calendar.getInstance();
	  	// Shows system time plus the offset as UtilitiesTime computes it, so a new offset appears
	  	// on the next refresh.
	  	calendar.setTimeInMillis(UtilitiesTime.timeGetSystemTimeWithOffset());
	  	int h24 = calendar.get(Calendar.HOUR_OF_DAY);
	  	int h12 = calendar.get(Calendar.HOUR);
	  	int mm = calendar.get(Calendar.MINUTE);
	  	int ss = calendar.get(Calendar.SECOND);

	  	//  24-hour or 12-hour display
		String timeString;
	  	// ActivityMain.appSettingMilitaryTimeFlag equal to 1 selects the 24-hour format; any other
	  	// value gives the 12-hour format.
	  	if (1 == ActivityMain.appSettingMilitaryTimeFlag) {
	  		timeString =  String.format(Locale.US, "%02d:%02d:%02d", h24, mm, ss);
	  	} else {
	  		// Calendar.HOUR is 0 for both noon and midnight, so 0 is shown as 12; %2d pads
	  		// single-digit hours with a space, so 9:05:03 shows as " 9:05:03".
	  		if (0 == h12) {h12 = 12;}
	  		timeString =  String.format(Locale.US, "%2d:%02d:%02d", h12, mm, ss);
	  	}

		//  update timer text view
		tickingClockView.setText(timeString);
	}

	/**
	 * Shared by onCreate and onResume: loads the clock font from assets by the appSettingFont
	 * preference, falling back to orbitron_black.ttf, and sets the text to 100 dip when
	 * UtilitiesMisc.isNook() is true.
	 */
	private void prepScreenDisplay() {

		//	get preferences from local default
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		String fontName = prefs.getString("appSettingFont", "orbitron_black.ttf");

	  	//	set font for ticking clock in case user changed it
	  	Typeface font = Typeface.createFromAsset(getAssets(), fontName);
	  	tickingClockView.setTypeface(font);
	  	if (UtilitiesMisc.isNook()) {
	  		tickingClockView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 100.0f);
	  	}
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

        @Override
        public void onStart() {
            super.onStart();

            // Same check as in onStop, so analytics start and stop are skipped together.
            if (!UtilitiesMisc.isNook())
               EasyTracker.getInstance(this).activityStart(this);
        }

}
