/*
 * Full-screen clock for recording start times: it shows the offset-adjusted time of day in large
 * digits, counts down to a future launch time, lists recent splits, and labels the split button
 * with the computed launch time. A Handler runnable draws each tick and then reposts itself;
 * onResume starts it again, and onPause and onStop remove it. onResume also chooses countdown mode
 * from the latest record's intended time and registers a receiver that refreshes the split list
 * when a new-split broadcast arrives. Touch dispatch watches for a two-second hold to enter a
 * rain-marking overlay mode, and global-layout listeners size the fonts once the views have
 * dimensions.
 */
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

public class ActivityClockStart extends FragmentActivity 
{

/**
 * Opened in onCreate and closed in onDestroy; the click listeners use it to look up the last
 * record ID, while updateStatusArea and onResume open their own short-lived adapters.
 */
private DBAdapter dbHelper;
TextView hhView;
TextView colonView;
TextView mmView;
TextView secondsLeftView;
TextView secondsRightView;
TextView statusView;
TextView mostRecentView;
TextView help1View;
TextView help2View;
ImageView logoView;
Button buttonSplitView;
LinearLayout ssLayout;
static final String TAG = "NRS-START";
/**
 * 1 while the latest record's intended time lies in the future, so updateTimeOnScreen draws a
 * seconds countdown instead of the clock; otherwise 0. Set in onResume and cleared when the
 * countdown ends.
 */
long countdownMode = 0;
/**
 * Intended time of the latest record, read in onResume; countdown arithmetic subtracts the rounded
 * current time from it.
 */
long zeroTime;

/**
 * FONT_RATIO_PRACTICAL is the ratio ScaleClockFonts passes to UtilitiesMisc.CalculateFontHeight
 * when sizing the seconds digits.
 */
static final double FONT_RATIO_MEASURED = 1.103;
static final double FONT_RATIO_PRACTICAL = 1.3;

static int layoutCount = 0;
/**
 * Step used to round down the ones digit of the seconds when UtilitiesMisc.isNook() is true: 1
 * shows every second, 2 shows only even digits, 10 shows only 0. checkTimeOutDisable sets it from
 * idle time.
 */
int powerModeDivisor;

WifiManager wifi;

DBAdapter db = new DBAdapter(this);


/**
 * Each of the three menu items opens its own activity and returns true to consume the selection;
 * any other item goes to the superclass.
 */
@Override
public boolean onOptionsItemSelected(MenuItem item) {
    // Handle item selection
    switch (item.getItemId()) 
    {
        case R.id.menuidcalibrate:
        {
			Intent intent = new Intent(this.getBaseContext(),  ActivityMenuCalibrate.class);
			startActivity(intent);
            return true;
        }
        case R.id.menuidsettings:
        {
			Intent intent = new Intent(this.getBaseContext(),  ActivityMenuSettings.class);
			startActivity(intent);
            return true;
        }
        case R.id.menuidupload:
        {
			Intent intent = new Intent(this.getBaseContext(),  ActivityMenuUpload.class);
			startActivity(intent);
            return true;
        }
        default:
            return super.onOptionsItemSelected(item);
    }
}
	
@Override
public boolean onCreateOptionsMenu(Menu menu) {
    // Inflate the menu; this adds items to the action bar if it is present.
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.menu_clock, menu);
    
    // The log reads the first item, so the inflated menu resource must define at least one item or
    // getItem(0) throws.
    Log.d(TAG,"ARRIVAL: menu title0: " + menu.getItem(0).getTitle());
    
    return true;
}	
	
/**
 * The analytics tracker is started here and stopped in onStop, both skipped when
 * UtilitiesMisc.isNook() is true, so the calls stay paired.
 */
@Override
public void onStart()
{
	super.onStart();
	
	if ( ! UtilitiesMisc.isNook() )
	{
		EasyTracker.getInstance(this).activityStart(this);		
	}
}
	
/**
 * Builds the window and views, opens the database, draws the split list once and starts the tick
 * loop, then wires the click listeners, the long-press handler and the new-split receiver.
 * onResume repeats the display setup and registers the receiver.
 */
@Override
public void onCreate(Bundle savedInstanceState) 
{
	super.onCreate(savedInstanceState);

 	UtilitiesMisc.setThemeColor(this);
  
	getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
					WindowManager.LayoutParams.FLAG_FULLSCREEN);

	Log.d(TAG,"ARRIVAL: setup begins");

	// Window features must be requested before setContentView, otherwise the platform throws.
	requestWindowFeature(Window.FEATURE_NO_TITLE);

	// set up to cover entire screen
	getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
					WindowManager.LayoutParams.FLAG_FULLSCREEN);	

	Log.d(TAG,"ARRIVAL: window set up");
	
	// Every findViewById below depends on this layout being inflated first.
	setContentView(R.layout.activity_clockstart);
	
    UtilitiesMisc.setLogoColor(this,(ImageView) findViewById(R.id.nrsLogo));
	
	Log.d(TAG,"ARRIVAL: view inflated");
	
	wifi = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);           
	
	// find views for later use
	hhView = (TextView) findViewById(R.id.hhView);
	colonView = (TextView) findViewById(R.id.colonView);
	mmView = (TextView) findViewById(R.id.mmView);

	secondsLeftView = (TextView) findViewById(R.id.secTens);
	secondsRightView = (TextView) findViewById(R.id.secOnes);

	statusView = (TextView) findViewById(R.id.statusArea);
	logoView = (ImageView) findViewById(R.id.nrsLogo);
    mostRecentView = (TextView) findViewById(R.id.mostRecentArea);
    
    help1View = (TextView) findViewById(R.id.help1);
    help2View = (TextView) findViewById(R.id.help2);
    
    buttonSplitView = (Button) findViewById(R.id.buttonSplit);
    
    ssLayout = (LinearLayout) findViewById(R.id.ssLayout);
    
    // Starts at full rate: the seconds digit updates every second until checkTimeOutDisable
    // detects idle time.
    powerModeDivisor = 1;
    
    // Keeps the logo drawn above the clock digits where the two overlap in the layout.
    logoView.bringToFront();
    
	Log.d(TAG,"ARRIVAL: views found");

	// Needs the views found above, because it sets the colon text and the typefaces on them.
	prepScreenDisplay();
	
	getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);	

	// open database
	dbHelper = new DBAdapter(this);
	// Must be open before any of the click listeners below call getLastRecordID.
	dbHelper.open();

	Log.d(TAG,"ARRIVAL: database opened");

	updateStatusArea();

	// The first tick is posted here; each tick then reposts the next one.
	scheduleNextScreenUpdate();

	Log.d(TAG,"ARRIVAL: update scheduled");

	//
	// event handler for button press
	//
	buttonSplitView.setOnClickListener( new Button.OnClickListener() 
	{
		@Override
		public void onClick(View v)
		{
			// Pressing the split button records the current time tagged "starting", counts as user
			// activity for the idle checks, and then opens the entrant-number screen.
			UtilitiesTime.timeRecordCurrentTime( ActivityClockStart.this, "starting" );
			UtilitiesTime.updateLastUserPress();

			Intent intent = new Intent(getBaseContext(), EditSetNumberActivity.class );
			startActivity(intent);
	    }
    });

	//
	// event handler for back button press
	//
	ImageButton buttonBack = (ImageButton) findViewById(R.id.buttonBack);
	buttonBack.setOnClickListener( new Button.OnClickListener() 
	{
		@Override
		public void onClick(View v)
		{
			finish();
	    }
    });

	//
	// Event handler for status touch - views most recent split
	//
	mostRecentView.setOnClickListener(new View.OnClickListener() 
	{
		@Override
		public void onClick(View v) 
		{

			// The most recent record's ID is passed as a string extra under "databaseKeyID", so
			// the edit screen opens on that record. help2View below does the same.
			long id = dbHelper.getLastRecordID();

			Intent i = new Intent(getApplicationContext(), EditActivity.class);
			i.putExtra("databaseKeyID", String.valueOf(id));
			startActivity(i);
		}
	});

	//
	// event handler for help touch - views most recent split
	//
	help2View.setOnClickListener(new View.OnClickListener() 
	{
		@Override
		public void onClick(View v) 
		{

			long id = dbHelper.getLastRecordID();

			Intent i = new Intent(getApplicationContext(), EditActivity.class);
			i.putExtra("databaseKeyID", String.valueOf(id));
			startActivity(i);
		}
	});

	//
	// event handler for status area touch
	//
	statusView.setOnClickListener( new View.OnClickListener() 
	{
		@Override
		public void onClick(View v)
		{
			// The status list and help1View both open the log viewer.
			Intent intent = new Intent(getBaseContext(), ActivityLogViewer3.class);
			startActivity(intent);
	    }
    });

	//
	// event handler for help touch - opens the log viewer
	//
	help1View.setOnClickListener( new View.OnClickListener() 
	{
		@Override
		public void onClick(View v)
		{
			Intent intent = new Intent(getBaseContext(), ActivityLogViewer3.class);
			startActivity(intent);
	    }
    });
    
    //
	// event handler for screen touch - revive from sleep
	//
	ssLayout.setOnClickListener( new View.OnClickListener() 
	{
		@Override
		public void onClick(View v)
		{
			// Touching the background counts as user activity; checkTimeOutDisable then restores
			// the full update rate right away instead of waiting for the next tick.
			UtilitiesTime.updateLastUserPress();
			checkTimeOutDisable();
		}
    });


	//
	// Set up for Rain Touch Look
	//
	screenOverlayView = (ImageView) findViewById(R.id.screenOverlayForRain);
	// 0 means normal touch handling; dispatchTouchEvent and the long-press runnable switch between
	// 0 and 1.
	flagInRainMode = 0;
	// The rain overlay is given the full display size so that touch coordinates map onto it.
	Display display = getWindowManager().getDefaultDisplay();
	
	// Initialize overlay for Rain 
	UtilitiesRain.RainOverlaySetup(display.getWidth(), display.getHeight() );

	
	// The runnable is posted on ACTION_DOWN and removed on ACTION_UP, so it runs only when a
	// finger stays down for the whole delay.
	touchHandler = new Handler();
	longTouchWarningRunnable = new Runnable() 
	{
		public void run() 
		{
			Log.d(TAG,"ZOMG long press!!!!");
			// It marks the last recorded touch position, because dispatchTouchEvent stores the
			// coordinates of every event in fields.
			UtilitiesRain.MarkRainSpot( screenOverlayView, currentPressX, currentPressY );
			flagInRainMode = 1;
		}
	};


	// Created once here and reused by every onResume/onPause registration pair.
	filter = new IntentFilter( "com.selsavex.rcv4.NEW_SPLIT" );
	receiver = new MyReceiver();
	
	
	Log.d(TAG,"START: setup complete");

} // end onCreate

/**
 * The receiver and its filter live for the whole activity instance, so registerReceiver and
 * unregisterReceiver act on the same object.
 */
IntentFilter filter;
MyReceiver receiver;

	
/**
 * Turns the keep-screen-on flag off and stops the tick loop, so nothing redraws while the activity
 * is not visible.
 */
@Override 
protected void onStop() 
{
	super.onStop();

	if ( ! UtilitiesMisc.isNook() )
	{
		EasyTracker.getInstance(this).activityStop(this);
	}

	// stop preventing sleep
	getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

 	// Also removed in onPause; removing again does nothing when no tick is pending.
 	mHandler.removeCallbacks(mUpdateTimeTask);

	Log.d(TAG,"START: stopped");
} // end onStop

/**
 * Releases the adapter opened in onCreate.
 */
@Override
protected void onDestroy() 
{
	super.onDestroy();
	// also when leaving by the back key, not only by page up
	dbHelper.close();
}

// Rain stuff
ImageView screenOverlayView;
/**
 * Main-thread handler used only for the delayed long-press runnable.
 */
private Handler touchHandler;
private Runnable longTouchWarningRunnable;
/**
 * 1 while in rain-marking mode: touches move the mark, and lifting the finger clears it and
 * returns to 0.
 */
private int flagInRainMode;
/**
 * Updated on every dispatched touch event and read by the long-press runnable when it fires.
 */
int currentPressX;
int currentPressY;

/**
 * Stops ticking and unregisters the receiver that onResume registered; each unregister must match
 * an earlier register, or the platform throws.
 */
@Override
protected void onPause() 
{
	super.onPause();

	//stop updating time, no longer need
	mHandler.removeCallbacks(mUpdateTimeTask);
	
	unregisterReceiver( receiver );

	Log.d(TAG,"START: paused");
} // end onPause

//  Subclass of BroadcastReceiver
public class MyReceiver extends BroadcastReceiver 
{
   /**
    * As a non-static inner class the receiver can call updateStatusArea directly. Broadcasts to a
    * receiver registered without a handler arrive on the main thread, so touching views is allowed
    * here.
    */
   @Override
   public void onReceive(Context context, Intent intent) 
    {
	   Log.d(TAG,"===============New Split MyReceiver");
	   updateStatusArea();
    }
}

/**
 * Restores keep-screen-on, resets idle time, redraws the static display, reschedules ticking,
 * resizes fonts and registers the receiver. It then decides countdown mode from the latest record.
 */
@Override 
protected void onResume() 
{
long currentMillisTimeOfDay;
DBAdapter db;

	super.onResume();

	//keep screen from locking ever
	getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

	// Returning to the screen counts as user activity, so the idle timers restart from now.
	UtilitiesTime.updateLastUserPress();

	UtilitiesMisc.NotifyPingFragmentOfNewState( true, getApplicationContext() );

	prepScreenDisplay();

	updateStatusArea();
	
	scheduleNextScreenUpdate();
	
	// Adds fresh global-layout listeners on each resume; each listener removes itself after it has
	// sized the fonts.
	ScaleClockFonts();

	if ( UtilitiesMisc.settingsGetAutoKillWiFi(this) )
	{
		//kill wifi completely
		wifi.setWifiEnabled(false);
	}

	// Paired with unregisterReceiver in onPause.
	registerReceiver(receiver, filter);

	// grab the time for the most recent record in the database
	// if there's a launch time in the future, 
	// assume it's the countdown
	
	Log.d(TAG,"START: Resume  db");
	
	db = new DBAdapter( this );
	db.open();
	
	Log.d(TAG,"START: get record ");
	
	// A null cursor is treated as an empty table.
	Cursor c = db.getLatestSplitRaw();

	Log.d(TAG,"START: resume db closed " );

	// With no records, the clock shows the plain time of day.
	if ( null == c )
	{
		// cursor is empty, no records
 		Log.d(TAG,"START: no records");
 		countdownMode = 0;
	}
	else
	{
 		Log.d(TAG,"START: got record");
 		
 		// The column is read straight from the returned cursor, with no move call first.
 		zeroTime = c.getLong( c.getColumnIndexOrThrow( "timeintended" ) );
 		c.close();
 		
		// Offset-adjusted time, the same base updateTimeOnScreen uses, so the mode decision and
		// the countdown agree.
		currentMillisTimeOfDay = UtilitiesTime.timeGetSystemTimeWithOffset();

		Log.d(TAG,"START: zeroTime: " + String.valueOf(zeroTime) );

 		// Example: a latest record intended 30,000 ms ahead of now turns countdown mode on; one
 		// intended 1 ms ago leaves it off.
 		if ( zeroTime > currentMillisTimeOfDay) 
 		{
 			// if zero time is in future, flag it for special processing in update time
			Log.d(TAG,"START: countdown mode enabaled");
			countdownMode = 1;
 		}
 		else
 		{
 			Log.d(TAG,"START: countdown mode disabled");
 			countdownMode = 0;
 		}
	}
	// The cursor was already closed in the record branch; only the adapter is released here.
	db.close();

}

	
	/**
	 * Rebuilds the recent-split list from getLastFewSplits, where column 0 holds the entrant
	 * number and column 1 the display text. The first row also fills mostRecentView. A missing or
	 * empty entrant number shows as "???". Example, not isNook, rows ("12", T1) and ("", T2): the
	 * list becomes "T1 # 12", a newline, then "T2 # ???".
	 */
	private void updateStatusArea() 
	{
	Cursor c;
	DBAdapter db;
	int first;

		db = new DBAdapter( this );
		db.open();
		c = db.getLastFewSplits();
		
		String lastFewSplits = "";
		first = 1;
		// With an empty cursor the loop never runs: the list is set to "" and mostRecentView keeps
		// its old text.
		while ( c.moveToNext() ) 
		{
			if ( 1 == first ) 
			{
				first = 0;
				
				// When isNook() is true, the latest record's column 2 is compared with the current
				// wall-clock time to label the top line either as a split with its entrant number
				// or as "Launch:".
				if ( UtilitiesMisc.isNook() ) 
				{
					// Uses System.currentTimeMillis without the clock offset applied in onResume.
					Cursor d = db.getLatestSplitRaw();
					final long millisNow = System.currentTimeMillis();
					final long millisIntended = d.getLong( 2 );
					d.close();

					if ( millisIntended < millisNow )
					{
						// split recorded is in the past, it is a split
						if ( ( null == c.getString(0) ) || ( 0 == c.getString(0).length() ) )
						{
							// no entrant number
							mostRecentView.setText( c.getString(1) + " #???" );
						}
						else
						{
							// entrant number
							mostRecentView.setText( c.getString(1) + " #" + c.getString(0) );
						}
					}
					else
					{
						// split recorded is in the future, must be countdown
						mostRecentView.setText( "Launch: " + c.getString(1) );
					}
				}
				else 
				{
					mostRecentView.setText( c.getString(1) );
				}
				
			}
			else
			{
				// A newline goes before every row except the first, so the text has no trailing
				// blank line.
				lastFewSplits = lastFewSplits + "\n";
			}
			
			if ( UtilitiesMisc.isNook() ) 
			{
				if ( ( null == c.getString(0) ) || ( 0 == c.getString(0).length() ) )
				{
					// no entrant number
					lastFewSplits = lastFewSplits + c.getString(1) + " for # ???";
				}
				else
				{
					// entrant number
					lastFewSplits = lastFewSplits + c.getString(1) + " for # " + c.getString(0);
				}
			}
			else
			{
				if ( ( null == c.getString(0) ) || ( 0 == c.getString(0).length() ) )
				{
					// no entrant number
					lastFewSplits = lastFewSplits + c.getString(1) + " # ???";
				}
				else
				{
					// entrant number
					lastFewSplits = lastFewSplits + c.getString(1) + " # " + c.getString(0);
				}
			}
		}
		// Set after the loop, so the view changes once per call rather than once per row.
		statusView.setText( lastFewSplits );
		
		c.close();
		db.close();		
	}	

    /**
     * Removing any pending tick first keeps exactly one tick queued, even though onCreate,
     * onResume and the tick itself all call this.
     */
    private void scheduleNextScreenUpdate()
    {
    	// replace any pending update with the next one
    	mHandler.removeCallbacks(mUpdateTimeTask);
    	// Handler.postAtTime reads its time on the SystemClock.uptimeMillis base, so the
    	// calculated next-update time must use that base.
    	mHandler.postAtTime(mUpdateTimeTask,  UtilitiesTime.calculateNextScreenUpdateTime() );        			    	
    }

	/**
	 * Created when the instance is constructed, before onCreate calls scheduleNextScreenUpdate,
	 * and bound to the main thread's looper.
	 */
	private Handler mHandler = new Handler();
	
    /**
     * One tick draws the time, the button label and then queues the next tick before applying the
     * idle checks. The loop ends only when onPause or onStop removes the callback.
     */
    private Runnable mUpdateTimeTask = new Runnable() 
    {
       public void run() 
       {
    	   updateTimeOnScreen();
    	   updateLaunchTimeOnButton();
    	   scheduleNextScreenUpdate();
    	   checkTimeOutDisable();
       }
    };


    /**
     * Draws either the seconds countdown to zeroTime or the normal HH:MM plus two seconds digits,
     * both from the offset-adjusted current time.
     */
    private void updateTimeOnScreen() 
    {
		Calendar timeNow = Calendar.getInstance();
        // The Calendar fields come from one reading of the clock, and the countdown uses a second
        // reading a moment later.
        timeNow.setTimeInMillis(UtilitiesTime.timeGetSystemTimeWithOffset());

        int militaryHours = timeNow.get(Calendar.HOUR_OF_DAY);
        int hours = timeNow.get(Calendar.HOUR);
        int minutes = timeNow.get(Calendar.MINUTE);
        int seconds = timeNow.get(Calendar.SECOND);

        long currentMillisTimeOfDay;
        // The nominal time is floored to a 500 ms boundary: 12,345 becomes 12,000 and 12,700
        // becomes 12,500.
        long nominalMillisTimeOfDay;

        // get the current time of day
		currentMillisTimeOfDay = UtilitiesTime.timeGetSystemTimeWithOffset();
		
		// Set to nearest multiple of 500 milliseconds to avoid jittering seconds digits
        nominalMillisTimeOfDay = currentMillisTimeOfDay - ( currentMillisTimeOfDay % 500 );
        
        if ( 1 == countdownMode ) {
    		
    		String blankSpace = " ";
    		
        	// The split countdown time is in the future.
        	// Calculate the time left and change display appropriately
        	// DO NOT UPDATE LAST USER PRESS TIME
        	
        	long timeLeftMillis = zeroTime - nominalMillisTimeOfDay;
        	// Integer division truncates toward zero. Example: 25,400 ms left gives 25 seconds, so
        	// tens 2 and ones 5. 7,300 ms gives tens 0, which is drawn as a blank space, and ones
        	// 7.
        	int timeLeftSeconds = (int) (timeLeftMillis / 1000);
        	int tensPlace = timeLeftSeconds / 10;
        	int onesPlace = timeLeftSeconds % 10;
        	
        	 // From 999 ms before zero until 1,900 ms after it, the truncated value is 0 or
        	 // negative, so "GO" shows in the seconds digits.
        	 if ( timeLeftSeconds <= 0 ) 
        	 {
        		 secondsLeftView.setText("G");
                 secondsRightView.setText("O");
        	 }
        	 else
        	 {
        		 hhView.setText("");
                 colonView.setText("");
                 mmView.setText("");
                 // A blank space rather than an empty string, so the tens view keeps its text
                 // height.
                 if ( 0 == tensPlace ) 
                 {
                	 secondsLeftView.setText( blankSpace );
                 }
                 else
                 {
                	 secondsLeftView.setText( String.format( "%d", tensPlace ) );                	 
                 }
                 secondsRightView.setText( String.format( "%d", onesPlace ) );
        	 }
        	 
        	 // At 1,900 ms or more past zero the countdown ends; prepScreenDisplay puts back the
        	 // colon that the countdown cleared, and the HH and MM fields are refilled on the next
        	 // tick.
        	 if ( -1900 >= timeLeftMillis ) 
        	 {
        		// time to revert to normal display mode, colon shown again
        		countdownMode = 0;
        		prepScreenDisplay();
        	 }   	 
        } 
        else 
        {
	        String hhText;
	        String mmText;
	        String secText;
	        
	        
	        // Reads the 24-hour flag from ActivityMain on every tick, so a settings change shows
	        // up without a restart.
	        if ( 1 == ActivityMain.appSettingMilitaryTimeFlag )
	        {
	        	hhText = String.format( Locale.US,"%02d", militaryHours );
	        }
	        else
	        {
	        	// Calendar.HOUR runs 0 to 11, so midnight and noon both read 0 and are shown as
	        	// 12.
	        	if ( hours == 0 )
	        	{
	        		hours = 12;
	        	}
  	            // "%2d" pads single-digit hours with a space, so 9 becomes " 9" and the digit
  	            // width stays constant.
  	            hhText = String.format( Locale.US,"%2d",   hours );
	        }
 	        
 	        mmText = String.format(Locale.US,"%02d", minutes );

 	        int tensPlace = seconds / 10;
 	        int onesPlace = seconds % 10;
 	        
 	        if ( UtilitiesMisc.isNook() )
 	        {
 	        	// Example: ones digit 7 with divisor 2 shows 6; with divisor 10 it shows 0. With
 	        	// divisor 1 the digit is unchanged.
 	        	onesPlace = onesPlace - ( onesPlace % powerModeDivisor );          	        	
 	        }
 	        
             // update the clock
            secText = String.format( "%d", tensPlace );   
 	        secondsLeftView.setText(secText);
            secText = String.format( "%d", onesPlace );
 	        secondsRightView.setText(secText);
 	        hhView.setText(hhText);
 	        mmView.setText(mmText);
 	        
        }
 	
    }

    /**
     * Formats the launch time from UtilitiesTime.timeCalculateLaunch with the same 12/24-hour rule
     * as the clock and appends it to the button's caption text.
     */
    private void updateLaunchTimeOnButton() 
    {
    long intendedLaunch;
    
    	// Recomputed on every tick, so the button follows any change the calculation picks up.
    	intendedLaunch = UtilitiesTime.timeCalculateLaunch( this );

        Calendar timeLaunch = Calendar.getInstance();
        timeLaunch.setTimeInMillis(intendedLaunch);
        
        int hours = timeLaunch.get(Calendar.HOUR);
        int minutes = timeLaunch.get(Calendar.MINUTE);
        int seconds = timeLaunch.get(Calendar.SECOND);
        
        int militaryhours = timeLaunch.get(Calendar.HOUR_OF_DAY);
       
        String hhmmssTextThisTime;
        
        if ( 1 == ActivityMain.appSettingMilitaryTimeFlag )
        {
        	hhmmssTextThisTime = String.format( Locale.US,"%02d:%02d:%02d",militaryhours,minutes, seconds );
        }
        else
        {
        	// Example in 12-hour mode: 13:05:09 gives HOUR 1, so the label reads " 1:05:09".
        	// 00:30:00 gives " 12:30:00" after the zero is mapped to 12.
        	if ( hours == 0 )
        	{
        		hours = 12;
        	}	        	
            hhmmssTextThisTime = String.format(Locale.US, "%2d:%02d:%02d",hours,minutes, seconds );
        }
    	
        buttonSplitView.setText(getResources().getString(R.string.start_button_text_cap_time) + " " + hhmmssTextThisTime);
    }	
    
    
    /**
     * Registers two global-layout listeners, because view sizes are zero until layout has run. One
     * sizes the seconds digits from the seconds view's own box; the other sizes HH, MM and the
     * colon from the wrapper's width according to orientation.
     */
    private void ScaleClockFonts() 
    {
    final TextView tvSecOns = (TextView) findViewById(R.id.secOnes);
	
		tvSecOns.getViewTreeObserver().addOnGlobalLayoutListener( new ViewTreeObserver.OnGlobalLayoutListener() 
		{
			
			@Override
		    public void onGlobalLayout() 
			{
			int width;
			int height;
			float scaledHeight;

				Log.v(TAG,"onGlobalLayout.secTens>>>");
				
				height = tvSecOns.getHeight(); 
				width = tvSecOns.getWidth();

				// The pixel height comes from the view's measured height and width and the
				// practical ratio, and both seconds views get the same size so the digits match.
				scaledHeight = UtilitiesMisc.CalculateFontHeight(height, width, FONT_RATIO_PRACTICAL);

				Log.v(TAG,"secTens raw height: " + height);
				Log.v(TAG,"secTens raw width :  " + width);
				Log.v(TAG,"scaled Height     : " + scaledHeight);

		        // The size is given in raw pixels so that it matches the measured view dimensions.
		        secondsLeftView.setTextSize( TypedValue.COMPLEX_UNIT_PX, scaledHeight );
		        secondsRightView.setTextSize( TypedValue.COMPLEX_UNIT_PX, scaledHeight );

				layoutCount = layoutCount + 1;
				
				// layoutCount is static and never reset here, so it persists across instances of
				// this activity. The listener is removed on any pass once the count has reached 3.
				if ( 3 <= layoutCount )
				{
					if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN)
						{
						tvSecOns.getViewTreeObserver().removeOnGlobalLayoutListener(this);						
					} 
					else 
					{
						tvSecOns.getViewTreeObserver().removeGlobalOnLayoutListener(this);
					}
					Log.v(TAG,"onGlobalLayout.secTens<<<");
				}

		    }
		});


		final LinearLayout TimeWrapperView = (LinearLayout) findViewById(R.id.TimeWrapper);

		// This listener removes itself after its first pass, so it sizes HH and MM once per call
		// of ScaleClockFonts.
		TimeWrapperView.getViewTreeObserver().addOnGlobalLayoutListener( new ViewTreeObserver.OnGlobalLayoutListener() 
		{

			@SuppressLint("NewApi")
			@Override
		    public void onGlobalLayout() 
			{
			int width;
			int height;
			
			int hhmmHeight;
			int secHeight;
			float scaleFactor;

				Log.v(TAG,"onGlobalLayout>>>");
								
				width = TimeWrapperView.getWidth();
				height = TimeWrapperView.getHeight();
				
				Log.v(TAG,"TimeWrapperView raw height: " + height);
				Log.v(TAG,"TimeWrapperView raw width:  " + width );
				
				// Portrait example: width 600 with factor 1.3 gives HH/MM 156 px, with the colon
				// at the same size. The seconds height is only logged, because the other listener
				// sizes the seconds digits.
				if ( Configuration.ORIENTATION_PORTRAIT == UtilitiesMisc.getScreenOrientation(getApplicationContext() )  )
				{
					Log.v(TAG,"Screen orientation: portrait");
					// Set fonts for portrait

	        		if ( UtilitiesMisc.isNookGlowLightPlus() )
	        		{
	        			scaleFactor = .5f;
	        		}
	        		else
	        		{
	        			scaleFactor = 1.3f;
	        		}

					hhmmHeight = (int) (width / 5f * scaleFactor);
					secHeight =  (int) (width / 2f * scaleFactor);

					Log.v(TAG,"scaled hhmmHeight: " + hhmmHeight);
					Log.v(TAG,"scaled secHeight:  " + secHeight);
					Log.v(TAG,"scaleFactor: " + scaleFactor );

					hhView.setTextSize(TypedValue.COMPLEX_UNIT_PX, hhmmHeight );
					mmView.setTextSize(TypedValue.COMPLEX_UNIT_PX, hhmmHeight);
					colonView.setTextSize(TypedValue.COMPLEX_UNIT_PX, hhmmHeight);
				}
				else
				{
					// The landscape width is divided as an int before the multiply: width 1000
					// gives 1000/8 = 125, times 1.3 is 162.5, truncated to 162 px. The colon uses
					// a fixed 20 dip, because in landscape it is the "- -" separator.
					Log.v(TAG,"Screen orientation: landscape");
					
					// Set fonts for landscape
			        hhmmHeight = (int) (width / 8 * 1.3);
					secHeight =  (int) (width / 3 * 1.4);
        
					Log.v(TAG,"scaled hhmmHeight: " + hhmmHeight);
					Log.v(TAG,"scaled secHeight:  " + secHeight);

					hhView.setTextSize(TypedValue.COMPLEX_UNIT_PX, hhmmHeight );
					mmView.setTextSize(TypedValue.COMPLEX_UNIT_PX, hhmmHeight);
					colonView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20 );
				}
		        
		        
				// The removal method was renamed at API level 16, so older devices need the
				// deprecated name.
				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN)
				{
					TimeWrapperView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				} 
				else 
				{
					TimeWrapperView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				}

				
		        
				Log.v(TAG,"onGlobalLayout<<<");
				
			}

		});		
		    	
    }
    
    
    // Older font scaling, not called
    private void oldScaleClockFonts() 
    {
    final LinearLayout TimeWrapperView = (LinearLayout) findViewById(R.id.TimeWrapper);

	TimeWrapperView.getViewTreeObserver().addOnGlobalLayoutListener( new ViewTreeObserver.OnGlobalLayoutListener() 
	{

		@SuppressLint("NewApi")
		@Override
	    public void onGlobalLayout() 
		{
		int width;
		int height;
		
		int hhmmHeight;
		int secHeight;

			Log.d(TAG,"onGlobalLayout>>>");
							
			width = TimeWrapperView.getWidth();
			height = TimeWrapperView.getHeight();
			
			Log.d(TAG,"width: " + width);
			Log.d(TAG,"height: " + height );

			if ( Configuration.ORIENTATION_PORTRAIT == UtilitiesMisc.getScreenOrientation(getApplicationContext() )  )
			{
				// Set fonts for portrait
		        hhmmHeight = (int) (width / 5 * 1.3);
				secHeight =  (int) (width / 2 * 1.3);

		        // no idea why this shouldn't work, but it doesn't, and this works fine
        		if ( UtilitiesMisc.isNookGlowLightPlus() )
        		{
        			secHeight = 200;
        		}		        
		        
				Log.d(TAG,"hhmmHeight: " + hhmmHeight);
				Log.d(TAG,"secHeight:  " + secHeight);

				hhView.setTextSize(TypedValue.COMPLEX_UNIT_PX, hhmmHeight );
				mmView.setTextSize(TypedValue.COMPLEX_UNIT_PX, hhmmHeight);
				colonView.setTextSize(TypedValue.COMPLEX_UNIT_PX, hhmmHeight);
				
				secondsLeftView.setTextSize(TypedValue.COMPLEX_UNIT_PX, secHeight);
				secondsRightView.setTextSize(TypedValue.COMPLEX_UNIT_PX, secHeight);
			}
			else
			{
				// Set fonts for landscape
		        hhmmHeight = width / 8;
				secHeight =  (int) (width / 3 * 1.5);

		        // no idea why this shouldn't work, but it doesn't, and this works fine
        		if ( UtilitiesMisc.isNookGlowLightPlus() )
        		{
        			secHeight = 200;
        		}		        
		        
				Log.d(TAG,"hhmmHeight: " + hhmmHeight);
				Log.d(TAG,"secHeight:  " + secHeight);

				hhView.setTextSize(TypedValue.COMPLEX_UNIT_PX, hhmmHeight );
				mmView.setTextSize(TypedValue.COMPLEX_UNIT_PX, hhmmHeight);
				colonView.setTextSize(TypedValue.COMPLEX_UNIT_PX, hhmmHeight/10 );

				secondsLeftView.setTextSize(TypedValue.COMPLEX_UNIT_PX, secHeight);
				secondsRightView.setTextSize(TypedValue.COMPLEX_UNIT_PX, secHeight);
				
			}
	        
	        
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN)
			{
				TimeWrapperView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
			} 
			else 
			{
				TimeWrapperView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
			}
	        
			Log.d(TAG,"onGlobalLayout<<<");
		}

	});
    
    }

    
	/**
	 * Applies the appearance settings: logo variant, colon style by orientation and clock
	 * typeface. Called from onCreate, onResume and at the end of a countdown.
	 */
	private void prepScreenDisplay() 
	{
	SharedPreferences settings;

		settings = PreferenceManager.getDefaultSharedPreferences(getBaseContext());

		ImageView img = (ImageView) findViewById(R.id.nrsLogo);
		// The setting is stored as a string and parsed as an int, so a non-numeric value throws
		// NumberFormatException. "1" selects one logo drawable; any other number selects the
		// other.
		if ( Integer.parseInt( settings.getString("appSettingBlackBackground", "1" ) ) == 1 ) 
		{
			img.setImageResource(R.drawable.nrslogo839_tw);
		}
		else
		{
			img.setImageResource(R.drawable.nrslogo839_tb);
		}

		// Portrait shows ":" between HH and MM; landscape shows "- -". The countdown clears this
		// text and the call from the countdown's end puts it back.
		if ( Configuration.ORIENTATION_PORTRAIT == UtilitiesMisc.getScreenOrientation(this) ) 
		{
			colonView.setText(":");
		}
		else
		{
			colonView.setText("- -");			
		}
		
		// The font is loaded by file name from the app's assets, and the same typeface goes on all
		// five digit views.
		String fontName = settings.getString("appSettingFont", "orbitron_black.ttf");
		Typeface font = Typeface.createFromAsset(getAssets(), fontName);
		
	    hhView.setTypeface(font);
	    mmView.setTypeface(font);
        colonView.setTypeface(font);
	    secondsLeftView.setTypeface(font);
	    secondsRightView.setTypeface(font);		
	    
	    // Called again on each resume, which turns keep-screen-on back on after an idle timeout
	    // cleared it.
	    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}    
    
    
	//
	//  Keys are caught only when App has the focus; e.g. no power key!
	//     
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
	// Handled keys return true so the system does not also act on them; every other key's result
	// comes from the superclass.
	boolean flagHasBeenHandled = true;

		switch ( keyCode ) 
		{
  			case KeyEvent.KEYCODE_PAGE_UP:
			{
				// Page-up closes the activity's database adapter before finishing.
				dbHelper.close();
  				finish();
				break;
			}
  			// Either key does exactly what the split button does: records the time tagged
  			// "starting", counts as activity and opens the entrant-number screen.
  			case KeyEvent.KEYCODE_PICTSYMBOLS:
  			case KeyEvent.KEYCODE_SWITCH_CHARSET:
  			{
				UtilitiesTime.timeRecordCurrentTime( this, "starting" );
				UtilitiesTime.updateLastUserPress();

				Intent intent = new Intent(getBaseContext(), EditSetNumberActivity.class );
				startActivity(intent);
				break;
  			}
  			default:
  			{
  				// let the system handle all other keys
  				flagHasBeenHandled = super.onKeyDown(keyCode, event);
  				break;
  			}	
		}
	
		// Returns the value set by whichever branch ran above.
		return ( flagHasBeenHandled );
	}
	
	/**
	 * Compares the last user press stored in ActivityMain with the current wall-clock time. When
	 * isNook() is true it picks the seconds step and tells the ping fragment whether the device is
	 * active; on any device it clears keep-screen-on after the longest idle span. Called on each
	 * tick and on a background touch.
	 */
	private void checkTimeOutDisable()
	{
		if ( UtilitiesMisc.isNook() )
		{
			// The 10-minute test must come before the 4-minute one, because any press older than
			// 10 minutes also passes the 4-minute test.
			if ( ( ActivityMain.gLastUserPress + (AppConstants.MINUTES_TILL_LOW_POWER * 60 * 1000) ) < System.currentTimeMillis() ) 
			{
				// Idle for 10 minutes, update seconds digit only every 10 seconds 
				powerModeDivisor = 10;
				// false tells the ping fragment the device is idle; the full-rate branch below
				// sends true.
				UtilitiesMisc.NotifyPingFragmentOfNewState( false, getApplicationContext() );
			}
			else if ( ( ActivityMain.gLastUserPress + (AppConstants.MINUTES_TILL_MEDIUM_POWER * 60 * 1000) ) < System.currentTimeMillis() ) 
			{
				// Idle for 4 minutes, update seconds digit only every 2 seconds 
				powerModeDivisor = 2;
				UtilitiesMisc.NotifyPingFragmentOfNewState( false, getApplicationContext() );
			}
			else
			{
				powerModeDivisor = 1;
				UtilitiesMisc.NotifyPingFragmentOfNewState( true, getApplicationContext() );
			}
		}
		
		// This only clears the flag; prepScreenDisplay or onResume sets it again.
		if ( ( ActivityMain.gLastUserPress + (AppConstants.MINUTES_TILL_SLEEP_PREVENTION_DISABLED * 60 * 1000) ) < System.currentTimeMillis() ) 
		{
			// Idle for 20 minutes, stop keeping the screen on 
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
	}
	
	/**
	 * Overriding dispatch sees every touch before the child views do, and the event is always
	 * passed on, so the click listeners still fire in both modes.
	 */
	@Override
	public boolean dispatchTouchEvent( MotionEvent ev ) 
	{
	int currentAction;
	
		currentAction = ev.getAction();
		// The coordinates are stored before the mode check, so the long-press runnable marks the
		// position of the latest event.
		currentPressX = (int) ev.getX();
		currentPressY = (int) ev.getY();

		if ( 1 == flagInRainMode ) 
		{
			// WE ARE IN special RAIN Look mode 
			switch( currentAction ) 
			{
				case MotionEvent.ACTION_DOWN:
				// In rain mode, each press or drag moves the mark to the finger's current
				// position.
				case MotionEvent.ACTION_MOVE:
					// Need to handle mulitple touches eventually, possibly
					UtilitiesRain.MarkRainSpot( screenOverlayView, currentPressX, currentPressY);
					break;

				// Lifting the finger clears the mark and leaves rain mode, so the next press
				// starts the two-second timer again.
				case MotionEvent.ACTION_UP:
					UtilitiesRain.ClearRainSpot( screenOverlayView );
					flagInRainMode = 0;
					break;
	
				default:
					Log.d(TAG, "RAIN: OTHER TOUCH EVENT " + String.valueOf(currentAction) );		
					break;
			}
		}
		else
		{
			// Rain Mode is OFF
			
			switch( currentAction ) 
			{
				// Any earlier pending long-press is cancelled before the two-second timer is
				// posted, so only one timer is pending at a time.
				case MotionEvent.ACTION_DOWN:
					// dismiss anything already set that could be called during stop 
					if ( touchHandler != null ) 
					{
						touchHandler.removeCallbacks(longTouchWarningRunnable);
					}
					// setup long term handler to go into special new 
					touchHandler.postDelayed( longTouchWarningRunnable , 2000 );
					break;
	
				// Moving does not cancel the timer, so a finger that drags while held still enters
				// rain mode after two seconds.
				case MotionEvent.ACTION_MOVE:
					break;
	
				case MotionEvent.ACTION_UP:
					// dismiss any already setup because no long touch longer
					if ( touchHandler != null) 
					{
						touchHandler.removeCallbacks(longTouchWarningRunnable);
					}
					break;
	
				// getAction includes the pointer index for secondary-finger events, so those
				// arrive here and are only logged.
				default:
					Log.d(TAG, "RAIN: OTHER TOUCH EVENT " + String.valueOf(currentAction) );		
					break;
			}
		}

	    // Returns the superclass result, so whether the touch is consumed depends on the views
	    // under the finger.
	    return super.dispatchTouchEvent( ev );
	}
	
}
