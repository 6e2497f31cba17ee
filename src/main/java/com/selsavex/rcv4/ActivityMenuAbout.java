/*
 * Shows the about screen: it reads the about raw resource, replaces each MACADDRESS placeholder
 * with the device's WiFi MAC address, renders the result as HTML and closes on the back button.
 * Analytics tracking starts and stops with the activity unless UtilitiesMisc.isNook() is true.
 */
package com.selsavex.rcv4;

import android.app.Activity;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;

import java.io.InputStream;

public class ActivityMenuAbout extends Activity {

	// ActivityMenuAbout
	
	static final String TAG = "NRS-Clock";
	
    StringBuilder aboutText = new StringBuilder();
    String aboutText2;

    TextView textViewForAboutInfo;
	
  	@Override
  	public void onCreate(Bundle savedInstanceState) {
  		
  		String macAddress;
  		WifiInfo wfInfo;
  	    WifiManager wifi;

        super.onCreate(savedInstanceState);

	    this.getWindow().setFlags (WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
	    // The no-title request comes before setContentView, which the platform requires for window
	    // features.
	    this.requestWindowFeature(Window.FEATURE_NO_TITLE); 

	    wifi = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		wfInfo = wifi.getConnectionInfo();
       
		Log.d(TAG, "ABOUT");
		
        setContentView(R.layout.activity_about);
        
        macAddress = wfInfo.getMacAddress();
        // with wireless off the device may report no address
        if (null == macAddress) macAddress = "unavailable";
        
        textViewForAboutInfo = (TextView) findViewById(R.id.statusArea);

        aboutText.setLength(0);
        InputStream is = getResources().openRawResource(R.raw.about);
        UtilitiesMisc.readTextFileFromResources(is, aboutText);
  	    // replaceAll treats its first argument as a regex and the address as a replacement string;
  	    // neither a colon-separated address nor "unavailable" contains characters that are special
  	    // to either.
  	    String aboutText2 = aboutText.toString().replaceAll("MACADDRESS", macAddress);
        textViewForAboutInfo.setText(Html.fromHtml (aboutText2));

  	  	ImageButton buttonBack = (ImageButton) findViewById(R.id.buttonBack);
  	  	buttonBack.setOnClickListener(new View.OnClickListener() {
  	    	@Override
  	    	public void onClick(View v) {
  	    		// finish returns to whichever screen opened this one.
  	    		finish();
  	    	}    	    	
  	    });

  	  	Log.d(TAG, "ABOUT: setup complete");

  	}
  	
  	@Override
  	public void onStart(){
  		
  	   super.onStart();
  	   
  	   if ( false == UtilitiesMisc.isNook()) {
  		   EasyTracker.getInstance(this).activityStart(this); // Log Analytics
  	   }
  	   
  	}
  	
  	@Override
  	public void onStop(){
  		
  	   super.onStop();

  	   if ( false == UtilitiesMisc.isNook()) {
  		   EasyTracker.getInstance(this).activityStop(this);  // Log Analytics
  	   }
  	   
  	}

}
