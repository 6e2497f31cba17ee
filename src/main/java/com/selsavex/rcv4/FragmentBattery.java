/*
 * Shows a battery icon drawn in code into a 92x48 bitmap, and redraws it whenever an
 * ACTION_BATTERY_CHANGED broadcast arrives while the fragment is resumed. The receiver updates the
 * static level and charging fields and calls DrawBattery, which paints the outline, terminal,
 * hollow interior, a fill proportional to the level and, when charging, a bolt. onResume picks the
 * outline color from the host activity and the theme, draws with the last known values and then
 * registers the receiver; onPause unregisters it. Tapping the icon shows a toast with
 * ActivityMain.gBatteryLevel and, on a Nook, estimated run and charge times.
 */
package com.selsavex.rcv4;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.os.BatteryManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Locale;

public class FragmentBattery extends Fragment
{
	static String ActivityName;
	static final String TAG = "FragBattery";
	/**
	 * These fields are static, so the last reading outlives a fragment instance, and a new
	 * instance can draw it in onResume before any broadcast arrives.
	 */
	static int BatteryLevel = 0;
	static int BatteryCharging = 0;
	static int BatteryColor = 0;
	final int CANVAS_X=92;
	final int CANVAS_Y=48;
	static Bitmap tempBitmap;
	ImageView svgBattery;
	
    private BroadcastReceiver fragmentBatteryReceiver = new BroadcastReceiver() 
    {
        @Override
        public void onReceive(Context context, Intent intent) {
        	Log.v(TAG, ">>>batteryReceiver");
            // The level defaults to 0 when the extra is missing, and DrawBattery uses it directly
            // as a 0 to 100 percentage.
            BatteryLevel = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
             
            int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
            // Only CHARGING sets the flag. FULL and every other status clear it, so a plugged-in
            // full battery shows no bolt.
            switch (status) 
            {
                case BatteryManager.BATTERY_STATUS_CHARGING:
                	Log.v(TAG, "Battery: charging");
                    BatteryCharging = 1; 
                    break;
                case BatteryManager.BATTERY_STATUS_FULL:
                	Log.v(TAG, "Battery: full");
                	BatteryCharging = 0;
                    break;
                default:
                	Log.v(TAG, "Battery: discharging");
                	BatteryCharging = 0; 
                    break;
            }
            
           // The redraw uses the static BatteryColor chosen in the latest onResume.
           DrawBattery(BatteryColor, BatteryLevel, BatteryCharging);
        }
    }; 

    public FragmentBattery()
    {
	}
   
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        Log.v(TAG, "onCreate >>>");
        super.onCreate(savedInstanceState);
        Log.v(TAG, "onCreate <<<");
    }     
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) 
    {
    	Log.v(TAG, ">>>onCreateView");
    	View view = inflater.inflate(R.layout.fragment_battery, container, false);
    	view.bringToFront();
     
    	svgBattery = (ImageView)view.findViewById(R.id.svgBattery);
    	svgBattery.setOnClickListener(new View.OnClickListener() 
    	{        		 
    		public void onClick(View v) 
    		{
    			 LayoutInflater inflater = LayoutInflater.from(getActivity());
    			 View layout = inflater.inflate(R.layout.toast_battery, (ViewGroup)getView().findViewById(R.id.toast_battery));
    			 TextView text = (TextView) layout.findViewById(R.id.text);
    		     String ChargeStatus = "";
    		     // The run-time estimate assumes 10 hours of use on a full charge.
    		     float nookRunTimeOnFullCharge = 10f; // hours
    		     if (UtilitiesMisc.isNook())
    		     {
    		    	 	// estimate run time and charge time (15% charge per hour) from the level kept by ActivityMain
    		    	 	int run_hours = (int) ((nookRunTimeOnFullCharge * ((float)ActivityMain.gBatteryLevel / 100f)));
    	               	// The fractional part of the hours becomes minutes. At level 45: 10 × 0.45
    	               	// = 4.5 hours, so run_hours is 4 and run_minutes is 30.
    	               	float run_minutes_float = (60f * ((nookRunTimeOnFullCharge * ((float)ActivityMain.gBatteryLevel / 100f)) - run_hours));
    	               	int run_minutes = (int)run_minutes_float;    	               	    	 
    	               // Charging is taken as 15% per hour. At level 45: 55 / 15 ≈ 3.67, so
    	               // charge_hours is 3 and charge_minutes is 40.
    	               int charge_hours = (int)((100 - ActivityMain.gBatteryLevel) / 15f);
    	               int charge_minutes = (int)( 60f * ((100 - ActivityMain.gBatteryLevel) / 15f - charge_hours));
    	               
    	               // The charging flag comes from this fragment's receiver, while the level
    	               // comes from ActivityMain.gBatteryLevel.
    	               if (1 == BatteryCharging)
    	               {
    	            	   ChargeStatus = String.format(Locale.US, "\n %d:%02d run time remaining  \n %d:%02d till full charge", run_hours, run_minutes,	
                               charge_hours, charge_minutes);  
    	               }
    	               else   
    	            	   ChargeStatus = String.format(Locale.US, "\n%d hours and %d minutes left", 
                                 run_hours, run_minutes);
    		    }    		    
    			// Off a Nook, ChargeStatus stays empty, so only the percentage is shown.
    			text.setText(" Battery: " + String.valueOf(ActivityMain.gBatteryLevel) + "%" + ChargeStatus);
    			 Toast toast = new Toast(getActivity());
    			 toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
    			 toast.setDuration(Toast.LENGTH_LONG);
    			 toast.setView(layout);
    			 toast.show();
    		}
    	});
    	Log.v(TAG, "FragBattery <<<onCreateView"); 
        return view;     
    }    
   
    @Override
    public void onResume()
    {
        super.onResume();

        // A fresh bitmap is made on every resume because onPause recycles this one.
        tempBitmap = Bitmap.createBitmap(CANVAS_X, CANVAS_Y, Bitmap.Config.ARGB_8888);         
        
        Log.v(TAG, "onResume");
        ActivityName = String.valueOf(getActivity());
        Log.v(TAG, "Stored name: " + ActivityName);
        // The host is matched by the text of its toString, which by default starts with the class
        // name. On ActivityMain the icon is always black; elsewhere it is white on the black theme
        // and black otherwise.
        if (true==ActivityName.contains("ActivityMain"))
        {
        	BatteryColor = Color.BLACK;
        }
        else
        	if (1 == UtilitiesMisc.getIsBlackBackground(getActivity().getApplicationContext()))
        	{
        		BatteryColor = Color.WHITE;
        	}
        	else BatteryColor = Color.BLACK;
        		
        Log.v(TAG, "Color: " + String.valueOf(BatteryColor));
        
        // Drawing before registering shows the stored values at once. ACTION_BATTERY_CHANGED is a
        // sticky broadcast, so registering delivers the current state right away and triggers a
        // redraw.
        DrawBattery(BatteryColor, BatteryLevel, BatteryCharging);        
        getActivity().registerReceiver(this.fragmentBatteryReceiver,  new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
    }

    @Override
    public void onPause()
    {    	
        super.onPause();
        Log.v(TAG, "onPause");
        // Unregistering here matches the registration in onResume, so the receiver is registered
        // once per resume and never calls DrawBattery while the fragment is paused.
        getActivity().unregisterReceiver(this.fragmentBatteryReceiver);
        tempBitmap.recycle();         
    }

    @Override
    public void onAttach(Activity activity) {
    	super.onAttach(activity);
    	Log.v(TAG, "onAttach");
    }

    @Override
    public void onStart() 
    {
    	super.onStart();
    }

    @Override
    public void onStop() 
    {
    	super.onStop();
    }
    
    /**
     * The BatteryColor parameter hides the static field of the same name. AntiColor is white when
     * the color is black and black for any other color, and it is used to hollow out the body and
     * outline the bolt.
     */
    public void DrawBattery(int BatteryColor, int level, int bCharging)
    {        	
    	Log.v(TAG, "DrawBattery " + String.valueOf(level));
    	int AntiColor;
        
        if (Color.BLACK == BatteryColor) AntiColor = Color.WHITE;
        else AntiColor = Color.BLACK;    
        
    	// A new transparent bitmap is built on every call, so nothing from an earlier draw
    	// remains.
    	Bitmap tempBitmap = Bitmap.createBitmap(CANVAS_X, CANVAS_Y, Bitmap.Config.ARGB_8888);	
        tempBitmap.eraseColor(Color.TRANSPARENT);	
        Canvas tempCanvas = new Canvas(tempBitmap);
        
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);		         
        paint.setColor(BatteryColor);
                
        tempCanvas.drawBitmap(tempBitmap, 0, 0, null);
        
        // battery body
        paint.setColor(BatteryColor);        
        // The body spans 2 to 82 by 2 to 46, and the terminal overlaps its right edge. The hollow,
        // inset by 4 pixels, leaves a 4-pixel outline.
        RectF rectF = new RectF(2, 2, 82, 46);          
        tempCanvas.drawRoundRect(rectF, 8, 8, paint);                 	
        
        // battery terminal
        RectF rectTerminal = new RectF(74, 12, 90, 36);
        tempCanvas.drawRoundRect(rectTerminal, 6, 6, paint);               
        
        // hollow out the body
        paint.setColor(AntiColor);
        RectF rectHollow = new RectF(6, 6, 78, 42);          
        tempCanvas.drawRoundRect(rectHollow, 6, 6, paint);               
        
        // charge level fill
        paint.setColor(BatteryColor);

        // Multiplying before dividing keeps the integer precision. The fill's right edge is
        // chargedWidth - 4. At level 50 the width is 40, giving a fill from 8 to 36; at 100 it is
        // 80, giving a right edge of 76, inside the hollow's 78. At level 15 the width is 12, so
        // the right edge is 8 and the fill has no width.
        int chargedWidth = (80) * level / 100;
        
        RectF rectPoweredLevel = new RectF(8, 8, chargedWidth +2 - 6, 40);        
        tempCanvas.drawRoundRect(rectPoweredLevel, 4, 4, paint);               
        
        // charging bolt
        if (1 == bCharging)
        {        
            // The bolt is drawn twice: first a larger shape in AntiColor, then a smaller one in
            // BatteryColor on top. This keeps the bolt distinct against the fill.
            Path inversePath = new Path();
            Path normalPath = new Path();        	
            paint.setColor(AntiColor);        

            
            // inverse shape
            inversePath.moveTo( 32,6);
            inversePath.lineTo(14,30);
            inversePath.lineTo(32,30);
            inversePath.lineTo(22,46);
            inversePath.lineTo(30,46);
            inversePath.lineTo(64,12);
            inversePath.lineTo(50,12);
            inversePath.lineTo(56,6);
            inversePath.moveTo(32,6);

            tempCanvas.drawPath(inversePath, paint);
                    

            // normal shape
            paint.setColor(BatteryColor);        
            
            normalPath.moveTo(36,6);
            normalPath.lineTo(20,26);
            normalPath.lineTo(36,26);
            normalPath.lineTo(26,46);
            normalPath.lineTo(56,16);
            normalPath.lineTo(40,16);
            normalPath.lineTo(52,6);
            normalPath.lineTo(36,6);  // close
                        
            tempCanvas.drawPath(normalPath, paint);        
        }						

            // svgBattery is set in onCreateView, which runs before onResume, so it exists whenever
            // this is called. postInvalidate requests a redraw of the view.
            svgBattery.setImageDrawable(new BitmapDrawable(getResources(), tempBitmap));
            svgBattery.postInvalidate();       
    }
}
