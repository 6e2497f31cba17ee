package com.selsavex.rcv4;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

/** -----------------------------------------------------------------------------------------------------------------
 * Database Worker Bee.  Queries and Updates against SQLite Data Store.
 */
public class DBAdapter {

    static final String TAG = "NRS-DB";

    // The index (key) column name for use in where clauses.
    public static final String KEY_ROWID = "_id";

    // Base Split Table
    private static final String DB_TABLE_SPLITS = "splits";

    // Legacy Racers Table (not used)
    private static final String DB_TABLE_RACERS = "racers";

    // Database Parameters: Reset to Wipe out and Recreate Tables
    private static final String DATABASE_NAME = "TimeLogDB";
    /**
     * Raising this number makes onUpgrade drop and recreate both tables, erasing all stored
     * splits.
     */
    private static final int DATABASE_VERSION = 5;

    // SQLite commands to create database tables
    private static final String SPLITS_TABLE_CREATE =
            "create table if not exists splits ( _id INTEGER primary key autoincrement, "
                    + " timeraw INTEGER, timerawmillis INTEGER, timeintended INTEGER, controlabbreviation TEXT, "
                    + " gpslocation TEXT, racenumber TEXT, clockmode TEXT, usernote TEXT, flagdeleted INTEGER, flagflagged INTEGER, flaguploaded INTEGER);";

    /**
     * Created and dropped alongside splits, so a version change clears both.
     */
    private static final String RACERS_TABLE_CREATE =
            "create table if not exists racers ( _id INTEGER primary key autoincrement, "
                    + " racenumber TEXT, racername1 TEXT, "
                    + " racername2 TEXT, "
                    + " year TEXT, make TEXT, model TEXT, color TEXT);";

    private final Context context;

    // Actual Database
    private DatabaseHelper DBHelper;
    private SQLiteDatabase db;


    /**
     * Constructor - takes the context to allow the db to open or create
     * @param ctx the Context within which to work
     */
    public DBAdapter(Context ctx)
    {
        // Kept so the update methods can send broadcasts.
        this.context = ctx;
        DBHelper = new DatabaseHelper(context);
    }
    
    
    /** ---------------------------------------------------------------------------------------------------------------
     * Opens a writable connection to the timepoint database.
     * @return the instance of DBAdapter
     * @throws SQLException if the database could be neither opened or created
     */
    public DBAdapter open() throws SQLException {
        // Every query and update uses db, so open must be called before any of them.
        db = DBHelper.getWritableDatabase();
        return this;
    }
    
    /**
     * Standard destructor: close the database connection
     */
    public void close() {
        // Closes the helper's connection. Call open again before further use.
        DBHelper.close();
    }


    /**
     * ------------------------------------------------------------------------------------------------------------
     * Method: insertRecord
     * new row in the table
     */
    public long insertRecord(long timeraw, long timerawmillis, long timeintended,
                         String controlabbreviation, String gpslocation, String clockmode) {

        // racenumber, usernote, flagflagged and flagdeleted are left NULL. A NULL race number
        // counts as unnumbered.
        ContentValues initialValues = new ContentValues();

        // This system provides this called value based on system time
        initialValues.put("timeraw", timeraw);

        // Additional info that is stashed along with raw time
        initialValues.put("timerawmillis", timerawmillis);
        initialValues.put("timeintended", timeintended);
        initialValues.put("controlabbreviation", controlabbreviation);
        initialValues.put("gpslocation", gpslocation);
        initialValues.put("clockmode", clockmode);

        // Row is not uploaded
        initialValues.put("flaguploaded", 0);

        // insert returns the new row id, or -1 if the insert fails. The broadcast below is sent
        // either way.
        long operationResult = db.insert(DB_TABLE_SPLITS, null, initialValues);

        //----------------------------------------------------------------------------------------------
        // Now broadcast an intent inidicating the database has been updated
        Intent intent = new Intent();
        // The same action is sent after race number and intended-time changes, so listeners
        // refresh on any of these edits.
        intent.setAction("com.selsavex.rcv4.NEW_SPLIT");
        context.sendBroadcast(intent);
        Log.v(TAG, "DB: INSERT Complete & Intent Sent+++");
        //----------------------------------------------------------------------------------------------

        // Return to caller
        return operationResult;
    }


    /**
     * -------------------------------------------------------------------------------------------------------------
     * Method: getSplitsForListView
     * ---------------------
     * Returns a Cursor over all splits, newest first, with the intended time formatted as HH:MM:SS
     * and its milliseconds as a separate ".mmm" column.
     * @return Cursor over _id, racenumber, timeintended, millisofintended and clockmode
     */
    public Cursor getSplitsForListView() {

        String selectstatement;

        selectstatement
            = "SELECT  " + KEY_ROWID + ", racenumber, "
                + "strftime('%H:%M:%S',timeintended/1000,'unixepoch','localtime')  AS timeintended, "
            + "'.'"
            +"||substr('000' || CAST((timeintended%1000) AS TEXT),-3,3) as millisofintended, "
            + " clockmode FROM " + DB_TABLE_SPLITS
            + " ORDER BY " + KEY_ROWID + " DESC";

        UtilitiesMisc.dumpSqlQuery("DB:", selectstatement);

        //---------------------------------------------------------------------------------------------
        // return a cursor over the selected fields of all records from newest to oldest
        Cursor c = db.rawQuery(selectstatement, null);
        Log.d(TAG, "DB: query complete");
        return c;
    }
    
    
    /**
     * This returns an SQL Cursor over all entries not yet uploaded
     */
    public Cursor getAllRawRecords() {

        String selectstatement;
        selectstatement
                = "SELECT  " + KEY_ROWID + ", timeraw, "
                + " timerawmillis, timeintended, "
                + " controlabbreviation, gpslocation, racenumber, flagflagged, "
                + " clockmode, "
                + " usernote "
                + " FROM " + DB_TABLE_SPLITS  + " WHERE flaguploaded <> 1" ;

        UtilitiesMisc.dumpSqlQuery("DB:", selectstatement);
        Cursor c = db.rawQuery(selectstatement, null);
        Log.d(TAG, "DB: query complete");
        return c;
    }

    
    /**
     * This returns the id of the latest split present in database, or 0 if there is none
     */
    public long getLastRecordID() {
        // Autoincrement ids start at 1, so 0 stands for an empty table.
        long retVal = 0;

        // The highest id is the most recent insert, since autoincrement ids only increase.
        String selectstatement = "SELECT  " + KEY_ROWID + " FROM " + DB_TABLE_SPLITS
                + " ORDER BY " + KEY_ROWID + " DESC LIMIT 1";

        UtilitiesMisc.dumpSqlQuery("DB:", selectstatement);
        Cursor c = db.rawQuery(selectstatement, null);

        if (c.moveToFirst()){
            // getInt narrows the id to int before it is widened back to long.
            retVal = c.getInt(c.getColumnIndex(KEY_ROWID));
            Log.v(TAG, "DB: latestRowID=" + String.valueOf(retVal));
        }else { //no rows in db
            Log.v(TAG,"DB: no rows found");
        }
        c.close();
        return retVal;
    }

    
    /**
     * returns cursor with latest short values (hr:mm:ss)
     */
    public Cursor getLatestSplit() {
        Cursor retVal = null;
        long latestSplitId = getLastRecordID();
        // Callers get null rather than an empty cursor when there are no splits.
        if (latestSplitId > 0) {
            retVal = getRecord(latestSplitId);
        }
        return retVal;
    }

    /**
     * returns cursor with latest long values (epoch in ms)
     */
    public Cursor getLatestSplitRaw() {
        Cursor retVal = null;
        long latestSplitId = getLastRecordID();
        if (latestSplitId > 0) {
            retVal = getRawRecord(latestSplitId);
        }
        return retVal;
    }

    
    /**
     * Returns race number and formatted intended time of the three most recent splits
     */
    public Cursor getLastFewSplits() {
        Log.d(TAG, "DB: looking up recent splits");
        String selectstatement;
        // The three highest ids, newest first. Only the HH:MM:SS part of the time is returned.
        selectstatement = "SELECT "
                + " racenumber, strftime('%H:%M:%S',timeintended/1000,'unixepoch','localtime')  AS timeintended"
                + " FROM " + DB_TABLE_SPLITS
                + " ORDER BY " + KEY_ROWID + " DESC "
                + " LIMIT 3";

        UtilitiesMisc.dumpSqlQuery("DB:", selectstatement);
        Cursor cursor = db.rawQuery(selectstatement, null);
        Log.v(TAG, "DB: query complete");
        return cursor;
    }

    
    /**
     * Return a Cursor positioned at the desired record, with times in short format
     *
     */
    public Cursor getRecord(long rowId) throws SQLException
    {
        Log.d(TAG, "DB: looking up one record");

        String dbidstr = String.valueOf(rowId);
        Log.d(TAG, "DB: dbid =  " + dbidstr);

        String selectstatement;
        selectstatement
                = "SELECT "
                + " strftime('%H:%M:%S',timeraw/1000,'unixepoch','localtime')  AS timeraw"
                + ", strftime('%H:%M:%S',timeintended/1000,'unixepoch','localtime')  AS timeintended"
                + ", '.'||substr('000' || CAST(timerawmillis AS TEXT),-3,3) as timerawmillis"
                + ", '.'||substr('000' || CAST((timeintended%1000) AS TEXT),-3,3) as timeintendedmillis"
                + ", racenumber, clockmode FROM " + DB_TABLE_SPLITS
                + " WHERE " + KEY_ROWID + "  = " + dbidstr ;

        UtilitiesMisc.dumpSqlQuery("DB:", selectstatement);
        Cursor cursor = db.rawQuery(selectstatement, null);
        Log.v(TAG, "DB: query complete");

        // Check to see if anything was returned
        if (cursor != null) {
            // The result of moveToFirst isn't checked. When no row has this id the cursor is
            // empty, and callers must check its count before reading.
            cursor.moveToFirst();
            Log.v(TAG, "DB: found a record");
        } else {
            Log.v(TAG, "DB: found nothing");
        }
        return cursor;
    }


    /**
     * getRawRecord
     * -------------
     * NO short format
     *
     */
    public Cursor getRawRecord(long rowId) throws SQLException
    {
        Log.v(TAG, "DB: looking up one record");

        String dbidstr = String.valueOf(rowId);
        Log.v(TAG, "DB: dbid =  " + dbidstr);

        String selectstatement;
        selectstatement
                = "SELECT "
                + " timeraw, timerawmillis, "
                + " timeintended, racenumber, clockmode FROM " + DB_TABLE_SPLITS
                + " WHERE " + KEY_ROWID + "  = " + dbidstr ;

        UtilitiesMisc.dumpSqlQuery("DB:", selectstatement);
        Cursor cursor = db.rawQuery(selectstatement, null);
        Log.d(TAG, "DB: query complete");

        // Check to see if anything was returned
        if (cursor != null) {
            // Same rule as getRecord: an unknown id yields an empty cursor.
            cursor.moveToFirst();
            Log.v(TAG, "DB: found a record");
        } else {
            Log.v(TAG, "DB: found nothing");
        }

        // Return to caller
        return cursor;
    }


    /**
     * we just set the upload flag for every record in the table
     *
     */
    public void markAllUploaded() {
    // problem: are we using transctions -- where are exceptions or errors handled???
        Log.v(TAG, "DB: marking all uploaded");
        // The text '1' is stored as integer 1 under the column's INTEGER affinity, so the
        // "flaguploaded <> 1" filters treat these rows as uploaded.
        String selectstatement = " UPDATE " + DB_TABLE_SPLITS + " SET flaguploaded ='1'";
        UtilitiesMisc.dumpSqlQuery("DB:", selectstatement);
        db.execSQL(selectstatement);
        Log.v(TAG, "DB: marking complete");
    }
    
    
    /**
     * Method: updateLatestRaceNumber
     * -----------------
     * Sets the race number of the most recent split
     *
     */
    public boolean updateLatestRaceNumber(String racenumber) {

        // Get rowid of the latest split
        long latestRowId = getLastRecordID();

        // Now update it with the racenumber
        return updateRaceNumber(String.valueOf(latestRowId), racenumber);
    }


    /**
     * Sets the race number of one split and notifies listeners of the change
     * @param rowId id of the row to update
     * @param racenumber the racer number to assign to this row
     * @return true if the row was updated, or false if the update failed
     */
    public boolean updateRaceNumber(String rowId, String racenumber)
    {
        ContentValues args = new ContentValues();
        args.put("racenumber", racenumber);
        // update returns the number of rows changed. An id with no row gives 0 and so false, but
        // the broadcast below is still sent.
        boolean retVal = (db.update(DB_TABLE_SPLITS, args, KEY_ROWID + "=?", new String[] { rowId }) > 0);


        //----------------------------------------------------------------------------------------------
        // Now broadcast an intent inidicating the database has been updated
        Intent intent = new Intent();
        intent.setAction("com.selsavex.rcv4.NEW_SPLIT");
        context.sendBroadcast(intent);
        Log.d(TAG, "DB2: INSERT Complete & Intent Sent+++");
        //----------------------------------------------------------------------------------------------

        return retVal;
    }
    
    
    /**
     * Method: updateIntendedTime
     * --------------------------
     * Shifts the intended time of a split by a number of seconds.
     * direction + increases the time; - decreases the time
     *
     * @param rowId id of the row to update
     * @param direction 1 if up, -1 if down
     * @param amount number of seconds up or down
     * @return true if the row was updated, or false if the update failed
     */
    public boolean updateIntendedTime(String rowId, int direction, int amount)
    {
        Log.d(TAG, "DB: updateIntendedTime - start ");

        // We must first get the existing intended time of interest
        String selectstatement;
        selectstatement
                = "SELECT "
                + " timeintended FROM " + DB_TABLE_SPLITS
                + " WHERE " + KEY_ROWID + " =?";

        UtilitiesMisc.dumpSqlQuery("DB:", selectstatement);
        Cursor c = db.rawQuery(selectstatement, new String[] { rowId });

        // The row must exist. With no match the cursor is empty and reading the column throws.
        c.moveToFirst();
        long currIntendedTime = c.getLong(c.getColumnIndex("timeintended"));
        // The product is int arithmetic before it is added to the long. Amount 5 with direction -1
        // gives -5,000 ms. Amounts beyond about 2.1 million seconds would overflow.
        long newIntendedTime = currIntendedTime + ( 1000 *(amount * direction) );
        c.close();

        // Update the Database row with the new modified intended time
        ContentValues args = new ContentValues();
        args.put("timeintended", newIntendedTime);
        boolean retVal = (db.update(DB_TABLE_SPLITS, args, KEY_ROWID + "=?", new String[] { rowId }) > 0);

        //----------------------------------------------------------------------------------------------
        // Now broadcast an intent inidicating the database has been updated
        Intent intent = new Intent();
        intent.setAction("com.selsavex.rcv4.NEW_SPLIT");
        context.sendBroadcast(intent);
        Log.d(TAG, "DB3: INSERT Complete & Intent Sent+++");
        //----------------------------------------------------------------------------------------------

        return retVal;
    }

    
    /**
     * Update a record in the database.
     *
     * @param rowId the id of row to update
     * @return true if the row was updated, or false if the update failed
     */
    public boolean updateRecord(long rowId, long timeraw, long timerawmillis, long timeintended,
    String controlabbreviation, String gpslocation,
    String racenumber, long flaguploaded
    )
    {
        ContentValues args = new ContentValues();

        args.put("timeraw", timeraw);
        args.put("timerawmillis", timerawmillis);
        args.put("timeintended", timeintended);
        args.put("controlabbreviation", controlabbreviation);
        args.put("gpslocation", gpslocation);
        args.put("racenumber", racenumber);
        args.put("flaguploaded", flaguploaded);

        // rowId is a long, so concatenating it adds only digits. This update leaves clockmode,
        // usernote and the other flags as they are, and sends no broadcast.
        return (db.update(DB_TABLE_SPLITS, args, KEY_ROWID + "=" + rowId, null) > 0);
    }

    
    /**
     * Method: deleteOneSplit
     * ---------------------
     *
     * @param rowId id of the row to delete
     * @return true if deleted
     */
    public boolean deleteOneSplit(long rowId) {
    // problem: are we using transctions -- where are exceptions or errors handled???
        return db.delete(DB_TABLE_SPLITS, KEY_ROWID + "=" + rowId, null) > 0;
    }


    /** Method: deleteAllSplits
     * ------------------------
     * Deletes every row in the splits table.
     */
    public void deleteAllSplits() {
        // problem: are we using transctions -- where are exceptions or errors handled???
        Log.d(TAG, "DB: DeleteAllSplits - start ");

        // The where clause "1" is true for every row.
        db.delete(DB_TABLE_SPLITS, "1", null);

        Log.d(TAG, "DB: DeleteAllSplits - complete ");

    } // end of deleteallsplits


    /** Method: deleteOldSplits
     * -----------------------
     * Deletes splits whose raw time is more than five days old.
     */
    public void deleteOldSplits() {

        Log.d(TAG, "DB: DeleteOldSplits - start ");

        long currMillisTimeOfDay, deltaBackToTimeLimit, timeLimit;
        currMillisTimeOfDay = System.currentTimeMillis();
        // Computed in int arithmetic before it is widened to long: 1000*60*60*24*5 = 432,000,000
        // ms, which fits. A span above about 24 days would overflow int first.
        deltaBackToTimeLimit = (1000 * 60 * 60 * 24 * 5 *1); //five days ago
        // timeraw holds epoch milliseconds. For example, at now = 1,000,000,000,000 the limit is
        // 999,568,000,000, and rows with an older timeraw are removed.
        timeLimit = (currMillisTimeOfDay - deltaBackToTimeLimit);

        String selectstatement;
        selectstatement = " DELETE FROM " + DB_TABLE_SPLITS
                + " WHERE timeraw < " + String.valueOf(timeLimit);

        UtilitiesMisc.dumpSqlQuery("DB:", selectstatement);
        db.execSQL(selectstatement);
        Log.d(TAG, "DB: DeleteOldSplits - complete ");

    } // end of deleteoldsplits

    
    /**
     * @return the number of records in the table
     */
    public long countSplits() {
        // Counts every row, including those already uploaded.
        return DatabaseUtils.queryNumEntries(db, DB_TABLE_SPLITS);
    }


    /**
     * Counts up the number of records which have empty race numbers
     * @return the number of splits without a race number
     */
    public long countUnnumberedSplits() {

        long retVal = 0;
        Log.d(TAG, "DB: countUnnumberedSplits - start ");
        String selectstatement;

        selectstatement
                = "SELECT "
                + " COUNT (" + KEY_ROWID + ") as theCount FROM " + DB_TABLE_SPLITS
                + " WHERE racenumber IS NULL OR length(racenumber)=0";

        UtilitiesMisc.dumpSqlQuery("DB:", selectstatement);
        Cursor c = db.rawQuery(selectstatement, null);

        // COUNT always returns one row, so this cursor always has a first row.
        c.moveToFirst();
        retVal = c.getInt(c.getColumnIndex("theCount"));
        c.close();
        Log.d(TAG, "DB: countUnnumberedSplits - end ");
        return retVal;
    }


    /**
     * Count up the number of records which have not been uploaded
     *
     * @return the number of splits not flagged as uploaded
     */
    public long countNonUploadedSplits() {
        long retVal = 0;
        String selectstatement;

        selectstatement
                = "SELECT "
                + " COUNT (" + KEY_ROWID + ") as theCount FROM " + DB_TABLE_SPLITS
                + " WHERE flaguploaded != 1";

        Cursor c = db.rawQuery(selectstatement, null);

        c.moveToFirst();
        retVal = c.getInt(c.getColumnIndex("theCount"));
        c.close();
        return retVal;
    }


    /**
     * counts records whose raw time is more than five days old
     *
     * @return the number of old splits
     */
    public long countOldSplits() {

        long retVal = 0;

        Log.d(TAG, "DB: countOldSplits - start ");

        String selectstatement;

        long currMillisTimeOfDay, deltaBackToTimeLimit, timeLimit;
        currMillisTimeOfDay = System.currentTimeMillis();
        // Must match the limit in deleteOldSplits so this count equals what that delete would
        // remove. The same int range applies.
        deltaBackToTimeLimit = (1000 * 60 * 60 * 24 * 5 * 1); //five days ago
        timeLimit = (currMillisTimeOfDay - deltaBackToTimeLimit);

        selectstatement
                = "SELECT "
                + " COUNT (" + KEY_ROWID + ") as theCount FROM " + DB_TABLE_SPLITS
                + " WHERE"
                + " timeraw < " + String.valueOf(timeLimit);

        UtilitiesMisc.dumpSqlQuery("DB:", selectstatement);

        Cursor c = db.rawQuery(selectstatement, null);

        c.moveToFirst();
        retVal = c.getInt(c.getColumnIndex("theCount"));
        c.close();
        Log.d(TAG, "DB: countOldSplits - end");
        return retVal;
    }


    /**
     *
     * @return the number of unnumbered records recorded after the most recent numbered one
     */
    public long countBlanksSinceLastRaceNumber() {
        Log.d(TAG, "DB: countOldSplits - start ");
        long retVal;
        String selectstatement;

        // length() of NULL is NULL, so only rows with a non-empty race number qualify. Example:
        // ids 1 numbered, 2 blank, 3 numbered, 4 and 5 blank gives latest id 3 and a count of 2.
        selectstatement = "SELECT  " + KEY_ROWID + " FROM " + DB_TABLE_SPLITS + " WHERE length(racenumber)>0 ORDER BY " + KEY_ROWID +  " DESC LIMIT 1";

        UtilitiesMisc.dumpSqlQuery("DB:", selectstatement);
        Cursor c = db.rawQuery(selectstatement, null);

        if (c.getCount()>0){
            c.moveToFirst();
            int latestRowID = c.getInt(c.getColumnIndex(KEY_ROWID));
            // The first cursor is closed here because c is reassigned to the count query.
            c.close();

            selectstatement
                    = "SELECT "
                    + " COUNT (" + KEY_ROWID + ") as theCount FROM " + DB_TABLE_SPLITS
                    + " WHERE (racenumber IS NULL OR length(racenumber)=0) AND " + KEY_ROWID + " >" + String.valueOf(latestRowID);

            UtilitiesMisc.dumpSqlQuery("DB:", selectstatement);

            c = db.rawQuery(selectstatement, null);

            c.moveToFirst();
            retVal = c.getInt(c.getColumnIndex("theCount"));
        }else{
            // With no numbered row at all, every unnumbered split counts.
            retVal = countUnnumberedSplits();
        }
        // Closes whichever cursor c now holds: the first query's in the else branch, the count
        // cursor otherwise.
        c.close();
        Log.d(TAG, "DB: countOldSplits - end");
        return retVal;
    }


/*-------------------------------------------------------------------------------------------------
 * ------------------------------------- nested helper class to create and manage database table****
 * This class helps open, create, and upgrade the database file
 */
    private static class DatabaseHelper extends SQLiteOpenHelper 
    {
        DatabaseHelper(Context context) 
        {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) 
        {
            // Both statements use "if not exists", so running onCreate after onUpgrade's drops
            // recreates only what is missing. A failure here is only printed, and opening
            // continues.
            try {
                db.execSQL(SPLITS_TABLE_CREATE);
                db.execSQL(RACERS_TABLE_CREATE);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) 
        {
            Log.d(TAG, "DB: Upgrading database from version " + oldVersion + " to "
                    + newVersion + ", which will destroy all old data");
            // No data is migrated: old splits are discarded before onCreate rebuilds the tables.
            db.execSQL("DROP TABLE IF EXISTS " + DB_TABLE_SPLITS);
            db.execSQL("DROP TABLE IF EXISTS " + DB_TABLE_RACERS);
            onCreate(db);
        }
    }

} //-------------------------------------- ****end class DBAdapter
