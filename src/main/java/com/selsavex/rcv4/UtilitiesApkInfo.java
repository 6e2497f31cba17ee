/*
 * Reads the running app's version name, version code, label and package name from the
 * PackageManager or from build constants. Each method takes a Context and keeps no other state,
 * except that getApkVersionName also caches its result in appVersionName.
 */
package com.selsavex.rcv4;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

public class UtilitiesApkInfo {

    static final String TAG = "UTIL-APK";

    static String appVersionName = "......";
    static String packageName = "......";
    static public String getApkVersionName(Context ctx){

        PackageManager packageManager = ctx.getPackageManager();
        String packageName = ctx.getPackageName();
        // Set before the lookup, so a NameNotFoundException leaves "not available" as both the
        // cached and the returned value.
        appVersionName = "not available";
        try {
            appVersionName = packageManager.getPackageInfo(packageName,
                    0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return appVersionName;
    }

    static public String getApkPackageName(Context ctx)
    {
        // Returns the build-time application id instead of querying the context.

        Log.d(TAG, "Package:" + BuildConfig.APPLICATION_ID );

        return BuildConfig.APPLICATION_ID;
    }

    static public String getApkAppName(Context ctx){

        PackageManager packageManager = ctx.getPackageManager();
        // Returns the label as the system resolves it, which may come from a localized string
        // resource rather than a literal.
        return ctx.getApplicationInfo().loadLabel(packageManager).toString();
    }

    static public int getApkVersionCode(Context ctx){

        PackageManager packageManager = ctx.getPackageManager();
        String packageName = ctx.getPackageName();
        // Zero is the result when the package lookup throws.
        int appVersionCode = 0;
        try {
            appVersionCode = packageManager.getPackageInfo(packageName,
                    0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return appVersionCode;
    }
}
