package com.selsavex.rcv4;

/**
 * Build constants that an Android build would generate.
 */
public final class BuildConfig {
    public static final String APPLICATION_ID = "com.selsavex.rcv4";
}
