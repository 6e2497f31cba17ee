/*
 * Stores split-time records in a SQLite database and serves them through content URIs, either for
 * the whole splits table or for one row picked by a numeric id. onCreate opens the database once
 * through the nested helper, which creates the splits and racers tables, or drops and recreates
 * them when the version changes. Every later call uses that single db field. insert, update and
 * delete write the splits table and then notify observers. query returns a fixed set of formatted
 * columns, newest first, on a cursor that watches the request URI, so lists refresh after writes.
 */
package com.selsavex.rcv4;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

/* Content provider for the split times, accessed by clients through a ContentResolver.
 */

/* Split list is sorted in decreasing order (most recent splits are listed first).
 */
public class ProviderSplits extends ContentProvider {

    /**
     * One handle, opened in onCreate and shared by insert, query, update and delete; it holds
     * Java's default null until onCreate assigns it.
     */
    private SQLiteDatabase db;
    static final String TAG = "NRS-Clock";

    // persistent database
    private static final String DB_TABLE_SPLITS = "splits";
    private static final String DB_TABLE_RACERS = "racers";
    /**
     * Raising this number makes the helper's onUpgrade run on the next open, which drops both
     * tables and every stored split and racer.
     */
    private static final int DATABASE_VERSION = 5;
    private static final String DATABASE_NAME = "TimeLogDB";
    /**
     * These column names must match the ProviderSplitsDefinitions.Splits constants that query
     * builds its SQL from; "if not exists" lets the statement run against a file that already
     * holds the table without failing.
     */
    private static final String SPLITS_TABLE_CREATE =
            "create table if not exists splits ( "
                    + "_id INTEGER primary key autoincrement, "
                    + " timeraw INTEGER, "
                    + " timerawmillis INTEGER, "
                    + " timeintended INTEGER, "
                    + " controlabbreviation TEXT, "
                    + " gpslocation TEXT, "
                    + " racenumber TEXT, "
                    + " clockmode TEXT, "
                    + " usernote TEXT, "
                    + " flagdeleted INTEGER, "
                    + " flagflagged INTEGER, "
                    + " flaguploaded INTEGER"
                    + ");";
    private static final String RACERS_TABLE_CREATE =
            "create table if not exists racers ( "
                    + "_id INTEGER primary key autoincrement, "
                    + " racenumber TEXT, "
                    + " racername1 TEXT, "
                    + " racername2 TEXT, "
                    + " year TEXT, "
                    + " make TEXT, "
                    + " model TEXT, "
                    + " color TEXT"
                    + ");";

    /**
     * Used only by the provider's onCreate; SQLiteOpenHelper calls onCreate when the database file
     * is new and onUpgrade when the stored version is lower than DATABASE_VERSION.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(Context context){
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            Log.d(TAG, "PS DBHelper >>> onCreate");
            try {
                db.execSQL(SPLITS_TABLE_CREATE);
                db.execSQL(RACERS_TABLE_CREATE);
            } catch (SQLException e) {
                e.printStackTrace();
            }
            Log.d(TAG, "PS DBHelper <<< onC reate");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Log.d(TAG, "DB: Upgrading database from version " + oldVersion
                    + " to " + newVersion + ", which will destroy all old data");
            // Upgrades keep no data: both tables are dropped, then onCreate rebuilds them empty
            // with the current schema, so any jump, such as 4 to 5, goes straight to the new
            // layout.
            db.execSQL("DROP TABLE IF EXISTS splits");
            db.execSQL("DROP TABLE IF EXISTS racers");
            onCreate(db);

        }
    }   // ---end of DatabaseHelper class


    @Override
    public boolean onCreate() {
        Log.d(TAG, "PS >>> onCreate");
        Context context = getContext();
        DatabaseHelper dbHelper = new DatabaseHelper(context);

        // getWritableDatabase is the call that triggers the helper's onCreate or onUpgrade, so the
        // schema exists before any other provider method runs; returning false tells the platform
        // the provider failed to start.
        db = dbHelper.getWritableDatabase();
        boolean returnValue = true;
        if (db == null) {
            returnValue = false;
            Log.d(TAG, "db instance failure");
        } else {
            returnValue = true;
            Log.d(TAG, "db instance is good");
        }
        Log.d(TAG, "PS <<< onCreate");
        return returnValue;
    }

    /* Provider definitions:
    String _ID: The primary key stored in the column id in database

    Providers need to map Uri and Mime types. This is done in the static block in
    the provider code with a UriMatcher:

    UriMatcher.addUri(authority, path, code);
     */

    //The primary key stored in the column id in database
    static final String _ID = "_id";
    /**
     * Same value as _ID; both name the autoincrement primary key of the splits table.
     */
    public static final String KEY_ROWID = "_id";


    // Integer constants for distinguishing URIs: (multiple, single)
    static final int SPLITS = 10;
    static final int SPLIT_ID = 11;

    /* Content URIs combine the provider authority name, the table name and optionally the record ID
     */
    static final UriMatcher uriMatcher;
    static {
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI(ProviderSplitsDefinitions.PROVIDER_NAME, "splits", SPLITS);
        uriMatcher.addURI(ProviderSplitsDefinitions.PROVIDER_NAME, "splits/#", SPLIT_ID);
    }

    /* MIME types:
    multiple rows: vnd.android.cursor.dir/...
    a single row: vnd.android.cursor.item/...
     */

    @Override
    public String getType(Uri uri) {
        // Row sets map to the dir MIME type and single rows to the item type; any other URI is
        // rejected with IllegalArgumentException.
        switch (uriMatcher.match(uri)) {
            /**
             * Get all splits records
             */
            case SPLITS:
                return "vnd.android.cursor.dir/vnd.rallyclock.split";
            /**
             * Get a particular record
             */
            case SPLIT_ID:
                return "vnd.android.cursor.item/vnd.rallyclock.split";
            default:
                throw new IllegalArgumentException("Unsupported URI: " + uri);
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues initialValues) {
        Log.d(TAG, "PS >>> insert");
        // The row goes into the splits table whatever the URI; SQLiteDatabase.insert returns -1 on
        // failure, and the rowID > 0 test turns that into an SQLException instead of a URI.
        long rowID = db.insert(DB_TABLE_SPLITS, "", initialValues);
        if ( rowID > 0) {
            // Observers are notified on the new row's URI, such as .../splits/7; cursors
            // registered on .../splits also receive it, because cursor notification URIs cover
            // descendants.
            Uri _uri = ContentUris.withAppendedId(ProviderSplitsDefinitions.CONTENT_URI, rowID);
            getContext().getContentResolver().notifyChange(_uri, null);
            Log.d(TAG, "PS <<< insert");
            return _uri;
        } else {
            throw new SQLException("Failed to add a record into " + uri);
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String whereClause,
                        String[] whereArgs, String sortOrder) {
        Log.d(TAG, "PS >>> query");

        String where;
        switch (uriMatcher.match(uri)) {
            case SPLITS:
                where = "";
                break;
            case SPLIT_ID:  // restrict the result to the record ID from the URI
                where = " WHERE " + _ID + "=" + uri.getPathSegments().get(1);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        /*
        The query formats the intended time as time of day and milliseconds
        and returns the most recent splits first.
         */
        String underlyingQuery;
        // Intended time is in epoch milliseconds. For 3723456, integer division gives 3723
        // seconds, which strftime renders as 01:02:03 in UTC before the localtime shift. 3723456 %
        // 1000 = 456 is padded with '000' and cut to its last three characters, giving '.456'; a
        // remainder of 7 becomes '0007' and then '.007'.
        underlyingQuery = "SELECT "
                + " " + _ID + ", "
                + ProviderSplitsDefinitions.Splits.COLUMN_RACENUMBER + ", "
                + "strftime('%H:%M:%S'," + ProviderSplitsDefinitions.Splits.COLUMN_TIMEINTENDED + "/1000,'unixepoch','localtime') "
                + " AS formatedintendedtimeofday,"
                + " '.'||substr('000' || CAST(("+ ProviderSplitsDefinitions.Splits.COLUMN_TIMEINTENDED + "%1000) AS TEXT),-3,3) as formattedintendedmillis,  "
                + ProviderSplitsDefinitions.Splits.COLUMN_CLOCKMODE + ", "
                + ProviderSplitsDefinitions.Splits.COLUMN_CONTROLABBREVIATION + " "
                + " FROM " + DB_TABLE_SPLITS + where
                + " ORDER BY " + _ID + " DESC";
        UtilitiesMisc.dumpSqlQuery("DB:", underlyingQuery);
        Cursor c;
        // No bind arguments are passed because the only variable part of the SQL is the id, which
        // the matcher has already restricted to digits.
        c = db.rawQuery(underlyingQuery, null);
        // Ties the cursor to the request URI, so the notifyChange calls in insert, update and
        // delete mark it for requery.
        c.setNotificationUri(getContext().getContentResolver(), uri);
        Log.d(TAG, "PS <<< query");
        return c;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        Log.d(TAG, "PS >>> update");

        int count;
        switch (uriMatcher.match(uri)) {
            case SPLITS:
                // For the table URI the caller's selection goes through unchanged; a null
                // selection updates every row.
                count = db.update(DB_TABLE_SPLITS, values, selection, selectionArgs);
                break;
            case SPLIT_ID:
                // The id condition is always applied and the caller's selection is ANDed inside
                // parentheses. For example, splits/7 with "flagdeleted=0" gives "_id = 7 AND
                // (flagdeleted=0)", so an OR in the selection cannot widen the match.
                count = db.update(DB_TABLE_SPLITS, values,
                        _ID + " = " + uri.getPathSegments().get(1) +
                                (!TextUtils.isEmpty(selection) ? " AND ("
                                        + selection + ')' : ""), selectionArgs);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri );
        }
        // notify observers of the content change:
        getContext().getContentResolver().notifyChange(uri, null);
        Log.d(TAG, "PS <<< update");
        // Returns the number of rows changed; observers are notified even when it is zero.
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        Log.d(TAG, "PS >>> delete");
        int count;
        switch (uriMatcher.match(uri)){
            case SPLITS:
                // A null selection deletes every split row.
                count = db.delete(DB_TABLE_SPLITS, selection, selectionArgs);
                break;
            // uri.getPathSegments(): returns the split ID of the URI.
            case SPLIT_ID:
                String id = uri.getPathSegments().get(1);
                // Builds the where clause the same way as update, so a selection can only narrow
                // the single-row delete.
                count = db.delete(DB_TABLE_SPLITS, _ID +  " = " + id +
                        (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : ""), selectionArgs);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri );
        }
        // notify observers of the content change:
        getContext().getContentResolver().notifyChange(uri, null);
        Log.d(TAG, "PS <<< delete");
        return count;
    }

}
