/*
 * Shows how many splits are stored and lets the user delete the older ones, or all of them once
 * the typed password matches. updateStats opens the DBAdapter, writes the old and total split
 * counts into the two status views, then closes it. Each delete button opens the adapter, deletes,
 * closes it and then calls updateStats, so the counts always reflect the deletion. The theme comes
 * from a shared preference before the window is built, and analytics start and stop with the
 * activity unless UtilitiesMisc.isNook() is true.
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
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;

public class ActivityMenuErase extends Activity {

    static final String TAG = "NRS-Clock";

    DBAdapter db = new DBAdapter(this);

    String recordingLocation = "";

    TextView statusView1;
    TextView statusView2;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // The theme is applied before super.onCreate and setContentView so the views inflated
        // later pick it up.
        setThemeColor();
        super.onCreate(savedInstanceState);

        this.getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // requestWindowFeature has to run before setContentView, otherwise Android throws when the
        // feature is requested.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.activity_manage);

        // Both status views must be looked up before updateStats runs, because it writes into
        // them.
        statusView1 = (TextView) findViewById(R.id.status1);
        statusView2 = (TextView) findViewById(R.id.status2);

        updateStats();

        // Set button answer for the back button..
        ImageButton buttonBack = (ImageButton) findViewById(R.id.buttonBack);
        buttonBack.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });

        // Set button answer for the delete-splits-older-than 5 days button..
        Button buttonDelete = (Button) findViewById(R.id.buttonDelete);
        buttonDelete.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Each database action opens and closes the adapter itself, and updateStats is
                // called only after close because it opens its own connection.
                db.open();
                db.deleteOldSplits();
                db.close();
                updateStats();
            }
        });

        // Set button answer for the delete-all splits button..
        Button buttonDeleteMega = (Button) findViewById(R.id.buttonDeleteMega);
        buttonDeleteMega.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // Deleting all splits requires the password typed into the form field.

                Log.d(TAG, "MANAGE: Begin mega delete");

                EditText textFormField = (EditText) findViewById(R.id.deleteMegaPassword);
                String passwordText = textFormField.getText().toString();

                Log.d(TAG, "MANAGE: check password");
                if (passwordText.contentEquals("asdf")) {
                    db.open();
                    db.deleteAllSplits();
                    db.close();
                    updateStats();
                } else {
                    Toast.makeText(getApplicationContext(), "Sorry,'" + passwordText + "' is the wrong password for total delete", Toast.LENGTH_LONG).show();
                }
                Log.d(TAG, "MANAGE: hide keyboard");
                // The keyboard is hidden on both outcomes. Any view in this window supplies a
                // valid token, so statusView1 is used.
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(statusView1.getWindowToken(), 0);
            }
        });

    }

    /**
     * Refreshes both count labels from the database. It is called once at creation and after every
     * delete.
     */
    private void updateStats() {
        db.open();
        statusView1.setText("Splits older than 5 days: " + String.valueOf(this.db.countOldSplits()));
        statusView2.setText("Total count of all splits: " + String.valueOf(this.db.countSplits()));
        db.close();
    }

    private void setThemeColor() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.getBaseContext());
        // parseInt throws if the stored value is not an integer. A missing value falls back to "1"
        // (black), and a stored "0" gives the white theme.
        int prefBlackBackground = Integer.parseInt(prefs.getString("appSettingBlackBackground", "1"));

        if (1 == prefBlackBackground) {
            setTheme(R.style.blackBackground);
        } else {
            setTheme(R.style.whiteBackground);
        }
    }


    @Override
    public void onStart() {
        super.onStart();
        // Analytics tracking is skipped on devices where isNook() is true. onStop applies the same
        // test, so starts and stops stay paired.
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
