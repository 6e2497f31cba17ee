/*
 * Shows one stored split record, picked by the "databaseKeyID" intent extra, and lets the user
 * change its race number and, for records not in finish mode, step its intended time up or down.
 * onCreate reads the key, opens DBAdapter, fills the views through updateSplitViews and wires the
 * buttons. Their handlers write straight to the database through the shared db field and
 * passedDatabaseKeyString. A preference picks one of two ways to enter the race number: an
 * on-screen digit keypad that saves after every press, or the system keyboard, which saves on
 * Enter or Done. onStop closes the database and notifies observers of
 * ProviderSplitsDefinitions.CONTENT_URI, and onStart opens it again.
 */
package com.selsavex.rcv4;

import android.app.Activity;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;

public class EditActivity extends Activity {
	/**
	 * Opened in onCreate, closed in onStop and opened in onStart; every click and key handler
	 * below reads or writes through it, so handlers only work while the activity is started.
	 */
	private DBAdapter db;
	static final String TAG = "NRS-Edit";
	TextView timeIntendedView;
	TextView clockModeView;
	EditText editRaceNumberEdit;
	/**
	 * Integer form of the record key, used for reads through getRecord; it stays 0 when the intent
	 * has no extras.
	 */
	Integer passedDatabaseKey;
	/**
	 * String form of the same key, used for every update call; it stays "" when there are no
	 * extras.
	 */
	String passedDatabaseKeyString = "";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {

		// The theme is chosen before super.onCreate and setContentView so the selected style is in
		// place when the layout is inflated.
		setThemeColor();
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		requestWindowFeature(Window.FEATURE_NO_TITLE);


        passedDatabaseKey = 0; /* default */
		Bundle extras = getIntent().getExtras(); 
		Log.d(TAG, "EDIT: time to check extras");
		if(extras !=null)
		{
			passedDatabaseKeyString = extras.getString("databaseKeyID");
			// A missing or non-numeric extra makes Integer.valueOf throw NumberFormatException,
			// which ends onCreate here.
			passedDatabaseKey = Integer.valueOf(passedDatabaseKeyString);

		}   
		Log.d(TAG, "EDIT: checked. ID is " + passedDatabaseKeyString);
		Log.d(TAG, "EDIT: ID as int is " + passedDatabaseKey.toString());

		setContentView(R.layout.activity_edit);

		timeIntendedView = (TextView) findViewById(R.id.timeIntended);
		clockModeView = (TextView) findViewById(R.id.clockMode);
		editRaceNumberEdit = (EditText) findViewById(R.id.editRaceNumber);	
		
		editRaceNumberEdit.setBackgroundColor(Color.WHITE);
		editRaceNumberEdit.setTextColor(Color.BLACK);

		db = new DBAdapter(this);
		db.open();
		// Only the clockmode column is needed here, to choose which buttons to show, so this
		// cursor is closed before updateSplitViews opens its own.
		Cursor c = db.getRecord(passedDatabaseKey);
	    String currentMode = c.getString(c.getColumnIndexOrThrow("clockmode"));
	    c.close(); 
		Log.d(TAG, "EDIT: get record ");
		updateSplitViews(passedDatabaseKey);
		ImageButton upButtonView = (ImageButton) findViewById(R.id.imageButtonUp);
		ImageButton dnButtonView = (ImageButton) findViewById(R.id.imageButtonDn);
		Button       buttonSplit = (Button) findViewById(R.id.buttonSplit);
		// The match is exact and case-sensitive: only "finish" hides the time buttons, and any
		// other mode string is treated as still racing.
		if (currentMode.contentEquals("finish")) {
			/* we have finished - we don't modify this time */
			upButtonView.setVisibility(View.INVISIBLE);
			dnButtonView.setVisibility(View.INVISIBLE);
		} 
		else {
			/* or we're still racing. Allow the time to be adjusted*/
			buttonSplit.setVisibility(View.INVISIBLE);
			upButtonView.setOnClickListener(new Button.OnClickListener(){
				@Override
				public void onClick(View v) {
					// Passes direction 1 and the car interval setting, read fresh on each press,
					// then redraws from the database so the screen shows what was stored.
					db.updateIntendedTime(passedDatabaseKeyString, 1, UtilitiesMisc.getCarIntervalInt(getBaseContext()));
					updateSplitViews(passedDatabaseKey);
				}  });
			dnButtonView.setOnClickListener(new Button.OnClickListener(){
				@Override
				public void onClick(View v) {
					// Same as the up button but with direction -1.
					db.updateIntendedTime(passedDatabaseKeyString, -1, UtilitiesMisc.getCarIntervalInt(getBaseContext()));
					updateSplitViews(passedDatabaseKey);
				}  }); 
		}

		/* ok buttons are here */
		ImageButton buttonCancelEdit = (ImageButton) findViewById(R.id.editButtonCancel);
		buttonCancelEdit.setOnClickListener(new Button.OnClickListener(){
			@Override
			public void onClick(View v) {/* cancel was pushed */              
				// Leaves without writing, but in keypad mode each digit press has already been
				// stored, so cancel does not undo those edits.
				finish();
			}  });

		Button buttonSave = (Button) findViewById(R.id.editButtonSave);
		buttonSave.setOnClickListener(new Button.OnClickListener(){
			@Override
			public void onClick(View v) {/* save was pushed */   
				// The field is looked up again and whatever text it shows is written as the race
				// number before leaving.
				EditText editRaceNumberEdit = (EditText) findViewById(R.id.editRaceNumber);	
				String newRaceNumber = editRaceNumberEdit.getText().toString();
				db.updateRaceNumber(passedDatabaseKeyString, newRaceNumber);
				finish();
			}  });

		/* handle button press for split only in finish mode */
		buttonSplit.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Acting only on ACTION_DOWN records one time per touch, at the moment of the
				// press rather than on release. Returning true consumes every touch event, so the
				// button's normal click handling never runs.
				if(event.getAction()==MotionEvent.ACTION_DOWN) {
					UtilitiesTime.timeRecordCurrentTime(EditActivity.this, "finish");
					UtilitiesTime.updateLastUserPress();
				}
				return true; 
			} } );
		
		ImageButton b0 = (ImageButton)this.findViewById(R.id.b0);
		ImageButton b1 = (ImageButton)this.findViewById(R.id.b1);
		ImageButton b2 = (ImageButton)this.findViewById(R.id.b2);
		ImageButton b3 = (ImageButton)this.findViewById(R.id.b3);
		ImageButton b4 = (ImageButton)this.findViewById(R.id.b4);
		ImageButton b5 = (ImageButton)this.findViewById(R.id.b5);
		ImageButton b6 = (ImageButton)this.findViewById(R.id.b6);
		ImageButton b7 = (ImageButton)this.findViewById(R.id.b7);
		ImageButton b8 = (ImageButton)this.findViewById(R.id.b8);
		ImageButton b9 = (ImageButton)this.findViewById(R.id.b9);
		ImageButton backspace = (ImageButton)this.findViewById(R.id.backspace);

		// When isNook reports false, every digit button gets its 50x50 drawable instead of the
		// layout's default image.
		if (!UtilitiesMisc.isNook()) {
			/* on larger device make these bigger */
			Log.d(TAG, "EDIT: make sizes large for nook");
			b0.setImageResource(R.drawable.n0_50x50);
			b1.setImageResource(R.drawable.n1_50x50);
			b2.setImageResource(R.drawable.n2_50x50);
			b3.setImageResource(R.drawable.n3_50x50);
			b4.setImageResource(R.drawable.n4_50x50);
			b5.setImageResource(R.drawable.n5_50x50);
			b6.setImageResource(R.drawable.n6_50x50);
			b7.setImageResource(R.drawable.n7_50x50);
			b8.setImageResource(R.drawable.n8_50x50);
			b9.setImageResource(R.drawable.n9_50x50);    	
		}

		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        // The default is true, so the keypad is used unless the setting has been turned off.
        boolean restrictToNumeric = settings.getBoolean("appSettingFlagOnlyNumbericCarNumbers", true);

        if (restrictToNumeric) {

			Log.d(TAG, "EDITSETNUMBER: numeric keypad only");
			/* don't bring up text keyboard - number only */
			editRaceNumberEdit.setInputType(InputType.TYPE_NULL);

			// Each digit handler appends its digit to the current text, moves the cursor to the
			// end and stores the result at once. For example, "12" plus a press of 9 shows and
			// saves "129".
			b9.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {/* 9 is pressed */   
					Log.d(TAG, "EDITSETNUMBER: Keypress: 9");
					EditText editRaceNumberEdit = (EditText) findViewById(R.id.editRaceNumber);	
					String newRaceNumber = editRaceNumberEdit.getText().toString();
					newRaceNumber = newRaceNumber + "9";
					editRaceNumberEdit.setText(newRaceNumber);
					/* also put the cursor at the end */
					editRaceNumberEdit.setSelection(newRaceNumber.length());
					// Saving on every press means the record is already up to date before Save or
					// Cancel is pressed.
					db.updateRaceNumber(passedDatabaseKeyString, newRaceNumber);
				}  
			});

			// Works like the 9 button but appends "8".
			b8.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {/* 8 is pressed */   
					Log.d(TAG, "EDITSETNUMBER: Keypress: 8");
					EditText editRaceNumberEdit = (EditText) findViewById(R.id.editRaceNumber);	
					String newRaceNumber = editRaceNumberEdit.getText().toString();
					newRaceNumber = newRaceNumber + "8";
					editRaceNumberEdit.setText(newRaceNumber);
					/* also put the cursor at the end */
					editRaceNumberEdit.setSelection(newRaceNumber.length());
					db.updateRaceNumber(passedDatabaseKeyString, newRaceNumber);
				}  
			});

			b7.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {/* 7 is pressed */   
					Log.d(TAG, "EDITSETNUMBER: Keypress: 7");
					EditText editRaceNumberEdit = (EditText) findViewById(R.id.editRaceNumber);	
					String newRaceNumber = editRaceNumberEdit.getText().toString();
					newRaceNumber = newRaceNumber + "7";
					editRaceNumberEdit.setText(newRaceNumber);
					/* also put the cursor at the end */
					editRaceNumberEdit.setSelection(newRaceNumber.length());
					db.updateRaceNumber(passedDatabaseKeyString, newRaceNumber);
				}  
			});

			b6.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {/* 6 is pressed */   
					Log.d(TAG, "EDITSETNUMBER: Keypress: 6");
					EditText editRaceNumberEdit = (EditText) findViewById(R.id.editRaceNumber);	
					String newRaceNumber = editRaceNumberEdit.getText().toString();
					newRaceNumber = newRaceNumber + "6";
					editRaceNumberEdit.setText(newRaceNumber);
					/* also put the cursor at the end */
					editRaceNumberEdit.setSelection(newRaceNumber.length());
					db.updateRaceNumber(passedDatabaseKeyString, newRaceNumber);
				}  
			});

			b5.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {/* 5 is pressed */   
					Log.d(TAG, "EDITSETNUMBER: Keypress: 5");
					EditText editRaceNumberEdit = (EditText) findViewById(R.id.editRaceNumber);	
					String newRaceNumber = editRaceNumberEdit.getText().toString();
					newRaceNumber = newRaceNumber + "5";
					editRaceNumberEdit.setText(newRaceNumber);
					/* also put the cursor at the end */
					editRaceNumberEdit.setSelection(newRaceNumber.length());
					db.updateRaceNumber(passedDatabaseKeyString, newRaceNumber);
				}  
			});

			b4.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {/* 4 is pressed */   
					Log.d(TAG, "EDITSETNUMBER: Keypress: 4");
					EditText editRaceNumberEdit = (EditText) findViewById(R.id.editRaceNumber);	
					String newRaceNumber = editRaceNumberEdit.getText().toString();
					newRaceNumber = newRaceNumber + "4";
					editRaceNumberEdit.setText(newRaceNumber);
					/* also put the cursor at the end */
					editRaceNumberEdit.setSelection(newRaceNumber.length());
					db.updateRaceNumber(passedDatabaseKeyString, newRaceNumber);
				}  
			});

			b3.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {/* 3 is pressed */   
					Log.d(TAG, "EDITSETNUMBER: Keypress: 3");
					EditText editRaceNumberEdit = (EditText) findViewById(R.id.editRaceNumber);	
					String newRaceNumber = editRaceNumberEdit.getText().toString();
					newRaceNumber = newRaceNumber + "3";
					editRaceNumberEdit.setText(newRaceNumber);
					/* also put the cursor at the end */
					editRaceNumberEdit.setSelection(newRaceNumber.length());
					db.updateRaceNumber(passedDatabaseKeyString, newRaceNumber);
				}  
			});

			b2.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {/* 2 is pressed */   
					Log.d(TAG, "EDITSETNUMBER: Keypress: 2");
					EditText editRaceNumberEdit = (EditText) findViewById(R.id.editRaceNumber);	
					String newRaceNumber = editRaceNumberEdit.getText().toString();
					newRaceNumber = newRaceNumber + "2";
					editRaceNumberEdit.setText(newRaceNumber);
					/* also put the cursor at the end */
					editRaceNumberEdit.setSelection(newRaceNumber.length());
					db.updateRaceNumber(passedDatabaseKeyString, newRaceNumber);
				}  
			});

			b1.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {/* 1 is pressed */   
					Log.d(TAG, "EDITSETNUMBER: Keypress: 1");
					EditText editRaceNumberEdit = (EditText) findViewById(R.id.editRaceNumber);	
					String newRaceNumber = editRaceNumberEdit.getText().toString();
					newRaceNumber = newRaceNumber + "1";
					editRaceNumberEdit.setText(newRaceNumber);
					/* also put the cursor at the end */
					editRaceNumberEdit.setSelection(newRaceNumber.length());
					db.updateRaceNumber(passedDatabaseKeyString, newRaceNumber);
				}  
			});

			// Works like the 9 button but appends "0"; leading zeros are kept, so pressing 0 on ""
			// stores "0".
			b0.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {/* 0 is pressed */   
					Log.d(TAG, "EDITSETNUMBER: Keypress: 0");
					EditText editRaceNumberEdit = (EditText) findViewById(R.id.editRaceNumber);	
					String newRaceNumber = editRaceNumberEdit.getText().toString();
					newRaceNumber = newRaceNumber + "0";
					editRaceNumberEdit.setText(newRaceNumber);
					/* also put the cursor at the end */
					editRaceNumberEdit.setSelection(newRaceNumber.length());
					db.updateRaceNumber(passedDatabaseKeyString, newRaceNumber);
				}  
			});


			backspace.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {/* backspace is pressed */   
					Log.d(TAG, "EDITSETNUMBER: Keypress: backspace");
					EditText editRaceNumberEdit = (EditText) findViewById(R.id.editRaceNumber);	
					String existingRaceNumber = editRaceNumberEdit.getText().toString();
					String newRaceNumber;
					// The guard avoids substring(0, -1), which would throw on an empty field.
					// "129" becomes "12", and "" stays "" but is still written back.
					if (existingRaceNumber.length() > 0) {
						newRaceNumber = existingRaceNumber.substring(0,existingRaceNumber.length()-1);
					}
					else {
						newRaceNumber = "";
					}
					editRaceNumberEdit.setText(newRaceNumber);
					/* also put the cursor at the end */
					editRaceNumberEdit.setSelection(newRaceNumber.length());
					db.updateRaceNumber(passedDatabaseKeyString, newRaceNumber);
				}  
			});
		} 
		else {
			/* allow the text keyboard */
			b0.setVisibility(View.GONE);
			b1.setVisibility(View.GONE);
			b2.setVisibility(View.GONE);
			b3.setVisibility(View.GONE);
			b4.setVisibility(View.GONE);
			b5.setVisibility(View.GONE);
			b6.setVisibility(View.GONE);
			b7.setVisibility(View.GONE);
			b8.setVisibility(View.GONE);
			b9.setVisibility(View.GONE);
			backspace.setVisibility(View.GONE);
			
			editRaceNumberEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					// event is null for IME actions such as Done, so it is checked before its key
					// code is read. Either Enter or Done saves and closes the screen.
					if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) || (actionId == EditorInfo.IME_ACTION_DONE)) {
						EditText editRaceNumberEdit = (EditText) findViewById(R.id.editRaceNumber);	
						String newRaceNumber = editRaceNumberEdit.getText().toString();
						db.updateRaceNumber(passedDatabaseKeyString, newRaceNumber);
						finish();
					}
					// Returning false lets the default editor action handling still run after the
					// save.
					return false;
				}
			});
		}
		Log.d(TAG, "EDIT: setup complete");
	} /* end of OnCreate for this activity */

	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Keys handled below return true and are consumed; any other key goes to super, so Back
		// and similar keys keep their usual behaviour.
		boolean rv = true;
		switch(keyCode) {
		// These two hardware keys act like the split button, recording the current time with mode
		// "finish".
		case KeyEvent.KEYCODE_PICTSYMBOLS:
		case KeyEvent.KEYCODE_SWITCH_CHARSET:
			UtilitiesTime.timeRecordCurrentTime(EditActivity.this, "finish");
			UtilitiesTime.updateLastUserPress();
			break;
		// Page Up acts as a hardware Save: the shown race number is written and the activity
		// closes.
		case KeyEvent.KEYCODE_PAGE_UP:
			/* we are going to save out of here */
			EditText editRaceNumberEdit = (EditText) findViewById(R.id.editRaceNumber);	
			String newRaceNumber = editRaceNumberEdit.getText().toString();
			db.updateRaceNumber(passedDatabaseKeyString, newRaceNumber);
			finish();
			break;
		default:
			rv = super.onKeyDown(keyCode, event);
			break;
		}
		return rv;
	}
	
	@Override
	protected void	onStop() {
		super.onStop();
		// The database is closed on every stop and opened again in onStart.
		db.close();
		// Tracking is stopped only on devices where isNook is false, which matches the condition
		// used to start it in onStart.
		if (!UtilitiesMisc.isNook()) {
			EasyTracker.getInstance(this).activityStop(this);   
		}
		/* let everyone know there is a change */
		getBaseContext().getContentResolver().notifyChange(ProviderSplitsDefinitions.CONTENT_URI, null);
		Log.d(TAG, "EDIT: stopped");
		return;
	}

	/**
	 * Redraws every view from the stored record. The intended time is shown as the timeintended
	 * text followed directly by the timeintendedmillis text. The race number field is overwritten
	 * with the stored value, so with the system keyboard any typed but unsaved text is replaced
	 * when the time buttons are pressed.
	 */
	private void updateSplitViews(long passedDatabaseKey) {
		Cursor c = db.getRecord(passedDatabaseKey);
		timeIntendedView.setText(c.getString(c.getColumnIndexOrThrow("timeintended")) + 
				c.getString(c.getColumnIndexOrThrow("timeintendedmillis")));
		clockModeView.setText("Type: " + c.getString(c.getColumnIndexOrThrow("clockmode")));
		editRaceNumberEdit.setText(c.getString(c.getColumnIndexOrThrow("racenumber")));
		// Puts the cursor after the last character so digit presses and typing continue at the
		// end.
		editRaceNumberEdit.setSelection(editRaceNumberEdit.getText().toString().length());
		c.close();

	}
	private void setThemeColor() {
		String blackBackgroundSetting;
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		/* default to black background */
		blackBackgroundSetting = settings.getString("appSettingBlackBackground", "1");
		// parseInt throws on a non-numeric value, and any number other than 1 selects the white
		// theme.
		if( 1 == Integer.parseInt(blackBackgroundSetting)) {
			setTheme(R.style.blackBackground);
		}
		else {
			setTheme(R.style.whiteBackground);
		}
	}

    @Override
    public void onStart() {
       super.onStart();
       // reopens the database that onStop closed
       db.open();
       if (!UtilitiesMisc.isNook()) {
    	   // Paired with activityStop in onStop, using the same isNook condition.
    	   EasyTracker.getInstance(this).activityStart(this);   
       }
    }

}
