/*
 * Holds three public integer constants whose names mark them as minute thresholds.
 */
package com.selsavex.rcv4;

public class AppConstants {
    public static final int MINUTES_TILL_LOW_POWER = 10;
    public static final int MINUTES_TILL_MEDIUM_POWER = 4;
    public static final int MINUTES_TILL_SLEEP_PREVENTION_DISABLED = 20;
}
