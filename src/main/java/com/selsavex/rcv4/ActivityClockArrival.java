package com.selsavex.rcv4;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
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

import org.apache.commons.lang.StringUtils;

public class ActivityClockArrival extends FragmentActivity {

	TextView hhView, mmView, secondsLeftView, secondsRightView, colonView;
	TextView statusView;
	TextView help1View, help2View, mostRecentView;
	ImageView logoView;
	Button buttonSplitView;
	ImageButton imageButtonUp, imageButtonDn;
	IntentFilter filter;
	MyReceiver receiver;
	LinearLayout ssLayout;

	WifiManager wifi;
	
	static int layoutCount = 0;
	int powerModeDivisor;

	static final double FONT_RATIO_MEASURED = 1.103;
	static final double FONT_RATIO_PRACTICAL = 1.3;
	
	// Database stuff
	DBAdapter db = new DBAdapter(this);
	
	// Used to update the clock view
	private Handler mHandler = new Handler();

	int currentPressX;
	int currentPressY;
	private int flagInRainMode;

	private Runnable longTouchWarningRunnable;
	private Handler touchHandler;
	
	// Holds the offset calibration time
	long millisOfOffset;
	
	// Holds the time between split time button presses (training)
	long currentIntervalInMilliseconds;
	
	// Used to set up the overlay screen when it's raining
	// so we don't trigger erroneous touches during dialog
	ImageView screenOverlayView;
	
	// Screen update handler code
	// schedules the next screen update via scheduleNextScreenUpdate()
	private Runnable mUpdateTimeTask = new Runnable() {
		// The task keeps itself alive by rescheduling. The chain stops only when onPause or onStop
		// removes the callback.
		public void run() {
			updateTimeOnScreen();
			updateCheckInTimeOnButton();
			scheduleNextScreenUpdate();
			checkTimeOutDisable();
		}
	};

	private DBAdapter dbHelper;

	static final String TAG = "NRS-Clock";


	// Top menu support 
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retValue = true;
		switch (item.getItemId()) {
		case R.id.menuidupload:
			Intent activityUploadMenu = new Intent(getBaseContext(), ActivityMenuUpload.class);
			startActivity(activityUploadMenu);			
			break;
		case R.id.menuidcalibrate:
			Intent activityCalibrateMenu = new Intent(getBaseContext(), ActivityMenuCalibrate.class);
			startActivity(activityCalibrateMenu);			
			break;
		case R.id.menuidsettings:
			Intent activitySettingsMenu = new Intent(getBaseContext(), ActivityMenuSettings.class);
			startActivity(activitySettingsMenu);			
			break;
		default:
			retValue = super.onOptionsItemSelected(item);
			break;
		}
		return retValue;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_clock, menu);
		// This assumes menu_clock has at least one item. getItem(0) throws
		// IndexOutOfBoundsException on an empty menu.
		Log.d(TAG,"ARRIVAL: menu title0: " + menu.getItem(0).getTitle() );
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Set up the theme color
		UtilitiesMisc.setThemeColor(this);
		
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		Log.d(TAG,"ARRIVAL: setup begins");

		// requestWindowFeature must run before setContentView, or Android throws
		// AndroidRuntimeException.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		Log.d(TAG,"ARRIVAL: window set up");

		setContentView(R.layout.activity_clockarrival);
		UtilitiesMisc.setLogoColor(this,(ImageView) findViewById(R.id.nrsLogo));
		
		Log.d(TAG,"ARRIVAL: view inflated");

		wifi = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);

		// Find the views we'll use
		hhView = (TextView) findViewById(R.id.hhView);
		mmView = (TextView) findViewById(R.id.mmView);
		colonView = (TextView) findViewById(R.id.colonView);
		secondsLeftView = (TextView) findViewById(R.id.secTens);
		secondsRightView = (TextView) findViewById(R.id.secOnes);
		statusView = (TextView) findViewById(R.id.statusArea);
		help1View = (TextView) findViewById(R.id.help1);
		help2View = (TextView) findViewById(R.id.help2);
		logoView = (ImageView) findViewById(R.id.nrsLogo);
		mostRecentView = (TextView) findViewById(R.id.mostRecentArea);
		buttonSplitView = (Button) findViewById(R.id.buttonSplit);
		imageButtonDn = (ImageButton) findViewById(R.id.imageButtonDn);
		imageButtonUp = (ImageButton) findViewById(R.id.imageButtonUp);
		ssLayout = (LinearLayout) findViewById(R.id.ssLayout);
		
		// No calibrate time at first
		millisOfOffset = 0;
		// The setting is multiplied by 1000 in int arithmetic, so 30 becomes 30000 ms. The
		// interval is read only here, so a changed setting takes effect only when the activity is
		// created again.
		currentIntervalInMilliseconds = UtilitiesMisc.getCarIntervalInt(this) * 1000;
		
		// Set up power mode divisor default
		powerModeDivisor = 1;

		// Make our logo appear on top of other stuff
		logoView.bringToFront();

		Log.d(TAG,"ARRIVAL: views found");
		
		// set up the screen TypeFace for all text based boxes.
		// Parse the color setting and switch logo as well
		prepScreenDisplay();
		
		// make sure screen doesn't go to sleep
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		// Open the helper and database.
		dbHelper = new DBAdapter(this);
		dbHelper.open();

		Log.d(TAG,"ARRIVAL: database opened");
		
		updateStatusArea();
		scheduleNextScreenUpdate();

		Log.d(TAG,"ARRIVAL: update scheduled");

		// Button Split 
		Button buttonSplit = (Button) findViewById(R.id.buttonSplit);
		buttonSplit.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
					// The tap records the time shifted by the current +/- offset. It does this
					// before opening the number entry screen, so the record exists when that
					// screen starts.
					UtilitiesTime.timeRecordCurrentTimeWithDelta(ActivityClockArrival.this, "arrival", millisOfOffset);
					UtilitiesTime.updateLastUserPress();
					// Start up the EditSetNumberActivity class
					Intent intent = new Intent(getBaseContext(),
							EditSetNumberActivity.class);
					startActivity(intent);
			}
		});

		// Set up back button
		ImageButton buttonBack = (ImageButton) findViewById(R.id.buttonBack);

		buttonBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Close off our helper and database.
				dbHelper.close(); // helper and database.
				// open previous activity
				finish();
			}
		});

		// Set up up button (+)
		ImageButton buttonUp = (ImageButton) findViewById(R.id.imageButtonUp);

		buttonUp.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				
				// one increment earlier
				millisOfOffset += currentIntervalInMilliseconds;
				UtilitiesTime.updateLastUserPress(); 
				// update checkin time early
				updateCheckInTimeOnButton();
			}
		});

		// Set up down button (-)
		ImageButton buttonDn = (ImageButton) findViewById(R.id.imageButtonDn);

		buttonDn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// one increment early
				millisOfOffset -= currentIntervalInMilliseconds;
				UtilitiesTime.updateLastUserPress(); 
				// update checkin time early
				updateCheckInTimeOnButton();
			}
		});


		// Set up most recent field
		mostRecentView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
					// get last record
				long entryID = dbHelper.getLastRecordID();
					// shove data to intent
					Intent intent = new Intent(getApplicationContext(),
							EditActivity.class);
					// EditActivity receives the row id as a String extra under the key
					// "databaseKeyID".
					intent.putExtra("databaseKeyID", String.valueOf(entryID));
					startActivity(intent);
			}
		});
		
		// Set up !!! flag so it links to edit activity
		help2View.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
					// get last record
					long entryID = dbHelper.getLastRecordID();
					// shove data to intent
					Intent intent = new Intent(getApplicationContext(),
							EditActivity.class);
					intent.putExtra("databaseKeyID", String.valueOf(entryID));
					startActivity(intent);
			}
		});
		
		// Set up activity shortcut (text based view item)
		statusView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
					Intent intent = new Intent(getBaseContext(),
							ActivityLogViewer3.class);
					startActivity(intent);
			}
		});

		// Set up !!! area (between buttons) so it links to the log viewer
		help1View.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
					Intent intent = new Intent(getBaseContext(),
							ActivityLogViewer3.class);
					startActivity(intent);
			}
		});

		// Set up white space around split button to reset
		// touch time (which resets auto turn off counter)
		ssLayout.setOnClickListener(new View.OnClickListener() {
			// A tap on the blank area around the split button counts as a user press. It
			// re-evaluates the power mode at once instead of waiting for the next tick.
			public void onClick(View v) {
					UtilitiesTime.updateLastUserPress();
					checkTimeOutDisable();
			}
		});

		// Grab the overlay screen for flags
		screenOverlayView = (ImageView) findViewById(R.id.screenOverlayForRain);
		
		// Set up for no rain flag
		flagInRainMode = 0;
		
        //	initialize rain overlay	
        Display display = getWindowManager().getDefaultDisplay();
		// The overlay is sized to the full display dimensions at creation time.
		UtilitiesRain.RainOverlaySetup(display.getWidth(), display.getHeight());

        touchHandler = new Handler(); 
        
        longTouchWarningRunnable = new Runnable() { 
        	
        	 public void run() { 
             	Log.d(TAG,"ZOMG long press!!!!"); 
     	        // Get a bit map for the overlay screen
     	        UtilitiesRain.MarkRainSpot(screenOverlayView, currentPressX, currentPressY);
     	        
     	        // Set flag so we know our dispatchTouch handler deals with rain cleaning mode
     	        flagInRainMode=1;
        	 } 
        }; 

		// setup broadcast receiver for updating with new splits		
		filter = new IntentFilter("com.selsavex.rcv4.NEW_SPLIT");
		receiver = new MyReceiver();

		Log.d(TAG,"ARRVIAL: setup complete");

	}
	

	@Override
	public boolean dispatchTouchEvent(MotionEvent e){
		   
		int currentAction=e.getAction();

		// Log the location so we know where we are.
		currentPressX = (int)e.getX();
		currentPressY = (int)e.getY();

		// if not in rain mode, do our long touch handler
		
		if (1==flagInRainMode){

			switch (currentAction){
			
				// Mark rain if touched or moved
				case MotionEvent.ACTION_DOWN:
				case MotionEvent.ACTION_MOVE:
					UtilitiesRain.MarkRainSpot(screenOverlayView, currentPressX, currentPressY);
					break; 
					
				// Up stop, close dialog
				case MotionEvent.ACTION_UP:
		    		// Lifting the finger ends rain mode. The next touch goes back to long-press
		    		// detection.
		    		UtilitiesRain.ClearRainSpot(screenOverlayView);
			        flagInRainMode=0;
					break;
					
				default:
		        	Log.d(TAG,"RAIN: OTHER TOUCH EVENT " + String.valueOf(currentAction));
		        	break;
			}			
		}
		else{			
			switch (currentAction){
				case MotionEvent.ACTION_DOWN:
			        if (touchHandler != null) { 
		                touchHandler.removeCallbacks(longTouchWarningRunnable); 
		           } 
			        // The runnable is posted 2000 ms after a down event. If no up event arrives by
			        // then, it enters rain mode at the last recorded touch point. Move events do
			        // not cancel it, so a finger that is held and dragged still triggers it.
			        touchHandler.postDelayed(longTouchWarningRunnable,2000); 
			        break;
			        
				case MotionEvent.ACTION_MOVE:
					break;
					
				case MotionEvent.ACTION_UP:
			        if (touchHandler != null) { 
		                touchHandler.removeCallbacks(longTouchWarningRunnable); 
			           } 
					break;
				default:
		        	Log.d(TAG,"RAIN: OTHER TOUCH EVENT " + String.valueOf(currentAction));
		        	break;
			}
		}
		// Every event is still passed on, in rain mode too, so the views underneath receive the
		// same touches.
		return super.dispatchTouchEvent(e);
	
	}	
	
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean retValue = true;
		switch (keyCode) {
		// fascia buttons on nook
		case KeyEvent.KEYCODE_PAGE_UP:
			// close dbase
			dbHelper.close();
			finish();
			break;

		case KeyEvent.KEYCODE_PICTSYMBOLS:
		case KeyEvent.KEYCODE_SWITCH_CHARSET:
			// The hardware keys record the plain current time, without millisOfOffset.
			UtilitiesTime.timeRecordCurrentTime(this, "arrival");
			UtilitiesTime.updateLastUserPress(); 
			// Start up the EditSetNumberActivity class
			Intent intent = new Intent(getBaseContext(),
					EditSetNumberActivity.class);
			startActivity(intent);
			break;
		default:
			// Handled keys return true and are consumed. All other keys go to the default
			// handling.
			retValue = super.onKeyDown(keyCode, event);
			break;
		}
		return retValue;
	}

	
	@Override
	protected void onStop() {
	    super.onStop();
	    
	    // if not NOOK, do EasyTracker stop
	    if (!UtilitiesMisc.isNook())
	    	EasyTracker.getInstance(this).activityStop(this);
	    	
	    // This pairs with the flag added in onResume, so the screen may sleep while the activity
	    // is not visible.
	    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);		    
		mHandler.removeCallbacks(mUpdateTimeTask);
		Log.d(TAG,"ARRVIAL: stopped");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// also when leaving by the back key, not only by the back button or page up
		dbHelper.close();
	}

    @Override
    protected void onPause() {
        super.onPause();

        mHandler.removeCallbacks(mUpdateTimeTask);

        // Halt the receiver - dont really need it if not visible
        unregisterReceiver(receiver);
		Log.d(TAG,"ARRVIAL: paused");

    }


	@Override
	protected void onResume() {
		super.onResume();
		
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);		    
		
		// treat coming back as a user press (from the split activity)
		UtilitiesTime.updateLastUserPress(); 
		
		// update fragment
		UtilitiesMisc.NotifyPingFragmentOfNewState(true, getApplicationContext());

		// Parse and set look and makeup from preferences	
		// incase color changed in split screen
		prepScreenDisplay();
		
		ScaleClockFonts();

		updateStatusArea();

		scheduleNextScreenUpdate();

		// if autokillwifi is set, then shut down wifi
		if (UtilitiesMisc.settingsGetAutoKillWiFi(this)) {
			// This runs on every resume while the setting is on, so wifi turned on elsewhere is
			// switched off again on return.
			wifi.setWifiEnabled(false);
		}
		
		// reset the filter so new records can be added to the events list view
		registerReceiver(receiver, filter);

	}

	
	private void updateStatusArea() {
		
		String readSplit = "";
		String readRunID = "";
		String currentString = "";
		boolean firstRecord = true;

		// update db
		db.open();

		// get most recent for top right box
		Cursor c = db.getLastFewSplits();

		// grab first record and store is as most recent view
		// grab successive records and append to status view		
		while (c.moveToNext()) {
			
			// The first row fills the most-recent box and is then also appended to the status list
			// below. Every later row is preceded by a newline, so there is no trailing line break.
			if (true == firstRecord){
				firstRecord = false;
				
			    // Grab split and runid
				readSplit = c.getString(1);
				readRunID = c.getString(0);
			
				//	If this is a nook, append the runid to splittime
				if (UtilitiesMisc.isNook()) {
					// A null or empty run id is shown as "???" rather than a blank.
					if (c.getString(0) == null
							|| c.getString(0).length() == 0) {
						mostRecentView.setText(readSplit + " #"+ "???");	
					} else {
						mostRecentView.setText(readSplit + " #" + readRunID);	
					}
				}
				else{
					mostRecentView.setText(readSplit);
				}
					
			}
			else{
				currentString = currentString + "\n";
			}
			
			// Grab split and runid
			readSplit = c.getString(1);
			readRunID = c.getString(0);
			
			//	If this is a nook, append the runid to splittime
			if (UtilitiesMisc.isNook()) {
				if (c.getString(0) == null
						|| c.getString(0).length() == 0) {
					currentString = currentString + readSplit + " for # " + "???";	
				} else {
					currentString = currentString + readSplit + " for # " + readRunID;	
				}
			}
			else{
				// Put the split time on the status line, then runid.
				if (c.getString(0)== null || c.getString(0).length()==0)
					currentString = currentString + readSplit + " # " + "???";
				else
					currentString = currentString + readSplit +" # "+ readRunID;
			}				
		}
		
		// close cursor
		c.close();
		
		// close db
		db.close();		
		
		// Put what we found in the right place.
		statusView.setText(currentString);
		
		return;
		
	}
	
	
	private void scheduleNextScreenUpdate() {
        // First, turn off any outstanding update tasks, lets not let any
        // multiples get stacked up waiting to run.
        mHandler.removeCallbacks(mUpdateTimeTask);

        // Now, calculate a more precise time to update the screen to prevent
        // the seconds portion from lagging behind.
        mHandler.postAtTime(mUpdateTimeTask,UtilitiesTime.calculateNextScreenUpdateTime());
	}

	// Update check in time on buttons
	private void updateCheckInTimeOnButton(){

		long secondsSinceLastPress;
		long lookaheadDots;
		long checkInSubtractTime;
		
		// How many intervals are we offset
		checkInSubtractTime = millisOfOffset / currentIntervalInMilliseconds;
		
		// How long until we show the .. locator
		secondsSinceLastPress = UtilitiesTime.secondsSinceLastUserPress();
		
		// After enough idle seconds, drop the offset
		if (9 <= secondsSinceLastPress){
			millisOfOffset = 0;
			lookaheadDots = 0;
		}
		else{
			// This gives one dot per remaining second. For example, 3 seconds after a press the
			// button shows 6 dots, and the count falls by one on each screen update.
			lookaheadDots = 9 - secondsSinceLastPress;
		}
		
		long intendedCheckIn = UtilitiesTime.timeCalculateCheckInWithOffset(this, millisOfOffset);
		
		// locale used for formatting the time
		Locale locale = Locale.US;
		
		// Create a counting date / time object for computing
		// the intended check in time
		Calendar calIntendedTime = Calendar.getInstance();
		calIntendedTime.setTimeInMillis(intendedCheckIn);

		// initialize variables we'll use per update
		int militaryhours;
		int hour;
		int minutes;
		int seconds;

		// Grab the variables we want
		militaryhours = calIntendedTime.get(Calendar.HOUR_OF_DAY);
		hour = calIntendedTime.get(Calendar.HOUR);
		minutes = calIntendedTime.get(Calendar.MINUTE);
		seconds = calIntendedTime.get(Calendar.SECOND);
		
		String hhmmss;
		
		if (1 == ActivityMain.appSettingMilitaryTimeFlag) {
			// put them on the screen
			hhmmss = String.format(locale, "%02d:%02d:%02d",
					militaryhours, minutes, seconds);
		} else {
			// Calendar.HOUR is 0 at noon and midnight, so this shows it as 12. The %2d format pads
			// single-digit hours with a space, for example " 9:05:07".
			if (hour == 0) {
				hour = 12;
			}
			hhmmss = String.format(locale, "%2d:%02d:%02d", hour,
					minutes, seconds);
		}
		
		// add line breaks if app doesn't fit in split button
		String buttonText = "";
		
		// portrait
		if (Configuration.ORIENTATION_PORTRAIT == UtilitiesMisc.getScreenOrientation(getApplicationContext())) {
			buttonText = getResources().getString(R.string.arrival_button_text_cap_time) + "\n" + hhmmss;
		} else {
			buttonText = getResources().getString(R.string.arrival_button_text_cap_time) + " " + hhmmss;
		}
		
		// if check in subtract time has been modified,
		// add it to readable string just for grins.
		if (0 != checkInSubtractTime) {
			
			if (checkInSubtractTime > 0) {
				buttonText = buttonText + " (+"
						+ String.valueOf(checkInSubtractTime) + ")";
			}
			if (checkInSubtractTime < 0) {
				buttonText = buttonText + " ("
						+ String.valueOf(checkInSubtractTime) + ")";
			}
			
			// Add dots if applicable
			buttonText = buttonText + StringUtils.repeat(".", (int) lookaheadDots);
		}
				
		// Put the check in time on the button
		buttonSplitView.setText(buttonText);
		
	}
	
	
	// Scale the clock fonts once the layout is known
	private void ScaleClockFonts() {

	    // get ref to our layout.
	    TextView tvSecOns = (TextView)findViewById(R.id.secOnes);
	    tvSecOns.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

	            @Override
	            public void onGlobalLayout() {
					Log.v(TAG, "onGlobalLayout.secTens>>>");

					int height = tvSecOns.getHeight();
					int width = tvSecOns.getWidth();
					
					float heightForFont = UtilitiesMisc.CalculateFontHeight(height, width,FONT_RATIO_PRACTICAL);
					
					Log.v(TAG, "secTens raw height: " + height);
					Log.v(TAG, "secTens raw width :  " + width);
					Log.v(TAG, "scaled Height     : " + heightForFont);
					
					// Set seconds only (because of the way the font stretches)
					secondsLeftView.setTextSize(TypedValue.COMPLEX_UNIT_PX,heightForFont);
					secondsRightView.setTextSize(TypedValue.COMPLEX_UNIT_PX,heightForFont);

					// layoutCount is static, so it counts layout callbacks across every listener
					// this method adds and every instance of the activity. The listener removes
					// itself on any call once the count has reached 3.
					layoutCount++;
					
					// remove global layout listener after the third try
					if (3 <= layoutCount){
						if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
							tvSecOns.getViewTreeObserver().removeOnGlobalLayoutListener(this);
						} else {
							tvSecOns.getViewTreeObserver().removeGlobalOnLayoutListener(this);
						}	   
						
						Log.v(TAG, "onGlobalLayout.secTens<<<");
					}
	            }

	   });

	   // get ref to wrapper linear layout
	    final LinearLayout TimeWrapperView = (LinearLayout)findViewById(R.id.TimeWrapper);
	    TimeWrapperView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

		    @SuppressLint("NewApi")
			@Override
	            public void onGlobalLayout() {
					Log.v(TAG, "onGlobalLayout>>>");

					int width = TimeWrapperView.getWidth();
					int height = TimeWrapperView.getHeight();
					
					Log.v(TAG, "TimeWrapperView raw height: " + height);
					Log.v(TAG, "TimeWrapperView raw width:  " + width);

					// if screen is portrait
					if (Configuration.ORIENTATION_PORTRAIT == UtilitiesMisc.getScreenOrientation(getApplicationContext()))
					{	
						Log.v(TAG, "Screen orientation: portrait");
						
						// compute the scaled clock font size
						// assume we want to quantize the top half vertically to at most
						// seconds up to a third of the width
						float scaleFactor;
						if (UtilitiesMisc.isNookGlowLightPlus()) {
							scaleFactor = 0.5f;
						} else {
							scaleFactor = (float) FONT_RATIO_PRACTICAL;
						}

						// For example, a width of 1000 px with factor 1.3 gives a 260 px
						// hours/minutes size. On a GlowLight Plus the factor is 0.5, which gives
						// 100 px. The seconds size is set by the other listener.
						int hhmmHeight = (int) (width/5.0f * scaleFactor);
						int secHeight = (int) ((width/2.0f)  * scaleFactor);

						Log.v(TAG, "scaled hhmmHeight: " + hhmmHeight);
						Log.v(TAG, "scaled secHeight:  " + secHeight);
						Log.v(TAG, "scaleFactor: " + scaleFactor);
						
						// Set hours and minutes
						hhView.setTextSize(TypedValue.COMPLEX_UNIT_PX,hhmmHeight);
						mmView.setTextSize(TypedValue.COMPLEX_UNIT_PX,hhmmHeight);
						colonView.setTextSize(TypedValue.COMPLEX_UNIT_PX,hhmmHeight);
					}
					else {
						Log.v(TAG, "Screen orientation: landscape");
						
						// compute the scaled clock font size
						// assume we want to quantize the top half verticall to at most
						// seconds up to a third of the width
						int hhmmHeight = (int) ((width / 8) * 1.3);
						int secHeight = (int) ((width / 3) * 1.4);

						Log.v(TAG, "scaled hhmmHeight: " + hhmmHeight);
						Log.v(TAG, "scaled secHeight:  " + secHeight);
						
						// Set hours and minutes
						hhView.setTextSize(TypedValue.COMPLEX_UNIT_PX,hhmmHeight);
						mmView.setTextSize(TypedValue.COMPLEX_UNIT_PX,hhmmHeight);
						// In landscape the colon text is "- -" and gets a fixed 20 dip size
						// instead of the hours size.
						colonView.setTextSize(TypedValue.COMPLEX_UNIT_DIP,20);			
					}

					if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
						TimeWrapperView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
					} else {
						TimeWrapperView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
					}	   
					Log.v(TAG, "onGlobalLayout<<<");
				}
	   });
	   
	}


	
	@SuppressWarnings("deprecation")
	private void oldScaleClockFonts() {

	   // get ref to our layout.
	    final LinearLayout TimeWrapperView = (LinearLayout)findViewById(R.id.TimeWrapper);
	    TimeWrapperView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

		    @SuppressLint("NewApi")
			@Override
	            public void onGlobalLayout() {
					Log.d(TAG, "onGlobalLayout>>>");
	                // Log the width and height of our layout
	                int width = TimeWrapperView.getWidth();
	                int height = TimeWrapperView.getHeight();

	                Log.d(TAG, "width: " + width);
	                Log.d(TAG, "height: " + height);

					if (Configuration.ORIENTATION_PORTRAIT == UtilitiesMisc.getScreenOrientation(getApplicationContext()))
					{						
						// compute the scaled clock font size
						// assume we want to quantize the top half verticall to at most
						// seconds up to a third of the width
						int hhmmHeight = (int) (width/5 * 1.3);
						int secHeight = (int) ((width/2) * 1.3);
						
						if (UtilitiesMisc.isNookGlowLightPlus()){
							secHeight=200;
						}
						
						Log.d(TAG, "hhmmHeight: " + hhmmHeight);
						Log.d(TAG, "secHeight:  " + secHeight);
						
						// Set hours and minutes
						hhView.setTextSize(TypedValue.COMPLEX_UNIT_PX,hhmmHeight);
						mmView.setTextSize(TypedValue.COMPLEX_UNIT_PX,hhmmHeight);
						colonView.setTextSize(TypedValue.COMPLEX_UNIT_PX,hhmmHeight);
	
						// Set seconds only (because of the
						// way the font stretches)
						secondsLeftView.setTextSize(TypedValue.COMPLEX_UNIT_PX,secHeight);
						secondsRightView.setTextSize(TypedValue.COMPLEX_UNIT_PX,secHeight);
					}
					else {
						// compute the scaled clock font size
						// assume we want to quantize the top half verticall to at most
						// seconds up to a third of the width
						int hhmmHeight = (width / 8);
						
						int secHeight = (int) ((width / 3) * 1.5);
						
						// on certain nooks, the font scaling is just wrong so we
						// need to force it to something that does OK.
						if (UtilitiesMisc.isNookGlowLightPlus()) {
							secHeight = 200;
						}
						
						Log.d(TAG, "hhmmHeight: " + hhmmHeight);
						Log.d(TAG, "secHeight:  " + secHeight);
						
						// Set hours and minutes - with special scaled f for colon
						hhView.setTextSize(TypedValue.COMPLEX_UNIT_PX,hhmmHeight);
						mmView.setTextSize(TypedValue.COMPLEX_UNIT_PX,hhmmHeight);
						colonView.setTextSize(TypedValue.COMPLEX_UNIT_PX,hhmmHeight/10);
						
						// Set seconds only (because of the
						// way the font stretches)
						secondsLeftView.setTextSize(TypedValue.COMPLEX_UNIT_PX,secHeight);
						secondsRightView.setTextSize(TypedValue.COMPLEX_UNIT_PX,secHeight);
					}

	               // Older API levels only have the deprecated version of this
					if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
						TimeWrapperView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
	                } else {
						TimeWrapperView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
	                }	   
					Log.d(TAG, "onGlobalLayout<<<");
	            }
	   });
	   
	}
	
	
	// Update the clock view
	private void updateTimeOnScreen() {
		
		int militaryhours;
		int hour;
		int minutes;
		int seconds;

		// get current system time or offset system time
		long sysTime = UtilitiesTime.timeGetSystemTimeWithOffset();

		Locale locale = Locale.US;

		// Create a counting date / time object for computing
		// the current time on the system clock
		Calendar rightNow = Calendar.getInstance();
		rightNow.setTimeInMillis(sysTime);

		// Grab the variables we want
		militaryhours = rightNow.get(Calendar.HOUR_OF_DAY);
		hour = rightNow.get(Calendar.HOUR);
		minutes = rightNow.get(Calendar.MINUTE);
		seconds = rightNow.get(Calendar.SECOND);

		// initialize variables we'll use per update
		String hh;
		String mm;
		int secondsTens;
		int secondsOnes;

		if (1 == ActivityMain.appSettingMilitaryTimeFlag) {
			hh = String.format(locale, "%02d", militaryhours);
		} else {
			if (hour == 0) {
				hour = 12;
			}
			hh = String.format(locale, "%2d", hour);
		}
		
		mm = String.format(locale, "%02d", minutes);

		// Get the seconds ones and tens out quick because we'll use it
		// twice just below
		secondsTens = seconds / 10;
		secondsOnes = seconds % 10;

		// If we are on a NOOK, limit the lower Seconds by taking the
		// remainder of the ones place divided by the divisor.
		if (UtilitiesMisc.isNook())
			secondsOnes = secondsOnes - (secondsOnes % powerModeDivisor);

		// put them on the screen
		secondsLeftView.setText(String.format("%d", secondsTens));
		secondsRightView.setText(String.format("%d", secondsOnes));

		hhView.setText(hh);
		mmView.setText(mm);
	}

	// Grab and parse the defaults to prepare the screen view scheme
	// based on the preference defaults. This includes look and feel.
	private void prepScreenDisplay() {
 		
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		
		// Change the graphic here or the appropariate clock view
		ImageView img = (ImageView) findViewById(R.id.nrsLogo);

		//	look for an set black background logo preference setting	
		String txtPref = settings.getString("appSettingBlackBackground", "1"); 
		// The preference is stored as a string. A value that is not numeric throws
		// NumberFormatException. "1" selects the _tw logo, and any other number selects _tb.
		int phonePref = Integer.parseInt(txtPref);

		if ( phonePref == 1)
			img.setImageResource(R.drawable.nrslogo839_tw);
		else
			img.setImageResource(R.drawable.nrslogo839_tb);
		
		// Put the colon in the middle if in portrait mode
		// and on the far edge if in landscape mode
		if (Configuration.ORIENTATION_PORTRAIT == UtilitiesMisc.getScreenOrientation(this)) {
			colonView.setText(":");
		}
		else{
			colonView.setText("- -");
		}
		
		// update font
		String fontName = settings.getString("appSettingFont", "orbitron_black.ttf");
		Typeface font = Typeface.createFromAsset(getAssets(), fontName);
		hhView.setTypeface(font);
		mmView.setTypeface(font);
		colonView.setTypeface(font);
		secondsLeftView.setTypeface(font);
		secondsRightView.setTypeface(font);
		
		// If we're a portrait mode, adjust the additional and subtractive
		// calibration buttons for touch
		if ((Configuration.ORIENTATION_PORTRAIT == UtilitiesMisc.getScreenOrientation(this)) && ( false == UtilitiesMisc.isNook())) {
			ViewGroup.LayoutParams layoutparams = imageButtonDn.getLayoutParams();
	        // LayoutParams.width is in pixels, so this is 130 px regardless of screen density. It
	        // applies only in portrait on devices that are not Nooks.
	        layoutparams.width = 130;	         
	        imageButtonDn.setLayoutParams(layoutparams);
	        
	        layoutparams = imageButtonUp.getLayoutParams();
	        layoutparams.width = 130;	         
	        imageButtonUp.setLayoutParams(layoutparams);
		}
		
		// Set SCREEN_ON flag
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);		    

	}

	// on nooks, lower the update rate after a period without presses;
	// on all devices, let the screen turn off after a longer period
	private void checkTimeOutDisable() {
		
        if (UtilitiesMisc.isNook()) {
        	
        	// after ten minutes without a press, set the power mode divisor to 10
        	// and show cover
    		if (ActivityMain.gLastUserPress + (AppConstants.MINUTES_TILL_LOW_POWER * 60000) < System.currentTimeMillis()) {
    			powerModeDivisor = 10;			
    			UtilitiesMisc.NotifyPingFragmentOfNewState(false, getApplicationContext());
    		}
    		else if (ActivityMain.gLastUserPress + (AppConstants.MINUTES_TILL_MEDIUM_POWER * 60000) < System.currentTimeMillis()) {
    			// after four minutes without a press, set the power mode divisor to 2
    			// and show cover
    			powerModeDivisor = 2;			
    			UtilitiesMisc.NotifyPingFragmentOfNewState(false, getApplicationContext());
    		}
    		else {
    			// Less than four minutes: full rate
    			powerModeDivisor = 1;			
    			UtilitiesMisc.NotifyPingFragmentOfNewState(true, getApplicationContext());
    		}
        }
        
		// Clear the screen on flag after twenty minutes without a press
		if (ActivityMain.gLastUserPress + (AppConstants.MINUTES_TILL_SLEEP_PREVENTION_DISABLED * 60000) < System.currentTimeMillis()) {
			this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);		    
		}
 		
	}
	
	@Override
    public void onStart() {
        super.onStart();

        // if not NOOK, do EasyTracker start
        if (!UtilitiesMisc.isNook())
        	EasyTracker.getInstance(this).activityStart(this);
        
    }
	

	// Broadcast receiver to receive notice when a new split has been 
	// put into the log by another activity (split activity)
	public class MyReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			Log.d(TAG, "===============New Split MyReceiver");
        	updateStatusArea();

		}

	}

}
