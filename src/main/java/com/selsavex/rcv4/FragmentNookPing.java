/*
 * Keeps a one-pixel image flipping between black and white every 85 ms while the fragment is
 * resumed on a Nook, using a Handler that posts a Runnable which schedules itself again. The
 * handler, the runnable, the enabled flag and the pixel phase are static, so all instances share
 * them. A local "update" broadcast carrying NEW_PING_STATE turns the flipping on or off through
 * setPingState. Calls depend on lifecycle order: onCreate builds the runnable, onStart builds the
 * handler and registers the receiver, onResume starts the loop, and onPause removes any pending
 * run.
 */
package com.selsavex.rcv4;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class FragmentNookPing extends Fragment {
	
	static final String TAG = "FragNookPing";
	

	public ImageView nookPingView;


	// used for timed-redraw
	private static Handler mHandler;
	/**
	 * Rebuilt by each onCreate; removeCallbacks only cancels posts of the Runnable it is given, so
	 * it must be the instance that was posted.
	 */
	private static Runnable mUpdateTimeTask;
	
	// delay between ping pixel toggles
	final static int MILLISECONDS_BETWEEN_PINGS = 85; 
	
	static Boolean pingEnabled;

	/**
	 * 0 means the next update shows black and sets 1; 1 means it shows white and sets 0.
	 */
	static int nookPing = 0;
	
	public void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "onCreate >>>" );
		super.onCreate(savedInstanceState);
		
		// Off a Nook this stays false, so neither onResume nor the runnable ever starts the loop.
		pingEnabled = UtilitiesMisc.isNook();

    	mUpdateTimeTask = new Runnable() {
			public void run() {
				// Checked on every tick so that clearing the flag ends the loop after at most one
				// more pending run.
				if (pingEnabled) {
					updateNookPing();
					scheduleNextScreenUpdate();
				}
			}
    	};
    	
		Log.d(TAG, "onCreate <<<" );

	}
	

    // switches the ping on or off when an "update" broadcast arrives
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override	
        public void onReceive(Context context, Intent intent) {	
            String action = intent.getAction();  	
             	
            if (action != null && action.equals( "update")) {  	
    		    boolean newPingState= intent.getBooleanExtra("NEW_PING_STATE", false);
    			
	    		setPingState(newPingState);        	
            }
        }
   };
	
	
	// called when created for the 1st time
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.d(TAG, ">>>onCreateView");
		
		View rootView = inflater.inflate(R.layout.fragment_nookping, container, false);
		
		// Raises the ping view above its siblings in the parent so the pixel is drawn on top.
		rootView.bringToFront();		
				
		nookPingView = (ImageView) rootView.findViewById(R.id.nookPing);


		Log.d(TAG, "<<<onCreateView");		
		return rootView;
	}
	
	// called each time the Activity is back from being paused
	@Override
	public void onResume() {
		super.onResume();
		Log.i(TAG, "onResume");
		
		if (pingEnabled) {
			Log.d(TAG, "Resume Action");
			updateNookPing();
			scheduleNextScreenUpdate();
		}
		
	}
	
	// up coming pause....
	@Override
	public void onPause() {
		super.onPause();
		Log.i(TAG, "onPause");
		
		if (mHandler != null) {
			mHandler.removeCallbacks(mUpdateTimeTask);
			Log.d(TAG, "pause Action");
		}
	}
	
	
	
	public void onStart() {
		super.onStart();
		
		// Created only once, in the first onStart, and kept in the static field;
		// scheduleNextScreenUpdate and setPingState rely on it already being there.
		if (mHandler == null) {
			mHandler = new Handler();  	 	
			Log.d(TAG, "new handler created");
		}

		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
				receiver, new IntentFilter("update") );
		
	}
	
	
	public void onStop() {
		super.onStop();
		// onStart registers it again
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(receiver);
	}


	private void scheduleNextScreenUpdate() {

		// Do the near term thing
    	mHandler.removeCallbacks(mUpdateTimeTask);
    	// Removing before posting keeps at most one run queued, so repeated calls from onResume,
    	// the runnable and setPingState never stack parallel loops.
    	mHandler.postDelayed(mUpdateTimeTask, MILLISECONDS_BETWEEN_PINGS);
	}
	
	
	// toggle the ping pixel between black and white
	private void updateNookPing() {
		
		if ( nookPing == 0) {
			nookPing = 1;
			nookPingView.setImageResource(R.drawable.one_pixel_black);
		} else {
			nookPing = 0;
			nookPingView.setImageResource(R.drawable.one_pixel_white);
			
		}

	} // end of update ping
	
	public void setPingState(boolean newState)
	{
		// Off a Nook the broadcast is ignored and pingEnabled keeps its false value.
		if (UtilitiesMisc.isNook()) {
			pingEnabled = newState;
			if (pingEnabled) {
				updateNookPing();
				scheduleNextScreenUpdate();
			}
			else {
				mHandler.removeCallbacks(mUpdateTimeTask);
			}
		}
	}	
	
	
	
	
} // end of class fragment
