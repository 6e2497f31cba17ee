/*
 * Lets the user pick where they are in a rally from four drop-down lists: a control type, a day, a
 * stage and a service. Every choice is written to the default shared preferences at once and also
 * copied into four public static strings. onCreate reads the stored values, preselects each list
 * and then attaches listeners that save each later change. HideUnnecessaryOptions shows either the
 * stage list or the service list, or neither, depending on the task code. Other code can call
 * setLocationVariables to reload the statics and then getLocationAbbreviation to build a short
 * label from them.
 */
package com.selsavex.rcv4;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;

public class ActivityLocation extends Activity 
{
	//for debugging
	static final String TAG = "NRS-Clock";    

	//to keep track of choices
	public static String gTask;  
	/**
	 * Day, stage and service are kept as 1-based number strings, so spinner position 2 is stored
	 * as "3". They are static, so every instance and both static helpers below read and write the
	 * same values for the whole process.
	 */
	public static String gDay;
	public static String gStage;
	public static String gService;
	
	/**
	 * These are kept as fields, unlike the first two spinners, because HideUnnecessaryOptions
	 * changes their visibility together with the two instruction labels.
	 */
	Spinner spinner3;
	Spinner spinner4;
	TextView instructions3;
	TextView instructions4;
	
	//for Shared Preferences
	SharedPreferences.Editor editor;            

    /**
     * Works in three steps: read the stored choices, preselect each spinner from them, then attach
     * listeners that write back every later change straight away.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
                
        //go full screen
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        //hide title bar
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        Log.d(TAG, "LOCATION");
        
        // requestWindowFeature above has to run before setContentView, because Android rejects
        // window features requested after the content is set.
        setContentView(R.layout.activity_location);

        ////////////////////////////////////////////////////////////////////////        
        //Shared Preferences
        ////////////////////////////////////////////////////////////////////////
        //open shared preferences
        Log.d(TAG, "LOCATION - opening shared preferences");
		// A default applies only when a key was never written. A key saved as "" by an
		// onNothingSelected handler comes back as "", not as the default.
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		gTask = settings.getString("appSettingLocationTask", "SA");
		gDay = settings.getString("appSettingLocationDay", "1"); 
		gStage = settings.getString("appSettingLocationStage", "1"); 
		gService = settings.getString("appSettingLocationService", "1");
		//open editor
		Log.d(TAG, "LOCATION - opening editor");
		// A single editor is kept for the life of the screen and reused by every listener. Each
		// put is followed by commit, which writes synchronously.
		editor = settings.edit();
        ////////////////////////////////////////////////////////////////////////
		//end shared preferences setup
        ////////////////////////////////////////////////////////////////////////
		
        
        //////////////////////////////////////////////////////////////////////////////////
        //Drop Down list Setup
        //////////////////////////////////////////////////////////////////////////////////
        Log.d(TAG, "LOCATION - Set up spinners");
        // Find the Spinners
        instructions3 = (TextView) findViewById(R.id.instructions3);
        instructions4 = (TextView) findViewById(R.id.instructions4);
        
        Spinner spinner1 = (Spinner) findViewById(R.id.spinner1);
        Spinner spinner2 = (Spinner) findViewById(R.id.spinner2);
        spinner3 = (Spinner) findViewById(R.id.spinner3);
        spinner4 = (Spinner) findViewById(R.id.spinner4);
        
        // Create an ArrayAdapter using the strings from string arrays
        // and a default spinner template.  
        // Specify the layout to use when the list of choices appears
        ArrayAdapter<CharSequence> adapter;
        adapter = ArrayAdapter.createFromResource(
                this, R.array.typeOfControl, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner1.setAdapter(adapter);        
        
        //look for the index in values that matches the tag we have set
        //and set the spinner to that index
        int indexToUse = 0;
        // The shown labels in typeOfControl and the codes in typeOfControlValues match by
        // position. The stored code is looked up in the values array to find the entry to select:
        // if "SS" were at index 1, the second label would be shown.
        String controlTypes[] = getResources().getStringArray(R.array.typeOfControlValues);
        // An empty code skips the search and leaves the first entry selected.
        if(gTask.length() >0)
        {
        	Log.d(TAG, "LOCATION: finding task index: " 
        			+ gTask);
        	
        	// Linear scan from index 0 that stops at the first entry equal to the stored code.
        	while(!controlTypes[indexToUse].equals(gTask))
        	{
        		indexToUse++;
        		Log.d(TAG, "LOCATION: incrementing to " 
            			+ String.valueOf(indexToUse));
        	}
        }
        
        Log.d(TAG, "LOCATION: setting to " 
    			+ String.valueOf(indexToUse));
        spinner1.setSelection(indexToUse);

        
        adapter = ArrayAdapter.createFromResource(
                this, R.array.dayOfRally, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner2.setAdapter(adapter);
        
        int index = Integer.parseInt(gDay);
        // A stored day of "3" selects position 2.
        spinner2.setSelection(index - 1);	//since arrays are 0 based
        
        
        adapter = ArrayAdapter.createFromResource(
                this, R.array.stageOfRally, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner3.setAdapter(adapter);
        
        index = Integer.parseInt(gStage);
        spinner3.setSelection(index - 1);	//since arrays are 0 based
        
        
        adapter = ArrayAdapter.createFromResource(
                this, R.array.serviceOfToday, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner4.setAdapter(adapter);
        
        index = Integer.parseInt(gService);
        spinner4.setSelection(index - 1);	//since arrays are 0 based
        
        
        Log.d(TAG, "LOCATION: about to hide");
        // Runs once here so the stage and service lists already match the stored task before the
        // user changes anything.
        HideUnnecessaryOptions();
        Log.d(TAG, "LOCATION: hide complete");
        
        
        spinner1.setOnItemSelectedListener(new OnItemSelectedListener() 
        {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) 
            {
            	//save off the tag of the Option that was selected 
            	String[] controlTypes = getResources().getStringArray(R.array.typeOfControlValues);
            	// The position is mapped through the parallel values array, so the short task code
            	// is stored rather than the label the user sees.
            	String currentControlType = controlTypes[position];
            	gTask = currentControlType;
            	  
            	//write to shared preferences
            	editor.putString("appSettingLocationTask", currentControlType);
            	editor.commit();
            	
            	
            	// Runs again on every task change so the stage or service list for the new code
            	// appears.
            	HideUnnecessaryOptions();
            	
            	Log.d(TAG, "LOCATION: " 
                	+ currentControlType);
            }  
            
            @Override
            public void onNothingSelected(AdapterView<?> parentView) 
            {
            	// An empty task is stored here, and HideUnnecessaryOptions is not called, so
            	// visibility stays as it was. getLocationAbbreviation then returns "unknown".
            	editor.putString("appSettingLocationTask", "");  
            	editor.commit();
				gTask = "";
            }  
        });
        
        spinner2.setOnItemSelectedListener(new OnItemSelectedListener() 
        {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) 
            {
            	// Converts back to the 1-based number used in storage, so position 0 gives "1".
            	gDay = String.valueOf(position + 1);
              
            	editor.putString("appSettingLocationDay", gDay);
            	editor.commit();
            }  
            
            @Override
            public void onNothingSelected(AdapterView<?> parentView) 
            {
              gDay = "";
            	editor.putString("appSettingLocationDay", gDay);
            	editor.commit();

            }  
        });
        
        spinner3.setOnItemSelectedListener(new OnItemSelectedListener() 
        {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) 
            {
            	// Same 1-based conversion and immediate commit as the day list.
            	gStage = String.valueOf(position + 1);  
            	
            	editor.putString("appSettingLocationStage", gStage);
            	editor.commit();  
            }  
            
            @Override
            public void onNothingSelected(AdapterView<?> parentView) 
            {
                gStage = "";
            	editor.putString("appSettingLocationStage", gStage);
            	editor.commit();
            }  
        });
        
        spinner4.setOnItemSelectedListener(new OnItemSelectedListener() 
        {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) 
            {
            	// Same 1-based conversion as day and stage. The value is only shown in the label
            	// for the SI, SO, RI and RO tasks.
            	gService = String.valueOf(position + 1);  
            	
            	editor.putString("appSettingLocationService", gService);
            	editor.commit();  
            }  
            
            @Override
            public void onNothingSelected(AdapterView<?> parentView) 
            {
            	gService = "";
            	editor.putString("appSettingLocationService", gService);
            	editor.commit();
            }  
        });
 
        ///////////////////////////////////////
        //Add Button Listeners
        ///////////////////////////////////////
        Log.d(TAG, "HELP: set button listeners");        

        //return and do NOT save changes from vars
        final ImageButton buttonBack = (ImageButton) findViewById(R.id.buttonBack);
        // The spinner listeners have already committed every selection, so finishing here only
        // closes the screen.
        buttonBack.setOnClickListener(new View.OnClickListener() 
        {
			@Override
 			public void onClick(View v) 
			{
				//return without changing variables
				finish();
			}
		});   
        ///////////////////////////////////////
        ///////////////////////////////////////
        
        
        Log.d(TAG, "LOCATION: setup complete");
        
    }   

    /**
     * Shows the stage list for SA, SS and SF, the service list for SI, SO, RI and RO, and neither
     * for RS and RF. INVISIBLE keeps the hidden views' layout space. Any other code, including "",
     * matches no branch and leaves visibility unchanged.
     */
    private void HideUnnecessaryOptions()
    {
    	Log.d(TAG, "LOCATION: >>>hide based on " 
            	+ gTask);
    	
    	if(gTask.equals("RS") || gTask.equals("RF") )
    	{
    		Log.d(TAG, "LOCATION: hide both");
            	instructions3.setVisibility(View.INVISIBLE);
            	instructions4.setVisibility(View.INVISIBLE);
            spinner3.setVisibility(View.INVISIBLE);
            spinner4.setVisibility(View.INVISIBLE);
    	}
        if(gTask.equals("SA") || gTask.equals("SS") || gTask.equals("SF"))
        {
        	Log.d(TAG, "LOCATION: hide 4");
            	instructions3.setVisibility(View.VISIBLE);
            	instructions4.setVisibility(View.INVISIBLE);
             spinner3.setVisibility(View.VISIBLE);
             spinner4.setVisibility(View.INVISIBLE);
        }
        if(gTask.equals("SI") || gTask.equals("SO") || gTask.equals("RI")|| gTask.equals("RO"))
        {
        	Log.d(TAG, "LOCATION: hide 3");
             instructions3.setVisibility(View.INVISIBLE);
            	instructions4.setVisibility(View.VISIBLE);
            spinner3.setVisibility(View.INVISIBLE);
            spinner4.setVisibility(View.VISIBLE);
        }
        
        Log.d(TAG, "LOCATION: <<<hide");
    }
    
    /*
     * important!!  pulls from "main" sharedpreferences - not the local that was open
     */
    public static void setLocationVariables(Context thisContext)
    {
    	// Static, so it can run without this screen open. It refreshes the shared statics from the
    	// default preferences using the same keys and defaults as onCreate. Call it before
    	// getLocationAbbreviation when the statics may not have been set yet.
    	Log.d(TAG, "LOCATION - opening shared preferences");
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(thisContext);
		gTask = settings.getString("appSettingLocationTask", "SA");
		gDay = settings.getString("appSettingLocationDay", "1"); 
		gStage = settings.getString("appSettingLocationStage", "1"); 
		gService = settings.getString("appSettingLocationService", "1");
    }
    
    
    /**
     * Builds a label from the day and the task, plus the stage or the service depending on the
     * task group. For example, gDay "2", gTask "SS" and gStage "3" give "D2-SS-3"; "RF" on day 1
     * gives "D1-RF"; "RI" with service "4" gives "D1-RI-4".
     */
    public static String getLocationAbbreviation()
    {
    	// Returned unchanged when the task code is in none of the three groups, such as the ""
    	// saved when nothing is selected.
    	String returnString = "unknown";

    	Log.d(TAG, "LOCATION: getting Abbeviation");

    	Log.d(TAG, "LOCATION: gTask : " + gTask);
    	
    	// contentEquals compares character content, giving the same result as equals for these
    	// string literals.
    	if(gTask.contentEquals("SA") || gTask.contentEquals("SS") || gTask.contentEquals("SF"))
    	{
    		returnString = "D" + gDay + "-" + gTask + "-" + gStage;
    	}
    	else
    	if (gTask.contentEquals("RS") || gTask.contentEquals("RF"))
    	{
    		returnString = "D" + gDay + "-" + gTask;
    	}
    	else
    	if (gTask.contentEquals("RI") || gTask.contentEquals("RO") ||
    			gTask.contentEquals("SI") || gTask.contentEquals("SO"))
    	{
    		returnString = "D" + gDay + "-" + gTask + "-" + gService;
    	}
    	
    	Log.d(TAG, "LOCATION: got Abbeviation : " + returnString);

    	return returnString;
    }
    
    @Override
    public void onStart() 
    {
      super.onStart();
      
      // Analytics tracking is skipped on Nook devices. onStop uses the same test so that start and
      // stop calls stay paired.
      if(!UtilitiesMisc.isNook())
      {
    	  EasyTracker.getInstance(this).activityStart(this); 
      }
    }

    @Override
    public void onStop() 
    {
      super.onStop();
      
      // Must match the condition in onStart so the tracker gets a stop only for activities it was
      // told had started.
      if(!UtilitiesMisc.isNook())
      {
    	  EasyTracker.getInstance(this).activityStop(this); 
      }
    }
}
