/*
 * Lets the user change the race number stored on the most recent split row, showing that row's
 * intended time and race number first. A preference chooses the input mode: either an on-screen
 * digit pad with the system keyboard turned off, where every key press writes the new number to
 * the database at once, or the system keyboard with the pad hidden, where Enter or Done saves and
 * closes. Save and the PAGE_UP key also write the field's current text and close. Cancel closes
 * without a further write, so in pad mode the digits already pressed stay saved. The database
 * connection is opened in onCreate, reopened in onResume and closed in onPause.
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
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;

public class EditSetNumberActivity extends Activity
{
	static final String TAG = "NRS-EditNum";
	
	private DBAdapter db;		
	
	String passedDatabaseKeyString = "";
	
	@Override
    public void onCreate(Bundle savedInstanceState)
	{		
		// The theme has to be set before super.onCreate and before any view is inflated, or the
		// chosen background would not take effect.
		setThemeColor();
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,  WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// requestWindowFeature has to run before setContentView; Android throws if it is called
		// after the content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_editsetnumber);
				
		TextView timeIntendedView = (TextView) findViewById(R.id.timeIntended);
		EditText editRaceNumberEdit = (EditText) findViewById(R.id.editRaceNumber);
		// The field is forced to white on black so that it stays readable under either the black
		// or the white theme.
		editRaceNumberEdit.setBackgroundColor(Color.WHITE);
		editRaceNumberEdit.setTextColor(Color.BLACK);
		
		db = new DBAdapter(this);
		// onResume calls open again right after onCreate, and onPause closes the connection, so
		// clicks only use the database while the activity is resumed.
		db.open();
		
		// c contains the last database row, aka the previous split
		Cursor c = db.getLatestSplit();
					
	 	// The cursor is read without moving it first, so getLatestSplit has to return it already
	 	// positioned on a row; getColumnIndexOrThrow throws if either column name is absent.
	 	timeIntendedView.setText(c.getString(c.getColumnIndexOrThrow("timeintended")));
	 	editRaceNumberEdit.setText(c.getString(c.getColumnIndexOrThrow("racenumber")));	 
	 	// This puts the caret at the end of the loaded number, so that new input follows the
	 	// existing digits.
	 	editRaceNumberEdit.setSelection(editRaceNumberEdit.getText().toString().length());
	 	c.close();
		
	 	ImageButton b0 = (ImageButton) findViewById(R.id.b0);
	    ImageButton b1 = (ImageButton) findViewById(R.id.b1);
	    ImageButton b2 = (ImageButton) findViewById(R.id.b2);
	    ImageButton b3 = (ImageButton) findViewById(R.id.b3);
	    ImageButton b4 = (ImageButton) findViewById(R.id.b4);
	    ImageButton b5 = (ImageButton) findViewById(R.id.b5);
	    ImageButton b6 = (ImageButton) findViewById(R.id.b6);
	    ImageButton b7 = (ImageButton) findViewById(R.id.b7);
	    ImageButton b8 = (ImageButton) findViewById(R.id.b8);
	    ImageButton b9 = (ImageButton) findViewById(R.id.b9);
	    ImageButton backspace = (ImageButton) findViewById(R.id.backspace);
	    
	    // On devices other than the Nook, the 50x50 digit images replace the ones the layout
	    // supplies; on a Nook the layout's images stay.
	    if (! UtilitiesMisc.isNook())
	    {		    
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
	    
        // if we are supposed to be limited to numeric-only car numbers					 
    	SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
         // The key must match the one used where the setting is saved, spelled as it stands here;
         // when the key is unset it defaults to true, so pad mode is the default.
         final boolean bSettingFlagOnlyNumericCarNumbers = settings.getBoolean("appSettingFlagOnlyNumbericCarNumbers", true);
        // In pad mode the input type is set to TYPE_NULL so that no system keyboard appears and
        // only the pad buttons change the text.
        if (bSettingFlagOnlyNumericCarNumbers)
        {
        	    // turn off OS keyboard
        	editRaceNumberEdit.setInputType(InputType.TYPE_NULL);
             
        	// Each digit button appends its digit to the end of the text, whatever the caret
        	// position, then moves the caret to the end and stores the whole string. For example,
        	// with "12" in the field, pressing 9 shows and stores "129". So every press is its own
        	// database write.
        	b9.setOnClickListener(new View.OnClickListener() {
        
        		public void onClick(View v) 
			    {
        			// The field is looked up again by id inside the listener instead of using the
        			// outer local variable.
        			EditText editRaceNumberEdit = (EditText) findViewById(R.id.editRaceNumber);
			    	String newRaceNumber = editRaceNumberEdit.getText().toString();
			    	newRaceNumber += "9";			  
			    	editRaceNumberEdit.setText(newRaceNumber); 				    	
			    	editRaceNumberEdit.setSelection(newRaceNumber.length());
			    	db.updateLatestRaceNumber(newRaceNumber);
			    }
			});
        	// Same pattern as the 9 button, appending "8".
        	b8.setOnClickListener(new View.OnClickListener() {
        		 
        		public void onClick(View v) 
			    {
        			EditText editRaceNumberEdit = (EditText) findViewById(R.id.editRaceNumber);
			    	String newRaceNumber = editRaceNumberEdit.getText().toString();
			    	newRaceNumber += "8";
			    	editRaceNumberEdit.setText(newRaceNumber); 				    	
			    	editRaceNumberEdit.setSelection(newRaceNumber.length());
			    	db.updateLatestRaceNumber(newRaceNumber);
			    }
			});
        	b7.setOnClickListener(new View.OnClickListener() {
        		 
     		public void onClick(View v) 
			    {
     				EditText editRaceNumberEdit = (EditText) findViewById(R.id.editRaceNumber);
			    	String newRaceNumber = editRaceNumberEdit.getText().toString();
			    	newRaceNumber += "7";
			    	editRaceNumberEdit.setText(newRaceNumber); 				    	
			    	editRaceNumberEdit.setSelection(newRaceNumber.length());
			    	db.updateLatestRaceNumber(newRaceNumber);
			    }
			});
        	b6.setOnClickListener(new View.OnClickListener() {
        		 
     		public void onClick(View v) 
			    {
     				EditText editRaceNumberEdit = (EditText) findViewById(R.id.editRaceNumber);
			    	String newRaceNumber = editRaceNumberEdit.getText().toString();
			    	newRaceNumber += "6";
			    	editRaceNumberEdit.setText(newRaceNumber); 				    	
			    	editRaceNumberEdit.setSelection(newRaceNumber.length());
			    	db.updateLatestRaceNumber(newRaceNumber);
			    }
			});
        	b5.setOnClickListener(new View.OnClickListener() {
        		 
     		public void onClick(View v) 
			    {
     				EditText editRaceNumberEdit = (EditText) findViewById(R.id.editRaceNumber);
			    	String newRaceNumber = editRaceNumberEdit.getText().toString();
			    	newRaceNumber += "5";
			    	editRaceNumberEdit.setText(newRaceNumber); 				    	
			    	editRaceNumberEdit.setSelection(newRaceNumber.length());
			    	db.updateLatestRaceNumber(newRaceNumber);
			    }
			});
        	// Same pattern, appending "4"; the 3, 2 and 1 buttons below follow it with their own
        	// digits.
        	b4.setOnClickListener(new View.OnClickListener() {
        		 
     		public void onClick(View v) 
			    {
     				EditText editRaceNumberEdit = (EditText) findViewById(R.id.editRaceNumber);
			    	String newRaceNumber = editRaceNumberEdit.getText().toString();
			    	newRaceNumber += "4";
			    	editRaceNumberEdit.setText(newRaceNumber); 				    	
			    	editRaceNumberEdit.setSelection(newRaceNumber.length());
			    	db.updateLatestRaceNumber(newRaceNumber);
			    }
			});
        	b3.setOnClickListener(new View.OnClickListener() {
       		 
     		public void onClick(View v) 
			    {
     				EditText editRaceNumberEdit = (EditText) findViewById(R.id.editRaceNumber);
			    	String newRaceNumber = editRaceNumberEdit.getText().toString();
			    	newRaceNumber += "3";
			    	editRaceNumberEdit.setText(newRaceNumber); 				    	
			    	editRaceNumberEdit.setSelection(newRaceNumber.length());
			    	db.updateLatestRaceNumber(newRaceNumber);
			    }
			});
        	b2.setOnClickListener(new View.OnClickListener() {
        		 
     		public void onClick(View v) 
			    {
     				EditText editRaceNumberEdit = (EditText) findViewById(R.id.editRaceNumber);
			    	String newRaceNumber = editRaceNumberEdit.getText().toString();
			    	newRaceNumber += "2";
			    	editRaceNumberEdit.setText(newRaceNumber); 				    	
			    	editRaceNumberEdit.setSelection(newRaceNumber.length());
			    	db.updateLatestRaceNumber(newRaceNumber);
			    }
			});
        	b1.setOnClickListener(new View.OnClickListener() {
        		 
     		public void onClick(View v) 
			    {
     				EditText editRaceNumberEdit = (EditText) findViewById(R.id.editRaceNumber);
			    	String newRaceNumber = editRaceNumberEdit.getText().toString();
			    	newRaceNumber += "1";
			    	editRaceNumberEdit.setText(newRaceNumber); 				    	
			    	editRaceNumberEdit.setSelection(newRaceNumber.length());
			    	db.updateLatestRaceNumber(newRaceNumber);
			    }
			});
        	// Zero is appended like any other digit, so leading zeros are kept. Starting from an
        	// empty field, 0 then 7 stores "07".
        	b0.setOnClickListener(new View.OnClickListener() {
        		 
     		public void onClick(View v) 
			    {
     				EditText editRaceNumberEdit = (EditText) findViewById(R.id.editRaceNumber);
			    	String newRaceNumber = editRaceNumberEdit.getText().toString();
			    	newRaceNumber += "0";
			    	editRaceNumberEdit.setText(newRaceNumber); 				    	
			    	editRaceNumberEdit.setSelection(newRaceNumber.length());
			    	db.updateLatestRaceNumber(newRaceNumber);
			    }
			});
        	// Backspace always removes the last character, not the one before the caret, and it
        	// writes the result just as a digit press does.
        	backspace.setOnClickListener(new View.OnClickListener() {        		 
    		public void onClick(View v) 
			    {
    				EditText editRaceNumberEdit = (EditText) findViewById(R.id.editRaceNumber);
			    	String existingRaceNumber = editRaceNumberEdit.getText().toString();
			    	String newRaceNumber;			    	
			    	// The guard avoids substring(0, -1), which would throw on an empty field.
			    	// "129" becomes "12", and an empty field stays empty.
			    	if (existingRaceNumber.length() > 0)
			    	{
			    		newRaceNumber = existingRaceNumber.substring(0, existingRaceNumber.length() - 1);
			    	}
			    	else
			    		newRaceNumber = "";			    	
			    	editRaceNumberEdit.setText(newRaceNumber); 				    	
			    	editRaceNumberEdit.setSelection(newRaceNumber.length());
			    	// An empty string is still written, so clearing the field clears the stored
			    	// race number.
			    	db.updateLatestRaceNumber(newRaceNumber);
			    }
			});
        }
        else
        {
        	// In keyboard mode the pad and backspace are set to GONE so they take no layout space,
        	// and the field keeps its default input type.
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
        		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        	      // event is null when the action comes from a soft keyboard, so it is checked
        	      // before reading the key code. Either a hardware Enter or the IME Done action
        	      // saves the text and closes.
        	      if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) || (actionId == EditorInfo.IME_ACTION_DONE)) {
        	    	  EditText editRaceNumberEdit = (EditText) findViewById(R.id.editRaceNumber);
        	    	  String newRaceNumber = editRaceNumberEdit.getText().toString();
        	    	  Log.d(TAG, "EDITSETNUMBER: racenumber: " + newRaceNumber);
        		      db.updateLatestRaceNumber(newRaceNumber);
        		      finish();      		      		      		        		      
        		    }
        	      // The listener returns false even after saving, so the action is not marked as
        	      // consumed and default handling still runs.
        	      return false;
        	    }
        	  });
        }
         	    
	    // Cancel only closes the screen. In pad mode each press has already been written, so
	    // Cancel does not undo those changes; in keyboard mode typed text that was never confirmed
	    // is dropped.
	    ImageButton buttonCancelEdit = (ImageButton) findViewById(R.id.editButtonCancel);
	    buttonCancelEdit.setOnClickListener(new View.OnClickListener() {						 
		    public void onClick(View v) 
		    {
		    	finish();
		    }
	    });
	    
	    // Save writes whatever text is present, including an empty string, to the latest split and
	    // then closes.
	    Button buttonSave = (Button) findViewById(R.id.editButtonSave);
	    buttonSave.setOnClickListener(new View.OnClickListener() {
			 
		    public void onClick(View v) 
		    {
		    	EditText editRaceNumberEdit = (EditText) findViewById(R.id.editRaceNumber);
		    	String newRaceNumber = editRaceNumberEdit.getText().toString();		    			    	
		    	db.updateLatestRaceNumber(newRaceNumber); 			    	 
		    	finish();			 
		    }
		});		    
	    Log.d(TAG, "EDITSETNUMBER: setup complete");       	        	        		
	}
		
	/**
	 * PAGE_UP behaves like Save: it reads the field, writes it and closes. Every other key goes to
	 * the Activity's default handling, so Back and the rest behave as usual.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
	    boolean consumed = false;
	    switch(keyCode)
	    {
	        case KeyEvent.KEYCODE_PAGE_UP:
	            consumed = true;
	            	// read the value from the text field and save it back to the database
	            EditText editRaceNumberEdit = (EditText) findViewById(R.id.editRaceNumber);
	            String newRaceNumber = editRaceNumberEdit.getText().toString();
	            Log.d(TAG, "EDITSETNUMBER: racenumber: " + newRaceNumber);
	            db.updateLatestRaceNumber(newRaceNumber);
	            finish();
	            break;
	        default:
	             consumed = super.onKeyDown(keyCode,  event);        
	    }
	    return consumed;
	}
	
	@Override
	protected void onPause()
	{
		Log.d(TAG, "EDIT: onPause");
		super.onPause();
		// The connection is closed after super.onPause; onResume reopens it before any further
		// click can reach the database.
		db.close();
	}
	
	@Override
	protected void onResume()
	{
		Log.d(TAG, "EDIT: onResume");
		super.onResume();
		db.open();
	}
	
	private void setThemeColor()
	{
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
         // The setting is stored as a string, and "1" means a black background. Because the
         // default is "1", black is used when the setting is unset. parseInt throws
         // NumberFormatException if the stored value is not an integer.
         if (1 == Integer.parseInt(settings.getString("appSettingBlackBackground", "1"))) 
         {
        	 setTheme(R.style.blackBackground);
         }
         else
         {			
        	 setTheme(R.style.whiteBackground);	
         }
	}
	
    @Override
    public void onStart() {
            super.onStart();
            // Analytics tracking is skipped on a Nook. The start call here and the stop call in
            // onStop use the same check, so they stay paired.
            if (!UtilitiesMisc.isNook()) EasyTracker.getInstance(this).activityStart(this);
    }

    @Override
    public void onStop() {
            super.onStop();
            if (!UtilitiesMisc.isNook()) EasyTracker.getInstance(this).activityStop(this);
    }
}
