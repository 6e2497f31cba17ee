/*
 * Keeps a calibrated clock: the system time plus a millisecond offset held in a static field that
 * lasts only as long as the process. From that clock and the interval preference read through
 * UtilitiesMisc, it works out intended times snapped to interval boundaries. It records each
 * trigger as a database row with GPS and location data, and bumps the split counter afterwards. It
 * also computes the uptime of the next whole calibrated second for screen updates, and reads a
 * build date from the installed package.
 */
package com.selsavex.rcv4;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.SystemClock;
import android.util.Log;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class UtilitiesTime {
    
    /**
     * Static state shared by every caller. Nothing in this class loads it from preferences, so it
     * starts at 0 in each new process until set.
     */
    static long calibrationOffset = 0;   // milliseconds to adjust the clock to match some master clock
    static String returnString = "";
    
    static final String TAG = "NRS-Clock";
    
    
    public static void timeSetCalibrationOffsetMillis(long millisToSet){
        // adjust by hand the system time to what this device considers a master or reference clock
        calibrationOffset = millisToSet;
    }
    
    public static long timeGetCalibrationOffsetMillis(){
        return calibrationOffset;
    }
    
    public static long timeGetSystemTimeWithOffset(){
        return ( calibrationOffset + System.currentTimeMillis() );
    }

    /**
     * Gives the same result as timeGetSystemTimeWithOffset, adding the offset through its getter.
     */
    public static long timeGetCalibratedTime(){
        // this returns one time which we call "now" ... all times used locally are local time
        long currentMillisTimeOfDay = System.currentTimeMillis();
        currentMillisTimeOfDay = currentMillisTimeOfDay + UtilitiesTime.timeGetCalibrationOffsetMillis();
        return currentMillisTimeOfDay;
    }
    
    public static long timeCalculateLaunch(Context ctx){
        long calibratedTime, offsetTime, pendingCheckIn;
        calibratedTime = UtilitiesTime.timeGetCalibratedTime();
        offsetTime = calibratedTime;
        // In "starting" mode the result is always strictly after now, even when now falls exactly
        // on a boundary.
        pendingCheckIn =  UtilitiesTime.timeCalculateIntendedTime(ctx,offsetTime, "starting");
        return pendingCheckIn;
    }
    public static long timeCalculateCheckInWithOffset(Context ctx, long millisOfOffset){
        long calibratedTime, offsetTime, pendingCheckIn;
        calibratedTime = UtilitiesTime.timeGetCalibratedTime();
        // The offset is applied before rounding, so the shifted time is what gets snapped down to
        // an interval boundary.
        offsetTime = calibratedTime + millisOfOffset;
        pendingCheckIn =  UtilitiesTime.timeCalculateIntendedTime(ctx,offsetTime, "arrival");
        return pendingCheckIn;
    }

    public static void updateLastUserPress() {
        ActivityMain.gLastUserPress = System.currentTimeMillis();  // remember time of last user press
    }
    
    public static long secondsSinceLastUserPress() {
        // A stored value of 0 means no press has been recorded, and gives 0. Otherwise integer
        // division truncates, so 1999 ms counts as 1 second.
        return (0 == ActivityMain.gLastUserPress) ? 0 : (System.currentTimeMillis() - ActivityMain.gLastUserPress) / 1000;
    }
    
    public static long timeCalculateIntendedTime(Context ctx, long currentMillisTimeOfDay, String clockMode) {
        // separate method, so it can also serve an arbitrary check-in with offset
        long intendedTime;
        // Boundaries are whole multiples of the interval counted from the epoch. An interval of 0
        // makes the modulo in "arrival" and "starting" throw ArithmeticException.
        long currentIntervalInMilliseconds = 1000 * UtilitiesMisc.getCarIntervalInt(ctx);
        if (clockMode.contentEquals("instant")) {
            intendedTime = currentMillisTimeOfDay;
        } else if (clockMode.contentEquals("arrival")) {
            // With a 60-second interval and a time of 125,500 ms, this gives 120,000; "starting"
            // then adds 60,000 to give 180,000.
            intendedTime = currentMillisTimeOfDay - (currentMillisTimeOfDay % currentIntervalInMilliseconds);
        } else if (clockMode.contentEquals("starting")) {
            intendedTime = currentMillisTimeOfDay - (currentMillisTimeOfDay % currentIntervalInMilliseconds);
            intendedTime += currentIntervalInMilliseconds;
        } else {
            intendedTime = currentMillisTimeOfDay; // can't think of much else to do here
        }
        return intendedTime;
    }

    public static void timeRecordCurrentTime(Context ctx, String clockMode) {
        long currentMillisTimeOfDay = timeGetCalibratedTime();
        // The milliseconds past the whole second; for example, 125,500 gives 500.
        long deltaMillisBackToIntegerSecond = (currentMillisTimeOfDay % 1000L);
        long intendedTime = timeCalculateIntendedTime(ctx, currentMillisTimeOfDay, clockMode);
        DBAdapter db = new DBAdapter(ctx);
        String currentLat = String.valueOf(ServiceGpsListener.getLat());
        String currentLon = String.valueOf(ServiceGpsListener.getLon());
        // queue this trigger into the DB:
        db.open();
        // Location is stored as "lat,lon" text, and the current location abbreviation is read at
        // the time of the insert.
        db.insertRecord(
                currentMillisTimeOfDay,
                deltaMillisBackToIntegerSecond,
                intendedTime,
                ActivityLocation.getLocationAbbreviation(),
                currentLat + "," + currentLon,
                clockMode);
        db.close();
        // The split count rises only after the row is inserted and the database is closed.
        UtilitiesMisc.incrementTotalSplits(ctx);

        Log.d(TAG, "TIMEUTIL: record complete");
    }

    // same as above, but with delta
    public static void timeRecordCurrentTimeWithDelta(Context ctx, String clockMode, long deltaInMillis) {
        // The delta shifts the time before the sub-second part and the intended time are derived,
        // so all three stored times reflect it.
        long currentMillisTimeOfDay = timeGetCalibratedTime() + deltaInMillis;
        long deltaMillisBackToIntegerSecond = (currentMillisTimeOfDay % 1000L);
        long intendedTime = timeCalculateIntendedTime(ctx, currentMillisTimeOfDay, clockMode);
        DBAdapter db = new DBAdapter(ctx);
        String currentLat = String.valueOf(ServiceGpsListener.getLat());
        String currentLon = String.valueOf(ServiceGpsListener.getLon());
        // queue this trigger into the DB:
        db.open();
        db.insertRecord(
                currentMillisTimeOfDay,
                deltaMillisBackToIntegerSecond,
                intendedTime,
                ActivityLocation.getLocationAbbreviation(),
                currentLat + "," + currentLon,
                clockMode);
        db.close();
        UtilitiesMisc.incrementTotalSplits(ctx);

        Log.d(TAG, "TIMEUTIL: record complete");
    }

    // uptime at which the next whole (calibrated) second begins,
    // used to schedule one screen update per second
    
    public static long calculateNextScreenUpdateTime(){
        // Whole seconds of the offset don't move the tick phase, so only its sub-second part is
        // kept; Java's % keeps the sign of a negative offset.
        long SubSecondCalibrationOffsetInMillis = (calibrationOffset % 1000);
        long currentMillisUpTime    = SystemClock.uptimeMillis();
        long rawCurrentMillisTimeOfDay = System.currentTimeMillis() ;
        long currentMillisTimeOfDay = rawCurrentMillisTimeOfDay + SubSecondCalibrationOffsetInMillis;
        long deltaMillisBackToIntegerSecond = (currentMillisTimeOfDay % 1000L);
        long timeOfDayDeltaBetweenTriggerAndNow = (1000L - deltaMillisBackToIntegerSecond);  // upcoming round second
        // With an offset of 2,300 (300 kept) and a wall time of 10,800, the sum is 11,100, which
        // is 100 past a second, so the trigger is uptime + 900 + 1. The extra millisecond lands
        // just after the boundary.
        long nextTrigger = 1 + currentMillisUpTime + timeOfDayDeltaBetweenTriggerAndNow;
        return nextTrigger;
    }
    
    // build date taken from the timestamp of classes.dex in the installed apk
    public static String getBuildDate(Context parent){
        String returnString = "";
        try{
            PackageManager       pm = parent.getPackageManager();
            ApplicationInfo        ai = pm.getApplicationInfo( parent.getPackageName(), 0);
            // sourceDir is the installed package file. The zip entry's modification time stands in
            // for the build time.
            ZipFile            zf = new ZipFile( ai.sourceDir );
            ZipEntry         ze = zf.getEntry( "classes.dex" );
            long            time = ze.getTime();
            zf.close();
            // The default locale's short date-and-time format is used, and an empty string is
            // returned if either caught exception occurs.
            returnString = SimpleDateFormat.getInstance().format( new Date(time) );
        }
        catch(PackageManager.NameNotFoundException e){
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return returnString;
    }
}
