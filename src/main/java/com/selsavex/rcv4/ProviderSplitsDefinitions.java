/*
 * Collects the authority, URIs, permission names and column names that clients and ProviderSplits
 * share, so both sides build the same content URIs and column references. PROVIDER_NAME and
 * AUTHORITY hold the same string, and both CONTENT_URI fields resolve to the same splits path
 * under it.
 */
package com.selsavex.rcv4;

import android.net.Uri;
import android.provider.BaseColumns;

/* With these values you can access the content provider through ContentResolver.query
on CONTENT_URI, passing projection, selection, selectionArgs and sortOrder.
 */

public class ProviderSplitsDefinitions {

    /* Constants describing the content provider
    */
    public static final String AUTHORITY = "com.selsavex.rcv4.ProviderSplits";
    static final String PROVIDER_NAME = "com.selsavex.rcv4.ProviderSplits";
    static final String URL = "content://" + PROVIDER_NAME + "/splits";
    /**
     * Parsed once when the class loads; insert appends new row ids to this base to form single-row
     * URIs.
     */
    static final Uri CONTENT_URI = Uri.parse(URL);

    /**
     * Implementing BaseColumns brings in _ID as "_id", the primary-key name the provider's table
     * and queries use.
     */
    public static final class Splits implements BaseColumns {

        public static final String TABLE_NAME = "splits";

        public static final String PERMISSION_READ  =
                "com.selsavex.rcv4.provider.ProviderSplits.permission.READ_CONNECTIONS";
        public static final String PERMISSION_WRITE =
                "com.selsavex.rcv4.provider.ProviderSplits.permission.WRITE_CONNECTIONS";


        public static final Uri CONTENT_URI =
                Uri.parse("content://" + AUTHORITY + "/" + TABLE_NAME);

        public static final String COLUMN_ID = "id";
        /**
         * These strings must match the columns in the provider's CREATE TABLE text, since queries
         * and ContentValues keys use them as given.
         */
        public static final String COLUMN_TIMERAW = "timeraw";
        public static final String COLUMN_TIMERAWMILLIS = "timerawmillis";
        public static final String COLUMN_TIMEINTENDED = "timeintended";
        public static final String COLUMN_CONTROLABBREVIATION = "controlabbreviation";
        public static final String COLUMN_RACENUMBER = "racenumber";
        public static final String COLUMN_CLOCKMODE = "clockmode";
        public static final String COLUMN_USERNOTE = "usernote";
        public static final String COLUMN_FLAGDELETED = "flagdeleted";
        public static final String COLUMN_FLAGFLAGGED = "flagflagged";
        public static final String COLUMN_FLAGUPLOADED = "flaguploaded";

    }

}
