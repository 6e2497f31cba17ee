/*
 * Exercises the splits content provider only through the application's ContentResolver, as another
 * client would. Rows go in through insert and come back from query as formatted columns rather
 * than raw times. numbers() reads the race numbers in the order the directory URI returns them,
 * newest first, and the update and delete test checks its changes through it. Ids, counts and
 * orders are asserted exactly, so each test counts on starting from an empty table.
 */
package com.selsavex.rcv4;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The splits content provider as clients reach it through a ContentResolver. */
@RunWith(RobolectricTestRunner.class)
public class ProviderSplitsTest {

    /**
     * The directory URI; ContentUris appends a numeric id to it to address one split.
     */
    private static final Uri SPLITS = Uri.parse("content://com.selsavex.rcv4.ProviderSplits/splits");
    /**
     * Column order the provider returns for a null projection; index 1 is the race number
     * numbers() reads.
     */
    private static final String[] COLUMNS = {"_id", "racenumber", "formatedintendedtimeofday",
            "formattedintendedmillis", "clockmode", "controlabbreviation"};

    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    /**
     * Both times get the same value, so the test need not know which one the formatted columns
     * come from; the control abbreviation is fixed.
     */
    private Uri insert(long timeintended, String racenumber, String clockmode) {
        ContentValues v = new ContentValues();
        v.put("timeraw", timeintended);
        v.put("timeintended", timeintended);
        v.put("racenumber", racenumber);
        v.put("clockmode", clockmode);
        v.put("controlabbreviation", "D1-SS-3");
        return resolver.insert(SPLITS, v);
    }

    private static Uri item(long id) {
        return ContentUris.withAppendedId(SPLITS, id);
    }

    /** Race numbers of the rows /splits returns, in order. */
    private String numbers() {
        // No sort order is passed, so newest first is the provider's own default.
        Cursor c = resolver.query(SPLITS, null, null, null, null);
        StringBuilder s = new StringBuilder();
        while (c.moveToNext()) {
            s.append(c.getString(1)).append(' ');
        }
        c.close();
        // Trimmed so three rows read "3 2 10" with no trailing space.
        return s.toString().trim();
    }

    // Insert returns the row URI; /splits lists formatted columns newest first; /splits/<id> one row.
    @Test
    public void insertThenQueryFormattedRowsNewestFirst() {
        long t1 = 1700000000005L;   // millis 005: zero padded to ".005"
        // Its millisecond part 987 gives ".987" in the fourth column.
        long t2 = 1700000123987L;
        Uri u1 = insert(t1, "7", "starting");
        Uri u2 = insert(t2, "8", "finish");
        long id1 = ContentUris.parseId(u1);
        long id2 = ContentUris.parseId(u2);
        // insert returns the directory URI with the new id appended, and the second id follows the
        // first by one.
        assertEquals(item(id1), u1);
        assertEquals(id1 + 1, id2);

        // Time of day is checked by formatting the same instant in the default time zone, not
        // against a fixed clock string.
        SimpleDateFormat hms = new SimpleDateFormat("HH:mm:ss");
        Cursor c = resolver.query(SPLITS, null, null, null, null);
        assertArrayEquals(COLUMNS, c.getColumnNames());
        assertEquals(2, c.getCount());
        c.moveToFirst();
        // The row inserted second, with the later time, comes back first.
        assertEquals(id2, c.getLong(0));
        assertEquals("8", c.getString(1));
        assertEquals(hms.format(new Date(t2)), c.getString(2));
        assertEquals(".987", c.getString(3));
        assertEquals("finish", c.getString(4));
        c.moveToNext();
        assertEquals(id1, c.getLong(0));
        assertEquals(hms.format(new Date(t1)), c.getString(2));
        assertEquals(".005", c.getString(3));
        assertEquals("D1-SS-3", c.getString(5));
        c.close();

        // The item URI narrows the query to that single row.
        c = resolver.query(u1, null, null, null, null);
        assertEquals(1, c.getCount());
        c.moveToFirst();
        assertEquals(id1, c.getLong(0));
        assertEquals("starting", c.getString(4));
        c.close();
    }

    // An item URI confines update and delete to its id (and its selection); the dir URI
    // applies the selection to all rows.
    @Test
    public void updateAndDeleteByIdAndBySelection() {
        long id1 = ContentUris.parseId(insert(1000L, "1", "arrival"));
        long id2 = ContentUris.parseId(insert(2000L, "2", "arrival"));
        long id3 = ContentUris.parseId(insert(3000L, "3", "finish"));
        ContentValues v = new ContentValues();
        v.put("racenumber", "10");
        // With an item URI and no selection exactly one row changes; numbers() lists newest first,
        // so id1's new "10" comes last.
        assertEquals(1, resolver.update(item(id1), v, null, null));
        assertEquals("3 2 10", numbers());
        v.put("racenumber", "20");
        // On an item URI the selection is combined with the id: id2 is an arrival, so the finish
        // filter matches nothing and 0 rows change.
        assertEquals(0, resolver.update(item(id2), v, "clockmode=?", new String[] {"finish"}));
        assertEquals(1, resolver.update(item(id2), v, "clockmode=?", new String[] {"arrival"}));
        v.put("racenumber", "A");
        // The directory URI applies the selection to all rows: ids 1 and 2 are both arrivals, so 2
        // rows change.
        assertEquals(2, resolver.update(SPLITS, v, "clockmode=?", new String[] {"arrival"}));
        assertEquals("3 A A", numbers());

        // id3 is a finish, so its id combined with the arrival selection deletes nothing.
        assertEquals(0, resolver.delete(item(id3), "clockmode=?", new String[] {"arrival"}));
        assertEquals(1, resolver.delete(item(id2), null, null));
        assertEquals("3 A", numbers());
        // After id2 is gone only id1 has race number A, so one row is deleted.
        assertEquals(1, resolver.delete(SPLITS, "racenumber=?", new String[] {"A"}));
        assertEquals("3", numbers());
        // The deleted item's URI gives an empty cursor rather than an error.
        Cursor c = resolver.query(item(id1), null, null, null, null);
        assertEquals(0, c.getCount());
        c.close();
    }

    // getType tells dir from item, also through the public Splits.CONTENT_URI; any other
    // URI is refused.
    @Test
    public void getTypeAndUnknownUri() {
        // MIME types are compared as exact strings; CONTENT_URI must give the same directory type
        // as the literal URI.
        assertEquals("vnd.android.cursor.dir/vnd.rallyclock.split", resolver.getType(SPLITS));
        assertEquals("vnd.android.cursor.dir/vnd.rallyclock.split",
                resolver.getType(ProviderSplitsDefinitions.Splits.CONTENT_URI));
        // Id 4 was never inserted, yet the item type comes back: getType goes by the URI's shape,
        // not by whether the row exists.
        assertEquals("vnd.android.cursor.item/vnd.rallyclock.split", resolver.getType(item(4)));
        Uri racers = Uri.parse("content://com.selsavex.rcv4.ProviderSplits/racers");
        // A non-numeric id segment matches no pattern, so it is refused like an unknown path.
        Uri notId = Uri.withAppendedPath(SPLITS, "abc");
        // getType, query, update and delete must each throw IllegalArgumentException for both
        // URIs.
        for (Uri bad : new Uri[] {racers, notId}) {
            try {
                resolver.getType(bad);
                fail("getType " + bad);
            } catch (IllegalArgumentException expected) { }
            try {
                resolver.query(bad, null, null, null, null);
                fail("query " + bad);
            } catch (IllegalArgumentException expected) { }
            try {
                resolver.update(bad, new ContentValues(), null, null);
                fail("update " + bad);
            } catch (IllegalArgumentException expected) { }
            try {
                resolver.delete(bad, null, null);
                fail("delete " + bad);
            } catch (IllegalArgumentException expected) { }
        }
    }
}
