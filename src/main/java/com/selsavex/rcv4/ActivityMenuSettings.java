/*
 * Shows the app preferences from an XML resource and keeps the summary line of several entries in
 * step with their stored values. updatePreferences reads the default shared preferences and writes
 * summaries for the background, interval, grouping code and font entries. It runs once in onCreate
 * and again on every change while the change listener is registered, from onResume to onPause.
 * onPause also rewrites the grouping code in upper case, so the stored value matches the form the
 * summary already shows.
 */
package com.selsavex.rcv4;

import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import com.google.analytics.tracking.android.EasyTracker;

public class ActivityMenuSettings extends PreferenceActivity implements OnSharedPreferenceChangeListener {

    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.rcv4_preferences);
        updatePreferences();

        // The "exitlink" entry acts as a close button. The null check leaves the screen working if
        // the XML has no such key, and returning true marks the click as handled.
        Preference button = getPreferenceManager().findPreference("exitlink");
        if (button != null) {
            button.setOnPreferenceClickListener(new OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference arg0) {
                    ActivityMenuSettings.this.finish();
                    return true;
                }
            });
        }


    }
    
    @Override
    protected void onResume() {
        super.onResume();
        // Set up a listener whenever a key changes
        getPreferenceScreen().getSharedPreferences()
                .registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Unregister the key-change listener
        getPreferenceScreen().getSharedPreferences()
                .unregisterOnSharedPreferenceChangeListener(this);

        // Runs on every pause, even when nothing changed. For example, "dakar16" is saved back as
        // "DAKAR16", and commit writes it synchronously.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.getBaseContext());
        String prefGroupCode = prefs.getString("appUploadGroupingKey", "");

        // Save the string, forced to upper case
        prefGroupCode = prefGroupCode.toUpperCase();
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("appUploadGroupingKey", prefGroupCode);
        editor.commit();

    }

    @Override
    public void onStart() {
        super.onStart();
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

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
                                          String key) {
        updatePreferences();
    }

    public void updatePreferences() {

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.getBaseContext());
        Preference customPref;
        // Set the options values to pair the descriptions
        customPref = findPreference("appSettingBlackBackground");
        // A stored "1" (also the default) shows Black, and any other integer shows White. A
        // non-numeric value makes parseInt throw.
        int prefBlackBackground = Integer.parseInt(prefs.getString("appSettingBlackBackground", "1"));

        if(1 == prefBlackBackground){
            customPref.setSummary("Currently: Black");
        }  else {
            customPref.setSummary("Currently: White");
        }

        // The interval defaults to "0" when unset. For example, a stored "30" gives the summary
        // "30 seconds between vehicles".
        int prefIntervalSize = Integer.parseInt(prefs.getString("appSettingIntervalSize", "0"));
        customPref = findPreference("appSettingIntervalSize");
        customPref.setSummary(String.valueOf(prefIntervalSize) + " seconds between vehicles");

        String prefGroupCode = prefs.getString("appUploadGroupingKey", "");
        // The summary shows the upper-cased code even before onPause has saved it that way.
        prefGroupCode = prefGroupCode.toUpperCase();
        customPref = findPreference("appUploadGroupingKey");
        customPref.setSummary("Code to group uploads from multiple devices at the same rally. For example, you could use DAKAR16 or RGB2015. Currently: '" +
                prefGroupCode + "'");

        String prefFont = prefs.getString("appSettingFont", "orbitron_black.ttf");
        customPref = findPreference("appSettingFont");
        // Only the exact value "orbitron_black.ttf" is labelled Orbitron, and any other stored
        // font name is labelled Chunk Five.
        if(prefFont.equals("orbitron_black.ttf"))
        {
            customPref.setSummary("Currently: Orbitron");
        }  else {
            customPref.setSummary("Currently: Chunk Five");
        }
    }
    
}
