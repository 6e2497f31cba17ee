/*
 * Shows a full-screen log view laid out by activity_logview3. The code itself only applies the
 * theme color, hides the status and title bars, and makes the return button close the screen.
 */
package com.selsavex.rcv4;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;

public class ActivityLogViewer3 extends FragmentActivity
{
	//for debugging
	static final String TAG = "NRS-Clock";    
	
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);

		Log.d(TAG, "ALV3 >>> onCreate"); 

		// apply the theme color
		UtilitiesMisc.setThemeColor(this);

		// go full screen
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// hide title bar
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// The title bar is removed before this call, because window features cannot be requested
		// once content has been set.
		setContentView(R.layout.activity_logview3);

        ///////////////////////////////////////
        //Add Button Listeners
        ///////////////////////////////////////
        final ImageButton buttonReturnFromLog = (ImageButton) findViewById(R.id.buttonReturnFromLog);
        // finish returns to whichever screen started this one.
        buttonReturnFromLog.setOnClickListener(new View.OnClickListener() 
        {
			@Override
 			public void onClick(View v) 
			{
				//return to main selection screen
				finish();
			}
		});
        ///////////////////////////////////////
        ///////////////////////////////////////
        

        
		Log.d(TAG, "ALV3 <<<onCreate"); 		
	}
}
