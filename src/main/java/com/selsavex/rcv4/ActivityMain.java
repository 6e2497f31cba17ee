/*
 * Runs the app's home screen: it loads display settings into static fields, wires the buttons and
 * options menu to the clock, log, location and settings screens, and keeps battery, WiFi and CPU
 * readings current. A battery receiver registered in onCreate fills gBatteryLevel and
 * gBatteryCharging. A Handler runnable rereads /proc/stat and the WiFi state every
 * SECONDS_TO_WATCH_CPU seconds; onResume starts it only when UtilitiesMisc.isNook() is true, and
 * onPause and onStop cancel it. A background thread listens on TCP port 8080, and each accepted
 * connection records a "finish" time and gets back a small HTTP page holding the calibrated time.
 * onDestroy unregisters the receiver, closes the listening socket and stops the GPS service if
 * onCreate started it.
 */
package com.selsavex.rcv4;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;

public class ActivityMain extends FragmentActivity {
	
	static final int GPS_UPDATE_INTERVAL_IN_MILLISECONDS = 1000;
	
	static final String TAG = "NRS-Clock";
	
	/**
	 * Period in seconds between runs of mUpdateTimeTask; scheduleNextTickLoop multiplies it by
	 * 1000 to get the Handler delay.
	 */
	static final long SECONDS_TO_WATCH_CPU = 6;
	
	/**
	 * Private preferences file and key that hold the versionCode for which the What's New dialog
	 * was last shown.
	 */
	private static final String PRIVATE_PREF = "myapp";
	private static final String VERSION_KEY = "saved_version_number";
	
	/**
	 * Filled by updateGlobalSettings in onCreate and on every resume; being static, they are
	 * shared across instances and readable from the whole package.
	 */
	static int appSettingMillisecondUpdateRate;
	static int appSettingMilitaryTimeFlag;
	static int appSettingBlackBackground;
	
	static float appSettingHhmmTextSize;
	static float appSettingSecondsTextSize;
	
	static long gLastUserPress;
	
	static int gAppVersionCode;
	static String gAppVersionName;
	
	/**
	 * Set to 1 when the GPS provider was enabled at onCreate and ServiceGpsListener was started;
	 * onDestroy stops the service only in that case.
	 */
	static int gFlagUsingGPS;
	
	/**
	 * Written by batteryReceiver; gBatteryCharging is 1 while charging or full and 0 otherwise.
	 */
	static int gBatteryLevel;
	static int gBatteryCharging;
	
	WifiManager wifi;
	/**
	 * Assigned on the listener thread and closed from onDestroy on the main thread; it stays null
	 * until that thread has bound the port.
	 */
	ServerSocket serverSocket;
	
	Intent intentGPS;

	static TextView cpuLoadTextView;
	static TextView viewWiFiStatus;
	/**
	 * Idle counter from the previous /proc/stat read; 0 means there is no baseline yet, so the
	 * next read only stores one and shows nothing.
	 */
	static long lastIdleTimeAmount=0;

	private BroadcastReceiver batteryReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			
			// A missing level extra reads as 0; a missing status reads as -1 and falls to the
			// default branch, so it counts as not charging.
			gBatteryLevel = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
			int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
			
			switch(status) {
				case BatteryManager.BATTERY_STATUS_CHARGING:
					gBatteryCharging = 1;
					break;
				case BatteryManager.BATTERY_STATUS_FULL:
					gBatteryCharging = 1;
					break;
				default:
					gBatteryCharging = 0;
					break;
			}
		}         	        				
	};

	private Handler mHandler = new Handler();
	private Runnable mUpdateTimeTask = new Runnable() {
		@Override
	    public void run() {	
			
			// this is called every SECONDS_TO_WATCH_CPU number of seconds to update display

			try {
				// The first line of /proc/stat is the aggregate cpu line; only that line is read
				// before the reader is closed.
				BufferedReader reader = new BufferedReader(new FileReader("/proc/stat"), 8192);
				String load = reader.readLine();
				reader.close();
				// Collapses the double space after the cpu label so that splitting on single
				// spaces puts the idle counter at toks[4].
				load = load.replace("  ", " ");
				String[] toks = load.split(" ");
			
				// field 4 of the "cpu" line is the accumulated idle time
				
				long idleTimeAmount = Long.parseLong(toks[4]);
				if ( 0 != lastIdleTimeAmount) {
					long idleTimeAmountSinceLastCall = idleTimeAmount - lastIdleTimeAmount;
					// Worked example: an idle increase of 540 since the last run gives (600 - 540)
					// / 6 = 10, which is above 5 and gets the high-usage suffix; an increase of
					// 570 gives 5 and no suffix.
					long cpuUsage = (600-idleTimeAmountSinceLastCall)/6;
					
					Log.d(TAG, "CPU: " + cpuUsage + "%");
					
					String stringCPUMessage = "CPU " + cpuUsage + "%";
					
					// if > x% then its high
					if ( 5 < cpuUsage) {
						stringCPUMessage = stringCPUMessage + " (high usage detected)";
					}
					
					cpuLoadTextView.setText(stringCPUMessage);
				}
				
				// Stored even on the first read, so the next tick is the first one that reports.
				lastIdleTimeAmount = idleTimeAmount;
				 
			} catch (IOException ex) {
				// A read failure skips this tick's CPU text but still falls through to the WiFi
				// refresh and rescheduling, so the loop keeps running.
				Log.d(TAG, "Ran into problems reading /proc/stat...");
			}
			
			// refresh the wifi status text
			
			UpdateWifiIcon();
			
			scheduleNextTickLoop();  // this will happen every SECONDS_TO_WATCH_CPU seconds
	   	}
	};
	
	
	/**
	 * Each known menu id opens its screen on top of this one and reports the item as handled; any
	 * other id goes to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		// Handle item selection
		
		boolean result;
		Intent intent;
		
		switch (item.getItemId()) {

		case R.id.menuidofficial:
			
			intent = new Intent(getBaseContext(), ActivityClockOfficial.class);
			startActivity(intent);
			result = true;
			break;
			
		case R.id.menuidmanage:
			
			// go to erase menu
			
			intent = new Intent(getBaseContext(), ActivityMenuErase.class);
			startActivity(intent);
			result = true;
			break;
			
		case R.id.menuidabout:
			
			// go to the about menu
			
			intent = new Intent(getBaseContext(), ActivityMenuAbout.class);
			startActivity(intent);
			result = true;
			break;
			
		case R.id.menuidupload:
			// go to upload menu
			
			intent = new Intent(getBaseContext(), ActivityMenuUpload.class);
			startActivity(intent);
			result = true;
			break;
			
		case R.id.menuidcalibrate:
			// go to calibration
			
			intent = new Intent(getBaseContext(), ActivityMenuCalibrate.class);
			startActivity(intent);
			result = true;
			break;

		case R.id.menuidsettings:
			// go to settings
			
			intent = new Intent(getBaseContext(), ActivityMenuSettings.class);
			startActivity(intent);
			result = true;
			break;
			
		default:
			result = super.onOptionsItemSelected(item);			
		}
	
		return result;
			
	}			

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);

        // Assumes the inflated menu has at least one item; getItem(0) throws on an empty menu.
        Log.d(TAG, "MAIN: menu title0: " + menu.getItem(0).getTitle());
        
        return true;
    }
    
	@Override
	public void onAttachedToWindow () {
		
		super.onAttachedToWindow ();
		
	}
    
	/**
	 * Order matters here: the theme is set before super.onCreate, the crash handler goes in before
	 * anything else can fail, and requestWindowFeature must come before setContentView or the
	 * platform throws.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		// ===========================================================================
		// APP Startup
		// ===========================================================================
		
		Log.d(TAG,"\n\n\n==================================================");
		Log.d(TAG,"MAIN: >>>onCreate");
		
		setTheme(R.style.whiteBackground);
		
		super.onCreate(savedInstanceState);
		
		// Do this first, to install a crash hook
		UtilityCrashCatcher.CheckForPreviousCrash ( this );
		// Replaces the process-wide handler, so an uncaught exception on any thread, including the
		// socket threads, goes to UtilityCrashCatcher.
		Thread.setDefaultUncaughtExceptionHandler(new UtilityCrashCatcher(this));
			
		requestWindowFeature(Window.FEATURE_NO_TITLE); 	// no title bar
		
		UtilitiesMisc.checkVeryFirstRun(this);
		
		// Fullscreen
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		setTitle("NASA Rally Sport Checkpoint Clock");		
		setContentView(R.layout.activity_main);
		
		Log.d(TAG, "MAIN: Clock Startup");
		
		// Loads the static display settings before any later step reads them.
		updateGlobalSettings();
		
		gAppVersionCode = UtilitiesApkInfo.getApkVersionCode(this);;
		gAppVersionName = UtilitiesApkInfo.getApkVersionName(this);
				
		// Hands the saved calibration offset to UtilitiesTime before this screen or the socket
		// trigger records any time.
		UtilitiesTime.timeSetCalibrationOffsetMillis( UtilitiesMisc.settingsGetCalibrationOffset(this));
		
		Log.d(TAG,"MAIN: setup device");
		
		gBatteryLevel = 0;
		gBatteryCharging = 0;
		
		// Battery broadcasts are sticky, so registering delivers the current state at once and
		// overwrites the two values just reset above.
		registerReceiver(
				batteryReceiver, 
				new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		
		
		// Acquire a reference to the system Location Manager
		
		LocationManager locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);

		// Check if GPS is on or off and set the global variable accordingly
		
		if (false == locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			// GPS state is read only once, here; enabling GPS later does not start the service
			// until the activity is created again.
			Log.d(TAG, "No GPS");
			gFlagUsingGPS = 0;
		} else { 
			gFlagUsingGPS = 1;
			intentGPS = new Intent(this, ServiceGpsListener.class);
			startService( intentGPS );
		}
		
		// set up reusable text views
		
		cpuLoadTextView = (TextView)findViewById(R.id.cpuLoad); 
		// These static views are used by mUpdateTimeTask and UpdateWifiIcon, which must not run
		// before this assignment.
		viewWiFiStatus = (TextView)findViewById(R.id.textWiFiStatus); 
		
		// only the nook shows the wifi status
		
		if ( false == UtilitiesMisc.isNook())
		{
			viewWiFiStatus.setVisibility(View.INVISIBLE);
		}

		Log.d(TAG,"MAIN: menu key detect");
		
		// set buttons
		
		ImageButton buttonMenu = (ImageButton) findViewById(R.id.buttonMenu);

		// The on-screen menu button is hidden when isNook is true; otherwise it opens the options
		// menu and is brought to the front so it stays above overlapping views.
		if ( UtilitiesMisc.isNook()) {
			buttonMenu.setVisibility(View.INVISIBLE);			
		} else {
			buttonMenu.bringToFront();

			buttonMenu.setOnClickListener(new ImageButton.OnClickListener() {
				@Override
				public void onClick(View v) {
					openOptionsMenu();
				}    	    	
			});
		}
		
		Log.d(TAG,"MAIN: battery " + gBatteryLevel);
		
		Log.d(TAG,"MAIN: Initialize button listeners");
		
		// These are the "clock start / stop" buttons
		
		Button buttonClockArrival = (Button) findViewById(R.id.buttonClockArrival);
		buttonClockArrival.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
			    Intent intent = new Intent(getBaseContext(), ActivityClockArrival.class);
			    startActivity(intent);
			}    	    	
		});
    
		Button buttonClockStart = (Button) findViewById(R.id.buttonClockStart);
		buttonClockStart.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
			    Intent intent = new Intent(getBaseContext(), ActivityClockStart.class);
			    startActivity(intent);
			}    	    	
		});
    
		Button buttonClockFinish = (Button) findViewById(R.id.buttonClockFinish);
		buttonClockFinish.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getBaseContext(), ActivityClockFinish.class);
				startActivity(intent);
			}    	    	
		});
    
		// These are the extra buttons... for the log or help
    
		Button buttonViewLog = (Button) findViewById(R.id.buttonLog);
		buttonViewLog.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getBaseContext(), ActivityLogViewer3.class);
			    startActivity(intent);
			}    	    	
		});
    
		Button buttonHelp = (Button) findViewById(R.id.buttonHelp);
		buttonHelp.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getBaseContext(), ActivityMenuHelp.class);
			    startActivity(intent);
			}    	    	
		});
					
		// Set the location button based on the last "saved" location
	
		ActivityLocation.setLocationVariables(getApplicationContext());
		 
		Button buttonLocation = (Button) findViewById(R.id.buttonLocation);
		// onResume sets this label again, so a location picked in ActivityLocation shows when the
		// user returns.
		buttonLocation.setText("Location\n" + ActivityLocation.getLocationAbbreviation());
		buttonLocation.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getBaseContext(), ActivityLocation.class);
				startActivity(intent);
			}    	    	
		});
    
		ActivityLocation.setLocationVariables(getApplicationContext());
    
		Log.d(TAG,"MAIN: check hide interview");
    
		Button button3060 = (Button) findViewById(R.id.button3060);
		
		if (UtilitiesMisc.hideIntervalButton(this)) {
			button3060.setVisibility(View.INVISIBLE);
		} else {
			String msgInterval = "Interval\n" + UtilitiesMisc.getCarInterval(getApplicationContext()) + " sec";
			button3060.setText(msgInterval);
		}
		// set even when hidden: onResume shows the button again once the setting is turned off
		button3060.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				// Toggles the stored interval, then reads it back so the label shows the value now
				// in effect.
				UtilitiesMisc.toggleCarInterval(getApplicationContext());
				
				Button button3060 = (Button) findViewById(R.id.button3060);
				String msgInterval = "Interval\n" + UtilitiesMisc.getCarInterval(getApplicationContext()) + " sec";
				button3060.setText(msgInterval);
			}
		});

		Log.d(TAG,"MAIN: 3060 done");

		TextView tv = (TextView) findViewById(R.id.appVersion);
		tv.setText("v" + gAppVersionName);
		
		// Runs after viewWiFiStatus is assigned, which UpdateWifiIcon dereferences.
		UpdateWifiIcon();
		
		// make the debug info invisible
		
		((TextView) findViewById(R.id.textDebugInfo)).setVisibility(View.INVISIBLE);
		
		Handler splashHandler = new Handler();

		splashHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
			}
		}, 2000L);
		
		Log.d(TAG,"MAIN: Set up WiFi Trigger");
		
		// any connection to the socket server records a finish time
		Thread socketServerThread = new Thread(new SocketServerThread());
		// If binding port 8080 fails, the thread prints the IOException and ends, and the screen
		// keeps working without the trigger.
		socketServerThread.start();
		
		if ( false == UtilitiesMisc.isNook()) {
			// The What's New dialog can appear only when isNook is false.
			CheckIfNewInstallOfThisVersion();
		}
		
		Log.d(TAG,"MAIN: <<<onCreate");
		
	}
	
	   
	/**
	 * Renders a 64x32 battery icon into a new bitmap and sets it on the svgBattery view: a rounded
	 * body and tip in iconColor, a hollow in the contrasting color (white for black, black for
	 * anything else), then a fill bar whose width scales with percentCharged; for 50 percent,
	 * barWidth is (54 * 50) / 100 = 27.
	 */
	public void DrawBattery(int iconColor, int percentCharged){ 

		int width = 64;
		int height = 32;
		int border=2;

		// Get initial dimensions
		
		ImageView img =  (ImageView) findViewById(R.id.svgBattery);
		
		int alternateColor = Color.BLACK;
	
		if (Color.BLACK == iconColor) {
			alternateColor = Color.WHITE;
		}
		
		Bitmap tmpBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		tmpBitmap.eraseColor(Color.TRANSPARENT);
		Canvas tmpCanvas = new Canvas(tmpBitmap);
		Paint drawingColor = new Paint(Paint.ANTI_ALIAS_FLAG);

		drawingColor.setColor(iconColor);
		tmpCanvas.drawBitmap(tmpBitmap, 0, 0, null);

		drawingColor.setColor(iconColor);
		RectF outerRect = new RectF(border, border, width-8, height-2);
		tmpCanvas.drawRoundRect(outerRect, 6, 6, drawingColor);
		
		RectF tipRect = new RectF(width-11, (height/4), width-3, 3 * (height/4));
		tmpCanvas.drawRoundRect(tipRect, 4, 4, drawingColor);
		
		drawingColor.setColor(alternateColor);
		RectF hollowRect = new RectF(border+4, border+4, width-12, height-6);
		tmpCanvas.drawRoundRect(hollowRect, 4, 4, drawingColor);

		drawingColor.setColor(iconColor);
		
		int barWidth = ((width-10)*percentCharged)/100; 
		RectF innerRect = new RectF(border+6, border+6, barWidth+border-6, height-8);
		tmpCanvas.drawRoundRect(innerRect, 2, 2, drawingColor);

		img.setImageDrawable(new BitmapDrawable(getResources(), tmpBitmap));

	}

	@Override
    public void onRestart(){
    	Log.d(TAG, "MAIN: >>>onRestart");
        super.onRestart();
    	Log.d(TAG, "MAIN: <<<onRestart");
    }
    
    @Override
    public void onStart(){
       	Log.d(TAG, "MAIN: >>>onStart");
       	super.onStart();
    	// Analytics start is skipped when isNook is true; onStop uses the same test, so starts and
    	// stops stay paired.
    	if ( false == UtilitiesMisc.isNook()) {
    		EasyTracker.getInstance(this).activityStart(this);
    	}
    	Log.d(TAG, "MAIN: <<<onStart");
    }
    
	/**
	 * Rereads settings and refreshes the location and interval labels each time the screen comes
	 * back to the front.
	 */
	@Override
	protected void onResume() {
		
		// Resume app
		
		Log.d(TAG, "MAIN: >>>onResume");

		super.onResume();
		
		updateGlobalSettings();
		
	 	Log.d(TAG, "MAIN: battery " + String.valueOf(gBatteryLevel));
				
		Button buttonLocation = (Button) findViewById(R.id.buttonLocation);
		buttonLocation.setText("Location\n" + ActivityLocation.getLocationAbbreviation());

		Button button3060 = (Button) findViewById(R.id.button3060);
		
		if (UtilitiesMisc.hideIntervalButton(this)) {
			button3060.setVisibility(View.INVISIBLE);
		} else {
			String msgInterval = "Interval\n" + UtilitiesMisc.getCarInterval(getApplicationContext()) + " sec";
			button3060.setText(msgInterval);
			// VISIBLE is set here because onCreate or an earlier resume may have hidden the
			// button.
			button3060.setVisibility(View.VISIBLE);
		}
			
		// this causes it to start the thread and wait x seconds to display the CPU information
		
		cpuLoadTextView.setText("");
		
		lastIdleTimeAmount = 0;  // reset for correct CPU measuring/reporting
		
		// Only isNook devices run the CPU/WiFi loop; the first CPU figure appears about 12 seconds
		// after resume, because the first tick only sets the baseline.
		if ( UtilitiesMisc.isNook()) {
			scheduleNextTickLoop();
		}
		
		UpdateWifiIcon();
		
		Log.d(TAG, "MAIN: <<<onResume");
		
	}

	@Override
	public void onPause(){
	
		// Pause back to home
		
		Log.d(TAG, "MAIN: >>>onPause");
		
	    super.onPause();
	    
	    // Cancels the pending tick; onResume schedules it again on isNook devices.
	    mHandler.removeCallbacks(mUpdateTimeTask);  

	    getWindow().clearFlags (WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	    
	    Log.d(TAG, "MAIN: Pausing. Sleep or exit to home screen");
	    
	    Log.d(TAG, "MAIN: <<<onPause");
	    
	}
	
	@Override
	public void onStop(){
	   // Release app
	   
		Log.d(TAG, "MAIN: >>>onStop");
		
	   super.onStop();
	   
	   mHandler.removeCallbacks(mUpdateTimeTask);
	   
	   if ( false == UtilitiesMisc.isNook()) {
		   EasyTracker.getInstance(this).activityStop(this);
	   }

	   Log.d(TAG, "MAIN: <<<onStop");
	   
	}
	
	@Override
	public void onDestroy(){
	
		Log.d(TAG, "MAIN: >>>onDestroy");
		
	    super.onDestroy();
	    
	    // Pairs with the registerReceiver call in onCreate; without it the receiver would leak
	    // with the destroyed activity.
	    this.unregisterReceiver( this.batteryReceiver);
	    
	    // frees port 8080 and ends the trigger thread's accept loop
	    if ( null != serverSocket ) {
	    	try {
	    		serverSocket.close();
	    	} catch (IOException e) {
	    		e.printStackTrace();
	    	}
	    }
	    
	    if ( 1 == gFlagUsingGPS ) {
	    	// intentGPS is set only on the path that sets the flag to 1, so this check also keeps
	    	// a null intent away from stopService.
	    	stopService( intentGPS );
	    }
	    
	    Log.d(TAG, "MAIN: <<<onDestroy");
	    
	}

	/**
	 * List-style settings are stored as strings and parsed with Integer.parseInt, so a stored
	 * value that is not a whole number throws NumberFormatException here. Text-size defaults
	 * depend on isNook (425/140 versus 225/100), and the update rate is 1000 ms in both branches.
	 * The method ends by marking now as the last user press.
	 */
	public void updateGlobalSettings() {
		
	    Log.d(TAG, "MAIN: >>>Load saved options");

	    // this gets called on app creation and if settings are changed
	    
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		
    	if ( true == settings.getBoolean("appSettingMilitaryTime", false) ) {
    		appSettingMilitaryTimeFlag = 1;
    	} else {
    		appSettingMilitaryTimeFlag = 0;
    	}
			
    	appSettingBlackBackground = Integer.parseInt(settings.getString("appSettingBlackBackground","1"));

    	if ( UtilitiesMisc.isNook() ) {
			appSettingSecondsTextSize = Integer.parseInt( settings.getString("appSettingSecondsTextSize","425"));
			appSettingHhmmTextSize = Integer.parseInt( settings.getString("appSettingHhmmTextSize","140"));
			appSettingMillisecondUpdateRate = 1000;
    	}
    	else {  // for droid, this is the default
	    	appSettingSecondsTextSize = Integer.parseInt( settings.getString("appSettingSecondsTextSize","225"));
			appSettingHhmmTextSize = Integer.parseInt( settings.getString("appSettingHhmmTextSize","100"));
			appSettingMillisecondUpdateRate = 1000;
    	}
    	
    	Log.d(TAG, "MAIN: SETTINGS:  updaterate= " + String.valueOf(appSettingMillisecondUpdateRate));
		    	
	   	UtilitiesTime.updateLastUserPress();
				
	    Log.d(TAG, "MAIN: <<<Load saved options");

	}
	
	/**
	 * Compares the installed versionCode with the one saved in PRIVATE_PREF. A fresh install reads
	 * 0 and shows the dialog, an upgrade to a higher code shows it once, and reinstalling the same
	 * code does not. If the package lookup fails, currentVersion stays 0 and nothing is shown or
	 * saved.
	 */
	private void CheckIfNewInstallOfThisVersion() {
		
		int savedVersion = 0;
		int currentVersion = 0;
		
		SharedPreferences sharedPref = getSharedPreferences(PRIVATE_PREF, Context.MODE_PRIVATE);
		
		savedVersion = sharedPref.getInt(VERSION_KEY, 0);
		
      	Log.d(TAG, "MAIN: >>>Load saved options");
 
		// check for new install of current version (replacing/upgrading)
	
		try {
			PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
		    currentVersion = pInfo.versionCode;
		} catch (Exception e2) {
		}
		
	 	if( currentVersion > savedVersion ) {
			showWhatsNewDialog();
		    SharedPreferences.Editor sharedPrefEdit = sharedPref.edit();
		    sharedPrefEdit.putInt(VERSION_KEY, currentVersion);
		    // commit writes synchronously, so the version is saved before this method returns.
		    sharedPrefEdit.commit();
		}
		
	}
	
	/**
	 * Builds the dialog from the dialog_whatsnew layout and fills its text view with the
	 * aboutwhatsnew raw resource rendered as HTML; OK only dismisses it.
	 */
	private void showWhatsNewDialog() {
		
		View layout = LayoutInflater.from(this).inflate(R.layout.dialog_whatsnew, null);
		StringBuilder StringBuilderForHelpInfo = new StringBuilder();
		TextView textViewForHelpInfo;
		textViewForHelpInfo = (TextView) layout.findViewById(R.id.textView1);
		
		StringBuilderForHelpInfo.setLength(0);
		InputStream is = getResources().openRawResource(R.raw.aboutwhatsnew);
		UtilitiesMisc.readTextFileFromResources(is, StringBuilderForHelpInfo);
		textViewForHelpInfo.setText(Html.fromHtml (StringBuilderForHelpInfo.toString()));		
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setView(layout)
		       .setTitle("What's New")
		       .setPositiveButton("OK", new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		              dialog.dismiss();
		           }
		       });
		
		AlertDialog dialog = builder.create();
		
		dialog.show();
		
	}

	/**
	 * Rereads the WiFi enabled state on each call; the on text is bold and the off text is normal
	 * weight.
	 */
	private void UpdateWifiIcon() {
		
		wifi = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);

		if (wifi.isWifiEnabled()) {
			viewWiFiStatus.setText(">> WiFi IS ON <<");
			viewWiFiStatus.setTypeface(null, Typeface.BOLD);
		} else {
			viewWiFiStatus.setText("WiFi is off");
			viewWiFiStatus.setTypeface(null, Typeface.NORMAL);
		}

		
	}
	
	/**
	 * Removing first keeps at most one tick pending, so repeated resumes and the runnable
	 * rescheduling itself cannot stack loops.
	 */
	private void scheduleNextTickLoop() {
        // Schedule the next update
		mHandler.removeCallbacks(mUpdateTimeTask);	
        mHandler.postAtTime(mUpdateTimeTask, SystemClock.uptimeMillis() + SECONDS_TO_WATCH_CPU * 1000);
    }
	
	
	/**
	 * Handles one accepted connection: it records a finish time, updates the last-press time,
	 * notifies observers of the splits content URI, then writes a fixed HTTP 200 response whose
	 * body is the calibrated time. Nothing is read from the socket before the reply.
	 */
	private class SocketServerReplyThread extends Thread {

		private Socket hostThreadSocket;
		int cnt;

		SocketServerReplyThread(Socket socket, int c) {
			hostThreadSocket = socket;
			cnt = c;
		}

		@Override
		public void run() {
			
			OutputStream outputStream;

			try {
				UtilitiesTime.timeRecordCurrentTime(ActivityMain.this, "finish");
				
				UtilitiesTime.updateLastUserPress();
      	   
				ActivityMain.this.getBaseContext().getContentResolver().notifyChange(ProviderSplitsDefinitions.CONTENT_URI, null);
				
				String msgReply = "HTTP/1.1 200 OK\r\n" + "Content-Type: text/html\r\n\r\n" + "<html><head></head><body>" + String.valueOf(UtilitiesTime.timeGetCalibratedTime()) + "</body></html>\n";

				outputStream = hostThreadSocket.getOutputStream();
				PrintStream printStream = new PrintStream(outputStream);
				printStream.print(msgReply);

				// Closing the PrintStream also closes the socket's output stream, which ends the
				// connection for the client.
				printStream.close();

				Log.d(TAG, "SocketServerReplyThread: REPLY SENT");

			} catch (IOException e) {
				e.printStackTrace();
			}

		}
	}

	
	/**
	 * Binds port 8080, then accepts in a loop, giving each connection its own reply thread and a
	 * running count; an IOException from bind or accept ends the loop.
	 */
	private class SocketServerThread extends Thread {

		static final int SocketServerPORT = 8080;
		int count = 0;

		@Override
		public void run() {

			try {
				serverSocket = new ServerSocket(SocketServerPORT);
				ActivityMain.this.runOnUiThread(new Runnable() {

					@Override
					public void run() {
					}
				});

				while (true) {
					Socket socket = serverSocket.accept();

					Log.d(TAG, "SocketServerThread: SOCKET ACCEPTED");

					count++;

					SocketServerReplyThread socketServerReplyThread = new SocketServerReplyThread(socket, count);
					socketServerReplyThread.start();

				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
}
