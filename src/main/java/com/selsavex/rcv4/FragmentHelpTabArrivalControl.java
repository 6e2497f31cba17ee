/*
 * Shows help text read from the helparrival raw resource into a StringBuilder by UtilitiesMisc,
 * then rendered as HTML in the view's text field.
 */
package com.selsavex.rcv4;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.InputStream;

public class FragmentHelpTabArrivalControl extends Fragment
{
	TextView textViewForHelpInfo;
	StringBuilder helpInfo = new StringBuilder();
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,  Bundle savedInstanceState) 
    {
    	View view = inflater.inflate(R.layout.fragment_help_tab_this_clock, container, false);    	    	    	  	
    	textViewForHelpInfo = (TextView)view.findViewById(R.id.textView1);
    	
    	      	
    	// The builder is a field that survives view recreation, so it is cleared first; otherwise
    	// the help text would appear twice.
    	helpInfo.setLength(0);
      	InputStream inputStream = getResources().openRawResource(R.raw.helparrival);
      	UtilitiesMisc.readTextFileFromResources(inputStream, helpInfo);
      
      	
      	textViewForHelpInfo.setText(Html.fromHtml(helpInfo.toString()));
    	      	    	
        return view;  
    }
}
