/*
 * Small static helpers, most of which read or write the app's default SharedPreferences. They
 * cover display choices (background, logo, font size, orientation), calibration records, the
 * timing interval, first-run defaults and a running split count, plus checks for the device model,
 * an int-to-dotted-IP conversion and a local broadcast of ping state. No helper keeps state in
 * this class, so the preference keys are the only thing the callers share. checkVeryFirstRun seeds
 * several of those keys, so later reads such as getCarIntervalInt see "60" rather than their
 * fallback.
 */
package com.selsavex.rcv4;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.ImageView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.UnknownHostException;

public class UtilitiesMisc {
    
    static final String TAG = "NRS-UtilMisc";

    // scale the requested height up by 20%; if the text would then be too wide
    // for the available width, derive the font height from the width instead

    static float CalculateFontHeight(
            int requestedHeight, 
            int maxWidth,
            double aspectRatio
    ){
        // The cast truncates, so a requestedHeight of 7 gives 8 (from 8.4), not 9.
        final int reqHeight = (int) (1.20*requestedHeight);  // scale up by 20%
        float fontHeight;
    // Dividing the scaled height by the aspect ratio gives the width the text would need. For
    // example, requestedHeight 50 gives reqHeight 60; with aspectRatio 0.5 and maxWidth 100,
    // 60/0.5 = 120 exceeds 100, so the font height becomes 100*0.5 = 50. With maxWidth 200 it
    // stays 60.
    if ((reqHeight/aspectRatio)>maxWidth){
        Log.v(TAG,  "CFH: too narrow, scaling from width");
        fontHeight = (float) (maxWidth*aspectRatio);
    } else {
        Log.v(TAG,  "CFH: plenty wide, using height");
        fontHeight = reqHeight;
    }
        return fontHeight;
    }


    
    // detect if currently using portrait or landscape
    public static int getScreenOrientation(Context ctx)
    {
        int orientation = 0;
    
        DisplayMetrics displayMetrics = ctx.getResources().getDisplayMetrics();
    
        // A square screen counts as landscape.
        if (displayMetrics.widthPixels < displayMetrics.heightPixels)
        {
            orientation = Configuration.ORIENTATION_PORTRAIT;
        }
        else
        {
            orientation = Configuration.ORIENTATION_LANDSCAPE;
        }
        return orientation;
    }
    
    // settings to check for hide, show interval button
    
    public static boolean hideIntervalButton(Context ctx)
    {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(ctx);
        boolean menuSetting = false;
        Log.d(TAG,  "UTIL: checking hide inteval");
        // The result is false until the setting has been stored.
        menuSetting = settings.getBoolean("appSettingHideInterval", false);
        Log.d(TAG,  "UTIL: value: " + String.valueOf(menuSetting));
        return menuSetting;
    }
    
    // retrieve black/white background user choice from preferences
    
    public static int getIsBlackBackground(Context ctx) {
        String themeChoice = "0";
        int returnValue = 0;
        // The preference holds a numeric string, so parseInt throws NumberFormatException on any
        // non-numeric value. An unset preference reads as "1" (black), and any number other than 1
        // yields 0.
        themeChoice = PreferenceManager.getDefaultSharedPreferences(ctx).getString("appSettingBlackBackground", "1");
        if (1==Integer.parseInt(themeChoice)){
            returnValue = 1;
        } else {
            returnValue = 0;
        }
        return returnValue;
    }
    
    
    // using user choice in preferences, set style themeColor

    public static void setThemeColor(Context ctx) {
        // setTheme only affects views inflated afterwards, so the caller must invoke this before
        // setContentView.
        if (1==getIsBlackBackground(ctx))
            ctx.setTheme(R.style.blackBackground);
        else ctx.setTheme(R.style.whiteBackground);
    }
    
   public static void settingsSetCalibrationOffset(Context ctx, long calibrationOffset) {
       SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(ctx);
       SharedPreferences.Editor editor = settings.edit();
       editor.putLong("appSettingCalOffset", calibrationOffset);
       // commit writes synchronously and returns a success flag, which is ignored here.
       editor.commit();
   }

   public static long settingsGetCalibrationOffset(Context ctx) {
       SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(ctx);
       // When no offset has been stored, -17 is returned.
       long calibrationOffset = settings.getLong("appSettingCalOffset", -17);
       return calibrationOffset;
   }
  
   public static void settingsSetCalibrationWhen(Context ctx){
       // Stores whole seconds since the epoch as a decimal string; the fractional second is
       // dropped by integer division.
       Long tsLong = System.currentTimeMillis()/1000;
       String timeString = tsLong.toString();

       SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(ctx);
       SharedPreferences.Editor editor = settings.edit();
       editor.putString("appSettingCalWhen", timeString);
       editor.commit();
   }

   public static String settingsGetCalibrationWhen(Context ctx) {
       SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(ctx);
       // Returns "---" until settingsSetCalibrationWhen has run once.
       String timeString = settings.getString("appSettingCalWhen", "---");
       return timeString;
   }
   
   public static void settingsSetCalibrationHow(Context ctx, String calibrationMethod){
       SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(ctx);
       SharedPreferences.Editor editor = settings.edit();
       editor.putString("appSettingCalHow", calibrationMethod);
       editor.commit();
   }

   public static String settingsGetCalibrationHow(Context ctx) {
       SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(ctx);
       // Returns "???" until a method has been stored.
       String calibrationMethod = settings.getString("appSettingCalHow", "???");
       return calibrationMethod;
   }

   public static Boolean settingsGetAutoKillWiFi(Context ctx) {
       SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(ctx);
       Boolean autoKillWiFi = false;
       autoKillWiFi = settings.getBoolean("appSettingKillWifi", false);
       return autoKillWiFi;
   }

   public static void setLogoColor(Context ctx, ImageView logoView) {
       SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(ctx);
       // Reads the same key as getIsBlackBackground, with the same "1" default and the same
       // NumberFormatException on non-numeric text.
       int whichBackground = Integer.parseInt(settings.getString("appSettingBlackBackground", "1"));
       if (1 == whichBackground) {
           logoView.setImageResource(R.drawable.nrslogo839_tw);
       } else {
           logoView.setImageResource(R.drawable.nrslogo839_tb);
       }
   }
   
   

   public static String getCarInterval(Context ctx) {
       SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(ctx);
       // Returns the raw string, so an unset value shows as "??" rather than a number.
       String carInterval = settings.getString("appSettingIntervalSize", "??");
       return carInterval;
   }

   public static int getCarIntervalInt(Context ctx) {
       SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(ctx);
       // The interval is a count of seconds stored as text; unset gives 17, and non-numeric text
       // makes parseInt throw. UtilitiesTime multiplies this by 1000 for its interval arithmetic.
       String carIntervalString = settings.getString("appSettingIntervalSize", "17");
       int carIntervalInt = Integer.parseInt(carIntervalString);
       return carIntervalInt;
   }   
   
   public static String getUploadGroupingKey(Context ctx) {
       SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(ctx);
       // The fallback "NOTSET" is returned until checkVeryFirstRun, which on a NOOK writes "NRS",
       // or other code stores a key.
       String uploadGroupingKey = settings.getString("appUploadGroupingKey", "NOTSET");
       return uploadGroupingKey;
   }
   
   

   
   // simple toggle between 30 and 60 second intervals
   public static void toggleCarInterval(Context ctx) {
       SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(ctx);
       String intervalPreference = settings.getString("appSettingIntervalSize", "??");
       String newValue = "";
       // Only an exact "30" becomes "60"; every other value, including the unset "??", becomes
       // "30".
       if (intervalPreference.equals("30")) newValue = "60"; else newValue = "30";
       SharedPreferences.Editor editor = settings.edit();
       editor.putString("appSettingIntervalSize", newValue);
       editor.commit();
   }
   
   
   
   // reads the stream line by line and appends each line
   // (without line breaks) to textDestination as a side effect
   
   public static void readTextFileFromResources(InputStream inputStream, StringBuilder textDestination)
   {
       // InputStreamReader uses the platform default charset. Neither reader is closed here, so
       // the caller keeps ownership of the stream.
       InputStreamReader inputreader = new InputStreamReader(inputStream);
       BufferedReader buffreader = new BufferedReader(inputreader);
       String lineOfText;
       try {
           while (( lineOfText = buffreader.readLine()) != null) {
               textDestination.append(lineOfText);
           }
       } catch (IOException e) {
           // On a read error the lines appended so far stay in textDestination and the method ends
           // quietly.
           return;
       }
   }
   
   // reformat an sql statement with line breaks per clause;
   // the reformatted text is not used
   
   public static void dumpSqlQuery(String prefix, String query) {
       // Each replace matches case-sensitively anywhere in the text, including inside identifiers
       // or string literals, such as SET within OFFSET.
       query = query.replace(", ", ",\n..  ");
       query = query.replace("WHERE", "\n..  WHERE");
       query = query.replace("SELECT", "\n..  SELECT\n..  ");
       query = query.replace("FROM", "\n..  FROM");
       query = query.replace("ORDER", "\n..  ORDER");
       query = query.replace("LIMIT", "\n..  LIMIT");
       query = query.replace("SET", "\n..  SET");
       query = query.replace("UPDATE", "\n..  UPDATE");
   }
   
   public static void NotifyPingFragmentOfNewState(boolean newState, Context ctx){
       // new intent to update view
       Intent intent = new Intent("update");
       intent.putExtra("NEW_PING_STATE", newState);
       LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(ctx);
       broadcastManager.sendBroadcast(intent);
   }
   
   // check whether running on a NOOK e-reader

   public static boolean isNook() {
       String thisManufacturer = Build.MANUFACTURER;
       String thisProduct = Build.PRODUCT;
       // Both comparisons are exact and case-sensitive; ntx_6sl also satisfies
       // isNookGlowLightPlus, so that model passes both checks.
       return thisManufacturer.equals("BarnesAndNoble") && 
               (thisProduct.equals("NOOK") || thisProduct.equals("ntx_6sl"));
   }

   public static boolean isNookGlowLightPlus() {
       String thisManufacturer = Build.MANUFACTURER;
       String thisProduct = Build.PRODUCT;
       return thisManufacturer.equals("BarnesAndNoble") && 
    thisProduct.equals("ntx_6sl");
   }

   // increase stored running total of splits
   public static void incrementTotalSplits(Context ctx) {
       SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(ctx);
       // A missing count starts from 0, so the first call stores 1.
       long totalSplits = settings.getLong("appTotalSplitCount", 0) + 1;
       SharedPreferences.Editor editor = settings.edit();
       editor.putLong("appTotalSplitCount", totalSplits);
       editor.commit();
   }

   public static void checkVeryFirstRun(Context ctx){
       SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(ctx);
       String appFirstStartFlag = settings.getString("appFirstStartFlag","");
       // The flag string, not the stored time, decides whether a run counts as the first one.
       if (appFirstStartFlag.contentEquals("notTheFirst")){
           Log.d(TAG, "UTIL: non-first start ");
           long timeOfFirstRun = settings.getLong("appFirstStartTime", 0);
           // The elapsed time is in milliseconds and is only logged.
           long delta = System.currentTimeMillis() - timeOfFirstRun;
           Log.d(TAG,  "UTIL: since first start:  " +  String.valueOf(delta));
       } else {
           Log.d(TAG, "UTIL: Recording first start ");
           long timeOfFirstStart = System.currentTimeMillis();
           SharedPreferences.Editor editor = settings.edit();
           editor.putLong("appFirstStartTime", timeOfFirstStart);
           editor.putString("appFirstStartFlag", "notTheFirst");
           // These defaults overwrite any value already stored under the same keys, and they are
           // written only on the first run.
           editor.putString("appSettingIntervalSize", "60"); // defaults to one minute
           if (UtilitiesMisc.isNook()) {
               editor.putString("appSettingBlackBackground", "0"); // defaults to WHITE on NOOK
               editor.putString("appUploadGroupingKey", "NRS");
           }
           // All first-run values are written in one commit, so the flag and its defaults are
           // saved together.
           editor.commit();
       }
   }

   public static String ipNumberToString(int ipNumber){
       String retString = "";
       // convert to bytes, then reverse the byte order
       byte[] ipAddress = BigInteger.valueOf(ipNumber).toByteArray();
       reverseByteArray(ipAddress);
       try{
           InetAddress myaddr = InetAddress.getByAddress(ipAddress);
           retString = myaddr.getHostAddress();
       } catch (UnknownHostException e) {
       }
       return retString;
   }

   public static void reverseByteArray(byte[] array) {
       // A null array is left alone. Otherwise two indices swap pairs while moving toward the
       // middle, so an odd-length array keeps its centre byte in place.
       if (array != null) {
           int i = 0;
           int j = array.length - 1;
           byte tmp;
           while (j > i) {
               tmp = array[j];
               array[j] = array[i];
               array[i] = tmp;
               j--;
               i++;
           }
       }
   }

   public static String getRouterIP(Context ctx){
       WifiManager wifiManager = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
       // the DHCP server address holds the first octet in its lowest byte
       DhcpInfo di = wifiManager.getDhcpInfo();
       int ipAsNumber = di.serverAddress;
       int nextByte = ipAsNumber & 0xFF;
       String ipAsText = Integer.toString(nextByte); // bottom byte
       ipAsNumber = ipAsNumber>>>8;
       nextByte = ipAsNumber & 0xFF;
       ipAsText = ipAsText + "." + Integer.toString(nextByte); // second byte
       ipAsNumber = ipAsNumber>>>8;
       nextByte = ipAsNumber & 0xFF;
       ipAsText = ipAsText + "." + Integer.toString(nextByte); // third byte
       ipAsNumber = ipAsNumber>>>8;
       nextByte = ipAsNumber & 0xFF;
       ipAsText = ipAsText + "." + Integer.toString(nextByte); // fourth/top byte (high order)
       return ipAsText;
   }
}
