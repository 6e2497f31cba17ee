package com.selsavex.rcv4;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.InputStream;

public class FragmentHelpTabThisClock extends Fragment {
	
	TextView textViewForHelpInfo;
	StringBuilder helpInfo = new StringBuilder();
	
	// Create the view.
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // All four help tabs inflate this same layout, and only the raw help resource they load
        // differs.
        View rootView = inflater.inflate(R.layout.fragment_help_tab_this_clock, container, false);

    	// display help information
		textViewForHelpInfo = (TextView) rootView.findViewById(R.id.textView1);
    	// helpInfo is a field and outlives the view, so it is cleared first or the help text is
    	// appended again each time the view is rebuilt.
    	helpInfo.setLength(0);  // start with a clean Text Box, with embedded <HTML> formatting tags
        InputStream inputStream = getResources().openRawResource(R.raw.helpclock);
        UtilitiesMisc.readTextFileFromResources(inputStream, helpInfo);
		// treat the text as if it had HTML tags within.  This sub-sets HTML & applies what we code.
		textViewForHelpInfo.setText(Html.fromHtml(helpInfo.toString()));
		
		UtilitiesMisc.setThemeColor( getActivity() );
		
		return rootView;
    }
    
	    
}
