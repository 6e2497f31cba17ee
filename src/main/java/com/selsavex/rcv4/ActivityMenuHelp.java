/*
 * Shows one of four raw help resources as formatted text when the matching topic button is
 * pressed. Every topic listener follows the same steps: empty the shared helpInfo builder, open
 * its raw resource, have UtilitiesMisc.readTextFileFromResources fill the builder from that
 * stream, then render the builder through Html.fromHtml into the status area. The back button
 * finishes the activity, and analytics start and stop with it unless UtilitiesMisc.isNook() is
 * true.
 */
package com.selsavex.rcv4;

import android.app.Activity;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;

import java.io.InputStream;

public class ActivityMenuHelp extends Activity {

    static final String TAG = "NRS-Clock";

    /**
     * One builder is shared by all four topic listeners, so it holds the text of whichever topic
     * was pressed last.
     */
    StringBuilder helpInfo = new StringBuilder();
    TextView statusAreaView;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        this.getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // The title feature must be requested before setContentView below.
        requestWindowFeature(Window.FEATURE_NO_TITLE);


        Log.d(TAG, "HELP");


        // Connect to the controls on the XML based form
        setContentView(R.layout.activity_help);

        // This is the single display target for every help topic. Until a button is pressed it
        // shows whatever the layout defines.
        statusAreaView = (TextView) findViewById(R.id.statusArea);


        Log.d(TAG, "HELP: set button listeners");

        // Set button answer for the back button
        ImageButton buttonBack = (ImageButton) findViewById(R.id.buttonBack);
        buttonBack.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });


        Button buttonStartControl = (Button) findViewById(R.id.buttonStartControl);
        buttonStartControl.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The builder is cleared first because it is reused, so each press starts from an
                // empty buffer rather than the previous topic.
                helpInfo.setLength(0);
                InputStream helpStream1 =  getResources().openRawResource(R.raw.helpstart);
                UtilitiesMisc.readTextFileFromResources(helpStream1, helpInfo);
                // Html.fromHtml turns markup in the resource into styled text, so the help files
                // can use HTML tags for formatting.
                statusAreaView.setText(Html.fromHtml(helpInfo.toString()));
            }
        });


        // Arrival help follows the same clear, read and render steps, only with a different raw
        // resource.
        Button buttonArrivalControl = (Button) findViewById(R.id.buttonArrivalControl);
        buttonArrivalControl.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                helpInfo.setLength(0);
                InputStream helpStream2 =  getResources().openRawResource(R.raw.helparrival);
                UtilitiesMisc.readTextFileFromResources(helpStream2, helpInfo);
                statusAreaView.setText(Html.fromHtml(helpInfo.toString()));
            }
        });


        // Finish help, using the same pattern as the other topics.
        Button buttonFinishControl = (Button) findViewById(R.id.buttonFinishControl);
        buttonFinishControl.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                helpInfo.setLength(0);
                InputStream helpStream3 =  getResources().openRawResource(R.raw.helpfinish);
                UtilitiesMisc.readTextFileFromResources(helpStream3, helpInfo);
                statusAreaView.setText(Html.fromHtml(helpInfo.toString()));
            }
        });


        // Clock help, using the same pattern as the other topics.
        Button buttonClock = (Button) findViewById(R.id.buttonClock);
        buttonClock.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                helpInfo.setLength(0);
                InputStream helpStream4 =  getResources().openRawResource(R.raw.helpclock);
                UtilitiesMisc.readTextFileFromResources(helpStream4, helpInfo);
                statusAreaView.setText(Html.fromHtml(helpInfo.toString()));
            }
        });


        Log.d(TAG, "HELP: setup complete");

    }


    @Override
    public void onStart() {
        super.onStart();
        // Tracking is bypassed when isNook() is true, matching the check in onStop.
        if (!UtilitiesMisc.isNook()) {
            EasyTracker.getInstance(this).activityStart(this);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (!UtilitiesMisc.isNook()) {
            EasyTracker.getInstance(this).activityStop(this);
        }
    }
}
