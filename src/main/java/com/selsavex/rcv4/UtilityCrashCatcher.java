/*
 * Builds a plain-text crash report from an uncaught throwable (app info, device properties,
 * message, stack trace and direct cause), logs it and writes it to a private internal file, then
 * hands the throwable on to the handler that was default when this object was created. On a later
 * run, CheckForPreviousCrash reads that file back. If the file has at least one line and some
 * activity accepts message/rfc822 sends, it opens a chooser with a prefilled email and deletes the
 * file. The file name constant is the only link between the crashing run and the reporting run.
 */
package com.selsavex.rcv4;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.List;

// Catches crashes, stores a report and offers to email it on the next run
//

public class UtilityCrashCatcher implements Thread.UncaughtExceptionHandler 
{
    /**
     * Whatever handler was the thread default at construction. The object must therefore be
     * created before it is registered as the default, or it would capture itself here.
     */
    private Thread.UncaughtExceptionHandler defaultUEH;
    /**
     * Supplies the application context for app info and opens the private output file.
     */
    private Activity app = null;
    
    static final String TAG = "UTIL-CRASH"; 
    static final String CrashLogFileName = "stacktrace.txt";    
    /**
     * Used both as the email recipient and inside the body text.
     */
    static final String developerEmailAddress = "crashreports@devteam.example";
 
    public UtilityCrashCatcher(Activity app) 
    {
        Log.d(TAG, "Crash Logging Enabled");
        this.defaultUEH = Thread.getDefaultUncaughtExceptionHandler();
        this.app = app;
    }
 
    /**
     * Builds the report section by section, each closed by a dashed line, logs it, writes it to
     * the file, and only then forwards to the captured handler.
     */
    public void uncaughtException(Thread t, Throwable e) 
    {
        String newline = "\n";
        Log.d(TAG, "XXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXX");
        Log.d(TAG, "XXXXXXXXXX---CRASH---XXXXXXXXXXXXXXXXXXXX");
        Log.d(TAG, "XXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXX");

        StackTraceElement[] arr = e.getStackTrace();
        String report = "";
        report += "--------- App Info ------------" + newline;
        report += "App Name: " + UtilitiesApkInfo.getApkAppName(app.getApplicationContext()) + newline;
        report += "App Package: " + UtilitiesApkInfo.getApkPackageName(app.getApplicationContext()) + newline;
        report += "App Version Description: " + UtilitiesApkInfo.getApkVersionName(app.getApplicationContext()) + newline;
        report += "App Version Integer: " + String.valueOf(UtilitiesApkInfo.getApkVersionCode(app.getApplicationContext())) + newline;
        report += "-------------------------------" + newline + newline + newline;        

        report += "--------- Device Info ---------" + newline;
        // If reading a property throws, the lines already appended stay and "Unavailable" follows.
        // For example, a failure on MODEL leaves the Brand and Manufacturer lines in place.
        try
        {
            report += "OS Version: " + System.getProperty("os.version") + newline;
            report += "OS API Level: " + String.valueOf(android.os.Build.VERSION.SDK_INT) + newline;
            report += "Brand: " + android.os.Build.BRAND + newline;
            report += "Manufacturer: " +  android.os.Build.MANUFACTURER + newline;
            report += "Model: " +  android.os.Build.MODEL + newline;
            report += "Device: " + android.os.Build.DEVICE + newline;
            report += "Product: " + android.os.Build.PRODUCT + newline;
            report += "Hardware: " + android.os.Build.HARDWARE + newline;
            report += "ROM Build Version: " + android.os.Build.DISPLAY + newline;
        }
        catch (Exception ex)
        {
            report += "Unavailable" + newline;
        }
        report += "-------------------------------" + newline + newline + newline;        
        
        
report += "--------- Crash Message -------" + newline;
        report += e.toString() + newline;
        report += "-------------------------------" + newline + newline + newline;
        
report += "--------- Stack trace ---------" + newline;

        for (int i = 0; i < arr.length; i++) 
        {
            report += "    " + arr[i].toString() + newline;
        }
        report += "-------------------------------"+ newline + newline + newline;
        
        
report += "--------- Cause ---------------" + newline;

        
        // Only one level of cause is reported; the cause's own cause is not followed. With no
        // cause, the section is just its header and closing line.
        Throwable cause = e.getCause();

        if(cause != null) 
        {
            report += cause.toString() + newline + newline;
            arr = cause.getStackTrace();
            for (int i = 0; i < arr.length; i++) 
            {
                report += "    " + arr[i].toString() + newline;
            }
        }

report += "-------------------------------" + newline + newline;
        Log.d(TAG, report);


        FileOutputStream trace;
        try 
        {
            // MODE_PRIVATE replaces any existing file, so only the most recent crash report
            // survives until it is mailed.
            trace = app.openFileOutput(CrashLogFileName, Context.MODE_PRIVATE);
            // The string is encoded with the platform default charset.
            trace.write(report.getBytes());
            trace.close();            
        } 
        catch (IOException ioe) 
        {
            Log.d(TAG, "IO Exception. Dang it."); 
        }
        
        Log.d(TAG, "XXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXX"); 
        Log.d(TAG, "XXXXXXXXX---Logging complete---XXXXXXXXXX"); 
        Log.d(TAG, "XXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXX"); 


        // Forwarding last keeps the platform's normal crash handling while still letting the file
        // be written first.
        defaultUEH.uncaughtException(t, e);

    }
    
    /**
     * Reads the saved report line by line, counting lines, and offers it by email only when at
     * least one line was read.
     */
    static public void CheckForPreviousCrash(Context ctx)
    {
        Log.d(TAG, "~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~");
        Log.d(TAG, "Checking for previous crash log at " + ctx.getFilesDir());

        String[] arrayOfFileNames;
        
        arrayOfFileNames = ctx.fileList();
        for (String filename: arrayOfFileNames )
        {
            Log.d(TAG, "Internal File " + filename);
        }
 
        String currentLine;
        String trace = "";
        String newline = "\n";
        int lineCount = 0;
        
        // A missing file simply means no earlier crash, and lineCount stays 0. An IOException
        // partway through keeps the lines already read, which are still offered.
        try
        {
            // Open the file
            BufferedReader reader = new BufferedReader( new InputStreamReader(ctx.openFileInput(CrashLogFileName)));
        
            // Read it line by line
            while((currentLine = reader.readLine()) != null) 
            {
                trace += currentLine + newline;
                lineCount ++;
            }         
            reader.close();
        }
        catch (FileNotFoundException fnfe)
        {
            
        }
        catch (IOException ioe)
        {
            
        }
        Log.d(TAG, "Previous crash log size: " + String.valueOf(lineCount) + " lines");
        
        // An empty file also counts as zero lines, so no prompt appears and the file is left in
        // place.
        if (lineCount > 0)
        {
            Log.d(TAG, "Create popup for emailing log");
            
            String emailSubject = "App Crash Report: " + UtilitiesApkInfo.getApkAppName(ctx);
            String emailBody = "Mail this to report to " + developerEmailAddress + newline + newline
                    + trace + newline;

            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            // This is the same type isMailClientPresent queries for, so the check matches what the
            // chooser will list.
            sendIntent.setType("message/rfc822" );
            sendIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] {developerEmailAddress });         
            sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, emailBody);            
            sendIntent.putExtra(Intent.EXTRA_SUBJECT,emailSubject);

            // The file is deleted only after the chooser is launched. Without a mail client the
            // file stays, and the Toast reappears on each later check until email is set up.
            if (isMailClientPresent(ctx))
            {
                ctx.startActivity(Intent.createChooser(sendIntent, "Crash file detected from previous run. Please email the log to us! Select your email app below. You'll be able to preview everything that's sent to ensure there's no private data included."));
                ctx.deleteFile(CrashLogFileName);
            }
            else
            {
                Toast.makeText(ctx, "Please set up email to send in the crash report", Toast.LENGTH_LONG).show();
            }  
        }
    }
    
    /**
     * Asks the PackageManager for activities that resolve an ACTION_SEND intent of type
     * message/rfc822, and returns true when that list is non-empty.
     */
    static public boolean isMailClientPresent(Context ctx)
    {
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("message/rfc822" );

        PackageManager packageManager = ctx.getPackageManager();

        List<ResolveInfo> mAppList = packageManager.queryIntentActivities(sendIntent, 0);
        return (mAppList.size() != 0);
    }

}
