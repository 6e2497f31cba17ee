/*
 * Runs as a started service that registers itself for GPS fixes and keeps the latest latitude and
 * longitude in static fields. Other code reads those fields through getLat and getLon without
 * binding to the service. onStartCommand sets up the registration, onLocationChanged overwrites
 * the shared coordinates, and onDestroy removes the registration. Until the first fix arrives, or
 * if registration fails, both getters return 0.0.
 */
package com.selsavex.rcv4;

import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

public class ServiceGpsListener extends Service
        implements LocationListener{

    private LocationManager locationManager;

    static final String TAG = "GOW-SGL";
    /**
     * Five minutes, 1000 * 60 * 5 = 300000 ms, the minimum time between updates requested from the
     * GPS provider; the minimum distance passed with it is 0.
     */
    static final int UPDATE_INTERVAL_IN_MILLISECONDS = 1000 * 60 * 5;

    /**
     * Static so any class in the process can read the last fix; 0.0 doubles as the no-fix value.
     */
    static double currentLon = 0.0;
    static double currentLat = 0.0;


    public static double getLat(){
        return currentLat;
    }

    public static double getLon(){
        return currentLon;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(TAG, ">>>onHandleIntent");

        // setup the gps and listeners
        try {
            // A missing location permission surfaces as the SecurityException caught below, and
            // the service keeps running without updates.
            locationManager = (LocationManager) this.getSystemService(LOCATION_SERVICE);

            // register the listener on the GPS provider
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
                    UPDATE_INTERVAL_IN_MILLISECONDS, 0, this);
        } catch(IllegalArgumentException iae) {
            Log.e(TAG, "GPS init failed with illegal argument");
            Log.e(TAG, iae.toString());
        } catch(SecurityException se) {
            Log.e(TAG, "GPS init failed with security problem");
            Log.e(TAG, se.toString());
        }
        Log.i(TAG, "<<<onHandleIntent");
        // START_STICKY asks the system to recreate the service after it is killed, which calls
        // onStartCommand again and re-registers the listener.
        return Service.START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onDestroy() {
        // Code that executes when the service is destroyed:
        Log.d(TAG, ">>>onDestroy");
        // locationManager is null when onStartCommand never ran; catching the NullPointerException
        // lets destruction finish in that case.
        try{
            locationManager.removeUpdates(this);
            locationManager = null;
        } catch (NullPointerException npe){
            // ignore nullpointer exceptions
        }
        Log.d(TAG, "<<<onDestroy");
    }


    @Override
    public void onLocationChanged(Location location) {
        Log.d(TAG, ">>>onLocationChanged");
        // Latitude and longitude are written one after the other, each replacing the value from
        // the previous fix.
        currentLat = location.getLatitude();
        currentLon = location.getLongitude();
        Log.d(TAG,"Lat: " + String.valueOf(currentLat));
        Log.d(TAG,"Lon: " + String.valueOf(currentLon));
        Log.d(TAG, "<<<onLocationChanged");

    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {

    }
}
