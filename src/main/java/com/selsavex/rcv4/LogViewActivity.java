package com.selsavex.rcv4;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.widget.SimpleCursorAdapter;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;

import com.google.analytics.tracking.android.EasyTracker;

public class LogViewActivity extends Activity {
	
	final static String TAG = "NRS-Clock";
	
	private DBAdapter dbHelper;
	private SimpleCursorAdapter dataAdapter;

	public void onCreate(Bundle savedInstanceState) {
		
		// The theme must be set before super.onCreate and setContentView, or the inflated views
		// will not use it.
		setThemeColor();

		super.onCreate(savedInstanceState);
		
		getWindow().setFlags( WindowManager.LayoutParams.FLAG_FULLSCREEN, 
	            WindowManager.LayoutParams.FLAG_FULLSCREEN);
	        // requestWindowFeature must come before setContentView, or Android throws.
	        this.requestWindowFeature(Window.FEATURE_NO_TITLE);		

		setContentView(R.layout.activity_logview);

		dbHelper = new DBAdapter(this);
		dbHelper.open();
		
		ImageButton buttonReturnFromLog = (ImageButton)findViewById(R.id.buttonReturnFromLog);
		buttonReturnFromLog.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				dbHelper.close();
				finish();
			}
		});
		
		displayListView();
		
	}
	
	@Override
	protected void onResume() {
		
		super.onResume();

		// Each resume builds a new adapter on a fresh query, so changes made in EditActivity show
		// on return. The first display therefore queries twice, once in onCreate and once here.
		displayListView();
	}	
	
	//Display a list of Cursor values from the DB table
	private void displayListView() {
		
		Cursor cursor = dbHelper.getSplitsForListView();
		
		// The desired columns to be bound
		String[] columns = new String[] {
			"racenumber",
			"timeintended",
			"millisofintended"
		};
		
		// the XML defined views which the data is bound to
		int[] to = new int[] { 
			R.id.fieldCarNumber,
			R.id.fieldTime,
			R.id.fieldMillis
		};
		
		// the list's previous cursor is no longer shown
		if (null != dataAdapter) dataAdapter.getCursor().close();
		
		// create the adapter using the cursor pointing to the desired data 
		//as well as the layout information
		dataAdapter = new SimpleCursorAdapter(
			this, R.layout.logview_item, 
			cursor,
			columns, 
			to,
			0);
		
		ListView listView = (ListView) findViewById(R.id.listView1);
		// Assign adapter to ListView
		listView.setAdapter(dataAdapter);
		
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> listView, View view, 
					int position, long id) {
				// Get the cursor, positioned to the corresponding row in the result set
				Cursor cursor = (Cursor) listView.getItemAtPosition(position);
				
				// The cursor must have at least four columns, or getString(3) throws.
				Log.d(TAG, "LONGCLICK-Cursor " + cursor.getString(0) );
				Log.d(TAG, "LONGCLICK-Cursor " + cursor.getString(1) );
				Log.d(TAG, "LONGCLICK-Cursor " + cursor.getString(2) );
				Log.d(TAG, "LONGCLICK-Cursor " + cursor.getString(3) );
				
		        Intent i = new Intent(getApplicationContext(), EditActivity.class);

		        // getColumnIndexOrThrow throws IllegalArgumentException if the list query has no
		        // _id column.
		        i.putExtra("databaseKeyID", cursor.getString(cursor.getColumnIndexOrThrow("_id")) );

		        startActivity(i);		        
				
			}
		});		
	}	
	
	private void setThemeColor() {
		
		SharedPreferences appPreference = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		
		// Read the background color setting
		int prefBlackBackground = Integer.parseInt(appPreference.getString("appSettingBlackBackground", "1"));  // defaults to black
		if( 1 == prefBlackBackground ) {
			setTheme(R.style.blackBackground);
		}
		else
		{
			setTheme(R.style.whiteBackground);
		}
	}

	// Called just before the Activity becomes visible; starts analytics tracking off the Nook.
	@Override
	public void onStart() {
		super.onStart();
		
		// Start and stop use the same Nook test, so analytics tracking stays paired.
		if( !UtilitiesMisc.isNook() )
        	EasyTracker.getInstance(this).activityStart(this);
		

	}	
	
	// Called when the Activity is no longer visible; stops analytics tracking off the Nook.
	@Override
	public void onStop() {
		super.onStop();

		if( !UtilitiesMisc.isNook() )
        	EasyTracker.getInstance(this).activityStop(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// also when leaving by the back key, not only by the return button
		dbHelper.close();
	}

} // end of class
