/*
 * Shows the device's WiFi and internet status and how many stored split times await upload, then
 * sends them to a server as one JSON document in an HTTP POST. onResume registers a connectivity
 * receiver and starts a 333 ms refresh loop that redraws the status and counts. Each connectivity
 * broadcast may start AsyncTaskGPS, which reads NMEA lines from the router and fills routerGpsLat,
 * routerGpsLon and flagGpsAcquiredFromRouter. The upload button copies the location text into
 * recordingLocation and starts AsyncTaskUploader, which reads those shared fields on its
 * background thread. onPause reverses onResume and cancels an unfinished GPS task.
 */
package com.selsavex.rcv4;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;

import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.SocketException;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Both nested AsyncTasks are inner classes, so their background threads read and write this
 * activity's fields directly.
 */
public class ActivityMenuUpload extends Activity {
	
	final static String TAG = "UPLOAD";

	// Database Adapter
	DBAdapter db = new DBAdapter(this);
	/**
	 * Two adapters share this context: dbcounter is opened and closed by the UI-thread counting
	 * methods, while db is opened and closed by the upload task's background thread.
	 */
	DBAdapter dbcounter = new DBAdapter(this);

	TextView statusView;
	TextView uploadProgressView;
	TextView recordedDataCount;
	TextView uploadGroupingKeyView;
	EditText recordingLocationView;
	
	/**
	 * Set by AsyncTaskGPS once a router NMEA line yields a latitude. It is reset on every
	 * onResume, so coordinates from an earlier visit are not reused and the uploader falls back to
	 * ServiceGpsListener until a new fix arrives.
	 */
	boolean flagGpsAcquiredFromRouter;
	String routerGpsLat;
	String routerGpsLon;

	Button buttonUpload;
	
	WifiManager wifi;
	/**
	 * Assigned in onResume and read by both background tasks for settings, the grouping key and
	 * the router IP.
	 */
	Context ctx;
	AsyncTaskGPS gpsTask;

	/**
	 * Copied from the text field on each upload click, before the task starts, so the background
	 * thread never reads the EditText itself.
	 */
	String recordingLocation = "";

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		Log.d(TAG,">>>onCreate");

		// The theme is applied before super.onCreate and setContentView so the inflated views use
		// it.
		UtilitiesMisc.setThemeColor(this);
			
		super.onCreate(savedInstanceState);

		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// Android requires requestWindowFeature to be called before setContentView and throws
		// otherwise, so this order must stay.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_upload);
		
		// Get handles to our controls from within ActivityMenuUpload.java
		statusView = (TextView)findViewById(R.id.networkStatus);
		uploadProgressView = (TextView)findViewById(R.id.uploadProgress);
		recordedDataCount = (TextView)findViewById(R.id.recordedDataCount);
		uploadGroupingKeyView = (TextView)findViewById(R.id.uploadGroupingKey);
		recordingLocationView = (EditText)findViewById(R.id.recordingLocation);
		buttonUpload = (Button)findViewById(R.id.buttonUploadNow);
		recordingLocationView.setBackgroundColor(Color.WHITE);
		recordingLocationView.setTextColor(Color.BLACK);
		
		// The same key is sent as the EventCode field of the upload header.
		uploadGroupingKeyView.setText("Grouping Key From Settings: " + UtilitiesMisc.getUploadGroupingKey(this));

		// wifi manager
		wifi = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		
		// Button to go back
		ImageButton buttonBack = (ImageButton) findViewById(R.id.buttonBack);
		buttonBack.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				ActivityMenuUpload.this.finish();
				return;
			}
		});

		// Button to toggle wifi
		final Button buttonToggleWifi = (Button) findViewById(R.id.buttonToggleWifi);
		if(wifi.isWifiEnabled())
			buttonToggleWifi.setText("Turn\nWiFi Off");
		else
			buttonToggleWifi.setText("Turn\nWiFi On");
		buttonToggleWifi.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// The label is set to the action the next click will perform. setWifiEnabled works
				// asynchronously, so the status text catches up on the next refresh or
				// connectivity broadcast.
				if(wifi.isWifiEnabled())
				{
					buttonToggleWifi.setText("Turn\nWiFi On");
					wifi.setWifiEnabled(false);
					Log.d(TAG, "turning WiFi off");
				}
				else
				{
					buttonToggleWifi.setText("Turn\nWiFi Off");
					wifi.setWifiEnabled(true);
					Log.d(TAG, "turning WiFi ON");
				}
				uploadProgressView.setText("");
				return;
			}
		});

		//wifi settings button
		Button buttonConfigWifi = (Button) findViewById(R.id.buttonConfigWifi);
		buttonConfigWifi.setOnClickListener(new OnClickListener() 
		{
			public void onClick(View v) 
			{
				Log.d(TAG, "open wifi settings");
			
				// When UtilitiesMisc.isNook() is true, the WiFi settings screen is started by
				// explicit package and class name. Otherwise the standard settings action is used.
				if(UtilitiesMisc.isNook())
				{
					Intent intent = new Intent(Intent.ACTION_MAIN);
					intent.setClassName("com.android.settings", "com.android.settings.wifi.Settings_Wifi_Settings");
					startActivity(intent);
				}
				else
					startActivity(new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS));
				return;
			}
		});


		// Upload button
		buttonUpload.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				
				EditText textFormField = (EditText) findViewById(R.id.recordingLocation);
				recordingLocation = textFormField.getText().toString();

				InputMethodManager imm = (InputMethodManager)getSystemService(
					      Context.INPUT_METHOD_SERVICE);
				// Hides the soft keyboard left open by the location field before progress text
				// appears.
				imm.hideSoftInputFromWindow(statusView.getWindowToken(), 0);

				uploadProgressView.setText("Attempting Upload...");
				postData();
				return;
			}
		});


		// When UtilitiesMisc.isNook() is true, the keyboard is shown on entry and urlDisplay is
		// hidden. It stays invisible, so it still takes up layout space.
		if (UtilitiesMisc.isNook())
		{
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
			TextView urlDisplay = (TextView) findViewById(R.id.urlDisplay);
			urlDisplay.setVisibility(View.INVISIBLE);
		}
		
		
		Log.d(TAG,"<<<onCreate");
		return;
	}

	@Override
	public void onStart() {
		super.onStart();
		// Analytics tracking is skipped when UtilitiesMisc.isNook() is true, and onStop applies
		// the same check.
		if (!UtilitiesMisc.isNook())
			EasyTracker.getInstance(this).activityStart(this);
	}

	@Override
    protected void onStop() {
		super.onStop();
		if (!UtilitiesMisc.isNook())
			EasyTracker.getInstance(this).activityStop(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Stops the refresh loop. Otherwise the runnable keeps reposting itself and touching the
		// database while the screen is paused.
		mHandler.removeCallbacks(mUpdateTimeTask);
		try
		{
			// Pairs with the registration in onResume. Any exception is logged and swallowed so
			// the WiFi and GPS-task steps below still run.
			unregisterReceiver(brNetworkConnection);
		}
		catch (Exception e)
		{
			Log.e(TAG, "yeah that can happens if you open wifi settings");
			e.printStackTrace();
		}
			

		if(UtilitiesMisc.settingsGetAutoKillWiFi(this))
			wifi.setWifiEnabled(false);
		
		// if AsyncTask still working, kill it
		if( (   (null != gpsTask)
				&&
			    (!(gpsTask.getStatus() == AsyncTask.Status.FINISHED))
			)
		 )
		{
			// Only a task that is pending or running is cancelled. A finished one is left as it
			// is.
			gpsTask.cancel(true);
		}

		
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		flagGpsAcquiredFromRouter = false;

		Log.d(TAG,"Register CONNECTIVITY_CHANGE intent ");
		IntentFilter ifNetworkConnection = new IntentFilter();
		ifNetworkConnection.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		// onReceive runs on the main thread only after onResume returns. So ctx, set a few lines
		// below, is already assigned before any GPS task started by the receiver reads it.
		registerReceiver(brNetworkConnection, ifNetworkConnection); 


		updateWifiStatus();
		updateRecordCount();
		// The first redraw is immediate, and the loop then continues every 333 ms.
		scheduleNextScreenUpdate();
		ctx = this;
	}

	
	/**
	 * With no connectivity, an unfinished GPS task is cancelled. Otherwise a new task is started
	 * unless the current one has FINISHED. A cancelled task also ends as FINISHED, so after one
	 * task completes or is cancelled, no further router read starts while gpsTask still holds it.
	 */
	private BroadcastReceiver brNetworkConnection = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			Log.d(TAG,">>>>> " + intent.getAction());	     
			Bundle bundle = intent.getExtras();
			if (bundle != null) 
			{
				// getBoolean returns false when the extra is absent, so a broadcast without it is
				// handled as connected.
				if (true == bundle.getBoolean(ConnectivityManager.EXTRA_NO_CONNECTIVITY))
				{
				    if( (   (null != gpsTask)
				    		&&
				    		(!(gpsTask.getStatus() == AsyncTask.Status.FINISHED))
				    	)
				     )
				    {
				    	Log.d(TAG, "Shutting down GPS aTask");
				    	gpsTask.cancel(true);
				    }
				}
				else
				{
					if( (   (null != gpsTask)
							&&
							(gpsTask.getStatus() == AsyncTask.Status.FINISHED)
					    )
					 )
					{
						// do NOT restart it, finished is finished
						Log.d(TAG, "not starting THAT");
					}
					else
					{
						Log.d(TAG, "Starting up GPS aTask");
						gpsTask = new AsyncTaskGPS();
			            gpsTask.execute();
					}
				}
			}

			
			Log.d(TAG,"<<<<<<");
			// The status text is refreshed on every broadcast, even one without extras.
			updateWifiStatus(); 
		}
	};


	// Handler for the periodic screen update
	private Handler mHandler = new Handler();
	
	// Periodic screen update: network status and record count
	private Runnable mUpdateTimeTask = new Runnable() {
		public void run() {
			updateWifiStatus();
			updateRecordCount();
			scheduleNextScreenUpdate();
		}
	};

	// helper for scheduling the next periodic screen update
	private void scheduleNextScreenUpdate()
	{
		// Removing before posting keeps one pending run, even though both onResume and the
		// runnable itself call this.
		mHandler.removeCallbacks(mUpdateTimeTask);
		mHandler.postDelayed(mUpdateTimeTask, 333);
	}

	private void updateWifiStatus() 
	{
		String networkStatusString = "";

		WifiInfo wfInfo = wifi.getConnectionInfo();

		if (wifi.isWifiEnabled()) 
		{
			// A null SSID is shown as not connected, without attempting the replace below.
			if(wfInfo.getSSID() == null)
				networkStatusString += "WiFi: On: not connected\n";
			else
			{
				// The platform reports the SSID in double quotes, which are stripped. The
				// placeholder "<unknown ssid>" is shown as not connected.
				String wifiNetwork = wfInfo.getSSID().replace("\"", "");
				if(wifiNetwork.contentEquals("<unknown ssid>"))
					wifiNetwork = "not connected";
				
				
				networkStatusString += "WiFi: On: " + wifiNetwork + "\n";
			}


			if (isOnline()) {
				int ipAddrNumber = wfInfo.getIpAddress();
				String ipAddress = UtilitiesMisc.ipNumberToString(ipAddrNumber);
				// An empty string from ipNumberToString is shown as no internet, even though
				// isOnline returned true.
				if (ipAddress.length() == 0) {
					networkStatusString += "Internet Connection: No\n";
				} else {
					networkStatusString += "Internet Connection: Yes\n" + ipAddress + "\n";
				}
			} else {
				networkStatusString += "Internet Connection: No\n";
			}
		} else {
			networkStatusString += "WiFi: Off\n";
			// With WiFi off, isOnline can still be true through another network such as mobile
			// data, and then no IP address is shown.
			if (isOnline()) {
				networkStatusString += "Internet Connection: Yes\n";
			} else {
				networkStatusString += "Internet Connection: No\n";
			}
		}
		statusView.setText(networkStatusString);
	}

	/**
	 * Opens dbcounter only long enough to count and closes it again before returning.
	 */
	private long timesToUpload() {
		long timesReadyForUpload=0;

		// Open database
		dbcounter.open();

		timesReadyForUpload = dbcounter.countNonUploadedSplits();

		// no longer need the DB, so close it
		dbcounter.close();

		return timesReadyForUpload;
	}

	/**
	 * Runs on every refresh, opening and closing dbcounter each time. Because of that, the button
	 * label and clickability follow the pending count within about a third of a second.
	 */
	private void updateRecordCount() {

		long timesReadyForUpload=0;
		long totalTimes = 0;

		// Open database
		dbcounter.open();

		timesReadyForUpload = dbcounter.countNonUploadedSplits();
		totalTimes = dbcounter.countSplits();
		String infoString = "Waiting for upload: " + String.valueOf(timesReadyForUpload) + "\n" +
				"Total stored: " + String.valueOf(totalTimes);
		recordedDataCount.setText(infoString);

		// no longer need the DB, so close it
		dbcounter.close();

		if(0 == timesReadyForUpload)
		{
			buttonUpload.setText("Zero times to upload");
			buttonUpload.setClickable(false);
		}
		else
		{
			buttonUpload.setText("Upload " + String.valueOf(timesReadyForUpload) + " times now");
			buttonUpload.setClickable(true);
		}
	}


	private void postData() {

		AsyncTaskUploader uploadTask = new AsyncTaskUploader();
		Log.d(TAG,"launching upload task");
		uploadTask.execute();
		Log.d(TAG,"launched");
	}



	private boolean isOnline() {
		ConnectivityManager cm =
				(ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo netInfo = cm.getActiveNetworkInfo();

		// getActiveNetworkInfo returns null when there is no default network, which counts as
		// offline here.
		return netInfo != null && netInfo.isConnected();
	}

	private String getMacAddress()
	{
		WifiInfo wfInfo = wifi.getConnectionInfo();
		String macAddress;
		// The MAC is read only below SDK level N (24). For example, level 23 reads it from
		// WifiInfo, while level 24 or later sends "unavailable".
		if(Build.VERSION_CODES.N > Build.VERSION.SDK_INT)
			macAddress = wfInfo.getMacAddress();
		else
			macAddress = "unavailable";
			
		return macAddress;
	}
	
	/**
	 * Connects to the router's IP on the port below and reads at most 19 lines, with count running
	 * from 1 to 19. It stops early at the first "$" line whose latitude is longer than five
	 * characters, or when the stream ends. Results go into the activity's fields; the returned
	 * string is always "maybe?" and onPostExecute ignores it.
	 */
	public class AsyncTaskGPS extends AsyncTask<String, String, String> 
	{
		final static int GPS_SERVER_HOST_PORT = 60660;

		Socket clientSocket;
		String nmeaDataString;
		private String resp;

		@Override
		protected String doInBackground (String... urls) 
		{
			Log.d(TAG,">>>readGpsFromWifi");
			String gpsServerHostIP = UtilitiesMisc.getRouterIP(ctx);
			Log.e(TAG,"Router: " + gpsServerHostIP);
			String sOneLineOfNmea = "";
			try // outer try
			{
				clientSocket = new Socket(gpsServerHostIP, GPS_SERVER_HOST_PORT);
				Log.d(TAG,"RGPS: socket opened");
				BufferedReader brSocketInputStream = new BufferedReader(new InputStreamReader(clientSocket.getInputStream()));
				int count = 1;
				boolean stillMissingLocation = true;
				while (stillMissingLocation &&  (count<20))
				{
					sOneLineOfNmea = brSocketInputStream.readLine();
					Log.e(TAG, String.valueOf(count) + " " + sOneLineOfNmea);
					count = count+1;
					if (null == sOneLineOfNmea)
						break; // connection closed by the router

					// All whitespace is removed before the "$" prefix test. So a line with leading
					// spaces still counts as an NMEA sentence, and its inner spaces are dropped
					// before parsing.
					sOneLineOfNmea = sOneLineOfNmea.replaceAll("\\s","");
					if ( sOneLineOfNmea.startsWith("$") )
					{
						String lat  = UtilitiesNMEA.getLat(sOneLineOfNmea);
						// A blank or short latitude leaves stillMissingLocation true, and reading
						// continues with the next line.
						if(lat.length() > 5)
						{
							stillMissingLocation = false; // we got what we want, so leave now
							
							routerGpsLat = UtilitiesNMEA.getLat(sOneLineOfNmea);
							routerGpsLon = UtilitiesNMEA.getLon(sOneLineOfNmea);

							Log.d(TAG,"GOT: Location: " + routerGpsLat + "," + routerGpsLon);
							// The flag is set only after both coordinates are stored, so it is set
							// only together with a latitude that passed the length check.
							flagGpsAcquiredFromRouter = true;
						}
					}
					else
					{
						Log.d(TAG,"GOT: JUNK");
					}
				}
			}
			catch (SocketException se)// tried to connect as client. that failed
			{
				Log.d(TAG, "RGPS no connect probably");
				return "maybe?";
			}
			catch (UnknownHostException e) 
			{
				Log.d(TAG, "RGPS unknown host");
				e.printStackTrace();
				return "maybe?";
			}
			catch (IOException e) 
			{
				e.printStackTrace();
				return "maybe?";
			}
			finally
			{
				// Runs on every exit path, including the early returns in the catch blocks, so an
				// opened socket is always closed.
				if(null != clientSocket)
				{
					try
					{
						clientSocket.close();
						Log.d(TAG, "RGPS closing socket");
					} catch (IOException e)
					{
						e.printStackTrace();
					}
				}

				Log.d(TAG,"<<<readGpsFromWifi");
			}
			return "maybe?";
		}// doinbackground location updates

		@Override
		protected void onPostExecute(String result) 
		{
			Log.d(TAG,"readGpsFromWifi Completed");
		}// onpostexecute tasklistener

	}// asynctaskgpslisten

	/**
	 * Builds the whole JSON text in memory, posts it as form data, and on HTTP 200 marks the
	 * records uploaded through db. Progress strings are shown on the UI thread through
	 * onProgressUpdate.
	 */
	public class AsyncTaskUploader extends AsyncTask<String, String, String> {

		private String returnString;

		@Override
		protected String doInBackground(String...params) 
		{
			publishProgress("Initiating...");
			
			try
			{
			String jsonDataString = "";
			
			Calendar cal = Calendar.getInstance();
			
			String currentLat;
			String currentLon;
			// Router coordinates take priority whenever the router read succeeded during this
			// visit. Otherwise ServiceGpsListener's values are turned into strings.
			if (flagGpsAcquiredFromRouter)
			{
				currentLat = routerGpsLat;
				currentLon = routerGpsLon;
			}
			else
			{
				currentLat = String.valueOf(ServiceGpsListener.getLat());
				currentLon = String.valueOf(ServiceGpsListener.getLon());
			}
			
		
	        // part 0: header info
	        publishProgress("Step 1/6 : Creating Header...");
			// Free-text values go through JSONObject.quote, which adds the surrounding quotes and
			// escapes special characters. Other values are placed between literal quotes
			// unchanged.
			jsonDataString += "{\n";
				
			jsonDataString += "\"Location\":" + JSONObject.quote(recordingLocation) + ",\n";
			jsonDataString += "\"DeviceTime\":\"" + UtilitiesTime.timeGetCalibratedTime() + "\",\n";
			jsonDataString += "\"MAC\":\"" + getMacAddress() + "\",\n";
			jsonDataString += "\"Tool\":\"AndroidApp\",\n";
			jsonDataString += "\"ToolVersion\":\"" + ActivityMain.gAppVersionName + "\",\n";
			jsonDataString += "\"EventCode\":" + JSONObject.quote(UtilitiesMisc.getUploadGroupingKey(ctx)) + ",\n";
			jsonDataString += "\"UploadVersion\":\"5\",\n";
			jsonDataString += "\"BuildDate\":\"" + UtilitiesTime.getBuildDate(ctx) + "\",\n";
				
			jsonDataString += "\"GPSLat\":\"" + currentLat + "\",\n";
			jsonDataString += "\"GPSLon\":\"" + currentLon + "\",\n";

			jsonDataString += "\"BatteryLevel\":\"" + ActivityMain.gBatteryLevel + "\",\n";
			jsonDataString += "\"BatteryCharging\":\"" + ActivityMain.gBatteryCharging + "\",\n";

			jsonDataString += "\"TimeCalibration\":\"" + UtilitiesTime.timeGetCalibrationOffsetMillis() + "\",\n";
			jsonDataString += "\"CalibrationHow\":\"" + UtilitiesMisc.settingsGetCalibrationHow(ctx) + "\",\n";
			jsonDataString += "\"CalibrationWhen\":\"" + UtilitiesMisc.settingsGetCalibrationWhen(ctx) + "\",\n";

			jsonDataString += "\"DeviceOSLevel\":\"" + String.valueOf(Build.VERSION.SDK_INT) + "\",\n";
			jsonDataString += "\"DeviceManufacturer\":\"" + Build.MANUFACTURER + "\",\n";
			jsonDataString += "\"DeviceModel\":\"" + Build.MODEL + "\",\n";
			
			String stringAndroidId =Settings.Secure.getString(getContentResolver(), 
	                Settings.Secure.ANDROID_ID); 
			jsonDataString += "\"AndroidID\":\"" + stringAndroidId + "\",\n";
			
			// include offset from UTC in hours
			TimeZone tz = cal.getTimeZone();
			// getOffset gives milliseconds including daylight saving at the current instant. For
			// example, 19800000 ms / 1000 / 3600 = 5.5 hours, sent as "5.5".
			double offsetInHours = ((double)tz.getOffset(cal.getTimeInMillis())/1000)/3600;
			Log.d("Time zone", "=" + tz.getDisplayName());
			Log.d("Time offset", "=" + offsetInHours);

			jsonDataString += "\"TimeZoneAlpha\":\"" + tz.getDisplayName() + "\",\n";
			jsonDataString += "\"TimeZoneNumber\":\"" + String.valueOf(offsetInHours) + "\",\n";

			
			// part 1: data
			publishProgress("Step 2/6 : Opening Database...");

			db.open();
			Cursor c = db.getAllRawRecords();

			int recordCount = 1;
			
			publishProgress("Step 3/6 : Reading Times");

			// The flag puts a comma before every element except the first, so three records become
			// "{...},\n{...},\n{...}" with no trailing comma.
			int firstRecord = 1;
			jsonDataString += "\"Splits\":\n";
			jsonDataString += "[\n";
			while (c.moveToNext()) 
			{
				if (1 == firstRecord)
					firstRecord = 0;
				else
					jsonDataString += ",\n";
				
				// Stored times are millisecond strings parsed into cal, which uses the device's
				// default time zone. For example, a local 9:05:07 and 42 ms formats as
				// "09:05:07.042".
				cal.setTimeInMillis(Long.parseLong(c.getString(c.getColumnIndexOrThrow("timeintended"))));
				String intendedTime  = String.format(Locale.US, "%02d:%02d:%02d.%03d", cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), cal.get(Calendar.SECOND), cal.get(Calendar.MILLISECOND));
				
				cal.setTimeInMillis(Long.parseLong(c.getString(c.getColumnIndexOrThrow("timeraw"))));
				String rawTime  = String.format(Locale.US, "%02d:%02d:%02d.%03d", cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), cal.get(Calendar.SECOND), cal.get(Calendar.MILLISECOND));
				cal.setTimeInMillis(Long.parseLong(c.getString(c.getColumnIndexOrThrow("timeraw"))));
				// Calendar.MONTH is zero-based, so January's 0 becomes "01". The date comes from
				// timeraw, not timeintended.
				String captureDate  = String.format(Locale.US, "%04d-%02d-%02d", cal.get(Calendar.YEAR), cal.get(Calendar.MONTH)+1, cal.get(Calendar.DAY_OF_MONTH));

				jsonDataString += "{\n";	
				
				// For a null column, String.valueOf returns the text "null", so the field is sent
				// as the quoted string "null".
				jsonDataString += "\"rnum\":" + JSONObject.quote(String.valueOf(c.getString(c.getColumnIndexOrThrow("racenumber")))) + ",\n";
				jsonDataString += "\"traw\":\"" + rawTime + "\",\n";
				jsonDataString += "\"tintended\":\"" + intendedTime + "\",\n";
				jsonDataString += "\"cdate\":\"" + captureDate + "\",\n";
				jsonDataString += "\"mode\":\"" + c.getString(c.getColumnIndexOrThrow("clockmode")) + "\",\n";
				jsonDataString += "\"abrv\":" + JSONObject.quote(String.valueOf(c.getString(c.getColumnIndexOrThrow("controlabbreviation")))) + ",\n";
				jsonDataString += "\"flagged\":\"" + c.getString(c.getColumnIndexOrThrow("flagflagged")) + "\",\n";
				jsonDataString += "\"note\":" + JSONObject.quote(String.valueOf(c.getString(c.getColumnIndexOrThrow("usernote")))) + ",\n";
				jsonDataString += "\"gps\":\"" + c.getString(c.getColumnIndexOrThrow("gpslocation")) + "\"\n";
					
				jsonDataString += "}\n";				
				
				publishProgress("Step 3/6 : Reading Times " + String.valueOf(recordCount));			
				recordCount++;
			}//while move to next
			c.close();
			jsonDataString += "]\n";

			jsonDataString += "}\n";

			publishProgress("Step 4/6 : Opening Connection...");
			URL url = new URL("http://timing-upload.example/app-upload-v2.php");
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			connection.setRequestMethod("POST");
			// The read timeout is 10000 ms, and it applies while waiting for the response.
			connection.setReadTimeout(10000);

			// The body is form-encoded: the JSON is URL-encoded as UTF-8 into the jsonData
			// parameter, next to Tool and Version.
			String postedParameters = "Tool=AndroidApp&Version=" + ActivityMain.gAppVersionName + "&jsonData=" + URLEncoder.encode(jsonDataString, "UTF-8");
			connection.setDoOutput(true);

			OutputStream os = connection.getOutputStream();
			os.write(postedParameters.getBytes());
			os.flush();
			os.close();
			
			publishProgress("Step 5/6 : Sending Data...");
			// getResponseCode waits for the server's reply. A connection or read failure here
			// lands in the catch blocks below.
			int responseCode = connection.getResponseCode();

	        // Only HTTP 200 counts as success. The body is read and logged, and markAllUploaded
	        // runs only on this path.
	        if(responseCode == HttpURLConnection.HTTP_OK) 
	        {
	            BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
	            String inputLine;
	            StringBuffer response = new StringBuffer();
	 
	            while ((inputLine = in.readLine()) != null) {
	                response.append(inputLine);
	            }
	            in.close();
	     
				publishProgress("Step 6/6 : Upload Successful");	            
	            //print result
	            Log.d(TAG, "Upload is GOOD!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
	            
	            returnString = "Server responded with OK";
				db.markAllUploaded();

	            Log.d(TAG, "Response: " +  response.toString());
	        } 
	        else
	        {
				publishProgress("Step 6/6 : Upload Failed");	 
				
				Log.d(TAG, "Upload failed. :( :( :( :( :( :( :( :( ");	
				returnString = "Upload FAILED: Response Code " + String.valueOf(responseCode);	            
	        }
	        db.close();
			}
			catch (ConnectException ce)
			{
				returnString = "Total failure: most likely, horrible connection.";	
				Log.d(TAG, "Protocol Exception");
			}
			catch (SocketException se)
			{
				returnString = "Total failure: possible router/modem/firewall issue.";	
				Log.d(TAG, "Socket Exception");
			}
			catch (IOException ioe)// includes uknownhost
			{
				returnString = "Total failure: most likely, not connected.";	
				Log.d(TAG, "IO Exception");
			}
			catch(Exception e)
			{
				e.printStackTrace();
				// For any other exception, its message becomes the toast text.
				returnString = e.getMessage();
			}

	        return returnString;
		}

		// Called before the background work starts. 
		@Override
		protected void onPreExecute() 
		{
		}

		// Shows the current step in the progress text
		@Override
		protected void onProgressUpdate(String... text)
		{
			// Runs on the UI thread, so it may update the view that doInBackground cannot touch.
			uploadProgressView.setText(text[0]);	            
			Log.d(TAG, "Progress: " + text[0]);
		}

		@Override
		protected void onPostExecute(String result) 
		{
			// Shows returnString, the same value doInBackground returned as result.
			Toast.makeText(ActivityMenuUpload.this, returnString, Toast.LENGTH_LONG).show();
		}
	}

}
